// Stand-in for Firebase Auth's Google provider (not the real library). The ID token here is the plain JSON
// of a token's claims, {"sub":"<Google user id>","email":"<email, optional>"}, unsigned and not encoded.
package com.google.firebase.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        try {
            JSONObject claims = new JSONObject(idToken != null ? idToken : "");
            return new AuthCredential("google.com", claims.getString("sub"), claims.optString("email", null));
        } catch (JSONException e) {
            return new AuthCredential("google.com", null, null);
        }
    }
}
