package com.elsarix.lamjingbacab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.utilities.JsonParser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Base of the tests: a fresh backend stand-in for each test, and waiting for its answers on the
 * main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String API = "https://cabservice.example/backoffice/android/Passenger/";

    protected Context context;

    @Before
    public void startBackend() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test gets its own backend, so seeded data cannot carry over; @After stops it even
        // when the test fails.
        BackendServer.start();
    }

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Backend answers are delivered on the paused main looper, so it is drained before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds on the last
            // pass still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The pause gives the request threads time before the next drain.
            Thread.sleep(20);
        }
    }

    /** Logs a seeded passenger in at the backend and stores the session as the login screen does. */
    protected PreferenceManager signIn(String userName, String password) throws Exception {
        PreferenceManager preferences = new PreferenceManager(context);
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferences.getAppKey(false));
        params.put("username", userName);
        params.put("password", password);
        params.put("acc_type", "normal");
        JSONObject answer = new JsonParser().makeHttpRequest(API + "login", "POST", params);
        // A missing "data" or "token" in the answer throws JSONException, so the test fails at
        // sign-in.
        preferences.setUserDetails(answer.getJSONObject("data"));
        preferences.setUserToken(answer.getString("token"));
        return preferences;
    }

    /** Posts a call to the backend as the app does; the parameters come as key, value, key, value. */
    protected static JSONObject post(String name, String... keysAndValues) {
        HashMap<String, String> params = new HashMap<>();
        // An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        return new JsonParser().makeHttpRequest(API + name, "POST", params);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the latest CustomAlertDialog, or null when none shows one. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialogs without this view, such as a date picker, also give null.
        TextView message = dialog == null ? null : dialog.findViewById(R.id.message_text_view);
        return message == null ? null : message.getText().toString();
    }

    /** The drawer's row at the position, once it is scrolled into view. */
    protected static View drawerRow(Activity activity, int position) throws Exception {
        RecyclerView items = activity.findViewById(R.id.rvNavigation);
        // Rows off screen have no view holder until they are scrolled in and laid out.
        items.scrollToPosition(position);
        waitFor(() -> items.findViewHolderForAdapterPosition(position) != null);
        return items.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The map of the screen's map fragment. */
    protected static GoogleMap map(Activity activity) {
        // The array lets the lambda hand the map out; getMapAsync answers on the main looper, so
        // it is null unless one idle pass delivers it.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }
}
