/*
 * Walks a passenger ride from route choice through quote, payment type, coupon and request, then
 * the requesting countdown, a driver's acceptance and the ride itself. It checks the screens
 * against the trip state the test backend keeps. The test plays the driver's side through Control,
 * which accepts, moves, arrives, starts and finishes trips, and it waits for the main screen to
 * pick each change up. The helpers at the end hold the order of calls the ride tests need. That
 * order is: sign in, pick pickup then destination, quote, request, open the requesting screen on a
 * paused 500 ms frame clock, count it down, restore the clock and hand its result to the main
 * screen.
 */
package com.elsarix.lamjingbacab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.MyFirebaseMessagingService;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.views.AddEmeContact.AddEmergencyContactActivity;
import com.elsarix.lamjingbacab.views.AddEmeContact.ContactItems;
import com.elsarix.lamjingbacab.views.GetQuote.QuoteActivity;
import com.elsarix.lamjingbacab.views.MainActivity.DriverDetail;
import com.elsarix.lamjingbacab.views.MainActivity.PassengerActivity;
import com.elsarix.lamjingbacab.views.PaymentType.PaymentTypesActivity;
import com.elsarix.lamjingbacab.views.PromoCode.PromoCodeActivity;
import com.elsarix.lamjingbacab.views.RideCompleted.RideCompleteActivity;
import com.elsarix.lamjingbacab.views.RideRequest.RequestingActivity;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import backend.Control;

/** A quote and a ride request, then the ride with its driver. */
public class RequestAndRideTest extends AppTestCase {

    /**
     * Choreographer frame delay saved when the requesting screen opens and put back by
     * finishRequesting; it is static because both of those helpers are static.
     */
    private static Duration frameDelay;
    /**
     * Set by the tests that build the main screen so that stopTracking can take it down; it stays
     * null in tests that never build one.
     */
    private ActivityController<PassengerActivity> mainController;

    @After
    public void stopTracking() {
        // Stops the main screen's poll thread and cab timer before the backend goes.
        if (mainController != null && !mainController.get().isDestroyed())
            mainController.pause().stop().destroy();
    }

