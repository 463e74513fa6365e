// Stand-in for AppsFlyer's event names (not served here; this is not the real library).
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
