package app.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the push-notification SDK's entry class (the SDK and its push server are not
 * served here): init through the builder, the privacy-consent check, the queue of tasks that wait
 * for init, the player and app ids, and the SDK's log.
 */
public class p1 {

    private static final String TAG = "PushSdk";

    /** Handler of opened notifications; the application registers itself through the builder. */
    public interface o {
    }

    /** Display option of a notification received while the app is in front. */
    public enum q {
        Notification
    }

    /** Log level. */
    public enum n {
        ERROR, INFO
    }

    /** Builder that init consumes. */
    public static class e_2 {
        final Context context;

        e_2(Context context) {
            this.context = context;
        }

        // The opened-notification handler, the display option and unsubscribing when notifications
        // are disabled: with no push server no notification arrives, so none of them is kept.
        public e_2 c(o handler) {
            return this;
        }

        public e_2 a(q option) {
            return this;
        }

        public e_2 d(boolean unsubscribe) {
            return this;
        }

        /** Init: keeps the context, reads the app id and runs the tasks that waited for init. */
        public void b() {
            init(this);
        }
    }

    /** A task that waited for init; the last one to run shuts the pending-task executor down. */
    public static class r implements Runnable {
        private final Runnable task;
        public long c_4;

        public r(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.run();
            if (c_4 == o.get() && m != null) {
                b(n.INFO, "Last pending task has run, shutting down the executor", null);
                m.shutdown();
            }
        }
    }

    /** The application context, set by init. */
    public static Context e;
    /** Counter giving each pending task its id. */
    public static final AtomicLong o = new AtomicLong();
    /** Runs the pending tasks; null until init finds tasks waiting. */
    public static ExecutorService m;
    /** Tasks waiting for init. */
    public static final ConcurrentLinkedQueue<Runnable> n_2 = new ConcurrentLinkedQueue<>();

    /** Whether the app must have the user's privacy consent before the SDK works, and whether it has it. */
    static boolean requiresPrivacyConsent;
    static boolean privacyConsentGiven;

    private static String appId;

    public static e_2 I(Context context) {
        return new e_2(context);
    }

    static void init(e_2 builder) {
        e = builder.context.getApplicationContext();
        try {
            ApplicationInfo info = e.getPackageManager().getApplicationInfo(e.getPackageName(), PackageManager.GET_META_DATA);
            appId = info.metaData != null ? info.metaData.getString("push_app_id") : null;
        } catch (PackageManager.NameNotFoundException ex) {
            b(n.ERROR, "Could not read the app id", ex);
        }
        if (!n_2.isEmpty()) {
            m = Executors.newSingleThreadExecutor();
            Runnable task;
            while ((task = n_2.poll()) != null) {
                m.submit(task);
            }
        }
    }

    /** True (and logged when a method is named) while the required privacy consent is missing. */
    public static boolean G(String methodName) {
        if (requiresPrivacyConsent && !privacyConsentGiven) {
            if (methodName != null)
                b(n.INFO, "Method " + methodName + " was called before the user provided privacy consent.", null);
            return true;
        }
        return false;
    }

    /** True while a task must go through the pending queue: before init, or while queued tasks still run. */
    public static boolean H() {
        if (m == null) return e == null;
        return !m.isShutdown();
    }

    public static void b(n level, String message, Throwable throwable) {
        if (level == n.ERROR) Log.e(TAG, message, throwable);
        else Log.i(TAG, message, throwable);
    }

    /** The player id that the push server gave this device, null before it registered. */
    public static String t() {
        if (e == null) return null;
        return e.getSharedPreferences("push_sdk", Context.MODE_PRIVATE).getString("player_id", null);
    }

    /** The app id from the manifest's meta-data "push_app_id", read by init. */
    public static String r() {
        return appId;
    }
}
