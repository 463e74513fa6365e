// Stand-in for Facebook login (not served here; this is not the real library): login starts ACTION_LOGIN
// under LOGIN_REQUEST_CODE, and its result Intent carries the token and profile in the EXTRA_ constants.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final String TAG = "FacebookStandIn";
    private static final LoginManager INSTANCE = new LoginManager();
    public static final int LOGIN_REQUEST_CODE = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.login.STAND_IN_LOGIN";
    public static final String EXTRA_TOKEN = "com.facebook.login.extra.TOKEN";
    public static final String EXTRA_USER_ID = "com.facebook.login.extra.USER_ID";
    public static final String EXTRA_NAME = "com.facebook.login.extra.NAME";
    public static final String EXTRA_EMAIL = "com.facebook.login.extra.EMAIL";

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // Unlike the SDK, this stub reads the token and profile from its own Intent extras,
        // reports a cancel whatever the data, and treats an OK result with no token as an error.
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
            Log.d(TAG, "login result resultCode=" + resultCode + " token=" + token);
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode == Activity.RESULT_OK && token != null) {
                callback.onSuccess(new LoginResult(new AccessToken(token, data.getStringExtra(EXTRA_USER_ID),
                        data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL))));
            } else {
                callback.onError(new FacebookException("Login failed, result code " + resultCode));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.d(TAG, "logInWithReadPermissions " + permissions);
        // The permissions are only logged and then ignored, and no SDK login screen is opened;
        // only an Intent for ACTION_LOGIN is started.
        activity.startActivityForResult(new Intent(ACTION_LOGIN), LOGIN_REQUEST_CODE);
    }
}
