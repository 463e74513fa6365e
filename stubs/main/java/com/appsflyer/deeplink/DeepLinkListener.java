// Stand-in for AppsFlyer's deep-link listener (not served here; this is not the real library).
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult result);
}
