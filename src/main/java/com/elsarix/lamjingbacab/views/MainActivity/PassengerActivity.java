/*
 * Runs the passenger's main map screen. It finds the user's position, lets them pick a pickup
 * point and a destination, shows nearby cabs refreshed every 15 seconds, gets a quote and hands
 * off to the requesting screen. Once a driver accepts, it follows that driver by polling every 3
 * seconds until the trip is completed or cancelled. sourceLocation and destLatitude/destLongitude
 * gate booking and quoting, tripID and driverDetail hold the active trip, and onRide switches the
 * screen from booking mode to ride mode. Map work depends on onMapReady having run, because map
 * and mGoogleApiClient are assigned there; a stored trip id or a pushed broadcast can resume
 * tracking.
 */
package com.elsarix.lamjingbacab.views.MainActivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.other.Address.GetAddress;
import com.elsarix.lamjingbacab.other.Address.GetAddressListener;
import com.elsarix.lamjingbacab.other.CircleTransform;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.utilities.ConnectionDetector;
import com.elsarix.lamjingbacab.utilities.Constants;
import com.elsarix.lamjingbacab.utilities.GPSTracker;
import com.elsarix.lamjingbacab.utilities.JsonParser;
import com.elsarix.lamjingbacab.views.AboutUs;
import com.elsarix.lamjingbacab.views.AccountSettings.AccountSettingsActivtity;
import com.elsarix.lamjingbacab.views.AddEmeContact.AddEmergencyContactActivity;
import com.elsarix.lamjingbacab.views.AddMoney.AddMoneyActivity;
import com.elsarix.lamjingbacab.views.BookTripActivity;
import com.elsarix.lamjingbacab.views.BookedRides.BookedRides;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;
import com.elsarix.lamjingbacab.views.DestinationPicker.DestinationPickerActivity;
import com.elsarix.lamjingbacab.views.FavouritePlaces.FavoritePlacesActivity;
import com.elsarix.lamjingbacab.views.GetQuote.QuoteActivity;
import com.elsarix.lamjingbacab.views.MyDocumentsActivity;
import com.elsarix.lamjingbacab.views.MyProfileActivity;
import com.elsarix.lamjingbacab.views.NavigationDrawer.NavigationFragment;
import com.elsarix.lamjingbacab.views.NavigationDrawer.NavigationItemClickListener;
import com.elsarix.lamjingbacab.views.Notifications.NotificationActivity;
import com.elsarix.lamjingbacab.views.ProblemPage;
import com.elsarix.lamjingbacab.views.ReferFriends.ReferFriendActivity;
import com.elsarix.lamjingbacab.views.RideCompleted.RideCompleteActivity;
import com.elsarix.lamjingbacab.views.RideCompleted.RideDetail;
import com.elsarix.lamjingbacab.views.RideHistory.RideHistoryActivity;
import com.elsarix.lamjingbacab.views.RideRequest.RequestingActivity;
import com.elsarix.lamjingbacab.views.SplashAndLoginSignup.LoginSignupActivity;
import com.elsarix.lamjingbacab.views.ViewDriverDocument;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for view clicks, map readiness, API client connection events,
 * drawer item clicks and fused location updates, so those callbacks all land on the methods below
 * and share the fields directly.
 */
public class PassengerActivity extends CoreActivity implements View.OnClickListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, NavigationItemClickListener, LocationListener {

    /**
     * Request codes 101 to 105 let onActivityResult tell apart results from the requesting screen,
     * the Play services error dialog, the place picker, the destination picker and the quote
     * screen, so they must stay distinct from each other.
     */
    private final int REQ_REQUESTING_WINDOW = 101;
    private Animation slideUpAnimation, slideDownAnimation;

    private final int PLAY_SERVICES_RESOLUTION_REQUEST = 102;
    private int REQUEST_PLACE_PICKER = 103;
    private int REQUEST_DESTINATION_PICKER = 104;
    private int QUOTE_ACTIVITY = 105;
    /**
     * Keeps the driver poll loop in trackDriver running. trackDriver sets it true; cancelling, a
     * completed or cancelled trip, and onDestroy set it false so the loop ends after its current
     * pass.
     */
    private boolean trackDriverBoolean = true;
    /**
     * The most recently started poll thread. A loop whose own thread is no longer this one stops,
     * so calling trackDriver again replaces the old poller instead of adding a second one.
     */
    private Thread trackDriverThread;
    /**
     * Makes the WAITING branch of the poll handler show the arrival text and notification only
     * once. Nothing in this class resets it.
     */
    private boolean isDriverArrived = false;
    private DrawerLayout drawer;
    private GoogleMap map;
    private Marker sourceLocationMarker;
    private TextView selectDestinationTextView;
    private Button quoteButton;
    private View driverDetailContainer;
    private TextView errorMessageTextView;
    private TextView selectPickup;

    LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    private GPSTracker gpsTracker;
    private TextView driverNameTextView, driverCabNoTextView;
    private RatingBar driverRating;
    Button viewDriverDocument;
    private View callButton;
    private ImageView driverPhoto;
    private TextView topText;
    private TextView bookTipsText;
    FloatingActionButton bookNowFab;
    View bookTripContainer;
    Button cancelTrip;
    TextView timeRemaining;
    private LinearLayout tripCancelLinearLayout;
    private CountDownTimer cancelTimer;
    private TextView distanceTravelled;
    private View distanceContainer;
    private ImageView compass;
    private Marker activeDestination;
    private Marker driverMarker;
    float bearing;
    LatLng previousLocation, currentDriverLocation;
    private Marker myMarker;
    NavigationFragment navFragment;
    Timer timerFindNearByCabs;
    /**
     * Markers for nearby cabs. Each refresh removes them from the map and empties the list before
     * adding new ones.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Lets a run of failed track requests raise one network alert. The first successful response
     * sets it back to true, so the next failure alerts again.
     */
    boolean trackDriverErrorMessage = true;
    /**
     * True while a driver is assigned. It keeps the FAB hidden in the bottom-sheet callback,
     * blocks drawer navigation, sends the task to the background on Back and suppresses the no-cab
     * banner.
     */
    boolean onRide = false;
    /**
     * The latest fused-provider fix, compared by accuracy with the GPSTracker fix in
     * getMyLocation.
     */
    Location locationFromUpdate = null;
    private BottomSheetBehavior mapTypeBottomSheetBehavior;
    private ImageView satliteIV;
    private ImageView defaultIV;
    private TextView satliteTV;
    private TextView defaultTV;
    /**
     * Destination coordinates are kept as the strings returned by the destination picker and sent
     * on unchanged. tripID is non-null only while a trip is being tracked, which the push receiver
     * checks before resuming one.
     */
    private String destLatitude, destLongitude, tripID;
    /**
     * The pickup point sent with quotes, bookings and nearby-cab queries. It follows device
     * location until a place is picked, because the location paths only overwrite it while
     * sourceLocationMarker is null.
     */
    private LatLng sourceLocation;
    private Marker pickupMarker;
    private DriverDetail driverDetail;
    /**
     * Set once the poll reports RUNNING. It gates the one-time start actions and the
     * travelled-distance display in updateDriverLocation.
     */
    private boolean isJourneyStarted = false;
    /**
     * Set in onPause and cleared in onResume, so the nearby-cab timer skips its refresh while the
     * screen is not in front.
     */
    private Boolean isActivityInBackground = false;
    private ImageView emecontacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // Marks the app as open; onDestroy sets it back to false.
        Constants.IsAppOpen = true;
        // initViews assigns navFragment and every view field, so it must run before the drawer
        // sizing below reads navFragment.
        initViews();
        ViewGroup.LayoutParams layoutParams = navFragment.getView().getLayoutParams();
        layoutParams.width = getDrawerWidth();
        navFragment.getView().setLayoutParams(layoutParams);
        // Passes the activity itself, which also implements NavigationItemClickListener.
        navFragment.initializeDrawer(drawer, toolbar, this);
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        // The map arrives later in onMapReady. Until then map is null, so any code that touches it
        // relies on that callback having run first.
        mapFragment.getMapAsync(this);
        // The same two animation objects are reused for the driver panel and the error banner.
        slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        selectPickup.setText(getString(R.string.select_pick_up_location));

