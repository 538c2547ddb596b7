package f.a.a.a.p.b;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the crash-reporting kit's executor shutdown task (not served here): shuts the
 * executor down, waits the given time for its tasks to end, then stops it at once.
 */
public class n implements Runnable {

    private final String executorName;
    private final ExecutorService executor;
    private final long timeout;
    private final TimeUnit timeUnit;

    public n(String executorName, ExecutorService executor, long timeout, TimeUnit timeUnit) {
        this.executorName = executorName;
        this.executor = executor;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    @Override
    public void run() {
        try {
            executor.shutdown();
            if (!executor.awaitTermination(timeout, timeUnit)) {
                Log.d("Executors", executorName + " did not shut down in the allocated time. Requesting immediate shutdown.");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Log.d("Executors", "Interrupted while waiting for " + executorName + " to shut down. Requesting immediate shutdown.");
            executor.shutdownNow();
        }
    }
}
