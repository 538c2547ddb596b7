package app.ui.settings;

import androidx.preference.Preference;

import cz.cybenix.alihistory.ui.settings.PreferencesActivity;

/**
 * Stateless listener that forwards preference changes.
 *
 * <p>This class does not carry data!
 *
 * @see PreferencesActivity.SettingsFragment#onPriceFrequencyChanged(Preference, Object)
 */
public final class CurrencyPreferenceListener implements Preference.OnPreferenceChangeListener {

    // singleton instance
    public static final CurrencyPreferenceListener INSTANCE = new CurrencyPreferenceListener();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private CurrencyPreferenceListener() {
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object object) {
        // Region is not involved here; this forwards to the price frequency handler.
        PreferencesActivity.SettingsFragment.onPriceFrequencyChanged(preference, object);
        // Returning true lets the preference store the new value.
        return true;
    }
}
