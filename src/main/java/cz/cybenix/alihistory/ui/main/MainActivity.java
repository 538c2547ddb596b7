/*
 * Main screen that routes incoming shares or links into the in-app store browser, shows an offline
 * banner after a delay, and runs a flexible in-app update. onCreate wires the toolbar, the
 * tutorial pager and the update listener, shows the intro once, and then dispatches the launch
 * intent. onResume and onPause pair up: each resume registers for connectivity callbacks and asks
 * for fresh update info, and each pause unregisters. Connectivity callbacks share one Handler and
 * Runnable, so a reconnect can cancel a banner that is still pending.
 */
package cz.cybenix.alihistory.ui.main;

import alihistory.price.app.R;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseAppCompatActivity;
import app.connectivity.ConnectivityListener;
import app.connectivity.ConnectivityMonitor;
import app.data2.AppSettings;
import app.data2.LinkExtractor;
import app.product.ProductAdapter;
import app.ui.tutorial.adapter.Identifiable;
import app.ui.tutorial.adapter.TutorialPagerAdapter;

import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.TaskExecutors;

import cz.cybenix.alihistory.ui.IntroActivity;
import cz.cybenix.alihistory.ui.WebActivityAliexpress;
import cz.cybenix.alihistory.ui.settings.PreferencesActivity;

import java.util.List;

/**
 * Main screen. It opens shared or linked product URLs, shows the offline banner, and reacts to app
 * update callbacks: onSuccess for update info, onStateUpdate for install state.
 */
public class MainActivity extends BaseAppCompatActivity implements InstallStateUpdatedListener, OnSuccessListener<AppUpdateInfo>, ConnectivityListener {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Created during construction on the main thread, so delayed posts run on the main looper.
     */
    public Handler handler = new Handler();

    /**
     * Must hold a ProductAdapter before the search box is used, because the query listener casts
     * it.
     */
    public Identifiable presenter;

    public AppUpdateManager appUpdateManager;

    /**
     * One shared instance, so onConnected can cancel exactly the post that onDisconnected queued.
     */
    public final Runnable showInternetStatusRunnable = new Runnable() {

        @Override
        public void run() {
            showInternetStatus(MainActivity.this);
        }
    };

    @Override
    public void onConnected() {
        // Cancels a pending banner, so a drop shorter than five seconds never shows it.
        handler.removeCallbacks(showInternetStatusRunnable);

        final View internetStatus = findViewById(R.id.internet_status);
        // runOnUiThread runs the change at once on the main thread and otherwise posts it there.
        runOnUiThread(() -> internetStatus.setVisibility(View.GONE));
    }

