/*
 * Static facade between the game and one lazily created platform plugin: nearly every lifecycle,
 * login, payment and event call goes through plugin(), which builds the plugin on first use from
 * manifest metadata and then forwards to it. The class also holds process-wide session state that
 * other code sets and reads, such as the hashed device id, IMEI, open id, access token, user
 * fields and the writable path. Further helpers read app info through App.getContext(), keep a
 * small login cache in SharedPreferences, open a store page and log purchase events through the
 * Facebook SDK.
 */
package com.garrania.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.hireal.utils.MoonCommon;
import com.garrania.support.App;
import com.garrania.support.DeviceUuidFactory;
import com.garrania.support.GameActivity;

import java.io.File;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class Bridge {
    private static Plugin sPlugin;
    private static String pluginName = "";
    private static String deviceId;
    /**
     * Defaults to true until setBackKeyEnable changes it; it is only stored here and read back
     * through isBackKeyEnable.
     */
    private static boolean isBackKeyEnable = true;
    private static String apkChannel = "";
    private static String apkFrom = "";
    private static String umengDeviceId = "";
    /**
     * Null means setSdkInit has not been called yet, so callers of isSdkInit must handle three
     * states: null, true and false.
     */
    private static Boolean isSdkInit = null;
    public static int version = 0;

    public static String userInfo = "";
    public static String uid = "";
    public static String serverid = "";
    public static String vip_level = "";

    public static int level = 0;

    public static boolean isBackKeyEnable() {
        return isBackKeyEnable;
    }

    public static void setBackKeyEnable(boolean isBackKeyEnable) {
        Bridge.isBackKeyEnable = isBackKeyEnable;
    }

    public static void setHashDeviceId(String devId) {
        deviceId = devId;
    }

    public static String getHashDeviceId() {
        return deviceId;
    }

    private static String IMEI;

    public static void setIMEI(String IMEI) {
        Bridge.IMEI = IMEI;
    }

    public static String getIMEI() {
        return IMEI;
    }

    public static void setUmengDeviceId(String id)
    {
        umengDeviceId = id;
    }

    public static String getUmengDeviceId()
    {
        return umengDeviceId;
    }

    private static String openId;
    private static String accessToken;
    public static void setOpenId(String openIdTmp) {
        openId = openIdTmp;
    }

    public static String getOpenId() {
        return openId;
    }

    public static void setAccessToken(String tokenTmp) {
        accessToken = tokenTmp;
    }
    public static String getAccessToken() {
        return accessToken;
    }


    public static void finishALL()
    {
    }


    /**
     * Clears the per-login user fields and openId, but leaves accessToken and userInfo as they
     * are. plugin() calls it once when the plugin is first created, and it can be called again on
     * account change.
     */
    public static void initUserInfo()
    {
        uid = "";
        serverid = "";
        vip_level = "";
        level = 0;
        openId = "";
    }

    /**
     * Lazily builds the single plugin on first call, and every forwarding method below goes
     * through here, so whichever is called first triggers creation. The three metadata values are
     * cached in statics at that moment, so getSubChannel and getApkFrom return empty strings until
     * plugin() has run once.
     */
    public static Plugin plugin() {
        if (sPlugin == null) {
            pluginName = App.getMetaStr("APP_SDK");
            apkChannel = App.getMetaStr("APK_CHANNEL");
            apkFrom = App.getMetaStr("APK_FROM");

            sPlugin = new PluginGgp(pluginName);
            // User state is reset only when a new plugin is made, so later plugin() calls keep the
            // current session.
            initUserInfo();
        }
        return sPlugin;
    }

    public static Boolean isSdkInit() {
        return isSdkInit;
    }

    public static void setSdkInit(boolean isInit) {
        isSdkInit = isInit;
    }

    public static String getSubChannel()
    {
        return apkChannel;
    }

    public static String getApkFrom()
    {
        return apkFrom;
    }

    public static String metaData(String key) {
        return App.getMetaStr(key);
    }

    /**
     * Returns the same stored value as getHashDeviceId, which is null until setHashDeviceId runs.
     */
    public static String getHashedDeviceId() {
        return deviceId;
    }

    /**
     * Computes an id from DeviceUuidFactory on every call and does not store it. getHashDeviceId
     * stays unchanged unless a caller passes this result to setHashDeviceId.
     */
    public static String getHashedDeviceId(Context ctx) {
        DeviceUuidFactory uuidFactory = new DeviceUuidFactory(ctx);
        UUID u = uuidFactory.getDeviceUuid();
        return u.toString();
    }

    public static void init(
                Plugin.PluginInitComplete listener,
            Activity mainActivity
    ) {
        plugin().init(listener, mainActivity);
    }

    public static void destroy() {
        plugin().destroy();
    }

    /**
     * callback is a Lua function handle that the plugin answers through luaCallback; in
     * PluginCocosAware, handle 0 means no answer is sent.
     */
    public static void login(
            String serverParams,
            int callback
    ) {
        plugin().login(serverParams, callback);
    }

    public static void switchAccount(
            String serverParams,
            int callback
    ) {
        plugin().switchAccount(serverParams, callback);
    }

    public static void quickStart(int callback) {
        plugin().quickStart(callback);
    }

    public static void purchase(
            String jsonMsg,
            int callback
    ) {
        plugin().purchase(jsonMsg, callback);
    }

    public static void logout(int callback) {
        plugin().logout(callback);
    }

    public static void openBBS(String serverParams) {
        plugin().openBBS(serverParams);
    }

    public static void antiAddictionQuery(
            String uid, String token,
            int callback
    ) {
        plugin().antiAddictionQuery(uid, token, callback);
    }

    public static void realNameRegister(String uid) {
        plugin().realNameRegister(uid);
    }

    public static void genCheckPayParam(String param, int callback) {
        plugin().genCheckPayParam(param, callback);
    }

    public static void onPause() {
        plugin().pause();
    }

    public static void onResume() {
        plugin().resume();
    }

    public static void onActivityResult(int req, int resp, Intent data) {
        plugin().activityResult(req, resp, data);
    }

    private static String m_writablePath;

    /**
     * No separator is inserted before RES, so sdpath needs its own trailing separator:
     * "/sdcard/game/" gives "/sdcard/game/RES/", while "/sdcard/game" would give
     * "/sdcard/gameRES/".
     */
    public static void setWritablePath(String sdpath) {
        m_writablePath = sdpath + "RES" + File.separator;
    }

    public static String getWritablePath() {
        return m_writablePath;
    }

    public static boolean isTest() {
        return false;
    }

    public static void onLoginSuccessed(String json) {
        plugin().onLoginSuccessed(json);
    }

    public static int getResVesion() {
        return version;
    }

    public static String getUserInfo() {
        return userInfo;
    }

    public static void addEvent(String eventName, String params) {
        plugin().addEvent(eventName, params);
    }

    /**
     * Both this and the next login overload pass the stored hashed device id, which is null if
     * setHashDeviceId has not run, so set the id before either call.
     */
    public static void preLogin(Activity ctx, final Plugin.LoginListener cb) {
        plugin().preLogin(ctx, Bridge.getHashDeviceId(), cb);
    }

    public static void login(Activity ctx, final Plugin.LoginListener cb) {
        plugin().login(ctx, Bridge.getHashDeviceId(), cb);
    }

    /**
     * For plugins based on PluginCocosAware this must run before any Lua callback is delivered,
     * because luaCallback posts to this activity's GL thread without a null check.
     */
    public static void setCocosActivity(Cocos2dxActivity activity) { plugin().setCocosCtx(activity); }

    public static int getAPKVersion() {
        Context ctx = App.getContext();
        return com.hireal.utils.Util.getVersionCode(ctx, ctx.getPackageName());
    }
    public  static String getAPKVersionName()
    {
        Context ctx = App.getContext();
        return com.hireal.utils.Util.getAPKVersionName(ctx, ctx.getPackageName());
    }

    public static String getPackageName() {
        Context ctx = App.getContext();
        return ctx.getPackageName();
    }

    public static boolean checkNetwork() {
        return com.hireal.utils.Util.getNetworkState(App.getContext());
    }

    public static void setup(String cfgJson) {
        plugin().setup(cfgJson);
    }

    /**
     * Serializes the object and reuses the string overload, so plugins only ever receive the
     * string form.
     */
    public static void setup(JSONObject cfgJson) {
        plugin().setup(cfgJson.toString());
    }

    public static void onStop() {
        plugin().stop();
    }

    public static void payCallback(int retcode) {
        plugin().payCallback(retcode);
    }

    public static void onNewIntent(Intent intent) {
        plugin().newIntent(intent);
    }

    public static void startGame()
    {
        GameActivity.startGame();
    }

    public static String getPhoneState() {
        return com.hireal.utils.Util.getPhoneState();
    }

    public static void openWebWithURL(String url)
    {
        com.hireal.utils.Util.openWebWithURL(url);
    }

    /**
     * Kept as a string flag that defaults to "1"; it is only stored and returned here.
     */
    private static String hasExitDialog = "1";
    public static void setHasExitDialog(String isTrue)
    {
        hasExitDialog = isTrue;
    }
    public static String getHasExitDialog() {
        return hasExitDialog;
    }

    public static void reportloginGameRole(String param)
    {
    }

    public static String getSdcardPath()
    {
        return MoonCommon.getSdcardPath();
    }
    public static String updateVersion(final String updateurl)
    {
        return MoonCommon.updateVersion(updateurl);
    }

    /**
     * All three cache helpers use the preferences file named after the package. SharedPreferences
     * treats putting null as removal, so afterwards getFacebookCache returns "" for these keys and
     * isDefaultFbLogin returns false.
     */
    public static void clearFacebookCache()
    {
        String packageName = App.getContext().getPackageName();
        Context ctx = App.getContext();
        SharedPreferences sp =
                ctx.getSharedPreferences(packageName,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("appID", null);
        editor.putString("openID", null);
        editor.putString("token", null);

        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this already sees the change.
        editor.apply();
    }

    public static void addFacebookCache(final String name, final String value)
    {
        String packageName = App.getContext().getPackageName();
        Context ctx = App.getContext();
        SharedPreferences sp =
                ctx.getSharedPreferences(packageName,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(name, value);
        editor.apply();
    }
    /**
     * Returns "" for a missing key, which is the value isDefaultFbLogin tests against.
     */
    public static String getFacebookCache(final String name)
    {
        String packageName = App.getContext().getPackageName();
        Context ctx = App.getContext();
        SharedPreferences sp =
                ctx.getSharedPreferences(packageName,
                        Context.MODE_PRIVATE);
        return sp.getString(name, "");
    }

    /**
     * Returns true if any one of the three keys holds a non-empty value, not only when all three
     * are set. For example, storing only openID still returns true.
     */
    public static boolean isDefaultFbLogin()
    {
        String appID = getFacebookCache("appID");
        String openID = getFacebookCache("openID");
        String token = getFacebookCache("token");
        return !"".equals(appID) || !"".equals(openID) || !"".equals(token);
    }

    /**
     * Does nothing when appPkg is empty. A non-empty marketPkg pins which store app handles the
     * market URI; without it, Android picks any handler.
     */
    public static void launchAppDetail(String appPkg, String marketPkg) {
        try {
            if (!TextUtils.isEmpty(appPkg)) {
                Uri uri = Uri.parse("market://details?id=" + appPkg);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (!TextUtils.isEmpty(marketPkg))
                    intent.setPackage(marketPkg);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If GameActivity.instance is null or no app handles the URI, the exception is
                // caught and printed, and the process keeps running.
                GameActivity.instance.startActivity(intent);
                // Exits the whole process once the store intent has been sent; this line is
                // reached only if startActivity did not throw.
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Logs the amount as a USD purchase through a logger bound to GameActivity.instance.
     * BigDecimal.valueOf uses the double's decimal string, so 4.99 stays 4.99.
     */
    public static void logPurchaseEvent(double usd) {
        AppEventsLogger logger = AppEventsLogger.newLogger(GameActivity.instance);
        logger.logPurchase(BigDecimal.valueOf(usd), Currency.getInstance("USD"));
    }


    /**
     * Parses twd and logs twd divided by 30 as USD, so "600" gives 20.0. A null or non-numeric
     * string throws from Double.valueOf and nothing is logged, because the exception is not caught
     * here.
     */
    public static void logPurchaseMycardEvent(String twd) {
        double priceTWD = Double.valueOf(twd);
        AppEventsLogger logger = AppEventsLogger.newLogger(GameActivity.instance);
        logger.logPurchase(BigDecimal.valueOf(priceTWD/30), Currency.getInstance("USD"));
    }

}
