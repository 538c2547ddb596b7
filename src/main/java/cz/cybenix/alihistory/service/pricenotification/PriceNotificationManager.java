/*
 * Decides when to show the next price-drop notification and hands the chosen product to a
 * PriceNotificationWorker. getNextRunTime and getTasks both pick the candidate with
 * findNextProduct and time it with computeNotificationTime. A product therefore becomes a task
 * only once the time getNextRunTime reported has passed. Stored notification timestamps are in
 * seconds, while the run times returned here are in milliseconds.
 */
package cz.cybenix.alihistory.service.pricenotification;

import alihistory.price.app.R;

import android.util.Log;

import app.data2.AppSettings;
import app.data2.Product;
import app.data2.ProductStore;
import app.data.AbstractTaskSource;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PriceNotificationManager extends AbstractTaskSource {

    public static PriceNotificationManager instance;


    @Override
    public List<Runnable> getTasks() {
        List<Runnable> tasks = new ArrayList<>();

        // At most one worker is produced per call, for the single product chosen here.
        Product nextProduct = findNextProduct();
        if (nextProduct == null)
            return tasks;

        long nextRunTime = computeNotificationTime(nextProduct);
        if (nextRunTime <= System.currentTimeMillis())
            tasks.add(new PriceNotificationWorker(nextProduct.id));

        return tasks;
    }

    @Override
    public Long getNextRunTime() {
        Product nextProduct = findNextProduct();
        if (nextProduct == null) {
            log(Log.DEBUG, "No product with price change.");
            return null;
        }

        long nextRunTime = computeNotificationTime(nextProduct);
        log(Log.DEBUG, "Next work in " + (nextRunTime - System.currentTimeMillis()) / 1000 + " seconds (product " + nextProduct.id + ")");
        return nextRunTime;
    }

    /**
     * Returns the active product flagged with a price change whose last notification is oldest. On
     * a tie the earlier product in the store wins, and null comes back when none qualifies.
     */
    public final Product findNextProduct() {
        Product nextProduct = null;

        List<Product> products = ProductStore.getInstance(context).products;
        if (products.isEmpty())
            return null;

        for (Product p : products) {
            if (!p.active || !p.priceChanged)
                continue;

            if (nextProduct == null || nextProduct.lastNotification > p.lastNotification)
                nextProduct = p;
        }
        return nextProduct;
    }

    /**
     * Works in seconds until the conversion to milliseconds. The earliest time is lastNotification
     * plus the frequency preference in days plus one second, pushed to at least 20 minutes after
     * the newest notification of any product. Example: lastNotification 1000 with frequency 2
     * gives 1000 + 172800 + 1 = 173801; if the newest notification is 175000, the result is 176200
     * s, returned as 176200000 ms unless clamped or moved below.
     */
    public final long computeNotificationTime(Product nextProduct) {
        // Earliest possible time
        long earlyTime = nextProduct.lastNotification + Integer.valueOf(AppSettings.getInstance(context).getPreference(R.string.key_price_notification_frequency, R.string.price_notification_frequency_default)) * 24 * 3600 + 1;

        // The latest time of a notification in any product
        long latestProductChangeTime = 0;
        for (Product p : ProductStore.getInstance(context).products) {
            // Products never notified, with value 0, are skipped when looking for the newest
            // notification.
            if (p.lastNotification > 0) {
                if (latestProductChangeTime == 0 || p.lastNotification > latestProductChangeTime)
                    latestProductChangeTime = p.lastNotification;
            }
        }

        // At least 20 min after other products' changes to avoid multiple notifications
        // at the same time
        long nextRunTime = Math.max(earlyTime, latestProductChangeTime + 20 * 60);

        // Notification is not in the past
        long currentTime = System.currentTimeMillis();
        // Converts seconds to milliseconds before comparing with the wall clock; a time already
        // past becomes now.
        nextRunTime = nextRunTime * 1000;
        if (nextRunTime < currentTime)
            nextRunTime = currentTime;

        // If notification is at night, move it to morning
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(nextRunTime);
        DateFormat df = DateFormat.getDateTimeInstance();
        int hour = time.get(Calendar.HOUR_OF_DAY);
        // Example: 22:30 moves to 08:00:00 the next day and 03:15 moves to 08:00:00 the same day;
        // times from 08:00 to 20:59 are kept.
        if (hour >= 21 || hour < 8) {
            log(Log.DEBUG, "Moving notification time '" + df.format(time.getTime()) + "' out of silent hours.");
            if (hour >= 21)
                time.add(Calendar.DATE, 1);
            time.set(Calendar.HOUR_OF_DAY, 8);
            time.set(Calendar.MINUTE, 0);
            time.set(Calendar.SECOND, 0);
            log(Log.DEBUG, "New notification time: '" + df.format(time.getTime()) + "'");
            nextRunTime = time.getTimeInMillis();
        }

        return nextRunTime;
    }


    /**
     * Creates the shared instance on first use and returns the same one afterwards.
     */
    public static PriceNotificationManager getInstance() {
        if (instance == null)
            instance = new PriceNotificationManager();
        return instance;
    }

}
