/*
 * Drives one wake-up alarm shared by all registered task sources. runTasks runs every Runnable
 * each source hands out, takes the earliest next run time among them and passes it to
 * scheduleAlarm. That method stores the requested time as a Base64-serialized Long in the default
 * preferences, keeps the actual alarm between 5 seconds and 30 minutes from now, and skips
 * rearming when the stored time matches and the broadcast is still registered. AlarmReceiver,
 * FCMService, App's connectivity listener and the constructor all enter through runTasks or
 * scheduleAlarm.
 */
package cz.cybenix.alihistory.service;

import alihistory.price.app.R;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import androidx.preference.PreferenceManager;

import cz.cybenix.alihistory.broadcast.AlarmReceiver;

import app.data.TaskSource;
import app.data2.AppSettings;
import app.data2.BaseLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class AppAlarmManager extends BaseLogger {
    public static AppAlarmManager instance;

    public static AppAlarmManager getInstance() {
        if (instance == null)
            instance = new AppAlarmManager();
        return instance;
    }

    /**
     * Sources run and are compared in the order they were added.
     */
    public List<TaskSource> tasks = new ArrayList<>();

    public void addTask(TaskSource taskSource) {
        tasks.add(taskSource);
    }

    public AppAlarmManager() {
        // Only schedules when no AlarmReceiver PendingIntent exists, so creating the manager does
        // not run tasks while an alarm is already set.
        if (!isAlarmScheduled()) {
            log(Log.DEBUG, "Alarm is not scheduled.");
            updateAlarm(false);
        }
    }
    
    public final boolean isAlarmScheduled() {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // FLAG_NO_CREATE returns null rather than creating one, so this only checks whether the
        // PendingIntent that scheduleAlarm uses is registered.
        return PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Not only rescheduling: this runs every task now and then chooses the next alarm, without
     * forcing.
     */
    public void rescheduleAlarm() {
        updateAlarm(false);
    }

    public final void updateAlarm(boolean force) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null)
            return;

        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alihistory:alarm");
        log(Log.DEBUG, "Rescheduling alarm (now " + (isAlarmScheduled() ? "" : "NOT ") + "scheduled)...");
        wakeLock.acquire();
        runTasks(force);
        wakeLock.release();
    }

    // The next alarm time is stored as a Base64-encoded serialized Long
    public final Long getNextScheduledAlarm() {
        AppSettings settings = AppSettings.getInstance(context);
        String key = settings.context.getResources().getString(R.string.key_next_scheduled_alarm);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings.context);
        String base64Serialized = prefs.getString(key, "");
        // An empty string means nothing was ever stored.
        if (base64Serialized.equals(""))
            return null;

        Serializable serializable = null;
        byte[] bytes = Base64.decode(base64Serialized, Base64.DEFAULT);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
            Object object = objectInputStream.readObject();
            objectInputStream.close();
            if (object instanceof Serializable)
                serializable = (Serializable) object;
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        // A stored null, data that fails to deserialize or any non-Long object all give null.
        if (serializable == null || serializable instanceof Long)
            return (Long) serializable;
        return null;
    }

    public final void runTasks(boolean force) {
        for (TaskSource taskSource : tasks) {
            for (Runnable r : taskSource.getTasks()) {
                log(Log.DEBUG, "Starting work (" + r.getClass().getSimpleName() + ")");
                try {
                    r.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    log(Log.DEBUG, "Work was ended with exception: " + e.getMessage());
                }
                log(Log.DEBUG, "End of work (" + r.getClass().getSimpleName() + ")");
            }
        }

        Long nextAlarmInMillis = null;
        for (TaskSource taskSource : tasks) {
            Long nextTaskTime = taskSource.getNextRunTime();
            // Keeps the earliest non-null time; for example 10:05, null and 10:02 give 10:02, and
            // if every source returns null, scheduleAlarm gets null.
            if (nextTaskTime != null && (nextAlarmInMillis == null || nextTaskTime < nextAlarmInMillis))
                nextAlarmInMillis = nextTaskTime;
        }
        scheduleAlarm(nextAlarmInMillis, force);
    }

    /**
     * Synchronized on the instance, so two schedulings cannot interleave their store and set
     * steps.
     */
    public final synchronized void scheduleAlarm(Long nextAlarmInMillis, boolean force) {
        long maxNextAlarmTime = System.currentTimeMillis() + 30 * 60 * 1000;  // 30 min
        // A time past the 30-minute cap becomes null, which is what gets stored; a time two hours
        // ahead is stored as null and fires at now plus 30 minutes.
        if (nextAlarmInMillis != null && nextAlarmInMillis > maxNextAlarmTime)
            nextAlarmInMillis = null;

        // The comparison uses the requested time before the 5-second floor, matching what
        // storeNextAlarm saved; force skips it.
        if (Objects.equals(getNextScheduledAlarm(), nextAlarmInMillis) && isAlarmScheduled() && !force)
            return;

        storeNextAlarm(nextAlarmInMillis);

        long minNextAlarmTime = System.currentTimeMillis() + 5 * 1000;  // 5 sec
        // A past or imminent time fires 5 seconds from now; one from a minute ago still stays
        // stored as the original value.
        if (nextAlarmInMillis != null && nextAlarmInMillis < minNextAlarmTime)
            nextAlarmInMillis = minNextAlarmTime;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // Flags 0 reuse the registered PendingIntent, so the new alarm replaces the previous one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        if (nextAlarmInMillis == null)
            nextAlarmInMillis = maxNextAlarmTime;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmInMillis, pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmInMillis, pendingIntent);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nextAlarmInMillis);
        String formattedTime = DateFormat.getDateTimeInstance().format(calendar.getTime());
        log(Log.DEBUG, "Next alarm in " + (nextAlarmInMillis - System.currentTimeMillis()) / 1000 + " seconds = " + formattedTime + '.');
    }

    /**
     * A null value is serialized too and reads back as null, unlike the empty default that means
     * nothing was stored.
     */
    public final void storeNextAlarm(Long nextAlarmInMillis) {
        AppSettings settings = AppSettings.getInstance(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings.context);
        String key = settings.context.getResources().getString(R.string.key_next_scheduled_alarm);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(nextAlarmInMillis);
            objectOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        byte[] bytes = byteArrayOutputStream.toByteArray();
        String base64Serialized = Base64.encodeToString(bytes, Base64.DEFAULT);
        // commit writes synchronously, so the value is in place before scheduleAlarm sets the
        // alarm.
        prefs.edit().putString(key, base64Serialized).commit();
    }
}
