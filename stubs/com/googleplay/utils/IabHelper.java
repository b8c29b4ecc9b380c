/*
 * Stand-in for the Google Play in-app billing helper (billing service, not rebuilt). Its purchase
 * screen is the stand-in StoreActivity, which answers unpaid unless a test's own call to setPaid
 * has set it to paid. Owned purchases are kept in the stand-in's own preferences, as Google Play
 * keeps them for the account, until they are consumed.
 */
package com.googleplay.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;

public class IabHelper {
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_PAYLOAD = "payload";
    private static final String PREFS = "googleplay_stand_in";
    private static final String PREFS_OWNED = "googleplay_stand_in_owned";
    private static final String PAID = "paid";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info, Intent data);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private boolean debugLog;
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * The public key is ignored here, so no purchase signature is ever verified, whereas the
     * sample helper rejects purchases whose signature fails.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
    }

    /** Only a test's own call sets the stand-in store to paid. */
    public static void setPaid(Context ctx, boolean paid) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PAID, paid).commit();
    }

    static boolean isPaid(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PAID, false);
    }

    static SharedPreferences owned(Context ctx) {
        return ctx.getSharedPreferences(PREFS_OWNED, Context.MODE_PRIVATE);
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    private void log(String msg) {
        if (debugLog) {
            Log.d("IabHelper", msg);
        }
    }

    /**
     * Reports success at once on the caller's thread, whereas the sample helper binds to the
     * billing service first and can report billing as unavailable.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        log("setup");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Runs and answers on the caller's thread, unlike the sample helper, which queries on a
     * background thread.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (Map.Entry<String, ?> entry : owned(context).getAll().entrySet()) {
            try {
                inventory.addPurchase(new Purchase((String) entry.getValue(), ""));
            } catch (JSONException e) {
                log("bad owned purchase " + entry.getKey());
            }
        }
        log("inventory: " + inventory.getAllPurchases().size() + " owned");
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        log("launch purchase of " + sku);
        this.requestCode = requestCode;
        purchaseListener = listener;
        act.startActivityForResult(new Intent(act, StoreActivity.class)
                .putExtra(EXTRA_SKU, sku).putExtra(EXTRA_PAYLOAD, extraData), requestCode);
    }

    /** Hands the store's answer to the purchase listener; false when the result is not the purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        if (resultCode != Activity.RESULT_OK || purchaseData == null) {
            // A cancelled or unpaid screen gives response 1 here, whereas the sample helper
            // reports a cancel with its own code, -1005.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Unpaid."), null, data);
            return true;
        }
        try {
            Purchase purchase = new Purchase(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase, data);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(-1002, "Bad purchase data."), null, data);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        SharedPreferences owned = owned(context);
        boolean wasOwned = owned.contains(purchase.getToken());
        owned.edit().remove(purchase.getToken()).commit();
        listener.onConsumeFinished(purchase, wasOwned
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
    }
}
