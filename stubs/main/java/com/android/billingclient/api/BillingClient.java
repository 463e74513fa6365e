// Stand-in for the Play billing library's BillingClient (not served here; not the real library):
// talks to StandInStore, the process-wide store, and answers every listener on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    private static final String TAG = "BillingStandIn";

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public void startConnection(BillingClientStateListener listener) {
        answer(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<String> asked = new ArrayList<>();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            asked.add(product.productId);
            ProductDetails details = StandInStore.catalog.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        Log.d(TAG, "queryProductDetailsAsync " + asked + " found " + found.size());
        answer(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        int code = BillingResponseCode.USER_CANCELED;
        List<Purchase> purchases = null;
        if (StandInStore.owned.values().stream()
                .anyMatch(owned -> product.getProductId().equals(owned.get("productId")))) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (StandInStore.pays) {
            Map<String, Object> purchase = new HashMap<>();
            purchase.put("orderId", "GPA." + UUID.randomUUID());
            purchase.put("packageName", activity.getPackageName());
            purchase.put("productId", product.getProductId());
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            purchase.put("acknowledged", false);
            purchase.put("autoRenewing", ProductType.SUBS.equals(product.getProductType()));
            StandInStore.owned.put((String) purchase.get("purchaseToken"), purchase);
            code = BillingResponseCode.OK;
            purchases = List.of(new Purchase(purchase));
        }
        Log.d(TAG, "launchBillingFlow " + product.getProductId() + " response " + code);
        BillingResult result = new BillingResult(code);
        List<Purchase> updated = purchases;
        answer(() -> purchasesUpdatedListener.onPurchasesUpdated(result, updated));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Map<String, Object> purchase : StandInStore.owned.values()) {
            if (StandInStore.catalog.get(purchase.get("productId")).getProductType().equals(params.productType)) {
                purchases.add(new Purchase(purchase));
            }
        }
        Log.d(TAG, "queryPurchasesAsync " + params.productType + " found " + purchases.size());
        answer(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Map<String, Object> purchase = StandInStore.owned.get(params.purchaseToken);
        int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        if (purchase != null) {
            purchase.put("acknowledged", true);
        }
        Log.d(TAG, "acknowledgePurchase " + params.purchaseToken + " response " + code);
        answer(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = StandInStore.owned.remove(params.purchaseToken) != null
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        Log.d(TAG, "consumeAsync " + params.purchaseToken + " response " + code);
        answer(() -> listener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }
}
