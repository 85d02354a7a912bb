/*
 * Drives the passenger map screen: locate feeds GPS fixes through the shadow LocationManager, and
 * the screen turns them into a pickup address, cab markers and an online status read back through
 * Control. Each test opens the screen with open, which calls signIn, grants location permissions
 * and keeps the controller so closeScreen can destroy it afterwards. Cab markers come from a
 * periodic search, so waitLong polls for up to 20 s while waitFor covers quicker changes. tap and
 * pressBack send real touch and key events through the window instead of calling click handlers.
 */
package com.elsarix.lamjingbacab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.views.DestinationPicker.DestinationPickerActivity;
import com.elsarix.lamjingbacab.views.MainActivity.PassengerActivity;
import com.elsarix.lamjingbacab.views.SplashAndLoginSignup.LoginSignupActivity;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Callable;

import backend.Control;

/** The main map screen, choosing places, SOS call and leaving. */
public class PassengerMapTest extends AppTestCase {

    /**
     * With these values the pickup text LAT + ", " + LNG reads "24.817, 93.9368".
     */
    private static final double LAT = 24.8170, LNG = 93.9368;
    /**
     * Counts fixes so each simulated fix gets a later elapsed time than the one before.
     */
    private int fixes;
    /**
     * Set by open; it stays null in a test that never opens the screen, hence the check in
     * closeScreen.
     */
    private ActivityController<PassengerActivity> controller;

    /** Destroying the screen stops its 15 s cab search timer and its location updates. */
    @After
    public void closeScreen() {
        if (controller != null)
            controller.destroy();
    }

