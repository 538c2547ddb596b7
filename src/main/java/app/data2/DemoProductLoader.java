/*
 * Holds ten hard-coded products and, in the background, picks the first one whose item page is
 * still available, converting its prices to the user's chosen currency. A lazily created singleton
 * starts a pick as soon as it is built; reload cancels any running pick and starts a new one. The
 * result lands in selectedProduct on the main thread, after which the one-shot listener, if set,
 * is called and cleared. A caller that wants to be told must set listener before the pick
 * completes.
 */
package app.data2;

import alihistory.price.app.R;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DemoProductLoader {
    private static final String TAG = "DemoProduct";
    /**
     * Set only by getInstance, not when the public constructor is called directly.
     */
    public static DemoProductLoader instance;
    public List<Product> products = new ArrayList<>();
    public Context context;
    /**
     * Stays null until a pick succeeds; a later pick that finds nothing leaves the previous choice
     * in place.
     */
    public Product selectedProduct = null;
    /**
     * Most recently started pick; reload cancels it before replacing it.
     */
    public AsyncTask<Integer, Void, Product> loadTask;
    /**
     * One-shot: cleared right after it fires, so it must be set again for each reload that should
     * notify.
     */
    public Callback listener = null;

    /**
     * Not synchronized, so it relies on a single calling thread; the first caller's context is
     * kept and later contexts are ignored. Construction calls AsyncTask.execute, so the first call
     * must come from the main thread.
     */
    public static DemoProductLoader getInstance(Context context) {
        if (instance == null) {
            instance = new DemoProductLoader(context);
        }
        return instance;
    }
    
    public void reload() {
        if (loadTask != null) {
            // cancel(true) interrupts the worker, waking any running 3-second sleep; a cancelled
            // AsyncTask gets onCancelled instead of onPostExecute, so only the new task can fire
            // the listener.
            loadTask.cancel(true);
        }
        loadTask = null;
        loadTask = new DemoPickTask();
        // The 0 argument is ignored by doInBackground.
        loadTask.execute(0);
    }

    public DemoProductLoader(Context context) {
        this.context = context;
        // Arguments follow Product's constructor order: here price 7.6 and lastPrice 7.6 in USD,
        // originalPrice 9.05, feedback 99.5, alive true, viewOrder 1, active true, priceChanged
        // false, lastNotification 0. List order is the order in which availability is tried.
        products.add(new Product("32877088601", "https://m.aliexpress.com/item/32877088601.html", "Summer Women Dress 2019 Vintage Sexy Bohemian Floral Tunic Beach Dress Sundress Pocket Red White Dress Striped Female Brand", "https://ae01.alicdn.com/kf/HTB1i68pgr3nBKNjSZFMq6yUSFXay/Summer-Women-Dress-2019-Vintage-Sexy-Bohemian-Floral-Tunic-Beach-Dress-Sundress-Pocket-Red-White-Dress.jpg", 7.6, 7.6, 9.05, "USD", 99.5, true, 1, true, false, 0));
        products.add(new Product("4000112108198", "https://m.aliexpress.com/item/4000112108198.html", "DeRuiLaDy 2019 Fall Winter Women Sweatshirt Loose O Neck Long Sleeve Print Hoodies Fashion Casual Rainbow Hoodie Sweatshirts 5XL", "https://ae01.alicdn.com/kf/Hca281fd6c6fe467ea4cb6ba2ceffec5da/DeRuiLaDy-2019-Fall-Winter-Women-Sweatshirt-Loose-O-Neck-Long-Sleeve-Print-Hoodies-Fashion-Casual-Rainbow.jpg", 9.00, 9.00, 10.44, "USD", 95.1, true, 2, true, false, 0));
        products.add(new Product("4000009373614", "https://m.aliexpress.com/item/4000009373614.html", "Microfine Mandala Beach Towel Round Microfiber Large Printed Yoga Towel With Tassel Beach Mat", "https://ae01.alicdn.com/kf/HTB18KlhaxD1gK0jSZFsq6zldVXaC/Microfine-Mandala-Beach-Towel-Round-Microfiber-Large-Printed-Yoga-Towel-With-Tassel-Beach-Mat.jpg", 12.00, 12.00, 14.07, "USD", 97.3, true, 3, true, false, 0));
        products.add(new Product("32775527148", "https://m.aliexpress.com/item/32775527148.html", "2019 New Men Women Travel Backpack Professional Mountaineering Backpack Waterproof Computer Bag Hiking Cycling With Rain Cover", "https://ae01.alicdn.com/kf/HTB1qmGBXOzxK1RkSnaVq6xn9VXav/2019-New-Men-Women-Travel-Backpack-Professional-Mountaineering-Backpack-Waterproof-Computer-Bag-Hiking-Cycling-With-Rain.jpg", 52.00, 52.00, 71.99, "USD", 98.3, true, 4, true, false, 0));
        products.add(new Product("4000193903372", "https://m.aliexpress.com/item/4000193903372.html", "VOZRO Suit-dress Work Clothes Wind High Waist Chalaza Long Sleeve Sexy Winter Party Dress Women Vestido Dresses Befree Vintage", "https://ae01.alicdn.com/kf/Hcfea4fe3fd264270ac98ea6ba3721ec0e/VOZRO-Suit-dress-Work-Clothes-Wind-High-Waist-Chalaza-Long-Sleeve-Sexy-Winter-Party-Dress-Women.jpg", 12.5, 12.5, 13.92, "USD", 96.1, true, 5, true, false, 0));
        products.add(new Product("32973692039", "https://m.aliexpress.com/item/32973692039.html", "7in1 Ultrasoinc EMS Cavitation Machine Slimming Massager Anti Cellulite Beauty Photon LED Ultrasound Therapy Weight Loss Body", "https://ae01.alicdn.com/kf/HTB1bFG0biDxK1RjSsphq6zHrpXad/7in1-Ultrasoinc-EMS-Cavitation-Machine-Slimming-Massager-Anti-Cellulite-Beauty-Photon-LED-Ultrasound-Therapy-Weight-Loss.jpg", 37.24, 37.24, 75.99, "USD", 98.5, true, 6, true, false, 0));
        products.add(new Product("4000191012196", "https://m.aliexpress.com/item/4000191012196.html", "LM Fashion streetwear Men jacket slim fit coat bomber hip hop windbreaker thin military For sale casual winter", "https://ae01.alicdn.com/kf/H1d910c96132e40cd85fc4191a1855296D/LM-Fashion-streetwear-Men-jacket-slim-fit-coat-bomber-hip-hop-windbreaker-thin-military-For-sale.jpg", 8.71, 8.71, 9.95, "USD", 100.0, true, 7, true, false, 0));
        products.add(new Product("4000037400402", "https://m.aliexpress.com/item/4000037400402.html", "40X60 Zoom HD IR Night Vision Monocular Infrared Binoculars Telescope Phone Holder Tripod for Hunting Camping Hiking", "https://ae01.alicdn.com/kf/H51e7a2748a224721836799b48a6bbb22G/40X60-Zoom-HD-IR-Night-Vision-Monocular-Infrared-Binoculars-Telescope-Phone-Holder-Tripod-for-Hunting-Camping.jpg", 22.54, 22.54, 29.99, "USD", 96.4, true, 8, true, false, 0));
        products.add(new Product("4000187141396", "https://m.aliexpress.com/item/4000187141396.html", "Sparsil Unisex Fleece Inside Ring Scarf Thick Warm Knitted Scarves Women Men Fashion Neck Warmer Shawl Fake Collar Couples Girl", "https://ae01.alicdn.com/kf/Hd6df0e9ce46742ec9780d55a3cd21144H/Sparsil-Unisex-Fleece-Inside-Ring-Scarf-Thick-Warm-Knitted-Scarves-Women-Men-Fashion-Neck-Warmer-Shawl.jpg", 4.49, 4.49, 7.48, "USD", 98.3, true, 9, true, false, 0));
        products.add(new Product("33057401952", "https://m.aliexpress.com/item/33057401952.html", "1Pc 10-100V Universal Battery Capacity Voltmeter Tester LCD Car Lead-acid Indicator", "https://ae01.alicdn.com/kf/HTB16TGFXUT1gK0jSZFhq6yAtVXan/1Pc-10-100V-Universal-Battery-Capacity-Voltmeter-Tester-LCD-Car-Lead-acid-Indicator.jpg", 3.56, 3.56, 4.39, "USD", 97.6, true, 10, true, false, 0));
        // Starts the first pick at once, so a new loader is already searching when returned.
        reload();
    }
    
    // Picks the first demo product that is still available and converts its prices
    public class DemoPickTask extends AsyncTask<Integer, Void, Product> {
        @Override
        public Product doInBackground(Integer... args) {
            // Tried in list order; if all ten are unavailable the loop spends about thirty seconds
            // in sleeps before returning null.
            for (Product product : products) {
                // Checked before each availability request so a cancelled pick stops at the next
                // product.
                if (isCancelled()) {
                    return null;
                }
                if (!ProductLinks.isItemAvailable(product.id)) {
                    Log.d(TAG, "Demo product " + product.id + " is not alive.");
                    // Pauses after each failed check; an interrupt from cancel(true) is swallowed
                    // here and the next loop pass returns null.
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                // The target currency is read from app settings using the key_currency and
                // currency_default resource ids.
                try {
                    ProductStore.convertPrices(
                            product,
                            AppSettings.getInstance(context)
                                    .getPreference(R.string.key_currency, R.string.currency_default),
                            CurrencyConverter.getInstance()
                    );
                } catch (RateUnavailableException e) {
                    e.printStackTrace();
                }
                // Also reached after the rate lookup threw, so the returned product may still
                // carry its hard-coded prices.
                return product;
            }
            return null;
        }

        @Override
        public void onPostExecute(Product product) {
            super.onPostExecute(product);
            // A null result, meaning no product was available, leaves selectedProduct unchanged.
            if (product != null) {
                selectedProduct = product;
                Log.d(TAG, "Selected demo product: " + selectedProduct.id);
                if (listener != null) {
                    listener.call();
                    listener = null;
                }
            }
            // Handles the null-result case, so the listener fires once per completed pick whether
            // or not a product was found.
            if (listener != null) {
                listener.call();
                listener = null;
            }
        }
    }
}
