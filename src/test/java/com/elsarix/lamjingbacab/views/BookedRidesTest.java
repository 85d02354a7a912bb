package com.elsarix.lamjingbacab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.views.BookedRides.AssignedDriverDetailActivity;
import com.elsarix.lamjingbacab.views.BookedRides.BookedRides;
import com.elsarix.lamjingbacab.views.MainActivity.PassengerActivity;
import com.google.android.gms.location.places.ui.PlacePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import backend.Control;

/** Booking a ride for later, the booked rides, cancelling one, the assigned driver. */
public class BookedRidesTest extends AppTestCase {

    @Test
    public void bookRideFromMainScreenThenSeeItsDriverAndCancelIt() throws Exception {
        signIn("asha", "asha123");
        PassengerActivity main = Robolectric.buildActivity(PassengerActivity.class).setup().get();
        // After this, the pickup is Kangla and the destination is Airport, and the booking panel
        // is open.
        pickPlaces(main);
        main.findViewById(R.id.goButtonTv).performClick();

        // The booking screen is built from the main screen's started intent, so it gets the chosen
        // places.
        BookTripActivity book = Robolectric.buildActivity(BookTripActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The place name and address from the picker are joined with a comma.
        assertEquals("Kangla, Imphal", text(book, R.id.fromTextView));
        book.findViewById(R.id.bookButton).performClick();
        // The backend records the trip before the progress ends, so the loop waits for both before
        // the dialog is read.
        waitFor(() -> Control.lastTripId("P1") != null && !book.isShowingProgerss());
        String tripId = Control.lastTripId("P1");
        assertEquals("BOOKED", Control.tripStatus(tripId));
        // Confirming the success dialog closes the booking screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(book.isFinishing());

        // Only after assignment does the row offer the driver's details.
        Control.assignBookedRide(tripId, "D1");
        RecyclerView list = bookedRides(1);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Airport", ((TextView) row.findViewById(R.id.bookedTo)).getText().toString());
        row.findViewById(R.id.view_driver_detail).performClick();
        // The list's context is the booked rides activity, which started the detail screen.
        AssignedDriverDetailActivity driver = Robolectric.buildActivity(AssignedDriverDetailActivity.class,
                shadowOf((Activity) list.getContext()).getNextStartedActivity()).setup().get();
        assertEquals("Tomba Singh", text(driver, R.id.name));
        assertEquals(tripId, text(driver, R.id.tripId));
        // The permission is granted before the tap, so the call runs with CALL_PHONE held.
        shadowOf(driver.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ViewGroup details = (ViewGroup) driver.findViewById(R.id.name).getParent();
        // The call control has no id to look up, so it is reached as the last child of the name's
        // parent.
        details.getChildAt(details.getChildCount() - 1).performClick();
        // The dial intent carries the driver's number as a tel: URI.
        assertEquals("tel:+919612100001", shadowOf(driver).getNextStartedActivity().getDataString());

        row.findViewById(R.id.cancel_trip_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // Once the backend accepts the cancel, the row leaves the list.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals("CANCELLED", Control.tripStatus(tripId));
    }

    @Test
    public void bookingNeedsPickupDestinationAndAFutureTime() throws Exception {
        signIn("asha", "asha123");
        PassengerActivity main = Robolectric.buildActivity(PassengerActivity.class).setup().get();
        // With nothing chosen, the go button shows the pickup message and starts nothing.
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.goButtonTv).performClick();
        assertEquals(main.getString(R.string.please_select_location), dialogMessage());
        main.findViewById(R.id.select_location).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_NAME, "Kangla").putExtra(PlacePicker.EXTRA_ADDRESS, "Imphal")
                .putExtra(PlacePicker.EXTRA_LATITUDE, 24.8170).putExtra(PlacePicker.EXTRA_LONGITUDE, 93.9368));
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.goButtonTv).performClick();
        // With only a pickup, the destination message shows. The assertNull below confirms that no
        // screen was started.
        assertEquals(main.getString(R.string.please_select_destination), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());

