/*
 * Stand-in for the Facebook SDK's LoginManager (sign-in service, not rebuilt): opens the stand-in
 * sign-in screen (com.facebook.FacebookActivity) for a result and turns that result into the
 * callback's success, cancel or error.
 */
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 0xFACE;
    private static LoginManager instance;
    private String defaultAudience = "friends";
    private String loginBehavior = "web_only";

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Only logs in this stub, whereas the SDK's logOut also clears the current access token and
     * profile.
     */
    public void logOut() {
        Log.i("LoginManager", "logOut");
    }

    public String getDefaultAudience() {
        return defaultAudience;
    }

    public void setDefaultAudience(String audience) {
        defaultAudience = audience;
    }

    public String getLoginBehavior() {
        return loginBehavior;
    }

    public void setLoginBehavior(String behavior) {
        loginBehavior = behavior;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Intent intent = new Intent(fragment.getActivity(), FacebookActivity.class);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra(FacebookActivity.EXTRA_ERROR)) {
                    callback.onError(new FacebookAuthorizationException(data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
                } else if (resultCode == Activity.RESULT_OK && data != null) {
                    // On success this stub only hands the token to the callback, unlike the SDK,
                    // which also makes it the current access token.
                    callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_TOKEN),
                            data.getStringExtra(FacebookActivity.EXTRA_APP_ID),
                            data.getStringExtra(FacebookActivity.EXTRA_USER_ID))));
                } else {
                    callback.onCancel();
                }
            }
        });
    }
}
