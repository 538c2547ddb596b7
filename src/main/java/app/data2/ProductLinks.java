package app.data2;

import alihistory.price.app.R;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;

import app.utils.AppUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for creation, transformation and verification of AliExpress URLs.
 */
public class ProductLinks {

    /**
     * Adds a product described by a JSON object to the product store and shows the result
     * in a snackbar.
     *
     * @param view view used for context and the snackbar
     * @param json the product JSON string
     */
    public static void addProductFromJson(View view, String json) {
        Context context = view.getContext();

        try {
            JSONObject jsonObj = new JSONObject(json);
            String itemID = jsonObj.getString("id");
            String url = jsonObj.getString("url");
            String title = jsonObj.getString("name");
            String imageUrl = jsonObj.getString("image");
            String priceStr = jsonObj.getString("price");
            String currency = jsonObj.getString("currency");
            double rating = jsonObj.getJSONObject("rating").getDouble("positiveFeedback");
            // For a "1.20|3.50" price string the last part, 3.50, is used.
            if (priceStr.indexOf('|') != -1) {
                String[] priceParts = priceStr.split("\\|");
                priceStr = priceParts[priceParts.length - 1];
            }
            double price = Double.valueOf(priceStr);
            int viewOrder = ProductStore.getInstance(context).nextViewOrder();
            // The single parsed price fills all three price fields of the new product.
            Product parsedProduct = new Product(
                    itemID, url, title, imageUrl,
                    price, price, price,
                    currency, rating, false, viewOrder, true,
                    false, 0L);
            ProductStore.getInstance(context).addProduct(parsedProduct);
            AppUtils.createWhiteSnackbar(view,
                    context.getResources().getString(R.string.product_added),
                    4500).show();
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.createWhiteSnackbar(view,
                    context.getResources().getString(R.string.product_add_error),
                    3500).show();
        } catch (ProductException e) {
            AppUtils.createWhiteSnackbar(view,
                    context.getResources().getString(R.string.product_add_duplicite),
                    3500).show();
        }
    }

    /**
     * This transforms an AliExpress URL to an affiliate link from alipromo.com.
     *
     * <p>This assures the random advertisement subid is generated for the new URL.
     * If the affiliate code is empty, this returns
     * the original unmodified {@code url} instead.
     *
     * @param url unsigned AliExpress url
     * @return signed AliPromo affiliate URL
     * @see AffiliateInfo
     */
    public static String buildAffiliateLink(String url) {
        // Created lazily on first use and shared afterwards.
        if (AffiliateInfo.instance == null) {
            AffiliateInfo.instance = new AffiliateInfo();
        }
        String aff = AffiliateInfo.instance.affiliateCode;
        // Without an affiliate code the link is returned unchanged and no redirect is built.
        if (aff.isEmpty()) {
            return url;
        }
        // The random sub ID is in the range 1 to 999.
        String rand = String.valueOf(1 + new Random().nextInt(999));
        try {
            // Encoded so the target's own query string stays inside the "to" parameter.
            String to = URLEncoder.encode(url, "UTF-8");
            return "https://alipromo.com/redirect/cpa/o/" + aff + "/?to=" + to + "&af_sub=" + rand;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return url;
        }
    }

    /**
     * Returns URL of either EN AliExpress, or a locale version according to {@link AppSettings}.
     *
     * @param context is needed for the locale preferences
     * @return AliExpress URL in language specified by {@link AppSettings}
     */
    public static String getBaseUrl(Context context) {
        String l = AppSettings.getInstance(context)
                .getPreference(R.string.key_region, R.string.region_default);
        if (l.contentEquals("en")) {
            return "https://m.aliexpress.com/";
        }
        return "https://m." + l + ".aliexpress.com/";
    }

    /**
     * Checks whether the item page responds with HTTP 200.
     *
     * @param itemId product item ID on AliExpress
     * @return true if the item page is available
     */
    public static boolean isItemAvailable(String itemId) {
        int finalStatus;
        String url = "https://www.aliexpress.com/item/" + itemId + ".html";
        try {
            org.jsoup.Connection connection = AppUtils.connect(url);
            // Any IOException counts as status 0, so the item is reported unavailable.
            connection.followRedirects(true);
            org.jsoup.Connection.Response resp = connection.execute();
            finalStatus = resp.statusCode();
        } catch (IOException e) {
            e.printStackTrace();
            finalStatus = 0;
        }
        // True only for exactly 200.
        return finalStatus == 200;
    }

    /**
     * Sets on {@link android.webkit.CookieManager} to reset region settings.
     *
     * <p>This removes any AliExpress region cookie for the "en" region.
     *
     * @param region region to set
     */
    public static void applyRegionCookies(String region) {
        // The cookie is changed only for "en" and on API 21 or newer, where CookieManager.flush
        // exists.
        if (region.equals("en") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cm = CookieManager.getInstance();
            // An empty value with an expiry in the past removes the region cookie.
            cm.setCookie("https://www.aliexpress.com/",
                    "aep_usuc_f=; Domain=.aliexpress.com; Expires=Wed, 31 Dec 1999 23:59:59 GMT;");
            // Writes the cookie change to persistent storage.
            cm.flush();
        }
    }

