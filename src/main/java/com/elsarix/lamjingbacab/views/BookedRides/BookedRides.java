/*
 * Lists the passenger's booked rides. onCreate builds the list and adapter and, if a connection is
 * available, _getBookedRides posts the user id and app key. A true status passes the data array to
 * addToList, while a false status or a network error shows a dialog that closes the screen.
 * addToList turns each ride into a BookedRideDataSet, splits its timestamp with seperateDateTime
 * and packs the driver details for the detail screen, or shows the no-trips text when the array is
 * empty.
 */
package com.elsarix.lamjingbacab.views.BookedRides;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.CustomProgressDialog;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.utilities.ConnectionDetector;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * preferenceManager and context are used below but not declared here; they are inherited from
 * CoreActivity.
 */
public class BookedRides extends CoreActivity {

    private CustomProgressDialog progressDialog;

    private RecyclerView recyclerView;
    public BookedRideAdapter adapter;
    private TextView noTrips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booked_rides);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Booked Rides");
        Utilities.setCustomTitleFont(this, toolbar);

        // Also passed to the adapter, so one dialog covers both the initial load and any cancel
        // request.
        progressDialog = new CustomProgressDialog(this, (CoordinatorLayout) findViewById(R.id.activityRootView));

        noTrips = findViewById(R.id.no_trips_text_view);
        noTrips.setTypeface(MyApplication.openSansLight);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookedRideAdapter(this, progressDialog);
        recyclerView.setAdapter(adapter);

        if (ConnectionDetector.isConnected(this)) {
            _getBookedRides();
        } else {
            // Without a connection no request is made and the list stays empty.
            ConnectionDetector.errorDialog(this);
        }
    }


    public void addToList(JSONArray bookedRideArray) {

        // An empty array swaps the list for the no-trips text instead of adding rows.
        if (bookedRideArray.length() > 0) {
            noTrips.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            try {
                for (int i = 0; i < bookedRideArray.length(); i++) {

                    JSONObject jsonObject = bookedRideArray.getJSONObject(i);
                    String dateTime = jsonObject.getString("from_date");
                    String tripId = jsonObject.getString("unique_id");
                    String from = jsonObject.getString("trip_from");
                    String to = jsonObject.getString("trip_to");
                    String driverName = jsonObject.getString("driver_name");

                    String date_time[] = seperateDateTime(dateTime);

                    // Rides without an assigned driver carry an empty JSON object
                    String driverDetailJSonString = new JSONObject().toString();

                    // Only rides with a driver name get real details: the server's driver_details
                    // object plus the ride's route, trip id and from_date, which
                    // AssignedDriverDetailActivity reads back under these keys.
                    if (driverName.length() != 0) {
                        JSONObject driverData = jsonObject.getJSONObject("driver_details");
                        driverData.put("ride_from",from);
                        driverData.put("ride_to",to);
                        driverData.put("trip_id",tripId);
                        // The raw from_date string is stored here, not the split date and time
                        // shown in the row.
                        driverData.put("date_time",dateTime);
                        driverDetailJSonString = driverData.toString();
                    }


                    adapter.add(new BookedRideDataSet(date_time,from, to, tripId, driverName, driverDetailJSonString));

                }

                // A single full refresh runs after the loop, since adapter.add does not notify.
                adapter.notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            noTrips.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }


    private void _getBookedRides() {

        progressDialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("userid", preferenceManager.getUserId());
        params.put("appkey", preferenceManager.getAppKey(true));

        new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/bookhistory", params)
                .POST(new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject response) throws JSONException {

                        progressDialog.hide();

                        if (response.getBoolean("status")) {
                            addToList(response.getJSONArray("data"));
                        } else {
                            showExitDialog(response.getString("message"));
                        }
                    }

                    @Override
                    public void onVolleyError(String errorMessage) {
                        progressDialog.hide();
                        showExitDialog(errorMessage);
                    }
                });
    }

    /**
     * Used for both server-reported failures and network errors. Its Ok button dismisses the
     * dialog and then finishes the activity, leaving the screen.
     */
    private void showExitDialog(String message) {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(this);
        alertDialog.setMessage(message);
        alertDialog.setOkButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                finish();
            }
        });
    }


    /**
     * Reformats a timestamp in the yyyy-MM-dd HH:mm:ss pattern into a dd-MM-yyyy date and an HH:mm
     * time, dropping the seconds. All three formats use the device's default time zone, so the
     * clock time shown matches the one received.
     */
    private String[] seperateDateTime(String dateTimestring) {

        String formattedDateTime[] = new String[2];

        SimpleDateFormat dateTimeInGivenFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        try {
            Date date = dateTimeInGivenFormat.parse(dateTimestring);
            formattedDateTime[0] = dateFormat.format(date);
            formattedDateTime[1] = timeFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDateTime;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up goes through onBackPressed so it obeys the same progress-dialog check.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress dialog shows, so the screen stays open until the load
        // or a cancel request replies.
        if (!progressDialog.isShowing())
            super.onBackPressed();
    }
}
