// Stand-in for Firebase Auth (not served here; this is not the real library): no Firebase project and no
// network; signing in makes a local user from the credential or provider and keeps it until signOut.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final String TAG = "FirebaseAuthStandIn";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        Log.d(TAG, "signOut uid=" + (currentUser != null ? currentUser.getUid() : null));
        currentUser = null;
    }

    // No sign-in is ever left pending from an earlier launch here.
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        Log.d(TAG, "signInWithCredential provider=" + credential.providerId + " sub=" + credential.subject
                + " email=" + credential.email);
        return signIn(credential.subject != null ? credential.providerId + ":" + credential.subject : null,
                credential.email);
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        Log.d(TAG, "startActivityForSignInWithProvider provider=" + provider.providerId + " scopes=" + provider.scopes);
        return signIn(provider.providerId, null);
    }

    // The uid is derived from the key, so the same credential or provider always gives the same user.
    private Task<AuthResult> signIn(String key, String email) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (key == null) {
                source.setException(new IllegalArgumentException("The credential carries no user"));
                return;
            }
            FirebaseUser user = new FirebaseUser(
                    UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString(), email);
            currentUser = user;
            source.setResult(() -> user);
        });
        return source.getTask();
    }
}
