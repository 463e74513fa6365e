// Stand-in for the Facebook SDK's Graph request (not the real library, no network): the me-request answers
// on the main looper with the token's profile, only the fields asked for in "fields" that it has; a token that
// names no user is refused, and the callback gets no object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {
    private static final String TAG = "FacebookStandIn";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        String fields = parameters.getString("fields", "");
        Log.d(TAG, "newMeRequest token=" + accessToken.token + " fields=" + fields);
        Map<String, String> profile = new HashMap<>();
        profile.put("id", accessToken.userId);
        profile.put("name", accessToken.name);
        profile.put("email", accessToken.email);
        Map<String, String> answer = new HashMap<>();
        for (String field : fields.split(",")) {
            String value = profile.get(field.trim());
            if (value != null) {
                answer.put(field.trim(), value);
            }
        }
        JSONObject object = accessToken.userId != null ? new JSONObject(answer) : null;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(object, new GraphResponse()));
    }
}