    @Override
    public void onSuccess(AppUpdateInfo info) {
        Log.d(TAG, "Update availability changed: " + info.updateAvailability());
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            Log.d(TAG, "Update version code: " + info.availableVersionCode());
            int latestCode = info.availableVersionCode();
            // The version code is stored before the flow starts, so each version is offered at
            // most once even if the user declines. With 40 stored and 42 available, 42 is saved
            // and the flow starts; on the next resume 42 > 42 is false, so there is no prompt.
            if (latestCode > AppSettings.getInstance(this).getLastUpdateVersion()) {
                AppSettings.getInstance(this).setLastUpdateVersion(latestCode);
                try {
                    // The request code 55000 is what onActivityResult checks.
                    appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, this, 55000);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void showInternetStatus(MainActivity activity) {
        final View internetStatus = activity.findViewById(R.id.internet_status);
        activity.runOnUiThread(() -> internetStatus.setVisibility(View.VISIBLE));
    }

    @Override
    public void onDisconnected() {
        // The banner shows only if no onConnected cancels this post within 5000 ms.
        handler.postDelayed(showInternetStatusRunnable, 5000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Must match the request code passed when the update flow starts in onSuccess().
        if (requestCode == 55000) {
            if (resultCode != RESULT_OK) {
                Log.w(TAG, "Update failed, result code: " + resultCode);
            }
        }
    }

    private class SearchQueryListener implements SearchView.OnQueryTextListener {

        @Override public boolean onQueryTextChange(String newText) {
            // Hands the query on to the adapter that ProductsFragment set as presenter.
            ((ProductAdapter) presenter).query = newText.toLowerCase();
            ((ProductAdapter) presenter).reload();
            return true;
        }

        /**
         * Returns true with no extra action, since filtering already happens on every text change.
         */
        @Override public boolean onQueryTextSubmit(String query) { return true; }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.search_hint_products));
        searchView.setOnQueryTextListener(new SearchQueryListener());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button carries a cog icon from onCreate, so it opens settings just like the
        // menu item does.
        if (id == android.R.id.home || id == R.id.settings) {
            Intent intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Context context = AppSettings.getInstance(this).context;
        // With readAgain true the XML defaults are read on every create, but values the user has
        // already set are not overwritten.
        PreferenceManager.setDefaultValues(context, R.xml.root_preferences, true);

        Toolbar supportToolbar = findViewById(R.id.toolbar);
        TextView titleView = supportToolbar.findViewById(R.id.toolbar_title);

        setSupportActionBar(supportToolbar);

        // The toolbar title is copied into the custom title view, and the built-in title is hidden
        // on the next line so it does not appear twice.
        titleView.setText(supportToolbar.getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_cog_solid);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(MainActivity.this, getSupportFragmentManager());

        ViewPager tutorialPager = findViewById(R.id.view_pager);
        tutorialPager.setAdapter(pagerAdapter);

        TextView openAliExpressView = findViewById(R.id.open_aliexpress);
        openAliExpressView.setText(Html.fromHtml(getString(R.string.open_aliexpress)));
        openAliExpressView.setOnClickListener(view -> startActivity(new Intent(MainActivity.this, WebActivityAliexpress.class)));

        appUpdateManager = AppUpdateManagerFactory.create(this);

        // listen for install state changes
        appUpdateManager.registerListener(MainActivity.this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The flag defaults to true, so the intro opens on the first launch only; the flag is
        // cleared right after the intro starts.
        if (preferences.getBoolean("firstStart", true)) {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("firstStart", false);
            editor.apply();
        }

        Intent intent = getIntent();
        String action = intent.getAction();

        Intent appIntent;
        String url;

        // A shared text may hold several links, and only the first one extracted is opened.
        if (Intent.ACTION_SEND.equals(action)) {

            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            Log.d(TAG, "Receiving string from outside: " + sharedText);

            List<String> links = LinkExtractor.extractLinks(sharedText);

            // The dialog cannot be cancelled, so it stays until OK is pressed, and the method ends
            // without opening anything.
            if (links.size() == 0) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                String message = getResources().getString(R.string.nothing_to_open);
                dialogBuilder.setMessage(message);
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton("OK", null);
                dialogBuilder.create().show();
                return;
            }

            url = links.get(0);
            appIntent = new Intent(this, WebActivityAliexpress.class);
        } else {
            // A plain launcher start has no data string, so the method ends here and the main
            // screen stays.
            url = intent.getDataString();
            if (url == null) {
                return;
            }
            appIntent = new Intent(this, WebActivityAliexpress.class);
        }

        appIntent.putExtra("url", url);
        startActivity(appIntent);

    }

    @Override
    public void onStateUpdate(InstallState state) {
        Log.d(TAG, "Update install state changed: " + state.installStatus());
        // the update has been downloaded, offer a restart to install it
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // An indefinite snackbar stays until the action is taken or it is dismissed.
            Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_main),
                    getResources().getString(R.string.update_downloaded), Snackbar.LENGTH_INDEFINITE);
            ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView().setTextColor(Color.WHITE);
            // completeUpdate installs the downloaded update and restarts the app.
            View.OnClickListener restartListener = view -> appUpdateManager.completeUpdate();
            snackbar.setAction("RESTART", restartListener);
            snackbar.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no callbacks reach a paused screen.
        ConnectivityMonitor.getInstance(getApplicationContext()).listeners.remove(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        ConnectivityMonitor.getInstance(getApplicationContext()).addListener(this);

        // Asked on every resume, so a version that became available while the app was in the
        // background is still found; the result goes to onSuccess on the main thread.
        Task<AppUpdateInfo> updateInfoTask = appUpdateManager.getAppUpdateInfo();
        updateInfoTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, this);
    }
}
