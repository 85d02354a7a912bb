/*
 * Fills the form from stored preferences. On save it checks that the name and e-mail are not
 * blank, then posts the name, e-mail and selected gender id. After a successful update the posted
 * parameters are stored locally. If the mobile field differs from the stored number, a code is
 * sent to the new number and VerifyOtpActivity is opened for a result. The newMobile field carries
 * that number across the second request and the result callback, and only a verified result writes
 * it to preferences.
 */
package com.elsarix.lamjingbacab.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.adapters.GenderSpinnerAdapter;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;
import com.elsarix.lamjingbacab.views.Registration.VerifyOtpActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the passenger's name, e-mail and gender. A changed mobile number is stored only after the
 * code sent to it is verified.
 */
public class MyProfileActivity extends CoreActivity {

    /**
     * onActivityResult matches this code to recognise the return from the code screen.
     */
    private static final int REQUEST_VERIFY_MOBILE = 1;

    private EditText fullNameEditText, emailEditText, mobileEditText;
    private Spinner genderSpinner;
    private GenderSpinnerAdapter genderAdapter;
    /**
     * Set only after a successful profile update, and read afterwards by _sendOtp and
     * onActivityResult.
     */
    private String newMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("My Profile");
        Utilities.setCustomTitleFont(this, toolbar);

        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        fullNameEditText = findViewById(R.id.fullNameEditText);
        emailEditText = findViewById(R.id.emailEditText);
        mobileEditText = findViewById(R.id.mobileEditText);
        genderSpinner = findViewById(R.id.genderSpinner);
        Button saveProfileButton = findViewById(R.id.saveProfileButton);

        Utilities.setFonts(MyApplication.openSansRegular, fullNameEditText, emailEditText, mobileEditText);
        saveProfileButton.setTypeface(MyApplication.openSansLight);

        genderAdapter = new GenderSpinnerAdapter(this);
        genderSpinner.setAdapter(genderAdapter);

        fullNameEditText.setText(preferenceManager.getUserFullName());
        emailEditText.setText(preferenceManager.getUserMail());
        mobileEditText.setText(preferenceManager.getMobileNumber());
        // Selects each position whose id equals the stored gender. The loop does not stop at a
        // match, so if ids repeat, the last one wins; with no match, the spinner keeps its default
        // selection.
        for (int i = 0; i < genderAdapter.getCount(); i++) {
            if (genderAdapter.getId(i).equals(preferenceManager.getUserGender()))
                genderSpinner.setSelection(i);
        }

        saveProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks stop at the first blank field. The mobile field is not checked here;
                // its change is handled after the update succeeds.
                if (fullNameEditText.getText().toString().trim().length() == 0) {
                    fullNameEditText.setError("Name must not be empty");
                } else if (emailEditText.getText().toString().trim().length() == 0) {
                    emailEditText.setError("Email must not be empty");
                } else {
                    _updateProfile();
                }
            }
        });
    }

    private void _updateProfile() {
        // Declared final so that the success callback can store this same map.
        final Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("userid", preferenceManager.getUserId());
        params.put("fullname", fullNameEditText.getText().toString().trim());
        params.put("email", emailEditText.getText().toString().trim());
        // The id at the selected position is posted, not the label shown in the spinner.
        params.put("gender", genderAdapter.getId(genderSpinner.getSelectedItemPosition()));

        showProgressD();
        new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/updateprofile", params)
                .POST(new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject response) throws JSONException {
                        hideProgressD();
                        if (response.getBoolean("status")) {
                            // Only the user keys of the parameters are stored.
                            preferenceManager.setUserDetails(new JSONObject(params));
                            // The field is read only after the update succeeds, so the compared
                            // value is what is in the field when the reply arrives.
                            newMobile = mobileEditText.getText().toString().trim();
                            // For example, with "9876543210" stored, an unchanged field only shows
                            // "Profile updated.", while "9123456780" in the field sends a code to
                            // that number.
                            if (newMobile.equals(preferenceManager.getMobileNumber())) {
                                CustomAlertDialog.makeSimpleAlert(context, null, "Profile updated.");
                            } else {
                                // The new number is posted only to the code request, never to the
                                // profile update.
                                _sendOtp();
                            }
                        } else {
                            onVolleyError(response.getString("message"));
                        }
                    }

                    @Override
                    public void onVolleyError(String errorMessage) {
                        hideProgressD();
                        CustomAlertDialog.makeSimpleAlert(context, null, errorMessage);
                    }
                });
    }

    private void _sendOtp() {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        params.put("userid", preferenceManager.getUserId());
        params.put("mobile", newMobile);

        showProgressD();
        new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/sendotp", params)
                .POST(new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject response) throws JSONException {
                        hideProgressD();
                        if (response.getBoolean("status")) {
                            Intent intent = new Intent(context, VerifyOtpActivity.class);
                            intent.putExtra("fromProfile", true);
                            intent.putExtra("mobile", newMobile);
                            // The code screen is told that it was opened from the profile and
                            // which number it is verifying.
                            startActivityForResult(intent, REQUEST_VERIFY_MOBILE);
                        } else {
                            onVolleyError(response.getString("message"));
                        }
                    }

                    @Override
                    public void onVolleyError(String errorMessage) {
                        hideProgressD();
                        CustomAlertDialog.makeSimpleAlert(context, null, errorMessage);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Going back from the code screen leaves the old number in place.
        if (requestCode == REQUEST_VERIFY_MOBILE && resultCode == RESULT_OK && data.getBooleanExtra("status", false)) {
            // Only a "mobile" entry is passed, so the stored number is the only detail this call
            // sets.
            preferenceManager.setUserDetails(new JSONObject(Collections.singletonMap("mobile", newMobile)));
            CustomAlertDialog.makeSimpleAlert(context, null, "Profile updated.");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
