/*
 * Checks, under Robolectric, that the settings screen's OCR and discount switches write the
 * preference keys that other code reads, and that the OCR example texts follow the switches. The
 * test marks onboarding as shown, builds MainActivity, navigates to the settings screen and idles
 * the main looper so that the fragment's views exist before they are looked up. The discount
 * switch is then checked through the notification receiver, which must post nothing once
 * notifications are off. TestSupport.reset runs after every test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.brarilor.mobile.splitcheck.util.ProVersionDiscountNotificationReceiver;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.TestSupport;
import app.nav.Screen;
import app.ops.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void switchesStoreWhatTheOcrAndNotificationCodeRead() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication()); // FirebaseInitProvider's work
        // Without this flag the activity opens on the intro pager, as StartPageTest's first-start
        // test shows.
        PreferenceHelper.putBoolean(RuntimeEnvironment.getApplication(), "onboardingPageShown", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.navigateTo(Screen.SETTINGS);
        // Idling runs the pending navigation, so the settings views are attached before
        // findViewById looks them up.
        ShadowLooper.idleMainLooper();
        TextView minusExample = activity.findViewById(R.id.ocr_minus_after_example);
        TextView thousandsExample = activity.findViewById(R.id.ocr_space_between_thousands_example);
        // With nothing stored yet, the examples show the defaults: the minus after the amount and
        // a space between the thousands.
        assertEquals("23.45-", minusExample.getText().toString());
        assertEquals("1 234.45", thousandsExample.getText().toString());

        // Each click turns a switch from its default on to off, and the example texts change at
        // once with no idle in between.
        activity.findViewById(R.id.ocr_minus_after_switch).performClick();
        activity.findViewById(R.id.ocr_space_between_thousands_switch).performClick();
        activity.findViewById(R.id.ocr_join_line_switch).performClick();
        assertEquals("-23.45", minusExample.getText().toString());
        assertEquals("1234.45", thousandsExample.getText().toString());
        // The default passed in is true, so a false result can only come from a value the switch
        // stored.
        assertFalse(PreferenceHelper.getBoolean(activity, "ocr_minus_at_the_end", true));
        assertFalse(PreferenceHelper.getBoolean(activity, "ocr_space_between_thousands_hundreds", true));
        assertFalse(PreferenceHelper.getBoolean(activity, "ocr_join_above_line", true));

        // One click on the discounts switch writes two keys: notifications off and the discount
        // notification marked as shown.
        activity.findViewById(R.id.discounts_switch).performClick();
        assertFalse(PreferenceHelper.getBoolean(activity, "isNotificationsEnabled", true));
        assertTrue(PreferenceHelper.getBoolean(activity, "isDiscountNotificationShown", false));
        // a reminder alarm that goes off now posts nothing
        new ProVersionDiscountNotificationReceiver().onReceive(activity, new Intent());
        // The shadow NotificationManager records what was posted, so a null for id 9877 means the
        // receiver posted nothing under that id.
        assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(9877));
    }
}