        pickPlaces(main);
        main.findViewById(R.id.goButtonTv).performClick();
        BookTripActivity book = Robolectric.buildActivity(BookTripActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        book.findViewById(R.id.dateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The screen's date picker dialog is set to yesterday, so the backend gets a past time.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date callback write the chosen date onto the button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(yesterday.getTime()), text(book, R.id.dateButton));
        book.findViewById(R.id.bookButton).performClick();
        waitFor(() -> !book.isShowingProgerss());
        // The backend refuses the time, so no trip is stored and the booking screen stays open.
        assertEquals("Choose a time in the future", dialogMessage());
        assertNull(Control.lastTripId("P1"));
        assertFalse(book.isFinishing());
    }

    @Test
    public void bookedRidesShowDateAndTimeDriverOnlyWhenAssignedAndARefusedCancelKeepsTheRow() throws Exception {
        PreferenceManager preferences = signIn("asha", "asha123");
        // With no booked trips, the list shows the empty text once loading finishes.
        BookedRides empty = Robolectric.buildActivity(BookedRides.class).setup().get();
        waitFor(() -> empty.findViewById(R.id.no_trips_text_view).getVisibility() == View.VISIBLE);

        // The trips are booked straight at the backend, in time order, so row 0 is 2099-05-01 and
        // row 1 is the assigned 2099-05-02 trip.
        book(preferences, "2099-05-01 14:30:00");
        String assigned = book(preferences, "2099-05-02 09:00:00");
        Control.assignBookedRide(assigned, "D2");
        RecyclerView list = bookedRides(2);
        View first = list.getLayoutManager().findViewByPosition(0);
        // The backend's "2099-05-01 14:30:00" is split into the date 01-05-2099 and the time
        // 14:30.
        assertEquals("01-05-2099", ((TextView) first.findViewById(R.id.bookedDate)).getText().toString());
        assertEquals("14:30", ((TextView) first.findViewById(R.id.bookedTime)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.view_driver_detail).getVisibility());
        View second = list.getLayoutManager().findViewByPosition(1);
        assertEquals(View.VISIBLE, second.findViewById(R.id.view_driver_detail).getVisibility());

        // The driver cancels behind the list's back, so the row still shows and the passenger's
        // cancel is refused.
        Control.driverCancels(assigned);
        second.findViewById(R.id.cancel_trip_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        waitFor(() -> "This trip is already cancelled".equals(dialogMessage()));
        // A refused cancel keeps both rows.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** Pickup by the place picker, destination by its picker, then opens the booking panel. */
    private static void pickPlaces(PassengerActivity main) {
        main.findViewById(R.id.select_location).performClick();
        // The place picker returns name, address and coordinates as doubles.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_NAME, "Kangla").putExtra(PlacePicker.EXTRA_ADDRESS, "Imphal")
                .putExtra(PlacePicker.EXTRA_LATITUDE, 24.8170).putExtra(PlacePicker.EXTRA_LONGITUDE, 93.9368));
        main.findViewById(R.id.selectDestination).performClick();
        // The destination picker uses its own keys, with the coordinates as strings.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("place", "Airport").putExtra("destlatitude", "24.7600").putExtra("destlongitude", "93.8967"));
        main.findViewById(R.id.fab).performClick();
    }

    private static String book(PreferenceManager preferences, String when) throws Exception {
        // Books straight at the backend and returns the new trip id from the answer's data.
        return post("booktrip", "appkey", preferences.getAppKey(true), "userid", preferences.getUserId(),
                "source_latitude", "24.8170", "source_longitude", "93.9368", "dest_latitude", "24.7600",
                "dest_longitude", "93.8967", "from_date", when).getJSONObject("data").getString("trip_id");
    }

    /** Opens the booked rides and waits until its list holds n rows, laid out. */
    private static RecyclerView bookedRides(int n) throws Exception {
        BookedRides screen = Robolectric.buildActivity(BookedRides.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The rows load asynchronously, so the helper waits for n of them before laying out.
        waitFor(() -> list.getAdapter().getItemCount() == n);
        // Robolectric does not lay the list out on its own. Measuring and laying it out at 1080 by
        // 1920 gives the layout manager views for findViewByPosition.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
