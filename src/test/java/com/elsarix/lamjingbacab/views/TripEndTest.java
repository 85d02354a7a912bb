/*
 * Exercises the end of a ride against the backend. The helpers sign in once per test, request a
 * trip with the same call the quote screen makes, and step it through Control to the wanted state.
 * The main screen is then opened with that trip stored as the last trip id. It resumes the trip
 * and starts the completion, problem or main screen, which next() builds from the started intent.
 * The tests cover fares, waiting charges, the rating and tip dialogs, a cancel by the driver, a
 * trip handed over by push, and trips that ended before the screen opened. Backend state such as
 * the driver's rating and the wallet is read back.
 */
package com.elsarix.lamjingbacab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.MyFirebaseMessagingService;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.utilities.JsonParser;
import com.elsarix.lamjingbacab.views.MainActivity.PassengerActivity;
import com.elsarix.lamjingbacab.views.RideCompleted.RideCompleteActivity;
import com.elsarix.lamjingbacab.views.RideCompleted.Tip.TipAlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import backend.Control;

/** The end of a ride (fare, rating, tip), a cancel by the driver, resuming a trip. */
public class TripEndTest extends AppTestCase {

    /**
     * Set on the first acceptedRide call and reused after that, so a test signs in at most once;
     * tests that never request a ride leave it null.
     */
    private PreferenceManager preferences;

    @Test
    public void completedRideShowsFareTakesRatingAndTipThenMainScreen() throws Exception {
        String trip = acceptedRide("wallet");
        Control.driverArrives(trip);
        // Four minutes of waiting before the start appear as the initial wait time.
        Control.driverWaits(trip, 4);
        Control.startTrip(trip);
        PassengerActivity main = open(trip);
        waitFor(() -> text(main, R.id.textViewDriverName).equals("Tomba Singh"));
        // The trip covers 30 km with 5 more minutes of waiting, so waiting totals 4 + 5 = 9
        // minutes.
        Control.finishTrip(trip, 30, 5);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        RideCompleteActivity done = next(main, RideCompleteActivity.class);
        // The finished trip is cleared from preferences by the time the completion screen is
        // reached.
        assertEquals("", preferences.getLastTripId());
        // 40 + 12 x 30 km, waiting 9 min less 3 free at 2 a minute; the wallet's 300 leaves 112.
        assertEquals("₹ 412.0", text(done, R.id.totalFareTextView));
        assertEquals("₹ 12.0", text(done, R.id.waitingChargeTextView));
        assertEquals("4.0 Min", text(done, R.id.initWaitTimeTextView));
        assertEquals("Pay ₹ 112.00", text(done, R.id.paidStatusLabel));

        ((RatingBar) done.findViewById(R.id.ratingBar)).setRating(2);
        // Setting the rating opened this dialog, which is the latest one.
        Dialog rate = ShadowDialog.getLatestDialog();
        ((EditText) rate.findViewById(R.id.userCommentsEditText)).setText("Late");
        rate.findViewById(R.id.rateSubmitButton).performClick();
        done.findViewById(R.id.buttonContinue).performClick();
        // Continue opens the tip dialog, recognised by its not-now button. By then the rating of 2
        // has been averaged with the earlier 4.6: (4.6 + 2) / 2 = 3.30.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.notNowBtn) != null);
        // D1 had 4.6 from one rating.
        assertEquals("3.30", driverOf(trip).getString("rating"));

        ShadowDialog.getLatestDialog().findViewById(R.id.notNowBtn).performClick();
        // started pops the intent, and isFinishing shows that the completion screen closed itself.
        assertEquals(PassengerActivity.class.getName(), started(done));
        assertTrue(done.isFinishing());
    }

    @Test
    public void cancelByTheDriverOpensProblemPage() throws Exception {
        String trip = acceptedRide("cash");
        PassengerActivity main = open(trip);
        // Waits for the driver to be shown, so the cancel arrives while a trip is in progress.
        waitFor(() -> main.findViewById(R.id.driverLayout).getVisibility() == View.VISIBLE);
        Control.driverCancels(trip);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        ProblemPage problem = next(main, ProblemPage.class);
        assertTrue(main.isFinishing());
        // The problem page names the cancelled trip by its id.
        assertTrue(text(problem, R.id.problemTextView).contains(trip));
        problem.findViewById(R.id.backToHomeButton).performClick();
        // The home intent is peeked first, because started removes it; it is then used to build
        // the main screen again.
        Intent home = shadowOf(problem).peekNextStartedActivity();
        assertEquals(PassengerActivity.class.getName(), started(problem));
        // The cancelled trip is no longer stored, so the main screen offers booking again.
        assertEquals("", preferences.getLastTripId());
        PassengerActivity again = Robolectric.buildActivity(PassengerActivity.class, home).setup().get();
        // With no stored trip and no chosen location, asking for a quote only shows a message, and
        // the quote button stays visible.
        again.findViewById(R.id.quoteButton).performClick();
        assertEquals(again.getString(R.string.please_select_location), dialogMessage());
        assertEquals(View.VISIBLE, again.findViewById(R.id.quoteButton).getVisibility());
    }

