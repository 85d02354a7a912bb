/*
 * Builds a Places-only GoogleApiClient and feeds an autocomplete adapter with a box around the
 * pickup coordinates from the "latitude" and "longitude" extras. When a suggestion is tapped, the
 * full place is fetched by its id. On success its name and address, joined by ", ", go back as
 * "place", and its coordinates as "destlatitude" and "destlongitude", with RESULT_OK; then the
 * screen finishes.
 */
package com.elsarix.lamjingbacab.views.DestinationPicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.utilities.PlaceAutocompleteAdapter;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;

/**
 * Autocompletes the typed destination around the pickup point and returns the picked place with
 * its coordinates as strings.
 */
public class DestinationPickerActivity extends CoreActivity {

    /**
     * Shared by the adapter's prediction queries and the place lookup on tap; it is connected
     * once, in initViews.
     */
    private GoogleApiClient mGoogleApiClient;
    private PlaceAutocompleteAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination_picker);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Select Destination");
        Utilities.setCustomTitleFont(this, toolbar);
        // Must come after setContentView, because initViews looks up the autocomplete field in the
        // inflated layout.
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // A missing extra defaults to 0, which centres the prediction box on 0, 0.
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longitude = getIntent().getDoubleExtra("longitude", 0);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .build();
        mGoogleApiClient.connect();

        // Predictions are biased to about 0.1 degree (some 11 km) around the pickup.
        LatLngBounds bounds = new LatLngBounds(new LatLng(latitude - 0.1, longitude - 0.1),
                new LatLng(latitude + 0.1, longitude + 0.1));
        // With a pickup at 12.97, 77.59 the box runs from 12.87, 77.49 to 13.07, 77.69.
        adapter = new PlaceAutocompleteAdapter(this, mGoogleApiClient, bounds, null);

        AutoCompleteTextView destinationAutoComplete = findViewById(R.id.destinationAutoComplete);
        destinationAutoComplete.setTypeface(MyApplication.openSansRegular);
        destinationAutoComplete.setAdapter(adapter);
        destinationAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current predictions, and only the place id is
                // read from them; name, address and coordinates come from a second lookup.
                String placeId = adapter.getItem(position).getPlaceId();
                Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId).setResultCallback(new ResultCallback<PlaceBuffer>() {
                    @Override
                    public void onResult(PlaceBuffer places) {
                        // If the lookup fails, nothing is returned and the screen stays open, so
                        // the user can pick again.
                        if (places.getStatus().isSuccess()) {
                            Place place = places.get(0);
                            Intent intent = new Intent();
                            intent.putExtra("place", place.getName() + ", " + place.getAddress());
                            // Coordinates are turned into strings by concatenation with "", so the
                            // caller has to parse them back into numbers.
                            intent.putExtra("destlatitude", "" + place.getLatLng().latitude);
                            intent.putExtra("destlongitude", "" + place.getLatLng().longitude);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        // The buffer is released on success and on failure, after the needed
                        // values have been copied into the intent.
                        places.release();
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back, which finishes without setting a result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
