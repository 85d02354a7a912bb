package com.elsarix.lamjingbacab.other;

import android.content.Intent;

import com.elsarix.lamjingbacab.Database.CabDatabase;
import com.elsarix.lamjingbacab.views.Notifications.NotificationItem;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Push handler: sends a new token to the server, keeps every message for the notification list
 * and hands trip events to the open screens as broadcasts carrying the message's data as extras.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        new FCMTokenUpdate(token, getApplicationContext(), null);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // The time is written in the server's form so getFormatedDate turns it into the same
        // display form as server times.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // Every message is stored as new, whatever its type. A missing "message" key stores no
        // content.
        new CabDatabase(this).insertNotification(new NotificationItem(Utilities.getFormatedDate(now), data.get("message"), true));

        // equalsIgnoreCase on a null msg_type gives false, so messages without a type are only
        // stored.
        String msgType = data.get("msg_type");
        if ("future_trip_begin".equalsIgnoreCase(msgType)) {
            // PassengerActivity picks up the trip from msg_type and trip_id.
            sendBroadcast(makeIntent("gcm_recieved_intenet.?.", data));
        } else if ("request_accepted".equalsIgnoreCase(msgType)) {
            // RequestingActivity listens without exporting its receiver, so only this app may
            // deliver the driver's details.
            Intent intent = makeIntent("ride_accept_gcm?.", data);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * Every data pair becomes a String extra under its own key.
     */
    private Intent makeIntent(String action, Map<String, String> data) {
        Intent intent = new Intent(action);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        return intent;
    }
}
