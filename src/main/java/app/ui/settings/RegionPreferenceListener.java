package app.ui.settings;

import androidx.preference.Preference;

import cz.cybenix.alihistory.ui.settings.PreferencesActivity;

/**
 * Stateless listener that forwards region changes.
 *
 * <p>This class does not carry data!
 *
 * @see PreferencesActivity.SettingsFragment#onRegionChanged(Preference, Object)
 */
public final class RegionPreferenceListener implements Preference.OnPreferenceChangeListener {

    // singleton instance
    public static final RegionPreferenceListener INSTANCE = new RegionPreferenceListener();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private RegionPreferenceListener() {
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object object) {
        PreferencesActivity.SettingsFragment.onRegionChanged(preference, object);
        // Returning true accepts the new value, so the preference is saved after the forward.
        return true;
    }
}
