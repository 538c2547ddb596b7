// Stand-in for the app store's task executors.
package c.c.a.e.a.h;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class d_2 {
    /** Runs on the main thread: posts to the main looper. */
    public static final Executor a = command -> new Handler(Looper.getMainLooper()).post(command);
}