    @Test
    public void quotePaymentPromoRequestAndPushedAcceptanceShowTheDriver() throws Exception {
        PassengerActivity main = mainScreenWithRoute();
        Intent quoteIntent = quote(main);
        QuoteActivity quote = Robolectric.buildActivity(QuoteActivity.class, quoteIntent).setup().get();
        // Fare and distance come from the backend's quote for the route set up in
        // mainScreenWithRoute, and the map draws that route as one polyline.
        assertEquals("₹ 130.25", text(quote, R.id.fareTextView));
        assertEquals("7.52 Km", text(quote, R.id.distanceTextView));
        assertEquals(1, map(quote).getPolylines().size());

        quote.findViewById(R.id.paymentTypeButton).performClick();
        Intent payIntent = shadowOf(quote).getNextStartedActivity();
        PaymentTypesActivity pay = Robolectric.buildActivity(PaymentTypesActivity.class, payIntent).setup().get();
        pay.findViewById(R.id.selectWallet).performClick();
        // The payment screen's result is delivered by hand, after which the button shows the
        // chosen type.
        shadowOf(quote).receiveResult(payIntent, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        assertEquals("wallet", text(quote, R.id.paymentTypeButton));

        quote.findViewById(R.id.promoCodeButton).performClick();
        Intent promoIntent = shadowOf(quote).getNextStartedActivity();
        PromoCodeActivity promo = Robolectric.buildActivity(PromoCodeActivity.class, promoIntent).setup().get();
        RecyclerView coupons = promo.findViewById(R.id.couponRecyclerViewRV);
        // The coupon list loads asynchronously, so the test waits for two rows before tapping the
        // first.
        waitFor(() -> coupons.getChildCount() == 2);
        coupons.getChildAt(0).performClick();
        promo.findViewById(R.id.applyBT).performClick();
        // Applying shows a dialog, and only its OK finishes the screen with the coupon id as its
        // result.
        waitFor(() -> dialogMessage() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertEquals("C1", shadowOf(promo).getResultIntent().getStringExtra("coupon_id"));
        shadowOf(quote).receiveResult(promoIntent, Activity.RESULT_OK, shadowOf(promo).getResultIntent());

        quote.findViewById(R.id.requestButton).performClick();
        waitFor(quote::isFinishing);
        // The quote screen finishes with the new trip id, which the backend already holds as
        // REQUESTED.
        String tripId = shadowOf(quote).getResultIntent().getStringExtra("tripid");
        assertEquals("REQUESTED", Control.tripStatus(tripId));
        shadowOf(main).receiveResult(quoteIntent, Activity.RESULT_OK, shadowOf(quote).getResultIntent());

        RequestingActivity requesting = requesting(main);
        // Acceptance is recorded on the backend first, then announced by a push that carries the
        // same trip id with the driver and cab details.
        Control.driverAccepts(tripId);
        Intent push = new Intent(context, MyFirebaseMessagingService.class)
                .putExtra("msg_type", "request_accepted").putExtra("trip_id", tripId).putExtra("message", "Driver found")
                .putExtra("full_name", "Tomba Singh").putExtra("mail", "tomba@drivers.example")
                .putExtra("mobile", "+919612100001").putExtra("profile_pic", "driver_d1.png").putExtra("rating", "4.6")
                .putExtra("cab_number", "MN01 T 2041").putExtra("cab_type", "Sedan");
        // The push is delivered by starting the messaging service directly, with these extras as
        // its intent.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).startCommand(0, 1);
        finishRequesting(requesting, main);

        // Once the requesting screen's result reaches it, the main screen shows the driver and cab
        // from the push, along with the cancel bar.
        assertEquals(View.VISIBLE, main.findViewById(R.id.driverLayout).getVisibility());
        assertEquals("Tomba Singh ", text(main, R.id.textViewDriverName));
        assertEquals("Cab No: MN01 T 2041", text(main, R.id.textViewCabNumber));
        assertEquals(View.VISIBLE, main.findViewById(R.id.cancel_trip_layout).getVisibility());
    }

    @Test
    public void quoteNeedsPickupThenDestination() throws Exception {
        signIn("asha", "asha123");
        mainController = Robolectric.buildActivity(PassengerActivity.class).setup();
        PassengerActivity main = mainController.get();
        main.findViewById(R.id.quoteButton).performClick();
        // With no pickup the screen asks for a location; with a pickup but no destination it asks
        // for the destination; in neither case does the quote screen open.
        assertEquals(main.getString(R.string.please_select_location), dialogMessage());
        pickup(main);
        main.findViewById(R.id.quoteButton).performClick();
        assertEquals(main.getString(R.string.please_select_destination), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void refusedCouponShowsTheServersMessage() throws Exception {
        signIn("asha", "asha123");
        PromoCodeActivity promo = Robolectric.buildActivity(PromoCodeActivity.class).setup().get();
        ((TextView) promo.findViewById(R.id.promocodeET)).setText("FREE100");
        promo.findViewById(R.id.applyBT).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The backend refuses the typed code, its message is shown in a dialog, and the screen
        // stays open for another try.
        assertEquals("This coupon code is not valid", dialogMessage());
        assertFalse(promo.isFinishing());
    }

    @Test
    public void requestIsCancelledOrEndsWithoutDriverAndTheMainScreenReturnsToBooking() throws Exception {
        PassengerActivity main = mainScreenWithRoute();
        PreferenceManager preferences = new PreferenceManager(context);
        String first = requestRide(main);
        RequestingActivity requesting = requesting(main);
        requesting.findViewById(R.id.cancelButton).performClick();
        finishRequesting(requesting, main);
        // Cancelling from the requesting screen cancels the trip on the backend, returns
        // RESULT_CANCELED and clears the stored trip id to "".
        assertEquals("CANCELLED", Control.tripStatus(first));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(requesting).getResultCode());
        assertEquals("", preferences.getLastTripId());

        String second = requestRide(main);
        requesting = requesting(main);
        // An acceptance pushed without a trip id is not this ride's, and is passed over.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent()
                .putExtra("msg_type", "request_accepted").putExtra("full_name", "Tomba Singh")).startCommand(0, 1);
        finishRequesting(requesting, main);
        // With that push passed over, the countdown runs out, so the trip ends CANCELLED and the
        // main screen explains that no driver accepted and hides the driver panel.
        assertEquals("CANCELLED", Control.tripStatus(second));
        assertEquals(main.getString(R.string.no_driver_accepted_message), dialogMessage());
        assertEquals("", preferences.getLastTripId());
        assertEquals(View.GONE, main.findViewById(R.id.driverLayout).getVisibility());
    }

    @Test
    public void requestCancelIsRefusedOnceADriverAccepted() throws Exception {
        PassengerActivity main = mainScreenWithRoute();
        // The driver accepts before the requesting screen even opens, so its cancel is refused.
        Control.driverAccepts(requestRide(main));
        RequestingActivity requesting = requesting(main);
        requesting.findViewById(R.id.cancelButton).performClick();
        // Steps the countdown until a toast appears; countDown returns true, so it can lead the
        // condition.
        waitFor(() -> countDown() && ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.action_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(requesting.isFinishing());
        // A refused cancel leaves the screen open and its cancel button without an animation.
        assertNull(requesting.findViewById(R.id.cancelButton).getAnimation());
    }

    @Test
    public void rideShowsArrivalStartAndCompletionWithCallDocumentsAndShare() throws Exception {
        PassengerActivity main = acceptedRide();
        String tripId = new PreferenceManager(context).getLastTripId();
        GoogleMap map = map(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of clock after acceptance leave the cancel bar's countdown reading 01:54.
        assertEquals("01:54", text(main, R.id.time_remain_to_cancel));
        Control.driverMoves(tripId, 24.8185, 93.9380);
        // Markers are found by exact latitude, and the driver's first position adds one at
        // 24.8185.
        waitFor(() -> markerAt(map, 24.8185) != null);
        // Heading west, which Location.bearingTo gives as negative, turns the car too.
        Control.driverMoves(tripId, 24.8185, 93.9300);
        // The latitude stays the same while the longitude drops from 93.9380 to 93.9300, so the
        // bearing is near -90 degrees and the rotation falls below -45.
        waitFor(() -> markerAt(map, 24.8185).getRotation() < -45);
        assertEquals(main.getString(R.string.coming_to_pick), text(main, R.id.top_text_driver));

        main.findViewById(R.id.callDriverButton).performClick();
        // Without CALL_PHONE granted, the first tap starts nothing; after the grant, the same tap
        // starts ACTION_CALL to the driver's number from the push.
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.callDriverButton).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+919612100001", call.getDataString());

        main.findViewById(R.id.view_driver_document).performClick();
        ViewDriverDocument documents = Robolectric.buildActivity(ViewDriverDocument.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup cards = documents.findViewById(R.id.layout_driver_document);
        // The documents screen loads asynchronously and shows one card per document, two in this
        // case.
        waitFor(() -> cards.getChildCount() == 2);

        Control.driverArrives(tripId);
        waitFor(() -> text(main, R.id.top_text_driver).equals(main.getString(R.string.your_pilot_arrived)));
        // Once the driver arrives, the cancel bar is hidden and a notification with id 0 tells the
        // passenger.
        assertEquals(View.GONE, main.findViewById(R.id.cancel_trip_layout).getVisibility());
        Notification notification = shadowOf((NotificationManager) context.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(main.getString(R.string.cab_has_been_arrived),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Control.startTrip(tripId);
        Control.driverMoves(tripId, 24.8000, 93.9200);
        waitFor(() -> main.findViewById(R.id.distanceContainer).getVisibility() == View.VISIBLE);
        // While the trip runs, the distance panel appears, and it reads 2.54 Km after the move to
        // 24.8000, 93.9200.
        waitFor(() -> text(main, R.id.distanceTravelled).equals("2.54 Km"));

        // An enabled emergency contact gets an SMS on confirm, and that SMS names the trip id and
        // the cab number.
        new PreferenceManager(context).addItem(new ContactItems("Mother", "+919612000009", true));
        main.findViewById(R.id.emecontacts).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        waitFor(() -> Control.lastSmsTo("+919612000009") != null);
        assertTrue(Control.lastSmsTo("+919612000009").contains("trip " + tripId + ") in cab MN01 T 2041"));

        // Finishing the trip on the backend closes the main screen and starts the ride-complete
        // screen for the same trip.
        Control.finishTrip(tripId, 7.5, 0);
        waitFor(main::isFinishing);
        Intent complete = shadowOf(main).getNextStartedActivity();
        assertEquals(RideCompleteActivity.class.getName(), complete.getComponent().getClassName());
        assertEquals(tripId, complete.getStringExtra("trip_id"));
    }

    @Test
    public void driverFinishingAnotherRideShowsWhereUntilItEnds() throws Exception {
        PassengerActivity main = acceptedRide();
        GoogleMap map = map(main);
        // A second passenger, P2, is made active, logs in as bimol and books a trip of its own,
        // which the same driver D1 takes.
        Control.setUserStatus("P2", "active");
        String token = post("login", "appkey", new PreferenceManager(context).getAppKey(false),
                "username", "bimol", "password", "bimol123", "acc_type", "normal").getString("token");
        String other = post("instant_request", "appkey", token, "userid", "P2", "from_latitude", "24.8105",
                "from_longitude", "93.9310", "to_latitude", "24.7900", "to_longitude", "93.9000")
                .getJSONObject("data").getString("trip_id");
        Control.driverAccepts(other, "D1");
        Control.driverArrives(other);
        Control.startTrip(other);
        // While D1's other trip runs, the main screen says the driver is finishing a ride and
        // marks that ride's destination at latitude 24.7900.
        waitFor(() -> text(main, R.id.top_text_driver).equals(main.getString(R.string.your_driver_completing_trip_here)));
        Marker end = markerAt(map, 24.7900);
        assertNotNull(end);
        Control.finishTrip(other, 2.5, 0);
        waitFor(() -> text(main, R.id.top_text_driver).equals(main.getString(R.string.coming_to_pick)));
        // When the other trip ends, the screen returns to the driver coming for pickup and the end
        // marker is removed.
        assertFalse(map.getMarkers().contains(end));
    }

    @Test
    public void cancelBarGoesAfterTwoMinutesAndTheServerRefusesOnceTheRideRuns() throws Exception {
        PassengerActivity main = acceptedRide();
        String tripId = new PreferenceManager(context).getLastTripId();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // Two minutes after acceptance, the cancel bar hides itself.
        assertEquals(View.GONE, main.findViewById(R.id.cancel_trip_layout).getVisibility());
        Control.driverArrives(tripId);
        Control.startTrip(tripId);
        // performClick fires even on a hidden view, so the cancel still reaches the backend, which
        // refuses it because the trip is running.
        main.findViewById(R.id.cancel_trip_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        waitFor(() -> "The ride has started and can no longer be cancelled".equals(dialogMessage()));
        assertEquals("RUNNING", Control.tripStatus(tripId));
    }

    @Test
    public void cancelWithinTwoMinutesReturnsToBooking() throws Exception {
        PassengerActivity main = acceptedRide();
        String tripId = new PreferenceManager(context).getLastTripId();
        // A cancel that fails on the way says so, and the driver is still followed.
        Control.failNext("tripcancel");
        main.findViewById(R.id.cancel_trip_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // The failed call shows the network error, and the arrival seen next shows the driver is
        // still followed.
        waitFor(() -> main.getString(R.string.network_error).equals(dialogMessage()));
        Control.driverArrives(tripId);
        waitFor(() -> text(main, R.id.top_text_driver).equals(main.getString(R.string.your_pilot_arrived)));

        main.findViewById(R.id.cancel_trip_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // The second cancel succeeds: the backend marks the trip cancelled and the booking button
        // returns.
        waitFor(() -> "CANCELLED".equals(Control.tripStatus(tripId))
                && main.findViewById(R.id.quoteButton).getVisibility() == View.VISIBLE);
        // A short step of the clock lets pending main-thread work run before the driver panel and
        // the trip id are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, main.findViewById(R.id.driverLayout).getVisibility());
        assertEquals("", new PreferenceManager(context).getLastTripId());
    }

    @Test
    public void sharingWithoutEnabledContactsPointsToTheContactsScreen() throws Exception {
        signIn("asha", "asha123");
        mainController = Robolectric.buildActivity(PassengerActivity.class).setup();
        PassengerActivity main = mainController.get();
        // The only contact is stored disabled, so the share has no one to send to.
        new PreferenceManager(context).addItem(new ContactItems("Mother", "+919612000009", false));
        main.findViewById(R.id.emecontacts).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // The second dialog's OK opens the emergency contact screen instead, and no SMS is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertEquals(AddEmergencyContactActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Control.smsOutbox().isEmpty());
    }

    @Test
    public void driverDocumentsWithoutDriverShowTheServersMessage() throws Exception {
        signIn("asha", "asha123");
        // A screen left while its request waits closes its dialog, and gets no answer shown on it.
        CountDownLatch held = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so this task, blocked on the latch,
        // holds back the documents request queued after it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The screen is torn down while its request is still held, and its dialog is closed with
        // it.
        Robolectric.buildActivity(ViewDriverDocument.class).setup().pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Releasing the latch lets the held request run, followed by the next screen's request.
        held.countDown();
        Robolectric.buildActivity(ViewDriverDocument.class).setup();
        waitFor(() -> "No driver is assigned to this trip".equals(dialogMessage()));
        // Only one message dialog was shown in all, so the destroyed screen's answer never
        // appeared.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.message_text_view) != null).count());
    }

    @Test
    public void driverDetailRoundTripsThroughJsonAndRefusesBadFields() throws Exception {
        DriverDetail driver = new DriverDetail("Tomba", "Singh", "t@x.example", "+91961", "d1.png", 4.5f);
        driver.setCabDetail("MN01 T 2041", "Sedan");
        DriverDetail copy = new DriverDetail(driver.toString());
        // toString gives the JSON that the string constructor reads back, and getFullName joins
        // the first and last names with a space.
        assertEquals("Tomba Singh", copy.getFullName());
        assertEquals("MN01 T 2041", copy.getCabNumber());
        assertEquals(4.5f, copy.getRating(), 0);
        // A driver without cab details reads back with a null cab number.
        assertNull(new DriverDetail(new DriverDetail("A", "B", "m", "1", "p", 3f).toString()).getCabNumber());
        try {
            // The lenient JSON that org.json accepts; giving cab_number without cab_type throws
            // JSONException.
            new DriverDetail("{first_name:A,last_name:B,mail:m,mobile:1,image_name:p,rating:'3',cab_number:X}");
            throw new AssertionError("cab_type is required with cab_number");
        } catch (JSONException expected) {
        }
        try {
            // The rating is given as a string and parsed as a number, so 'n/a' throws
            // NumberFormatException rather than JSONException.
            new DriverDetail("{first_name:A,last_name:B,mail:m,mobile:1,image_name:p,rating:'n/a'}");
            throw new AssertionError("rating must be a number");
        } catch (NumberFormatException expected) {
        }
    }

    // Helpers

    private PassengerActivity mainScreenWithRoute() throws Exception {
        signIn("asha", "asha123");
        // Built through mainController so that the teardown stops this screen; the pickup and
        // destination are then filled in.
        mainController = Robolectric.buildActivity(PassengerActivity.class).setup();
        PassengerActivity main = mainController.get();
        pickup(main);
        main.findViewById(R.id.selectDestination).performClick();
        // The destination screen is not run; its result is delivered straight to the intent the
        // main screen started.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("place", "Airport, Imphal").putExtra("destlatitude", "24.7600").putExtra("destlongitude", "93.8967"));
        return main;
    }

    private static void pickup(PassengerActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.select_location).performClick();
        // The place picker is not shown; a result with the bazar's name and coordinates goes
        // straight back to the main screen.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_NAME, "Khwairamband Bazar").putExtra(PlacePicker.EXTRA_ADDRESS, "Imphal")
                .putExtra(PlacePicker.EXTRA_LATITUDE, 24.8170).putExtra(PlacePicker.EXTRA_LONGITUDE, 93.9368));
    }

    private static Intent quote(PassengerActivity main) throws Exception {
        main.findViewById(R.id.quoteButton).performClick();
        // The quote screen may start after the click returns, so the test waits for the start
        // before taking its intent.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The quoted ride is requested on the quote screen; the main screen then opens the requesting screen. */
    private static String requestRide(PassengerActivity main) throws Exception {
        Intent quoteIntent = quote(main);
        QuoteActivity quote = Robolectric.buildActivity(QuoteActivity.class, quoteIntent).setup().get();
        quote.findViewById(R.id.requestButton).performClick();
        waitFor(quote::isFinishing);
        shadowOf(main).receiveResult(quoteIntent, Activity.RESULT_OK, shadowOf(quote).getResultIntent());
        // The trip id is read from the quote screen's result once the main screen has been given
        // it.
        return shadowOf(quote).getResultIntent().getStringExtra("tripid");
    }

    /** Opens the requesting screen the main screen asked for; its countdown moves as the test steps the clock. */
    private static RequestingActivity requesting(PassengerActivity main) {
        // The delay is saved for finishRequesting to restore; pausing the choreographer with a 500
        // ms frame delay makes each countDown step one animation frame.
        frameDelay = ShadowChoreographer.getFrameDelay();
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(500));
        // peek leaves the intent in place, so finishRequesting can later take it as the request
        // that the result answers.
        return Robolectric.buildActivity(RequestingActivity.class, shadowOf(main).peekNextStartedActivity()).setup().get();
    }

    /** Half a second of the countdown: one frame of its animation. */
    private static boolean countDown() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Always true, so it can run first inside a waitFor condition joined with &&.
        return true;
    }

    /** Counts down until the requesting screen finishes, then hands its result to the main screen. */
    private static void finishRequesting(RequestingActivity requesting, PassengerActivity main) throws Exception {
        // Each check of the condition first steps the clock half a second, so the countdown
        // advances until the screen finishes.
        waitFor(() -> countDown() && requesting.isFinishing());
        ShadowChoreographer.setPaused(false);
        ShadowChoreographer.setFrameDelay(frameDelay);
        // One more half-second step on the restored clock runs before the result is delivered.
        countDown();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(requesting).getResultCode(),
                shadowOf(requesting).getResultIntent());
    }

    /** A driver accepts the requested ride, found by the requesting screen's check near the countdown's end. */
    private PassengerActivity acceptedRide() throws Exception {
        PassengerActivity main = mainScreenWithRoute();
        // Acceptance is recorded before the requesting screen opens, so its check near the
        // countdown's end finds a driver.
        Control.driverAccepts(requestRide(main));
        finishRequesting(requesting(main), main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.driverLayout).getVisibility());
        return main;
    }

    private static Marker markerAt(GoogleMap map, double latitude) {
        // Exact double comparison works because the tests pass the same literals the markers were
        // placed from; the first match is returned, or null if none matches.
        for (Marker marker : map.getMarkers())
            if (marker.getPosition().latitude == latitude)
                return marker;
        return null;
    }
}