    /**
     * Builds a product URL of AliExpress product item.
     *
     * @param context is needed for language
     * @param itemId product item ID on AliExpress
     * @return complete language and product specific product URL
     */
    public static String buildItemUrl(Context context, String itemId) {
        String baseUrl = ProductLinks.getBaseUrl(context);
        return baseUrl + "item/" + itemId + ".html";
    }

    /**
     * Function to verify if url is for tracking.
     *
     * @param url url to check
     * @return true if it is tracking url
     */
    public static boolean isTrackingUrl(String url) {
        // matches() must cover the whole string; both hosts are accepted with or without https.
        return url.matches("^http[s]?://s.click.aliexpress.com.*")
                || url.matches("^http[s]?://star.aliexpress.com.*");
    }

    /**
     * Verifies if url is for AliExpress.
     *
     * @param url url to check
     * @return true if it is AliExpress url
     */
    public static boolean isAliexpressUrl(String url) {
        okhttp3.HttpUrl parsed = okhttp3.HttpUrl.parse(url);
        return parsed != null && parsed.host().endsWith(".aliexpress.com");
    }

    /**
     * Transforms a URL if it is redirect url to non-redirect.
     * Uses AsyncTask for this reason because it has to do network request.
     *
     * @param fromUrl url to check
     * @param callback callback to run after it resolves redirect and can return final url by accept()
     */
    public static void resolveLink(String fromUrl, ValueCallback callback) {
        // Runs off the main thread; the callback gets the final URL on the main thread via
        // onPostExecute.
        new RedirectResolver(callback).execute(new String[]{fromUrl});
    }

    public static class RedirectResolver extends AsyncTask<String, Void, String> {

        public ValueCallback callback;

        @Override
        public String doInBackground(String... urls) {
            String url = urls[0];
            ArrayList<String> history = new ArrayList<String>();
            // Holds every URL visited, including the starting one.
            history.add(url); // track for circular redirects
            do {
                // get the next url
                String next;
                try {
                    // star.aliexpress.com links carry the target in the rdtUrl parameter
                    okhttp3.HttpUrl uresp = okhttp3.HttpUrl.parse(url);
                    if (uresp != null
                            && uresp.host().equals("star.aliexpress.com")
                            && uresp.encodedQuery() != null) {
                        String rdtUrl = uresp.queryParameter("rdtUrl");
                        if (rdtUrl != null) {
                            // The decoded target skips the HTTP request; continue jumps straight
                            // to the loop condition.
                            url = URLDecoder.decode(rdtUrl, StandardCharsets.UTF_8.toString());
                            history.add(url);
                            continue;
                        }
                    }
                    // otherwise follow the HTTP redirect manually
                    org.jsoup.Connection connection = AppUtils.connect(url);
                    // Redirects are followed by hand here so each hop can be checked.
                    connection.followRedirects(false);
                    connection.ignoreContentType(true);
                    connection.request().ignoreHttpErrors(true);
                    org.jsoup.Connection.Response resp = connection.execute();
                    int status = resp.statusCode();
                    // Any status other than 301 or 302 ends the loop with the current URL.
                    if (status != 301 && status != 302) {
                        break;
                    }
                    Map headerMap = resp.headers();
                    if (headerMap.containsKey("Location")) {
                        // get the target of our redirect
                        next = resp.header("Location");
                        if (next.startsWith("//")) {
                            // missing protocol
                            int idx = url.indexOf("//");
                            if (idx == -1) {
                                break;
                            }
                            next = url.substring(0, idx) + next;
                        }
                    } else {
                        // no Location header, nothing to follow
                        break;
                    }

                    // A target seen before ends the loop, keeping the current URL rather than the
                    // repeated one.
                    if (history.contains(next)) {
                        // stop on circular redirect
                        Log.w("ProductLinks", "Circular redirect!");
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w("ProductLinks", "Exception in LinkTransformer.");
                    // On any exception the current URL is returned as is, without an affiliate
                    // link.
                    return url;
                }
                url = next;
                history.add(url);
                // At most 30 URLs, counting the starting one, are followed.
                if (history.size() >= 30) {
                    Log.w("ProductLinks", "Too many redirects!");
                    break;
                }
            } while (!isAliexpressUrl(url) || isTrackingUrl(url));
            // Only a final, non-tracking AliExpress URL is turned into an affiliate link.
            if (isAliexpressUrl(url) && !isTrackingUrl(url)) {
                url = buildAffiliateLink(url);
            }
            return url;
        }

        @Override
        public void onPostExecute(String url) {
            callback.accept(url);
        }

        public RedirectResolver(ValueCallback callback) {
            this.callback = callback;
        }
    }

}
