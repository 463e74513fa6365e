// Stand-in for the Facebook SDK (not served here; this is not the real library): logs its settings.
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
    private static final String TAG = "FacebookStandIn";

    public static void setAutoLogAppEventsEnabled(boolean flag) {
        Log.d(TAG, "setAutoLogAppEventsEnabled " + flag);
    }

    public static void setAutoInitEnabled(boolean flag) {
        Log.d(TAG, "setAutoInitEnabled " + flag);
    }

    public static void fullyInitialize() {
        Log.d(TAG, "fullyInitialize");
    }

    // The app declares no Facebook client token.
    public static String getClientToken() {
        return null;
    }
}
