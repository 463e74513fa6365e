// Stand-in for the Play billing library's Purchase (not the real library): a snapshot of one
// purchase held by StandInStore, read from its original JSON; the stand-in store does not sign.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public final class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final JSONObject json;

    Purchase(Map<String, Object> purchase) {
        json = new JSONObject(purchase);
    }

    public List<String> getProducts() {
        return List.of(json.optString("productId"));
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return json.toString();
    }

    public String getSignature() {
        return "";
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers();
    }
}
