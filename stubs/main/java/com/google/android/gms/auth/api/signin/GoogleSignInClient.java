// Stand-in for Google Sign-In's client (not the real library): hands out the stand-in's sign-in Intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Log.d(GoogleSignIn.TAG, "getSignInIntent serverClientId=" + options.getServerClientId());
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }
}
