/*
 * Covers password recovery and the Facebook sign-up path through registration and code
 * verification, and checks both the screens and the backend state read through Control. Screens
 * are chained by building each next activity from the intent the one before it started. Facebook
 * login is simulated by passing LoginManager's result straight to onActivityResult. awaitMessage
 * takes the dialog that was latest before, so a second message on the same screen is not mistaken
 * for the first. The static helpers type, clickLink, code and awaitMessage are package-visible, so
 * other tests in this package can call them.
 */
package com.elsarix.lamjingbacab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.views.Login.ForgotPassword;
import com.elsarix.lamjingbacab.views.Login.LoginActivity;
import com.elsarix.lamjingbacab.views.MainActivity.PassengerActivity;
import com.elsarix.lamjingbacab.views.Registration.FbRegisterActivity;
import com.elsarix.lamjingbacab.views.Registration.VerifyOtpActivity;
import com.elsarix.lamjingbacab.views.SplashAndLoginSignup.LoginSignupActivity;
import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.Control;

/** Forgot password, and signing up with Facebook. */
public class SignUpTest extends AppTestCase {

    /**
     * The Facebook profile JSON given to the sign-up screens. Its email and female gender are
     * checked after registration, and one test removes the email key from this text.
     */
    private static final String PROFILE = "{\"id\":\"fb7001\",\"name\":\"Tombi Devi\",\"email\":\"tombi@example.com\","
            + "\"gender\":\"female\",\"picture\":{\"data\":{\"url\":\"https://graph.example/fb7001.jpg\"}}}";

    @Test
    public void forgotPasswordShowsTheServersAnswer() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Tapping the link starts ForgotPassword; that intent is popped and used to build the
        // screen.
        login.findViewById(R.id.forgotPasswordTextView).performClick();
        ForgotPassword activity = Robolectric.buildActivity(ForgotPassword.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        type(activity, R.id.usernameEditText, "asha");
        activity.findViewById(R.id.sendButton).performClick();
        // The server's answer is shown as a dialog message.
        assertEquals("A new password was sent to your registered mobile number", awaitMessage(null));
        // The new password goes by SMS to the number registered for the account entered above.
        assertTrue(Control.lastSmsTo("+919612000001").startsWith("Your new password is"));
    }

    @Test
    public void signUpWithFacebookRegistersVerifiesAndOpensMainScreen() throws Exception {
        LoginSignupActivity start = Robolectric.buildActivity(LoginSignupActivity.class).setup().get();
        start.findViewById(R.id.signUpButton).performClick();
        // Gives the screen a successful result under LoginManager's request code, with the user id
        // and the profile above, as if Facebook had returned.
        shadowOf(start).callOnActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb7001").putExtra(LoginManager.EXTRA_PROFILE_JSON, PROFILE));
        // peekNextStartedActivity leaves the intent in place, so the next step can pop it with
        // getNextStartedActivity.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);

        FbRegisterActivity register = Robolectric.buildActivity(FbRegisterActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        assertEquals("Tombi Devi", text(register, R.id.welcomeNameTv));
        assertEquals("tombi@example.com", text(register, R.id.editTextMailId));
        // Ten-digit numbers are typed in; the backend stores them with +91 in front, as checked
        // below.
        type(register, R.id.editTextMobileNumber, "9612345678");
        type(register, R.id.edittext_relative_number, "9612345679");
        register.findViewById(R.id.buttonRegister).performClick();
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);

        Intent verifyIntent = shadowOf(register).getNextStartedActivity();
        // The verification intent carries the login type and the new user's id; the id is used to
        // read the user's record from the backend.
        assertEquals("facebook", verifyIntent.getStringExtra("logintype"));
        String userId = verifyIntent.getStringExtra("uniqueId");
        JSONObject user = Control.user(userId);
        assertEquals("+919612345678", user.getString("mobile"));
        assertEquals("+919612345679", user.getString("sos_number"));
        // The profile's "female" is stored as "f".
        assertEquals("f", user.getString("gender"));
        // The user stays unverified until a code is accepted.
        assertFalse(user.getBoolean("verified"));

        // A new code is asked for; only that one is then accepted.
        VerifyOtpActivity verify = Robolectric.buildActivity(VerifyOtpActivity.class, verifyIntent).setup().get();
        // Counting the outbox first lets the wait spot the SMS that the resend link sends.
        int sent = Control.smsOutbox().size();
        clickLink(verify, R.id.verification_text_bottom);
        waitFor(() -> Control.smsOutbox().size() > sent);
        // code reads the latest SMS to the number, which is the resent code, not the one sent at
        // registration.
        type(verify, R.id.registerVerifyEditText, code("+919612345678"));
        verify.findViewById(R.id.verify_otp_btn).performClick();
        assertEquals(verify.getString(R.string.reg_success_msg), awaitMessage(null));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);

        assertEquals(PassengerActivity.class.getName(),
                shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        // After verification the user id is stored in preferences, and a push id is saved with the
        // user on the backend.
        assertEquals(userId, new PreferenceManager(context).getUserId());
        assertTrue(Control.user(userId).getBoolean("verified"));
        assertFalse(Control.user(userId).getString("gcm_id").isEmpty());
    }

