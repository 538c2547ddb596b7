/*
 * Downloads one product's JSON from the mobile product API and fills in its price and first image
 * URL. fetch builds a browser-like same-origin request that carries the stored cookies, the shared
 * user agent and the item page as referrer. It then saves any cookies the response sets and hands
 * the body to parseProduct. parseProduct reads data.productInfo and data.priceInfo.tradeMaxPrice,
 * throwing ProductNotFoundException for a removed product and ProductUpdateException for any
 * missing field or JSON error.
 */
package app.data.product;

import android.webkit.CookieManager;

import app.data2.PriceFormatter;
import app.data2.ProductLinks;
import app.data2.UserAgentProvider;

import app.utils.AppUtils;

import cz.cybenix.alihistory.App;
import cz.cybenix.alihistory.service.productupdate.ProductNotFoundException;
import cz.cybenix.alihistory.service.productupdate.ProductUpdateException;

import java.io.IOException;
import java.util.List;

import org.jsoup.Connection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads and handles a product API JSON object from
 * https://m.aliexpress.com/api/products/$ITEM_ID/fetch
 */
public class ProductFetcher extends ProductBase {

    /**
     * Formatter holds information about a price and currency.
     */
    public PriceFormatter price = null;

    /**
     * URL of the first product image.
     */
    public String imageUrl = "";

    public ProductFetcher(String itemId) {
        super(itemId);
    }

    /**
     * Fetches the product information.
     */
    public void fetch() throws ProductNotFoundException, ProductUpdateException {

        // The application instance is the context for both the region-specific referrer URL and
        // the user agent provider.
        App application = App.instance;
        String reqUrl = "https://m.aliexpress.com/api/products/" + itemId + "/fetch";
        String referrer = ProductLinks.buildItemUrl(application, itemId);
        // cookies stored for the API URL are sent with the request
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(reqUrl);
        // Reset first so a price from an earlier fetch cannot survive a failed one; price is only
        // assigned as the last step of parseProduct.
        price = null; // our price not loaded yet
        try {
            // send the request now
            Connection connection = AppUtils.connect(reqUrl);
            connection.request().header("authority", "m.aliexpress.com");
            connection.request().header("pragma", "no-cache");
            connection.request().header("cache-control", "no-cache");
            // The shared provider is created lazily on first use and reused by later fetches.
            if (UserAgentProvider.instance == null) {
                UserAgentProvider.instance = new UserAgentProvider(application);
            }
            String userAgent = UserAgentProvider.instance.userAgent;
            AppUtils.requireNonNullWithMessage(userAgent, "User agent must not be null");
            connection.request().header("User-Agent", userAgent);
            connection.request().header("sec-fetch-dest", "empty");
            connection.request().header("accept", "*/*");
            connection.request().header("sec-fetch-site", "same-origin");
            connection.request().header("sec-fetch-mode", "cors");
            AppUtils.requireNonNullWithMessage(referrer, "Referrer must not be null");
            connection.request().header("Referer", referrer);
            connection.request().header("cookie", cookies);
            connection.followRedirects(true);
            // HTTP error responses still return a response here, so their cookies are stored
            // before the status check below rejects them.
            connection.request().ignoreHttpErrors(true);
            // Needed because jsoup by default refuses non-HTML bodies such as JSON.
            connection.ignoreContentType(true);
            Connection.Request request = connection.request();
            // Sixty seconds, in milliseconds.
            request.timeout(60 * 1000);
            Connection.Response response = connection.execute();
            // store the cookies set by the response
            List<String> headers = response.headers("set-cookie");
            // Runs before the status check so even a rejected response updates the stored cookie
            // session.
            for (String header : headers) {
                cookieManager.setCookie(reqUrl, header);
            }
            // Only 200 is accepted; the body is never parsed for any other code.
            if (response.statusCode() != 200) {
                throw new ProductUpdateException("Invalid HTTP response code.");
            }
            String body = response.body();
            parseProduct(body);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ProductUpdateException("Product API downloading failed.");
        }
    }

    /**
     * Parses a JSON object string returned from the product API.
     *
     * @param body the JSON string to process
     * @throws ProductNotFoundException if the product is removed according to the JSON object
     * @throws ProductUpdateException for any other missing JSON property
     */
    public final void parseProduct(String body) throws ProductNotFoundException, ProductUpdateException {
        try {
            // A malformed body throws JSONException, which the catch below turns into
            // ProductUpdateException.
            JSONObject json = new JSONObject(body);
            if (!json.has("data")) {
                throw new ProductUpdateException("Invalid structure of JSON object.");
            }
            JSONObject data = json.getJSONObject("data");
            if (!data.has("productInfo")) {
                throw new ProductUpdateException("Invalid structure of JSON object.");
            }
            JSONObject productInfo = data.getJSONObject("productInfo");
            if (productInfo.has("status")) {
                int status = productInfo.getInt("status");
                // A status of 4 is treated as the product being gone, before the price is even
                // looked at.
                if (status == 4) {
                    throw new ProductNotFoundException();
                }
            }
            // The image is optional: an absent or empty list leaves imageUrl as it was, initially
            // the empty string.
            if (productInfo.has("imageList")) {
                JSONArray imageList = productInfo.getJSONArray("imageList");
                if (imageList.length() > 0) {
                    this.imageUrl = imageList.getString(0);
                }
            }
            if (!data.has("priceInfo")) {
                throw new ProductUpdateException("Invalid structure of JSON object.");
            }
            JSONObject priceInfo = data.getJSONObject("priceInfo");
            if (!priceInfo.has("tradeMaxPrice")) {
                throw new ProductUpdateException("Invalid structure of JSON object.");
            }
            // This local shadows the field; the field is set explicitly through this.price below.
            JSONObject price = priceInfo.getJSONObject("tradeMaxPrice");
            if (!price.has("currency") || !price.has("value")) {
                throw new ProductUpdateException("Invalid structure of JSON object.");
            }
            // Example: {"value": 12.5, "currency": "USD"} yields a formatter for 12.5 USD.
            this.price = new PriceFormatter(price.getDouble("value"),
                    price.getString("currency"));
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ProductUpdateException("Invalid JSON object!");
        }
    }

}
