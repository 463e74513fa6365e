/*
 * Checks MainActivity.TrySignIn for the sources "fb", "google" and "apple". For the first two, it
 * takes the login activity the app starts, feeds a result back through onActivityResult and lets
 * queued work run. It then reads the JSON the app sent to the engine through sendSignCallBackInfo.
 * Google results sign into FirebaseAuth, so tests that need a clean state sign out before start(),
 * and the reported Google and Apple ids are the Firebase user's uid.
 */
package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.telbelor.engine.ShadowCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SignInTest extends AppTestBase {

    private static List<String> signs() {
        List<String> found = new ArrayList<String>();
        for (String call : ShadowCallback.callsOf("sendSignCallBackInfo")) {
            // Strips the 21-character prefix "sendSignCallBackInfo[" and the closing "]", then
            // swaps double quotes for single ones so the expected strings need no escaping.
            found.add(call.substring(21, call.length() - 1).replace('"', '\''));
        }
        return found;
    }

    private static String uid() {
        // Needs a signed-in Firebase user; with none, getUid is called on null and throws.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private void facebook(int resultCode, Intent data) {
        MainActivity.TrySignIn("fb");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Feeds the result back under the request code the app itself used.
        assertEquals(LoginManager.ACTION_LOGIN, started.intent.getAction());
        activity.onActivityResult(started.requestCode, resultCode, data);
        idle();
    }

    private void google(Intent data) {
        MainActivity.TrySignIn("google");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.intent.getAction());
        // Google sign-in uses request code 7.
        assertEquals(7, started.requestCode);
        activity.onActivityResult(7, Activity.RESULT_OK, data);
        idle();
    }

    private static Intent account(String id, String token) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_ID_TOKEN, token);
    }

    @Test
    public void facebookLoginReportsProfile() {
        start();
        facebook(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "t")
                .putExtra(LoginManager.EXTRA_USER_ID, "fb1").putExtra(LoginManager.EXTRA_EMAIL, "f@x.io"));
        facebook(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "t2")
                .putExtra(LoginManager.EXTRA_USER_ID, "fb2"));
        assertEquals(Arrays.asList("{'source':'fb','result':'complete','id':'fb1','email':'f@x.io'}",
                "{'source':'fb','result':'complete','id':'fb2','email':''}"), signs());
    }

    @Test
    public void facebookCancelAndErrorAndUnknownSources() {
        start();
        facebook(Activity.RESULT_CANCELED, null);
        // An OK result without a token is reported as error, just as the cancel above is reported
        // as canceled.
        facebook(Activity.RESULT_OK, new Intent());
        facebook(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "t")); // profile request fails
        // Source names are case-sensitive: "FB" and an unknown source start no activity and report
        // nothing.
        MainActivity.TrySignIn("FB");
        MainActivity.TrySignIn("twitter");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("{'source':'fb','result':'canceled'}", "{'source':'fb','result':'error'}",
                "{'source':'fb','result':'error'}"), signs());
    }

    @Test
    public void googleSignInThenAlreadySignedInThenSignOut() {
        FirebaseAuth.getInstance().signOut();
        start();
        google(account("g1", "{\"sub\":\"g1\",\"email\":\"g@x.io\"}").putExtra(GoogleSignIn.EXTRA_EMAIL, "g@x.io"));
        String id = uid();
        assertEquals(Arrays.asList("{'source':'google','result':'complete','id':'" + id + "','email':'g@x.io'}"),
                signs());

        ShadowCallback.calls.clear();
        start();
        // The user is still signed in from the first sign-in, so no activity is started and the
        // same result is reported without waiting for idle().
        MainActivity.TrySignIn("google");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("{'source':'google','result':'complete','id':'" + id + "','email':'g@x.io'}"),
                signs());

        // Signing out of fb leaves the Firebase user in place. Only the google sign-out clears it,
        // after which a google sign-in starts the activity again.
        activity.getExternalTools().SignOut("fb");
        assertEquals(id, uid());
        activity.getExternalTools().SignOut("google");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        start();
        google(new Intent());
    }

    @Test
    public void googleFailuresReportError() {
        FirebaseAuth.getInstance().signOut();
        start();
        // A token without an account id, and then an id whose token lacks "sub", each give error
        // and leave no Firebase user.
        google(new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "{\"sub\":\"g1\"}"));
        google(account("g1", "{\"email\":\"g@x.io\"}"));
        assertEquals(Collections.nCopies(2, "{'source':'google','result':'error'}"), signs());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void missingEmailIsOmittedForGoogleAndEmptyForApple() {
        FirebaseAuth.getInstance().signOut();
        start();
        google(account("g2", "{\"sub\":\"g2\"}"));
        // Without an email, Google omits the key, while apple below sends an empty one.
        assertEquals(Arrays.asList("{'source':'google','result':'complete','id':'" + uid() + "'}"), signs());

        // Apple needs no started activity here; after idle() it reports the current Firebase uid.
        MainActivity.TrySignIn("apple");
        idle();
        assertEquals("{'source':'apple','result':'complete','id':'" + uid() + "','email':''}", signs().get(1));
    }
}
