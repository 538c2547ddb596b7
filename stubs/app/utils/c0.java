package app.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the push-notification SDK's notification extender service (not served here). With
 * no push server, no notification reaches it; it is a plain unbound service.
 */
public class c0 extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
