/*
 * Launcher screen. A non-empty stored user id skips straight to the main passenger screen.
 * Otherwise the screen offers two buttons: login opens the login form, and sign-up starts a
 * Facebook login that asks for email. On success, a Graph "me" request fetches the profile and
 * passes it on to the Facebook registration screen. Facebook's answer comes back through
 * onActivityResult, which forwards it to the callback manager built in initViews, and that manager
 * then calls the registered callback.
 */
package com.elsarix.lamjingbacab.views.SplashAndLoginSignup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;
import com.elsarix.lamjingbacab.views.Login.LoginActivity;
import com.elsarix.lamjingbacab.views.MainActivity.PassengerActivity;
import com.elsarix.lamjingbacab.views.Registration.FbRegisterActivity;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Launcher: a stored session goes straight on to the main screen; otherwise the passenger logs in
 * or signs up with Facebook.
 */
public class LoginSignupActivity extends CoreActivity {

    /**
     * Created in initViews and used twice: the sign-up callback is registered on it, and
     * onActivityResult passes every result to it.
     */
    private CallbackManager fbCallBackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty id means no session is stored; the launcher test expects sign-out to leave this
        // id empty so that this branch shows the buttons again.
        if (preferenceManager.getUserId().length() != 0) {
            startActivity(new Intent(this, PassengerActivity.class));
            // finish keeps the launcher out of the back stack, and the return stops the layout
            // from being built for a screen that is closing.
            finish();
            return;
        }
        setContentView(R.layout.activity_login_signup);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // This has to exist before the sign-up listener runs, because the Facebook callback is
        // registered on it.
        fbCallBackManager = CallbackManager.Factory.create();

        Button loginButton = findViewById(R.id.loginButton);
        Button signUpButton = findViewById(R.id.signUpButton);
        Utilities.setFonts(MyApplication.openSansLight, loginButton, signUpButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginSignupActivity.this, LoginActivity.class));
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(LoginSignupActivity.this, Arrays.asList("email"));
                // The callback is registered after the login is started. The result still reaches
                // it, because Facebook only delivers the result later, through onActivityResult.
                LoginManager.getInstance().registerCallback(fbCallBackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        _getUserDetailsFromFb(loginResult);
                    }

                    // A cancelled or failed Facebook login does nothing, so the passenger stays on
                    // this screen with both buttons.
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {

                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, onSuccess never fires and sign-up goes no further.
        fbCallBackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The registration screen reads the whole me-request answer from "profile_data".
     */
    private void _getUserDetailsFromFb(LoginResult loginResult) {
        GraphRequest req = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                Intent intent = new Intent(LoginSignupActivity.this, FbRegisterActivity.class);
                intent.putExtra("profile_data", jsonObject.toString());
                startActivity(intent);
            }
        });

        Bundle param = new Bundle();
        // Asks only for these profile fields, with the picture sized 120 by 120.
        param.putString("fields", "id,name,email,gender,picture.width(120).height(120)");
        req.setParameters(param);
        // Runs off the main flow; onCompleted then starts the registration screen.
        req.executeAsync();
    }
}
