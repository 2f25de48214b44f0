package app;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.brarilor.mobile.splitcheck.util.bill.BillingClientLifecycle;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import app.ops.BillDataOps;
import app.ops.NativeAdHelper;

/**
 * Sets up a Pro user, and clears what outlives one Robolectric test: Firebase's apps, BillDataOps'
 * cached queries, the billing and ad singletons and what the billing and ad stand-ins hold.
 */
public final class TestSupport {

    /**
     * Pro bought, as only a test's own call may add a purchase. Firebase is initialised as
     * FirebaseInitProvider would: the app stores the installation id for a Pro user.
     */
    public static void buyPro() throws JSONException {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        BillingClient.addPurchase(BillingClient.ProductType.INAPP, new Purchase(
                "{\"orderId\":\"GPA.5555\",\"productId\":\"pro_version_full\",\"purchaseToken\":\"t\"}", ""));
    }

    public static void reset() throws IllegalAccessException {
        // The next test's initializeApp would otherwise find the default app already there and
        // fail.
        FirebaseApp.clearInstancesForTest();
        for (Field field : BillDataOps.class.getDeclaredFields()) {
            // Non-primitive statics become null, final ones too, so a static final reference field
            // here would make set throw IllegalAccessException.
            if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        for (Class<?> holder : new Class<?>[] {BillingClientLifecycle.class, NativeAdHelper.class,
                BillingClient.class, AdLoader.class, InterstitialAd.class}) {
            for (Field field : holder.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                // Collections and maps are emptied in place, which also resets final ones; other
                // final values are kept, other references nulled, primitives untouched.
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (!Modifier.isFinal(field.getModifiers())) {
                    field.set(null, null);
                }
            }
        }
    }
}
