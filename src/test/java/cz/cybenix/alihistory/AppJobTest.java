/*
 * Base for tests of the background jobs. It holds the application as App and restores the default
 * time zone after each test. Helpers pin local time to noon, build products, find the alarm set
 * for a receiver and read the services log.
 */
package cz.cybenix.alihistory;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import app.data2.Product;
import app.utils.AppUtils;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The background jobs' tests: the app started by the host (AppTest), with the host's default network. */
public abstract class AppJobTest extends AppTest {
    protected App app;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startApp() {
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Makes the local time now 12:00 (the clock itself runs on); returns now in seconds. */
    protected static long midday() {
        long now = System.currentTimeMillis() / 1000 * 1000;
        // The offset is noon minus the time of day in UTC, so local time reads 12:00. At 08:20
        // UTC, 30,000,000 ms into the day, the offset is +13,200,000 ms. Rounding now down to
        // whole seconds first makes the returned seconds fall exactly on 12:00:00.
        TimeZone.setDefault(new java.util.SimpleTimeZone((int) (43_200_000L - now % 86_400_000L), "Noon"));
        return now / 1000;
    }

    protected static Product product(String id, double price, double originalPrice, String currency) {
        return new Product(id, "https://www.aliexpress.com/item/" + id + ".html", "Item " + id, "",
                price, price, originalPrice, currency, 97, true, 0, true, false, 0);
    }

    /** The alarm set on the receiver (null if none). */
    protected ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The first alarm whose pending intent targets the receiver's class is the one
            // returned.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return a;
            }
        }
        return null;
    }

    /** The receiver's alarm is set `ahead` ms after a time between `since` and now. */
    protected void assertAlarmAhead(Class<?> receiver, long ahead, long since) {
        long at = alarm(receiver).triggerAtTime;
        // For example, ahead 60,000 and since 1,000 accept any trigger from 61,000 up to the
        // current time plus 60,000.
        assertTrue(at + " ahead " + ahead, at >= since + ahead && at <= System.currentTimeMillis() + ahead);
    }

    /** The services' log as the app shows it. */
    protected String log() {
        return AppUtils.buildServicesHtmlLog(app);
    }
}
