/*
 * Keeps a chain of one-shot wake-up alarms 45 minutes apart: each firing schedules the next, and
 * each scheduling and firing is logged to LogStore and logcat.
 */
package cz.cybenix.alihistory.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import cz.cybenix.alihistory.App;

import app.data2.LogStore;

public class DummyAlarmReceiver extends BroadcastReceiver {
    public static void scheduleDummyAlarm() {
        // Requires App.instance, so this must not run before App.onCreate assigns it.
        Context context = App.instance;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alihistory:alarm2");
        wakeLock.acquire();
        Intent alarmIntent = new Intent(context, DummyAlarmReceiver.class);
        // The same intent with request code 0 yields the same PendingIntent each time, so a new
        // alarm replaces the pending one instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 45 * 60 * 1000 = 2,700,000 ms.
        long time = System.currentTimeMillis() + 45 * 60 * 1000;  // 45 min
        // On Android 6 and later the idle-allowed variant lets the alarm fire during Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        wakeLock.release();
        String tag = DummyAlarmReceiver.class.getSimpleName();
        new LogStore(App.instance, tag).append("Rescheduled.");
        Log.d(tag, "Rescheduled.");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleDummyAlarm();
        String tag = DummyAlarmReceiver.class.getSimpleName();
        new LogStore(App.instance, tag).append("Dummy alarm.");
        Log.d(tag, "Dummy alarm.");
    }
}
