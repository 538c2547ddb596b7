/*
 * Tests the in-app browser activity: which URL it opens, the user agent it sets, when it injects
 * bundled scripts, how back and a long pause close it, and the JavaScript bridge it exposes as
 * "Android". The StandIn rule answers the network requests the activity makes. The Loads shadow
 * keeps every loadUrl, so injected javascript: loads can be counted. setUp rebuilds AppSettings
 * and resets ProductStore and the recorded URLs. tearDown clears the user-agent override that all
 * WebViews share.
 */
package cz.cybenix.alihistory.ui;

import static android.os.Looper.getMainLooper;
import static cz.cybenix.alihistory.AppTest.finishAsyncTasks;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import alihistory.price.app.R;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import app.data2.*;
import app.utils.AppUtils;
import cz.cybenix.alihistory.ui.main.MainActivity;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.*;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebActivityAliexpressTest.Loads.class)
public class WebActivityAliexpressTest {
    @Rule public StandIn standIn = new StandIn();

    /** Records every loadUrl, as the javascript: loads of the injection overwrite each other. */
    @Implements(WebView.class)
    public static class Loads extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView; setUp and the tests clear it.
         */
        static final List<String> urls = new ArrayList<>();
        /**
         * Records the URL before delegating, so the shadow's own last-loaded tracking still works.
         */
        @Implementation @Override protected void loadUrl(String url) { urls.add(url); super.loadUrl(url); }
    }

    /** Assets without chart.min.js. */
    @Implements(AssetManager.class)
    public static class NoChart extends ShadowArscAssetManager14 {
        @Implementation protected static long nativeOpenAsset(long p, String name, int mode) throws FileNotFoundException {
            // Only the chart script fails to open; every other asset goes through the normal path.
            if (name.equals("vendor/chart/chart.min.js")) throw new FileNotFoundException(name);
            return ShadowArscAssetManager10.nativeOpenAsset(p, name, mode);
        }
    }

    @Before public void setUp() {
        AppSettings.instance = null;  // as App.onCreate makes them, on this test's application
        AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // Nulling the singleton makes the next getInstance build a store on this test's
        // application.
        ProductStore.instance = null;
        Loads.urls.clear();
    }

    @After public void tearDown() { RoboWebSettings.setDefaultUserAgentOverride(null); }

    static ActivityController<WebActivityAliexpress> web(Intent intent) {
        return Robolectric.buildActivity(WebActivityAliexpress.class, intent);
    }

    /**
     * Null when the activity has loaded nothing.
     */
    static String loaded(WebActivityAliexpress a) { return shadowOf(a.webView).getLastLoadedUrl(); }

    static String aff(String url) throws Exception {
        // Builds the expected redirect prefix, with the target URL form-encoded into the to
        // parameter; tests compare with startsWith because af_sub may be followed by more text.
        return "https://alipromo.com/redirect/cpa/o/StandIn42/?to=" + URLEncoder.encode(url, "UTF-8") + "&af_sub=";
    }

    static String snack(WebActivityAliexpress a) {
        // Lets the snackbar show for a second before its text is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test public void opensHomeProductOrResolvedUrlAsMobile() throws Exception {
        // AffiliateInfo is rebuilt and its background load finished, so the redirect prefix is
        // known before any activity opens.
        AffiliateInfo.instance = null;
        AffiliateInfo.getInstance();
        finishAsyncTasks();
        String desktop = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
        // A desktop default agent lets the test see it rewritten to the mobile form, with "
        // Safari/" becoming " Mobile Safari/".
        RoboWebSettings.setDefaultUserAgentOverride(desktop);
        AppSettings.instance.setPreference(R.string.key_region, "de");

        WebActivityAliexpress home = web(new Intent()).setup().get();
        // With region de, the home page is the regional mobile site, wrapped in the redirect.
        assertTrue(loaded(home), loaded(home).startsWith(aff("https://m.de.aliexpress.com/")));
        assertEquals(desktop.replace(" Safari/", " Mobile Safari/"), home.webView.getSettings().getUserAgentString());

        Product p = new Product("4000112108198", "", "Hoodie", "", 9, 9, 9, "USD", 95, true, 0, true, false, 0);
        WebActivityAliexpress item = web(new Intent().putExtra("product_json", Product.toJson(p).toString())).setup().get();
        assertTrue(loaded(item).startsWith(aff("https://m.de.aliexpress.com/item/4000112108198.html")));

        // A short link is first resolved in the background behind a progress dialog, and the
        // resolved item URL is then wrapped and loaded.
        Intent link = new Intent().putExtra("url", "https://s.click.aliexpress.com/e/_demo1");
        WebActivityAliexpress opened = web(link).create().start().resume().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        finishAsyncTasks();
        assertFalse(dialog.isShowing());
        assertTrue(loaded(opened).startsWith(aff("https://www.aliexpress.com/item/4000112108198.html")));

        ActivityController<WebActivityAliexpress> paused = web(link).create().start().resume();
        dialog = ShadowDialog.getLatestDialog();
        // Pausing before resolution finishes dismisses the dialog, and nothing is loaded once the
        // task completes.
        paused.pause();
        assertFalse(dialog.isShowing());
        finishAsyncTasks();
        assertNull(loaded(paused.get()));
    }

    @Test @Config(shadows = NoChart.class)
    public void injectsScriptsOnceAfterStartedPageFinishesOrCommits() {
        WebActivityAliexpress a = web(new Intent()).setup().get();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // Loads made during setup are cleared, so only injections are counted.
        Loads.urls.clear();
        String url = "https://m.aliexpress.com/";
        // A finish with no preceding start injects nothing.
        client.onPageFinished(a.webView, url);
        assertEquals(0, Loads.urls.size());
        client.onPageStarted(a.webView, url, null);
        client.onPageFinished(a.webView, url);
        assertEquals(3, Loads.urls.size());  // chart.min.js is missing; the others still go
        client.onPageStarted(a.webView, url, null);
        // A commit also triggers injection, and the finish after it adds nothing: scripts go in
        // once per started page.
        client.onPageCommitVisible(a.webView, url);
        assertEquals(6, Loads.urls.size());
        client.onPageFinished(a.webView, url);
        assertEquals(6, Loads.urls.size());
        String[] scripts = {"vendor/jquery/jquery.min.js", "vendor/moment/moment.min.js", "bundle.js"};
        for (int i = 0; i < scripts.length; i++) {
            // Each load carries its script as base64 inside atob('...'); the regex extracts that
            // argument, which must decode to the asset text.
            String js = Loads.urls.get(i).replaceFirst("(?s).*atob\\('([^']*)'.*", "$1");
            String asset = AppUtils.readAssetFile(a, scripts[i]);
            assertFalse(asset.isEmpty());
            assertEquals(asset, new String(Base64.decode(js, 0)));
        }
    }

    @Test public void backToolbarAndTwelveHoursClose() {
        WebActivityAliexpress a = web(new Intent()).setup().get();
        shadowOf(a.webView).pushEntryToHistory("https://m.aliexpress.com/");
        shadowOf(a.webView).pushEntryToHistory("https://m.aliexpress.com/item/1.html");
        // The first back steps the WebView back; once no earlier page remains, back finishes the
        // activity.
        a.onBackPressed();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        WebActivityAliexpress b = web(new Intent()).setup().get();
        // The toolbar's navigation button finishes the activity.
        AppUtils.findViewOfType(b.findViewById(R.id.toolbar), ImageButton.class).performClick();
        assertTrue(b.isFinishing());

        ActivityController<WebActivityAliexpress> c = web(new Intent()).setup().pause();
        // Twelve hours paused still lets the activity resume; one more second and it finishes on
        // resume, so the resume in between does not restart the twelve-hour limit.
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(12));
        assertFalse(c.resume().get().isFinishing());
        c.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(c.resume().get().isFinishing());
    }

    @Test public void bridgeAddsProductsAndAnswersThePage() throws Exception {
        WebActivityAliexpress a = web(new Intent()).setup().get();
        WebActivityAliexpress.AndroidBridge android = (WebActivityAliexpress.AndroidBridge) shadowOf(a.webView).getJavascriptInterface("Android");
        ProductStore store = ProductStore.getInstance(a);
        // The existing product has viewOrder 3, so the one added through the bridge gets 4.
        store.addProduct(new Product("1", "", "One", "", 5, 5, 5, "USD", 90, true, 3, true, false, 0));
        // The price field holds a range, and its upper bound 3.50 becomes the stored price.
        String json = "{'id':'4000112108198','url':'u','name':'Hoodie','image':'i','price':'1.20|3.50','currency':'USD','rating':{'positiveFeedback':95.1}}";
        android.follow(json);
        assertEquals(a.getString(R.string.product_added), snack(a));
        Product added = store.products.get(1);
        assertEquals(4, added.viewOrder);
        assertEquals(3.5, added.price, 0);
        // The same id again is refused as a duplicate, and malformed JSON gives the error message;
        // either way the store still holds two products.
        android.follow(json);
        assertEquals(a.getString(R.string.product_add_duplicite), snack(a));
        android.follow("{'id':");
        assertEquals(a.getString(R.string.product_add_error), snack(a));
        assertEquals(2, store.products.size());

        String item = "https://m.aliexpress.com/item/4000112108198.html";
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // The bridge acts on the page last started; on the mobile site it fetches pages and reads
        // assets.
        client.onPageStarted(a.webView, "https://m.aliexpress.com/", null);
        assertEquals("https://m.aliexpress.com/", android.getMobileUrl());
        assertTrue(android.getURL("vendor/chart/chart.min.js").contains("Chart"));
        assertEquals("https://www.aliexpress.com/item/4000112108198.html", android.getFinalUrl("https://s.click.aliexpress.com/e/_demo1"));
        // getMemberId of an item URL returns that item's description page URL.
        assertEquals("https://m.aliexpress.com/item/4000112108198/description.html", android.getMemberId(item));
        assertTrue(android.downloadPage(item).contains("id=\"product-data\""));
        AppSettings.getInstance(a).setPreference(R.string.key_currency, "EUR");
        AppSettings.getInstance(a).setPreference(R.string.key_language, "cs");
        // The currency setting EUR comes back lower-case.
        assertEquals("eur", android.getCurrency());
        assertEquals("cs", android.getLanguage());
        assertTrue(android.getLang("cs").contains("Sledovat cenu"));
        // A language with no strings yields an empty JSON object.
        assertEquals("{}", android.getLang("xx"));

        client.onPageStarted(a.webView, "https://example.com/", null);  // a foreign page gets no fetches or assets
        assertEquals("", android.getURL("vendor/chart/chart.min.js"));
        assertEquals("", android.getFinalUrl("https://s.click.aliexpress.com/e/_demo1"));
        assertEquals("", android.getMemberId(item));
        assertEquals("", android.downloadPage(item));
    }

    @Test public void debugUrlFromMainActivityShowsServicesLog() {
        // An entry appended under AppAlarmManager should appear as a heading followed by
        // bracket-prefixed lines.
        new LogStore(RuntimeEnvironment.getApplication(), "AppAlarmManager").append("alarm set");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("debug://"))).setup().get();
        Intent next;
        // The main activity may start other activities first, so the queue is drained until the
        // browser intent turns up.
        do next = shadowOf(main).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(WebActivityAliexpress.class.getName()));
        WebActivityAliexpress a = web(next).setup().get();
        // The log page is loaded as data rather than from a URL.
        String html = shadowOf(a.webView).getLastLoadData().data;
        assertTrue(html, html.contains("<h1>AppAlarmManager</h1><pre>[") && html.contains("] alarm set"));
    }
}
