// Stand-in for the Facebook SDK (a sign-in service: not rebuilt), only what the app calls.
// The login dialog is an activity started for result; its RESULT_OK intent carries the extras
// "access_token", "user_id" and optionally "expires_at" (milliseconds since the epoch).
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.LoginStatusCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                (resultCode, data) -> CallbackManagerImpl.deliver(resultCode, data, callback, LoginManager::loggedIn));
    }

    private static LoginResult loggedIn(Intent data) {
        String token = data.getStringExtra("access_token");
        if (token == null) return new LoginResult(null);
        AccessToken accessToken = new AccessToken(token, data.getStringExtra("user_id"),
                data.getLongExtra("expires_at", Long.MAX_VALUE));
        AccessToken.setCurrentAccessToken(accessToken);
        return new LoginResult(accessToken);
    }

    public void retrieveLoginStatus(Context context, LoginStatusCallback callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Checks only the token in memory and answers at once; the real SDK asks the Facebook app
        // on the device and answers later.
        if (accessToken != null && !accessToken.isExpired()) {
            callback.onCompleted(accessToken);
        } else {
            callback.onFailure();
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions))
                .putExtra("app_id", FacebookSdk.getApplicationId());
        // Starts a plain intent with action com.facebook.LOGIN, unlike the real SDK, which opens
        // its own login activity.
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }
}
