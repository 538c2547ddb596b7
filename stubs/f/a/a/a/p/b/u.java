package f.a.a.a.p.b;

import android.util.Log;

/**
 * Stand-in for the crash-reporting kit's timing metric (not served here): an event name, whether
 * measuring is disabled (when its log tag is not loggable at VERBOSE), the start time and the
 * measured duration in milliseconds.
 */
public class u {

    public final String a;
    public final boolean c;
    public long d;
    public long e;

    public u(String eventName, String tag) {
        this.a = eventName;
        this.c = !Log.isLoggable(tag, Log.VERBOSE);
    }
}
