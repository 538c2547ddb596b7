/*
 * Supplies the services watchdog to the task framework. A lazily created shared instance hands out
 * a list with one new worker each time tasks are requested, and it reports no next run time.
 */
package cz.cybenix.alihistory.service.serviceswatchdog;

import app.data.AbstractTaskSource;

import java.util.ArrayList;
import java.util.List;

public class ServicesWatchdogManager extends AbstractTaskSource {
    public static ServicesWatchdogManager instance;

    public static ServicesWatchdogManager getInstance() {
        if (instance == null) {
            instance = new ServicesWatchdogManager();
        }
        return instance;
    }

    @Override
    public List<Runnable> getTasks() {
        ArrayList<Runnable> list = new ArrayList<>();
        // A new worker is built on every call, so no worker state carries over between runs.
        list.add(new ServicesWatchdogWorker());
        return list;
    }

    @Override
    public Long getNextRunTime() {
        return null;
    }
}
