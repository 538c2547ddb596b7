/*
 * Settings screen that hosts a preference fragment inflated from root_preferences and wires a
 * change handler for each of five keys. A language change saves the value, reapplies the locale
 * and restarts the hosting activity; a currency change shows a blocking progress dialog while a
 * price update task runs with a callback. Clicks on specific keys open log mailing, the intro, the
 * store listing or a support email. Every preference screen passed in has its whole tree set to
 * allow multi-line titles before the framework shows it.
 */
package cz.cybenix.alihistory.ui.settings;

import alihistory.price.app.R;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.base.BaseAppCompatActivity;
import app.data2.AppSettings;
import app.data2.ProductLinks;
import app.data2.ProductStore;
import app.ui.settings.PriceFrequencyPreferenceListener;
import app.ui.settings.NotificationPreferenceListener;
import app.ui.settings.ProgressDismissCallback;
import app.ui.settings.RegionPreferenceListener;

import app.utils.o1;
import app.utils.p1;
import app.utils.AppUtils;

import cz.cybenix.alihistory.App;
import cz.cybenix.alihistory.service.AppAlarmManager;
import cz.cybenix.alihistory.ui.IntroActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;

public class PreferencesActivity extends BaseAppCompatActivity {

    public static final String TAG = PreferencesActivity.class.getSimpleName();

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            findPreference(getString(R.string.key_language)).setOnPreferenceChangeListener(this::onLanguageChanged);
            findPreference(getString(R.string.key_region)).setOnPreferenceChangeListener(RegionPreferenceListener.INSTANCE);
            findPreference(getString(R.string.key_currency)).setOnPreferenceChangeListener(this::onCurrencyChanged);
            findPreference(getString(R.string.key_price_notifications)).setOnPreferenceChangeListener(NotificationPreferenceListener.INSTANCE);
            findPreference(getString(R.string.key_price_notification_frequency)).setOnPreferenceChangeListener(PriceFrequencyPreferenceListener.INSTANCE);
        }

        public boolean onLanguageChanged(Preference preference, Object newValue) {
            Log.d(TAG, "Language changed to: " + newValue);

            // Saved here because the framework only stores the new value after this listener
            // returns true.
            AppSettings.getInstance(getContext()).setPreference(R.string.key_language, newValue.toString());

            // Applied to both the application context and the activity, so resources loaded from
            // either one use the new locale.
            App.localeManager.applyLocale(getActivity().getApplicationContext());
            App.localeManager.applyLocale(getActivity());

            Activity activity = (BaseAppCompatActivity) getActivity();
            activity.finish();
            // Restarting with the same intent rebuilds the screen in the new language.
            activity.startActivity(activity.getIntent());

            return true;
        }

        /**
         * Called when the region preference changes.
         * @return always true
         */
        public static boolean onRegionChanged(Preference preference, Object newValue) {
            Log.d(TAG, "Region changed to: " + newValue);

            ProductLinks.applyRegionCookies(newValue.toString());
            return true;
        }

        public static boolean onNotificationChanged(Preference preference, Object newValue) {
            Log.d(TAG, "App notification setting changed.");
            // Assumes the preference delivers a Boolean; any other value type fails the cast.
            boolean enabled = (Boolean) newValue;
            if (!p1.G("setSubscription()")) {
                o1 subscriptionTask = new o1(enabled);
                // The o1 task runs at once only when p1.e is set and p1.H() is false; otherwise it
                // is wrapped in a p1.r with the next id from p1.o.
                if (p1.e != null && !p1.H()) {
                    subscriptionTask.run();
                } else {
                    p1.b(p1.n.ERROR,
                            "OneSignal.init has not been called. Moving subscription action to a waiting task queue.",
                            null);
                    p1.r pendingTask = new p1.r(subscriptionTask);
                    p1.n logLevel = p1.n.INFO;
                    pendingTask.c_4 = p1.o.incrementAndGet();
                    ExecutorService executor = p1.m;
                    // With no executor the task goes to the pending list p1.n_2. With a live
                    // executor it is submitted there. If the executor is shut down, the task is
                    // neither queued nor submitted.
                    if (executor == null) {
                        p1.b(logLevel, "Adding a task to the pending queue with ID: " + pendingTask.c_4, null);
                        p1.n_2.add(pendingTask);
                    } else if (!executor.isShutdown()) {
                        p1.b(logLevel, "Executor is still running, add to the executor with ID: "
                                + pendingTask.c_4, null);
                        p1.m.submit(pendingTask);
                    }
                }
            }
            return true;
        }

        public static boolean onPriceFrequencyChanged(Preference preference, Object newValue) {
            Log.d(TAG, "Price notification frequency changed to: " + newValue);
            // Stored before updateAlarm runs, because the framework writes the value only after
            // this listener returns.
            AppSettings.getInstance(preference.getContext()).setPreference(R.string.key_price_notification_frequency, newValue.toString());

            AppAlarmManager.getInstance().updateAlarm(false);

            return true;
        }

        /**
         * Called when the currency preference changes. Shows a progress dialog while the
         * currency update runs.
         * @return always true
         */
        public boolean onCurrencyChanged(Preference preference, Object newValue) {
            Log.d(TAG, "Currency changed to " + newValue);

            final ProgressDialog dialog = new ProgressDialog(getActivity());
            // A non-cancelable dialog keeps the user from leaving while prices are converted; the
            // callback receives both the fragment and the dialog.
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.currency_updating));
            dialog.show();

            ProductStore productStore = ProductStore.getInstance(getContext());
            String currency = newValue.toString();
            ProgressDismissCallback callback = new ProgressDismissCallback(PreferencesActivity.SettingsFragment.this, dialog);
            new ProductStore.PriceUpdateTask(productStore, currency, callback).execute();

            return true;
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            String key = preference.getKey();
            // Preferences without a key cannot match any branch below, so they go straight to the
            // default handling.
            if (key == null) {
                return super.onPreferenceTreeClick(preference);
            }

            if (key.equals("sendLog")) {
                AppUtils.sendLogEmail(getContext());
                // Each handled key returns true to consume the click.
                return true;
            } else if (key.equals("guide")) {
                Intent introIntent = new Intent(getActivity(), IntroActivity.class);
                startActivity(introIntent);
                return true;
            } else if (key.equals(getString(R.string.key_check_update))) {

                final String appPackageName = getActivity().getPackageName();
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                // Restricted to the Play Store package; without the store the listing page opens
                // in a browser.
                marketIntent.setPackage("com.android.vending");
                try {
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    // Clearing the package lets any app that can view the URL handle it.
                    marketIntent.setPackage(null);
                    startActivity(marketIntent);
                }

                return true;
            } else if (key.equals(getString(R.string.key_support))) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                try {
                    // The subject is URL-encoded so that spaces and symbols survive the mailto
                    // query. UTF-8 is always supported, so the first catch is not reached in
                    // practice.
                    emailIntent.setData(Uri.parse("mailto:" + getString(R.string.support_email) + "?subject=" + URLEncoder.encode(getString(R.string.support_subject), "UTF-8")));
                    startActivity(emailIntent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.w(TAG, "Can't start activity for email!");
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Log.w(TAG, "Mail client not found?");
                    // Uses the application instance so the toast does not depend on this
                    // fragment's context.
                    Toast.makeText(App.instance, "Mail application not found.", Toast.LENGTH_SHORT).show();
                }

                return true;
            }

            return super.onPreferenceTreeClick(preference);
        }

        /**
         * Walks the tree depth-first: a screen holding one category with three preferences ends
         * with all five set to multi-line titles.
         */
        public final void setPreferenceTreeState(Preference preference) {
            preference.setSingleLineTitle(false);

            if (preference instanceof PreferenceGroup) {
                PreferenceGroup preferenceGroup =
                        (PreferenceGroup) preference;

                for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
                    setPreferenceTreeState(preferenceGroup.getPreference(i));
                }
            }
        }

        @Override
        public void setPreferenceScreen(PreferenceScreen screen) {
            // A null screen is passed to super unchanged, without the tree walk.
            if (screen != null) {
                setPreferenceTreeState(screen);
            }

            super.setPreferenceScreen(screen);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace swaps out any fragment already in the settings container.
        fragmentManager.beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme provides no action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The screen closes, and the item is still passed on to super.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
