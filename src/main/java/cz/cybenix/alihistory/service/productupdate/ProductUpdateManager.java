/*
 * Schedules background price updates one product at a time. getNextRunTime and getTasks return
 * nothing while offline or while update work is queued or running. Otherwise they pick the product
 * with the oldest lastPriceUpdate and time it from that update and the newest update of any
 * product. When due, a ProductUpdateCreator enqueues a ProductUpdateWorker through WorkManager,
 * and the worker later records its own id in workId.
 */
package cz.cybenix.alihistory.service.productupdate;

import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.common.util.concurrent.ListenableFuture;

import cz.cybenix.alihistory.App;

import app.connectivity.ConnectivityMonitor;
import app.data2.Product;
import app.data2.ProductStore;
import app.data.AbstractTaskSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Selects the product whose price was updated longest ago and schedules its update.
 */
public class ProductUpdateManager extends AbstractTaskSource {

    public static ProductUpdateManager instance;

    /**
     * Id of the ProductUpdateWorker that most recently finished its update; hasPendingWork skips a
     * running work with this id.
     */
    public UUID workId = null; // Last work ID


    @Override
    public List<Runnable> getTasks() {
        List<Runnable> tasks = new ArrayList<>();

        // Checks run in order: being offline or having pending work returns an empty list before
        // any product is looked at.
        if (!ConnectivityMonitor.getInstance(context).isOnline())
            return tasks;

        if (hasPendingWork())
            return tasks;

        Product nextProduct = findNextProduct();
        if (nextProduct == null)
            return tasks;

        long nextRunTime = computeNextRunTime(nextProduct);
        // The product's current price and currency travel into the work input so the worker can
        // fall back to them.
        if (nextRunTime <= System.currentTimeMillis())
            tasks.add(new ProductUpdateCreator(nextProduct.id, nextProduct.price, nextProduct.currency));

        return tasks;
    }

    @Override
    public Long getNextRunTime() {
        if (!ConnectivityMonitor.getInstance(context).isOnline()) {
            log(Log.DEBUG, "Connectivity offline, no update scheduled.");
            return null;
        }

        Product nextProduct = findNextProduct();
        if (nextProduct == null) {
            log(Log.DEBUG, "No product to update.");
            return null;
        }

        if (hasPendingWork())
            return null;

        long nextRunTime = computeNextRunTime(nextProduct);
        log(Log.DEBUG, "Next work in " + (nextRunTime - System.currentTimeMillis()) / 1000 + " seconds (product " + nextProduct.id + ")");
        return nextRunTime;
    }

    /**
     * Returns the product with the smallest lastPriceUpdate regardless of its active flag. Ties
     * keep the earlier product, and an empty store gives null.
     */
    public final Product findNextProduct() {
        Product nextProduct = null;

        List<Product> products = ProductStore.getInstance(context).products;
        if (products.isEmpty())
            return null;

        // Iterate to find the product with the oldest update.
        for (Product p : products) {
            if (nextProduct == null || nextProduct.lastPriceUpdate > p.lastPriceUpdate)
                nextProduct = p;
        }
        return nextProduct;
    }

    /**
     * Times are in seconds until the final multiplication by 1000. Example: lastPriceUpdate 10000
     * and newest update 30000 give max(10000 + 21601, 30300) = 31601 s, returned as 31601000 ms.
     * This time is not clamped to now, so an overdue product yields a past time and getTasks adds
     * it at once.
     */
    public final long computeNextRunTime(Product nextProduct) {
        // Earliest time: 6 hours after the last update of the product
        long earlyTime = nextProduct.lastPriceUpdate + 21600 + 1;

        // The most recent update of any product
        long latestProductUpdate = 0;
        for (Product p : ProductStore.getInstance(context).products) {
            if (p.lastPriceUpdate > 0) {
                if (latestProductUpdate == 0 || p.lastPriceUpdate > latestProductUpdate)
                    latestProductUpdate = p.lastPriceUpdate;
            }
        }

        // At least 5 min after other products' updates to avoid multiple workers running
        // at the same time
        return Math.max(earlyTime, latestProductUpdate + 5 * 60) * 1000;
    }


    /**
     * Blocks on the WorkManager query for the update tag. A failed or interrupted query counts as
     * pending, so nothing is scheduled on that pass.
     */
    public final boolean hasPendingWork() {
        WorkManager workManager = WorkManagerImpl.getInstance(context);
        ListenableFuture<List<WorkInfo>> future = workManager.getWorkInfosByTag(ProductUpdateWorker.WORK_TAG);

        List<WorkInfo> workInfos;
        try {
            workInfos = future.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return true;
        }

        for (WorkInfo i : workInfos) {
            if (i.getState() == WorkInfo.State.ENQUEUED) {
                // enqueued (aka scheduled)
                return true;
            }

            if (i.getState() == WorkInfo.State.RUNNING) {
                // running, except the work that has already finished its update
                if (workId != null && i.getId().compareTo(workId) == 0)
                    continue;

                return true;
            }
        }
        return false;
    }


    public static ProductUpdateManager getInstance() {
        if (instance == null)
            instance = new ProductUpdateManager();

        return instance;
    }


    /**
     * Runnable that enqueues one update work for a product, carrying its id, last known price and
     * currency.
     */
    public static class ProductUpdateCreator implements Runnable {

        public String productId;
        public double price;
        public String currency;


        public ProductUpdateCreator(String productId, double price, String currency) {
            this.productId = productId;
            this.price = price;
            this.currency = currency;
        }


        @Override
        public void run() {
            Map<String, Object> workData = new HashMap<>();
            workData.put("id", productId);
            workData.put("price", price);
            workData.put("currency", currency);
            Data input = new Data(workData);
            Data.toByteArrayInternal(input);

            // Two tags are added: the shared WORK_TAG that hasPendingWork queries, and a
            // per-product tag.
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ProductUpdateWorker.class)
                    .addTag(ProductUpdateWorker.WORK_TAG)
                    .addTag("productId_" + productId)
                    .setInputData(input).build();

            WorkManager workManager = WorkManagerImpl.getInstance(App.instance);
            workManager.enqueue(Collections.singletonList(workRequest));
        }

    }
}
