/*
 * Posts the app key and the trimmed text of the one field as "username" when the send button is
 * tapped and a connection is present. The loading overlay stays up until the reply comes. Then
 * either the server's "message" or the error text is shown in an alert. The screen stays open
 * whatever the outcome, so the entry can be corrected and sent again.
 */
package com.elsarix.lamjingbacab.views.Login;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.utilities.ConnectionDetector;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the typed user name or e-mail to the server and shows its answer.
 */
public class ForgotPassword extends CoreActivity {

    private EditText usernameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Forgot Password");
        Utilities.setCustomTitleFont(this, toolbar);
        // Must come after setContentView, because initViews looks up the field and the button in
        // the inflated layout.
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        usernameEditText = findViewById(R.id.usernameEditText);
        Button sendButton = findViewById(R.id.sendButton);
        Utilities.setFonts(MyApplication.openSansLight, usernameEditText, sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When there is no connection, only the error dialog is shown and nothing is
                // posted.
                if (ConnectionDetector.isConnectedOrConnecting(context)) {
                    _forgotPassword();
                } else {
                    ConnectionDetector.errorDialog(context);
                }
            }
        });
    }

    private void _forgotPassword() {
        Map<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(false));
        // The text is trimmed, but an empty field is still posted; whether it is accepted is up to
        // the server's reply.
        params.put("username", usernameEditText.getText().toString().trim());

        showProgressD();
        new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/forgotpassword", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) throws JSONException {
                hideProgressD();
                // The reply's "status" is not read, so success and failure both end in the same
                // alert showing the server's message.
                CustomAlertDialog.makeSimpleAlert(ForgotPassword.this, null, response.getString("message"));
            }

            @Override
            public void onVolleyError(String error) {
                hideProgressD();
                CustomAlertDialog.makeSimpleAlert(ForgotPassword.this, null, error);
            }
        });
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
