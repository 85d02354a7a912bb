// Stand-in for the Facebook SDK: CallbackManager. Sign-in is the host's part: it returns a result
// intent to the activity, which passes it here through onActivityResult. With request code
// LoginManager.REQUEST_CODE, RESULT_OK and the extras LoginManager.EXTRA_USER_ID and
// LoginManager.EXTRA_PROFILE_JSON, the account becomes the current AccessToken and the registered
// callback's onSuccess is called; any other result for that request code is a cancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {

    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Called by LoginManager.registerCallback. */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null) {
            return false;
        }
        String userId = data != null ? data.getStringExtra(LoginManager.EXTRA_USER_ID) : null;
        String profile = data != null ? data.getStringExtra(LoginManager.EXTRA_PROFILE_JSON) : null;
        if (resultCode == Activity.RESULT_OK && userId != null && profile != null) {
            AccessToken token = new AccessToken(userId, profile);
            AccessToken.setCurrentAccessToken(token);
            loginCallback.onSuccess(new LoginResult(token));
        } else {
            // The SDK calls onError for an uncanceled result without a token; this stub cancels.
            loginCallback.onCancel();
        }
        return true;
    }
}
