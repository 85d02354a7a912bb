/*
 * Shows the receipt and rating screen for a finished trip. onCreate reads a JSON string from the
 * intent, rebuilds a RideDetail from it and fills the fare, waiting-time and route labels, while a
 * bottom sheet with a dimming overlay holds the detailed breakdown. Changing the main rating bar
 * opens RateRiderDialog, whose submit button stores the rating and comment back here through
 * onRateSubmit. The Continue handler then either posts that rating to the server or goes straight
 * to the tip dialog, and any tip callback opens PassengerActivity and finishes this screen.
 */
package com.elsarix.lamjingbacab.views.RideCompleted;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.interfaces.TipClickListener;
import com.elsarix.lamjingbacab.other.CircleTransform;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.utilities.Constants;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;
import com.elsarix.lamjingbacab.views.MainActivity.PassengerActivity;
import com.elsarix.lamjingbacab.views.RideCompleted.Tip.TipAlertDialog;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with both dialogs it opens, so rating results arrive in onRateSubmit and tip
 * choices in onTipClickListener.
 */
public class RideCompleteActivity extends CoreActivity implements RateInteractionListener, TipClickListener {

    private TextView totalFareLabel, totalFareTextView, waitingChargeTextView, discountTextView, totalWaitingTimeTextView, initFreeWaitingTextView,
            totalFreeWaitingTextView, runningChargeTextView, initWaitTimeTextView, paidStatusLabel, finalMessageLabel, viewDetailButton, fromLabel, toLabel, totalDistanceTextView;

    // BottomSheet
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Overlay behind the bottom sheet: its alpha follows the sheet's slide, and it takes taps only
     * while the sheet is expanded.
     */
    private View backGroundBlurView;

    /**
     * Receive parameter from previous activity
     */
    private RideDetail rideDetailObject;
    /**
     * Taken from the trip_id extra and sent unchanged with the rating request; it is null when the
     * extra is absent.
     */
    private String tripID;