    @Test
    public void devicePositionBecomesPickupCabsShowAndCompassReportsOnline() throws Exception {
        PassengerActivity activity = open();
        locate(LAT, LNG);
        waitFor(() -> text(activity, R.id.select_location).equals(LAT + ", " + LNG));
        GoogleMap map = map(activity);
        // After all cabs are removed one marker remains, so the four here are that marker plus
        // three cabs.
        waitLong(() -> map.getMarkers().size() == 4);
        assertTrue(hasMarkerAt(map, 24.8201, 93.9402));
        // A fix alone does not report the user online; the compass tap below does.
        assertFalse(Control.user("asha").getBoolean("online"));

        // Sent as a real touch, so the test also checks that the compass is the view that receives
        // a tap at its own centre.
        tap(activity, R.id.compassImageView);
        waitFor(() -> Control.user("asha").getBoolean("online"));
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        // The compass centres the camera on the pickup at zoom 15.
        assertEquals(15f, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void refreshAwayFromAllCabsRemovesThemAndShowsBanner() throws Exception {
        PassengerActivity activity = open();
        GoogleMap map = map(activity);
        locate(LAT, LNG);
        waitLong(() -> map.getMarkers().size() == 4);
        // A fix far from every cab makes the next search find none.
        locate(25.5, 94.5);
        TextView banner = activity.findViewById(R.id.errorMessageTextView);
        waitLong(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("No cabs are available near you right now", banner.getText().toString());
        // Only the one non-cab marker is left.
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void blockedAccountGetsBlockedDialogThatDialsSupport() throws Exception {
        PassengerActivity activity = open();
        locate(LAT, LNG);
        waitFor(() -> !text(activity, R.id.select_location).isEmpty());
        // The account is blocked on the backend, so the compass click's next report gets a blocked
        // reply.
        Control.setUserStatus("P1", "blocked");
        activity.findViewById(R.id.compassImageView).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+913852000100"), dial.getData());
        // After starting the dialer the screen finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void compassWithoutProvidersAsksForGpsAndWithoutFixWaits() throws Exception {
        PassengerActivity activity = open();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        activity.findViewById(R.id.compassImageView).performClick();
        // Providers are on but no fix has arrived, so the screen shows a toast and waits.
        assertEquals("Waiting for location", ShadowToast.getTextOfLatestToast());

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off the click asks to enable GPS instead, and the user stays
        // offline.
        activity.findViewById(R.id.compassImageView).performClick();
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your GPS seems to be disabled, do you want to enable it?",
                shadowOf(gps).getMessage().toString());
        assertFalse(Control.user("asha").getBoolean("online"));
    }

    @Test
    public void mapTypeSwitchesBetweenHybridAndNormal() throws Exception {
        PassengerActivity activity = open();
        GoogleMap map = map(activity);
        activity.findViewById(R.id.mapTypeIV).performClick();
        // The satellite choice sets the hybrid map type.
        activity.findViewById(R.id.satliteIV).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        activity.findViewById(R.id.defaultIV).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void pickupFromPlacePickerAndDestinationFromAutocomplete() throws Exception {
        PassengerActivity activity = open();
        GoogleMap map = map(activity);
        activity.findViewById(R.id.select_location).performClick();
        // Tapping the pickup field starts the place picker for a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PlacePicker.ACTION_PICK_PLACE, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_NAME, "Ima Keithel")
                .putExtra(PlacePicker.EXTRA_ADDRESS, "Khwairamband Bazar, Imphal")
                .putExtra(PlacePicker.EXTRA_LATITUDE, 24.8089)
                .putExtra(PlacePicker.EXTRA_LONGITUDE, 93.9380));
        // The pickup text joins the returned name and address with ", ".
        assertEquals("Ima Keithel, Khwairamband Bazar, Imphal", text(activity, R.id.select_location));
        waitFor(() -> map.getMarkers().size() == 4);
        assertTrue(hasMarkerAt(map, 24.8089, 93.9380));

        activity.findViewById(R.id.selectDestination).performClick();
        Intent destination = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DestinationPickerActivity.class.getName(), destination.getComponent().getClassName());
        // The destination picker receives the pickup latitude as a double extra; 0 is returned
        // only if the extra is missing.
        assertEquals(24.8089, destination.getDoubleExtra("latitude", 0), 0);
        DestinationPickerActivity picker = Robolectric.buildActivity(DestinationPickerActivity.class, destination)
                .setup().get();
        AutoCompleteTextView field = picker.findViewById(R.id.destinationAutoComplete);
        field.setText("kangla");
        // "kangla" gives a single suggestion once filtering is done.
        waitFor(() -> field.getAdapter().getCount() == 1);
        // On a phone a query runs on the filter's own thread; the list changes only once its
        // results are published on the main thread.
        Filter filter = ((Filterable) field.getAdapter()).getFilter();
        // performFiltering is protected, so reflection calls it. Running a query on another thread
        // and joining it shows the adapter still holds one item, since results reach the list only
        // when published on the main thread.
        Thread query = new Thread(() -> ReflectionHelpers.callInstanceMethod(filter, "performFiltering",
                ClassParameter.from(CharSequence.class, "nowhere")));
        query.start();
        query.join();
        assertEquals(1, field.getAdapter().getCount());
        field.showDropDown();
        // Idling the main looper runs the posted work that shows the drop-down.
        shadowOf(Looper.getMainLooper()).idle();
        field.setListSelection(0);
        // Completing with row 0 makes the picker set its result and finish.
        field.performCompletion();
        assertTrue(picker.isFinishing());
        // The picker's result intent is handed back to the main screen by hand as the answer to
        // its request.
        shadowOf(activity).receiveResult(destination, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Kangla Fort, Kangla, Imphal West, Manipur 795001", text(activity, R.id.selectDestination));

        activity.findViewById(R.id.goButtonTv).performClick();
        Intent book = shadowOf(activity).getNextStartedActivity();
        // The booking screen gets the coordinates as string extras: the suggestion's latitude for
        // the destination and the picked pickup's latitude for the source.
        assertEquals("24.8075", book.getStringExtra("dest_latitude"));
        assertEquals("24.8089", book.getStringExtra("source_latitude"));
    }

    @Test
    public void pickedPickupStaysAndDestinationNeedsPickupFirst() throws Exception {
        PassengerActivity activity = open();
        activity.findViewById(R.id.selectDestination).performClick();
        // Without a pickup nothing starts, and a dialog explains why.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.please_select_location), dialogMessage());

        activity.findViewById(R.id.select_location).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Only coordinates are returned, so the pickup text falls back to "24.8075, 93.9418".
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_LATITUDE, 24.8075).putExtra(PlacePicker.EXTRA_LONGITUDE, 93.9418));
        waitFor(() -> text(activity, R.id.select_location).equals("24.8075, 93.9418"));
        locate(LAT, LNG);
        activity.findViewById(R.id.compassImageView).performClick();
        waitFor(() -> Control.user("asha").getBoolean("online"));
        // The later fix and compass tap report online but leave the chosen pickup in place.
        assertEquals("24.8075, 93.9418", text(activity, R.id.select_location));
    }

    @Test
    public void sosInDrawerAsksForCallPermissionThenCallsStoredNumber() throws Exception {
        PassengerActivity activity = open();
        activity.findViewById(R.id.sosBT).performClick();
        // Without the permission the first SOS tap requests CALL_PHONE, and no call is placed.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());

        // The permission is granted and the result delivered by hand, since the shadow does not
        // answer requests on its own.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+919612000009"), call.getData());
    }

    @Test
    public void backAsksThenReportsOfflineAndFinishes() throws Exception {
        PassengerActivity activity = open();
        locate(LAT, LNG);
        waitFor(() -> !text(activity, R.id.select_location).isEmpty());
        activity.findViewById(R.id.compassImageView).performClick();
        waitFor(() -> Control.user("asha").getBoolean("online"));

        pressBack(activity);
        // Back first asks for confirmation.
        assertEquals(activity.getString(R.string.exit_sure), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        waitFor(activity::isFinishing);
        // Confirming reports the user offline before the screen finishes.
        assertFalse(Control.user("asha").getBoolean("online"));
    }

    @Test
    public void backKeepsScreenOnNoAndFinishesAtOnceWithoutPosition() throws Exception {
        PassengerActivity activity = open();
        pressBack(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        // Cancelling keeps the screen open.
        assertFalse(activity.isFinishing());
        pressBack(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // Without a position the screen finishes at once, with no wait.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerLogOutReportsOfflineClearsTheSessionAndOpensTheLauncher() throws Exception {
        PassengerActivity activity = open();
        locate(LAT, LNG);
        waitFor(() -> !text(activity, R.id.select_location).isEmpty());
        // The drawer handler is called directly with the log-out item's string id.
        activity.onNavItemClick(R.string.nav_log_out);
        waitFor(activity::isFinishing);
        assertEquals(LoginSignupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logging out clears the stored user id.
        assertEquals("", new PreferenceManager(context).getUserId());
    }

    private PassengerActivity open() throws Exception {
        signIn("asha", "asha123");
        // Both location permissions are granted before setup, so the screen has them from the
        // moment it is created.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(PassengerActivity.class).setup();
        return controller.get();
    }

    private void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Each fix's elapsed time is 10 s later than the previous one: the first fix gets
        // 10_000_000_000 ns and the second 20_000_000_000 ns, so every fix reads as newer.
        location.setElapsedRealtimeNanos(++fixes * 10_000_000_000L);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static boolean hasMarkerAt(GoogleMap map, double latitude, double longitude) {
        for (Marker marker : map.getMarkers()) {
            LatLng p = marker.getPosition();
            // Coordinates match within 1e-6 degrees, which absorbs floating-point rounding.
            if (Math.abs(p.latitude - latitude) < 1e-6 && Math.abs(p.longitude - longitude) < 1e-6)
                return true;
        }
        return false;
    }

    /** A finger's tap at the view's centre on screen, which reaches whatever is drawn on top there. */
    private static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is in window coordinates: a view at (100, 200) that is 60 wide and 40 high is
        // tapped at (130, 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP land on the same point 50 ms apart, which reads as a tap rather than a long
        // press.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs the click work the touch posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A whole press of the back key, down and up, as the window hands it to the screen. */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Activity acts on back only when the key comes up after a tracked down, so both events
        // are needed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The nearby-cab search runs on a 15 s timer: waits up to 20 s. */
    private static void waitLong(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            // Each round hands waitFor a condition that is already true and then sleeps 50 ms, so
            // the condition is checked about every 50 ms until 20 s pass.
            waitFor(() -> true);
            Thread.sleep(50);
        }
    }
}
