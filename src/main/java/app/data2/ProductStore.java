/*
 * Keeps the product list in memory and mirrors it to the "products" preferences as a string set
 * under "prod", with one JSON object per product. The constructor rebuilds the list from that set.
 * addProduct, updateProduct and PriceUpdateTask each change the list while holding the store's
 * lock. When something changed, they rewrite the whole set with saveProducts and call
 * notifyListener, which runs the listener's onUpdate on the fragment's UI thread.
 */
package app.data2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import app.product.ProductsFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductStore {
    // Static.
    public static ProductStore instance;

    // Members.
    public UpdateListener listener = null;
    public Context context;
    public List<Product> products;

    public ProductStore(Context context) {
        this.context = context;

        // Load products from preferences.
        SharedPreferences prefs = context.getSharedPreferences("products", Context.MODE_PRIVATE);

        // Rebuild product list from separate JSONs stored in one preference.
        Set<String> productStrings = prefs.getStringSet("prod", null);
        products = new ArrayList<>();
        if (productStrings != null) for (String product : productStrings) {
            try {
                products.add(new Product(new JSONObject(product)));
            } catch (JSONException e) {
                // The broken entry is skipped here, and because saveProducts writes only the
                // loaded list, it drops out of storage at the next save.
                Log.w("ProductStore", "Broken product JSON.");
                e.printStackTrace();
            }
        }
    }

    public static ProductStore getInstance(Context context) {
        if (instance == null) instance = new ProductStore(context);
        return instance;
    }

    public void saveProducts() {
        // Save products in a set of JSONs.
        SharedPreferences prefs = context.getSharedPreferences("products", Context.MODE_PRIVATE);
        // The stored value is a set, so the reloaded list follows that set's iteration order
        // rather than the order in which products were added.
        Set<String> productStrings = new HashSet<>();
        for (Product product : products) {
            try {
                productStrings.add(Product.toJson(product).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        prefs.edit().putStringSet("prod", productStrings).commit();
    }

    public synchronized void addProduct(Product product) throws ProductException {
        // Check for duplicate.
        for (Product p : products) if (p.id.equals(product.id)) {
            // Ids must be unique; on a duplicate, nothing is added, saved or notified.
            throw new ProductException();
        }

        products.add(product);
        saveProducts();
        notifyListener();
    }

    public int nextViewOrder() {
        if (products.isEmpty()) return 0;
        // Gives one more than the largest viewOrder, e.g. orders 0, 3, 1 give 4. Because max
        // starts at 0, a list whose orders are all zero or negative gives 1.
        int max = 0;
        for (Product p : products) if (p.viewOrder > max) max = p.viewOrder;
        return max + 1;
    }

    public final void notifyListener() {
        if (listener != null) {
            // The listener must be a ProductsFragmentListener, or the cast throws
            // ClassCastException. Its fragment must also be attached to an activity, or
            // requireNonNull throws NullPointerException.
            ProductsFragment.ProductsFragmentListener fragmentListener = (ProductsFragment.ProductsFragmentListener) listener;
            // Notify the listening fragment on its UI thread.
            Objects.requireNonNull(fragmentListener.fragment.getActivity()).runOnUiThread(() -> fragmentListener.onUpdate());
        }
    }

    public synchronized void updateProduct(String id, double price, String currency, boolean active, String imageUrl) {
        // Update corresponding product.
        for (Product p : products) if (p.id.equals(id)) {
            // Convert prices.
            try {
                // The incoming price is in the given currency, so converting it into the product's
                // own currency makes the comparison below like for like.
                price = CurrencyConverter.getInstance().convert(price, currency, p.currency);
            } catch (RateUnavailableException e) {
                // Using the stored price means no price change is recorded, while active, the
                // timestamp and the image still update.
                e.printStackTrace();
                // Quick fix.
                price = p.price;
            }

            p.active = active;
            p.lastPriceUpdate = System.currentTimeMillis() / 1000;
            if (p.price != price) {
                // E.g. a change from 10.00 to 10.05 gives 0.005, so price and lastPrice move but
                // priceChanged stays as it was. A change from 10.00 to 9.80 gives 0.02 and sets
                // it. This class never clears the flag.
                double relativeDifference = Math.abs((price / p.price) - 1);
                p.lastPrice = p.price;
                p.price = price;
                if (relativeDifference >= 0.01) p.priceChanged = true;
            }

            // Non-existing image?
            if (p.imageUrl.equals("") && imageUrl.startsWith("http")) {
                // An existing image URL is never replaced; only an empty one is filled, and only
                // with a value starting with "http".
                Log.d("ProductStore", "New product image for product " + id);
                p.imageUrl = imageUrl;
            }

            saveProducts();
            notifyListener();
            // Ids are unique, so the first match is the only one. An unknown id changes, saves and
            // notifies nothing.
            break;
        }
    }

    /** Converts following product prices to given currency.
     * @return <b>true</b> if price conversion actually occurred
     */
    public static boolean convertPrices(Product product, String targetCurrency, CurrencyConverter converter) throws RateUnavailableException {
        if (product.currency.equals(targetCurrency)) return false;

        // Convert prices.
        product.price = converter.convert(product.price, product.currency, targetCurrency);
        product.lastPrice = converter.convert(product.lastPrice, product.currency, targetCurrency);
        product.originalPrice = converter.convert(product.originalPrice, product.currency, targetCurrency);
        product.currency = targetCurrency;

        return true;
    }

    public static class PriceUpdateTask extends AsyncTask<Void, Void, Void> {
        // Members.
        public String currency;
        public ProductStore store;
        public ValueCallback callback;

        public PriceUpdateTask(ProductStore store, String currency, ValueCallback callback) {
            this.store = store;
            this.currency = currency;
            this.callback = callback;
        }

        @Override
        public Void doInBackground(Void... params) {
            CurrencyConverter converter = CurrencyConverter.getInstance();

            // Update prices of all products to new currency.
            boolean changes = false;
            // Products added or updated meanwhile wait for the whole conversion.
            synchronized (store) {
                for (Product product : store.products) {
                    try {
                        // A missing rate is logged, and that product keeps its old currency while
                        // the loop continues with the rest.
                        if (convertPrices(product, currency, converter)) {
                            changes = true;
                        }
                    } catch (RateUnavailableException e) {
                        e.printStackTrace();
                        Log.w("ProductStore", "Price conversion failed for product ID " + product.id);
                    }
                }
            }
            if (changes) {
                store.saveProducts();
                store.notifyListener();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground, whether or not any price changed, and
            // always passes null.
            if (callback != null) callback.accept(null);
        }
    }
}
