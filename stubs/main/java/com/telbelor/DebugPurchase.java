// Stand-in for the debug store (not rebuilt here). It answers unpaid: buyGame only logs the
// request, and isBought stays false unless a test's own call to setBought changes it.
package com.telbelor;

import android.util.Log;

public class DebugPurchase {
    private static final String TAG = "DebugPurchase";
    private static DebugPurchase instance = null;
    private boolean bBought = false;

    public static synchronized DebugPurchase getInstance() {
        if (instance == null) {
            instance = new DebugPurchase();
        }
        return instance;
    }

    public boolean isBought() {
        return bBought;
    }

    // Test hook: nothing under src/main calls it.
    public void setBought(boolean bValue) {
        bBought = bValue;
    }

    public void buyGame(MainActivity activity, String sku) {
        Log.d(TAG, "buyGame sku:" + sku);
    }
}
