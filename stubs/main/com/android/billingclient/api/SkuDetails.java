package com.android.billingclient.api;

import org.json.JSONObject;

/** Stand-in for the billing library's product details, read from their JSON text. */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) {
        this.json = BillingResult.parse(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }
}
