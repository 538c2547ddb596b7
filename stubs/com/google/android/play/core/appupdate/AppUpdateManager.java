// Stand-in for the app store's in-app update manager (the store's update service cannot be had
// here). It answers "no update available"; only a test's own call to offerUpdate(int) offers a
// newer version, and pushInstallState(int) hands an install state to the registered listeners.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    // Version code offered by a test; 0 means no update is available.
    static int offeredVersionCode = 0;
    static final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

    /** Version codes whose update flow was started, in order (for tests). */
    public static final List<Integer> startedFlows = new ArrayList<>();
    /** How often the downloaded update was completed (for tests). */
    public static int completedUpdates = 0;

    /** The update info task: the offered version when there is one, else no update. */
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(offeredVersionCode > 0
                ? new AppUpdateInfo(offeredVersionCode, UpdateAvailability.UPDATE_AVAILABLE)
                : new AppUpdateInfo(0, UpdateAvailability.UPDATE_NOT_AVAILABLE));
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    /** Starts the update flow of the given type when the info allows it. */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        // Only records the version: the activity and request code are ignored and no screen opens,
        // whereas Play Core starts the store's update screen and later reports its result to the
        // activity.
        if (!info.isUpdateTypeAllowed(appUpdateType)) return false;
        startedFlows.add(info.availableVersionCode());
        return true;
    }

    /** Completes (installs) the downloaded update. */
    public Task<Void> completeUpdate() {
        // Only counted here; in Play Core this installs the downloaded update and restarts the
        // app.
        completedUpdates++;
        return new Task<>(null);
    }

    /** Test hook: the store now offers this version code. */
    public static void offerUpdate(int versionCode) {
        offeredVersionCode = versionCode;
    }

    /** Test hook: the store reports this install status to the listeners. */
    public static void pushInstallState(int installStatus) {
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(new InstallState(installStatus));
        }
    }

    /** Test hook: back to "no update available", with a new shared manager and nothing recorded. */
    public static void reset() {
        AppUpdateManagerFactory.manager = null;
        offeredVersionCode = 0;
        listeners.clear();
        startedFlows.clear();
        completedUpdates = 0;
    }
}
