/*
 * Base of the app tests. Before each test every app singleton and the listed library state are
 * cleared, so the next use rebuilds them as in a new process, and the application is made on first
 * use. Static helpers drive the host's network, start MainActivity, and run the main looper in
 * looper time and real time. Others wait for AsyncTasks and read shown texts, started activities
 * and the alarm manager's rescheduling log.
 */
package cz.cybenix.alihistory;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.os.AsyncTask;
import android.view.*;
import android.widget.TextView;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.*;

import app.connectivity.ConnectivityMonitor;
import app.data2.*;
import cz.cybenix.alihistory.service.AppAlarmManager;
import cz.cybenix.alihistory.service.pricenotification.PriceNotificationManager;
import cz.cybenix.alihistory.service.productupdate.ProductUpdateManager;
import cz.cybenix.alihistory.service.serviceswatchdog.ServicesWatchdogManager;
import cz.cybenix.alihistory.ui.main.MainActivity;
import standin.StandIn;

/**
 * Each test is a fresh start of the app, as in a new process: the app's singletons go before the
 * host makes the application (on first use). The stand-in server runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {
    @Rule public StandIn standIn = new StandIn();

    /**
     * Clearing every instance makes each getInstance in the test build a new object; a field left
     * set would carry an earlier test's state.
     */
    @Before
    public void freshProcess() {
        AppSettings.instance = null;
        ProductStore.instance = null;
        DemoProductLoader.instance = null;
        CurrencyConverter.instance = null;
        AffiliateInfo.instance = null;
        UserAgentProvider.instance = null;
        ConnectivityMonitor.instance = null;
        AppAlarmManager.instance = null;
        ServicesWatchdogManager.instance = null;
        ProductUpdateManager.instance = null;
        PriceNotificationManager.instance = null;
        com.google.android.play.core.appupdate.AppUpdateManager.reset();
        app.utils.p1.e = null;
        com.google.firebase.messaging.FirebaseMessaging.getInstance().topics.clear();
    }

    /** The app, made by the host on first use, on a host whose network is up. */
    public static Context app() {
        Context app = RuntimeEnvironment.getApplication();
        // getApplication makes the application first, and only then is the network reported up.
        host(true);
        return app;
    }

    /** The host's network goes up or down, and the host tells the app's network callbacks. */
    public static void host(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The same network and a validated, Internet-capable profile are used on every call. Only
        // the default-network flag and the callback method chosen depend on online.
        Network network = ShadowNetwork.newInstance(0);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        shadowOf(cm).setDefaultNetworkActive(online);
        // Every callback registered with the shadow ConnectivityManager is told of the change
        // directly.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            if (online) callback.onCapabilitiesChanged(network, capabilities); else callback.onLost(network);
    }

    /** MainActivity started with the intent (null: from the launcher), after a short run. */
    public static MainActivity main(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume before the 300 ms run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        run(300);
        return main;
    }

    /** Lets the main looper run for about ms, in real time too, for the work of other threads. */
    public static void run(long ms) throws InterruptedException {
        runUntil(() -> false, ms);
    }

    /** Lets the main looper run until the condition holds, ms at most. */
    public static void runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        // Runs in steps of 50 ms, each moving the looper's clock and sleeping as long in real
        // time. The condition is checked before every step, and a limit that is not a multiple of
        // 50 rounds up: 120 gives three steps, 150 ms.
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The looper's clock moves on by ms, with no wait. */
    public static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the AsyncTasks started so far, then delivers their results on the main looper. */
    public static void finishAsyncTasks() throws Exception {
        // The serial executor runs one task at a time in order, so this empty task finishes only
        // after all tasks queued before it. The 30 s limit ends the wait with a TimeoutException.
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(30, TimeUnit.SECONDS);
        // Idling then runs the completion steps posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    /** The texts shown in the view and its children. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also checks the ancestors, so a hidden group's subtree is still walked but adds
        // no text.
        if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The activity that the app asked the host to start last, or null. */
    public static Intent started() {
        // Robolectric removes the intent it returns, so a second call does not give the same one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** How often AppAlarmManager has rescheduled its alarm (its log). */
    public static long reschedules() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("logger_AppAlarmManager", 0)
                .getAll().values().stream().filter(line -> line.toString().contains("Rescheduling")).count();
    }

    /** A product as the store keeps it, also sold at the stand-in (with its image). */
    public Product product(String id, String title, double price, double originalPrice,
                           double feedback, boolean active, int viewOrder) {
        String image = "https://ae01.alicdn.com/kf/" + id + ".jpg";
        // The item is also added to the StandIn catalogue; the returned Product is not added to
        // the store.
        standIn.catalogue.add(id, title, image, price, "USD", feedback, true);
        return new Product(id, "https://m.aliexpress.com/item/" + id + ".html", title, image,
                price, price, originalPrice, "USD", feedback, false, viewOrder, active, false, 0);
    }
}
