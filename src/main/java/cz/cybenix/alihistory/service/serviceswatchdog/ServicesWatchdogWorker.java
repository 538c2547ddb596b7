/*
 * Each run asks the shared connectivity monitor once whether the device is online, then writes an
 * info log line saying the internet is ON or OFF.
 */
package cz.cybenix.alihistory.service.serviceswatchdog;

import android.util.Log;

import app.connectivity.ConnectivityMonitor;
import app.data.RunnableTask;

public class ServicesWatchdogWorker extends RunnableTask {
    @Override
    public void run() {
        boolean online = ConnectivityMonitor.getInstance(context).isOnline();

        log(Log.INFO, "Internet is " + (online ? "ON" : "OFF") + ".");
    }
}
