package cz.cybenix.alihistory;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;

import app.connectivity.ConnectivityMonitor;
import app.data2.AffiliateInfo;
import app.data2.AppSettings;
import app.data2.CurrencyConverter;
import app.data2.Product;
import app.data2.ProductStore;
import app.utils.AppUtils;

import cz.cybenix.alihistory.service.AppAlarmManager;
import cz.cybenix.alihistory.service.pricenotification.PriceNotificationManager;
import cz.cybenix.alihistory.service.productupdate.ProductUpdateManager;
import cz.cybenix.alihistory.service.serviceswatchdog.ServicesWatchdogManager;

import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.StandIn;

/** The app started by the host, the stand-in server running, and the app's singletons made anew. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppJobTest {
    @Rule public StandIn standIn = new StandIn();
    protected App app;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    @After
    public void resetSingletons() {
        // Robolectric keeps static fields between tests: drop those holding an earlier test's app
        // and data, before the test and before the next app starts
        ProductStore.instance = null;
        AppSettings.instance = null;
        ConnectivityMonitor.instance = null;
        CurrencyConverter.instance = null;
        AffiliateInfo.instance = null;
        AppAlarmManager.instance = null;
        ProductUpdateManager.instance = null;
        PriceNotificationManager.instance = null;
        ServicesWatchdogManager.instance = null;
        app = App.instance;
        TimeZone.setDefault(zone);
    }

    /** The host's network: a validated internet connection. */
    protected void online() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Makes the local time now 12:00 (the clock itself runs on); returns now in seconds. */
    protected static long midday() {
        long now = System.currentTimeMillis() / 1000 * 1000;
        TimeZone.setDefault(new java.util.SimpleTimeZone((int) (43_200_000L - now % 86_400_000L), "Noon"));
        return now / 1000;
    }

    protected static Product product(String id, double price, double originalPrice, String currency) {
        return new Product(id, "https://www.aliexpress.com/item/" + id + ".html", "Item " + id, "",
                price, price, originalPrice, currency, 97, true, 0, true, false, 0);
    }

    /** Waits for the AsyncTasks started so far, then delivers their results on the main looper. */
    protected static void finishAsyncTasks() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(30, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    /** The alarm set on the receiver (null if none). */
    protected ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return a;
            }
        }
        return null;
    }

    /** The receiver's alarm is set `ahead` ms after a time between `since` and now. */
    protected void assertAlarmAhead(Class<?> receiver, long ahead, long since) {
        long at = alarm(receiver).triggerAtTime;
        assertTrue(at + " ahead " + ahead, at >= since + ahead && at <= System.currentTimeMillis() + ahead);
    }

    /** The services' log as the app shows it. */
    protected String log() {
        return AppUtils.buildServicesHtmlLog(app);
    }
}
