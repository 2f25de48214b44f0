/*
 * Checks which screen MainActivity opens on, given the onboarding, launch count, sale and purchase
 * state stored in preferences beforehand. opensOn builds a new activity for each call, so each
 * call is a fresh launch that reads whatever the test wrote last. The first-start test also checks
 * the notification channel and the notification permission request. TestSupport.reset runs after
 * every test.
 */
package com.brarilor.mobile.splitcheck.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;

import com.brarilor.mobile.splitcheck.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.TestSupport;
import app.ops.PreferenceHelper;
import app.ui.HistoryFragment;
import app.ui.IntroPagerFragment;
import app.ui.ProOfferFragment;

@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * True when the fragment container of this new launch holds an instance of page.
     */
    private static boolean opensOn(Class<?> page) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return page.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void firstStartShowsTheIntroAndSetsUpNotifications() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With onboardingPageShown unset, the intro pager comes first.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof IntroPagerFragment);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("splitBillChannel"));
        // requestedPermissions[0] is the first permission of the last request the activity made.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void afterTheIntroTheProOfferComesEveryNthLaunchAndForAnUnseenSale() {
        PreferenceHelper.putBoolean(app, "onboardingPageShown", true);
        // With a count of 6 the launch opens elsewhere, and with 10 it opens the offer.
        PreferenceHelper.putInt2(app, "launchCount", 6);
        assertFalse(opensOn(ProOfferFragment.class));
        PreferenceHelper.putInt2(app, "launchCount", 10); // showProAfterNLaunches is 5
        assertTrue(opensOn(ProOfferFragment.class));

        // 11 is paired with an unseen running sale, and the offer shows.
        PreferenceHelper.putInt2(app, "launchCount", 11);
        long now = System.currentTimeMillis();
        // The sale began a second ago and ends 3 600 000 ms, one hour, from now, so the launch
        // falls inside it.
        PreferenceHelper.putLong2(app, "start_of_sale", now - 1000);
        PreferenceHelper.putLong2(app, "endOfSale", now + 3_600_000);
        // false marks the sale as not yet seen.
        PreferenceHelper.putBoolean(app, "pro_sale_was_shown", false);
        assertTrue(opensOn(ProOfferFragment.class));
    }

    @Test
    public void aProUsersNthLaunchStaysOnHistory() throws Exception {
        // A count of 10 gave a free user the offer above, but after buyPro the launch stays on
        // history.
        TestSupport.buyPro();
        PreferenceHelper.putBoolean(app, "onboardingPageShown", true);
        PreferenceHelper.putInt2(app, "launchCount", 10);
        assertTrue(opensOn(HistoryFragment.class));
    }
}
