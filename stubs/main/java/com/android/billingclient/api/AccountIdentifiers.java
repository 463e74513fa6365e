// Stand-in for the Play billing library's AccountIdentifiers (not the real library): the stand-in
// store takes no obfuscated ids, so both are null.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    AccountIdentifiers() {
    }

    public String getObfuscatedAccountId() {
        return null;
    }

    public String getObfuscatedProfileId() {
        return null;
    }
}
