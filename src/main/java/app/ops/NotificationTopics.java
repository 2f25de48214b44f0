/*
 * Subscribes or unsubscribes the device from Firebase Cloud Messaging topics and uses a stored
 * preference flag to tell whether the default subscription still needs to be made.
 */
package app.ops;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class NotificationTopics {

    /**
     * Only a successful subscribe clears the flag. Unsubscribing waits for no result and leaves
     * the flag as it is.
     */
    public static void setTopicSubscribed(String topic, boolean isSubscribed, Context ctx) {
        if (isSubscribed)
            FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        PreferenceHelper.putBoolean2(ctx, "subscribeToTopics", false);
                    }
                }
            });

        else
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    /** The name SettingsFragment calls setTopicSubscribed by. */
    public static void setSubscribed(String topic, boolean isSubscribed, Context ctx) {
        setTopicSubscribed(topic, isSubscribed, ctx);
    }

    public static void subscribeDefaultTopics(Context ctx) {

        // the flag is cleared once the first subscription succeeds
        if (PreferenceHelper.getBooleanDefaultTrue(ctx, "subscribeToTopics")) {

            //discounts topic
            setTopicSubscribed("discounts", PreferenceHelper.getBooleanDefaultTrue(ctx, "isNotificationsEnabled"), ctx);
        }
    }
}
