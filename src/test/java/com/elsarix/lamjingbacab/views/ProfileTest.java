/*
 * Drives the passenger's profile, about-us and terms screens under Robolectric against the test
 * backend, and checks both what the screens show and what the backend records through Control. The
 * profile tests follow one path. The screen checks its fields, then a save sends name, email and
 * gender to the backend at once. A changed mobile is held back until the code sent to it is
 * entered on the verify screen. Results between separately built activities are handed over by
 * hand with receiveResult, so each test takes, reads and returns those intents itself.
 */
package com.elsarix.lamjingbacab.views;

import static com.elsarix.lamjingbacab.views.SignUpTest.awaitMessage;
import static com.elsarix.lamjingbacab.views.SignUpTest.code;
import static com.elsarix.lamjingbacab.views.SignUpTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.views.MainActivity.PassengerActivity;
import com.elsarix.lamjingbacab.views.Registration.VerifyOtpActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Control;

/** My profile, about us, and the terms from the drawer. */
public class ProfileTest extends AppTestCase {

    @Test
    public void profileEditsAreSavedAndANewMobileIsTakenAfterItsCode() throws Exception {
        PreferenceManager preferences = signIn("asha", "asha123");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        Spinner gender = profile.findViewById(R.id.genderSpinner);
        assertEquals("Asha Devi", ((EditText) profile.findViewById(R.id.fullNameEditText)).getText().toString());
        // Asha's stored gender shows as spinner position 2; the test later moves it to position 1,
        // which the backend records as "m".
        assertEquals(2, gender.getSelectedItemPosition());

        type(profile, R.id.fullNameEditText, "Asha Devi Sharma");
        type(profile, R.id.emailEditText, "asha.sharma@example.com");
        gender.setSelection(1);
        type(profile, R.id.mobileEditText, "+919612000077");
        profile.findViewById(R.id.saveProfileButton).performClick();
        // Saving with a new number opens the verify screen, and the test waits for that start
        // before reading the backend.
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);

        JSONObject user = Control.user("P1");
        assertEquals("Asha Devi Sharma", user.getString("fullname"));
        assertEquals("asha.sharma@example.com", user.getString("email"));
        assertEquals("m", user.getString("gender"));
        // The mobile is still the old one, because a new number is only stored after its code is
        // checked.
        assertEquals("+919612000001", user.getString("mobile"));
        assertEquals("Asha Devi Sharma", preferences.getUserFullName());

