/*
 * Drives the app's background jobs through AppAlarmManager, WorkManager, AlarmManager and the push
 * service, then checks their effects on products, notifications, alarms and the log. Each test
 * registers the task it needs on the shared AppAlarmManager and calls runTasks. It then reads
 * products from ProductStore, whose fields the workers change in place. Inherited helpers
 * (product, host, midday, log, alarm, assertAlarmAhead) set up network state and the clock and
 * read the outcome. Until host(true) is called, runTasks queues no update work.
 */
package cz.cybenix.alihistory.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alihistory.price.app.R;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.data2.AppSettings;
import app.data2.Product;
import app.data2.ProductStore;

import com.google.firebase.messaging.RemoteMessage;

import cz.cybenix.alihistory.AppJobTest;
import cz.cybenix.alihistory.broadcast.AlarmReceiver;
import cz.cybenix.alihistory.broadcast.DummyAlarmReceiver;
import cz.cybenix.alihistory.service.pricenotification.PriceNotificationManager;
import cz.cybenix.alihistory.service.pricenotification.PriceNotificationWorker;
import cz.cybenix.alihistory.service.productupdate.ProductUpdateManager;
import cz.cybenix.alihistory.service.serviceswatchdog.ServicesWatchdogManager;
import cz.cybenix.alihistory.ui.main.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BackgroundJobsTest extends AppJobTest {

    /** The update work of a product once WorkManager has run it. */
    private List<WorkInfo> work(Product product) throws Exception {
        // Idles the main looper and polls the work tagged with the product id every 50 ms until
        // all of it is finished. After about 400 rounds (some 20 s) it returns what it has, so a
        // test fails on its assertion instead of hanging. An empty list counts as finished,
        // because allMatch over nothing is true.
        for (int i = 0; ; i++) {
            shadowOf(getMainLooper()).idle();
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag("productId_" + product.id).get();
            if (i > 400 || infos.stream().allMatch(w -> w.getState().isFinished())) return infos;
            Thread.sleep(50);
        }
    }

    @Test
    public void priceUpdateWorkStoresConvertedPriceOrMarksRemoved() throws Exception {
        ProductStore store = ProductStore.getInstance(app);
        Product sold = product("32877088601", 7.5, 7.5, "EUR");
        Product removed = product("32775527148", 60, 60, "USD");
        Product unknown = product("123", 5, 5, "USD");
        for (Product p : new Product[] {sold, removed, unknown}) store.addProduct(p);
        // The values 1, 2 and 3 set the update order: sold first, then removed, then unknown.
        sold.lastPriceUpdate = 1;
        removed.lastPriceUpdate = 2;
        unknown.lastPriceUpdate = 3;
        AppAlarmManager alarms = AppAlarmManager.getInstance();
        alarms.addTask(ProductUpdateManager.getInstance());
        alarms.runTasks(false);
        assertTrue(work(sold).isEmpty()); // offline

        host(true);
        alarms.runTasks(false);
        alarms.runTasks(false); // one is queued or running: no second
        // A single work item for sold shows that the repeated runTasks queued nothing more.
        assertEquals(1, work(sold).size());
        assertEquals(6.90 * 0.92, sold.price, 1e-9); // 6.90 USD from the API, in EUR
        assertTrue(sold.active);
        // the worker rescheduled: the next product in 5 min
        assertTrue(log().contains("seconds (product 32775527148)"));
        alarms.runTasks(false); // due 5 min after the last update
        assertTrue(work(removed).isEmpty());

        // Moving sold's last update 301 s back puts it just past the 5-minute (300 s) spacing, so
        // the next run may start removed.
        sold.lastPriceUpdate -= 301;
        alarms.runTasks(false);
        assertEquals(1, work(removed).size());
        // A product reported gone is made inactive but keeps its last price of 60.
        assertFalse(removed.active);
        assertEquals(60, removed.price, 0);

        // Both earlier products move back another 301 s, so the third product's turn comes.
        sold.lastPriceUpdate -= 301;
        removed.lastPriceUpdate -= 301;
        alarms.runTasks(false); // the API answers 404
        assertEquals(1, work(unknown).size());
        // The 404 leaves unknown active with its price unchanged.
        assertTrue(unknown.active);
        assertEquals(5, unknown.price, 0);
    }

    @Test
    public void priceDropIsNotifiedAndOpensMainActivity() throws Exception {
        // The clock is fixed at midday, outside the hours that the spacing test below shows are
        // held back.
        midday();
        ProductStore store = ProductStore.getInstance(app);
        // drop falls 10 % (10.00 to 9.00) and small only 2 % (10.00 to 9.80); only the larger fall
        // is posted.
        Product drop = product("4000112108198", 9.00, 10.00, "USD");
        Product small = product("32877088601", 9.80, 10.00, "USD");
        drop.imageUrl = standIn.catalogue.product(drop.id).image;
        drop.priceChanged = small.priceChanged = true;
        store.addProduct(drop);
        store.addProduct(small);
        AppAlarmManager alarms = AppAlarmManager.getInstance();
        alarms.addTask(PriceNotificationManager.getInstance());
        alarms.runTasks(false);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(drop.title, n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.getLargeIcon());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Posting the notification clears the product's priceChanged flag.
        assertFalse(drop.priceChanged);

        alarms.runTasks(false); // due 20 min after the last notification
        assertTrue(small.priceChanged);
        // Moving drop's last notification back 20 min and one second makes the next slot due.
        drop.lastNotification -= 20 * 60 + 1;
        alarms.runTasks(false); // 2 % below: flag cleared, nothing posted
        assertFalse(small.priceChanged);

        drop.priceChanged = true;
        drop.price = 8;
        // commit writes synchronously, so the worker below already sees notifications switched
        // off.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_price_notifications), false).commit();
        // Run directly on the test thread: the flag is cleared but nothing is posted, so the count
        // stays at 1.
        new PriceNotificationWorker(drop.id).run();
        assertFalse(drop.priceChanged);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void notificationTimeKeepsFrequencySpacingAndSilentHours() throws Exception {
        // Times are in seconds while computeNotificationTime returns milliseconds, hence each *
        // 1000.
        long noon = midday(), day = 86400, hour = 3600;
        Product p = product("1", 1, 2, "USD"), other = product("2", 1, 2, "USD");
        ProductStore.getInstance(app).addProduct(p);
        ProductStore.getInstance(app).addProduct(other);
        // A frequency of "2" spaces one product's notifications two days apart: a last
        // notification at noon minus a day gives noon plus a day, plus one second.
        AppSettings.getInstance(app).setPreference(R.string.key_price_notification_frequency, "2");
        PriceNotificationManager manager = PriceNotificationManager.getInstance();
        p.lastNotification = noon - day;
        assertEquals((noon + day + 1) * 1000, manager.computeNotificationTime(p));
        other.lastNotification = noon + day + 600;
        // other posted 600 s after that slot pushes p to 1800 s, i.e. 20 min after any other
        // product's notification.
        assertEquals((noon + day + 1800) * 1000, manager.computeNotificationTime(p));
        other.lastNotification = 0;
        p.lastNotification = noon - 2 * day + 10 * hour; // due at 22:00 today
        // 22:00 falls in the held-back hours, so the time moves to noon + 20 h, which is 08:00 the
        // next day; 03:00 maps to the same morning slot.
        assertEquals((noon + 20 * hour) * 1000, manager.computeNotificationTime(p));
        p.lastNotification = noon - 2 * day + 15 * hour; // due at 03:00 tomorrow
        assertEquals((noon + 20 * hour) * 1000, manager.computeNotificationTime(p));
    }

    @Test
    public void scheduleAlarmKeepsOneAlarmFiveSecondsToThirtyMinutesAhead() {
        AppAlarmManager alarms = AppAlarmManager.getInstance();
        long before = System.currentTimeMillis(), past = before - 10_000;
        // A time already past is kept as the next alarm, but the system alarm is armed 5 s ahead.
        alarms.scheduleAlarm(past, false);
        assertEquals(past, (long) alarms.getNextScheduledAlarm());
        assertAlarmAhead(AlarmReceiver.class, 5_000, before);
        // Two hours ahead is beyond the 30-minute cap: the alarm is armed at 30 min and no next
        // time is kept.
        alarms.scheduleAlarm(before + 2 * 3600_000, false);
        assertNull(alarms.getNextScheduledAlarm());
        assertAlarmAhead(AlarmReceiver.class, 30 * 60_000, before);
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // Scheduling again replaces the alarm for the same PendingIntent, so only one
        // AlarmReceiver alarm remains.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().stream()
                .filter(a -> a.operation.equals(alarm(AlarmReceiver.class).operation)).count());

        alarmManager.cancel(alarm(AlarmReceiver.class).operation);
        // With null and false, the cancelled alarm is not re-armed; passing true forces a new one
        // at the 30-minute cap.
        alarms.scheduleAlarm(null, false); // unchanged
        assertNull(alarm(AlarmReceiver.class));
        alarms.scheduleAlarm(null, true);
        assertAlarmAhead(AlarmReceiver.class, 30 * 60_000, before);
    }

    @Test
    public void alarmsRearmRunTasksAndLog() {
        host(true);
        AppAlarmManager.getInstance().addTask(ServicesWatchdogManager.getInstance());
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        app.sendBroadcast(new Intent(app, DummyAlarmReceiver.class));
        shadowOf(getMainLooper()).idle();
        // Each receiver re-arms itself, AlarmReceiver 30 min ahead and the dummy 45 min ahead, and
        // the log lines show the tasks ran with the network on.
        assertAlarmAhead(AlarmReceiver.class, 30 * 60_000, before);
        assertAlarmAhead(DummyAlarmReceiver.class, 45 * 60_000, before);
        String log = log();
        for (String line : new String[] {"Alarm begin.", "Internet is ON.", "Alarm end.", "Dummy alarm."})
            assertTrue(log, log.contains(line));
    }

    @Test
    public void pushTokenIsStoredAndMessageRunsTheTasks() {
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        // The new token is stored in the default shared preferences under key_fcm_token.
        service.onNewToken("token-7");
        assertEquals("token-7", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.key_fcm_token), null));

        host(true);
        AppAlarmManager.getInstance().addTask(ServicesWatchdogManager.getInstance());
        long before = System.currentTimeMillis();
        // A push message runs the same path as an alarm: the dummy alarm is re-armed 45 min ahead
        // and the network check is logged.
        service.onMessageReceived(new RemoteMessage());
        assertAlarmAhead(DummyAlarmReceiver.class, 45 * 60_000, before);
        assertTrue(log().contains("Internet is ON.") && log().contains("New Firebase message received."));
    }
}