        // The receiver listens for this exact action string sent by the push handler, and it is
        // unregistered in onDestroy. It is not exported, so only this app can hand it a trip.
        ContextCompat.registerReceiver(this, realTimeDataReceiver, new IntentFilter("gcm_recieved_intenet.?."), ContextCompat.RECEIVER_NOT_EXPORTED);
        checkPlayServices();
    }

    /**
     * Reports whether Play services can be used. For a user-fixable problem it shows the library's
     * error dialog under request code 102; any result other than SUCCESS returns false, whether or
     * not a dialog was shown.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        isActivityInBackground = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isActivityInBackground = false;
        super.onResume();
    }

    /**
     * Takes a View so it has the usual click-handler shape. onClickBookNow calls it with null, and
     * the argument is not read.
     */
    public void onClickCloseBookLayout(View v) {
        bookNowFab.setVisibility(View.VISIBLE);
        bookTripContainer.setVisibility(View.GONE);
    }

    /**
     * Binds the views, sets fonts and listeners, and starts with the driver panel, the booking
     * panel and the distance panel hidden. The map-type sheet gets a peek height of 0, so when
     * collapsed it shows nothing until the map-type icon expands it.
     */
    @Override
    protected void initViews() {
        super.initViews();
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        quoteButton = (Button) findViewById(R.id.quoteButton);
        selectDestinationTextView = (TextView) findViewById(R.id.selectDestination);
        driverDetailContainer = findViewById(R.id.driverLayout);
        errorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);
        selectPickup = (TextView) findViewById(R.id.select_location);
        driverNameTextView = (TextView) findViewById(R.id.textViewDriverName);
        driverCabNoTextView = (TextView) findViewById(R.id.textViewCabNumber);
        driverRating = (RatingBar) findViewById(R.id.driverRatingBar);
        viewDriverDocument = (Button) findViewById(R.id.view_driver_document);
        callButton = findViewById(R.id.callDriverButton);
        driverPhoto = (ImageView) findViewById(R.id.driverPhoto);
        topText = (TextView) findViewById(R.id.top_text_driver);
        bookTipsText = (TextView) findViewById(R.id.book_tips_now);
        timeRemaining = (TextView) findViewById(R.id.time_remain_to_cancel);
        cancelTrip = (Button) findViewById(R.id.cancel_trip_button);
        tripCancelLinearLayout = (LinearLayout) findViewById(R.id.cancel_trip_layout);
        compass = (ImageView) findViewById(R.id.compassImageView);
        bookNowFab = (FloatingActionButton) findViewById(R.id.fab);
        bookTripContainer = findViewById(R.id.bookTripContainer);
        distanceTravelled = (TextView) findViewById(R.id.distanceTravelled);
        distanceContainer = findViewById(R.id.distanceContainer);
        TextView goButton = findViewById(R.id.goButtonTv);
        navFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentNavDrawer);
        driverDetailContainer.setVisibility(View.GONE);
        bookTripContainer.setVisibility(View.GONE);
        distanceContainer.setVisibility(View.GONE);
        goButton.setOnClickListener(onClickBookNow);
        distanceTravelled.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Acme-Regular.ttf"));
        defaultIV = findViewById(R.id.defaultIV);
        satliteIV = findViewById(R.id.satliteIV);
        emecontacts = findViewById(R.id.emecontacts);
        // Sharing asks for confirmation first. With no enabled contacts the user is sent to add
        // one; otherwise the current tripID goes to sendSMS. A JSONException from reading the
        // contacts is only printed.
        emecontacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CustomAlertDialog customAlertDialog = new CustomAlertDialog(PassengerActivity.this);
                customAlertDialog.setMessage("Are you sure want to share your trip details with your emergency contacts ?");
                customAlertDialog.setCancelButton(getString(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customAlertDialog.dismiss();
                    }
                });
                customAlertDialog.setOkButton(getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (preferenceManager.getEnabledContacts().length() == 0) {
                                CustomAlertDialog dialog = new CustomAlertDialog(PassengerActivity.this);
                                dialog.setMessage("Please select at least one emergency contact");
                                dialog.setOkButton(getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(PassengerActivity.this, AddEmergencyContactActivity.class);
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                sendSMS(tripID);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        defaultTV = findViewById(R.id.defaultTV);
        satliteTV = findViewById(R.id.sateliteTV);
        quoteButton.setTypeface(MyApplication.openSansLight);
        selectDestinationTextView.setTypeface(MyApplication.openSansRegular);
        errorMessageTextView.setTypeface(MyApplication.openSansRegular);
        selectPickup.setTypeface(MyApplication.openSansRegular);
        driverNameTextView.setTypeface(MyApplication.openSansRegular);
        driverCabNoTextView.setTypeface(MyApplication.openSansLight);
        topText.setTypeface(MyApplication.openSansSemiBold);
        bookTipsText.setTypeface(MyApplication.openSansLight);
        timeRemaining.setTypeface(MyApplication.openSansRegular);
        cancelTrip.setTypeface(MyApplication.openSansLight);
        bookNowFab.setOnClickListener(onClickBookFab);
        viewDriverDocument.setOnClickListener(onClickViewDriverDocs);
        callButton.setOnClickListener(onClickCall);
        quoteButton.setOnClickListener(this);
        selectDestinationTextView.setOnClickListener(this);
        cancelTrip.setOnClickListener(this);
        selectPickup.setOnClickListener(onClickSelectPickup);
        compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToCurrentLocation();
            }
        });
        distanceContainer.setVisibility(View.GONE);

        mapTypeBottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.MapTypeBottomSheetBehaviour));
        mapTypeBottomSheetBehavior.setPeekHeight(0);
        mapTypeBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        satliteIV.setOnClickListener(onSelectMapType);
        defaultIV.setOnClickListener(onSelectMapType);
        ImageView mapTypeIV = findViewById(R.id.mapTypeIV);
        mapTypeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapTypeBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        ImageView close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapTypeBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        mapTypeBottomSheetBehavior.setBottomSheetCallback(mBottomSheetCallback);
    }

    /**
     * Sends the trip id and every enabled contact number in one POST. Numbers go under 1-based
     * keys because pos is incremented before use: two contacts give number1 and number2. Both the
     * success and the failure response show the server's message, and a network error shows the
     * error text.
     */
    private void sendSMS(String tripid) throws JSONException {
        showProgressD();
        Map<String, String> params = new HashMap<>();
        params.put("userid", preferenceManager.getUserId());
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("tripid", tripid);
        int pos = 0;
        JSONArray EnableArray = new JSONArray();
        EnableArray = preferenceManager.getEnabledContacts();
        if (preferenceManager.getEnabledContacts().length() > 0) {
            for (int i = 0; i < EnableArray.length(); i++) {
                pos++;
                JSONObject jsonObject = EnableArray.getJSONObject(i);
                params.put("number" + pos, jsonObject.getString("number"));
            }
        }
        VolleyRequest volleyRequest = new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/send_emergency_sms", params);
        volleyRequest.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) throws JSONException {
                hideProgressD();
                if (response.getBoolean("status")) {
                    showSimpleAlert(response.getString("message"));
                } else {
                    showSimpleAlert(response.getString("message"));
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                showSimpleAlert(error);
            }
        });
    }

    /**
     * While onRide is true the FAB stays hidden whatever state the map-type sheet reaches.
     * Otherwise expanding the sheet hides the FAB and collapsing it shows the FAB again.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (onRide) {
                bookNowFab.setVisibility(View.GONE);
                return;
            }
            switch (newState) {
                case BottomSheetBehavior.STATE_HIDDEN:
                    break;
                case BottomSheetBehavior.STATE_EXPANDED: {
                    bookNowFab.setVisibility(View.GONE);
                }
                break;
                case BottomSheetBehavior.STATE_COLLAPSED: {
                    bookNowFab.setVisibility(View.VISIBLE);
                }
                break;
                case BottomSheetBehavior.STATE_DRAGGING:
                    break;
                case BottomSheetBehavior.STATE_SETTLING:
                    break;
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };
    /**
     * The satellite image selects the hybrid map type and any other view selects the normal type,
     * and the highlight moves to the chosen option. Collapsing the sheet afterwards also brings
     * the FAB back through the sheet callback when not on a ride.
     */
    private View.OnClickListener onSelectMapType = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.satliteIV) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                satliteIV.setBackgroundResource(R.drawable.bg_map_type_select);
                defaultIV.setBackgroundResource(R.drawable.bg_map_unselection);
                satliteTV.setTextColor(ContextCompat.getColor(context, R.color.map_selection_color));
                defaultTV.setTextColor(ContextCompat.getColor(context, R.color.map_unselection_color));
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                defaultIV.setBackgroundResource(R.drawable.bg_map_type_select);
                satliteIV.setBackgroundResource(R.drawable.bg_map_unselection);
                defaultTV.setTextColor(ContextCompat.getColor(context, R.color.map_selection_color));
                satliteTV.setTextColor(ContextCompat.getColor(context, R.color.map_unselection_color));
            }
            mapTypeBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    };
    /**
     * Opens the Play services place picker only when a connection is up. Its result comes back to
     * onActivityResult under REQUEST_PLACE_PICKER. Either Play services exception leads to the
     * same error dialog.
     */
    private View.OnClickListener onClickSelectPickup = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (ConnectionDetector.isConnectedOrConnecting(PassengerActivity.this)) {
                    Intent intent = new PlacePicker.IntentBuilder().build(PassengerActivity.this);
                    startActivityForResult(intent, REQUEST_PLACE_PICKER);
                } else {
                    ConnectionDetector.errorDialog(PassengerActivity.this);
                }
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
                CustomAlertDialog.showPlayServicesError(PassengerActivity.this);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
                CustomAlertDialog.showPlayServicesError(PassengerActivity.this);
            }
        }
    };
    private View.OnClickListener onClickViewDriverDocs = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PassengerActivity.this, ViewDriverDocument.class);
            startActivity(intent);
        }
    };

    /**
     * broadcast receiver to receive notification
     */
    BroadcastReceiver realTimeDataReceiver = new BroadcastReceiver() {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {

            String msgType = intent.getStringExtra("msg_type");
            if (msgType.equalsIgnoreCase("future_trip_begin")) {
                // Trip started, need to show live trip action
                String TRIP_ID = intent.getStringExtra("trip_id");
                if (tripID == null) {
                    preferenceManager.setLastTripId(TRIP_ID);
                    _getLastRideDetails(TRIP_ID);
                }

            }

        }
    };

    /**
     * Closes the booking panel first and then checks the pickup before the destination, so a
     * missing pickup is reported even when both are missing. The pickup coordinates are sent as
     * strings, as are the destination ones, along with both on-screen labels.
     */
    private View.OnClickListener onClickBookNow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickCloseBookLayout(null);
            if (sourceLocation != null) {
                if (destLatitude != null && destLongitude != null) {
                    Intent intent = new Intent(PassengerActivity.this, BookTripActivity.class);
                    intent.putExtra("source_latitude", "" + sourceLocation.latitude);
                    intent.putExtra("source_longitude", "" + sourceLocation.longitude);
                    intent.putExtra("dest_latitude", destLatitude);
                    intent.putExtra("dest_longitude", destLongitude);
                    intent.putExtra("source", selectPickup.getText().toString());
                    intent.putExtra("dest", selectDestinationTextView.getText().toString());
                    startActivity(intent);
                } else {
                    showSimpleAlert(getString(R.string.please_select_destination));
                }
            } else {
                showSimpleAlert(getString(R.string.please_select_location));
            }
        }
    };
    /**
     * INVISIBLE hides the FAB but keeps its layout space while the booking panel is open.
     */
    private View.OnClickListener onClickBookFab = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bookNowFab.setVisibility(View.INVISIBLE);
            bookTripContainer.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Calls the driver directly with ACTION_CALL, which needs the CALL_PHONE permission. Without
     * it only a toast is shown and no permission is requested. A missing driver or an empty number
     * falls through to the calling-error toast.
     */
    private View.OnClickListener onClickCall = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (driverDetail != null) {
                String mobile = driverDetail.getMobileNumber();
                if (mobile.length() != 0) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + mobile));
                    if (ActivityCompat.checkSelfPermission(PassengerActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(PassengerActivity.this, "Please grant calling permission to " + getString(R.string.app_name), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    startActivity(intent);
                    return;
                }
            }
            Toast.makeText(PassengerActivity.this, getString(R.string.calling_error), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * The drawer is the screen width minus 56dp, capped at 320dp. On a 360dp-wide screen that is
     * 304dp; on a 600dp screen the result is 544dp, so the 320dp cap applies. The pixel value is
     * truncated to an int.
     */
    private int getDrawerWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float maxWidth = Utilities.convertDpToPixel(320, this);

        float dimenWidth = size.x - Utilities.convertDpToPixel(56, this);

        if (dimenWidth > maxWidth) {
            return (int) maxWidth;
        } else {
            return (int) dimenWidth;
        }
    }

    /**
     * Does nothing if a timer already exists, so repeated calls do not stack timers. The first
     * refresh comes after 500 ms and then every 15 s. TimerTask runs on the timer's thread, so the
     * request is posted to the UI thread, and ticks are skipped while the activity is in the
     * background.
     */
    private void initialiseFindNearbyCabsTimer() {

        if (timerFindNearByCabs != null)
            return;
        timerFindNearByCabs = new Timer();
        timerFindNearByCabs.schedule(new TimerTask() {
            @Override
            public void run() {

                if (!isActivityInBackground) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _findNearByCabs();
                        }
                    });
                }
            }
        }, 500, 15000);
    }

    /**
     * Setting the field to null lets initialiseFindNearbyCabsTimer create a new timer later.
     */
    private void cancelFindNearByCabsTimer() {

        if (timerFindNearByCabs != null) {
            timerFindNearByCabs.cancel();
            timerFindNearByCabs = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A quote needs a pickup, then a destination, then a connection, checked in that order
            // with a different message for each.
            case R.id.quoteButton:
                if (sourceLocation != null) {
                    if (destLatitude != null && destLongitude != null) {
                        if (ConnectionDetector.isConnectedOrConnecting(this)) {
                            _getQuote();
                        } else {
                            ConnectionDetector.errorDialog(this);
                        }
                    } else {
                        showSimpleAlert(getString(R.string.please_select_destination));
                    }
                } else {
                    showSimpleAlert(getString(R.string.please_select_location));
                }
                break;
            // The destination picker receives the pickup as doubles, and its result arrives under
            // REQUEST_DESTINATION_PICKER.
            case R.id.selectDestination:
                if (ConnectionDetector.isConnectedOrConnecting(this)) {
                    if (sourceLocation != null) {
                        Intent intent = new Intent(this, DestinationPickerActivity.class);
                        intent.putExtra("latitude", sourceLocation.latitude);
                        intent.putExtra("longitude", sourceLocation.longitude);
                        startActivityForResult(intent, REQUEST_DESTINATION_PICKER);
                    } else {
                        CustomAlertDialog dialog = new CustomAlertDialog(this);
                        dialog.setMessage(getString(R.string.please_select_location));
                        dialog.setCancelable(true);
                        dialog.setOkButton(getString(R.string.ok), null);
                    }
                } else {
                    ConnectionDetector.errorDialog(this);
                }
                break;
            // Cancelling asks for confirmation only when online; when offline the error dialog
            // appears instead and nothing is sent.
            case R.id.cancel_trip_button:
                if (ConnectionDetector.isConnectedOrConnecting(this)) {
                    final CustomAlertDialog alertDialog = new CustomAlertDialog(this);
                    alertDialog.setMessage(getString(R.string.cancel_trip_sure));
                    alertDialog.setCancelable(true);
                    alertDialog.setCancelButton(getString(R.string.no), null);
                    alertDialog.setOkButton(getString(R.string.yes), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            // The poll flag is cleared before the cancel request, so tracking
                            // stops while it is sent. A refused or failed cancel restarts it.
                            trackDriverBoolean = false;
                            _cancelTrip();
                        }
                    });
                } else {
                    ConnectionDetector.errorDialog(this);
                }
                break;
        }
    }

    /**
     * Callers check that the pickup and destination are set. A successful response is passed whole
     * to QuoteActivity together with its polyline, and that screen's result returns under
     * QUOTE_ACTIVITY carrying the new trip id.
     */
    private void _getQuote() {
        showProgressD();
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("userid", preferenceManager.getUserId());
        params.put("from_latitude", "" + sourceLocation.latitude);
        params.put("from_longitude", "" + sourceLocation.longitude);
        if (destLatitude != null && destLongitude != null) {
            params.put("to_latitude", "" + destLatitude);
            params.put("to_longitude", "" + destLongitude);
        }
        VolleyRequest volleyRequest = new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/getquote", params);
        volleyRequest.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) throws JSONException {
                hideProgressD();
                if (response.getBoolean("status")) {
                    Intent intent = new Intent(PassengerActivity.this, QuoteActivity.class);
                    intent.putExtra("fromLatitude", "" + sourceLocation.latitude);
                    intent.putExtra("fromLongitude", "" + sourceLocation.longitude);
                    if (destLatitude != null && destLongitude != null) {
                        intent.putExtra("toLatitude", "" + destLatitude);
                        intent.putExtra("toLongitude", "" + destLongitude);
                    }
                    intent.putExtra("response", response.toString());
                    intent.putExtra("encoded_polyline", response.getString("polyline"));
                    startActivityForResult(intent, QUOTE_ACTIVITY);
                } else {
                    showSimpleAlert(response.getString("message"));
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                showSimpleAlert(getString(R.string.network_error));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pickup text is the place name joined to its address with ", ". If either is null, the
        // label is filled by reverse geocoding instead.
        if (requestCode == REQUEST_PLACE_PICKER && resultCode == RESULT_OK) {
            Place place = PlacePicker.getPlace(this, data);
            CharSequence placename = place.getName();
            CharSequence address = place.getAddress();

            if (placename != null && address != null) {
                String finalAddress = placename.toString() + ", " + address.toString();
                Constants.makeLog("pickuplocation" + finalAddress);
                selectPickup.setText(finalAddress);
            } else {
                setLocationName(place.getLatLng());
            }
            // A picked place becomes the pickup and the camera moves to it at zoom 15. Cabs are
            // refreshed right away rather than on the next timer tick.
            final LatLng latLng = place.getLatLng();

            sourceLocation = latLng;
            map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            map.animateCamera(CameraUpdateFactory.zoomTo(15));


            // A non-null sourceLocationMarker stops onLocationChanged and moveToCurrentLocation
            // from replacing the picked pickup. Later picks move the existing green marker instead
            // of adding another.
            if (sourceLocationMarker != null)
                sourceLocationMarker.setPosition(latLng);
            else
                sourceLocationMarker = map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                        .title(getString(R.string.pick_me_up_here)));
            if (ConnectionDetector.isConnectedOrConnecting(this)) {
                _findNearByCabs();
            } else {
                ConnectionDetector.errorDialog(this);
            }
        } else if (requestCode == REQUEST_DESTINATION_PICKER && resultCode == RESULT_OK) {
            selectDestinationTextView.setText(data.getStringExtra("place"));
            destLatitude = data.getStringExtra("destlatitude");
            destLongitude = data.getStringExtra("destlongitude");

        } else if (requestCode == QUOTE_ACTIVITY && resultCode == RESULT_OK) {
            // The trip id is stored before the requesting screen opens, so checkForIncompleteTrip
            // can resume it after a restart. Cab polling stops while a driver is being requested.
            String trip_id = data.getStringExtra("tripid");
            preferenceManager.setLastTripId(trip_id);
            Intent intent = new Intent(this, RequestingActivity.class);
            intent.putExtra("trip_id", trip_id);
            startActivityForResult(intent, REQ_REQUESTING_WINDOW);
            cancelFindNearByCabsTimer();
        } else if (requestCode == REQ_REQUESTING_WINDOW) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.hasExtra("driver_details")) {
                        try {
                            driverDetail = new DriverDetail(data.getStringExtra("driver_details"));
                            tripID = data.getStringExtra("trip_id");
                            driverAcceptedExecutions();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (data != null)
                    if (data.hasExtra("message")) {
                        CustomAlertDialog dialog = new CustomAlertDialog(this);
                        dialog.setMessage(data.getStringExtra("message"));
                        dialog.setOkButton(getString(R.string.ok), null);
                    }
                cancelRequestExecution();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The user's marker field is nulled so the next location update draws it again. map.clear
     * removes every marker from the map, including ones other fields still reference.
     */
    private void clearMap() {
        if (myMarker != null) {
            myMarker.remove();
            myMarker = null;
        }
        map.clear();
    }

    /**
     * Switches to ride mode: clears the map, stores the driver JSON, hides the booking controls
     * and shows the driver panel with a cancel window. The pickup marker is rebuilt from the
     * stored pickup only if one exists. Polling starts last, after the driver data is on screen.
     */
    private void driverAcceptedExecutions() {
        onRide = true;
        clearMap();
        String driverJson = driverDetail.toString();
        if (driverJson != null)
            preferenceManager.setLastDriverData(driverJson);

        setPlacePickerVisibility(View.GONE);
        bookNowFab.setVisibility(View.GONE);
        selectPickup.setVisibility(View.GONE);
        quoteButton.setVisibility(View.GONE);
        driverDetailContainer.setVisibility(View.VISIBLE);
        tripCancelLinearLayout.setVisibility(View.VISIBLE);

        if (pickupMarker == null && preferenceManager.hasPickUp()) {
            pickupMarker = map.addMarker(new MarkerOptions()
                    .position(preferenceManager.getPickupLatLong())
                    .anchor(0.5f, 1.0f).icon(BitmapDescriptorFactory.fromBitmap(createPickupMarker())));
        }

        // Any earlier countdown is stopped first so two timers never update the same label.
        if (cancelTimer != null) {
            cancelTimer.cancel();
            cancelTimer = null;
        }
        // Cancelling is offered for 2 minutes, counted down once a second; when it ends, the
        // cancel section is hidden.
        cancelTimer = new CountDownTimer(2 * 60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {

                // Integer division gives whole seconds. 95,400 ms left becomes 95 s, which is 1
                // minute and 35 seconds and shows as "01:35"; 65,000 ms shows as "01:05".
                long millis = millisUntilFinished / 1000;
                int minutes = (int) Math.floor(millis / 60);
                long seconds = millis % 60;
                String minuteString = minutes + "";
                String secondString = seconds + "";

                if (minutes < 10)
                    minuteString = "0" + minuteString;

                if (seconds < 10)
                    secondString = "0" + seconds;

                timeRemaining.setText(minuteString + ":" + secondString);
            }

            public void onFinish() {
                tripCancelLinearLayout.setVisibility(View.GONE);
            }
        }.start();
        showDriverData();
        driverDetailContainer.startAnimation(slideUpAnimation);
        removeCabs();
        trackDriver();
    }

    /**
     * Returns to booking mode after a request fails or is declined, clears the trip in memory and
     * in preferences, and restarts cab polling.
     */
    private void cancelRequestExecution() {
        tripID = null;
        initialiseFindNearbyCabsTimer();
        driverDetail = null;
        preferenceManager.resetLastTripId();
        bookNowFab.setVisibility(View.VISIBLE);
        selectPickup.setVisibility(View.VISIBLE);
        setPlacePickerVisibility(View.VISIBLE);
    }

    /**
     * Scales the pickup icon to a 38dp square, with the pixel size from
     * Utilities.convertDpToPixel; createMyMarker does the same at 30dp.
     */
    private Bitmap createPickupMarker() {
        int width = Math.round(Utilities.convertDpToPixel(38, this));
        int height = width;
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_pick_up);
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    private Bitmap createMyMarker() {
        int width = Math.round(Utilities.convertDpToPixel(30, this));
        int height = width;
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_my_marker);
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    /**
     * Fills the driver panel from driverDetail. The photo address is built from the profile image
     * name, cropped round by CircleTransform, and the default avatar is shown if loading fails.
     */
    private void showDriverData() {
        if (driverDetail == null)
            return;
        topText.setText(getResources().getString(R.string.coming_to_pick));
        driverNameTextView.setText(driverDetail.getFullName());
        driverCabNoTextView.setText("Cab No: " + driverDetail.getCabNumber());
        driverRating.setRating(driverDetail.getRating());
        Picasso.with(this)
                .load("https://cabservice.example/backoffice/public_html/images/faces/" + driverDetail.getProfileImage())
                .transform(new CircleTransform()).error(R.drawable.ic_avatar_rounded)
                .into(driverPhoto);

    }

    private void removePickupMarker() {
        if (pickupMarker != null) {
            pickupMarker.remove();
            pickupMarker = null;
        }
    }

    /**
     * Starts a new poll thread for tripID. Its Handler is created along with the Runnable, on the
     * thread that calls trackDriver, and handleMessage runs there, so the view updates in it rely
     * on trackDriver being called from the UI thread.
     */
    private void trackDriver() {
        trackDriverBoolean = true;
        trackDriverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This loop runs on a background thread and polls track_trip every 3 seconds until
                // trackDriverBoolean is cleared or a later trackDriver() call starts a newer poll
                // thread, so one thread polls at a time. It can make one more request after that
                // because the check is at the top.
                while (trackDriverBoolean && Thread.currentThread() == trackDriverThread) {
                    // makeHttpRequest blocks, which is why the poll runs off the UI thread. A null
                    // result means the request failed.
                    JsonParser jsonParser = new JsonParser();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("appkey", preferenceManager.getAppKey(true));
                    params.put("trip_id", tripID);
                    params.put("userid", preferenceManager.getUserId());
                    JSONObject jsonObject = jsonParser.makeHttpRequest("https://cabservice.example/backoffice/android/Passenger/track_trip", "POST", params);
                    if (jsonObject != null) {
                        trackDriverErrorMessage = true;
                        threadMsgDriver(jsonObject.toString());
                    } else {
                        if (trackDriverErrorMessage) {
                            trackDriverErrorMessage = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSimpleAlert(getString(R.string.network_error));
                                }
                            });
                        }
                    }
                    // An interrupt only prints its trace and the loop carries on; it stops only
                    // through the flag or the thread check.
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Passes the raw response text to handlerDriver under the key "message", and skips an
            // empty response.
            private void threadMsgDriver(String msg) {

                if (!msg.equals(null) && !msg.equals("")) {
                    Message msgObj = handlerDriver.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("message", msg);
                    msgObj.setData(b);
                    handlerDriver.sendMessage(msgObj);
                }
            }

            @SuppressLint("HandlerLeak")
            private final Handler handlerDriver = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String response = msg.getData().getString("message");
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("status")
                                && jsonObject.has("trip_status")) {
                            String tripStatus = jsonObject.getString("trip_status");
                            JSONObject details;
                            // While arriving, the driver marker moves. If active_trip_details is
                            // present, its end point gets its own marker and label; if not, the
                            // coming-to-pick text returns and that marker is removed.
                            if (tripStatus.equalsIgnoreCase("ARRIVING")) {
                                updateDriverLocation(jsonObject.getJSONObject("drivar_location"));
                                if (jsonObject.has("active_trip_details")) {
                                    details = jsonObject.getJSONObject("active_trip_details");
                                    LatLng latLng = new LatLng(details.getDouble("end_latitude"), details.getDouble("end_longitude"));
                                    manageDriversDestination(latLng);
                                } else {
                                    topText.setText(R.string.coming_to_pick);
                                    removeActiveTripDestinationMarker();
                                }
                            } else if (tripStatus.equalsIgnoreCase("WAITING")) {
                                if (!isDriverArrived) {
                                    tripCancelLinearLayout.setVisibility(View.GONE);
                                    isDriverArrived = true;
                                    driverDetailContainer.setVisibility(View.VISIBLE);
                                    topText.setText(R.string.your_pilot_arrived);
                                    removePickupMarker();
                                    generateNotification(getString(R.string.cab_has_been_arrived));
                                }
                                updateDriverLocation(jsonObject.getJSONObject("drivar_location"));
                            } else if (tripStatus.equalsIgnoreCase("RUNNING")) {
                                if (!isJourneyStarted) {
                                    emecontacts.setVisibility(View.VISIBLE);
                                    if (tripCancelLinearLayout.getVisibility() == View.VISIBLE)
                                        tripCancelLinearLayout.setVisibility(View.GONE);
                                    if (cancelTimer != null) {
                                        cancelTimer.cancel();
                                        cancelTimer = null;
                                    }
                                    playNotification();
                                    removePickupMarker();
                                    isJourneyStarted = true;
                                    driverDetailContainer.postDelayed(hideDriverOnArrive, 500);
                                }
                                updateDriverLocation(jsonObject.getJSONObject("drivar_location"));
                            } else if (tripStatus.equalsIgnoreCase("COMPLETED")) {
                                emecontacts.setVisibility(View.GONE);
                                trackDriverBoolean = false;
                                Intent rideDetailIntent = new Intent(getApplicationContext(), RideCompleteActivity.class);
                                Constants.makeLog("test000 : " + jsonObject.toString());
                                RideDetail rideDetail = new RideDetail(jsonObject.getJSONObject("data"));
                                String serialisedRideDetails = rideDetail.serialise();
                                if (serialisedRideDetails != null)
                                    rideDetailIntent.putExtra("serialised_ride_details", serialisedRideDetails);
                                rideDetailIntent.putExtra("trip_id", tripID);
                                startActivity(rideDetailIntent);
                                removePickupMarker();
                                generateNotification(getString(R.string.trip_completed));
                                finish();
                            } else if (tripStatus.equalsIgnoreCase("CANCELLED")) {
                                trackDriverBoolean = false;
                                emecontacts.setVisibility(View.GONE);
                                Intent intent = new Intent(PassengerActivity.this, ProblemPage.class);
                                intent.putExtra("trip_id", tripID);
                                startActivity(intent);
                                finish();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
        });
        trackDriverThread.start();
    }

    private void removeActiveTripDestinationMarker() {
        if (activeDestination != null) {
            activeDestination.remove();
            activeDestination = null;
        }
    }

    /**
     * The destination marker and its label text are created on the first call; later calls only
     * move the marker.
     */
    private void manageDriversDestination(LatLng latLng) {
        if (activeDestination == null) {
            topText.setText(R.string.your_driver_completing_trip_here);
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.marker_active_trip_destination, null);
            TextView infoTV = view.findViewById(R.id.infoTV);
            infoTV.setTypeface(MyApplication.openSansBold);
            activeDestination = map.addMarker(new MarkerOptions()
                    .position(latLng).icon(BitmapDescriptorFactory.fromBitmap(createFixedSizeDrawableFromView(this, view)))
                    .anchor(0.5f, 1.0f));
        } else {
            activeDestination.setPosition(latLng);
        }
    }

    /**
     * Renders a view into a bitmap fixed at 100x40dp, with pixel sizes from
     * Utilities.convertDpToPixel. The view is laid out in that box, so content outside it is cut
     * off. The context must be an Activity because of the cast.
     */
    public static Bitmap createFixedSizeDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        int width = Math.round(Utilities.convertDpToPixel(100, context));
        int height = Math.round(Utilities.convertDpToPixel(40, context));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, width, height);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }





    /**
     * Plays the default notification sound, vibrates for 1.5 s and posts a notification. A sound
     * failure is printed and does not stop the vibration or the notification.
     */
    private void generateNotification(String text) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get instance of Vibrator from current Context
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(1500);
        // On Android O and later the channel is created or refreshed on each call and its id
        // returned; on older versions an empty string comes back and the builder without a channel
        // is used.
        String channelId = createNotificationChannel("1000", "trip_notif_chanel", "trip notification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder;

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder = new Notification.Builder(PassengerActivity.this, channelId)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(text)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setAutoCancel(true);

            } else {
                builder = new Notification.Builder(PassengerActivity.this)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(text)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setAutoCancel(true);
            }

            NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Every notification uses id 0, so a new one replaces the one before it.
            notifManager.notify(0, builder.build());
        }
    }

    /**
     * Calling createNotificationChannel again with the same id does not add a second channel.
     */
    private String createNotificationChannel(String channelId, CharSequence channelName, String channelDescription) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            return channelId;
        } else return "";

    }
    /**
     * The first fix only places a flat car marker centred on the point. The next fix only sets
     * previousLocation: both fields then hold the same object, so the animation block is skipped.
     * From the third fix on, the marker slides from the previous point, turns to the new bearing
     * and the camera follows, keeping its zoom.
     */
    public void updateDriverLocation(JSONObject object) {
        try {
            Double latitude = object.getDouble("latitude");
            Double longitude = object.getDouble("longitude");
            LatLng driverLatLng = new LatLng(latitude, longitude);
            if (driverMarker != null) {
                if (isJourneyStarted) {
                    if (distanceContainer.getVisibility() == View.GONE)
                        distanceContainer.setVisibility(View.VISIBLE);
                    try {
                        // The server's distance is shown with " Km" added; if it is missing, the
                        // trace is printed and the label stays as it was.
                        distanceTravelled.setText(object.getString("distance") + " Km");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                if (previousLocation == null)
                    previousLocation = driverLatLng;
                currentDriverLocation = driverLatLng;
                if (previousLocation != currentDriverLocation) {
                    float bearingCalculated = bearingBetweenLatLngs(previousLocation, currentDriverLocation);
                    final Interpolator interpolator = new LinearInterpolator();
                    final long start = SystemClock.uptimeMillis();
                    final float durationInMs = 1500;
                    final LatLng from = previousLocation, to = currentDriverLocation;
                    final Marker marker = driverMarker;
                    final Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Position between the previous and the current driver location, moved
                            // every 16 ms until it reaches the current one after 1500 ms
                            double h = interpolator.getInterpolation(Math.min(1, (SystemClock.uptimeMillis() - start) / durationInMs));
                            // Linear blend between the two points: at 750 ms h is 0.5, so the
                            // marker sits halfway. Math.min caps h at 1 so the last frame lands
                            // exactly on the new point.
                            double movingLatitude = h * to.latitude + (1 - h) * from.latitude;
                            double movingLongitude = h * to.longitude + (1 - h) * from.longitude;
                            LatLng movingTo = new LatLng(movingLatitude, movingLongitude);
                            marker.setPosition(movingTo);
                            if (h < 1)
                                handler.postDelayed(this, 16);
                        }
                    });
                    // A computed bearing of zero is not stored, so the marker keeps its last
                    // heading. Location.bearingTo returns values in the range -180 to 180, so a
                    // westward fix, for example -90 degrees, turns the marker too.
                    if (bearingCalculated != 0)
                        bearing = bearingCalculated;
                    driverMarker.setRotation(bearing);
                    previousLocation = driverLatLng;
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(currentDriverLocation)
                            .zoom(map.getCameraPosition().zoom)
                            .build();
                    // The camera pans over 1000 ms while the marker slides over 1500 ms.
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null);
                }

            } else {
                driverMarker = map.addMarker(new MarkerOptions()
                        .flat(true)
                        .position(driverLatLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_icon_top)).anchor(0.5f, 0.5f));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Plays only the sound, without the vibration or notification that generateNotification adds.
     */
    private void playNotification() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The provider name is an arbitrary label; only the latitude and longitude are used by
     * bearingTo.
     */
    private Location convertLatLngToLocation(LatLng latLng) {
        Location location = new Location("someLoc");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Gives the initial bearing in degrees from true north; a point due east gives about 90.
     */
    private float bearingBetweenLatLngs(LatLng beginLatLng, LatLng endLatLng) {
        Location beginLocation = convertLatLngToLocation(beginLatLng);
        Location endLocation = convertLatLngToLocation(endLatLng);
        return beginLocation.bearingTo(endLocation);
    }

    /**
     * Starts the slide-down and sets GONE in the same step. Runs 100 ms after a cancel is
     * accepted; hideDriverOnArrive does the same 500 ms after the trip starts.
     */
    Runnable hideDriverOnAccept = new Runnable() {
        @Override
        public void run() {
            driverDetailContainer.startAnimation(slideDownAnimation);
            driverDetailContainer.setVisibility(View.GONE);
        }
    };

    Runnable hideDriverOnArrive = new Runnable() {
        @Override
        public void run() {
            driverDetailContainer.startAnimation(slideDownAnimation);
            driverDetailContainer.setVisibility(View.GONE);
        }
    };

    /**
     * Handles only the first Back press of a hold. It is ignored while a progress dialog shows,
     * closes an open drawer, and during a ride moves the task to the background instead of
     * leaving. Otherwise it asks before exiting; exit with a known position reports the user
     * offline first, and when offline it stays with an error dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isShowingProgerss()) {
                return true;
            }
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
                return true;
            } else if (onRide) {
                moveTaskToBack(true);
                return true;
            } else {
                DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                    mDrawerLayout.closeDrawer(Gravity.END);
                    return true;
                } else {
                    final CustomAlertDialog alertDialog = new CustomAlertDialog(this);
                    alertDialog.setMessage(getString(R.string.exit_sure));
                    alertDialog.setCancelable(true);
                    alertDialog.setCancelButton(getString(R.string.no), null);
                    alertDialog.setOkButton(getString(R.string.yes), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            if (ConnectionDetector.isConnected(PassengerActivity.this))
                                if (sourceLocation != null) {
                                    _setUserOffline(sourceLocation, false);
                                } else {
                                    finish();
                                }
                            else
                                ConnectionDetector.errorDialog(PassengerActivity.this);
                        }
                    });
                    return true;
                }

            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases the location sources, stops the driver poll and the cab timer, and unregisters the
     * receiver. An exception from unregistering is only printed, so the rest of the teardown still
     * runs.
     */
    @Override
    protected void onDestroy() {
        if (gpsTracker != null)
            gpsTracker.stopUsingGPS();
        // mGoogleApiClient exists only once onMapReady has run, and updates are removed only
        // while it is connected.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        trackDriverBoolean = false;
        cancelFindNearByCabsTimer();
        Constants.IsAppOpen = false;
        try {
            unregisterReceiver(realTimeDataReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Items are identified by string resource ids. During a ride every item is refused with a
     * toast; otherwise the drawer closes after the item is handled.
     */
    @Override
    public void onNavItemClick(int id) {
        if (!onRide) {
            switch (id) {
                case R.string.nav_my_docs:
                    startActivity(new Intent(this, MyDocumentsActivity.class));
                    break;
                case R.string.nav_booked_rides:
                    startActivity(new Intent(this, BookedRides.class));
                    break;
                case R.string.nav_about_us:
                    startActivity(new Intent(this, AboutUs.class));
                    break;
                case R.string.nav_account_settings:
                    startActivity(new Intent(this, AccountSettingsActivtity.class));
                    break;
                case R.string.nav_trip_history:
                    startActivity(new Intent(this, RideHistoryActivity.class));
                    break;
                case R.string.nav_refer_friend:
                    startActivity(new Intent(this, ReferFriendActivity.class));
                    break;
                case R.string.nav_notifications:
                    startActivity(new Intent(this, NotificationActivity.class));
                    break;
                case R.string.nav_favourite_places:
                    startActivity(new Intent(this, FavoritePlacesActivity.class));
                    break;
                case R.string.nav_profile:
                    startActivity(new Intent(this, MyProfileActivity.class));
                    break;
                case R.string.addmoney:
                    startActivity(new Intent(this, AddMoneyActivity.class));
                    break;
                case R.string.nav_Settings:
                    startActivity(new Intent(this, AccountSettingsActivtity.class));
                    break;
                case R.string.emergencycontact:
                    startActivity(new Intent(this, AddEmergencyContactActivity.class));
                    break;
                case R.string.nav_log_out:
                    // Logging out with a known position first reports the user offline.
                    if (sourceLocation != null)
                        _setUserOffline(sourceLocation, true);
                    else
                        logout();
                    break;
                case R.string.terms_and_conditions:
                    if (ConnectionDetector.isConnected(this)) {
                        _getTerms();
                    } else {
                        ConnectionDetector.errorDialog(this);
                    }
                    break;
            }
            drawer.closeDrawer(Gravity.START);
        } else
            Toast.makeText(this, "Please complete ride!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the HTML in data.content inside a titled dialog. This request uses getAppKey(false),
     * not getAppKey(true) as the trip requests do.
     */
    private void _getTerms() {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        showProgressD();
        VolleyRequest volleyRequest = new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/termsandconditions", params);
        volleyRequest.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) throws JSONException {
                hideProgressD();
                CustomAlertDialog dialog = new CustomAlertDialog(PassengerActivity.this);
                dialog.setHtmlContentMessage(response.getJSONObject("data").getString("content"));
                dialog.setTitle(getString(R.string.terms_and_conditions));
                dialog.setOkButton(getString(R.string.ok), null);
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                showSimpleAlert(error);
            }
        });
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Applies the raw style and turns off the map's own location, indoor, toolbar and compass
     * controls; the compass image calls moveToCurrentLocation instead. The map is stored before
     * the API client connects and the stored trip is checked, because both can add markers.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setMapStyle(MapStyleOptions
                .loadRawResourceStyle(this, R.raw.uber_style));
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        this.map = googleMap;

        // Location updates start in onConnected once this client connects.
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        checkForIncompleteTrip();

        // The type was just set to normal, so the normal option is the one highlighted here.
        if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
            satliteIV.setBackgroundResource(R.drawable.bg_map_type_select);
            defaultIV.setBackgroundResource(R.drawable.bg_map_unselection);
            satliteTV.setTextColor(ContextCompat.getColor(context, R.color.map_selection_color));
            defaultTV.setTextColor(ContextCompat.getColor(context, R.color.map_unselection_color));
        } else {
            defaultIV.setBackgroundResource(R.drawable.bg_map_type_select);
            satliteIV.setBackgroundResource(R.drawable.bg_map_unselection);
            defaultTV.setTextColor(ContextCompat.getColor(context, R.color.map_selection_color));
            satliteTV.setTextColor(ContextCompat.getColor(context, R.color.map_unselection_color));
        }
    }

    /**
     * With no stored trip id, cab polling starts at once; otherwise the trip is loaded and the
     * load starts polling whether it succeeds or fails.
     */
    private void checkForIncompleteTrip() {
        String lastTripId = preferenceManager.getLastTripId();
        if (!lastTripId.equalsIgnoreCase(""))
            _getLastRideDetails(lastTripId);
        else
            initialiseFindNearbyCabsTimer();
    }

    /**
     * Both outcomes start cab polling. On success the response then goes to lastRideExecutions,
     * which stops polling again if the ride is resumed.
     */
    private void _getLastRideDetails(final String lastTripId) {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        params.put("user_id", preferenceManager.getUserId());
        params.put("uniqueid", lastTripId);
        showProgressD();
        VolleyRequest volleyRequest = new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/trackTripAgain", params);
        volleyRequest.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) throws JSONException {
                hideProgressD();
                initialiseFindNearbyCabsTimer();
                lastRideExecutions(response, lastTripId);
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                initialiseFindNearbyCabsTimer();
            }
        });
    }

    /**
     * A completed trip that was not cancelled opens the completion screen. A cancelled trip opens
     * ProblemPage. Any other trip rebuilds the driver and resumes tracking. The rating defaults to
     * 5 when it cannot be parsed: "4.5" gives 4.5 and "" keeps 5. If offline at that moment,
     * onRide and driverDetail are set but the ride UI and polling are not started.
     */
    private void lastRideExecutions(JSONObject jsonObject, String tripId) throws JSONException {
        if (jsonObject.getBoolean("is_completed") && !jsonObject.getBoolean("is_cancelled")) {
            trackDriverBoolean = false;
            Intent rideDetailIntent = new Intent(getApplicationContext(), RideCompleteActivity.class);
            rideDetailIntent.putExtra("response", jsonObject.toString());
            RideDetail rideDetail = new RideDetail(jsonObject.getJSONObject("data"));
            rideDetail.driverProfileImage = jsonObject.getJSONObject("driver_details").getString("profile_pic");
            String serialisedRideDetails = rideDetail.serialise();
            if (serialisedRideDetails != null)
                rideDetailIntent.putExtra("serialised_ride_details", serialisedRideDetails);
            rideDetailIntent.putExtra("trip_id", tripId);
            startActivity(rideDetailIntent);
            generateNotification(getString(R.string.ride_complete));
            finish();
        } else {
            if (jsonObject.getBoolean("is_cancelled")) {
                emecontacts.setVisibility(View.GONE);
                Intent intent = new Intent(this, ProblemPage.class);
                intent.putExtra("trip_id", tripId);
                startActivity(intent);
                finish();
                return;
            }
            if (!jsonObject.getBoolean("is_completed") && !jsonObject.getBoolean("is_cancelled")) {
                onRide = true;
                emecontacts.setVisibility(View.GONE);
                JSONObject driverDetails = jsonObject.getJSONObject("driver_details");
                String firstName = driverDetails.getString("first_name");
                String lastName = driverDetails.getString("last_name");
                String email = driverDetails.getString("email");
                String mobile = driverDetails.getString("mobile");
                String photo = driverDetails.getString("profile_pic");
                String cabNumber = driverDetails.getString("cab_number");
                float rating = 5;

                try {
                    rating = Float.parseFloat(driverDetails.getString("rating"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                driverDetail = new DriverDetail(firstName, lastName, email, mobile, photo, rating);
                driverDetail.setCabDetail(cabNumber, "");
                String driverJson = driverDetail.toString();
                if (driverJson != null)
                    preferenceManager.setLastDriverData(driverJson);

                if (ConnectionDetector.isConnectedOrConnecting(this)) {
                    this.tripID = tripId;
                    bookNowFab.setVisibility(View.GONE);
                    selectPickup.setVisibility(View.GONE);
                    removeCabs();
                    onRide = true;
                    quoteButton.setVisibility(View.GONE);
                    driverDetailContainer.setVisibility(View.VISIBLE);
                    setPlacePickerVisibility(View.GONE);
                    showDriverData();
                    trackDriver();
                    cancelFindNearByCabsTimer();
                }
            }
        }
    }

    /**
     * Posted 4 s after the no-cab banner appears, to slide it away.
     */
    Runnable hideError = new Runnable() {
        @Override
        public void run() {
            errorMessageTextView.startAnimation(slideDownAnimation);
            errorMessageTextView.setVisibility(View.GONE);
        }
    };

    /**
     * Reports status 1 with the last position and the current time. Success and failure both go
     * through onVolleyError, so the user is logged out or the screen closes whatever the server
     * replies.
     */
    private void _setUserOffline(LatLng latLng, final Boolean isLogout) {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("latitude", "" + latLng.latitude);
        params.put("longitude", "" + latLng.longitude);
        params.put("userid", preferenceManager.getUserId());
        params.put("time", getCurrentDateTime());
        params.put("status", "" + 1); // 0==> online, 1===> offline
        showProgressD();
        VolleyRequest volleyRequest = new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/setlocation", params);
        volleyRequest.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                onVolleyError("");
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                if (isLogout)
                    logout();
                else
                    exit();
            }
        });
    }

    /**
     * Clears the stored session before opening the login screen, then closes this one.
     */
    private void logout() {
        preferenceManager.clearSession();
        startActivity(new Intent(this, LoginSignupActivity.class));
        finish();
    }

    private void exit() {
        finish();
    }

    /**
     * Creates GPSTracker on first use and refreshes it after that. With location available it uses
     * the best fix, sets the pickup only if none was picked, centres at zoom 15, moves the user's
     * marker and reports the user online. With location off it offers the system location
     * settings; without any fix yet it only shows a toast.
     */
    public void moveToCurrentLocation() {
        if (gpsTracker == null)
            gpsTracker = new GPSTracker(PassengerActivity.this);
        else
            gpsTracker.getLocation();

        if (gpsTracker.canGetLocation()) {

            LatLng latLng = getMyLocation();
            if (latLng == null) {
                Toast.makeText(this, "Waiting for location", Toast.LENGTH_SHORT).show();
                return;
            }

            if (sourceLocationMarker == null) {
                sourceLocation = latLng;
                setLocationName(latLng);
            }
            map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            map.animateCamera(CameraUpdateFactory.zoomTo(15));

            if (myMarker == null) {

                myMarker = map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .anchor(0.5f, 1.0f)
                        .icon(BitmapDescriptorFactory.fromBitmap(createMyMarker())));
            } else {
                myMarker.setPosition(latLng);
            }
            if (ConnectionDetector.isConnectedOrConnecting(this)) {
                _updateLocation(latLng);
            } else {
                ConnectionDetector.errorDialog(this);
            }

        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
            final String message = "Your GPS seems to be disabled, do you want to enable it?";

            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        @SuppressWarnings("unused") final DialogInterface dialog,
                                        @SuppressWarnings("unused") final int id) {
                                    PassengerActivity.this.startActivity(new Intent(
                                            action));
                                }
                            }
                    ).setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                            @SuppressWarnings("unused") final int id) {
                            dialog.cancel();
                        }
                    }
            );
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Reverse geocoding answers later, so the label can change after a picked name was set; it is
     * skipped if selectPickup is null.
     */
    private void setLocationName(LatLng latLng) {
        GetAddress getAddress = new GetAddress(this, "" + latLng.latitude, "" + latLng.longitude);
        getAddress.getAddress(new GetAddressListener() {
            @Override
            public void onGetAddress(String address) {
                if (selectPickup != null)
                    selectPickup.setText(address);
            }
        });
    }

    /**
     * A cancel that the server accepts resets the trip, map and stored ids and then returns to
     * booking mode. A refusal or a failed request starts the driver poll again.
     */
    private void _cancelTrip() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("userid", preferenceManager.getUserId());
        params.put("tripid", tripID);
        showProgressD();
        VolleyRequest volleyRequest = new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/tripcancel", params);
        volleyRequest.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) throws JSONException {
                hideProgressD();
                if (response.getBoolean("status")) {
                    setPlacePickerVisibility(View.VISIBLE);
                    bookNowFab.setVisibility(View.VISIBLE);
                    selectPickup.setVisibility(View.VISIBLE);
                    tripCancelLinearLayout.setVisibility(View.GONE);
                    quoteButton.setVisibility(View.VISIBLE);
                    trackDriverBoolean = false;
                    resetTripData();
                    moveToCurrentLocation();
                    onRide = false;
                    initialiseFindNearbyCabsTimer();
                    driverDetailContainer.postDelayed(hideDriverOnAccept, 100);
                } else {
                    trackDriver();
                    showSimpleAlert(response.getString("message"));
                }
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                trackDriver();
                showSimpleAlert(error);
            }
        });
    }

    /**
     * This clears the map, including cab, pickup and user markers, along with the stored driver
     * and trip ids. The marker fields are nulled so the markers are drawn afresh.
     */
    private void resetTripData() {
        tripID = null;
        if (driverMarker != null) {
            driverMarker.remove();
            driverMarker = null;
        }
        removePickupMarker();
        removeActiveTripDestinationMarker();
        preferenceManager.resetLastDriverData();
        preferenceManager.resetLastTripId();
        clearMap();
    }

    private void showSimpleAlert(String message) {
        CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setOkButton(getString(R.string.ok), null);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Asks for high-accuracy fixes every 2 s. If neither location permission is granted it returns
     * without asking, and no updates arrive.
     */
    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(2000);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Only the first update creates the user's marker and centres the camera. Until a pickup is
     * picked, each update moves sourceLocation and geocodes its label again.
     */
    @Override
    public void onLocationChanged(Location location) {
        Constants.makeLog("Location Changed");
        locationFromUpdate = location;
        LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
        if (myMarker == null) {
            myMarker = map.addMarker(new MarkerOptions()
                    .position(loc)
                    .anchor(0.5f, 1.0f)
                    .icon(BitmapDescriptorFactory.fromBitmap(createMyMarker())));
            map.moveCamera(CameraUpdateFactory.newLatLng(loc));
            map.animateCamera(CameraUpdateFactory.zoomTo(15));
        }

        if (sourceLocationMarker == null) {
            sourceLocation = loc;
            setLocationName(loc);
        }
    }

    /**
     * If one source has no fix, the other is used; with both, the smaller accuracy radius wins and
     * a tie goes to the fused fix. For example, GPS at 12 m and fused at 8 m gives the fused fix.
     * Null is returned only when neither source has a fix.
     */
    private LatLng getMyLocation() {
        if (gpsTracker == null)
            gpsTracker = new GPSTracker(this);
        final Location gpsLocation = gpsTracker.getLocation();

        Location finalLocation = gpsLocation;
        if (gpsLocation == null || locationFromUpdate == null)
            if (locationFromUpdate != null)
                finalLocation = locationFromUpdate;
            else
                finalLocation = gpsLocation;
        else {
            if (gpsLocation.getAccuracy() < locationFromUpdate.getAccuracy())
                finalLocation = gpsLocation;
            else
                finalLocation = locationFromUpdate;
        }

        LatLng latLng = null;
        if (finalLocation != null) {
            latLng = new LatLng(finalLocation.getLatitude(), finalLocation.getLongitude());
        }
        return latLng;
    }

    /**
     * Reports status 0 with the current position and time. A blocked user_status opens the
     * blocking dialog; errors are ignored.
     */
    private void _updateLocation(LatLng latLng) {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("latitude", "" + latLng.latitude);
        params.put("longitude", "" + latLng.longitude);
        params.put("userid", preferenceManager.getUserId());
        params.put("time", getCurrentDateTime());
        params.put("status", "" + 0); // 0==> online, 1===> offline
        VolleyRequest volleyRequest = new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/setlocation", params);
        volleyRequest.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) throws JSONException {
                if (response.getBoolean("status")) {
                    JSONObject data = response.getJSONObject("data");
                    if (data.getString("user_status") != null && data.getString("user_status").equalsIgnoreCase("blocked")) {
                        showUserBlockedDialog(response.getString("message"), data.getString("support_no"));
                    }
                }
            }

            @Override
            public void onVolleyError(String error) {

            }
        });
    }

    /**
     * The dialog cannot be dismissed by tapping outside, and either button closes the activity.
     * ACTION_DIAL only opens the dialer, so it needs no call permission; an empty support number
     * shows a toast instead.
     */
    private void showUserBlockedDialog(String message, final String supportNumber) {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(this);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setCancelButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                finish();
            }
        });
        alertDialog.setOkButton(getString(R.string.call_support), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (supportNumber.length() != 0) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + supportNumber));
                    startActivity(intent);
                } else
                    Toast.makeText(PassengerActivity.this, "Please try again later.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private String getCurrentDateTime() {
        // The "HH" pattern is a 24-hour clock, so 14:05 is sent as 14:05.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Does nothing until a pickup is known. A failed status clears the cab markers and, when not
     * on a ride, shows the server message in a banner for 4 s; a network error shows a long toast.
     */
    private void _findNearByCabs() {
        if (sourceLocation == null)
            return;
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        params.put("latitude", "" + sourceLocation.latitude);
        params.put("longitude", "" + sourceLocation.longitude);
        VolleyRequest volleyRequest = new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/nearestdrivers", params);
        volleyRequest.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) throws JSONException {
                if (response.getBoolean("status")) {
                    showNearbyDrivers(response.getJSONArray("data"));
                } else {
                    removeCabs();
                    markers.clear();
                    if (!onRide) {
                        errorMessageTextView.setVisibility(View.VISIBLE);
                        errorMessageTextView.startAnimation(slideUpAnimation);
                        errorMessageTextView.postDelayed(hideError, 4000);
                        errorMessageTextView.setText(response.getString("message"));
                    }
                }
            }

            @Override
            public void onVolleyError(String error) {
                Toast.makeText(getApplicationContext(), "Error: " + getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Replaces the cab markers with one per entry. The bearing arrives as a string and is parsed
     * before use.
     */
    private void showNearbyDrivers(JSONArray data) throws JSONException {
        removeCabs();
        markers.clear();
        int count = data.length();
        for (int i = 0; i < count; i++) {
            JSONObject jsonObject = data.getJSONObject(i);

            double latitude = jsonObject.getDouble("latitude");
            double longitude = jsonObject.getDouble("longitude");
            float bearing = Float.parseFloat(jsonObject.getString("bearing"));
            String distance = jsonObject.getString("distance");
            LatLng latLng = new LatLng(latitude, longitude);
            addCabMarker(latLng, bearing, distance);
        }
    }

    /**
     * A bearing of exactly 0 is replaced by a random whole value from 0 to 179, since nextInt(180)
     * never returns 180. The marker is flat and centred, so it turns with the map.
     */
    public void addCabMarker(LatLng latLng, float bearing, String distance) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.marker_distance, null);
        final int min = 0;
        final int max = 180;

        if (bearing == 0)
            bearing = min + new Random().nextInt(max - min);
        markers.add(map.addMarker(new MarkerOptions()
                .position(latLng)
                .rotation(bearing)
                .anchor(0.5f, 0.5f)
                .flat(true)
                .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, view)))));
    }

    /**
     * Lays the view out across the full screen but sizes the bitmap to the view's measured size,
     * so it fits the content rather than a fixed box.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Removes the markers from the map but leaves them in the list; showNearbyDrivers and the
     * failure path of _findNearByCabs clear the list afterwards.
     */
    private void removeCabs() {
        for (int i = 0, length = markers.size(); i < length; i++)
            markers.get(i).remove();
    }

    /**
     * Shows or hides the pickup and destination labels together with the two views next to them.
     */
    private void setPlacePickerVisibility(int visibility) {
        selectPickup.setVisibility(visibility);
        selectDestinationTextView.setVisibility(visibility);
        ((TextView) findViewById(R.id.select_location_left)).setVisibility(visibility);
        ((TextView) findViewById(R.id.selectDestination_left)).setVisibility(visibility);
    }


}
