/*
 * Robolectric tests of Bridge's static helpers as Lua calls them: the Facebook value cache, the
 * device ids, and the services that read this build's package, manifest and network state and
 * fetch from the test site.
 */
package com.garrania.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garrania.support.AppTest;
import com.garrania.support.DeviceUuidFactory;

import java.io.IOException;

import org.junit.Test;

public class BridgeTest extends AppTest {
    @Test
    public void facebookCacheAndDeviceIdsAreKeptForLua() {
        assertFalse(Bridge.isDefaultFbLogin());
        Bridge.addFacebookCache("token", "tok");
        assertTrue("one cached value is enough", Bridge.isDefaultFbLogin());
        assertEquals("tok", Bridge.getFacebookCache("token"));
        Bridge.addFacebookCache("openID", "fb1");
        Bridge.addFacebookCache("isBindAccount", "1");
        // Clearing drops openID but keeps isBindAccount, as the two asserts after it show.
        Bridge.clearFacebookCache();
        assertFalse(Bridge.isDefaultFbLogin());
        assertEquals("", Bridge.getFacebookCache("openID"));
        assertEquals("1", Bridge.getFacebookCache("isBindAccount"));

        String id = Bridge.getHashedDeviceId(app);
        assertEquals(id, Bridge.getHashedDeviceId(app));
        // The hashed device id is the text of DeviceUuidFactory's UUID, so it stays the same on
        // every call.
        assertEquals(id, new DeviceUuidFactory(app).getDeviceUuid().toString());
        Bridge.setUmengDeviceId("umeng-1");
        assertEquals("umeng-1", Bridge.getUmengDeviceId());
    }

    @Test
    public void servicesGiveThisMachinesResults() throws IOException {
        launch();
        // After launch these are this build's values: version code 1, name "1.0" and APK_CHANNEL
        // "ggp"; a missing key gives "".
        assertEquals(1, Bridge.getAPKVersion());
        assertEquals("1.0", Bridge.getAPKVersionName());
        assertEquals("ggp", Bridge.metaData("APK_CHANNEL"));
        assertEquals("", Bridge.metaData("NO_SUCH_KEY"));
        write("version.txt", "1.0.7");
        assertEquals("1.0.7", Bridge.updateVersion(URL + "version.txt"));

        Bridge.openWebWithURL("http://example.invalid/news");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.invalid/news", web.getDataString());
        Bridge.launchAppDetail("", "com.android.vending");
        // With an empty package name no activity is started.
        assertNull("an empty package opens nothing", shadowOf(app).getNextStartedActivity());

        Bridge.logPurchaseMycardEvent("300");
        // The argument "300" is logged as a purchase of 10.0 USD, not as the amount it was given.
        assertTrue(logged("AppEventsLogger", "purchase 10.0 USD"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        assertTrue(Bridge.checkNetwork());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Bridge.checkNetwork());
        // Puts the saved network back once the check is done.
        shadowOf(cm).setActiveNetworkInfo(network);
    }
}
