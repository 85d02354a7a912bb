/*
 * Signs a passenger in, either with a typed username and password or with a Facebook account whose
 * id is used as both credentials, and posts them to the backend login endpoint. Both paths set the
 * shared username, password and login_type fields and then call loginBackground, which shows the
 * progress dialog and sends the POST request. When the reply's status is true, its token, user
 * data and login type are stored in preferenceManager. The current FCM token is then sent to the
 * server when one exists, and PassengerActivity starts as the root of a fresh task. When the
 * status is false, the reply's data chooses between a blocked-account dialog that offers a support
 * call and a plain alert.
 */
package com.elsarix.lamjingbacab.views.Login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NavUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.interfaces.FCMTokenUpdateListener;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.CustomProgressDialog;
import com.elsarix.lamjingbacab.other.FCMTokenUpdate;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.utilities.ConnectionDetector;
import com.elsarix.lamjingbacab.utilities.Constants;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;
import com.elsarix.lamjingbacab.views.MainActivity.PassengerActivity;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends CoreActivity {

    private EditText editTextUsername;
    private EditText editTextPassword;

    private TextInputLayout passwordTextInputLayout;
    private TextInputLayout usernameTextInputLayout;

    private Button buttonLogin;

    /**
     * Written by loginClickListener or by the Graph callback and read by _loginBackground when it
     * builds the POST parameters, so they always hold the values of the latest attempt.
     */
    private String username;
    private String password;

    private CustomProgressDialog progressDialog;

    private TextView loginTextView;
    private Button fbLoginBtn;
    private View socialLoginDividerLayout;

    private final static String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

    private TextView forgotPasswordTextView;

    /**
     * Created in initViews and fed every activity result, so the Facebook SDK can deliver its
     * login outcome to the callback registered in onClickLoginWithFb.
     */
    private CallbackManager fbCallBackManager;
    private TextView logInUsing;

    /**
     * Set to "normal" or "facebook" by the two login paths, sent as acc_type and saved on success;
     * the "google" comparison further down reads it too.
     */
    String login_type;
    String mailSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utilities.setCustomTitleFont(this, toolbar);

        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Built first because showpDialog, hidepDialog and onBackPressed all dereference
        // progressDialog.
        progressDialog = new CustomProgressDialog(this, (CoordinatorLayout) findViewById(R.id.rootView));

        currentApiVersion = Build.VERSION.SDK_INT;

        fbCallBackManager = CallbackManager.Factory.create();

        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        usernameTextInputLayout = (TextInputLayout) findViewById(R.id.usernameTextInputLayout);

        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        passwordTextInputLayout = (TextInputLayout) findViewById(R.id.passwordTextInputLayout);

        buttonLogin = (Button) findViewById(R.id.buttonLogin);

        forgotPasswordTextView = (TextView) findViewById(R.id.forgotPasswordTextView);

        loginTextView = (TextView) findViewById(R.id.loginTextView);
        fbLoginBtn = (Button) findViewById(R.id.fbLoginBtn);

        socialLoginDividerLayout = findViewById(R.id.socialLoginDividerLayout);

        // The social-login divider and Facebook button start hidden, so only the username and
        // password form is visible.
        socialLoginDividerLayout.setVisibility(View.GONE);
        fbLoginBtn.setVisibility(View.GONE);

        forgotPasswordTextView = (TextView) findViewById(R.id.forgotPasswordTextView);

        Utilities.setFonts(MyApplication.openSansRegular, forgotPasswordTextView, loginTextView);
        Utilities.setFonts(MyApplication.openSansLight, fbLoginBtn, editTextUsername, editTextPassword,
                usernameTextInputLayout, passwordTextInputLayout, buttonLogin);

        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, ForgotPassword.class);
                LoginActivity.this.startActivity(i);
            }
        });

        buttonLogin.setOnClickListener(loginClickListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The Facebook callback manager sees every result first, so the SDK login flow can reach
        // its registered callback; the result is still passed on to the superclass.
        fbCallBackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    AccountManager mAccountManager;
    String token;
    int mRequestCode = 101;

    /**
     * Collects the name of each account of type "com.google" on the device into an array of equal
     * length, which is empty when there are none, and keeps the AccountManager in mAccountManager.
     */
    private String[] getAccountNames() {
        mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager.getAccountsByType("com.google");
        String[] names = new String[accounts.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Clears both error states first, so a message from an earlier attempt does not linger
            // once the input is valid.
            passwordTextInputLayout.setErrorEnabled(false);
            usernameTextInputLayout.setErrorEnabled(false);

            // Trimming makes whitespace-only input count as empty; for example, "   " becomes ""
            // and fails the length check below.
            username = editTextUsername.getText().toString().trim();
            password = editTextPassword.getText().toString().trim();

            // The username is checked before the password, so when both are empty only the
            // username error shows and that field gets focus.
            if (username.length() == 0 || username.equals("")) {

                usernameTextInputLayout.setErrorEnabled(true);
                usernameTextInputLayout.setError(getText(R.string.invalid_username));
                editTextUsername.requestFocus();
                return;
            } else if (password.length() == 0 || password.equals("")) {

                passwordTextInputLayout.setErrorEnabled(true);
                passwordTextInputLayout.setError(getText(R.string.invalid_password));
                editTextPassword.requestFocus();
                return;
            }
            // The request is sent only when the device reports a connection or one in progress;
            // otherwise ConnectionDetector shows its error dialog and nothing is sent.
            if ( ConnectionDetector.isConnectedOrConnecting(LoginActivity.this)) {

                login_type = "normal";
                loginBackground();
            }else{

                ConnectionDetector.errorDialog(LoginActivity.this);
            }
        }
    };


    /**
     * _loginBackground calls showpDialog again, and the isShowing guard turns that second call
     * into a no-op.
     */
    private void loginBackground() {

        showpDialog();
        _loginBackground();
    }

    private void showpDialog() {

        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Both request callbacks call this, so the dialog is hidden on success, on a parse failure and
     * on a network error alike.
     */
    private void hidepDialog() {
        if (progressDialog.isShowing())
            progressDialog.hide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if(id == android.R.id.home){
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress dialog is visible, so the user cannot leave
        // mid-request; it works again once a callback hides the dialog.
        if (!progressDialog.isShowing())
            super.onBackPressed();
    }

    private void _loginBackground() {

        showpDialog();

        HashMap<String, String> params = new HashMap<>();

        // The app key comes from preferences and is sent with the credentials and acc_type as POST
        // form parameters.
        params.put("appkey", preferenceManager.getAppKey(false));
        params.put("username", username);
        params.put("password", password);
        params.put("acc_type", login_type);

        String url = "https://cabservice.example/backoffice/android/Passenger/login";

        VolleyRequest request = new VolleyRequest(context, url, params);
        request.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject jsonObject) {

                hidepDialog();

                try {

                    // A true status is success. The "token" key is optional, but "data" is
                    // required: without it getJSONObject throws and the catch below shows a toast
                    // after the token may already have been stored.
                    if (jsonObject.getBoolean("status")) {

                        if (jsonObject.has("token"))
                            preferenceManager.setUserToken(jsonObject.getString("token"));

                        preferenceManager.setUserDetails(jsonObject.getJSONObject("data"));
                        preferenceManager.setLoginType(login_type);
                        if (login_type.equalsIgnoreCase("google"))
                            preferenceManager.setGoogleToken(token);

                        // getToken returns null when no FCM token exists yet; the main screen then
                        // opens at once, otherwise it waits for FCMTokenUpdate to report
                        // completion.
                        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                        if (refreshedToken != null) {
                            // send the FCM token to the server before continuing

                            Constants.makeLog("Refreshed token: " + refreshedToken);
                            new FCMTokenUpdate(refreshedToken, getApplicationContext(), new FCMTokenUpdateListener() {

                                @Override
                                public void onCompleteUpdate() {

                                    openMainActivity();
                                }
                            });

                        } else
                            openMainActivity();

                    } else {

                        // error
                        JSONObject dataObj = jsonObject.getJSONObject("data");

                        // optString with a null fallback tells whether user_status is present. If
                        // it is absent, a plain untitled alert shows; if it equals "blocked" in
                        // any case, a support dialog shows; any other value gives an alert titled
                        // with the invalid string.
                        if (dataObj.optString("user_status", null) != null) {

                            if (dataObj.getString("user_status").equalsIgnoreCase("blocked")) {

                                CustomAlertDialog dialog = new CustomAlertDialog(LoginActivity.this);

                                // Not cancelable, so the user must pick either the call-support or
                                // the cancel button.
                                dialog.setCancelable(false);
                                dialog.setMessage(jsonObject.getString("message"));
                                dialog.setOkButton(getString(R.string.call_support), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        dialog.dismiss();

                                        // ACTION_DIAL opens the dialer with the number filled in
                                        // but places no call; if support_no is absent, the
                                        // exception is printed and the dialer opens with no
                                        // number.
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        try {

                                            intent.setData(Uri.parse("tel:" + dataObj.getString("support_no")));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        startActivity(intent);
                                    }
                                });
                                dialog.setCancelButton(getString(R.string.cancel), null);
                            }else {

                                showSimpleAlert(getString(R.string.invalid), jsonObject.getString("message"));
                            }

                        } else
                            showSimpleAlert(null, jsonObject.getString("message"));
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onVolleyError(String error) {

                // Network or server failures hide the dialog and show the error text as given,
                // with no title.
                hidepDialog();
                showSimpleAlert(null, error);
            }
        });
    }

    private void openMainActivity(){

        Intent i = new Intent(getApplicationContext(),PassengerActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the existing task, so PassengerActivity
        // becomes its only activity and Back from it does not return to this login screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private void showSimpleAlert(String title, String message) {
        CustomAlertDialog.makeSimpleAlert(LoginActivity.this, title, message);
    }

    int currentApiVersion;


    /**
     * Public with a View argument, the signature a layout's onClick attribute calls. It asks for
     * the "email" read permission and registers the callback; the result comes back later through
     * onActivityResult, so the callback is in place before the outcome arrives. Each call
     * registers a callback on the shared LoginManager again.
     */
    public void onClickLoginWithFb(View v) {

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
        LoginManager.getInstance().registerCallback(fbCallBackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // On success, the profile is fetched before the backend login; cancel and error do
                // nothing, so the form stays as it was.
                _getUserDetailsFromFb(loginResult);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });

    }


    /**
     * Runs a Graph "me" request with the new access token. Its callback sets login_type to
     * "facebook", copies the Facebook id into both username and password, and then runs the same
     * backend login as the typed path. If "id" is missing, the exception is only printed and the
     * previous username and password values are sent.
     */
    private void _getUserDetailsFromFb(LoginResult loginResult) {

        GraphRequest req = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(final JSONObject jsonObject, GraphResponse response) {

                login_type = "facebook";
                try {

                    username = jsonObject.getString("id");
                    password = jsonObject.getString("id");

                } catch (JSONException e) {

                    e.printStackTrace();
                }

                loginBackground();
            }
        });

        Bundle param = new Bundle();
        // Asks for id, name, email, gender and a 120×120 picture, though the callback reads only
        // id.
        param.putString("fields", "id,name,email,gender,picture.width(120).height(120)");
        req.setParameters(param);
        // Returns immediately; the callback above runs once the Graph response arrives.
        req.executeAsync();
    }
}
