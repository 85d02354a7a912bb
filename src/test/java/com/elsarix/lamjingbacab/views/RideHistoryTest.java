/*
 * Drives the trip history screens against the test backend. Each test signs in, makes finished
 * trips through finishedTrips, builds an activity with Robolectric, then calls layOut so rows are
 * bound and end-of-list paging runs. The RecyclerView screen is checked for row contents, a tap
 * dropped while the adapter is stale, the detail map's route and markers, paging by ten and its
 * stop after a short or empty page, the no-data view, and a refused first page. The ListView
 * screen is checked for dropping a page that answers after the category changes, and for asking
 * again after a network failure.
 */
package com.elsarix.lamjingbacab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.views.RideHistory.RideDetailActivity;
import com.elsarix.lamjingbacab.views.RideHistory.RideHistoryActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;
import backend.Control;

/** The trip history, its paging, and one trip's detail. */
public class RideHistoryTest extends AppTestCase {

    @Test
    public void historyListsFinishedTripsAndOpensOneWithRouteAndFares() throws Exception {
        // With one trip its distance is 2.5 km, which the detail screen shows as 2.50Km; the
        // returned id is the one the only row must show.
        String tripId = finishedTrips(signIn("asha", "asha123"), 1);
        RideHistoryActivity screen = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        layOut(list);
        // findViewByPosition gives a view only once layOut has bound row 0; before that, row would
        // be null.
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals(tripId, ((TextView) row.findViewById(R.id.tripIdTextView)).getText().toString());
        assertEquals("₹ 70.00", ((TextView) row.findViewById(R.id.fareTextView)).getText().toString());

        // A tap while the list is being updated, before it is laid out again, is dropped.
        list.getAdapter().notifyDataSetChanged();
        row.performClick();
        // getNextStartedActivity also removes the intent it returns, so the intent read after the
        // second tap can only come from that tap.
        assertNull(shadowOf(screen).getNextStartedActivity());
        layOut(list);
        row.performClick();
        // The detail screen is built from the very intent the second tap started, so it sees the
        // extras the row passed on.
        RideDetailActivity detail = Robolectric.buildActivity(RideDetailActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("Your trip with Tomba Singh", text(detail, R.id.driverNameLabel));
        assertEquals("Kangla", text(detail, R.id.fromLabel));
        assertEquals("₹ 70.00", text(detail, R.id.runningChargeLabel));
        assertEquals("2.50Km", text(detail, R.id.totalDistanceLabel));
        assertEquals("₹ 60.00", text(detail, R.id.minimumFareLabel));
        // The map fills in later, so the test waits for both the map and its first polyline before
        // it reads any points.
        waitFor(() -> detail.mGoogleMap != null && !detail.mGoogleMap.getPolylines().isEmpty());
        List<LatLng> route = detail.mGoogleMap.getPolylines().get(0).getPoints();
        // The first point matches the pickup latitude finishedTrips sends and the last one matches
        // the drop, both within 1e-5.
        assertEquals(24.8170, route.get(0).latitude, 1e-5);
        assertEquals(24.8000, route.get(route.size() - 1).latitude, 1e-5);
        // The pickup, the route's first point, has the "from" marker; the drop has the "to" marker.
        List<Marker> markers = detail.mGoogleMap.getMarkers();
        assertEquals(24.8170, markers.get(0).getPosition().latitude, 1e-5);
        assertEquals(R.drawable.ic_marker_from, icon(markers.get(0)));
        assertEquals(R.drawable.ic_marker_to, icon(markers.get(1)));
        // A later layout pass draws nothing again.
        detail.getWindow().getDecorView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // Still one polyline and two markers: the second layout pass added no duplicates.
        assertEquals(1, detail.mGoogleMap.getPolylines().size());
        assertEquals(2, markers.size());
    }

    @Test
    public void pagingLoadsTheNextPageAtTheEndAndStopsAfterAShortPage() throws Exception {
        // Twelve trips make a full first page of ten and a second page of two.
        finishedTrips(signIn("asha", "asha123"), 12);
        RideHistoryActivity screen = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        layOut(list);
        // Row 9 is the last row of the first page; scrolling there and laying out again is what
        // sets off the request for the next page.
        list.scrollToPosition(9);
        layOut(list);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        layOut(list);
        // The second page held two rows, fewer than ten, so reaching row 11 must not start a third
        // request.
        list.scrollToPosition(11);
        layOut(list);
        // No third page is asked for: back is only refused while a page is loading.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(View.GONE, screen.findViewById(R.id.no_data_text_view).getVisibility());
    }

    @Test
    public void anEmptyLaterPageKeepsTheListWithoutNoDataAndEndsLoading() throws Exception {
        // Exactly ten trips fill the first page, so reaching the end still asks for a second page,
        // which comes back empty.
        finishedTrips(signIn("asha", "asha123"), 10);
        RideHistoryActivity screen = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The loading indicator is the parent of loadingIV and is shown while a page request is in
        // flight.
        View loading = (View) screen.findViewById(R.id.loadingIV).getParent();
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        layOut(list);
        list.scrollToPosition(9);
        layOut(list);
        // It is visible at once because the request for page two has started before its empty
        // answer arrives.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(() -> loading.getVisibility() == View.GONE);
        // No-data stays hidden because the list already holds ten rows.
        assertEquals(View.GONE, screen.findViewById(R.id.no_data_text_view).getVisibility());
        // Back at the end of the list, no further page is asked for.
        list.scrollToPosition(0);
        layOut(list);
        list.scrollToPosition(9);
        layOut(list);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void emptyHistoryShowsNoDataAndARefusedFirstPageClosesTheScreen() throws Exception {
        PreferenceManager preferences = signIn("asha", "asha123");
        RideHistoryActivity empty = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        // With no trips the first page is empty, so the no-data text is shown.
        waitFor(() -> empty.findViewById(R.id.no_data_text_view).getVisibility() == View.VISIBLE);

        // The stored token is replaced so that the backend refuses the next history request.
        preferences.setUserToken("expired");
        RideHistoryActivity refused = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Invalid app key", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_text_view)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(refused.isFinishing());
    }

    @Test
    public void olderTripListDropsThePageOfACategoryLeftAndAsksAgainAfterANetworkFailure() throws Exception {
        finishedTrips(signIn("asha", "asha123"), 11);
        // This older screen uses a ListView with pages of five, so eleven trips give pages of 5, 5
        // and 1.
        TripHistory screen = Robolectric.buildActivity(TripHistory.class).setup().get();
        ListView list = screen.findViewById(R.id.listViewTrips);
        View footer = screen.findViewById(R.id.historyProgress);
        waitFor(() -> list.getCount() == 5);
        // The first visible row's fare is kept, to show later that the list after the category
        // change starts from the same trip.
        String newest = fare(list, 0);
        list.setSelection(4);
        layOut(list);
        // Selecting row 4, the last row of the first page, shows the footer while the second page
        // loads.
        assertEquals(View.VISIBLE, footer.getVisibility());
        // The second page's answer is in before Day is picked, and is not handled yet.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls the shared AsyncTask pool up to 1000 times, 10 ms apart, about 10 seconds in all,
        // until no task is active. The second page's background work is then done, while its
        // result still waits on the main looper.
        for (int i = 0; i < 1000 && pool.getActiveCount() > 0; i++)
            Thread.sleep(10);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_day));
        assertEquals(View.GONE, footer.getVisibility());
        // The condition also needs child views, because fare reads getChildAt.
        waitFor(() -> list.getCount() >= 5 && list.getChildCount() > 0);
        assertEquals(newest, fare(list, 0));
        // Still five rows, so the late second page was not added to the Day list; had it been
        // added, the count would be ten.
        assertEquals(5, list.getCount());

        // A page lost to a network failure is asked for again once its message is closed.
        BackendServer.stop();
        list.setSelection(4);
        layOut(list);
        waitFor(() -> screen.getString(R.string.network_error).equals(dialogMessage()));
        // The footer is hidden again once the request has failed.
        assertEquals(View.GONE, footer.getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // Idling the main looper runs the work that closing the dialog posted, before the list is
        // selected again.
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(4);
        layOut(list);
        // The footer shows again, which means the lost page is being asked for once more.
        assertEquals(View.VISIBLE, footer.getVisibility());
    }

    /**
     * row counts among the list's visible children, not adapter positions, so it matches a
     * position only while the list shows its top.
     */
    private static String fare(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.rideTotalFare)).getText().toString();
    }

    /** The drawable a marker was added with, as the map stand-in keeps it. */
    private static int icon(Marker marker) throws Exception {
        // Reads the marker's private options field, then the icon's resourceId field, through
        // reflection.
        Object options = field(marker, "options");
        return (int) field(field(options, "icon"), "resourceId");
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Exact specs of 1080 by 800 pixels make the measure and layout pass run now. The list then
     * binds its visible rows and runs its scroll handling without waiting for a frame.
     */
    private static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 800);
    }

    /** Makes n finished trips of 2.5 km and more for the signed-in passenger; gives the last trip's id. */
    private String finishedTrips(PreferenceManager preferences, int n) throws Exception {
        // Stays null when n is zero, and the method then returns null.
        String tripId = null;
        for (int i = 0; i < n; i++) {
            // Every trip goes between the same pickup and drop coordinates; its id is read from
            // data.trip_id in the response.
            tripId = post("instant_request", "appkey", preferences.getAppKey(true), "userid", preferences.getUserId(),
                    "from_latitude", "24.8170", "from_longitude", "93.9368", "to_latitude", "24.8000",
                    "to_longitude", "93.9300", "trip_from", "Kangla", "trip_to", "Thangal Bazar")
                    .getJSONObject("data").getString("trip_id");
            // Each trip is stepped through accept, arrive, start and finish in that order, so it
            // ends up finished.
            Control.driverAccepts(tripId);
            Control.driverArrives(tripId);
            Control.startTrip(tripId);
            // Trip i covers 2.5 + i km with no waiting, so twelve trips run from 2.5 km to 13.5
            // km.
            Control.finishTrip(tripId, 2.5 + i, 0);
        }
        return tripId;
    }
}
