// Stand-in for AppsFlyer's deep link (not served here; this is not the real library): none is found here.
package com.appsflyer.deeplink;

public class DeepLink {
}
