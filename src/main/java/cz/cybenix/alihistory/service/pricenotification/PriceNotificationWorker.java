/*
 * Runs once for a product chosen by PriceNotificationManager and looks it up by id. If the drop is
 * under 5 %, it only clears the price-change flag. Otherwise it also stamps the notification time,
 * saves the store and shows the notification.
 */
package cz.cybenix.alihistory.service.pricenotification;

import android.util.Log;

import app.data2.PriceNotifier;
import app.data2.Product;
import app.data2.ProductStore;
import app.data.RunnableTask;

/**
 * Shows a price notification for a product with a price change.
 */
public class PriceNotificationWorker extends RunnableTask {

    public String productId;


    public PriceNotificationWorker(String productId) {
        this.productId = productId;
    }


    @Override
    public void run() {
        Product product = null;
        for (Product p : ProductStore.getInstance(context).products) {
            if (p.id.equals(productId)) {
                product = p;
                break;
            }
        }

        log(Log.DEBUG, "Starting notification worker for product " + productId + "...");

        // An empty id ends the run without touching the store.
        if (productId != null && productId.equals("")) {
            return;
        } else if (product == null) {
            log(Log.DEBUG, "Product " + productId + " gone.");
            return;
        } else {
            // product exists
            double discount = 1 - product.price / product.originalPrice;
            // discount is a fraction: price 96 against original 100 gives 0.04, which is skipped
            // without updating lastNotification.
            if (discount < 0.05) {
                // product is not discounted -> unset price change flag & skip
                log(Log.DEBUG, "Product " + productId + " is not discounted (" + discount + " %).");
                product.priceChanged = false;
                ProductStore.getInstance(context).saveProducts();
                return;
            }

            // Unset price change flag & remember notification time
            product.priceChanged = false;
            // Stored in seconds, the unit computeNotificationTime expects. Saving before showing
            // means the product is no longer flagged even if showing the notification throws.
            product.lastNotification = System.currentTimeMillis() / 1000;
            ProductStore.getInstance(context).saveProducts();

            // Show notification
            PriceNotifier.showPriceNotification(context, product);
            log(Log.DEBUG, "Price notification for product " + productId);
        }
    }

}
