/*
 * Handles Firebase data messages that start a discount. When no sale is running and the timing
 * rule allows, it applies the pushed sale mode and restarts the sale. It then stores the next sale
 * start as the reminder time and forces BootReceiver to schedule the notification. New tokens
 * resubscribe the default topics.
 */
package com.brarilor.mobile.splitcheck.util;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.ops.AppHelper;
import app.ops.NotificationTopics;
import app.ops.PreferenceHelper;
import app.ops.SaleManager;

import java.util.Map;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        String installationId = AppHelper.getInstallationId();

        if (AppHelper.matchesAdsStatus(getBaseContext(), installationId) ||
                !AppHelper.isPlayServicesAvailable(getBaseContext())) {
            return;
        }

        if (SaleManager.isSaleActive(getBaseContext())) {
            return;
        }

        Map<String, String> data = message.getData();

        // Messages without a non-empty discountMode are ignored. A present discountMode, and the
        // delay, must parse as integers or parseInt throws NumberFormatException.
        if (data.get("discountMode") == null ||
                data.get("discountMode").isEmpty()) {
            return;
        }

        // The delay is given in days: for example, "2" becomes 172,800,000 ms.
        long discountDelay = Integer.parseInt(data.get("delay")) * 86_400_000L;
        long previousPushTime = PreferenceHelper.getLong2(getBaseContext(), "discount_previous_push_time");
        long nextDiscountTime = PreferenceHelper.getLong2(getBaseContext(), "discount_reminder_time");
        long now = System.currentTimeMillis();

        // The first push needs more than the delay to have passed since the stored reminder time.
        // Later pushes need more than 48 hours since the previous push and a delay of 0.
        if ((previousPushTime == 0 && now - nextDiscountTime > discountDelay) ||
                (previousPushTime != 0 && now - previousPushTime > 48 * 3_600_000L && discountDelay == 0)) {

            SaleManager.setSaleMode(getBaseContext(), Integer.parseInt(data.get("discountMode")));
            SaleManager.restartSale(getBaseContext());

            PreferenceHelper.putLong2(getBaseContext(), "discount_reminder_time", SaleManager.getNextSaleStart());
            PreferenceHelper.putLong2(getBaseContext(), "discount_previous_push_time", now);
            // Resetting the shown flag lets the new reminder be displayed even if an earlier one
            // was.
            PreferenceHelper.putBoolean2(this, "isDiscountNotificationShown", false);

            PreferenceHelper.putBoolean2(this, "scheduleDiscountNotificationAfterReboot", true);
            BootReceiver.scheduleDiscountNotification(this, true, false);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        NotificationTopics.subscribeDefaultTopics(getApplicationContext());
    }
}
