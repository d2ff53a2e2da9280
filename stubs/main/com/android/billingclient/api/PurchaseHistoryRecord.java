package com.android.billingclient.api;

import org.json.JSONObject;

/** Stand-in for the billing library's record of a past purchase, read from its JSON text. */
public class PurchaseHistoryRecord {
    private final JSONObject json;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) {
        this.json = BillingResult.parse(jsonPurchaseInfo);
    }

    public String getSku() {
        return json.optString("productId");
    }
}
