package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the billing library's result of a request: its response code. */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch(JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
