/*
 * Keeps the application context in a static field from onCreate on, so static code can reach it,
 * and reads manifest meta-data through it; getContext and getMetaStr both need onCreate to have
 * run first.
 */
package com.garrania.support;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so holding it statically keeps no
        // activity alive.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The manifest's meta-data value for key as text, or "" when it is absent.
     */
    public static String getMetaStr(String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // Bundle.get returns any type, so an integer meta-data value such as 5 comes back as
            // the text "5"; metaData is null when the manifest has none.
            Object value = meta == null ? null : meta.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
