package app.ui.settings;

import androidx.preference.Preference;

import cz.cybenix.alihistory.ui.settings.PreferencesActivity;

/**
 * Stateless listener that forwards notification preference changes.
 *
 * <p>This class does not carry data!
 *
 * @see PreferencesActivity.SettingsFragment#onNotificationChanged(Preference, Object)
 */
public final class NotificationPreferenceListener implements Preference.OnPreferenceChangeListener {

    // singleton instance
    public static final NotificationPreferenceListener INSTANCE = new NotificationPreferenceListener();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private NotificationPreferenceListener() {
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object object) {
        // The change is forwarded first; returning true then lets the preference store the new
        // value.
        PreferencesActivity.SettingsFragment.onNotificationChanged(preference, object);
        return true;
    }
}
