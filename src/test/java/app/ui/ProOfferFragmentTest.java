/*
 * Checks the Pro offer screen of a real activity under Robolectric: the plan prices taken from the
 * billing store, the buy flow, and the free-days label. openProOffer marks onboarding as shown,
 * starts the activity and navigates to the offer. It idles the main looper after each step so the
 * store has answered. Tests change sale preferences or a Firebase Remote Config value beforehand.
 * tearDown turns the free-days value off again and resets shared test state.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.brarilor.mobile.splitcheck.util.bill.BillingClientLifecycle;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.TestSupport;
import app.nav.Screen;
import app.ops.PreferenceHelper;
import app.ops.SaleManager;

@RunWith(RobolectricTestRunner.class)
public class ProOfferFragmentTest {

    @After
    public void tearDown() throws Exception {
        FirebaseRemoteConfig.getInstance().setFetchedValue("enableFreeDaysFree", false);
        TestSupport.reset();
    }

    /** The Pro offer as the drawer's "Upgrade to Pro" opens it, once the store has answered. */
    private static MainActivity openProOffer() {
        PreferenceHelper.putBoolean(RuntimeEnvironment.getApplication(), "onboardingPageShown", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.navigateTo(Screen.UPGRADE_TO_PRO);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsBothPlansWithTheStorePricesAndBuyLeavesTheAppUnpaid() {
        MainActivity activity = openProOffer();
        assertEquals("$11.99", text(activity, R.id.primary_pro_price));
        assertEquals("$1.99", text(activity, R.id.tertiary_pro_price));

        activity.findViewById(R.id.btn_buy).performClick();
        ShadowLooper.idleMainLooper();
        // the flow started (no error) and the store answered that the user cancelled it
        assertNull(ShadowToast.getLatestToast());
        // Buying from this screen stores "Survey" as the purchase source. After the cancel the
        // user stays unpaid and the button shows its buy label again.
        assertEquals("Survey", PreferenceHelper.getStringOrDefault(activity, "purchaseSource", null));
        assertFalse(activity.isPremium());
        assertEquals(activity.getString(R.string.pro_offer_buy), text(activity, R.id.btn_buy));
    }

    @Test
    public void buyWithoutAnOfferForTheSaleModeTellsTheStoreIsUnavailable() {
        // a sale runs in a mode the store has no yearly offer for
        long now = System.currentTimeMillis();
        // The sale window runs from one second ago to one hour ahead, so the sale is already
        // running when the screen opens.
        PreferenceHelper.putLong2(RuntimeEnvironment.getApplication(), "start_of_sale", now - 1000);
        PreferenceHelper.putLong2(RuntimeEnvironment.getApplication(), "endOfSale", now + 3_600_000);
        SaleManager.setSaleMode(RuntimeEnvironment.getApplication(), 3);
        MainActivity activity = openProOffer();
        activity.findViewById(R.id.frame_container).findViewWithTag("0").performClick();
        activity.findViewById(R.id.btn_buy).performClick();
        // With no offer for this sale mode, the buy click shows the iap_error_title toast.
        assertEquals(activity.getString(R.string.iap_error_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeDaysLabelOnlyWithAFreeDaysOffer() {
        FirebaseRemoteConfig.getInstance().setFetchedValue("enableFreeDaysFree", true);
        MainActivity activity = openProOffer();
        View yearly = activity.findViewById(R.id.frame_container).findViewWithTag("0");
        TextView freeDays = activity.findViewById(R.id.pro_offer_free_days);
        // Selecting the plan refreshes the free-days label from the product's current offers.
        yearly.performClick();
        assertEquals(View.VISIBLE, freeDays.getVisibility());
        assertEquals("3 days free \u2022 then $11.99 / month", freeDays.getText().toString());

        BillingClientLifecycle billing = activity.getBillingLifecycle();
        // Removes every offer whose id ends with "offer-3-free" from the details of the product at
        // index 0; offers with a null id are kept.
        billing.productDetails.get(billing.getProductIndex(0)).getSubscriptionOfferDetails()
                .removeIf(offer -> offer.getOfferId() != null && offer.getOfferId().endsWith("offer-3-free"));
        // Clicking the plan again makes the label read the changed offers, so it is no longer
        // visible.
        yearly.performClick();
        assertFalse(freeDays.getVisibility() == View.VISIBLE);
    }
}
