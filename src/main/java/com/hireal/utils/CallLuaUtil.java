package com.hireal.utils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class CallLuaUtil {

    /** Calls the global Lua function name with arg, on the engine's GL thread. */
    public static void luaCallByName(Cocos2dxActivity activity, final String name, final String arg) {
        // The call is queued, so this returns before the Lua function runs.
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(name, arg);
            }
        });
    }
}
