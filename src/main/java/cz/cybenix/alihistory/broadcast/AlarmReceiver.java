/*
 * Handles the recurring alarm by holding a partial wake lock while it arms a fallback alarm and
 * then runs every registered task, which sets the real next alarm.
 */
package cz.cybenix.alihistory.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import cz.cybenix.alihistory.service.AppAlarmManager;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppAlarmManager alarmManager = AppAlarmManager.getInstance();
        PowerManager powerManager = (PowerManager) alarmManager.context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }

        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alihistory:alarm");
        wakeLock.acquire();

        // Forced with null, this arms now plus 30 minutes, so an alarm stays pending even if the
        // task run below throws.
        alarmManager.scheduleAlarm(null, true);

        alarmManager.log(Log.DEBUG, "Alarm begin.");
        alarmManager.runTasks(false);
        alarmManager.log(Log.DEBUG, "Alarm end.");

        wakeLock.release();
    }
}
