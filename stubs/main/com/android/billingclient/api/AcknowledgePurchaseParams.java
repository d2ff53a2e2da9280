package com.android.billingclient.api;

/**
 * Stand-in for the billing library's parameters of the same name. The stand-in store answers
 * alike whatever the purchase to acknowledge, so the builder keeps nothing.
 */
public class AcknowledgePurchaseParams {
    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
