/*
 * Game-facing operations that a plugin must offer; int parameters named callback or luaCB are Lua
 * function handles that implementations answer through Plugin.luaCallback.
 */
package com.garrania.plugin;

public interface MarketPlugin {
    void quickStart(int callback);
    void purchase(String jsonMsg, int luaCB);
    void login(String param, int luaCB);
    void switchAccount(String param, int luaCB);
    void logout(int luaCB);
    void openBBS(String param);
    void antiAddictionQuery(String uid, String token, int luaCB);
    void realNameRegister(String param);
    void genCheckPayParam(String param, int luaCB);
    void onLoginSuccessed(String json);
    void addEvent(String eventName, String params);
}