    // stores the rating on rating view
    private float driverRating = 0.0f;
    /**
     * driverRating and comments keep their defaults until onRateSubmit runs, which is how the
     * Continue handler tells that no rating was submitted.
     */
    private String comments = "";
    /**
     * A change on this bar is not stored directly; it opens RateRiderDialog preset to the new
     * value, and only that dialog's submit updates driverRating.
     */
    private RatingBar ratingBarMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_complete);

        // initialise custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_trip_complete));
        Utilities.setCustomTitleFont(this, toolbar);

        // preferenceManager is inherited from CoreActivity; it is assigned here because
        // _rateThisRide later reads the app key from it.
        preferenceManager = new PreferenceManager(this);
        preferenceManager.resetLastTripId();

        initViews();

        backGroundBlurView = findViewById(R.id.backGroundBlurView);
        // Made visible but fully transparent so onSlide can fade it in by alpha alone, without
        // toggling visibility.
        backGroundBlurView.setVisibility(View.VISIBLE);
        backGroundBlurView.setAlpha(0);

        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetBehaviour));
        // A peek height of 0 means the collapsed sheet is entirely off screen, so the breakdown
        // appears only when viewDetailButton expands it.
        bottomSheetBehavior.setPeekHeight(0);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Taps on the overlay are enabled only while expanded, so a tap outside the sheet
                // collapses it; once collapsed the overlay stops consuming taps meant for the
                // screen beneath.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    backGroundBlurView.setClickable(true);
                    backGroundBlurView.setOnClickListener(blurViewClickListener);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    backGroundBlurView.setOnClickListener(null);
                    backGroundBlurView.setClickable(false);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Alpha tracks the offset's magnitude below 0.5: an offset of 0.3 gives alpha 0.3
                // and -0.2 gives 0.2, while offsets at or beyond plus or minus 0.5 match neither
                // branch and leave the last alpha in place.
                if (slideOffset > -0.5 && slideOffset <= 0.f) {
                    backGroundBlurView.setAlpha(0 - slideOffset);
                } else if (slideOffset < 0.5 && slideOffset >= 0) {
                    backGroundBlurView.setAlpha(slideOffset);
                }
            }
        });

        // get data form previous activity
        Intent intent = getIntent();
        tripID = intent.getStringExtra("trip_id");

        // Without the serialised_ride_details extra, rideDetailObject stays null and the labels
        // keep their layout defaults.
        if (intent.hasExtra("serialised_ride_details")) {
            String serialisedObject = intent.getStringExtra("serialised_ride_details");
            setTripDetails(serialisedObject);
        }

        // rideDetailObject is also null when setTripDetails failed to parse the JSON string, so
        // this guard covers both cases before setData dereferences it.
        if (rideDetailObject != null) {
            setData();
        }

    }

    /**
     * initialise all widgets on {@link RideCompleteActivity}
     */
    @Override
    protected void initViews() {
        super.initViews();

        paidStatusLabel = findViewById(R.id.paidStatusLabel);
        totalFareLabel = findViewById(R.id.totalFareLabel);
        viewDetailButton = findViewById(R.id.viewDetailButton);
        fromLabel = findViewById(R.id.fromLabel);
        toLabel = findViewById(R.id.toLabel);
        totalFareTextView = findViewById(R.id.totalFareTextView);
        totalDistanceTextView = findViewById(R.id.totalDistanceTextView);
        runningChargeTextView = findViewById(R.id.runningChargeTextView);
        totalWaitingTimeTextView = findViewById(R.id.totalWaitingTimeTextView);
        initWaitTimeTextView = findViewById(R.id.initWaitTimeTextView);
        waitingChargeTextView = findViewById(R.id.waitingChargeTextView);
        initFreeWaitingTextView = findViewById(R.id.initFreeWaitingTextView);
        totalFreeWaitingTextView = findViewById(R.id.totalFreeWaitingTextView);
        discountTextView = findViewById(R.id.discountTextView);
        finalMessageLabel = findViewById(R.id.finalMessageLabel);
        ratingBarMain = findViewById(R.id.ratingBar);

        // set open sans semi bold font
        ((TextView) findViewById(R.id.ratingTitleLabel)).setTypeface(MyApplication.openSansSemiBold);
        ((TextView) findViewById(R.id.receiptTitleLabel)).setTypeface(MyApplication.openSansSemiBold);

        // set open sans light font
        ((TextView) findViewById(R.id.titleTotalFare)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleTotalDistanceLabel)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleRunningCharge)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleTotalWaitingLabel)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleInitWaitTimeLabel)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleWaitingChargeLabel)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleInitFreeWaiting)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleTotalFreeWaitingLabel)).setTypeface(MyApplication.openSansLight);
        ((TextView) findViewById(R.id.titleDiscountLabel)).setTypeface(MyApplication.openSansLight);

        // set open sans semi bold font
        totalFareLabel.setTypeface(MyApplication.openSansSemiBold);

        Utilities.setFonts(MyApplication.openSansLight, initWaitTimeTextView, totalWaitingTimeTextView, runningChargeTextView,
                totalFreeWaitingTextView, initFreeWaitingTextView, discountTextView, waitingChargeTextView, totalDistanceTextView,
                totalFareTextView, viewDetailButton);

        // set open sans regular font
        Utilities.setFonts(MyApplication.openSansRegular, fromLabel, finalMessageLabel, toLabel, paidStatusLabel);
        ((Button) findViewById(R.id.buttonContinue)).setTypeface(MyApplication.openSansRegular);

        // click listener for open Bottom Sheet Behaviour
        this.findViewById(R.id.viewDetailButton).setOnClickListener(onClickViewDetail);

        // set click listener for rating dialog
        ratingBarMain.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            // fromUser is not checked, so every rating change on the main bar opens a new dialog
            // carrying that value.
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // show rating dialog
                showRateContentView(rating);
            }
        });
    }

    /**
     * Display rating and review dialog
     */
    private void showRateContentView(float currentRating) {

        // initialise and show custom rating dialog
        RateRiderDialog.create(this, currentRating)
                .setImage(rideDetailObject == null ? null : "https://taxi-service.example/backoffice/public_html/images/faces/" + rideDetailObject.driverProfileImage)
                .setListener(this);
    }

    /**
     * Make first char smaller size
     *
     * @param amount fare amount
     * @return fare text with a smaller currency sign
     */
    private SpannableString getFareSpannable(String amount) {
        // The currency sign is prepended so it sits at index 0; for amount 120.0 the text is
        // ₹120.0.
        SpannableString spannableString = new SpannableString("₹" + amount);
        // The span covers only index 0 to 1, the single sign character, shrinking it to 70% while
        // the digits keep full size.
        spannableString.setSpan(new RelativeSizeSpan(0.7f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Show the data of {@link #rideDetailObject} on UI
     */
    private void setData() {

        Constants.makeLog(rideDetailObject.toString());

        // The payable balance is non-empty only for an e-wallet trip whose balance_pay was yes; a
        // balance of 50 yields Pay ₹ 50 plus the reminder message.
        if (!rideDetailObject.getPayableBalance().equalsIgnoreCase("")) {
            finalMessageLabel.setText("∗ You have to pay balance amount ₹ " + rideDetailObject.getPayableBalance());
            paidStatusLabel.setText("Pay ₹ " + rideDetailObject.getPayableBalance());
            finalMessageLabel.setVisibility(View.VISIBLE);
        } else {

            // With no outstanding balance, an e-wallet trip counts as fully paid and hides the
            // message; any other pay mode shows the whole fare as due, so total_fare 120 displays
            // Pay ₹ 120.0.
            if (rideDetailObject.payMode.equalsIgnoreCase("by_ewallet")) {
                paidStatusLabel.setText("Paid by E-Wallet");
                finalMessageLabel.setVisibility(View.GONE);
            } else {
                paidStatusLabel.setText("Pay ₹ " + rideDetailObject.getTotalFare());
                finalMessageLabel.setVisibility(View.VISIBLE);
                finalMessageLabel.setText("∗ You have to pay balance amount ₹ " + rideDetailObject.getTotalFare());
            }
        }

        // Concatenating with an empty string turns the Double into text such as 120.0, or null if
        // the fare was never parsed.
        totalFareLabel.setText(getFareSpannable(rideDetailObject.getTotalFare() + ""));
        totalFareTextView.setText("₹ " + rideDetailObject.getTotalFare());
        runningChargeTextView.setText("₹ " + rideDetailObject.getRunningCharge());
        waitingChargeTextView.setText("₹ " + rideDetailObject.getWaitingCharge());
        discountTextView.setText("₹ " + rideDetailObject.getDiscount());
        totalWaitingTimeTextView.setText(rideDetailObject.getTotalWaitingTime() + " Min");
        initWaitTimeTextView.setText(rideDetailObject.getInitialWaiting() + " Min");
        initFreeWaitingTextView.setText(rideDetailObject.getInitialFreeWaiting() + " Min");
        totalFreeWaitingTextView.setText(rideDetailObject.getTotalFreeWaiting() + " Min");
        // distance is already a string from the JSON and is shown without a unit suffix, unlike
        // the waiting times above.
        totalDistanceTextView.setText(rideDetailObject.distance);
        fromLabel.setText(rideDetailObject.tripFrom);
        toLabel.setText(rideDetailObject.tripTo);

        // set driver profile picture
        Picasso.with(this)
                .load("https://taxi-service.example/backoffice/public_html/images/faces/" + rideDetailObject.driverProfileImage)
                .transform(new CircleTransform())
                .error(R.drawable.ic_avatar_rounded)
                .into((ImageView) findViewById(R.id.imageView));
    }

    /**
     * Parse ride details from the {@link Intent}
     *
     * @param serialisedObject serialised RideDetail class from previous screen
     */
    private void setTripDetails(String serialisedObject) {
        // Only a malformed string lands in this catch and leaves rideDetailObject null; missing
        // keys are caught inside the RideDetail constructor, which yields a partly filled object
        // instead.
        try {
            JSONObject jsonObject = new JSONObject(serialisedObject);
            rideDetailObject = new RideDetail(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blur view background click listener
     */
    private View.OnClickListener blurViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The overlay's listener is removed here at once, not only when onStateChanged later
            // sees STATE_COLLAPSED, so further taps during the collapse no longer reach this
            // listener.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            backGroundBlurView.setOnClickListener(null);
            backGroundBlurView.setClickable(false);
        }
    };

    /**
     * Click listener for open Bottom Sheet
     */
    private View.OnClickListener onClickViewDetail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Expanding triggers onStateChanged, which makes the overlay clickable so an outside
            // tap can close the sheet again.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    };


    /**
     * Continue button click event
     *
     */
    public void onClickContinue(View v) {

        // Both still at their defaults means the rating dialog was never submitted, or submitted a
        // zero rating with no text, so no request is sent and the tip dialog opens directly;
        // otherwise the rating is posted first and the tip dialog follows its response.
        if (driverRating == 0 && comments.length() == 0) {
            showTipDialog();
        } else {
            _rateThisRide();
        }
    }

    /**
     * Shows the tip dialog; either of its buttons leaves for the main screen
     */
    private void showTipDialog() {
        TipAlertDialog.create(this).setListener(this).show();
    }

    private void openMainActivity() {
        startActivity(new Intent(this, PassengerActivity.class));
        // Finishing removes the receipt from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    @Override
    public void onTipClickListener(String tipAmount) {
        // tipAmount is ignored here; every tip callback leads straight to the main screen.
        openMainActivity();
    }

    /**
     * {@link RateInteractionListener} method implementation
     *
     * @param rating   current rating
     * @param comments user comment
     */
    @Override
    public void onRateSubmit(float rating, String comments) {
        // Only the dialog's submit reaches these fields; the Continue handler later reads them to
        // decide whether to call the server.
        driverRating = rating;
        this.comments = comments;
    }

    /**
     * Send User Rating to server
     */
    private void _rateThisRide() {

        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("trip_id", tripID);
        // The float is converted by concatenation, so a four-star rating is sent as 4.0 and a half
        // star as 3.5.
        params.put("rate", driverRating + "");
        params.put("comment", comments);

        // The progress dialog shown here is hidden in onVolleyError, which both callback paths
        // reach.
        showProgressD();
        VolleyRequest volleyRequest = new VolleyRequest(context, "https://taxi-service.example/backoffice/android/Passenger/ratedriver", params);
        volleyRequest.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject json) {
                // Success is routed through the error handler with an empty message, so both
                // outcomes hide the progress dialog and open the tip dialog; the response JSON is
                // not read.
                onVolleyError("");
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                // The tip dialog opens whether or not the server accepted the rating.
                showTipDialog();
            }
        });
    }
}
