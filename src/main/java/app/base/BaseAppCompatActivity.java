/*
 * AppCompat screens get the same per-screen locale handling. attachBaseContext wraps the context
 * through the app's locale manager, and onCreate applies the locale before the superclass sets up.
 * onPause stores the AppSettings language, and onResume relaunches the activity with its own
 * intent if that language changed.
 */
package app.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cz.cybenix.alihistory.App;

import app.data2.AppSettings;

@SuppressLint("Registered")
public abstract class BaseAppCompatActivity extends AppCompatActivity {

	public static final String TAG = BaseAppCompatActivity.class.getSimpleName();
	/**
	 * Baseline for the check in onResume; onPause overwrites it, so only a change made while the
	 * screen was away triggers a restart.
	 */
	public String language = AppSettings.getInstance(this).getLanguage();

	@Override
	public void onResume() {
		super.onResume();

		// Check if language has been changed
		if (!AppSettings.getInstance(this).getLanguage().equals(language)) {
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