    @Test
    public void unfinishedTripIsResumedAndPushedFutureTripIsPickedUp() throws Exception {
        String trip = acceptedRide("cash");
        // An accepted trip stored as the last trip is resumed: the driver and cab are shown and
        // the quote button is hidden.
        ActivityController<PassengerActivity> resumed = controller(trip);
        PassengerActivity main = resumed.get();
        waitFor(() -> text(main, R.id.textViewDriverName).equals("Tomba Singh"));
        assertEquals("Cab No: MN01 T 2041", text(main, R.id.textViewCabNumber));
        assertEquals(View.GONE, main.findViewById(R.id.quoteButton).getVisibility());
        resumed.destroy();

        // A booking for a far-off future time, which is then assigned to a driver and accepted.
        String booked = call("booktrip", "source", "dest", "from_date", "2099-01-01 09:30:00")
                .getJSONObject("data").getString("trip_id");
        Control.assignBookedRide(booked, "D2");
        Control.driverAccepts(booked);
        // Started with no stored trip, the screen shows no driver.
        ActivityController<PassengerActivity> idle = controller("");
        PassengerActivity later = idle.get();
        assertEquals(View.GONE, later.findViewById(R.id.driverLayout).getVisibility());
        // Only this app's own push handler can hand the screen a trip.
        assertEquals(1, shadowOf((Application) context).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("gcm_recieved_intenet.?.")
                        && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0).count());
        // The push gives the trip id under the future_trip_begin type and is delivered through the
        // service's onStartCommand.
        Intent push = new Intent().putExtra("msg_type", "future_trip_begin").putExtra("trip_id", booked)
                .putExtra("message", "Your booked trip begins");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        waitFor(() -> text(later, R.id.textViewDriverName).equals("Ibomcha Meitei"));
        // The driver documents screen, opened after the push, lists two documents.
        ViewDriverDocument documents = Robolectric.buildActivity(ViewDriverDocument.class).setup().get();
        ViewGroup cards = documents.findViewById(R.id.layout_driver_document);
        waitFor(() -> cards.getChildCount() == 2);
        idle.destroy();
        // Reopened, the main screen takes the pushed trip up again.
        ActivityController<PassengerActivity> reopened = Robolectric.buildActivity(PassengerActivity.class).setup();
        // The stored trip id was left empty before the push and is not reset here, so the trip
        // shown comes from what the push handling stored.
        waitFor(() -> text(reopened.get(), R.id.textViewDriverName).equals("Ibomcha Meitei"));
        // Its poll thread would otherwise go on polling, and alerting, through later tests.
        reopened.destroy();
    }

    @Test
    public void resumedTripThatEndedOpensItsOutcomeWithPayMode() throws Exception {
        // A 5 km cash trip is finished before the main screen opens, so the screen goes straight
        // to its outcome.
        String cash = finishedRide("cash");
        RideCompleteActivity done = next(opened(cash), RideCompleteActivity.class);
        // Cash leaves the fare of 100 to pay, and the final message is shown.
        assertEquals("Pay ₹ 100.0", text(done, R.id.paidStatusLabel));
        assertEquals(View.VISIBLE, done.findViewById(R.id.finalMessageLabel).getVisibility());

        String wallet = finishedRide("wallet");
        done = next(opened(wallet), RideCompleteActivity.class);
        assertEquals("Paid by E-Wallet", text(done, R.id.paidStatusLabel));
        assertEquals(View.GONE, done.findViewById(R.id.finalMessageLabel).getVisibility());
        // The 5 km wallet trip's 100 is taken from the wallet: 300 - 100 = 200.
        assertEquals("200.0", Control.user("asha").getString("wallet"));

        String cancelled = acceptedRide("cash");
        Control.driverCancels(cancelled);
        // A trip cancelled before the screen opens leads to the problem page.
        next(opened(cancelled), ProblemPage.class);
    }

    @Test
    public void continueWithoutRatingSendsNoneAndTipDialogChecksTheAmount() throws Exception {
        String trip = finishedRide("cash");
        RideCompleteActivity done = next(opened(trip), RideCompleteActivity.class);
        // Continue, with the rating bar untouched, opens the tip dialog directly.
        done.findViewById(R.id.buttonContinue).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        // No rating was sent, so the driver keeps 4.60.
        assertEquals("4.60", driverOf(trip).getString("rating"));

        View ok = tip.findViewById(R.id.custmOkBtn);
        EditText amount = tip.findViewById(R.id.etTipCustmAmount);
        TextView shown = tip.findViewById(R.id.tvTipAmount);
        // The amount shown at first is the preset 20.
        assertEquals("Tip amount ₹20", shown.getText().toString());
        tip.findViewById(R.id.tvCustomAmt).performClick();
        // An empty custom amount is refused with a toast.
        ok.performClick();
        assertEquals("Invalid amount", ShadowToast.getTextOfLatestToast());
        // Zero is not taken, and the shown amount stays 20.
        amount.setText("0");
        ok.performClick();
        assertEquals("Tip amount ₹20", shown.getText().toString());
        // 75 is taken and shown, and the custom entry is hidden.
        amount.setText("75");
        ok.performClick();
        assertEquals("Tip amount ₹75", shown.getText().toString());
        assertEquals(View.GONE, tip.findViewById(R.id.custmTipLayout).getVisibility());
        // The tv3 preset picks 50.
        tip.findViewById(R.id.tv3).performClick();
        assertEquals("Tip amount ₹50", shown.getText().toString());

        // Adding the tip ends the flow and starts the main screen.
        tip.findViewById(R.id.addTipBtn).performClick();
        assertEquals(PassengerActivity.class.getName(), started(done));

        // The listener is handed the chosen amount, and "0" for "not now".
        List<String> handed = new ArrayList<>();
        // A second dialog whose listener collects what it hands over; tv2 is the 30 preset.
        TipAlertDialog.create(done).setListener(handed::add).show();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.tv2).performClick();
        again.findViewById(R.id.addTipBtn).performClick();
        again.findViewById(R.id.notNowBtn).performClick();
        assertEquals(Arrays.asList("30", "0"), handed);
    }

    @Test
    public void ratingWithoutRideDetailsStillOpensTheRatingDialog() {
        // Built with no intent extras, so the screen has no ride details.
        RideCompleteActivity done = Robolectric.buildActivity(RideCompleteActivity.class).setup().get();
        ((RatingBar) done.findViewById(R.id.ratingBar)).setRating(4);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.rateSubmitButton));
    }

    /** Asha's ride from the seeded area, requested as the quote screen does and accepted by the nearest driver. */
    private String acceptedRide(String payType) throws Exception {
        if (preferences == null)
            preferences = signIn("asha", "asha123");
        // "from" and "to" become the coordinate key prefixes in call.
        String trip = call("instant_request", "from", "to", "payment_type", payType)
                .getJSONObject("data").getString("trip_id");
        Control.driverAccepts(trip);
        return trip;
    }

    private String finishedRide(String payType) throws Exception {
        String trip = acceptedRide(payType);
        Control.driverArrives(trip);
        Control.startTrip(trip);
        // The trip covers 5 km with no extra waiting.
        Control.finishTrip(trip, 5, 0);
        return trip;
    }

    /**
     * from and to name the coordinate keys; for example, "source" gives source_latitude. The
     * pickup is 24.8170, 93.9368 and the drop is 24.8400, 93.9500. more holds keys and values in
     * turn, so its length must be even.
     */
    private JSONObject call(String name, String from, String to, String... more) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferences.getAppKey(true));
        params.put("userid", preferences.getUserId());
        params.put(from + "_latitude", "24.8170");
        params.put(from + "_longitude", "93.9368");
        params.put(to + "_latitude", "24.8400");
        params.put(to + "_longitude", "93.9500");
        for (int i = 0; i < more.length; i += 2)
            params.put(more[i], more[i + 1]);
        // Sent through the app's own JsonParser to the API base.
        return new JsonParser().makeHttpRequest(API + name, "POST", params);
    }

    private JSONObject driverOf(String trip) throws Exception {
        // trackTripAgain returns the trip's driver details, where the current rating is read.
        return post("trackTripAgain", "appkey", preferences.getAppKey(false), "user_id", preferences.getUserId(),
                "uniqueid", trip).getJSONObject("driver_details");
    }

    /** The main screen started with the given stored last trip id. */
    private ActivityController<PassengerActivity> controller(String lastTripId) {
        // Stored before the activity is built, so the screen reads it as it starts; an empty
        // string means there is no trip to resume.
        preferences.setLastTripId(lastTripId);
        return Robolectric.buildActivity(PassengerActivity.class).setup();
    }

    private PassengerActivity open(String lastTripId) {
        return controller(lastTripId).get();
    }

    /** The main screen started on a trip that has ended, once it has started the next screen. */
    private PassengerActivity opened(String lastTripId) throws Exception {
        PassengerActivity main = open(lastTripId);
        // Waits until the screen has moved on to the outcome of the ended trip.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }

    /** The screen the activity started, checked to be of the class, built from its intent. */
    private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        // Peeked before started pops it, so the same intent is first checked and then built.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), started(from));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String started(android.app.Activity from) {
        // Pops the next started intent, so each call uses up one start.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }
}
