// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService
// (the push service cannot be had here): a Service whose g(token) (onNewToken) and
// e(message) (onMessageReceived) a subclass overrides; whoever delivers calls them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** onNewToken(token): a new registration token was issued. */
    public void g(String token) {
    }

    /** onMessageReceived(message): a push message arrived. */
    public void e(c.c.c.m.b_2 message) {
    }
}
