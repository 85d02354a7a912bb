// Stand-in for the Facebook SDK: GraphRequest. Only the me-request exists; it is answered with the
// profile JSON the sign-in returned for the account (see CallbackManager), on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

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

    /**
     * Parameters are ignored: the whole profile comes back, whereas the Graph API returns only
     * requested fields.
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** On a profile that is not JSON the callback gets a null object, as on a failed request. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject profile = null;
                try {
                    profile = new JSONObject(accessToken.profileJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onCompleted(profile, new GraphResponse(profile));
            }
        });
    }
}
