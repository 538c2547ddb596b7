/*
 * Runs as a WorkManager job that fetches one product's current price and writes it to the store.
 * It starts as foreground work with a silent minimum-priority notification and reads id, price and
 * currency from the input data. When online it calls ProductFetcher. Afterwards it records its id
 * in ProductUpdateManager, asks for a new alarm and cancels the notification, returning success
 * even when the fetch failed.
 */
package cz.cybenix.alihistory.service.productupdate;

import alihistory.price.app.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.cybenix.alihistory.service.AppAlarmManager;

import app.connectivity.ConnectivityMonitor;
import app.data2.LogStore;
import app.data2.PriceFormatter;
import app.data2.ProductStore;
import app.data.product.ProductFetcher;

public class ProductUpdateWorker extends Worker {

    /**
     * Tag shared with ProductUpdateCreator and hasPendingWork to find this kind of work.
     */
    static final String WORK_TAG = "priceUpdateV2";

    public Context context;

    public String productId;
    public double price;
    public String currency;

    public NotificationManager notificationManager;


    public ProductUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    @NonNull
    @Override
    public Result doWork() {
        // The notification id 0 used by this foreground info is the one cancelled at the end of
        // doWork.
        setForegroundAsync(createForegroundInfo());

        Data input = getInputData();
        productId = input.getString("id");
        // price and currency are the values stored when the work was created; price defaults to 0
        // if absent.
        price = input.getDouble("price", 0);
        currency = input.getString("currency");

        log(Log.DEBUG, "Starting price update for product " + productId + "...");

        PriceFormatter res = null;
        String imageUrl = "";
        // Stays true unless the product is reported as not found, which decides the fallback
        // below.
        boolean apiError = true;
        if (productId == null || !productId.equals("")) {
            if (ConnectivityMonitor.getInstance(context).isOnline()) {
                ProductFetcher fetcher = new ProductFetcher(productId);
                try {
                    fetcher.fetch();
                    res = fetcher.price;
                    imageUrl = fetcher.imageUrl;
                } catch (ProductNotFoundException e) {
                    // The product is inactive
                    log(Log.WARN, "Product ID " + productId + " inactive.");
                    apiError = false;
                    // A product that is not found is stored with its previous price and marked
                    // inactive.
                    ProductStore.getInstance(context).updateProduct(productId, price, currency, false, imageUrl);
                } catch (ProductUpdateException e) {
                    log(Log.ERROR, e.getMessage());
                }

                // There are three outcomes. A fetched price is stored as active. A fetch error
                // keeps the previous price but still stores the product as active. A product that
                // was not found was already stored as inactive above and is left alone.
                if (res != null) {
                    log(Log.DEBUG, "Current price: " + res.amount + " " + res.currency
                            + " (previous price: " + price + " " + currency + ").");

                    // Update database
                    ProductStore.getInstance(context).updateProduct(productId, res.amount, res.currency, true, imageUrl);
                    log(Log.DEBUG, "Price update for product " + productId + " finished...");
                } else if (apiError) {
                    // No current price: keep the previous price, the product stays active
                    ProductStore.getInstance(context).updateProduct(productId, price, currency, true, imageUrl);
                }
            } else {
                log(Log.DEBUG, "Connectivity offline.");
            }
        }

        // Recording this work's id makes hasPendingWork ignore it while it is still RUNNING, so
        // the alarm update that follows is not blocked by it.
        if (ProductUpdateManager.instance == null)
            ProductUpdateManager.instance = new ProductUpdateManager();
        ProductUpdateManager.instance.workId = getId();
        AppAlarmManager.getInstance().updateAlarm(false);
        notificationManager.cancel(0);
        return Result.success();
    }


    @NonNull
    private ForegroundInfo createForegroundInfo() {
        String channelName = context.getString(R.string.notification_channel_pending_price_update);
        String message = context.getString(R.string.notification_updating_prices);

        // Notification channels exist only from API 26; older versions rely on the priority set
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel-price-update", channelName, NotificationManager.IMPORTANCE_MIN);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel-price-update")
                .setDefaults(0)
                .setContentTitle(message)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_file_download_24)
                .setAutoCancel(true)
                .setSound(null);
        // PRIORITY_MIN is the counterpart of IMPORTANCE_MIN before API 26.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        return new ForegroundInfo(0, builder.build());
    }


    /**
     * Small logger function.
     * Puts the log message in system log and also in separate log file.
     */
    public void log(int level, String message) {
        String tag = ProductUpdateWorker.class.getSimpleName();
        Log.println(level, tag, message);
        new LogStore(context, tag).append(message);
    }

}
