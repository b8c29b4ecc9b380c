package com.garrania.support;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garrania.plugin.Bridge;
import com.garrania.plugin.Plugin;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher: background and loading screen first, then, once the update completes, the SDK's
 * login screen and the token login, then the game.
 */
public class GameActivity extends Cocos2dxActivity {
    private static final String TAG = "GameActivity";
    /**
     * Set in onCreate; a recreated activity replaces it. startGame depends on it.
     */
    public static GameActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Must come before readImei, whose fallback reads this hashed id back from Bridge.
        Bridge.setHashDeviceId(Bridge.getHashedDeviceId(this));
        Bridge.setIMEI(readImei());
        // Builds the plugin, and with it the channel that ServerVersions filters by.
        Bridge.setCocosActivity(this);

        // The background goes on first, so the loading screen is laid over it.
        MainBackFragment.attachTo(this);
        LoadingFragment.attachTo(this, new LoadingFragment.UpdateCompleteListener() {
            @Override
            public void onUpdateComplete(LoadingFragment frag, final boolean isUpdateSuccess) {
                Log.i(TAG, "update complete: " + isUpdateSuccess);
                // The callback is not assumed to be on the UI thread, so fragment changes and
                // finish are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isUpdateSuccess) {
                            // The installer has the new APK, or the update failed: the next start tries again.
                            finish();
                            return;
                        }
                        // The loading screen goes before the SDK shows its login screen.
                        LoadingFragment.detachFrom(GameActivity.this);
                        initSdk();
                    }
                });
            }
        });
    }

    /**
     * The phone's IMEI, or the hashed device id where the phone gives none (no permission, or no
     * telephony), so that the test whitelist still names one device.
     */
    private String readImei() {
        String imei = null;
        try {
            imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            Log.w(TAG, "no READ_PHONE_STATE: " + e.getMessage());
        }
        // A null IMEI and an empty one both fall back to the hashed id.
        return imei == null || imei.isEmpty() ? Bridge.getHashDeviceId() : imei;
    }

    private void initSdk() {
        Bridge.init(new Plugin.PluginInitComplete() {
            @Override
            public void initComplete(boolean ret) {
                Log.i(TAG, "sdk init complete: " + ret);
                // The login goes ahead whatever the init result; that result is only logged.
                Bridge.preLogin(GameActivity.this, new Plugin.LoginListener() {
                    @Override
                    public void afterLogin(String id) {
                        Log.i(TAG, "login result: " + id);
                        startGame();
                    }
                });
            }
        }, this);
    }

    /**
     * Leaves the loading screens for the game.
     */
    public static void startGame() {
        // Throws NullPointerException if no GameActivity has been created yet.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainBackFragment.detachFrom(instance);
                Log.i(TAG, "startGame");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the results of activities the plugin started, such as the Facebook sign-in the
        // login tests answer.
        Bridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bridge.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bridge.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bridge.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Bridge.onStop();
    }

    @Override
    protected void onDestroy() {
        // Here the plugin is released before the activity's own teardown, the reverse of the order
        // in onCreate.
        Bridge.destroy();
        super.onDestroy();
    }
}
