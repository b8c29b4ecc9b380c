/*
 * Stand-in for Facebook's sign-in screen (sign-in service, not rebuilt): it signs this install's
 * one stand-in account in at once and answers through the activity result, as the real screen
 * does when the user accepts. A result carrying EXTRA_ERROR is what a refused sign-in answers.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class FacebookActivity extends Activity {
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences account = getSharedPreferences("facebook_stand_in", MODE_PRIVATE);
        String userId = account.getString(EXTRA_USER_ID, null);
        if (userId == null) {
            userId = "fb" + (UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            account.edit().putString(EXTRA_USER_ID, userId).commit();
        }
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_APP_ID, getPackageName())
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_TOKEN, UUID.randomUUID().toString()));
        finish();
    }
}
