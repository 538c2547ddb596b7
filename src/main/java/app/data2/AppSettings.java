/*
 * Reads and writes settings in the default shared preferences, resolving each key and default from
 * resources on every call. The shared instance is built on the first getInstance call, and its
 * constructor repairs stored state. A language not listed in language_values is removed, so
 * getLanguage falls back to language_default. A last update request version below 121 is raised to
 * 121. Writes use commit, so they finish before returning.
 */
package app.data2;

import alihistory.price.app.R;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * Values live in the default preferences (PreferenceManager), and keys come from string resources.
 */
public class AppSettings {
    // Static.
    public static AppSettings instance;

    // Non-static.
    public Context context;

    public AppSettings(Context context) {
        this.context = context;

        // Drop a stored language that is no longer offered.
        List<String> languages = Arrays.asList(this.context.getResources().getStringArray(R.array.language_values));
        if ( ! languages.contains(getLanguage())) {
            PreferenceManager.getDefaultSharedPreferences(this.context).edit().remove(this.context.getResources().getString(R.string.key_language)).commit();
        }

        // Raise the last update request version to at least 121.
        if (getLastUpdateVersion() < 121) {
            setLastUpdateVersion(121);
        }
    }

    public static AppSettings getInstance(Context context) {
        // The context from the first call is kept for the instance's lifetime, and contexts passed
        // on later calls are ignored.
        if (instance == null) instance = new AppSettings(context);
        return instance;
    }

    // GETTERS

    public String getLanguage() {
        return getPreference(R.string.key_language, R.string.language_default);
    }

    public int getLastUpdateVersion() {
        String key = context.getResources().getString(R.string.key_last_app_update_request_version);
        int dfl = context.getResources().getInteger(R.integer.last_app_update_request_version_default);

        // The default applies only while the key is unset, and getInt throws ClassCastException if
        // a non-integer value is stored under that key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, dfl);
    }

    // SETTERS

    public void setLastUpdateVersion(int last) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getResources().getString(R.string.key_last_app_update_request_version);
        prefs.edit().putInt(key, last).commit();
    }

    // HELPERS

    public final String getPreference(int key, int dfl) {
        String resKey = context.getResources().getString(key);
        String resDefault = context.getResources().getString(dfl);

        return PreferenceManager.getDefaultSharedPreferences(context).getString(resKey, resDefault);
    }

    public final void setPreference(int key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String resKey = context.getResources().getString(key);
        prefs.edit().putString(resKey, value).commit();
    }
}