    @Test
    public void termsLinkShowsTheTerms() throws Exception {
        FbRegisterActivity register = fbRegister(PROFILE);
        clickLink(register, R.id.sign_terms_text_view);
        // The terms link opens a dialog whose message begins with the fare terms and whose title
        // is the terms string.
        assertTrue(awaitMessage(null).startsWith("Fares are worked out from the distance"));
        assertEquals(register.getString(R.string.terms_and_conditions), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.title_text_view)).getText().toString());
    }

    @Test
    public void registrationFormRefusesBadEmailAndPhones() throws Exception {
        // Removing the email key together with its comma keeps the JSON valid and leaves the email
        // field empty.
        FbRegisterActivity register = fbRegister(PROFILE.replace("\"email\":\"tombi@example.com\",", ""));
        assertEquals("", text(register, R.id.editTextMailId));
        // Five digits and two digits are both refused as phone numbers.
        type(register, R.id.editTextMobileNumber, "96123");
        type(register, R.id.edittext_relative_number, "12");
        register.findViewById(R.id.buttonRegister).performClick();
        assertEquals("Email must not be empty", error(register, R.id.editTextMailId));
        assertEquals("Enter valid phone number", error(register, R.id.editTextMobileNumber));
        assertEquals("Enter valid phone number", error(register, R.id.edittext_relative_number));

        // An address with no dot after the @ is refused as invalid rather than as empty, while the
        // ten-digit mobile now clears its error.
        type(register, R.id.editTextMailId, "tombi@example");
        type(register, R.id.editTextMobileNumber, "9612345678");
        register.findViewById(R.id.buttonRegister).performClick();
        assertEquals("Enter a valid email address", error(register, R.id.editTextMailId));
        assertNull(error(register, R.id.editTextMobileNumber));

        // Running the posted work first means any delayed screen start or SMS would be caught by
        // the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(register).getNextStartedActivity());
        assertTrue(Control.smsOutbox().isEmpty());
    }

    @Test
    public void registrationShowsServerRefusalsAndTakesAValidReferralCode() throws Exception {
        FbRegisterActivity register = fbRegister(PROFILE);
        // This number already belongs to a seeded account, so the server refuses it.
        type(register, R.id.editTextMobileNumber, "9612000001");
        register.findViewById(R.id.buttonRegister).performClick();
        assertEquals("This mobile number is already registered", awaitMessage(null));

        register.findViewById(R.id.have_text_view).performClick();
        assertTrue(register.findViewById(R.id.editTextReferralCode).isShown());
        type(register, R.id.editTextMobileNumber, "9612345678");
        type(register, R.id.editTextReferralCode, "NOPE10");
        // The refusal's dialog is kept so awaitMessage waits for the next dialog instead of
        // returning this one again.
        Dialog first = ShadowDialog.getLatestDialog();
        register.findViewById(R.id.buttonRegister).performClick();
        assertEquals("This referral code is not valid", awaitMessage(first));
        // Nothing is started after a refused referral code.
        assertNull(shadowOf(register).getNextStartedActivity());

        // A known referral code lets registration go on to verification.
        type(register, R.id.editTextReferralCode, "ASHA50");
        register.findViewById(R.id.buttonRegister).performClick();
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(VerifyOtpActivity.class.getName(),
                shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void verificationRefusesEmptyAndWrongCodes() throws Exception {
        // P1 is verified already: it has no pending code and gets no new one.
        VerifyOtpActivity verify = Robolectric.buildActivity(VerifyOtpActivity.class,
                new Intent(context, VerifyOtpActivity.class).putExtra("uniqueId", "P1")).setup().get();
        // With the code box empty, the prompt to enter a code is shown.
        verify.findViewById(R.id.verify_otp_btn).performClick();
        assertEquals(verify.getString(R.string.enter_verification_code), awaitMessage(null));

        Dialog before = ShadowDialog.getLatestDialog();
        // Any code is wrong here, since no code is pending for this user.
        type(verify, R.id.registerVerifyEditText, "1234");
        verify.findViewById(R.id.verify_otp_btn).performClick();
        assertEquals("The verification code is wrong", awaitMessage(before));

        before = ShadowDialog.getLatestDialog();
        clickLink(verify, R.id.verification_text_bottom);
        assertEquals("This account is already verified", awaitMessage(before));
        // The stored user id stays empty and nothing is started, because no verification
        // succeeded.
        assertTrue(new PreferenceManager(context).getUserId().isEmpty());
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    /**
     * Builds the registration screen directly, with the profile JSON under "profile_data", and
     * skips the Facebook step.
     */
    private FbRegisterActivity fbRegister(String profile) {
        return Robolectric.buildActivity(FbRegisterActivity.class,
                new Intent(context, FbRegisterActivity.class).putExtra("profile_data", profile)).setup().get();
    }

    /** Waits for a dialog newer than the given one and returns its message. */
    static String awaitMessage(Dialog before) throws Exception {
        // Passing null accepts any dialog; passing the dialog that was latest before waits until a
        // different one exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_text_view)).getText().toString();
    }

    /** The last code the backend sent to the number by SMS. */
    static String code(String mobile) {
        String sms = Control.lastSmsTo(mobile);
        // Takes the text after the last space, so an SMS that ends in its code gives just the
        // code; with no space the whole message is returned.
        return sms.substring(sms.lastIndexOf(' ') + 1);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void clickLink(Activity activity, int id) {
        // Expects the view's text to be Spanned with at least one ClickableSpan, and clicks the
        // first span, as a tap on the link would.
        TextView view = activity.findViewById(id);
        Spanned text = (Spanned) view.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
    }

    private static String error(Activity activity, int id) {
        // Turns the view's error into a String and keeps null when no error is set, so assertNull
        // can check a cleared field.
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
