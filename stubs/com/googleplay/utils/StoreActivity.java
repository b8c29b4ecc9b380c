/*
 * Stand-in for Google Play's purchase screen (billing service, not rebuilt): it answers unpaid,
 * unless a test's own call to IabHelper.setPaid has set the store to paid; then it records the
 * purchase as owned and answers with its purchase data, as Google Play does.
 */
package com.googleplay.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!IabHelper.isPaid(this)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            String token = UUID.randomUUID().toString();
            String data = new JSONObject()
                    .put("orderId", "GPA." + token.substring(0, 8))
                    .put("packageName", getPackageName())
                    .put("productId", getIntent().getStringExtra(IabHelper.EXTRA_SKU))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", getIntent().getStringExtra(IabHelper.EXTRA_PAYLOAD))
                    .put("purchaseToken", token).toString();
            IabHelper.owned(this).edit().putString(token, data).commit();
            setResult(RESULT_OK, new Intent()
                    .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, data)
                    .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, ""));
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
