/*
 * Stores each new Firebase messaging token in the app settings, and on any incoming message
 * re-arms the 45-minute dummy alarm and reruns every alarm task without forcing before logging the
 * receipt.
 */
package cz.cybenix.alihistory.service;

import alihistory.price.app.R;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.cybenix.alihistory.App;
import cz.cybenix.alihistory.broadcast.DummyAlarmReceiver;

import app.data2.AppSettings;
import app.data2.LogStore;

public class FCMService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        AppSettings settings = AppSettings.getInstance(App.instance);
        settings.setPreference(R.string.key_fcm_token, s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DummyAlarmReceiver.scheduleDummyAlarm();
        // Runs all registered tasks synchronously inside this callback before choosing the next
        // alarm.
        AppAlarmManager.getInstance().updateAlarm(false);
        String tag = FCMService.class.getSimpleName();
        new LogStore(getApplicationContext(), tag).append("New Firebase message received.");
        Log.d(tag, "New Firebase message received.");
    }
}
