package app.ops;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

public class NotificationTopics {

    /**
     * Only a successful subscribe clears the "subscribeToTopics" flag. Unsubscribing leaves the
     * flag as it is.
     */
    public static void setTopicSubscribed(String topic, boolean isSubscribed, Context ctx) {
        if (isSubscribed)
            FirebaseMessaging.m().E(topic).c(new d4.c_2<Void>() {
                @Override
                public void a(d4.g_2<Void> task) {
                    // If the task does not succeed, the flag stays true and the subscription is
                    // tried again on the next call.
                    if (task.o()) {
                        PreferenceHelper.putBoolean2(ctx, "subscribeToTopics", false);
                    }
                }
            });

        else
            FirebaseMessaging.m().H(topic);
    }

    public static void subscribeDefaultTopics(Context ctx) {

        // the flag is cleared once the first subscription succeeds
        if (PreferenceHelper.getBooleanDefaultTrue(ctx, "subscribeToTopics")) {

            //discounts topic
            setTopicSubscribed("discounts", PreferenceHelper.getBooleanDefaultTrue(ctx, "discounts_notifications_switch"), ctx);
        }
    }
}
