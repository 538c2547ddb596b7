/*
 * Checks, against the StandIn server that the base class runs, several pieces: the currency
 * converter's rate cache and failure, and PriceUpdateTask over the whole store. It also covers the
 * affiliate code and link helpers, following short links to affiliate links, and the per-class cap
 * of the services log. finishAsyncTasks lets background fetches finish and deliver before fields
 * are read.
 */
package app.data2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import alihistory.price.app.R;

import android.util.Log;

import app.utils.AppUtils;

import cz.cybenix.alihistory.AppJobTest;
import cz.cybenix.alihistory.service.pricenotification.PriceNotificationManager;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class RatesLinksLogsTest extends AppJobTest {

    @Test
    public void rateIsFetchedOnceForFourHoursAndFailureRaises() throws Exception {
        CurrencyConverter converter = CurrencyConverter.getInstance();
        // The same code in a different case comes back unchanged, 5, with no rate needed. USD to
        // XYZ at the end raises RateUnavailableException instead.
        assertEquals(5, converter.convert(5, "XYZ", "xyz"), 0); // the backend knows no XYZ
        assertEquals(6.90 * 0.92, converter.convert(6.90, "USD", "EUR"), 1e-9);
        // The rate cached by the first USD to EUR call, 0.92, stays in use after the catalogue
        // changes to 0.5, with lower-case codes included. It is replaced only once just over four
        // hours pass, after which 6.90 becomes 3.45.
        standIn.catalogue.setRate("EUR", 0.5);
        assertEquals(6.90 * 0.92, converter.convert(6.90, "usd", "eur"), 1e-9);
        ShadowSystemClock.advanceBy(Duration.ofHours(4).plusSeconds(1));
        assertEquals(6.90 * 0.5, converter.convert(6.90, "USD", "EUR"), 1e-9);
        try {
            converter.convert(1, "USD", "XYZ");
            fail();
        } catch (RateUnavailableException expected) {
        }
    }

    @Test
    public void priceUpdateTaskConvertsEveryProductAndCallsBack() throws Exception {
        ProductStore store = ProductStore.getInstance(app);
        Product usd = product("1", 10, 12, "USD"), eur = product("2", 9.2, 9.2, "EUR"), odd = product("3", 3, 3, "XYZ");
        for (Product p : new Product[] {usd, eur, odd}) store.addProduct(p);
        boolean[] called = {false};
        // get() waits for the background conversion. Idling the main looper then runs the
        // completion step, which is where the callback is called.
        new ProductStore.PriceUpdateTask(store, "CZK", v -> called[0] = true).execute().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(called[0]);
        assertEquals("CZK", usd.currency);
        // A CZK rate of 23.1 turns USD 10 into 231 and the original 12 into 277.2. EUR 9.2 also
        // lands on 231, the CZK value of 10 USD at EUR 0.92.
        assertEquals(231, usd.price, 1e-9);
        assertEquals(12 * 23.1, usd.originalPrice, 1e-9);
        assertEquals(231, eur.price, 1e-9);
        assertEquals("XYZ", odd.currency); // no rate: kept
        assertEquals(3, odd.price, 0);
    }

    @Test
    public void affiliateCodeAndLinks() throws Exception {
        // The first fetched code is kept with its newline trimmed. The refused "no-code" leaves
        // the second AffiliateInfo with its placeholder.
        standIn.catalogue.setAffiliateCode("Ab12\n");
        AffiliateInfo.instance = new AffiliateInfo();
        finishAsyncTasks();
        standIn.catalogue.setAffiliateCode("no-code");
        AffiliateInfo refused = new AffiliateInfo();
        finishAsyncTasks();
        assertEquals("Ab12", AffiliateInfo.instance.affiliateCode);
        assertEquals("YOUR_AFFILIATE_CODE", refused.affiliateCode);
        String url = "https://m.aliexpress.com/item/1.html?a=b";
        // The affiliate link wraps the URL-encoded item link in the to parameter and adds af_sub,
        // one to three digits with no leading zero.
        assertTrue(ProductLinks.buildAffiliateLink(url).matches("https://alipromo\\.com/redirect/cpa/o/Ab12/\\?to="
                + URLEncoder.encode(url, "UTF-8").replace(".", "\\.") + "&af_sub=[1-9][0-9]{0,2}"));

        assertEquals("https://m.aliexpress.com/", ProductLinks.getBaseUrl(app));
        AppSettings.getInstance(app).setPreference(R.string.key_region, "fr");
        assertEquals("https://m.fr.aliexpress.com/item/7.html", ProductLinks.buildItemUrl(app, "7"));
        assertTrue(ProductLinks.isTrackingUrl("http://s.click.aliexpress.com/e/_x"));
        assertTrue(ProductLinks.isTrackingUrl("https://star.aliexpress.com/share/share.htm"));
        assertFalse(ProductLinks.isTrackingUrl(url));
        assertTrue(ProductLinks.isAliexpressUrl("http://m.fr.aliexpress.com/"));
        assertFalse(ProductLinks.isAliexpressUrl("https://alipromo.com/?to=https://m.aliexpress.com/"));
    }

    /**
     * Resolves through ProductLinks. When the result is an affiliate link with the code StandIn42,
     * it is rewritten to "affiliate " plus the decoded to parameter, so assertions can name the
     * target item. The rewrite needs an & after the to value, which af_sub supplies; other results
     * come back as they are.
     */
    private static String resolve(String url) throws Exception {
        String[] got = {null};
        ProductLinks.resolveLink(url, v -> got[0] = (String) v);
        finishAsyncTasks();
        return got[0].startsWith("https://alipromo.com/redirect/cpa/o/StandIn42/")
                ? "affiliate " + URLDecoder.decode(got[0].replaceFirst(".*[?]to=([^&]*)&.*", "$1"), "UTF-8") : got[0];
    }

    @Test
    public void redirectsAreFollowedToAnAffiliateLink() throws Exception {
        AffiliateInfo.instance = new AffiliateInfo(); // fetches StandIn42
        finishAsyncTasks();
        String demo = "s.click.aliexpress.com/e/_demo", item = "affiliate https://m.aliexpress.com/item/";
        assertEquals("affiliate https://www.aliexpress.com/item/4000112108198.html", resolve("https://" + demo + "1"));
        // A protocol-relative Location takes the scheme of the request that got it: https here,
        // http on the next line.
        assertEquals(item + "32877088601.html", resolve("https://" + demo + "2")); // Location: //m.aliexpress.com/...
        assertEquals("affiliate http://m.aliexpress.com/item/32877088601.html", resolve("http://" + demo + "2"));
        assertEquals(item + "4000009373614.html", resolve("https://star.aliexpress.com/share/share.htm?rdtUrl="
                + URLEncoder.encode("https://m.aliexpress.com/item/4000009373614.html", "UTF-8")));
        // Following a cycle stops and returns the link reached as it is, not as an affiliate link.
        assertEquals("https://s.click.aliexpress.com/e/_loop2", resolve("https://s.click.aliexpress.com/e/_loop1"));
        for (int i = 0; i < 40; i++) {
            standIn.catalogue.addRedirect("s.click.aliexpress.com/e/_" + i, "https://s.click.aliexpress.com/e/_" + (i + 1));
        }
        // In a chain of forty redirects from _0, resolution stops after 29 hops at _29 and returns
        // that link unconverted.
        assertEquals("https://s.click.aliexpress.com/e/_29", resolve("https://s.click.aliexpress.com/e/_0"));
        assertTrue(ProductLinks.isItemAvailable("32877088601"));
        assertFalse(ProductLinks.isItemAvailable("32775527148")); // removed: 404
    }

    @Test
    public void logKeepsLast401LinesOfEachClass() {
        PriceNotificationManager manager = PriceNotificationManager.getInstance();
        for (int i = 0; i < 402; i++) manager.log(Log.INFO, "line " + i + ";");
        String html = AppUtils.buildServicesHtmlLog(app);
        // The heading carries the class name cut to 23 characters, which is why
        // PriceNotificationManager appears without its final r.
        String lines = html.split("<h1>PriceNotificationManage</h1><pre>")[1].split("</pre>")[0];
        assertEquals(401, lines.split("\r\n").length);
        assertFalse(lines.contains("line 0;"));
        assertTrue(lines.contains("line 1;") && lines.contains("[4] line 401;"));
        assertFalse(html.split("<h1>PriceNotificationWorker</h1>")[1].contains("line 1;"));
    }
}
