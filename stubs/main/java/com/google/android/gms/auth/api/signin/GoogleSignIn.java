// Stand-in for Google Sign-In (not served here; this is not the real library): the sign-in Intent carries
// STAND_IN_SIGN_IN, and its result Intent carries the chosen account in the EXTRA_ constants below.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;

public final class GoogleSignIn {
    static final String TAG = "GoogleSignInStandIn";
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";
    public static final String EXTRA_ID = "com.google.android.gms.auth.api.signin.extra.ID";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.extra.EMAIL";
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.extra.ID_TOKEN";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        Log.d(TAG, "getClient serverClientId=" + options.getServerClientId() + " scopes=" + options.getScopes());
        return new GoogleSignInClient(options);
    }

    // Answers at once: the account from the result's extras, or CANCELED when it carries none.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data != null ? data.getStringExtra(EXTRA_ID) : null;
        Log.d(TAG, "getSignedInAccountFromIntent id=" + id);
        if (TextUtils.isEmpty(id)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        // Arguments: id, idToken, email, display/given/family name, photo, expiry, obfuscated id, scopes.
        return Tasks.forResult(GoogleSignInAccount.zaa(id, data.getStringExtra(EXTRA_ID_TOKEN),
                data.getStringExtra(EXTRA_EMAIL), null, null, null, null, 0L, id, new HashSet<>()));
    }
}
