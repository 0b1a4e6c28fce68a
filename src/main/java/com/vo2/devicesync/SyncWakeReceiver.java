package com.vo2.devicesync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The wake alarm that starts DeviceSyncService in the background, and the notification's Pause
 * action.
 */
public final class SyncWakeReceiver extends BroadcastReceiver {
    static final String PAUSE = "com.vo2.devicesync.PAUSE";
    static final String WAKE = "com.vo2.devicesync.WAKE";

    // Sets the wake a minute from now, or at the end of an active workout lease if that is later.
    static void schedule(Context context) {
        try (SyncDatabase database = new SyncDatabase(context)) {
            long at = Math.max(System.currentTimeMillis() + 60_000, database.prefs().getLong("workoutLeaseUntil", 0));
            AlarmManager alarms = context.getSystemService(AlarmManager.class);
            // Only an exact alarm may start a foreground service from the background (API 31+).
            if (Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms())
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, wake(context));
            else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, wake(context));
        }
    }

    static void cancel(Context context) {
        context.getSystemService(AlarmManager.class).cancel(wake(context));
    }

    private static PendingIntent wake(Context context) {
        return PendingIntent.getBroadcast(context, 522,
            new Intent(context, SyncWakeReceiver.class).setAction(WAKE),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override public void onReceive(Context context, Intent intent) {
        try (SyncDatabase database = new SyncDatabase(context)) {
            String key = "auto:" + database.prefs().getString("owner", "") + ":" + database.prefs().getString("device", "");
            if (PAUSE.equals(intent.getAction())) {
                // Pausing turns auto off until a manual start.
                cancel(context);
                database.prefs().edit().putBoolean("auto", false).putBoolean(key, false).commit();
                database.setPhaseAndError("paused", null);
                context.stopService(new Intent(context, DeviceSyncService.class));
            } else if (WAKE.equals(intent.getAction()) && database.prefs().contains("owner")
                && database.prefs().getBoolean("auto", true) && !DeviceSyncService.running) {
                // A wake during a workout lease waits for the lease to end.
                if (database.isWorkoutLeaseActive()) schedule(context);
                else if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(new Intent(context, DeviceSyncService.class));
                else context.startService(new Intent(context, DeviceSyncService.class));
            }
        }
    }
}
