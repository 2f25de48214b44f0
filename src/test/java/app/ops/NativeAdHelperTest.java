/*
 * Runs MainActivity under Robolectric with ads lined up through AdLoader.queueAd and
 * InterstitialAd.queueAd. It checks that NativeAdHelper.nextAd binds each queued native ad into
 * the given container in queue order and returns null once none are left. It also checks that the
 * interstitial opens for free users only. TestSupport.reset empties the static ad and billing
 * state after each test, so queued ads and purchases do not leak.
 */
package app.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class NativeAdHelperTest {

    @After
    public void tearDown() throws IllegalAccessException {
        TestSupport.reset();
    }

    private static MainActivity start() {
        // setup takes the activity through create, start and resume; idling the main looper then
        // runs the work those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(View adView, int id) {
        return ((TextView) adView.findViewById(id)).getText().toString();
    }

    @Test
    public void adsFromTheServerAreBoundIntoTheirLayouts() {
        // Queued first, this content ad is the one the first nextAd call binds.
        AdLoader.queueAd(new NativeContentAd() {
            public CharSequence getHeadline() { return "Lunch for two"; }
            public CharSequence getBody() { return "Every weekday"; }
            public CharSequence getCallToAction() { return "Book"; }
            // An empty image list is what the helper answers with a hidden image view.
            public List<NativeAd.Image> getImages() { return Collections.emptyList(); }
            public void destroy() { }
        });
        AdLoader.queueAd(new NativeAppInstallAd() {
            public CharSequence getHeadline() { return "Receipt scanner"; }
            public CharSequence getBody() { return "Scan faster"; }
            public CharSequence getCallToAction() { return "Install"; }
            public NativeAd.Image getIcon() {
                return new NativeAd.Image() {
                    public Drawable getDrawable() { return new ColorDrawable(0xff00ff00); }
                };
            }
            // A 0.0 rating is what the helper answers by hiding the rating bar.
            public Double getStarRating() { return 0.0; }
            public void destroy() { }
        });
        MainActivity activity = start();

        FrameLayout first = new FrameLayout(activity);
        // nextAd adds the ad view as the container's first child, so getChildAt(0) is the bound
        // view.
        NativeAdHelper.nextAd(first);
        View contentAd = first.getChildAt(0);
        assertTrue(contentAd instanceof NativeContentAdView);
        assertEquals("Lunch for two", text(contentAd, R.id.native_ad_title));
        assertEquals("Book", text(contentAd, R.id.native_ad_call_to_action));
        assertEquals("no image", View.GONE, contentAd.findViewById(R.id.native_ad_image).getVisibility());

        // Idling runs anything posted during the previous call before the next ad is requested.
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout second = new FrameLayout(activity);
        NativeAdHelper.nextAd(second);
        View installAd = second.getChildAt(0);
        assertTrue(installAd instanceof NativeAppInstallAdView);
        assertEquals("Receipt scanner", text(installAd, R.id.install_ad_title));
        assertEquals("no stars for a 0 rating", View.GONE, installAd.findViewById(R.id.native_ad_rating_bar).getVisibility());

        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout third = new FrameLayout(activity);
        // With both queued ads used, nextAd returns null and leaves the container empty.
        assertNull("the server has no more ads", NativeAdHelper.nextAd(third));
        assertEquals(0, third.getChildCount());
    }

    @Test
    public void freeUsersSeeTheInterstitial() {
        // The ad is queued under the app's own interstitial unit id string, so the activity's
        // interstitial receives it.
        InterstitialAd.queueAd(RuntimeEnvironment.getApplication().getString(R.string.interstitial_ad_unit_id));
        MainActivity activity = start();
        activity.maybeShowInterstitial();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        // Showing the interstitial starts the ads library's AdActivity, which shows up here as the
        // next started activity.
        assertEquals("com.google.android.gms.ads.AdActivity", shown.getComponent().getClassName());
    }

    @Test
    public void premiumUsersGetNoInterstitial() throws JSONException {
        // buyPro records a Pro purchase before the activity starts, so the activity reads the user
        // as premium from the outset.
        TestSupport.buyPro();
        InterstitialAd.queueAd(RuntimeEnvironment.getApplication().getString(R.string.interstitial_ad_unit_id));
        MainActivity activity = start();
        shadowOf(activity).clearNextStartedActivities(); // the start's own (notification permission request)
        activity.maybeShowInterstitial();
        assertTrue(activity.isPremium());
        // Even with an interstitial queued, a premium user starts no further activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
