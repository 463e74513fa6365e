// Stand-in for devtodev analytics (not served here; this is not the real library): logs what it receives.
package com.devtodev.analytics.external.analytics;

import android.content.Context;
import android.util.Log;

public class DTDAnalytics {
    private static final String TAG = "DevToDevStandIn";
    public static final DTDAnalytics INSTANCE = new DTDAnalytics();

    public void initialize(String appKey, DTDAnalyticsConfiguration configuration, Context context) {
        Log.d(TAG, "initialize appKey=" + appKey + " " + configuration);
    }

    public void customEvent(String eventName, DTDCustomEventParameters parameters) {
        Log.d(TAG, "customEvent " + eventName + " " + parameters);
    }

    public void realCurrencyPayment(String orderId, double price, String productId, String currency) {
        Log.d(TAG, "realCurrencyPayment orderId=" + orderId + " price=" + price + " productId=" + productId + " currency=" + currency);
    }
}
