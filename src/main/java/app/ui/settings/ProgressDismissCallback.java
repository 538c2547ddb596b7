package app.ui.settings;

import android.app.ProgressDialog;

import app.data2.ValueCallback;

import cz.cybenix.alihistory.ui.settings.PreferencesActivity;

/**
 * Dismisses a progress dialog shown by the settings fragment.
 *
 * @see PreferencesActivity.SettingsFragment
 */
public class ProgressDismissCallback implements ValueCallback {

    public final PreferencesActivity.SettingsFragment settingsFragment;
    public final ProgressDialog dialog;

    public ProgressDismissCallback(
            PreferencesActivity.SettingsFragment settingsFragment, ProgressDialog dialog) {
        this.settingsFragment = settingsFragment;
        this.dialog = dialog;
    }

    /**
     * Dismisses the {@link #dialog}.
     * This does not crash since we check {@link #settingsFragment} activity
     * availability.
     *
     * @param o irrelevant
     */
    @Override
    public void accept(Object o) {
        // Dismissing only while attached to an activity; a detached fragment leaves the dialog as
        // it is.
        if (this.settingsFragment.getActivity() != null) {
            this.dialog.dismiss();
        }
    }
}
