/*
 * Shows one past trip: the "directions" intent extra is decoded into a list of points for the map,
 * and the "data_json" extra is parsed into the fare, address and driver labels. The map is loaded
 * asynchronously. onMapReady stores the map and registers this activity as a layout listener, and
 * onGlobalLayout removes that listener and draws the route, its end markers and the camera fit.
 * The path is decoded before the map is requested, so it is already set when drawing starts. If
 * data_json fails to parse, the stack trace is printed and the labels keep their layout defaults.
 */
package com.elsarix.lamjingbacab.views.RideHistory;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.Utilities;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the one-shot layout callback used to delay drawing until the map view has
 * its size.
 */
public class RideDetailActivity
        extends AppCompatActivity
        implements ViewTreeObserver.OnGlobalLayoutListener {

    public GoogleMap mGoogleMap;
    private MapFragment mapFragment;
    private List<LatLng> pathList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_detail);

        // configure toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        Utilities.setCustomTitleFont(this, toolbar);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapView);
        // Decoded before getMapAsync so pathList is already assigned when the map callback leads
        // to addPolyline.
        pathList = Utilities.decodePolyline( getIntent().getStringExtra("directions"));
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                setUpGoogleMap(googleMap);
            }
        });
        JSONObject json = null;
        try {
            json = new JSONObject(getIntent().getStringExtra("data_json"));
            loadViews(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled the same way as the back button.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setUpGoogleMap(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // Drawing waits for a global layout pass because fitting camera bounds needs the map view
        // to have a size. The listener removes itself on that pass, so the route is drawn once.
        mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * The labels are filled in order inside one try block, so a missing key stops at that label;
     * e.g. a missing "discount" leaves the discount and distance labels unchanged.
     */
    private void loadViews(JSONObject json) {
        TextView tripIdTv = (TextView) findViewById(R.id.tripIdLabel);
        TextView totalFareTv = (TextView) findViewById(R.id.totalFareLabel);
        TextView dateTimeTv = (TextView) findViewById(R.id.dateTimeLabel);
        TextView fromTv = (TextView) findViewById(R.id.fromLabel);
        TextView toTv = (TextView) findViewById(R.id.toLabel);
        TextView driverNameTv = (TextView) findViewById(R.id.driverNameLabel);
        TextView totFareTv = (TextView) findViewById(R.id.totFareLabel);
        TextView runningChargeTv = (TextView) findViewById(R.id.runningChargeLabel);
        TextView waitingChargeTv = (TextView) findViewById(R.id.waitingChargeLabel);
        TextView minimumFareTv = (TextView) findViewById(R.id.minimumFareLabel);
        TextView discountTv = (TextView) findViewById(R.id.discountLabel);
        TextView totalDistanceTv = (TextView) findViewById(R.id.totalDistanceLabel);

        tripIdTv.setTypeface(MyApplication.openSansBold);
        totalFareTv.setTypeface(MyApplication.openSansBold);
        dateTimeTv.setTypeface(MyApplication.openSansLight);
        fromTv.setTypeface(MyApplication.openSansLight);
        toTv.setTypeface(MyApplication.openSansLight);
        driverNameTv.setTypeface(MyApplication.openSansSemiBold);

        try {
            tripIdTv.setText(json.getString("unique_id"));
            // Fares are shown as a rupee sign, a space and the raw string, e.g. "120" becomes "₹
            // 120"; total_fare appears in both the header and the breakdown.
            totalFareTv.setText("₹ " + json.getString("total_fare"));
            dateTimeTv.setText(Utilities.getFormatedDate( json.getString("start_time")));
            fromTv.setText(json.getString("trip_from"));
            toTv.setText(json.getString("trip_to"));
            driverNameTv.setText("Your trip with "+json.getString("driver_name"));
            totFareTv.setText("₹ "+ json.getString("total_fare"));
            runningChargeTv.setText("₹ "+ json.getString("running_charge"));
            waitingChargeTv.setText("₹ "+ json.getString("waiting_charge"));
            minimumFareTv.setText("₹ "+ json.getString("minimum_fare"));
            discountTv.setText("₹ "+ json.getString("discount"));
            // The unit is appended with no space, so "4.2" displays as "4.2Km".
            totalDistanceTv.setText(json.getString("total_distance")+ "Km");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onGlobalLayout() {
        // Removed before drawing so that later layout passes do not add a second polyline and
        // second pair of markers.
        mapFragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        addPolyline();
    }

    private void addPolyline() {

        // With no path, nothing is drawn, the camera stays where it is and map gestures stay
        // enabled.
        if(pathList == null || pathList.size() == 0){
            return;
        }

        PolylineOptions pOptions = new PolylineOptions()
                .width(5)
                .color(Color.parseColor("#00AFF0"))
                .geodesic(true);
        for (int i = 0; i < pathList.size(); i++) {
            pOptions.add(pathList.get(i));
        }

        Polyline polyline = mGoogleMap.addPolyline(pOptions);

        // The first point of the path gets the "from" icon and the last point gets the "to" icon;
        // both are anchored at the centre.
        mGoogleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_from))
                .anchor(0.5f, 0.5f).position(pathList.get(0)));

        mGoogleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_to))
                .anchor(0.5f, 0.5f).position(pathList.get(pathList.size() - 1)));

        // The bounds cover every polyline point, which are the same points as pathList, so the
        // whole route fits on screen.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < polyline.getPoints().size(); i++) {
            builder.include(polyline.getPoints().get(i));
        }

        // Padding is 12% of the screen width in pixels, truncated to an int; e.g. a 1080 px wide
        // screen gives 129.6, so 129.
        int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.12);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
        mGoogleMap.moveCamera(cu);
        // After the fit the map is fixed: no panning, zooming, tilting or rotating.
        mGoogleMap.getUiSettings().setAllGesturesEnabled(false);

    }


}
