/*
 * Holds one tracked product's identity, prices and tracking flags, and converts it to and from a
 * JSONObject for storage. The JSON form uses the key "imageurl" and leaves out alive, so a product
 * read back from JSON always has alive false.
 */
package app.data2;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    public String id;
    public String url;
    public String title;
    public String imageUrl;
    public double price;
    public double lastPrice;
    public double originalPrice;
    public String currency;
    public double positiveFeedback;
    public boolean alive = false;
    public int viewOrder;
    /**
     * Seconds since the epoch, not milliseconds.
     */
    public long lastPriceUpdate;
    public boolean active;
    public boolean priceChanged;
    public long lastNotification;

    public Product(String id, String url, String title, String imageUrl,
                   double price, double lastPrice, double originalPrice,
                   String currency, double positiveFeedback, boolean alive,
                   int viewOrder, boolean active, boolean priceChanged, long lastNotification) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.imageUrl = imageUrl;
        this.price = price;
        this.lastPrice = lastPrice;
        this.originalPrice = originalPrice;
        this.currency = currency;
        this.positiveFeedback = positiveFeedback;
        this.alive = alive;
        this.viewOrder = viewOrder;
        // Set to the creation time in seconds, e.g. 1234567 ms becomes 1234.
        this.lastPriceUpdate = System.currentTimeMillis() / 1000L;
        this.active = active;
        this.priceChanged = priceChanged;
        this.lastNotification = lastNotification;
    }

    /**
     * id, url, title, imageurl, price, lastPrice, currency and viewOrder are required and throw
     * JSONException when missing; the other keys have defaults.
     */
    public Product(JSONObject json) throws JSONException {
        this.id = json.getString("id");
        this.url = json.getString("url");
        this.title = json.getString("title");
        this.imageUrl = json.getString("imageurl");
        // Any value not starting with "http" becomes an empty string, so a later image download
        // fails at URL parsing.
        if (!this.imageUrl.startsWith("http")) {
            this.imageUrl = "";
        }
        this.price = json.getDouble("price");
        this.lastPrice = json.getDouble("lastPrice");
        // Missing originalPrice falls back to lastPrice, so a stored lastPrice of 9.0 also gives
        // originalPrice 9.0.
        this.originalPrice = json.has("originalPrice") ? json.getDouble("originalPrice") : this.lastPrice;
        this.currency = json.getString("currency");
        this.positiveFeedback = json.has("positiveFeedback") ? json.getDouble("positiveFeedback") : 0;
        this.viewOrder = json.getInt("viewOrder");
        this.lastPriceUpdate = json.has("lastPriceUpdate") ? json.getLong("lastPriceUpdate") : 0;
        // A missing active flag counts as active.
        this.active = json.has("active") ? json.getBoolean("active") : true;
        this.priceChanged = json.has("priceChanged") ? json.getBoolean("priceChanged") : false;
        this.lastNotification = json.has("lastNotification") ? json.getLong("lastNotification") : 0;
    }

    /**
     * Static, taking the product as argument; put throws JSONException for a NaN or infinite
     * price.
     */
    public static JSONObject toJson(Product product) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", product.id);
        json.put("url", product.url);
        json.put("title", product.title);
        json.put("imageurl", product.imageUrl);
        json.put("price", product.price);
        json.put("lastPrice", product.lastPrice);
        json.put("originalPrice", product.originalPrice);
        json.put("currency", product.currency);
        json.put("positiveFeedback", product.positiveFeedback);
        json.put("viewOrder", product.viewOrder);
        json.put("lastPriceUpdate", product.lastPriceUpdate);
        json.put("active", product.active);
        json.put("priceChanged", product.priceChanged);
        json.put("lastNotification", product.lastNotification);
        return json;
    }
}
