/*
 * Drives the discount reminder end to end under Robolectric. A push message is built by hand and
 * given to the messaging service. The first test then checks the sale state, the alarm the push
 * schedules, the notification that alarm posts and the offer screen a tap on it opens. The other
 * two check that a Pro buyer gets no sale and that a boot broadcast schedules the alarm again.
 * TestSupport resets state after each test.
 */
package com.brarilor.mobile.splitcheck.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import app.TestSupport;
import app.ops.PreferenceHelper;
import app.ops.SaleManager;
import app.ui.ProOfferFragment;

@RunWith(RobolectricTestRunner.class)
public class DiscountReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the real alarm service, which lets a test read what the app scheduled without
     * waiting for the alarm to fire.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Builds a data-only message with discountMode 2 and delay 0 and calls onMessageReceived
     * directly on a service instance that Robolectric creates.
     */
    private void receiveDiscountPush() {
        FirebaseApp.initializeApp(app); // FirebaseInitProvider's work; the service reads the installation id
        Bundle data = new Bundle();
        data.putString("discountMode", "2");
        data.putString("delay", "0");
        Robolectric.setupService(CustomFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void pushSetsTheSaleAndTheAlarmWhoseNotificationOpensTheProOffer() throws Exception {
        receiveDiscountPush();
        // Mode 2 is the value the push carried; the later checks expect the 50% text and the $5.99
        // price that come with it.
        assertEquals(2, SaleManager.getSaleMode(app));
        assertTrue(SaleManager.isSaleActive(app));
        // getNextScheduledAlarm removes the alarm from the shadow's list as it returns it, unlike
        // peekNextScheduledAlarm in the other tests.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // the next 13:00
        assertEquals(PreferenceHelper.getLong(app, "discount_reminder_time"), alarm.triggerAtTime);
        Calendar reminder = Calendar.getInstance();
        reminder.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(13, reminder.get(Calendar.HOUR_OF_DAY));
        // Together with the hour check, this requires a future 13:00, so a run after 13:00 expects
        // tomorrow's.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // Fires the alarm by sending its PendingIntent by hand; the idle then runs what it started
        // on the main looper, so the notification exists before it is read.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9877);
        assertEquals(app.getString(R.string.channel_name_disc_reminder), shadowOf(notification).getContentTitle());
        assertTrue(shadowOf(notification).getContentText().toString().contains("50%"));

        // The last saved intent of the content PendingIntent is what a tap would launch, so
        // MainActivity is started with it to see where the tap leads.
        Intent[] tapped = shadowOf(notification.contentIntent).getSavedIntents();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapped[tapped.length - 1]).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProOfferFragment);
        // with the sale price and the countdown
        assertEquals("$5.99", ((TextView) activity.findViewById(R.id.secondary_pro_price)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.status_text_view)).getText().toString().contains("50%"));
        assertTrue(((TextView) activity.findViewById(R.id.countdown_text_view)).getText().toString().startsWith("47 : 59"));
    }

    @Test
    public void aProUsersPushStartsNoSale() throws Exception {
        // Buys Pro and lets MainActivity start and drain the main looper before the push arrives,
        // so the push meets a Pro user.
        TestSupport.buyPro();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        receiveDiscountPush();
        assertFalse(SaleManager.isSaleActive(app));
        // peek leaves the alarm list unchanged; null means the push scheduled nothing.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void rebootSchedulesTheReminderAgain() {
        receiveDiscountPush();
        // Receiving the push must also enable BootReceiver, because a disabled receiver would not
        // get the boot broadcast sent below.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        // the reboot clears the alarms
        app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        assertNull(alarms.peekNextScheduledAlarm());

        // The broadcast reaches BootReceiver only through the idle that follows, and the receiver
        // must then set the alarm to the same stored time.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(PreferenceHelper.getLong(app, "discount_reminder_time"), alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
