/*
 * Shows the signed-in passenger's name, mobile number, round profile picture and saved home and
 * work addresses, and sends each tapped row to its own screen or action. onCreate calls initViews,
 * which calls setData, which calls setAddress to fill the views from preferenceManager. A tap on
 * home or work sets placeFor to 1 or 2 and then opens the place picker under one shared request
 * code. onActivityResult passes the picked coordinates to setLocation, which looks up an address
 * and stores it as home or work according to placeFor. The address rows are then rebuilt.
 */
package com.elsarix.lamjingbacab.views.AccountSettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.elsarix.lamjingbacab.Database.CabDatabase;
import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.Address.GetAddress;
import com.elsarix.lamjingbacab.other.Address.GetAddressListener;
import com.elsarix.lamjingbacab.other.Address.PlaceItem;
import com.elsarix.lamjingbacab.other.CircleTransform;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.Logout;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.utilities.ConnectionDetector;
import com.elsarix.lamjingbacab.views.AboutUs;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;
import com.elsarix.lamjingbacab.views.FavouritePlaces.FavoritePlacesActivity;
import com.elsarix.lamjingbacab.views.MyProfileActivity;
import com.squareup.picasso.Picasso;

public class AccountSettingsActivtity extends CoreActivity {

    private TextView nameTv;
    private TextView mobileTv;
    private TextView favouritePlacesTv;
    private TextView homeTv;
    private TextView workTv;
    private TextView moreSavedPlacesTv;
    private TextView accountTv;
    private TextView aboutTv;
    private TextView logoutTv;
    private ImageView profilePicIv;
    /**
     * 0 means neither row was tapped, so a picker result read while it is 0 stores nothing but
     * still refreshes the rows.
     */
    private int placeFor = 0;//would be used for knowing that which address is setting
    CabDatabase database;
    /**
     * The home and work pickers share this one code, so onActivityResult cannot tell them apart by
     * request code.
     */
    private int REQUEST_PLACE_PICKER = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings_activtity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.account_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utilities.setCustomTitleFont(context, toolbar);

