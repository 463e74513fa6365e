/*
 * Declares static native methods that the Java side calls to read engine state and to push results
 * back into the engine. The state it reads includes strings, profile, game id, session count, GDPR
 * and sandbox flags. The results it pushes include purchase outcomes, restored purchases and sign
 * data. No method has a Java body, so any call before the engine's native library is loaded throws
 * UnsatisfiedLinkError.
 */
package com.telbelor;

/**
 * The Java face of the native game engine: every call goes into native code.
 */
public class Callback {
    public static native String getStringById(String sId);
    public static native String getEventName(String sId);
    public static native String getUserId();
    public static native String GetCurrentProfile();
    public static native int GetGameId();
    public static native int GetCountSession();
    public static native void SetCountSession(int count);
    public static native boolean IsGDPRAccept();
    public static native boolean IsAppFirstStarted();
    public static native boolean IsSandBoxMode();
    public static native void fullShowWait();
    public static native void fullHideWait();
    public static native void cleanResource();
    public static native void purchaseResult(boolean bResult);
    public static native void backCallPurchaseItem(String sDataPurchase, String sEventValue, boolean isSubscribe);
    public static native void backCallPurchaseFailItem(String sDataPurchase);
    public static native void RestorePurchaseCallback(String sData);
    public static native void sendSignCallBackInfo(String sData);
}
