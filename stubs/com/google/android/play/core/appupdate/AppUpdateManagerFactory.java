// Stand-in for the app store's in-app update manager factory: one shared manager.
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    static AppUpdateManager manager;

    public static synchronized AppUpdateManager create(Context context) {
        if (manager == null) manager = new AppUpdateManager();
        return manager;
    }
}
