// Stand-in for the app store's in-app update manager (the store's update service cannot be had
// here). It answers "no update available"; only a test's own call to offerUpdate(int) offers a
// newer version, and pushInstallState(int) hands an install state to the registered listeners.
package c.c.a.e.a.a;

import android.app.Activity;
import android.content.IntentSender;

import c.c.a.e.a.h.o;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    // Version code offered by a test; 0 means no update is available.
    static int offeredVersionCode = 0;
    static final List<c.c.a.e.a.d.c_2> listeners = new ArrayList<>();

    /** Version codes whose update flow was started, in order (for tests). */
    public static final List<Integer> startedFlows = new ArrayList<>();
    /** How often the downloaded update was completed (for tests). */
    public static int completedUpdates = 0;

    /** The update info task: availability 2 with the offered version, else 1 (none). */
    public o<a_2> a() {
        return new o<>(offeredVersionCode > 0 ? new s(offeredVersionCode, 2) : new s(0, 1));
    }

    /** Registers a listener for install states. */
    public void b(c.c.a.e.a.d.c_2 listener) {
        listeners.add(listener);
    }

    /** Starts the update flow of the given type when the info allows it. */
    public void c(a_2 info, int type, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (info.a(c_2.a(type)) != null) {
            startedFlows.add(((s) info).b);
        }
    }

    /** Completes (installs) the downloaded update. */
    public void d() {
        completedUpdates++;
    }

    /** Test hook: the store now offers this version code. */
    public static void offerUpdate(int versionCode) {
        offeredVersionCode = versionCode;
    }

    /** Test hook: the store reports this install state (11 = downloaded) to the listeners. */
    public static void pushInstallState(int status) {
        for (c.c.a.e.a.d.c_2 listener : new ArrayList<>(listeners)) {
            listener.d(new c.c.a.e.a.d.d_2(status));
        }
    }

    /** Test hook: back to "no update available", with no listeners and nothing recorded. */
    public static void reset() {
        offeredVersionCode = 0;
        listeners.clear();
        startedFlows.clear();
        completedUpdates = 0;
    }
}
