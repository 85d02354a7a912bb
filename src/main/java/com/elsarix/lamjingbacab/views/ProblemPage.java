package com.elsarix.lamjingbacab.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;
import com.elsarix.lamjingbacab.views.MainActivity.PassengerActivity;

/**
 * Shown when the driver cancelled the trip; the only way on is back to the main screen.
 */
public class ProblemPage extends CoreActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Trip Cancelled");
        Utilities.setCustomTitleFont(this, toolbar);
        // The cancelled trip is over, so the main screen must not take it up again.
        preferenceManager.resetLastTripId();

        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TextView problemTextView = findViewById(R.id.problemTextView);
        Button backToHomeButton = findViewById(R.id.backToHomeButton);

        // Without a "trip_id" extra the concatenation prints "Your trip null was cancelled by the
        // driver."
        problemTextView.setText("Your trip " + getIntent().getStringExtra("trip_id") + " was cancelled by the driver.");
        Utilities.setFonts(MyApplication.openSansRegular, problemTextView, backToHomeButton);

        backToHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trip screen finished itself, so this opens a fresh main screen.
                Intent intent = new Intent(ProblemPage.this, PassengerActivity.class);
                // If a main screen is still on the stack, CLEAR_TOP removes everything above it
                // rather than stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing keeps this page off the back stack, so back cannot return to the
                // cancelled trip.
                finish();
            }
        });
    }
}
