// Stand-in for devtodev push (not served here; this is not the real library): there is no push server, so a
// started service tells its listener that registration failed.
package com.devtodev.push.external;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class DTDMessaging {
    private static final String TAG = "DevToDevStandIn";
    private boolean started;
    private DTDPushListener listener;

    public void initialize(Context context) {
        Log.d(TAG, "DTDMessaging initialize");
    }

    public void setPushNotificationsAllowed(boolean allowed) {
        Log.d(TAG, "setPushNotificationsAllowed " + allowed);
    }

    public void startPushService() {
        Log.d(TAG, "startPushService");
        started = true;
        reportRegistration();
    }

    public void setIntent(Intent intent) {
        Log.d(TAG, "setIntent " + intent);
    }

    public void setPushListener(DTDPushListener listener) {
        Log.d(TAG, "setPushListener");
        this.listener = listener;
        reportRegistration();
    }

    private void reportRegistration() {
        final DTDPushListener target = listener;
        if (started && target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onPushServiceRegistrationFailed("no push server here"));
        }
    }
}
