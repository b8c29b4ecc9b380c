/*
 * Makes a UUID once per install and keeps its text in private preferences, so every later
 * construction reads back the same value instead of making it again.
 */
package com.garrania.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One UUID for this install: made once from ANDROID_ID (or at random where there is none), then
 * kept in the app's preferences.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";
    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // nameUUIDFromBytes is deterministic, so the same ANDROID_ID always gives the same
            // UUID; only the random branch changes from one install to the next.
            UUID made = TextUtils.isEmpty(androidId) ? UUID.randomUUID()
                    : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
            id = made.toString();
            // commit writes synchronously, so a second factory built right after this one reads
            // the saved id.
            prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        }
        // A saved string that is not a UUID makes fromString throw IllegalArgumentException.
        uuid = UUID.fromString(id);
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
