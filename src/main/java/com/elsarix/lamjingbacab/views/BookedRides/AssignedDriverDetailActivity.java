/*
 * Shows the driver assigned to a booked ride and lets the user phone them. onCreate sets up the
 * toolbar and views, then hands the JSON string from the driver_details_json extra to
 * setDriverDetails. That method fills the name, trip, date and route texts, keeps the mobile
 * number for onClickCall, and loads a round profile photo. Any missing key ends the screen with a
 * toast.
 */
package com.elsarix.lamjingbacab.views.BookedRides;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.CircleTransform;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.utilities.Constants;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class AssignedDriverDetailActivity extends AppCompatActivity {

    TextView nameTextview, tripidTextview, dateTextview, fromTextview, toTextview;
    ImageView profilePic;
    /**
     * Set from the mobile1 key in setDriverDetails and read by onClickCall; it stays null until
     * parsing reaches that key.
     */
    private String driverMobileNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assigned_driver_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Driver Detail");
        Utilities.setCustomTitleFont(this, toolbar);

        nameTextview = findViewById(R.id.name);
        tripidTextview = findViewById(R.id.tripId);
        dateTextview = findViewById(R.id.date);
        fromTextview = findViewById(R.id.from);
        toTextview = findViewById(R.id.to);
        profilePic = findViewById(R.id.bikerImage);

        // The string is built in BookedRides.addToList from the server's driver_details object,
        // with ride_from, ride_to, trip_id and date_time added to it, so every key read below is
        // expected to be present.
        String driverDetailJSonData = getIntent().getStringExtra("driver_details_json");
        setDriverDetails(driverDetailJSonData);
    }

    private void setDriverDetails(String driverJSonData) {

        Constants.makeLog("RideDetails: " + driverJSonData);

        try {
            JSONObject driverJSonObject = new JSONObject(driverJSonData);
            // getString throws JSONException on any missing key, which jumps to the catch block
            // even if earlier fields have already been set.
            nameTextview.setText(driverJSonObject.getString("first_name") + " " +
                    driverJSonObject.getString("last_name"));
            tripidTextview.setText(driverJSonObject.getString("trip_id"));
            dateTextview.setText(driverJSonObject.getString("date_time"));
            fromTextview.setText(driverJSonObject.getString("ride_from"));
            toTextview.setText(driverJSonObject.getString("ride_to"));

            driverMobileNumber = driverJSonObject.getString("mobile1");

            /*Getting profile image*/
            Picasso.with(this)
                    .load("https://cabservice.example/backoffice/public_html/images/faces/"
                            + driverJSonObject.getString("profile_pic"))
                    .transform(new CircleTransform())
                    .error(R.drawable.ic_avatar_rounded)
                    .into(profilePic);

        } catch (JSONException e) {
            // A toast reports the failure and finish closes the screen rather than leaving it half
            // filled.
            e.printStackTrace();
            Toast.makeText(this, "There was an error occurred while parsing driver data.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    public void onClickCall(View v) {
        // ACTION_CALL dials straight away and needs the CALL_PHONE permission; when that is not
        // granted the method returns without doing anything.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + driverMobileNumber));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(callIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow acts as back, and the super call's result is still returned.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