        // Taken together with its request, so the same intent can be handed back to the profile in
        // receiveResult below.
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("fromProfile", false));
        // Built from the profile's own intent, so the verify screen gets its extras, fromProfile
        // among them.
        VerifyOtpActivity verify = Robolectric.buildActivity(VerifyOtpActivity.class, started.intent).setup().get();
        type(verify, R.id.registerVerifyEditText, code("+919612000077"));
        verify.findViewById(R.id.verify_otp_btn).performClick();
        waitFor(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());

        // Robolectric does not pass the verify screen's result back to the profile by itself, so
        // it is delivered here, and only then is the new number saved.
        shadowOf(profile).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(verify).getResultIntent());
        assertEquals("Profile updated.", awaitMessage(null));
        assertEquals("+919612000077", preferences.getMobileNumber());
        assertEquals("+919612000077", Control.user("P1").getString("mobile"));
    }

    @Test
    public void profileChecksFieldsAndShowsServerRefusals() throws Exception {
        signIn("asha", "asha123");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        EditText name = profile.findViewById(R.id.fullNameEditText), email = profile.findViewById(R.id.emailEditText);
        // A name of a single space is refused as empty, so the check looks past whitespace.
        name.setText(" ");
        profile.findViewById(R.id.saveProfileButton).performClick();
        assertEquals("Name must not be empty", name.getError().toString());
        name.setText("Asha Devi");
        email.setText("");
        profile.findViewById(R.id.saveProfileButton).performClick();
        assertEquals("Email must not be empty", email.getError().toString());

        // With both fields filled the save reaches the backend, which refuses an address that is
        // already on another account.
        email.setText("bimol@example.com");
        profile.findViewById(R.id.saveProfileButton).performClick();
        assertEquals("This e-mail belongs to another account", awaitMessage(null));

        // The dialog showing now is captured so that the message awaited next comes from a later
        // dialog, not from the e-mail refusal.
        Dialog before = ShadowDialog.getLatestDialog();
        email.setText("asha@example.com");
        type(profile, R.id.mobileEditText, "+919612000002");
        profile.findViewById(R.id.saveProfileButton).performClick();
        assertEquals("This mobile number belongs to another account", awaitMessage(before));

        // An unchanged number needs no code.
        before = ShadowDialog.getLatestDialog();
        type(profile, R.id.mobileEditText, "+919612000001");
        profile.findViewById(R.id.saveProfileButton).performClick();
        assertEquals("Profile updated.", awaitMessage(before));
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void wrongCodeKeepsTheOldMobile() throws Exception {
        signIn("asha", "asha123");
        VerifyOtpActivity verify = Robolectric.buildActivity(VerifyOtpActivity.class, new Intent(context,
                VerifyOtpActivity.class).putExtra("fromProfile", true).putExtra("mobile", "+919612000077")).setup().get();
        // The link asks for the code, as the profile screen does.
        SignUpTest.clickLink(verify, R.id.verification_text_bottom);
        waitFor(() -> Control.lastSmsTo("+919612000077") != null);
        // Picks a code that cannot be right: if the number's real code is "0000" the test types
        // "1111", and otherwise it types "0000".
        String wrong = code("+919612000077").equals("0000") ? "1111" : "0000";
        type(verify, R.id.registerVerifyEditText, wrong);
        verify.findViewById(R.id.verify_otp_btn).performClick();
        assertEquals("The verification code is wrong", awaitMessage(null));
        // The verify screen stays open, and the backend still holds the old number.
        assertFalse(verify.isFinishing());
        assertEquals("+919612000001", Control.user("P1").getString("mobile"));
    }

    @Test
    public void aboutUsShowsTheTextAndDialsSupport() throws Exception {
        signIn("asha", "asha123");
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        TextView content = about.findViewById(R.id.contentTV);
        // The text arrives from the backend after start-up, so the test waits for it instead of
        // reading it at once.
        waitFor(() -> content.getText().toString().contains("We connect passengers with licensed cab drivers"));
        about.findViewById(R.id.aboutBtnCall).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        // ACTION_DIAL only fills in the dialler, so it needs no call permission, unlike the driver
        // call in the ride tests.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+913852000100", dial.getDataString());
    }

    @Test
    public void aboutUsWithoutAnAnswerShowsNetworkErrorAndDialsNothing() throws Exception {
        signIn("asha", "asha123");
        // The backend is stopped before the screen is built, so the screen's first load fails and
        // the network error is shown.
        BackendServer.stop();
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        assertEquals(about.getString(R.string.network_error), awaitMessage(null));
        // With no number loaded, the call button starts nothing and shows a toast asking for a
        // later try.
        about.findViewById(R.id.aboutBtnCall).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());
        assertEquals("Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerShowsTheTerms() throws Exception {
        signIn("asha", "asha123");
        PassengerActivity main = Robolectric.buildActivity(PassengerActivity.class).setup().get();
        RecyclerView items = main.findViewById(R.id.rvNavigation);
        String terms = main.getString(R.string.terms_and_conditions);
        // The terms row is the last one.
        View row = drawerRow(main, items.getAdapter().getItemCount() - 1);
        // The row's title is checked before the click, so the terms are known to open from the
        // right row.
        assertEquals(terms, ((TextView) row.findViewById(R.id.tvNavTitle)).getText().toString());
        Dialog before = ShadowDialog.getLatestDialog();
        row.findViewById(R.id.clNavRow).performClick();
        // The dialog carries the terms text as its message and the same string as the row for its
        // title.
        assertTrue(awaitMessage(before).startsWith("Fares are worked out from the distance"));
        assertEquals(terms, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text_view)).getText().toString());
    }
}
