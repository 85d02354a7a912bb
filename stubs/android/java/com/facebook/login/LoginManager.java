// Stand-in for the Facebook SDK: LoginManager. Facebook sign-in is not rebuilt: logging in starts
// nothing; the host's part returns the signed-in account to the activity's onActivityResult with
// request code REQUEST_CODE, RESULT_OK and the extras below (see CallbackManager).
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    public static final int REQUEST_CODE = 64206;
    /** The account's user id (string). */
    public static final String EXTRA_USER_ID = "facebook_user_id";
    /** The account's profile as the me-request returns it (JSON string: id, name, email, gender,
     * picture.data.url). */
    public static final String EXTRA_PROFILE_JSON = "facebook_profile_json";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts nothing, unlike the SDK, which opens the Facebook sign-in screen.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
