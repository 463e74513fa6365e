// Stand-in for the AppsFlyer SDK (not served here; this is not the real library): there is no attribution
// server, so a start reports an organic install and no deep link; the id is made once and kept per app.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerStandIn";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerConversionListener conversionListener;
    private DeepLinkListener deepLinkListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.d(TAG, "init devKey=" + devKey);
        conversionListener = listener;
        return this;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public void start(Context context) {
        Log.d(TAG, "start");
        Map<String, Object> organic = new HashMap<>();
        organic.put("af_status", "Organic");
        sendConversionData(organic);
        final DeepLinkListener target = deepLinkListener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onDeepLinking(new DeepLinkResult(DeepLinkResult.Status.NOT_FOUND)));
        }
    }

    // Hands conversion data to the listener given to init, on the main looper; start uses it, and tests may too.
    public void sendConversionData(Map<String, Object> data) {
        final AppsFlyerConversionListener target = conversionListener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onConversionDataSuccess(data));
        }
    }

    public void setCustomerUserId(String id) {
        Log.d(TAG, "setCustomerUserId " + id);
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppsFlyerStandIn", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).commit();
        }
        return uid;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values) {
        Log.d(TAG, "logEvent " + eventName + " " + values);
    }
}
