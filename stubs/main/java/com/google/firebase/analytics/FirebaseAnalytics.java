// Stand-in for Firebase Analytics (not served here; this is not the real library): logs what it receives.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalyticsStandIn";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static final class Param {
        public static final String AFFILIATION = "affiliation";
        public static final String CURRENCY = "currency";
        public static final String ITEM_ID = "item_id";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String VALUE = "value";
    }

    public static final class Event {
        public static final String PURCHASE = "purchase";
    }

    /**
     * The context is ignored here.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }

    public void setUserId(String id) {
        Log.d(TAG, "setUserId " + id);
    }

    /**
     * Events are only logged, with params sorted by key; a null Bundle throws here, unlike
     * Firebase, which accepts it.
     */
    public void logEvent(String name, Bundle params) {
        Map<String, Object> values = new TreeMap<>();
        for (String key : params.keySet()) {
            values.put(key, params.get(key));
        }
        Log.d(TAG, "logEvent " + name + " " + values);
    }
}
