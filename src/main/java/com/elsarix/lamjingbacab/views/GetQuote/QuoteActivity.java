/*
 * Reads the pickup and drop coordinates as strings, the server's quote JSON as "response" and an
 * encoded route as "encoded_polyline" from the starting intent. initViews fills in the fare and
 * distance and wires three buttons. Two of them open the payment type and promo code screens for a
 * result, and the third posts the ride request. The fields paymentType and couponId are shared by
 * onActivityResult and the request, so the last accepted picks are the ones sent. The map draws
 * the route and both markers once it is ready.
 */
package com.elsarix.lamjingbacab.views.GetQuote;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.utilities.ConnectionDetector;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;
import com.elsarix.lamjingbacab.views.PaymentType.PaymentTypesActivity;
import com.elsarix.lamjingbacab.views.PromoCode.PromoCodeActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the quoted fare and route, lets the passenger pick a payment type and a promo code, and
 * requests the ride; the new trip id goes back to the caller as "tripid".
 */
public class QuoteActivity extends CoreActivity {

    /**
     * These request codes let onActivityResult tell the two result screens apart.
     */
    private final int REQUEST_PAYMENT_TYPE = 201;
    private final int REQUEST_PROMO_CODE = 202;

    /**
     * Kept as the strings received: they are sent to the server as they are, and parsed to doubles
     * only for the map and the stored pickup.
     */
    private String fromLatitude, fromLongitude, toLatitude, toLongitude;
    // Cash until the passenger picks another type; no coupon until one is redeemed.
    private String paymentType = "cash";
    /**
     * Posted as an empty string when no promo code has been applied.
     */
    private String couponId = "";
    private Button paymentTypeButton, promoCodeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Fare Estimate");
        Utilities.setCustomTitleFont(this, toolbar);

        // All four must be present and numeric, because drawRoute and the success path parse them
        // with Double.parseDouble.
        fromLatitude = getIntent().getStringExtra("fromLatitude");
        fromLongitude = getIntent().getStringExtra("fromLongitude");
        toLatitude = getIntent().getStringExtra("toLatitude");
        toLongitude = getIntent().getStringExtra("toLongitude");
        // The coordinates are read before initViews and before the map callback is registered, and
        // both of those use them.
        initViews();

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        // The route is drawn asynchronously, after the rest of the screen has been set up.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                drawRoute(googleMap);
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        TextView fareTextView = findViewById(R.id.fareTextView);
        TextView distanceTextView = findViewById(R.id.distanceTextView);
        paymentTypeButton = findViewById(R.id.paymentTypeButton);
        promoCodeButton = findViewById(R.id.promoCodeButton);
        Button requestButton = findViewById(R.id.requestButton);

        Utilities.setFonts(MyApplication.openSansRegular, fareTextView, distanceTextView);
        Utilities.setFonts(MyApplication.openSansLight, paymentTypeButton, promoCodeButton, requestButton);

        try {
            // A JSONException, such as a missing "data", "total_fare" or "distance" key, is only
            // printed, and leaves the fare and distance views as they are in the layout.
            JSONObject data = new JSONObject(getIntent().getStringExtra("response")).getJSONObject("data");
            // For example, total_fare "250" shows as "₹ 250", and distance "5.2" shows as "5.2
            // Km".
            fareTextView.setText("₹ " + data.getString("total_fare"));
            distanceTextView.setText(data.getString("distance") + " Km");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shows "cash" until a payment type comes back from the picker.
        paymentTypeButton.setText(paymentType);

        paymentTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuoteActivity.this, PaymentTypesActivity.class);
                // The picked type is read back from the "payment_type" extra in onActivityResult.
                intent.putExtra("open_as_selection", true);
                startActivityForResult(intent, REQUEST_PAYMENT_TYPE);
            }
        });

        promoCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(QuoteActivity.this, PromoCodeActivity.class), REQUEST_PROMO_CODE);
            }
        });

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When there is no connection, only the error dialog is shown and no request is
                // sent.
                if (ConnectionDetector.isConnectedOrConnecting(context)) {
                    _requestRide();
                } else {
                    ConnectionDetector.errorDialog(context);
                }
            }
        });
    }

    private void drawRoute(GoogleMap map) {
        LatLng from = new LatLng(Double.parseDouble(fromLatitude), Double.parseDouble(fromLongitude));
        LatLng to = new LatLng(Double.parseDouble(toLatitude), Double.parseDouble(toLongitude));

        // The line joins the decoded points of the route polyline, 5 pixels wide.
        map.addPolyline(new PolylineOptions()
                .addAll(Utilities.decodePolyline(getIntent().getStringExtra("encoded_polyline")))
                .width(5)
                .color(Color.parseColor("#00AFF0")));
        // An anchor of 0.5, 0.5 centres each marker icon on its coordinate.
        map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_from))
                .anchor(0.5f, 0.5f).position(from));
        map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_to))
                .anchor(0.5f, 0.5f).position(to));
        // The camera jumps to the pickup and then animates to zoom 13, so on a long route the drop
        // marker may start off screen.
        map.moveCamera(CameraUpdateFactory.newLatLng(from));
        map.animateCamera(CameraUpdateFactory.zoomTo(13));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick keeps the earlier type and coupon, because only RESULT_OK updates them.
        if (requestCode == REQUEST_PAYMENT_TYPE && resultCode == RESULT_OK) {
            paymentType = data.getStringExtra("payment_type");
            paymentTypeButton.setText(paymentType);
        } else if (requestCode == REQUEST_PROMO_CODE && resultCode == RESULT_OK) {
            // A new promo result replaces any coupon id applied earlier.
            couponId = data.getStringExtra("coupon_id");
            promoCodeButton.setText("Promo code applied");
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void _requestRide() {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("userid", preferenceManager.getUserId());
        params.put("from_latitude", fromLatitude);
        params.put("from_longitude", fromLongitude);
        params.put("to_latitude", toLatitude);
        params.put("to_longitude", toLongitude);
        params.put("payment_type", paymentType);
        params.put("coupon_id", couponId);

        // The overlay stays up until one of the two callbacks hides it.
        showProgressD();
        new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/instant_request", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) throws JSONException {
                hideProgressD();
                // When "status" is false, the server's "message" is shown and the screen stays
                // open, so the ride can be requested again.
                if (response.getBoolean("status")) {
                    // The main screen marks the pickup from this once a driver accepts.
                    preferenceManager.setPickupLatLong(new LatLng(Double.parseDouble(fromLatitude), Double.parseDouble(fromLongitude)));
                    Intent intent = new Intent();
                    // The trip id is read from data.trip_id; if it is missing, a JSONException is
                    // thrown before a result is set.
                    intent.putExtra("tripid", response.getJSONObject("data").getString("trip_id"));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    CustomAlertDialog.makeSimpleAlert(QuoteActivity.this, null, response.getString("message"));
                }
            }

            @Override
            public void onVolleyError(String error) {
                // The error text is shown as it is, and the screen stays open for another try.
                hideProgressD();
                CustomAlertDialog.makeSimpleAlert(QuoteActivity.this, null, error);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back, which leaves without a trip id.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
