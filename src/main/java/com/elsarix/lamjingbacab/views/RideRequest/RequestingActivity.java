/*
 * Shows a one-minute countdown while the passenger's ride request waits for a driver, then returns
 * the outcome to the calling activity. Three events end the wait: a local "ride accepted"
 * broadcast for this trip, the progress view's last-five-seconds callback, and the cancel button.
 * The callback triggers a server query on whether a driver accepted, and the button asks the
 * server to cancel. Every outcome except a failed cancel ends in setRequestResult, which stops the
 * countdown, shows success or error on the ring and finishes after 500 ms. The trip id read in
 * onCreate goes with both server calls and filters the broadcasts.
 */
package com.elsarix.lamjingbacab.views.RideRequest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;
import com.elsarix.lamjingbacab.views.MainActivity.DriverDetail;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestingActivity extends CoreActivity implements CircularProgressView.InteractionListener {

    private View cancelButton;
    private CircularProgressView progressView;
    private ProgressAnimation progressAnimation;
    /**
     * Trip id from the launching intent. It stays null if the extra is absent, and then the
     * receiver accepts any accept broadcast.
     */
    private String tripID;
    /**
     * Guards hideCancelButton so the slide-out runs once; it is cleared again when a cancel
     * request fails.
     */
    private boolean isCancelButtonHidden = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_requesting);
        this.setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        Intent intent = this.getIntent();
        if(intent.hasExtra("trip_id")){
            this.tripID = intent.getStringExtra("trip_id");
        }
        /**
         * color the status bar
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ActivityCompat.getColor(this, R.color.colorAccent));
        }
        this.initViews();
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver. It is removed
        // before the status check and again in onDestroy.
        ContextCompat.registerReceiver(this, requestAcceptedExecutions, new IntentFilter("ride_accept_gcm?."), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.progressView = (CircularProgressView) findViewById(R.id.progressView);
        this.cancelButton = findViewById(R.id.cancelButton);
        this.progressAnimation = new ProgressAnimation(this.progressView);
        // A linear 60 s run lowers the counter one second per second, so the timeout callback
        // comes about 54.5 s in, once under 5.5 s remain.
        this.progressAnimation.setDuration(60000/*1 min*/);
        this.progressAnimation.setInterpolator(new LinearInterpolator());
        this.progressView.startAnimation(this.progressAnimation);
        this.progressAnimation.setAnimationListener(this.progressListener);
        // Routes the view's last-five-seconds signal to onCancelTimeOut below.
        this.progressView.setInteractionListener(this);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestingActivity.this.onClickRequestCancel(RequestingActivity.this.cancelButton);
            }
        });
    }

    public void onClickRequestCancel(View view){
        this.hideCancelButton();
        this._requestCancel();
    }

    /**
     * Slides the button down by twice its own height over 300 ms. fillAfter keeps it there, since
     * a view animation does not move the view's real layout position.
     */
    private void hideCancelButton(){
        if(!isCancelButtonHidden){
            this.isCancelButtonHidden = true;
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2.0f);
            animation.setDuration(300);
            animation.setFillAfter(true);
            this.cancelButton.startAnimation(animation);
        }
    }

    /**
     * Its callbacks are empty; setRequestResult detaches it before cancelling the animation.
     */
    private Animation.AnimationListener progressListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

    @Override
    public void onCancelTimeOut() {
        this.hideCancelButton();
        this._checkRequestStatus();
    }

    /**
     * Handles the accept broadcast: it copies the driver and cab fields from string extras and
     * reports success. full_name fills the first-name slot with an empty last name, whereas the
     * status check passes both names separately.
     */
    BroadcastReceiver requestAcceptedExecutions	= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tripId = intent.getStringExtra("trip_id");
            if(RequestingActivity.this.tripID != null){
                // A broadcast without a trip_id is not for this activity's trip either.
                if(RequestingActivity.this.tripID.equalsIgnoreCase(tripId) == false){
                    return;
                }
            }
            String picture = intent.getStringExtra("profile_pic");
            String name = intent.getStringExtra("full_name");
            String mobile = intent.getStringExtra("mobile");
            String rating = intent.getStringExtra("rating");
            String mail	= intent.getStringExtra("mail");
            // Rating defaults to 5 when the extra is missing or not a number, since
            // Float.parseFloat throws in both cases.
            Float ratingFloat = 5f;
            try{
                ratingFloat = Float.parseFloat(rating);
            } catch (Exception e){
                e.printStackTrace();
            }

            // Coordinates stay 0 on a parse failure. A latitude of exactly 0 is taken as no
            // location, so setLocation is skipped.
            Double latitude = 0d;
            Double longitude = 0d;
            try {
                latitude = Double.parseDouble(intent.getStringExtra("latitude"));
                longitude = Double.parseDouble(intent.getStringExtra("longitude"));
            }catch (Exception e){
                e.printStackTrace();
            }

            String cabType = intent.getStringExtra("cab_type");
            String cabNumber = intent.getStringExtra("cab_number");
            DriverDetail driverDetail = new DriverDetail(name, "", mail, mobile, picture, ratingFloat);
            driverDetail.setCabDetail(cabNumber, cabType);
            if(latitude != 0d) driverDetail.setLocation(latitude, longitude);
            RequestingActivity.this.setRequestResult(false, driverDetail, null);
        }
    };

    private void _checkRequestStatus(){
        try{
            // Dropping the receiver first stops a late accept broadcast from producing a second
            // result while the server answers. The catch covers a receiver that is already
            // unregistered.
            this.unregisterReceiver(this.requestAcceptedExecutions);
        }catch (Exception e){
            e.printStackTrace();
        }
        Map<String,String> params = new HashMap<>();
        params.put("trip_id", this.tripID);
        params.put("user_id", this.preferenceManager.getUserId());
        params.put("appkey", this.preferenceManager.getAppKey(true));
        // Only a response with status true and every required driver field counts as accepted.
        // Status false, a missing field or a network error all end as a failure with the no-driver
        // message.
        new VolleyRequest(this.context, "https://cab-backend.example/backoffice/android/Passenger/check_request_accepted", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                try{
                    if(response.getBoolean("status")){
                        JSONObject driverDetail = response.getJSONObject("data").getJSONObject("driver_details");
                        String firstName = driverDetail.getString("first_name");
                        String lastName = driverDetail.getString("last_name");
                        String mail = driverDetail.getString("email");
                        String mobile = driverDetail.getString("mobile1");
                        String picture = driverDetail.getString("profile_pic");
                        String cabNumber = driverDetail.getString("cab_number");

                        // Rating and coordinates fall back to 5 and 0 as in the broadcast path;
                        // the cab type is passed empty here.
                        Float rating = 5f;
                        try {
                            rating = Float.parseFloat(driverDetail.getString("rating"));
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        /**
                         * location is inside data object
                         */
                        JSONObject _location = response.getJSONObject("data").getJSONObject("location");
                        Double latitude = 0.0;
                        Double longitude = 0.0;
                        try{
                            latitude = _location.getDouble("latitude");
                            longitude = _location.getDouble("longitude");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        DriverDetail driverData = new DriverDetail(firstName, lastName, mail, mobile, picture, rating);
                        driverData.setCabDetail(cabNumber, "");
                        if(latitude != 0d)
                            driverData.setLocation(latitude, longitude);
                        RequestingActivity.this.setRequestResult(false, driverData, null);
                    }
                    else {
                        // Calls the listener's own error handler, so this failure takes the same
                        // route as a network error.
                        this.onVolleyError("");
                    }
                }catch (JSONException exception){
                    exception.printStackTrace();
                    this.onVolleyError("");
                }
            }

            @Override
            public void onVolleyError(String message) {
                RequestingActivity.this.setRequestResult(true, null, RequestingActivity.this.getString(R.string.no_driver_accepted_message));
            }
        });
    }

    private void setRequestResult(Boolean failure, final DriverDetail driverDetail, final String message){
        // Clears the listener so cancelling fires no callbacks into it, then stops the countdown
        // animation and detaches it from the ring.
        this.progressAnimation.setAnimationListener(null);
        this.progressAnimation.cancel();
        this.progressView.clearAnimation();

        // Failure covers both a cancel the server confirmed (no message) and no driver accepting
        // (message set).
        if(failure){
            this.progressView.setError();
            this.progressView.requestLayout();
            this.cancelButton.setVisibility(View.GONE);
            // The 500 ms delay leaves the red error state on screen before the activity closes.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            // A message means no driver accepted; the caller shows it. Without
                            // one, the user cancelled. Both are RESULT_CANCELED.
                            if(message != null){
                                intent.putExtra("message", message);
                                RequestingActivity.this.setResult(RESULT_CANCELED, intent);
                            } else {
                                RequestingActivity.this.setResult(RESULT_CANCELED);
                            }
                            RequestingActivity.this.finish();
                        }
                    }, 500);
        }
        else {
            // Success paints the ring in the arc colour with the success drawable, and the
            // activity returns after 500 ms.
            this.progressView.setSuccess();
            this.progressView.requestLayout();
            this.cancelButton.setVisibility(View.GONE);
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The activity finishes only with driver details, and every success
                            // call in this class passes a non-null DriverDetail.
                            if(driverDetail != null) {
                                Intent intent = new Intent();
                                // Driver data goes back in its toString form, with the trip id
                                // this screen was started with.
                                intent.putExtra("driver_details", driverDetail.toString());
                                intent.putExtra("trip_id", RequestingActivity.this.tripID);
                                RequestingActivity.this.setResult(RESULT_OK, intent);
                                RequestingActivity.this.finish();
                            }
                        }
                    }, 500);
        }
    }

    /**
     * A confirmed cancel is reported as a failure without a message. Otherwise the button comes
     * back so the user can try again.
     */
    private void _requestCancel(){
        Map<String,String> params = new HashMap<>();
        params.put("trip_id", this.tripID);
        params.put("user_id", this.preferenceManager.getUserId());
        params.put("appkey", this.preferenceManager.getAppKey(true));
        new VolleyRequest(this.context, "https://cab-backend.example/backoffice/android/Passenger/instant_request_cancel", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                try {
                    if(response.getBoolean("status")){
                        RequestingActivity.this.setRequestResult(true, null, null);
                    }
                    else {
                        this.onVolleyError(RequestingActivity.this.getString(R.string.action_failed));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.onVolleyError(RequestingActivity.this.getString(R.string.action_failed));
                }
            }

            @Override
            public void onVolleyError(String message) {
                // Shows the message and restores the button by removing its slide-out animation.
                // It also clears the flag so a later hide animates again.
                Toast.makeText(RequestingActivity.this, message, Toast.LENGTH_SHORT).show();
                RequestingActivity.this.cancelButton.clearAnimation();
                RequestingActivity.this.isCancelButtonHidden = false;
            }
        });
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Unregistering here covers the case where no status check ran. If one did, the
            // receiver is already gone and the exception is caught.
            this.unregisterReceiver(this.requestAcceptedExecutions);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
