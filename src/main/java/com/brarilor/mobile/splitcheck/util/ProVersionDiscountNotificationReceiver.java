/*
 * Shows the discount reminder notification when the alarm set by BootReceiver fires, and offers
 * helpers to create its channel and to start a sale with its reminder. onReceive clears the reboot
 * flag and honours the shown and notifications-enabled preferences. It then posts the notification
 * and marks it shown. The notification uses channel splitBillChannel, picks its large icon by sale
 * mode and, when tapped, opens MainActivity through a back stack.
 */
package com.brarilor.mobile.splitcheck.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;

import app.ops.PreferenceHelper;
import app.ops.SaleManager;

public class ProVersionDiscountNotificationReceiver extends BroadcastReceiver {

    /**
     * The channel exists only on API 26 and later; earlier versions need none, and a repeated call
     * leaves an existing channel in place.
     */
    public static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With no notification service there is nothing to post to, so the method returns.
        if (notificationManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence channelName = context.getString(R.string.channel_name_disc_reminder);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("splitBillChannel", channelName, importance);
            channel.enableVibration(true);
            channel.enableLights(true);

            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void showDiscountNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        Bitmap discountIcon;

        // Sale mode 2 selects sale_50; every other mode uses sale_33.
        if (SaleManager.getSaleMode(context) == 2) {
            discountIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.sale_50);
        } else {
            discountIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.sale_33);
        }

        // getDimension returns pixels as a float, and the cast truncates, so 48.6 becomes 48.
        int notificationIconSize = (int) context.getResources().getDimension(R.dimen.notification_icon_size);

        // Creates the channel here as well, so the notification has one even if
        // createNotificationChannel was never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence channelName = context.getString(R.string.channel_name_disc_reminder);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("splitBillChannel", channelName, importance);
            channel.enableVibration(true);
            channel.enableLights(true);

            notificationManager.createNotificationChannel(channel);
        }

        // The text is the discount icon string followed directly by the sale label, with no
        // separator.
        String contentText = SaleManager.getDiscountIcon() + SaleManager.getSaleLabel(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "splitBillChannel")
                .setLargeIcon(Bitmap.createScaledBitmap(discountIcon, notificationIconSize, notificationIconSize, false))
                .setSmallIcon(R.drawable.ic_icon_small)
                .setContentTitle(context.getString(R.string.channel_name_disc_reminder))
                .setAutoCancel(true)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setColor(ContextCompat.getColor(context, R.color.logo_color))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_PROMO);

        // MainActivity receives the data URI on this intent. The parent stack makes Back return
        // through MainActivity's declared parents.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setData(Uri.parse("myapp://splitcheck.example/4"));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it
            // each time; FLAG_IMMUTABLE is added from API 23.
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(pendingIntent);

        // A fixed id means a later reminder replaces the earlier one instead of stacking.
        notificationManager.notify(9877, builder.build());
    }

    /**
     * Called when the intro reaches its third page: starts a sale (after the remote delay) unless one
     * is running or coming, sets the reminder for the first moment of that sale, and schedules it.
     */
    public static void scheduleDiscountNotification(Context context) {
        if (!SaleManager.isSaleActive(context) && !SaleManager.isSaleUpcoming(context)) {
            SaleManager.startSale(context);
            PreferenceHelper.putLong2(context, "discount_reminder_time", PreferenceHelper.getLong2(context, "start_of_sale"));
            PreferenceHelper.putBoolean2(context, "isDiscountNotificationShown", false);
            PreferenceHelper.putBoolean2(context, "scheduleDiscountNotificationAfterReboot", true);
        }
        // Runs even when no new sale is started. forceSchedule is false, so an already scheduled
        // reminder is left alone.
        BootReceiver.scheduleDiscountNotification(context, false, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cleared first because the alarm has fired, so a later reboot must not reschedule it.
        PreferenceHelper.putBoolean2(context, "scheduleDiscountNotificationAfterReboot", false);

        if (BootReceiver.isDiscountNotificationShown(context)) {
            return;
        }

        // The user setting counts as on when it was never saved.
        if (!PreferenceHelper.getBoolean2(context, "isNotificationsEnabled", true)) {
            return;
        }

        showDiscountNotification(context);
        // Marking it shown stops BootReceiver from scheduling again and stops this receiver from
        // posting a second time.
        PreferenceHelper.putBoolean2(context, "isDiscountNotificationShown", true);
        PreferenceHelper.putBoolean2(context, "pro_sale_was_shown", false);
    }
}
