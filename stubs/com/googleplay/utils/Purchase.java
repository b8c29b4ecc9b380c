/*
 * Stand-in for the Google Play billing helper's purchase (billing service, not rebuilt): read from
 * the store's purchase data.
 */
package com.googleplay.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String packageName;
    private final String sku;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;

    /**
     * Unlike the sample helper's Purchase, this one takes no item type and reads neither orderId
     * nor purchaseTime, so it has no getters for them.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + originalJson + " signature:" + signature;
    }
}
