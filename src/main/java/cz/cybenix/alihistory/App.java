/*
 * Sets up the process: the managed locale wraps the base context and is reapplied on configuration
 * changes, and onCreate clears three tagged WorkManager jobs, arms the dummy alarm, creates shared
 * singletons, registers three task sources with AppAlarmManager, reschedules on connectivity
 * changes and subscribes to a Firebase topic.
 */
package cz.cybenix.alihistory;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.work.WorkManager;
import androidx.multidex.MultiDexApplication;

import app.utils.p1;

import com.google.firebase.messaging.FirebaseMessaging;

import cz.cybenix.alihistory.broadcast.DummyAlarmReceiver;
import cz.cybenix.alihistory.service.AppAlarmManager;
import cz.cybenix.alihistory.service.pricenotification.PriceNotificationManager;
import cz.cybenix.alihistory.service.productupdate.ProductUpdateManager;
import cz.cybenix.alihistory.service.serviceswatchdog.ServicesWatchdogManager;

import app.connectivity.ConnectivityListener;
import app.connectivity.ConnectivityMonitor;

import app.data2.AffiliateInfo;
import app.data2.AppSettings;
import app.data2.LocaleManager;
import app.data2.ProductStore;
import app.data2.UserAgentProvider;

import java.util.concurrent.ExecutionException;

public class App extends MultiDexApplication implements p1.o {
    /**
     * Set at the start of onCreate; DummyAlarmReceiver and FCMService read it as their context, so
     * it is null before then.
     */
    public static App instance;
    public static LocaleManager localeManager = new LocaleManager();

    @Override
    public void attachBaseContext(Context base) {
        // Wrapping happens before super stores the context, so the application's resources use the
        // managed locale.
        super.attachBaseContext(localeManager.applyLocale(base));
        Log.d("App", "attachBaseContext");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        localeManager.applyLocale(this);
        Log.d("App", "onConfigurationChanged: " + newConfig.locale.getLanguage());
    }

	@Override
	public void onCreate() {
		instance = this;
		// Run the work operations one after another and wait for each result
		try {
            WorkManager manager = WorkManager.getInstance(this);
			manager.cancelAllWorkByTag("priceNotification").getResult().get();
			manager.cancelAllWorkByTag("priceUpdate").getResult().get();
			manager.cancelAllWorkByTag("servicesWatchdog").getResult().get();
			manager.pruneWork().getResult().get();
		} catch (ExecutionException | InterruptedException e) {
			// A failed or interrupted cancellation is only printed; startup continues.
			e.printStackTrace();
		}

        DummyAlarmReceiver.scheduleDummyAlarm();

        AppSettings.getInstance(this);
        ProductStore.getInstance(this);
        super.onCreate();

        UserAgentProvider.getInstance(this);
        AffiliateInfo.getInstance();

        p1.e_2 builder = p1.I(this);
        builder.c(this);
        builder.a(p1.q.Notification);
        builder.d(true);
        builder.b();

        // If this call creates the manager and no alarm is pending, its constructor runs the tasks
        // before the addTask calls below, so that first pass sees an empty list and arms the
        // 30-minute fallback.
        final AppAlarmManager alarmManager = AppAlarmManager.getInstance();
        alarmManager.addTask(ServicesWatchdogManager.getInstance());
        alarmManager.addTask(ProductUpdateManager.getInstance());
        alarmManager.addTask(PriceNotificationManager.getInstance());
        // Both callbacks call rescheduleAlarm, which runs every registered task right away and
        // then picks the next alarm time.
        ConnectivityMonitor.getInstance(this).addListener(new ConnectivityListener() {
            @Override
            public void onDisconnected() {
                alarmManager.rescheduleAlarm();
            }
            @Override
            public void onConnected() {
                alarmManager.rescheduleAlarm();
            }
        });

        // Messages on this topic reach FCMService, which re-arms both alarms.
        FirebaseMessaging.getInstance().subscribeToTopic("keepalive");
	}

}
