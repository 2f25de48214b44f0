/*
 * Keeps a single alarm that fires ProVersionDiscountNotificationReceiver at the stored discount
 * reminder time. It enables this receiver component when scheduling and disables it on
 * forceCancel. scheduleDiscountNotification checks a chain of preferences and sale state before
 * touching the alarm, then records the outcome in the isDiscountNotificationScheduled preference.
 * Alarms are cleared by a reboot, so onReceive calls it again with forceSchedule set when
 * scheduleDiscountNotificationAfterReboot is true.
 */
package com.brarilor.mobile.splitcheck.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import app.ops.AppHelper;
import app.ops.PreferenceHelper;
import app.ops.SaleManager;

public class BootReceiver extends BroadcastReceiver {

    public static boolean isDiscountNotificationShown(Context context) {
        return PreferenceHelper.getBoolean2(context, "isDiscountNotificationShown", false);
    }

    public static void scheduleDiscountNotification(Context context, boolean forceSchedule,
                                                    boolean forceCancel) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // Each guard returns without changing the alarm: once the notification has been shown,
        // without Play Services, when no sale is running or upcoming, or when a reminder is
        // already scheduled and forceSchedule is false.
        if (isDiscountNotificationShown(context)) {
            return;
        }

        if (!AppHelper.isPlayServicesAvailable(context)) {
            return;
        }

        if (!SaleManager.isSaleActive(context) && !SaleManager.isSaleUpcoming(context)) {
            return;
        }

        if (settings.getBoolean("isDiscountNotificationScheduled", false) && !forceSchedule) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ProVersionDiscountNotificationReceiver.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 and the same explicit intent make this PendingIntent match the one
            // given to the alarm earlier, so the cancel below removes that alarm.
            pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
        }

        long now = System.currentTimeMillis();
        long futureTimeMs = PreferenceHelper.getLong2(context, "discount_reminder_time");

        // Any earlier alarm is cleared before either branch runs, so at most one reminder is
        // pending.
        alarmManager.cancel(pendingIntent);

        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // Cancelling disables the component and clears the scheduled flag, leaving no alarm.
        if (forceCancel) {
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            settings.edit().putBoolean("isDiscountNotificationScheduled", false).apply();
            return;
        }

        // A reminder time already in the past sets no alarm, yet the component is still enabled
        // and the flag is still set to true.
        if (now < futureTimeMs) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureTimeMs, pendingIntent);
        }

        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        settings.edit().putBoolean("isDiscountNotificationScheduled", true).apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a completed boot with the reboot flag set reschedules. forceSchedule bypasses the
        // scheduled flag, which still reads true from before the reboot.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) &&
                PreferenceHelper.getBoolean2(context, "scheduleDiscountNotificationAfterReboot", false)) {
            scheduleDiscountNotification(context, true, false);
        }
    }
}
