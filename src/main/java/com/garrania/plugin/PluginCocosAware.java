/*
 * Base class for plugins that run under a Cocos2d-x Lua game. It supplies default logging stubs
 * for optional operations, delivers results to Lua on the GL thread, and offers helpers for
 * background HTTP GET, JSON parsing and a per-plugin record of pending payment orders in
 * SharedPreferences. applicationCtx must be set by a subclass, and cocosCtx through setCocosCtx,
 * before the helpers that use them run, since both are dereferenced without null checks.
 */
package com.garrania.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PluginCocosAware implements Plugin {

    /**
     * Used as the log tag, as the user agent passed to AndroidHttpClient, and as the suffix of the
     * order preferences file name.
     */
    protected String name;
    protected Context applicationCtx;
    protected Activity mainActivity;
    protected Cocos2dxActivity cocosCtx;
    public final static String ORDER_STATUS_PENDING = "pending";
    /**
     * The order preferences file name is this prefix plus name, so name "ggp" uses "ORDERS_ggp".
     * Its keys are order ids, and each value is ORDER_STATUS_PENDING.
     */
    public final static String PREFIX_ORDER_PREFS = "ORDERS_";

    /**
     * The request runs on a new thread and the result comes back through the callback on that
     * thread, not on the caller or the GL thread.
     */
    protected void httpAsyncGet(final String uri, final OnHttpComplete callback) {
        new Thread() {
            @Override
            public void run() {
                AndroidHttpClient client = AndroidHttpClient.newInstance(name, applicationCtx);
                HttpConnectionParams.setConnectionTimeout(new BasicHttpParams(), 30000);
                HttpGet get = new HttpGet(uri);
                String ret = "";
                try {
                    HttpResponse resp = client.execute(get);
                    // Only a 200 response yields the body. Any other status leaves ret as "", and
                    // an IOException sets it to "fail", so callers can tell the three outcomes
                    // apart.
                    if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        ret = readFromInput(resp.getEntity().getContent());
                    }
                    // consumeContent releases the response entity even when its body was not read.
                    resp.getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = "fail";
                } finally {
                    client.close();
                }
                // The callback runs after the client is closed, still on this worker thread.
                callback.onComplete(ret);
                com.hireal.utils.Util.logI("httpAsyncGet", "httpAsyncGet res=" + ret);
            }
        }.start();
    }

    /**
     * readLine drops line terminators, so "a\nb" comes back as "ab". The reader uses the platform
     * default charset and is not closed here.
     */
    protected String readFromInput(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder ret = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            ret.append(line);
        }
        return ret.toString();
    }

    public interface OnHttpComplete {
        void onComplete(String ret);
    }

    /**
     * Returns null both for empty or null input and for text that is not a JSON object, so callers
     * need only one null check.
     */
    protected JSONObject toJson(String s) {
        JSONObject ret = null;
        if (!TextUtils.isEmpty(s)) {
            try {
                ret = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    protected final static String SALT = "YOUR_SALT_HERE";

    public PluginCocosAware(String n) {
        name = n;
    }

    /**
     * The default still answers Lua with an empty string, so a waiting Lua callback is called and
     * released.
     */
    @Override
    public void quickStart(int luaCB) {
        Log.e(name, "Not implemented in this plugin");
        luaCallback(luaCB, "");
    }

    @Override
    public void pause() {
        Log.d(name, "pause not implemented in this plugin");
    }

    @Override
    public void resume() {
        Log.d(name, "resume not implemented in this plugin");
    }

    @Override
    public void openBBS(String param) {
        Log.e(name, "Not implemented in this plugin");
    }

    /**
     * Unlike quickStart, this default does not call luaCB back.
     */
    @Override
    public void antiAddictionQuery(String uid, String token, int luaCB) {
        Log.e(name, "Not implemented in this plugin");
    }

    @Override
    public void setCocosCtx(Cocos2dxActivity cocosActivity) {
        cocosCtx = cocosActivity;
    }

    /**
     * cb 0 means no callback is sent. Otherwise, the call and the release are queued on the GL
     * thread, where the Lua state is touched. Because the handle is released right after use, each
     * cb can be answered only once.
     */
    @Override
    public void luaCallback(final int cb, final String ret) {
        if (cb != 0) {
            cocosCtx.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(cb, ret);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(cb);
                }
            });
        }
    }

    /**
     * Calls a Lua global function by name, so there is no handle to release and no check for a
     * zero or empty value.
     */
    @Override
    public void luaCallback(final String gobalFunc, final String ret)
    {
        cocosCtx.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(gobalFunc, ret);
            }
        });
    }

    /**
     * Returns the key of the first entry whose value is pending, in the map's iteration order,
     * which is not guaranteed to follow insertion order. With several pending orders any one may
     * come back, and the result is null if none are pending.
     */
    protected String getPendingOid() {
        SharedPreferences sp = applicationCtx.getSharedPreferences(PREFIX_ORDER_PREFS + name, Context.MODE_PRIVATE);
        Map<String, String> allOIDs = (Map<String, String>)sp.getAll();
        Iterator<String> it = allOIDs.keySet().iterator();
        String oid = null;
        while (it.hasNext()) {
            String o = it.next();
            String v = allOIDs.get(o);
            if (ORDER_STATUS_PENDING.equals(v)) {
                oid = o;
                break;
            }
        }
        return oid;
    }

    protected void pushPendingOrder(String oid) {
        SharedPreferences sp = applicationCtx.getSharedPreferences(PREFIX_ORDER_PREFS + name, Context.MODE_PRIVATE);
        // commit writes synchronously, so the order is on disk before this returns. Pushing the
        // same oid again just overwrites the same key.
        sp.edit().putString(oid, ORDER_STATUS_PENDING).commit();
    }

    protected void completePendingOrder(String oid) {
        SharedPreferences sp = applicationCtx.getSharedPreferences(PREFIX_ORDER_PREFS + name, Context.MODE_PRIVATE);
        // Removes the key rather than changing its status, so completed orders leave no record;
        // removing an unknown oid does nothing.
        sp.edit().remove(oid).commit();
    }
}
