/*
 * Logs the user out of a CoreActivity after a confirmation dialog. Choosing the logout button
 * posts a status update for the user to the server while a progress indicator shows. Whatever the
 * server answers, the indicator is then hidden, the stored session is cleared and the login screen
 * starts in a fresh task. Cancel only closes the dialog.
 */
package com.elsarix.lamjingbacab.other;

import android.content.Intent;
import android.view.View;

import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;
import com.elsarix.lamjingbacab.views.SplashAndLoginSignup.LoginSignupActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Logout {
    CoreActivity coreActivity;
    PreferenceManager preferenceManager;

    public Logout(CoreActivity coreActivity) {
        this.coreActivity = coreActivity;
        preferenceManager = new PreferenceManager(coreActivity);
    }

    public static Logout create(CoreActivity coreActivity) {
        return new Logout(coreActivity);
    }

    //----------------------Log out function-------------------
    private void _changeStatus() {

        // Coordinates are sent as zero and status as 1, along with the current local time; the
        // appkey and user id are read here, before the session is cleared.
        Map<String, String> requestPayload = new HashMap<>();
        requestPayload.put("appkey", preferenceManager.getAppKey(true));
        requestPayload.put("latitude", "0.0");
        requestPayload.put("longitude", "0.0");
        requestPayload.put("userid", preferenceManager.getUserId());
        requestPayload.put("time", getCurrentDateTime());
        requestPayload.put("status", String.valueOf(1));
        coreActivity.showProgressD();
        VolleyRequest volleyRequest = new VolleyRequest(coreActivity, "https://rides.example/backoffice/android/Passenger/setlocation", requestPayload);
        volleyRequest.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject resultObject) throws JSONException {
                coreActivity.hideProgressD();
                // Both callbacks end the same way, so logging out completes even when the request
                // fails.
                clearPrefs();
            }

            @Override
            public void onVolleyError(String error) {
                coreActivity.hideProgressD();
                clearPrefs();
            }
        });
    }


    /**
     * Returns at once; the logout itself runs only when the user taps the logout button.
     */
    public Logout logout() {
        CustomAlertDialog
                .create(coreActivity)
                .setMessage(coreActivity.getString(R.string.are_you_sure_to_logout))
                .setOkButton(coreActivity.getString(R.string.logout), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _changeStatus();
                    }
                })
                .setCancelButton(coreActivity.getString(R.string.cancel), null)
                .show();

        return this;
    }

    private void clearPrefs() {
        preferenceManager.clearSession();
        Intent intent = new Intent(coreActivity.getBaseContext(), LoginSignupActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so Back from the login
        // screen does not return to the signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        coreActivity.startActivity(intent);
    }

    /**
     * Builds a new formatter on each call and returns the current local time as a date and a time
     * separated by a space.
     */
    private String getCurrentDateTime() {
        Date dt = new Date();
        // The 24-hour clock, so 14:05 is sent as 14:05. The device's time zone and locale are used.
        SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return postFormater.format(dt);
    }
}
