package com.brarilor.mobile.splitcheck.util.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BillingClientLifecycleTest {

    @After
    public void tearDown() throws IllegalAccessException {
        TestSupport.reset();
    }

    private static Purchase purchase(String orderId, String productId, int playState, boolean acknowledged)
            throws JSONException {
        return new Purchase(new JSONObject().put("orderId", orderId).put("productId", productId)
                .put("purchaseState", playState).put("purchaseToken", "token-" + productId)
                .put("acknowledged", acknowledged).toString(), "");
    }

    private static ActivityController<MainActivity> start() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication()); // FirebaseInitProvider's work; Pro stores the installation id
        // setup runs create, start and resume; the idle then delivers the billing answers posted
        // to the main looper, so the premium state is settled when this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Pause then resume is the app's chance to query purchases again, and the idle delivers the
     * answers; purchases added since start are seen only after this.
     */
    private static void returnToApp(ActivityController<MainActivity> controller) {
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts the items in the drawer's list; becoming premium must remove exactly one of them.
     */
    private static int drawerItems(MainActivity activity) {
        RecyclerView list = activity.getWindow().getDecorView()
                .findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void purchaseAddedByTheTestMakesTheAppPremium() throws JSONException {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        assertFalse(activity.isPremium());
        assertFalse(activity.wasPremium());
        int items = drawerItems(activity);

        // Added after start, so only the resume in returnToApp can pick it up.
        BillingClient.addPurchase(BillingClient.ProductType.SUBS,
                purchase("GPA.1111-2222", "pro_version_one_month_17_04_23", 0, true));
        returnToApp(controller);

        assertTrue(activity.isPremium());
        assertTrue(activity.wasPremium());
        assertEquals("the Upgrade to Pro item is gone", items - 1, drawerItems(activity));
    }

    @Test
    public void onlyVerifiedProPurchasesCountAndTheyGetAcknowledged() throws JSONException {
        // The first three purchases must not make the app premium: an order id without the GPA.
        // prefix, a product that isn't Pro, and a Pro subscription in state 4, which is pending.
        BillingClient.addPurchase(BillingClient.ProductType.SUBS,
                purchase("1111-2222", "pro_version_one_month_17_04_23", 0, true));
        BillingClient.addPurchase(BillingClient.ProductType.INAPP, purchase("GPA.3333", "coffee", 0, false));
        BillingClient.addPurchase(BillingClient.ProductType.SUBS,
                purchase("GPA.4444", "pro_version_one_year_3_free_17_04_23", 4, true));
        ActivityController<MainActivity> controller = start();
        assertFalse("not a Play order, not a Pro product, pending", controller.get().isPremium());

        // An empty order id still counts, as the assertion below shows.
        BillingClient.addPurchase(BillingClient.ProductType.INAPP, purchase("", "pro_version_free", 0, false));
        returnToApp(controller);
        assertTrue(controller.get().isPremium());

        List<Purchase> owned = new ArrayList<>();
        // A fresh client reads the same static store, so it sees acknowledgements the app made.
        // The INAPP list holds coffee first and pro_version_free second, in the order they were
        // added.
        BillingClient.newBuilder(controller.get()).build().queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> owned.addAll(purchases));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("coffee does not count", owned.get(0).isAcknowledged());
        assertTrue("pro_version_free", owned.get(1).isAcknowledged());
    }
}
