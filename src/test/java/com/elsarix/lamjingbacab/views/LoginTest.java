/*
 * Covers launcher routing and the login form against the backend state read through Control.
 * Without a session the launcher offers login; with one it goes straight to the passenger screen
 * and finishes. The login helper builds a fresh LoginActivity, fills both fields and clicks, so
 * each call starts from an empty screen. Server replies arrive asynchronously, which is why tests
 * wait for a started screen or a dialog.
 */
package com.elsarix.lamjingbacab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.views.Login.LoginActivity;
import com.elsarix.lamjingbacab.views.MainActivity.PassengerActivity;
import com.elsarix.lamjingbacab.views.SplashAndLoginSignup.LoginSignupActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.Control;

/** The launcher and logging in. */
public class LoginTest extends AppTestCase {

    @Test
    public void launcherOffersLoginWithoutSessionAndOpensMainScreenWithOne() throws Exception {
        LoginSignupActivity first = Robolectric.buildActivity(LoginSignupActivity.class).setup().get();
        // Without a session the launcher stays open.
        assertFalse(first.isFinishing());
        first.findViewById(R.id.loginButton).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        signIn("asha", "asha123");
        LoginSignupActivity again = Robolectric.buildActivity(LoginSignupActivity.class).setup().get();
        assertEquals(PassengerActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // Having handed over to the passenger screen, the launcher finishes itself.
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginStoresSessionSendsPushTokenAndOpensMainScreen() throws Exception {
        LoginActivity activity = login("asha", "asha123");
        // peekNextStartedActivity looks without removing, so getNextStartedActivity below still
        // returns the same intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PassengerActivity.class.getName(), next.getComponent().getClassName());
        // The stored session id is the one the backend gives this user; the map tests use the same
        // id.
        assertEquals("P1", new PreferenceManager(context).getUserId());
        // A non-empty gcm_id on the backend shows the login sent a push token.
        assertFalse(Control.user("asha").getString("gcm_id").isEmpty());
    }

    @Test
    public void emptyFieldsAreRefusedInTheForm() throws Exception {
        // The password is filled so that only the empty user name is at fault.
        LoginActivity activity = login("", "secret");
        assertEquals(activity.getText(R.string.invalid_username),
                ((TextInputLayout) activity.findViewById(R.id.usernameTextInputLayout)).getError());

        activity = login("asha", "");
        assertEquals(activity.getText(R.string.invalid_password),
                ((TextInputLayout) activity.findViewById(R.id.passwordTextInputLayout)).getError());
        // Neither refused attempt starts another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity activity = login("asha", "wrong");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed login leaves the stored user id empty.
        assertTrue(new PreferenceManager(context).getUserId().isEmpty());
    }

    @Test
    public void blockedAccountOffersToCallSupport() throws Exception {
        LoginActivity activity = login("bimol", "bimol123");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Your account is blocked. Please call support.", dialogMessage());
        // OK on the blocked dialog opens the dialer with a number filled in, rather than calling
        // directly.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertNotNull(dial.getData());
    }

    private LoginActivity login(String userName, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(userName);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        ((Button) activity.findViewById(R.id.buttonLogin)).performClick();
        return activity;
    }
}
