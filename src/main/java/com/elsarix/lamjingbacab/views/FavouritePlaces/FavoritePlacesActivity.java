/*
 * Lets the user pick places on a map and save each one as the home location, as the work location,
 * or as a row in a local favourites list. Each of the three buttons stores a target in placeFor
 * and opens the place picker. onActivityResult passes the chosen coordinates to setLocation, which
 * looks up an address asynchronously. Depending on placeFor, the result goes to the preferences
 * and a label, or into the database and the list adapter. A long press on a list row deletes it
 * from both the database and the adapter.
 */
package com.elsarix.lamjingbacab.views.FavouritePlaces;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.elsarix.lamjingbacab.Database.CabDatabase;
import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.Address.GetAddress;
import com.elsarix.lamjingbacab.other.Address.GetAddressListener;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.CustomProgressDialog;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.utilities.ConnectionDetector;
import com.elsarix.lamjingbacab.utilities.Constants;
import com.elsarix.lamjingbacab.utilities.FavoritePlaceAdapter;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;

import java.util.List;

public class FavoritePlacesActivity extends CoreActivity {
    private Button addPlace;
    int currentApiVersion;
    CabDatabase database;
    ListView favoriteList;
    FavoritePlaceAdapter favoritePlaceAdapter;
    TextView homeTextView;
    private String latitude;
    private String longitude;
    private String placeName;
    private CustomProgressDialog progressDialog;
    /**
     * Request code checked in onActivityResult; all three buttons share it, so only placeFor tells
     * the targets apart.
     */
    private int REQUEST_PLACE_PICKER = 1;
    // Target of the picked place: 0 = favourite list, 1 = home, 2 = work
    int placeFor = 0;
    TextView workTextView;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.favorite_places);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utilities.setCustomTitleFont(this, toolbar);
        this.progressDialog = new CustomProgressDialog(this, (CoordinatorLayout) findViewById(R.id.rootView));
        this.currentApiVersion = Build.VERSION.SDK_INT;
        this.homeTextView = (TextView) findViewById(R.id.textViewHome);
        this.workTextView = (TextView) findViewById(R.id.text_view_work);
        this.database = new CabDatabase(this);
        this.addPlace = (Button) findViewById(R.id.add_favorite_place_button);
        this.addPlace.setTypeface(MyApplication.openSansLight);
        this.homeTextView.setTypeface(MyApplication.openSansRegular);
        this.workTextView.setTypeface(MyApplication.openSansRegular);
        // An empty stored home name shows the prompt string instead of an address.
        if (this.preferenceManager.getHomeName().length() == 0 || this.preferenceManager.getHomeName().equals("")) {
            this.homeTextView.setText(getString(R.string.set_your_home));
        } else {
            this.homeTextView.setText(this.preferenceManager.getHomeName());
        }
        if (this.preferenceManager.getWorkName().length() == 0 || this.preferenceManager.getWorkName().equals("")) {
            this.workTextView.setText(R.string.set_your_work_place);
        } else {
            this.workTextView.setText(this.preferenceManager.getWorkName());
        }
        this.favoriteList = (ListView) findViewById(R.id.list_favorite_places);
        this.favoritePlaceAdapter = new FavoritePlaceAdapter(this, R.layout.favorite_places_list_adapter);
        this.favoriteList.setAdapter(this.favoritePlaceAdapter);
        // Loaded once here; later changes reach the adapter only through insertPlaceToDatabase or
        // the long-press handler.
        List favouritePlaces = this.database.getFavouritePlaces();
        Constants.makeLog("Count : " + favouritePlaces.size());
        // With no rows, only the alert is shown and no long-press listener is attached; it is
        // attached after the first successful pick.
        if (favouritePlaces.size() == 0) {
            showAlert(getResources().getString(R.string.no_favorites_items), getResources().getString(R.string.no_favorites_msg));
        } else {
            this.favoritePlaceAdapter.setDataList(favouritePlaces);
            setLongPressListener();
        }
        this.addPlace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reset before the connectivity check so an earlier home or work choice is not
                // reused when a list place is added.
                FavoritePlacesActivity.this.placeFor = 0;
                if (ConnectionDetector.isConnectedOrConnecting(FavoritePlacesActivity.this)) {
                    try {
                        // Both Play Services exceptions end the same way, in an error dialog, with
                        // no picker opened.
                        FavoritePlacesActivity.this.startActivityForResult(new PlacePicker.IntentBuilder().build(FavoritePlacesActivity.this), FavoritePlacesActivity.this.REQUEST_PLACE_PICKER);
                        return;
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                        CustomAlertDialog.showPlayServicesError(FavoritePlacesActivity.this);
                        return;
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                        CustomAlertDialog.showPlayServicesError(FavoritePlacesActivity.this);
                        return;
                    }
                }
                // Reached only when there is no connection, because every branch above returns.
                ConnectionDetector.errorDialog(FavoritePlacesActivity.this);
            }
        });
        this.homeTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (ConnectionDetector.isConnectedOrConnecting(FavoritePlacesActivity.this)) {
                    // Set only when online; offline the old value stays, which does no harm
                    // because no picker is launched.
                    FavoritePlacesActivity.this.placeFor = 1;
                    try {
                        FavoritePlacesActivity.this.startActivityForResult(new PlacePicker.IntentBuilder().build(FavoritePlacesActivity.this), FavoritePlacesActivity.this.REQUEST_PLACE_PICKER);
                        return;
                    } catch (GooglePlayServicesRepairableException e) {
                        CustomAlertDialog.showPlayServicesError(FavoritePlacesActivity.this);
                        return;
                    } catch (GooglePlayServicesNotAvailableException e) {
                        CustomAlertDialog.showPlayServicesError(FavoritePlacesActivity.this);
                        return;
                    }
                }
                ConnectionDetector.errorDialog(FavoritePlacesActivity.this);
            }
        });
        this.workTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (ConnectionDetector.isConnectedOrConnecting(FavoritePlacesActivity.this)) {
                    FavoritePlacesActivity.this.placeFor = 2;
                    try {
                        FavoritePlacesActivity.this.startActivityForResult(new PlacePicker.IntentBuilder().build(FavoritePlacesActivity.this), FavoritePlacesActivity.this.REQUEST_PLACE_PICKER);
                        return;
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                        CustomAlertDialog.showPlayServicesError(FavoritePlacesActivity.this);
                        return;
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                        CustomAlertDialog.showPlayServicesError(FavoritePlacesActivity.this);
                        return;
                    }
                }
                ConnectionDetector.errorDialog(FavoritePlacesActivity.this);
            }
        });
    }

    /**
     * Each call shows the hint toast again and replaces any earlier listener on the list.
     */
    private void setLongPressListener() {
        Toast.makeText(getApplicationContext(), "Long press on place to remove place", Toast.LENGTH_SHORT).show();
        this.favoriteList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The stored id is read from the item at this position before the adapter removal;
                // after removal the position could point to another row or to none.
                FavoritePlacesActivity.this.database.deleteFavouritePlace(FavoritePlacesActivity.this.favoritePlaceAdapter.getItem(position).getId());
                FavoritePlacesActivity.this.favoritePlaceAdapter.remove(position);
                Toast.makeText(FavoritePlacesActivity.this, FavoritePlacesActivity.this.getResources().getString(R.string.remove_favr), Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so a normal item click does not also
                // fire.
                return true;
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow goes through onBackPressed so that the progress-dialog guard applies to it
        // too.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void onBackPressed() {
        // Back does nothing while an address lookup's progress dialog is showing, so the user
        // cannot leave mid-lookup.
        if (!this.progressDialog.isShowing()) {
            super.onBackPressed();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled picker falls through to super and changes nothing.
        if (requestCode == this.REQUEST_PLACE_PICKER && resultCode == RESULT_OK) {
            // Runs for every successful pick, including home and work, so the long-press hint
            // toast also appears then.
            setLocation(PlacePicker.getPlace(this, intent).getLatLng());
            setLongPressListener();
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void setLocation(final LatLng latLng) {
        this.progressDialog.show();
        // Coordinates are turned into strings by concatenation, e.g. (12.5, 77.25) becomes "12.5"
        // and "77.25"; the dialog shown above is hidden only when the callback runs.
        new GetAddress(this, latLng.latitude + "", latLng.longitude + "").getAddress(new GetAddressListener() {
            public void onGetAddress(String address) {
                FavoritePlacesActivity.this.progressDialog.hide();
                // 1 updates the home preference and label, 2 updates work, and any other value
                // adds a favourites row.
                if (FavoritePlacesActivity.this.placeFor == 1) {
                    FavoritePlacesActivity.this.preferenceManager.setHome(latLng.latitude, latLng.longitude, address);
                    FavoritePlacesActivity.this.homeTextView.setText(address);
                } else if (FavoritePlacesActivity.this.placeFor == 2) {
                    FavoritePlacesActivity.this.preferenceManager.setWork(latLng.latitude, latLng.longitude, address);
                    FavoritePlacesActivity.this.workTextView.setText(address);
                } else {
                    // The three-argument constructor leaves the id at 0.
                    FavoritePlacesActivity.this.insertPlaceToDatabase(new FavouritePlaceItem(address, latLng.latitude, latLng.longitude));
                }
            }
        });
    }

    private void insertPlaceToDatabase(FavouritePlaceItem favouritePlaceItem) {
        this.database.insertFavouritePlace(favouritePlaceItem);
        // Refilled from the database instead of appending the new item, whose id is still 0,
        // because the long-press handler deletes by id.
        this.favoritePlaceAdapter.setDataList(this.database.getFavouritePlaces());
    }

    public void showAlert(String title, String message) {
        // Skips building the dialog once the activity is finishing.
        if (!isFinishing()) {
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
            customAlertDialog.setTitle(title);
            customAlertDialog.setMessage(message);
            customAlertDialog.setOkButton(getString(R.string.ok), null);
        }
    }
}