        // Runs after setContentView because initViews looks up views in that layout.
        initViews();

    }

    @Override
    protected void initViews() {
        super.initViews();
        database = new CabDatabase(this);

        nameTv = findViewById(R.id.nameTv);
        mobileTv = findViewById(R.id.mobileTv);

        favouritePlacesTv = findViewById(R.id.favouritePlacesTv);
        homeTv = findViewById(R.id.homeTv);
        workTv = findViewById(R.id.workTv);
        moreSavedPlacesTv = findViewById(R.id.moreSavedPlacesTv);
        accountTv = findViewById(R.id.accountTv);
        aboutTv = findViewById(R.id.aboutTv);

        logoutTv = findViewById(R.id.logoutTv);

        profilePicIv = findViewById(R.id.profilePicIv);

        Utilities.setFonts(MyApplication.openSansRegular,nameTv, mobileTv, favouritePlacesTv, homeTv, workTv, moreSavedPlacesTv,
                accountTv, aboutTv, logoutTv);

        // onResume also calls setData, so on a first launch the views are filled twice: once here
        // and once when the activity resumes.
        setData();
    }

    private void setData() {

        nameTv.setText(preferenceManager.getUserFullName());
        mobileTv.setText(preferenceManager.getMobileNumber());

        // The stored image file name is appended to a fixed server folder. The image is cropped to
        // a circle, and the rounded avatar drawable is shown if loading fails.
        Picasso.with(context)
                .load("https://cabservice.example/backoffice/public_html/images/faces/passenger/"
                        + preferenceManager.getUserProfileImage())
                .transform(new CircleTransform())
                .error(R.drawable.ic_avatar_rounded)
                .into(profilePicIv);

        setAddress();

    }

    private void setAddress() {
        // Both places are read up front, but each one's address is only used inside its matching
        // hasHomePlace or hasWorkPlace branch.
        PlaceItem place = preferenceManager.getWork();
        PlaceItem homeAddress = preferenceManager.getHome();
        if (preferenceManager.hasHomePlace()) {
            String tempHome = getString(R.string.home)+"\n" + homeAddress.address;
            Spannable text = new SpannableString(tempHome);
            // Only the address line is shrunk to 70% size. For example, with a label of "Home" and
            // an address of "12 Main St", the text is "Home\n12 Main St", indexOf gives 5 and the
            // end is 5+10=15, so characters 5 to 14 are shrunk.
            text.setSpan(new RelativeSizeSpan(0.7f), tempHome.indexOf(homeAddress.address), homeAddress.address.length() + tempHome.indexOf(homeAddress.address), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            homeTv.setText(text);
        }else
            homeTv.setText(getString(R.string.add_home));

        if (preferenceManager.hasWorkPlace()) {
            String tempWork = getString(R.string.work)+"\n" + place.address;
            Spannable text = new SpannableString(tempWork);
            // Same span rule as the home row: only the address after the "work" label and newline
            // is drawn at 70% size.
            text.setSpan(new RelativeSizeSpan(0.7f), tempWork.indexOf(place.address), place.address.length() + tempWork.indexOf(place.address), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            workTv.setText(text);
        }else
            workTv.setText(getString(R.string.add_work));
    }
    private void setUpHomeLocationPicker() {
        // With no connection, no picker is launched and placeFor keeps its earlier value.
        if (ConnectionDetector.isConnectedOrConnecting(context)) {
            // Set before the intent is built, so it stays 1 even if Play Services throws and no
            // picker opens.
            placeFor = 1;
            try {
                PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
                Intent intent = intentBuilder.build(this);
                // Both pickers share one request code, so placeFor is the only thing that tells
                // home and work apart. If Play Services is missing or needs repair, an error is
                // shown instead.
                startActivityForResult(intent, REQUEST_PLACE_PICKER);
            } catch (GooglePlayServicesRepairableException e) {
                CustomAlertDialog.showPlayServicesError(context);
            } catch (GooglePlayServicesNotAvailableException e) {
                CustomAlertDialog.showPlayServicesError(context);
            }
        } else {
            ConnectionDetector.errorDialog(context);
        }
    }

    private void setUpWorkLocationPicker() {

        if (ConnectionDetector.isConnectedOrConnecting(context)) {
            if (ConnectionDetector.isConnectedOrConnecting(context)) {
                // Marks the coming picker result as the work address, read later in setLocation's
                // callback.
                placeFor = 2;
                try {
                    PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
                    Intent intent = intentBuilder.build(this);
                    startActivityForResult(intent, REQUEST_PLACE_PICKER);
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                    CustomAlertDialog.showPlayServicesError(context);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                    CustomAlertDialog.showPlayServicesError(context);
                }
            } else {
                ConnectionDetector.errorDialog(context);
            }
        } else {
            ConnectionDetector.errorDialog(context);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new PreferenceManager is made before setData reads the name, number, image and places
        // again for the returning screen.
        preferenceManager = new PreferenceManager(this);
        setData();
    }

    /**
     * Public with a single View parameter, the form Android needs for click handlers named in a
     * layout's android:onClick.
     */
    public void onClickHome(View view) {

        setUpHomeLocationPicker();
    }

    public void onClickWork(View view) {

        setUpWorkLocationPicker();
    }

    public void onClickViewMorePlaces(View view) {

        startActivity(new Intent(context, FavoritePlacesActivity.class));
    }

    public void onClickAccount(View view) {

        startActivity(new Intent(context, MyProfileActivity.class));
    }

    public void onClickAbout(View view) {

        startActivity(new Intent(context, AboutUs.class));
    }

    public void onClickSignOut(View view) {
        // Signing out is handed entirely to Logout, built with this activity.
        Logout.create(this).logout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful picker result is used. A cancelled picker (RESULT_CANCELED) or any
        // other request code is passed to the superclass, and nothing is saved.
        if (requestCode == REQUEST_PLACE_PICKER && resultCode == Activity.RESULT_OK) {
            Place place = PlacePicker.getPlace(this, data);
            // Only the coordinates are kept from the chosen place. The stored address text comes
            // from the lookup in setLocation.
            setLocation(place.getLatLng());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * The address comes back through a callback that hides the progress dialog. The rows are then
     * rebuilt via setAddress, as onResume does.
     */
    private void setLocation(final LatLng latLng) {
        // The progress dialog stays up until the address callback calls hideProgressD.
        showProgressD();
        // The coordinates are turned into strings by concatenating them with an empty string
        // before being passed to GetAddress.
        GetAddress getAddress = new GetAddress(this, latLng.latitude + "", latLng.longitude + "");
        getAddress.getAddress(new GetAddressListener() {
            @Override
            public void onGetAddress(String address) {
                hideProgressD();
                // placeFor picks the slot: 1 saves as home, 2 saves as work, and any other value
                // saves nothing.
                if (placeFor == 1) {
                    preferenceManager.setHome(latLng.latitude, latLng.longitude, address);
                } else if (placeFor == 2) {
                    preferenceManager.setWork(latLng.latitude, latLng.longitude, address);
                }
                setAddress();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts as back. The item still reaches the superclass, and
                // its result is returned.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
