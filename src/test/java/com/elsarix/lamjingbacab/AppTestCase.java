package com.elsarix.lamjingbacab;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.utilities.JsonParser;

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
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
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
        preferences.setUserDetails(answer.getJSONObject("data"));
        preferences.setUserToken(answer.getString("token"));
        return preferences;
    }
}
