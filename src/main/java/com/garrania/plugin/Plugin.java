/*
 * Full plugin contract: the market operations plus lifecycle hooks that mirror the host activity,
 * two ways to call back into Lua, and nested listener types for init and device-level login
 * results. Bridge forwards its calls to one instance of it.
 */
package com.garrania.plugin;

import android.app.Activity;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

public interface Plugin extends MarketPlugin {
    void setCocosCtx(Cocos2dxActivity cocosActivity);

    public interface PluginInitComplete {
        void initComplete(boolean ret);
    }

    public interface LoginListener {
        void afterLogin(String id);
    }

    void init(PluginInitComplete cb, Activity mainAtivity);

    void destroy();
    void pause();
    void resume();
    void stop();

    void restart();

    void luaCallback(int cb, String ret);
    void luaCallback(String lua, String ret);

    void activityResult(int req, int res, Intent data);

    void preLogin(Activity ctx, String ids, LoginListener cb);
    void login(Activity ctx, String ids, LoginListener cb);

    void setup(String cfgJson);

    void payCallback(int retcode);

    void newIntent(Intent intent);
}
