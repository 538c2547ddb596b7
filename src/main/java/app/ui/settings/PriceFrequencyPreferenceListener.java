/*
 * One stateless INSTANCE serves as the change listener of the price-frequency preference. It
 * forwards every change to the static onPriceFrequencyChanged handler of
 * PreferencesActivity.SettingsFragment, then accepts the change.
 */
package app.ui.settings;

import androidx.preference.Preference;

import cz.cybenix.alihistory.ui.settings.PreferencesActivity;

/**
 * Stateless listener that forwards price notification frequency changes.
 *
 * <p>This class does not carry data!
 *
 * @see PreferencesActivity.SettingsFragment#onPriceFrequencyChanged(Preference, Object)
 */
public final class PriceFrequencyPreferenceListener implements Preference.OnPreferenceChangeListener {

    // singleton instance
    public static final PriceFrequencyPreferenceListener INSTANCE = new PriceFrequencyPreferenceListener();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private PriceFrequencyPreferenceListener() {
    }

    /**
     * The handler runs before the preference stores the new value, which happens only after this
     * returns true, so during the handler the preference still holds the old one.
     */
    @Override
    public final boolean onPreferenceChange(Preference preference, Object object) {
        // Forwards to the price frequency handler.
        PreferencesActivity.SettingsFragment.onPriceFrequencyChanged(preference, object);
        // Returning true lets the preference store the new value.
        return true;
    }
}
