/*
 * Pushes two messages by starting MyFirebaseMessagingService with their data as extras, then opens
 * NotificationActivity. It checks that the list shows them newest first, that each delete icon
 * removes a row from both the list and CabDatabase, and that the empty text appears once none are
 * left.
 */
package com.elsarix.lamjingbacab.views.Notifications;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.Database.CabDatabase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Pushed messages are kept, listed newest first and deleted one by one. */
public class NotificationTest extends AppTestCase {

    @Test
    public void pushedMessagesAreListedNewestFirstAndDeleted() throws Exception {
        // The promo is pushed first, so the list is expected to show it second.
        push("promo", "Rs 20 off your next ride");
        push("future_trip_begin", "Your booked trip begins");

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.notificationRecyclerView);
        View empty = activity.findViewById(R.id.noNotificationsTextView);
        waitFor(() -> list.getChildCount() == 2);
        // The empty-list text stays hidden while rows exist.
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Your booked trip begins", content(list, 0));
        assertEquals("Rs 20 off your next ride", content(list, 1));

        // A second tap before the list is laid out again deletes nothing more.
        View delete = list.getChildAt(0).findViewById(R.id.ivDeleteNotification);
        // Two quick taps on the same row's icon remove exactly one message.
        delete.performClick();
        delete.performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Rs 20 off your next ride", content(list, 0));
        // A new CabDatabase reads the table directly, showing the delete reached storage and not
        // only the list.
        List<NotificationItem> stored = new CabDatabase(context).getNotifications();
        assertEquals(1, stored.size());
        assertEquals("Rs 20 off your next ride", stored.get(0).content);

        list.getChildAt(0).findViewById(R.id.ivDeleteNotification).performClick();
        waitFor(() -> list.getChildCount() == 0);
        // With the last row gone the empty text shows again.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, new CabDatabase(context).getNotifications().size());
    }

    /** The push service (the host's part) starts the handler with the message's data as extras. */
    private static void push(String type, String message) {
        Intent intent = new Intent().putExtra("msg_type", type).putExtra("message", message);
        // create() and then startCommand(0, 1) hand the intent to the service with no flags and
        // start id 1, as a normal start would.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static String content(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.notificationItemContent)).getText().toString();
    }
}
