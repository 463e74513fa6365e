// Stand-in for AppsFlyer's deep-link result (not served here; this is not the real library): with no
// attribution server, only NOT_FOUND is made here, which carries no link and no error.
package com.appsflyer.deeplink;

public class DeepLinkResult {
    public enum Status { FOUND, NOT_FOUND, ERROR }

    private final Status status;

    public DeepLinkResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public DeepLink getDeepLink() {
        return null;
    }

    public String getError() {
        return null;
    }
}
