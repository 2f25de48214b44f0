/* Stand-in for Google Play Billing (API of 5.x), which needs the Play Store app: see BillingClient. */
package com.android.billingclient.api;

public final class InAppMessageResult {

    public static final int NO_ACTION_NEEDED = 0;

    final int responseCode;

    InAppMessageResult(int responseCode) {
        this.responseCode = responseCode;
    }
}
