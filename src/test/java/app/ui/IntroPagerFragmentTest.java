/*
 * Walks through the first-start intro pager of a real activity under Robolectric by tapping its
 * buttons. It checks the current page, the visibility of the controls, stored preferences and
 * scheduled alarms. No onboarding flag is set, so the activity opens on the intro, and each tap
 * idles the main looper so page changes settle before assertions. Page 2 schedules the sale
 * reminder, page 3 is the Pro offer with no way forward, and its close button ends the intro.
 * tearDown resets shared test state.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;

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

@RunWith(RobolectricTestRunner.class)
public class IntroPagerFragmentTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idle so that the intro pager is attached before tests look it up.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after each click lets the page switch and any visibility changes finish.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstStartWalksThroughTheIntroAndPage2SchedulesTheReminder() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.pager);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        assertEquals(0, pager.getCurrentItem());
        // On the first page there is nothing to go back to, so the previous button is hidden but
        // keeps its layout space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_previous).getVisibility());

        tap(activity, R.id.button_next);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_previous).getVisibility());
        // Reaching page 1 schedules nothing; the reminder comes only with page 2.
        assertNull(alarms.getNextScheduledAlarm());

        tap(activity, R.id.button_next);
        assertEquals(2, pager.getCurrentItem());
        // the sale starts after the remote delay, and the reminder goes off when it starts
        assertTrue(SaleManager.isSaleUpcoming(activity));
        assertEquals(PreferenceHelper.getLong(activity, "start_of_sale"), alarms.getNextScheduledAlarm().triggerAtTime);

        tap(activity, R.id.button_next);
        assertEquals(3, pager.getCurrentItem());
        // On the last page the next button is hidden and the dots container is gone, taking no
        // layout space at all.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_next).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dots_container).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_buy).isShown());

        tap(activity, R.id.button_previous);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_next).getVisibility());
    }

    @Test
    public void pendingUpgradeOpensOnTheProPageWithNoWayForward() {
        // Storing pro_sale_was_shown as false makes the intro open straight on page 3. Showing
        // that page sets the flag to true.
        PreferenceHelper.putBoolean(RuntimeEnvironment.getApplication(), "pro_sale_was_shown", false);
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_next).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dots_container).getVisibility());
        assertTrue(PreferenceHelper.getBoolean(activity, "pro_sale_was_shown", false));
    }

    @Test
    public void closingTheProPageEndsTheIntroForGood() {
        MainActivity activity = start();
        tap(activity, R.id.button_next);
        tap(activity, R.id.button_next);
        tap(activity, R.id.button_next);
        tap(activity, R.id.btn_no);
        // The pager has left the view hierarchy and onboardingPageShown is stored, which is the
        // flag other tests set to start past the intro.
        assertNull(activity.findViewById(R.id.pager));
        assertTrue(PreferenceHelper.getBoolean(activity, "onboardingPageShown", false));
    }
}
