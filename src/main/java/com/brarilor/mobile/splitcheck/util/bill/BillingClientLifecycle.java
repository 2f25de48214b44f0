/*
 * Holds one shared instance that talks to Google Play Billing for subscription purchases. The
 * ON_CREATE hook builds a BillingClient and connects. A successful setup loads the yearly and
 * monthly product details and queries owned purchases. Disconnects retry after a doubling delay,
 * and response code -1 rebuilds the client. Purchases from the two asynchronous queries, or from a
 * completed purchase, go through processPurchases, which checks each order, acknowledges new ones
 * and reports through purchaseUpdates; product loads report through productUpdates. The offer
 * getters then pick, from the loaded details, the yearly offer for the current sale mode or the
 * monthly base plan.
 */
package com.brarilor.mobile.splitcheck.util.bill;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.MutableLiveData;

import com.google.common.collect.ImmutableList;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.brarilor.mobile.splitcheck.ui.App;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.ops.AppHelper;
import app.ops.PreferenceHelper;
import app.ops.SaleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Connects to Google Play Billing, tracks the user's purchases and loads the details of the
 * subscription products.
 */
public class BillingClientLifecycle implements LifecycleObserver,
        PurchasesUpdatedListener, BillingClientStateListener, PurchasesResponseListener {

    private static final String TAG = "BillingLifecycle";

    /**
     * Different SKUs available from Google Play.
     */
    public List<ProductDetails> productDetails = new ArrayList<>();
    /**
     * Accumulates the results of the two purchase queries. It is null until queryPurchases or
     * destroy assigns a list, and onQueryPurchasesResponse adds to it.
     */
    public List<Purchase> purchases;

    /**
     * Number of purchase-query callbacks received in the current round; processing happens when it
     * reaches 2.
     */
    public int pendingPurchaseCount = 0;
    /**
     * Set while a query round is outstanding, so ON_RESUME calls do not start a second,
     * overlapping round.
     */
    public boolean queryInProgress = false;

    /**
     * Posted true for each accepted purchased item and false when a batch holds none. postValue
     * delivers the value to observers on the main thread.
     */
    public MutableLiveData<Boolean> purchaseUpdates = new MutableLiveData<>();
    /**
     * Posted true after product details load successfully.
     */
    public MutableLiveData<Boolean> productUpdates = new MutableLiveData<>();

    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile BillingClientLifecycle INSTANCE;
    /**
     * Replaced on each create call, since a client whose connection was ended cannot be reused.
     */
    private BillingClient billingClient;

    /* Between attempts */
    private long reconnectDelayMs;

    /**
     * Main-thread handler that runs the delayed reconnect attempts.
     */
    private Handler handler;

    private App app;

    /**
     * Positions of the yearly and monthly products within productDetails; each stays -1 until
     * querySkuDetails finds it.
     */
    private int yearlyOfferIndex = -1;
    private int monthlyOfferIndex = -1;

    private BillingClientLifecycle(App app) {
        this.handler = new Handler(Looper.getMainLooper());
        this.reconnectDelayMs = 500L;
        this.app = app;
    }

    /**
     * destroy ends the connection only if the client is ready; create always builds a fresh client
     * and starts connecting.
     */
    private void reconnect() {
        destroy();
        create();
    }

    /**
     * Only the first call's app is kept; later calls return the same instance whatever app they
     * pass.
     */
    public static BillingClientLifecycle getInstance(App app) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Checks only each purchase's first product id, and ignores pending and other non-purchased
     * states. Unless the product is pro_version_free, a purchased entry needs a Google Play order
     * id and a pro product id; otherwise it is logged as a failure and skipped.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        boolean success = false;

        for (Purchase purchase : purchasesList) {
            String purchaseProId = purchase.getProducts().get(0);

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!"pro_version_free".equals(purchaseProId) &&
                        (!AppHelper.isGooglePlayOrder(purchase.getOrderId()) || !SaleManager.proProductIds.contains(purchaseProId))) {
                    final String reason = purchaseProId + " Order verification failure " +
                            purchase.getOrderId();
                    app.logSelectContent("Purchase - Failure: " + reason + " " + purchase.getOrderId());
                    continue;
                }

                // A yearly product sets the static saleFlag in SaleManager; nothing here clears
                // it.
                if (SaleManager.yearlyProductIds.contains(purchaseProId)) {
                    SaleManager.saleFlag = true;
                }

                // Only unacknowledged purchases are acknowledged, so repeated query rounds do not
                // acknowledge twice.
                if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase.getPurchaseToken(), purchaseProId);
                }

                purchaseUpdates.postValue(true);
                success = true;
            }
        }

        // Posts false once for an empty batch or one with no accepted purchase, such as a list
        // holding only pending purchases.
        if (!success) {
            purchaseUpdates.postValue(false);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");

        // enablePendingPurchases lets pending transactions be returned. startConnection reports
        // back to this object through onBillingSetupFinished or onBillingServiceDisconnected.
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // A newly built client is not connected yet, so this starts the connection.
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        // When the client is not ready, it is left as is and the purchase state is not reset.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
            // Resetting the query state lets the next queryPurchases start a fresh round instead
            // of being blocked by queryInProgress.
            queryInProgress = false;
            purchases = new ArrayList<>();
            pendingPurchaseCount = 0;
        }
    }

    /**
     * Collects the INAPP and SUBS results of {@link BillingClientLifecycle#queryPurchases()}
     * and processes them once both have arrived.
     *
     * @param billingResult
     * @param purchasesList
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult,
                                         List<Purchase> purchasesList) {

        // Counts every callback whatever its BillingResult, so each query counts toward the round.
        // Example: INAPP returns one purchase and SUBS returns two; after the second callback, all
        // three go to processPurchases together.
        pendingPurchaseCount++;
        purchases.addAll(purchasesList);

        if (pendingPurchaseCount == 2) {
            processPurchases(purchases);
            // Cleared after processing, so the next round starts empty and queryInProgress no
            // longer blocks it.
            purchases = new ArrayList<>();
            pendingPurchaseCount = 0;
            queryInProgress = false;
        }
    }

    /**
     * Handles purchase updates reported by Google Play, based on the response code
     * provided by BillingClient.
     *
     * @param billingResult
     * @param purchasesList
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchasesList) {
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));

        // Only OK passes the list to processPurchases; every other code, including codes not
        // listed here, is at most logged.
        switch (responseCode) {
            case BillingResponseCode.OK:
                processPurchases(purchasesList);
                break;
            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
    }

    /**
     * Shows transactional in-app messages from Google Play.
     */
    public void launchPurchaseFlow(Activity activity) {
        InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder().addInAppMessageCategoryToShow(2).build();

        BillingClient billingClient = this.billingClient;
        // Returns silently, showing nothing, when the client has not been built or is not
        // connected.
        if (billingClient == null) {
            return;
        }

        if (!billingClient.isReady()) {
            return;
        }

        billingClient.showInAppMessages(activity, inAppMessageParams, new InAppMessageResponseListener() {
            @Override
            public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                // The result is not used.
            }
        });
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        // Success resets the backoff so the next disconnect waits 1000 ms again, then loads
        // products and purchases.
        if (responseCode == BillingResponseCode.OK) {
            reconnectDelayMs = 500L;
            querySkuDetails();
            queryPurchases();
        } else if (responseCode == -1) {
            reconnect();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
        // The delay doubles on each disconnect and is capped at 60 s. Starting from 500, the waits
        // are 1000, 2000, 4000 and so on up to 32000, then 60000 instead of 64000.
        reconnectDelayMs = Math.min(reconnectDelayMs * 2, 60000L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check runs when the delay ends, so a client that reconnected in the meantime
                // is not restarted. It uses whichever client the field holds at that moment.
                if (!billingClient.isReady()) {
                    Log.d(TAG, "BillingClient: Start connection...");
                    billingClient.startConnection(BillingClientLifecycle.this);
                }
            }
        }, reconnectDelayMs);
    }

    /**
     * Asynchronous: the outcome arrives in the listener, and only an OK result logs a success
     * event.
     */
    public void acknowledgePurchase(String purchaseToken, final String purchaseId) {
        Log.d(TAG, "acknowledgePurchase");

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "acknowledgePurchase: " + responseCode + " " + billingResult.getDebugMessage());
                if (responseCode == BillingResponseCode.OK) {

                    // Minutes since the first run are whole minutes by integer division, so
                    // 150,000 ms gives 2; -1 means no first-run time is stored.
                    long firstRunTime = PreferenceHelper.getLong2(app, "firstRunTime");
                    int delta = -1;

                    if (firstRunTime != 0) {
                        delta = (int) ((System.currentTimeMillis() - firstRunTime) / 60_000L);
                    }

                    int launches = PreferenceHelper.getInt2(app, "launchCount", 0);

                    // The source defaults to Outside and is cleared after logging, so it is not
                    // reused for a later purchase.
                    String source = PreferenceHelper.getStringOrDefault(app,
                            "purchaseSource", "Outside");

                    app.logSelectContent("Purchase - Success - " + source +
                            " - " + delta + " " + purchaseId + " - " + launches);

                    PreferenceHelper.putString2(app, "purchaseSource", null);
                }
            }
        });
    }

    /**
     * Queries the existing in-app and subscription purchases. The results are delivered to
     * {@link BillingClientLifecycle#onQueryPurchasesResponse(BillingResult, List)}.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void queryPurchases() {
        // Does nothing while not connected; onBillingSetupFinished calls this again after a
        // successful connection.
        if (!billingClient.isReady()) {
            return;
        }

        // A round already running is left to finish; its state resets in onQueryPurchasesResponse
        // or destroy.
        if (queryInProgress) {
            return;
        }

        queryInProgress = true;

        // The accumulator is reset before the two queries start, because their callbacks add to
        // it.
        purchases = new ArrayList<>();
        pendingPurchaseCount = 0;

        Log.d(TAG, "queryPurchases: INAPP");
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                this
        );

        Log.d(TAG, "queryPurchases: SUBS");
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                this
        );
    }

    public ProductDetails.SubscriptionOfferDetails getOfferDetails(int offerType, Context context, boolean disableSales) {
        // Requires both products to be loaded; any other count, including an empty list before the
        // first query, gives null.
        if (productDetails.size() != 2) {
            return null;
        }

        int saleMode = SaleManager.getSaleMode(context);
        boolean sale = SaleManager.isSaleActive(context);

        // Without an active sale, or when the caller disables sales, the regular offers are
        // chosen.
        if (!sale || disableSales) {
            saleMode = 0;
        }

        switch (offerType) {
            case 0: {
                boolean freeDaysEnabled = FirebaseRemoteConfig.getInstance().getBoolean("enableFreeDaysFree");

                // Sale mode 0 picks the free-days offer when remote config enables it, else the
                // base plan. Modes 1 and 2 pick the two discount offers, and any other mode falls
                // through to the null below. Example: an active sale in mode 2 with disableSales
                // false gives the discount-50 offer, while disableSales true gives the base plan.
                if (saleMode == 0) {
                    if (freeDaysEnabled) {
                        ProductDetails.SubscriptionOfferDetails selectedOfferDetails = findOfferDetails(0, "pro-version-one-year-3-free-17-04-23-offer-3-free");

                        // Falls back to the base plan when the free-days offer is not in the
                        // product's offer list.
                        if (selectedOfferDetails == null) {
                            return findOfferDetails(0, null);
                        }

                        return selectedOfferDetails;
                    } else {
                        return findOfferDetails(0, null);
                    }
                } else if (saleMode == 1) {
                    return findOfferDetails(0, "pro-version-one-year-3-free-17-04-23-discount-33");
                } else if (saleMode == 2) {
                    return findOfferDetails(0, "pro-version-one-year-3-free-17-04-23-discount-50");
                }
                break;
            }
            // The monthly product always uses its base plan, whatever the sale mode.
            case 1: {
                return findOfferDetails(1, null);
            }
        }

        return null;
    }

    public ProductDetails.SubscriptionOfferDetails findOffer(int offerType, Context context, boolean disableSales) {
        // Same result as getOfferDetails.
        return getOfferDetails(offerType, context, disableSales);
    }

    public ProductDetails.SubscriptionOfferDetails findOfferDetails(int offerType, String tag) {
        // offerType maps to an index set by querySkuDetails. An unknown type or an unfound product
        // gives -1, and get then throws IndexOutOfBoundsException.
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.get(getOfferIndex(offerType)).getSubscriptionOfferDetails();

        // Throws NullPointerException when the product has no subscription offer list.
        Objects.requireNonNull(offers);

        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            // A null tag matches the base plan, the entry with no offer id; otherwise the offer id
            // must equal the tag. The first match wins, and no match gives null.
            if (tag == null) {
                if (offer.getOfferId() == null) {
                    return offer;
                }
            } else {
                if (tag.equals(offer.getOfferId())) {
                    return offer;
                }
            }
        }

        return null;
    }

    public ProductDetails.SubscriptionOfferDetails getOffer(int offerType, String tag) {
        // Same lookup as findOfferDetails.
        return findOfferDetails(offerType, tag);
    }

    public String getPriceText(int offerType, Context context, boolean disableSales) {
        ProductDetails.SubscriptionOfferDetails offerDetails = getOfferDetails(offerType, context, disableSales);

        if (offerDetails == null) {
            return "";
        }

        // Uses the formatted price of the first pricing phase, which for an offer with an
        // introductory phase is that phase rather than the recurring price.
        return offerDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
    }

    public int getOfferIndex(int offerType) {
        // 0 is yearly and 1 is monthly; any other type gives -1.
        if (0 == offerType) {
            return yearlyOfferIndex;
        } else if (1 == offerType) {
            return monthlyOfferIndex;
        }

        return -1;
    }

    public int getProductIndex(int offerType) {
        // Same index as getOfferIndex.
        return getOfferIndex(offerType);
    }

    public boolean isBillingClientReady() {
        // False before create has built a client.
        if (billingClient == null) {
            return false;
        }
        return billingClient.isReady();
    }

    public boolean isReady() {
        // Same check as isBillingClientReady.
        return isBillingClientReady();
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams billingParams) {
        // Not being ready is only logged; the flow is still launched and its result returned.
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // A -1 result rebuilds the client, so the next attempt gets a fresh connection.
        if (-1 == responseCode) {
            reconnect();
        }
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return billingResult;
    }

    public void querySkuDetails() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.copyOf(new QueryProductDetailsParams.Product[]{
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("pro_version_one_year_3_free_17_04_23")
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build(),
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("pro_version_one_month_17_04_23")
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build()
                        })
                )
                .build();

        // The listener replaces the whole list and remaps both indices by product id, so the order
        // in which Play returns products does not matter. A product absent from the response keeps
        // whatever index it had. A failed response changes nothing and posts no update.
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    BillingClientLifecycle.this.productDetails = productDetails;

                    for (int i = 0; i < productDetails.size(); i++) {
                        if ("pro_version_one_year_3_free_17_04_23".equals(productDetails.get(i).getProductId())) {
                            yearlyOfferIndex = i;
                        } else if ("pro_version_one_month_17_04_23".equals(productDetails.get(i).getProductId())) {
                            monthlyOfferIndex = i;
                        }
                    }

                    productUpdates.postValue(true);
                }
            }
        });
    }

    public void queryProductDetails() {
        // Sends the same request as querySkuDetails.
        querySkuDetails();
    }
}
