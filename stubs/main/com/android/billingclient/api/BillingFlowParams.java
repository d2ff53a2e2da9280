package com.android.billingclient.api;

/**
 * Stand-in for the billing library's parameters of the same name. The stand-in store answers
 * alike whatever the product to buy, so the builder keeps nothing.
 */
public class BillingFlowParams {
    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
