/* Stand-in for Google Play Billing (API of 5.x), which needs the Play Store app: see BillingClient. */
package com.android.billingclient.api;

public interface InAppMessageResponseListener {
    void onInAppMessageResponse(InAppMessageResult inAppMessageResult);
}
