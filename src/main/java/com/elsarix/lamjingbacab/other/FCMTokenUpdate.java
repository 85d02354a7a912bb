/*
 * Sends the device's push token to the server for the logged-in user as soon as it is constructed,
 * and tells the optional listener when that attempt is over. The listener fires once per instance:
 * when no user is stored, on a successful response, or on a request error.
 */
package com.elsarix.lamjingbacab.other;

import android.content.Context;

import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.interfaces.FCMTokenUpdateListener;
import com.elsarix.lamjingbacab.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FCMTokenUpdate implements CustomVolleyListener {
    private FCMTokenUpdateListener fcmTokenUpdateListener;
    protected PreferenceManager preferenceManager;

    public FCMTokenUpdate(String token, Context context, FCMTokenUpdateListener fcmTokenUpdateListener) {

        this.fcmTokenUpdateListener = fcmTokenUpdateListener;

        this.preferenceManager = new PreferenceManager(context);
        Utilities.getSharedPreference(context);

        // An empty stored user id means no session, so no request is sent, but the listener is
        // still notified.
        if (preferenceManager.getUserId().equalsIgnoreCase("")) {
            Constants.makeLog("No logged user found. Exiting FCM update");
            if (fcmTokenUpdateListener != null)
                fcmTokenUpdateListener.onCompleteUpdate();
            return;
        }

        Map<String, String> requestPayload = new HashMap<>();
        requestPayload.put("appkey", preferenceManager.getAppKey(true));
        requestPayload.put("userid", preferenceManager.getUserId());
        requestPayload.put("gcm_id", token);
        requestPayload.put("device_type", "android");
        VolleyRequest volleyRequest = new VolleyRequest(context, "https://rides.example/backoffice/android/Passenger/updategcmid", requestPayload);
        volleyRequest.POST(this);
    }

    @Override
    public void onCompleteExecution(JSONObject responseObject) {
        // The response body is ignored and success goes through the error path, so both outcomes
        // end in the same single notification.
        this.onVolleyError("");
    }

    @Override
    public void onVolleyError(String error) {
        if (fcmTokenUpdateListener != null)
            fcmTokenUpdateListener.onCompleteUpdate();
    }
}
