/*
 * Keeps plain activities in the language chosen in AppSettings. The locale manager wraps the base
 * context at attach time and applies the locale before onCreate. onPause records the current
 * language, and onResume restarts the screen if the setting has changed since then.
 */
package app.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import cz.cybenix.alihistory.App;

import app.data2.AppSettings;

@SuppressLint("Registered")
public abstract class BaseActivity extends Activity {

	public static final String TAG = BaseActivity.class.getSimpleName();


	/**
	 * Read at construction and refreshed in onPause; onResume compares the current setting against
	 * this value.
	 */
	public String language = AppSettings.getInstance(this).getLanguage();

	@Override
	public void onResume() {
		super.onResume();

		// check if language has changed
		if (!AppSettings.getInstance(this).getLanguage().equals(language)) {
			// Finishing and starting the same intent gives a new instance that goes through
			// attachBaseContext and onCreate again.
			finish();
			startActivity(getIntent());
			Log.d(TAG, "Language changed, refreshing activity: " + getClass().getName());
		}
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(App.localeManager.wrapContext(base));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		App.localeManager.applyLocale(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

		language = AppSettings.getInstance(this).getLanguage();
	}
}
