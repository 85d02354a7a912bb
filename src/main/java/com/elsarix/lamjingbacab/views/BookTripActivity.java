/*
 * Shows the source and destination texts passed in as intent extras, and keeps the trip time in
 * one Calendar that both pickers edit and that showTripTime renders. Booking first checks the
 * connection, then posts the coordinate and address extras together with the chosen time through
 * VolleyRequest. A progress dialog covers the call, and the server's message is shown as an alert.
 */
package com.elsarix.lamjingbacab.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.utilities.ConnectionDetector;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Books a ride from the main screen's pickup to its destination at a chosen date and time.
 */
public class BookTripActivity extends CoreActivity {

    // Starts an hour from now, so the shown date and time can be booked as they are.
    private Calendar tripTime = Calendar.getInstance();
    /**
     * Kept as fields so the picker callbacks can refresh their text through showTripTime.
     */
    private Button dateButton, timeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_trip);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Book a Ride");
        // Runs after setTitle, because only the title TextView that already exists gets the font.
        Utilities.setCustomTitleFont(this, toolbar);
        // At 14:25:37 this gives 15:25:00; an hour added at 23:40 rolls the date to the next day.
        tripTime.add(Calendar.HOUR_OF_DAY, 1);
        tripTime.set(Calendar.SECOND, 0);
        // Runs last because showTripTime inside initViews reads the adjusted tripTime.
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TextView fromTextView = findViewById(R.id.fromTextView);
        TextView toTextView = findViewById(R.id.toTextView);
        dateButton = findViewById(R.id.dateButton);
        timeButton = findViewById(R.id.timeButton);
        Button bookButton = findViewById(R.id.bookButton);

        // A missing extra shows empty text here, and the same null later goes into trip_from or
        // trip_to.
        fromTextView.setText(getIntent().getStringExtra("source"));
        toTextView.setText(getIntent().getStringExtra("dest"));
        Utilities.setFonts(MyApplication.openSansRegular, fromTextView, toTextView);
        Utilities.setFonts(MyApplication.openSansLight, dateButton, timeButton, bookButton);
        // Must follow the findViewById calls above, since it writes into both buttons.
        showTripTime();

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(BookTripActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Only the date changes, keeping the chosen hour and minute; both
                        // DatePicker and Calendar count months from 0, so no conversion is needed.
                        tripTime.set(year, month, dayOfMonth);
                        showTripTime();
                    }
                }, tripTime.get(Calendar.YEAR), tripTime.get(Calendar.MONTH), tripTime.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(BookTripActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Seconds stay at 0 from onCreate, so the booked time is a whole minute.
                        tripTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        tripTime.set(Calendar.MINUTE, minute);
                        showTripTime();
                    }
                }, tripTime.get(Calendar.HOUR_OF_DAY), tripTime.get(Calendar.MINUTE), true).show();
            }
        });

        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection, only the error dialog appears and no request is made.
                if (ConnectionDetector.isConnectedOrConnecting(context)) {
                    _bookTrip();
                } else {
                    ConnectionDetector.errorDialog(context);
                }
            }
        });
    }

    private void showTripTime() {
        // The buttons show "dd-MM-yyyy" and "HH:mm", e.g. 15:25; the server gets a separate format
        // in _bookTrip.
        dateButton.setText(new SimpleDateFormat("dd-MM-yyyy").format(tripTime.getTime()));
        timeButton.setText(new SimpleDateFormat("HH:mm").format(tripTime.getTime()));
    }

    private void _bookTrip() {
        Map<String, String> params = new HashMap<>();
        // true sends the logged-in user's token rather than the app's fixed key.
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("userid", preferenceManager.getUserId());
        // Coordinates go to the server as the extras' strings, without parsing them.
        params.put("source_latitude", getIntent().getStringExtra("source_latitude"));
        params.put("source_longitude", getIntent().getStringExtra("source_longitude"));
        params.put("dest_latitude", getIntent().getStringExtra("dest_latitude"));
        params.put("dest_longitude", getIntent().getStringExtra("dest_longitude"));
        params.put("trip_from", getIntent().getStringExtra("source"));
        params.put("trip_to", getIntent().getStringExtra("dest"));
        // The server form "yyyy-MM-dd HH:mm:ss" always ends in ":00", because the seconds were
        // zeroed.
        params.put("from_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(tripTime.getTime()));

        // Both callback paths hide this dialog first, before anything else can fail.
        showProgressD();
        new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/booktrip", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) throws JSONException {
                // Hidden before "status" is read, so a response missing that key still clears the
                // progress dialog, even though VolleyRequest only logs the JSONException.
                hideProgressD();
                if (response.getBoolean("status")) {
                    // The screen closes once the passenger has read the confirmation.
                    CustomAlertDialog.create(BookTripActivity.this)
                            .setMessage(response.getString("message"))
                            .setCancelable(false)
                            .setOkButton(getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                } else {
                    // On refusal the message is shown and the screen stays open, keeping the
                    // chosen time for another try.
                    CustomAlertDialog.makeSimpleAlert(BookTripActivity.this, null, response.getString("message"));
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                // The text here is already the localized network or internal-error message from
                // VolleyRequest.
                CustomAlertDialog.makeSimpleAlert(BookTripActivity.this, null, error);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back button.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
