// Stand-in for the native game engine (not rebuilt here): a Robolectric shadow that answers
// Callback's native methods from plain state and records every call it receives from the app, in
// order, printing each as it arrives. Tests and the start set the state and read the record.
package com.telbelor.engine;

import com.telbelor.Callback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(Callback.class)
public class ShadowCallback {
    public static int countSession;
    public static boolean gdprAccept;
    public static boolean appFirstStarted;
    public static boolean sandBoxMode;
    public static int gameId;
    public static String currentProfile;
    public static String userId;
    public static final List<String> calls = new ArrayList<String>();

    static {
        reset();
    }

    @Resetter
    public static void reset() {
        countSession = 0;
        gdprAccept = false;
        appFirstStarted = true;
        sandBoxMode = false;
        gameId = 0;
        currentProfile = "profile";
        userId = "user";
        calls.clear();
    }

    private static void record(String method, Object... args) {
        String call = method + Arrays.toString(args);
        calls.add(call);
        System.out.println("engine <- " + call);
    }

    // The calls whose method name starts with the given prefix, e.g. "sendSignCallBackInfo".
    public static List<String> callsOf(String method) {
        List<String> found = new ArrayList<String>();
        for (String call : calls) {
            if (call.startsWith(method + "[")) {
                found.add(call);
            }
        }
        return found;
    }

    @Implementation
    protected static String getStringById(String sId) {
        return sId;
    }

    @Implementation
    protected static String getEventName(String sId) {
        return sId;
    }

    @Implementation
    protected static String getUserId() {
        return userId;
    }

    @Implementation
    protected static String GetCurrentProfile() {
        return currentProfile;
    }

    @Implementation
    protected static int GetGameId() {
        return gameId;
    }

    @Implementation
    protected static int GetCountSession() {
        return countSession;
    }

    @Implementation
    protected static void SetCountSession(int count) {
        record("SetCountSession", count);
        countSession = count;
    }

    @Implementation
    protected static boolean IsGDPRAccept() {
        return gdprAccept;
    }

    @Implementation
    protected static boolean IsAppFirstStarted() {
        return appFirstStarted;
    }

    @Implementation
    protected static boolean IsSandBoxMode() {
        return sandBoxMode;
    }

    @Implementation
    protected static void fullShowWait() {
        record("fullShowWait");
    }

    @Implementation
    protected static void fullHideWait() {
        record("fullHideWait");
    }

    @Implementation
    protected static void cleanResource() {
        record("cleanResource");
    }

    @Implementation
    protected static void purchaseResult(boolean bResult) {
        record("purchaseResult", bResult);
    }

    @Implementation
    protected static void backCallPurchaseItem(String sDataPurchase, String sEventValue, boolean isSubscribe) {
        record("backCallPurchaseItem", sDataPurchase, sEventValue, isSubscribe);
    }

    @Implementation
    protected static void backCallPurchaseFailItem(String sDataPurchase) {
        record("backCallPurchaseFailItem", sDataPurchase);
    }

    @Implementation
    protected static void RestorePurchaseCallback(String sData) {
        record("RestorePurchaseCallback", sData);
    }

    @Implementation
    protected static void sendSignCallBackInfo(String sData) {
        record("sendSignCallBackInfo", sData);
    }
}
