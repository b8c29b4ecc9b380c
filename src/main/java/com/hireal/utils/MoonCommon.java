package com.hireal.utils;

import android.os.Environment;

public class MoonCommon {

    /** The external storage's root folder. */
    public static String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Fetches the version text that the update URL serves, for the game to compare; "" on failure. */
    public static String updateVersion(String updateurl) {
        // The empty params leave the URL without a "?".
        return HttpUtil.get(updateurl, "");
    }
}
