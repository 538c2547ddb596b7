/*
 * Robolectric tests of the settings screen: setUp gives each test fresh AppSettings and
 * ProductStore singletons and opens PreferencesActivity. open() keeps that activity and its
 * preference fragment, so that choose(), click() and pref() act on the current screen. Each test
 * changes one preference as the user does, through its dialog or a click. It then checks the
 * effect on stored preferences, other screens, cookies, stored products, notifications or alarms.
 * The StandIn rule serves network answers for the length of each test.
 */
package cz.cybenix.alihistory.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import alihistory.price.app.R;
import android.app.*;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.*;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.preference.*;
import app.data2.*;
import app.utils.*;
import cz.cybenix.alihistory.App;
import cz.cybenix.alihistory.service.*;
import cz.cybenix.alihistory.service.pricenotification.*;
import cz.cybenix.alihistory.ui.*;
import cz.cybenix.alihistory.ui.main.MainActivity;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    /**
     * JUnit runs the rule's before() ahead of setUp, so the server is already up when the screen
     * opens.
     */
    @Rule public StandIn standIn = new StandIn();
    App app = (App) RuntimeEnvironment.getApplication();
    PreferencesActivity activity;
    PreferenceFragmentCompat fragment;

    @Before public void setUp() {
        AppSettings.instance = new AppSettings(app);
        ProductStore.instance = new ProductStore(app);
        // Cleared so that no converter from an earlier test is reused.
        CurrencyConverter.instance = null;
        open(new Intent(app, PreferencesActivity.class));
    }

    /**
     * Also used to reopen the screen from its own intent after a language change.
     */
    void open(Intent intent) {
        activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Picks the value in the list preference's dialog, as the user does. */
    void choose(String key, String value) {
        // findIndexOfValue gives -1 for a value that is not among the entries, so callers must
        // pass a value the list offers.
        ListPreference p = fragment.findPreference(key);
        p.performClick();
        // Idling lets the list dialog appear before it is read.
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, p.findIndexOfValue(value), 0);
        // Idling again runs the work the change posts, so callers can check its effect at once.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only currency, changed and notified vary; frequency() passes notified as seconds since the
     * epoch.
     */
    static Product product(String currency, boolean changed, long notified) {
        return new Product("1", "u", "a", "", 10, 10, 10, currency, 99, true, 0, true, changed, notified);
    }

    /**
     * Gives null when the key was never written.
     */
    String pref(String key) { return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null); }

    Intent click(String key) {
        fragment.findPreference(key).performClick();
        // Null when the click started no activity, as support does once activities must resolve.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test public void settingsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the intro of the first start
        // Both the settings menu item and the home button of MainActivity open this screen.
        for (int id : new int[] {R.id.settings, android.R.id.home}) {
            shadowOf(main).clickMenuItem(id);
            assertEquals(PreferencesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        ActionBar bar = activity.getSupportActionBar();
        // Title and home-as-up flag are joined into one string: DISPLAY_HOME_AS_UP is 4, so a set
        // flag gives Settings4 and a missing one Settings0.
        assertEquals("Settings" + ActionBar.DISPLAY_HOME_AS_UP, bar.getTitle() + "" + (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP));
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // Every top-level preference must allow its title to wrap.
        for (int i = 0; i < screen.getPreferenceCount(); i++) assertFalse(screen.getPreference(i).isSingleLineTitle());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test public void language() {
        // A second screen is left stopped, to check that screens in the background also pick up
        // the language.
        ActivityController<IntroActivity> other = Robolectric.buildActivity(IntroActivity.class).setup().pause().stop();
        // Choosing cs switches the app's strings at once, finishes this screen and starts it again
        // from its own intent.
        choose("language", "cs");
        assertEquals("cs", pref("language"));
        assertEquals("Nastavení", app.getString(R.string.title_activity_preferences));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
        open(activity.getIntent());
        assertEquals("Nastavení", activity.getSupportActionBar().getTitle());
        // On coming back, the stopped IntroActivity finishes and relaunches itself with its own
        // intent.
        other.restart().resume();
        assertTrue(other.get().isFinishing());
        assertEquals(other.get().getIntent(), shadowOf(other.get()).getNextStartedActivity()); // reloads

        // commit writes synchronously, so the fresh AppSettings reads de and returns en for it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", "de").commit();
        assertEquals("en", new AppSettings(app).getLanguage());
    }

    @Test public void region() {
        List<String> set = new ArrayList<>();
        // Robolectric's cookie manager is replaced with one that records each setCookie call as
        // the url plus the value.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override public void setCookie(String url, String value) { set.add(url + " " + value); }
        });
        choose("region", "de");
        assertEquals("de", pref("region"));
        WebView view = Robolectric.buildActivity(WebActivityAliexpress.class).setup().get().findViewById(R.id.webView);
        // With region de, the web screen loads the de mobile site and sets no cookie. Back on en,
        // one cookie is set with an empty aep_usuc_f and an expiry in the past, which removes it.
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("m.de.aliexpress.com"));
        assertEquals(0, set.size());
        choose("region", "en");
        assertEquals(Arrays.asList("https://www.aliexpress.com/ aep_usuc_f=; Domain=.aliexpress.com; Expires=Wed, 31 Dec 1999 23:59:59 GMT;"), set);
    }

    @Test public void currency() throws Exception {
        List<Product> products = ProductStore.getInstance(app).products;
        // USD can be converted and XXX cannot, so afterwards the first is expected in EUR and the
        // second left as it was.
        products.addAll(Arrays.asList(product("USD", false, 0), product("XXX", false, 0)));
        CountDownLatch hold = new CountDownLatch(1); // the conversion waits until the dialog is seen
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this blocked task holds back the
        // conversion queued after it until the latch opens. That keeps the progress dialog showing
        // while it is checked.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        choose("currency", "EUR");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        hold.countDown();
        FutureTask<Object> after = new FutureTask<>(() -> null); // runs after the conversion
        // Queued after the conversion on the same serial executor, this task finishes only once
        // the conversion has; get fails after 20 seconds instead of hanging.
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(20, TimeUnit.SECONDS);
        // The dialog is dismissed through the main looper, so the looper is idled before the
        // check.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // The EUR price is rounded to six decimals to drop floating-point noise: 10 USD becomes
        // 9.2 EUR, while the XXX product keeps 10.0 and its currency.
        assertEquals("EUR 9.2 XXX 10.0", products.get(0).currency + " " + Math.round(products.get(0).price * 1e6) / 1e6
                + " " + products.get(1).currency + " " + products.get(1).price);
    }

    @Test public void priceNotifications() throws Exception {
        p1.e = null; p1.m = null; p1.n_2.clear(); AppUtils.dataManager = null; // init has not run
        TwoStatePreference sw = fragment.findPreference("price_notifications");
        // The switch starts on, so the first click turns it off. With p1 not set up, the change is
        // only queued in n_2, and I(app).b() later carries it to the data manager as
        // userSubscribePref false.
        sw.performClick();
        assertFalse(sw.isChecked());
        assertEquals(1, p1.n_2.size());
        p1.I(app).b();
        p1.m.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals(false, AppUtils.getDataManager().m().b_4.get("userSubscribePref"));
        Product product = product("USD", true, 0);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // With the preference off no notification is posted; once it is on again, the same changed
        // product posts one.
        PriceNotifier.showPriceNotification(app, product);
        assertEquals(0, notifications.size());
        sw.performClick();
        assertEquals(true, AppUtils.getDataManager().m().b_4.get("userSubscribePref"));
        PriceNotifier.showPriceNotification(app, product);
        assertEquals(1, notifications.size());
    }

    @Test public void frequency() {
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // Offsetting the zone by 12 minus the current UTC hour makes the local hour noon: at 15:xx
        // UTC the offset is -3 hours. The default zone is JVM-wide, hence the restore in finally.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 - now / 3600000 % 24) * 3600000, "noon")); // out of silent hours
        try {
            ProductStore.getInstance(app).products.add(product("USD", true, now / 1000 - 86400 + 600)); // due in 10 min
            // Fresh singletons, so the alarm manager holds only the price task.
            AppAlarmManager.instance = null; PriceNotificationManager.instance = null;
            AppAlarmManager.getInstance().addTask(PriceNotificationManager.getInstance());
            AppAlarmManager.getInstance().rescheduleAlarm();
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            // The next alarm must fall within 700 s, just over ten minutes; after frequency 3 it
            // must be at least 30 minutes away.
            assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() < now + 700_000);
            choose("price_notification_frequency", "3");
            assertEquals("3", pref("price_notification_frequency"));
            assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= now + 1_800_000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test public void actions() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // an earlier test's cache folder
        // sendLog starts a chooser whose wrapped mail intent carries the subject and, through the
        // provider's content URIs, the logcat and services files as attachments.
        Intent mail = click("sendLog").getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"log@price-tracker.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("AliHistory log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Arrays.asList(Uri.parse("content://cz.cybenix.alihistory.emailProvider/cache/logcat.txt"),
                Uri.parse("content://cz.cybenix.alihistory.emailProvider/cache/services.html")),
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        assertEquals(IntroActivity.class.getName(), click("guide").getComponent().getClassName());
        Intent store = click("check_update");
        // The listing opens in the store app first; package and address are joined so one
        // assertion checks both.
        assertEquals("com.android.vending https://play.google.com/store/apps/details?id=alihistory.price.app", store.getPackage() + " " + store.getData());
        assertEquals("mailto:support@price-tracker.example?subject=AliHistory+support", click("support").getDataString());
        assertEquals(AboutActivity.class.getName(), click("about").getComponent().getClassName());
        // From here Robolectric starts only intents that resolve; with no mail app, support starts
        // nothing and shows a toast.
        shadowOf(app).checkActivities(true);
        assertNull(click("support"));
        assertEquals("Mail application not found.", ShadowToast.getTextOfLatestToast());

        ResolveInfo browser = new ResolveInfo();  // no store app: the listing opens in a browser
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        // Registering a browser for the listing makes the plain VIEW intent resolve, and
        // check_update then opens it without a package, hence null.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store.getData()), browser);
        store = click("check_update");
        assertEquals("null https://play.google.com/store/apps/details?id=alihistory.price.app", store.getPackage() + " " + store.getData());
    }
}
