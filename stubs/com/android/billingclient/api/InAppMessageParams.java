/* Stand-in for Google Play Billing (API of 5.x), which needs the Play Store app: see BillingClient. */
package com.android.billingclient.api;

public final class InAppMessageParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        /**
         * The category is ignored.
         */
        public Builder addInAppMessageCategoryToShow(int category) {
            return this;
        }

        public InAppMessageParams build() {
            return new InAppMessageParams();
        }
    }
}
