/*
 * Verifies a phone number with a one-time code in two flows. After registration, the user id comes
 * from the intent, and success stores the returned user details and login type before opening the
 * passenger home screen. From the profile screen ("fromProfile"), the stored user id and the
 * passed mobile are used, and success returns RESULT_OK to the caller. Both verifying and
 * resending go through _verifyOTP, which picks one of four endpoints from isFromProfile and
 * isResendOTP, and a token present in any successful response is saved.
 */
package com.elsarix.lamjingbacab.views.Registration;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.iid.FirebaseInstanceId;
import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.interfaces.FCMTokenUpdateListener;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.FCMTokenUpdate;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.utilities.Constants;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;
import com.elsarix.lamjingbacab.views.MainActivity.PassengerActivity;
import com.elsarix.lamjingbacab.views.MyProfileActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOtpActivity extends CoreActivity {

    private EditText otpEditText;
    private TextView verificationTextOne, verificationTextTwo;
    private Button verifyButton;

    /**
     * Set in onCreate from the "uniqueId" extra, then replaced by the stored user id in the
     * profile flow.
     */
    private String uniqueId;
    public String mobile;
    public boolean isFromProfile = false;
    /**
     * Defaults to "normal" when the extra is absent; FbRegisterActivity passes "facebook". It is
     * saved as the login type only after a successful registration verification.
     */
    String loginType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);

        // Toolbar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utilities.setCustomTitleFont(this,  mToolbar);

        uniqueId = getIntent().getExtras().getString("uniqueId");
        loginType = getIntent().getExtras().getString("logintype", "normal");

        // initViews runs before the profile flag is read; it only builds views and the resend
        // text, none of which depends on isFromProfile.
        initViews();
        if(getIntent().getBooleanExtra("fromProfile", false)) {
            isFromProfile = true;
            mobile = getIntent().getStringExtra("mobile");
            uniqueId = preferenceManager.getUserId();
        }
    }

    /**
     * With A as the not-received text and B as the click-here text, bold covers only B, starting
     * just after A and the newline at index A.length()+1. The clickable span covers B and the
     * trailing sentence through the end, so tapping either one resends the code.
     */
    private void makeVerificationText() {
        String messageOne = getString(R.string.not_receive_code);
        String messageTwo = "\n";
        String messageThree = getString(R.string.Click_here);
        String text1 = messageOne + messageTwo + messageThree;
        String text2 = " "+getString(R.string.to_receive_a_new_code);
        String text = text1+text2;

        SpannableString spannable = new SpannableString(text);

        spannable.setSpan(new StyleSpan(Typeface.BOLD), messageOne.length()+messageTwo.length(),
                messageOne.length()+messageTwo.length()+messageThree.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                reSendOTP();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, messageOne.length()+messageTwo.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        verificationTextTwo.setText(spannable);
        verificationTextTwo.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void reSendOTP() {
        _verifyOTP(null, true);
    }

    @Override
    protected void initViews() {
        super.initViews();
        verificationTextOne = (TextView) findViewById(R.id.verification_text_top);
        verificationTextTwo = (TextView) findViewById(R.id.verification_text_bottom);
        otpEditText = (EditText) findViewById(R.id.registerVerifyEditText);
        verifyButton = (Button) findViewById(R.id.verify_otp_btn);

        verificationTextOne.setTypeface(MyApplication.openSansRegular);
        verificationTextTwo.setTypeface(MyApplication.openSansRegular);
        otpEditText.setTypeface(MyApplication.openSansRegular);
        verifyButton.setTypeface(MyApplication.openSansLight);

        makeVerificationText();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() ==  android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    public void onClickVerifyBtn(View v) {
        String otpString = otpEditText.getText().toString().trim();

        // Whitespace-only input trims to empty and shows the prompt instead of calling the server.
        if (otpString != null && otpString.length() > 0 && !otpString.equalsIgnoreCase("")) {
            _verifyOTP(otpString, false);
        } else {
            showSimpleAlert(null, getString(R.string.enter_verification_code));
        }
    }

    /**
     * Endpoint choice: profile plus verify goes to verifyotp, registration plus verify to
     * verifyaccount, profile plus resend to sendotp with the mobile added, and registration plus
     * resend to resendotp. A resend sends no otp key, so otpString is null only when isResendOTP
     * is true.
     */
    private void _verifyOTP(String otpString, final boolean isResendOTP) {
        String url;
        if(isFromProfile)
            url = "https://cabservice.example/backoffice/android/Passenger/verifyotp";
        else
            url = "https://cabservice.example/backoffice/android/Passenger/verifyaccount";
        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        params.put("userid", uniqueId);

        if (isResendOTP) {
            if(isFromProfile) {
                params.put("mobile", mobile);
                url = "https://cabservice.example/backoffice/android/Passenger/sendotp";
            } else {
                url = "https://cabservice.example/backoffice/android/Passenger/resendotp";
            }
        } else
            params.put("otp", otpString);

        showProgressD();
        new VolleyRequest(context, url, params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject result) throws JSONException {
                // A successful resend only saves any token and stays on this screen; navigation
                // happens only after a verify.
                if (result.getBoolean("status")) {
                    hideProgressD();
                    if(result.has("token")) {
                        preferenceManager.setUserToken(result.getString("token"));
                    }
                    if (!isResendOTP) {
                        if(isFromProfile) {
                            Intent intent = new Intent(context, MyProfileActivity.class);
                            intent.putExtra("status", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            JSONObject jsonObject = result.getJSONObject("data");
                            // User details and login type are stored before the success dialog, so
                            // they are already in place when its OK handler opens the home screen.
                            preferenceManager.setUserDetails(jsonObject);
                            preferenceManager.setLoginType(loginType);
                            showSuccessAlert();
                        }
                    }
                } else {
                    onVolleyError(result.getString("message"));
                }
            }

            @Override
            public void onVolleyError(String result) {
                hideProgressD();
                showSimpleAlert(null, result);
            }
        });
    }

    /**
     * The dialog is not cancelable, so OK is the only way out. If a Firebase token exists, it is
     * sent through FCMTokenUpdate and the home screen opens only in that update's completion
     * callback; otherwise the home screen opens right away. NEW_TASK together with CLEAR_TASK
     * clears the existing task, so back does not return to registration.
     */
    private void showSuccessAlert() {
        CustomAlertDialog alertDialog = CustomAlertDialog.getInstance(this);
        alertDialog.setTitle(getString(R.string.success))
                .setMessage(getString(R.string.reg_success_msg))
                .setCancelable(false)
                .setOkButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                        if (refreshedToken != null) {
                            Constants.makeLog("Refreshed token: " + refreshedToken);
                            new FCMTokenUpdate(refreshedToken, context, new FCMTokenUpdateListener() {
                                @Override
                                public void onCompleteUpdate() {
                                    Intent intent = new Intent(context, PassengerActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        } else {
                            Intent intent = new Intent(context, PassengerActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
    }

    /**
     * Takes the dialog from CustomAlertDialog.getInstance, sets the message first and the title
     * only when one is given.
     */
    private void showSimpleAlert(String title, String msg) {
        CustomAlertDialog alertDialog = CustomAlertDialog.getInstance(this);
        alertDialog.setMessage(msg);

        if(title != null)
            alertDialog.setTitle(title);

        alertDialog.setOkButton("Ok", null);
    }

}
