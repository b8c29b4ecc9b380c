/*
 * Checks the launch path of GameActivity: the loading screen, the offline retry dialog, the
 * test-device configuration, the version check and where it leads (login screen, full APK download
 * and install, resource update, or closing on failure), and the parsers ForTest, ServerVersions
 * and ResVersions on their own. Each launch test writes the server files first, then launches and
 * polls until a dialog, the login screen or finishing shows which outcome the app reached. The
 * "app" and "resverions" preferences and the files under Config.APP_DATA_PATH carry state from one
 * launch to the next within a test.
 */
package com.garrania.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrania.fortest.ForTest;
import com.garrania.plugin.Bridge;
import com.hireal.tfsg.ggp.R;
import com.hireal.utils.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class LoadingTest extends AppTest {
    @Test
    public void startShowsBackgroundAndLoadingScreenWithATip() {
        // Offline, the loading screen stays: nothing races on to the login screen.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        GameActivity activity = launch();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(MainBackFragment.TAG));
        LoadingFragment loading = (LoadingFragment) activity.getFragmentManager().findFragmentByTag("loadingFrag");
        String tip = ((TextView) loading.getView().findViewById(R.id.tipTex)).getText().toString();
        // The tip itself is the failure message, and it must be one of R.array.tips.
        assertTrue(tip, Arrays.asList(app.getResources().getStringArray(R.array.tips)).contains(tip));
    }

    @Test
    public void withoutNetworkTheDialogShowsAndOkRetries() throws IOException {
        serveVersions("release", 1, 0);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be brought back later in the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        GameActivity activity = launch();
        assertNotNull(dialog().findViewById(R.id.btn_cancel));
        // While offline, the app asks the server for nothing.
        assertTrue(server.requests.isEmpty());

        dialog().findViewById(R.id.btn_ok).performClick();
        // OK retries the check; while still offline, it shows the same dialog again.
        assertNotNull("still offline: the dialog again", dialog());
        shadowOf(cm).setActiveNetworkInfo(network);
        dialog().findViewById(R.id.btn_ok).performClick();
        waitUntil("the login screen", () -> loginScreen(activity) != null);
    }

    @Test
    public void whitelistedImeiGetsTheTestTagAndTexts() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // The device id above is in nameList, and tag beta sends the version check to the beta
        // folder; downloadAPKDes takes the size through %s.
        write("sanguoUpgrade/tw/xml/" + Config.TEST_CONFIG_FILE, "{\"isTest\":true,\"nameList\":\"1,356938035643809\","
                + "\"testURL\":\"" + URL + "test/\",\"tag\":\"beta\",\"downloadAPKDes\":\"测试整包 %s M\"}");
        serveVersions("beta", 2, 0);
        write("game.apk", "apk");
        launch();
        waitUntil("the APK dialog", () -> dialog() != null);
        // game.apk holds three bytes, so the size fills %s as 0.00.
        assertEquals("测试整包 0.00 M", ((TextView) dialog().findViewById(R.id.exitGameBackground)).getText().toString());
        // Requesting the beta path shows that the config's tag took effect.
        assertTrue(server.requests.contains("/sanguoUpgrade/tw/xml/beta/serverVersions.xml"));
    }

    @Test
    public void forTestWhitelistsOnlyListedDevicesAndFallsBackToDefaults() {
        ForTest forTest = new ForTest();
        forTest.setDefault();
        String config = "{\"isTest\":true,\"nameList\":\"a1,b2\",\"testURL\":\"http://t/\",\"tag\":\"beta\"}";
        // b2 is in nameList, so the config is valid and its tag is used.
        forTest.setConfig(config, "b2");
        assertTrue(forTest.isTestValid());
        assertEquals("beta", forTest.getTag());
        forTest.setConfig(config, "c3");
        assertFalse(forTest.isTestValid());
        // An unlisted c3 makes the config invalid, yet isTestEnv stays true.
        assertTrue("listed or not, the test servers are used", forTest.isTestEnv());
        // Only isTest holds the word true, so this turns isTest off and leaves the rest alone.
        forTest.setConfig(config.replace("true", "false"), "b2");
        assertFalse(forTest.isTestValid());
        // Each broken config follows a valid one, so the asserts show that broken input brings
        // back the defaults rather than keeping the previous config.
        for (String broken : new String[] {"", "{\"isTest\":", "{\"isTest\":true}"}) {
            forTest.setConfig(config, "b2");
            forTest.setConfig(broken, "b2");
            assertFalse(broken, forTest.isTestEnv());
            assertEquals("test", forTest.getTag());
            assertTrue(forTest.getDownloadAPK().startsWith("游戏有重要功能需要更新整包"));
        }
    }

    @Test
    public void aChangedTagEmptiesTheDataFolderAndNothingElseDoes() throws IOException {
        serveVersions("release", 1, 0);
        SharedPreferences prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);
        // Preferences that match this build, so the first launch sees no change of tag.
        prefs.edit().putString("target", Config.TARGET).putString("resolution", Config.RESOLUTION)
                .putInt("version", 1).putString("tag", Config.VER_TAG).commit();
        // A file left in the data folder's .update/src before the launch.
        File stale = new File(app.getFilesDir(), ".update/src/stale.lua");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        GameActivity first = launch();
        waitUntil("the login screen", () -> loginScreen(first) != null);
        assertTrue(stale.exists());

        // Only the saved tag differs now.
        prefs.edit().putString("tag", "cn").commit();
        GameActivity second = launch();
        waitUntil("the login screen", () -> loginScreen(second) != null);
        assertFalse(stale.exists());
        // After being emptied, the data folder is there again as a directory.
        assertTrue(new File(Config.APP_DATA_PATH).isDirectory());
    }

    @Test
    public void newerApkIsOfferedWithItsSizeDownloadedAndHandedToTheInstaller() throws IOException {
        serveVersions("release", 2, 0);
        // 3 * 1024 * 1024 / 2 = 1572864 bytes, shown as 1.50 M.
        write("game.apk", "x".repeat(3 * 1024 * 1024 / 2));
        GameActivity activity = launch();
        waitUntil("the APK dialog", () -> dialog() != null);
        assertEquals("游戏有重要功能需要更新整包，大小为 1.50 M",
                ((TextView) dialog().findViewById(R.id.exitGameBackground)).getText().toString());

        dialog().findViewById(R.id.btn_ok).performClick();
        waitUntil("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is kept under the app's files directory.
        assertTrue("kept where no other app can replace it", install.getData().getPath().startsWith(app.getFilesDir().getPath()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(3 * 1024 * 1024 / 2, new File(install.getData().getPath()).length());
        // The progress bar reaches 100 once the download is done.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
    }

    @Test
    public void aFailedUpdateClosesTheLoadingScreenInsteadOfHanging() throws IOException {
        // No APK on the server: its download fails.
        serveVersions("release", 2, 0);
        GameActivity activity = launch();
        waitUntil("the APK dialog", () -> dialog() != null);
        dialog().findViewById(R.id.btn_ok).performClick();
        // The app finishes instead of staying on the loading screen.
        waitUntil("the failed download to close the app", activity::isFinishing);

        // A download text that does not fit the size stops the version check.
        write("sanguoUpgrade/tw/xml/" + Config.TEST_CONFIG_FILE,
                "{\"isTest\":false,\"nameList\":\"\",\"testURL\":\"\",\"tag\":\"beta\",\"downloadAPKDes\":\"整包 %d M\"}");
        GameActivity second = launch();
        waitUntil("the failed check to close the app", second::isFinishing);
    }

    @Test
    public void withoutAnEntryForThisBuildTheGameStartsAsItIs() throws IOException {
        // No item matches this build, so the game goes on to login without updating.
        write("sanguoUpgrade/tw/xml/release/serverVersions.xml", "<versions></versions>");
        GameActivity activity = launch();
        waitUntil("the login screen", () -> loginScreen(activity) != null);
    }

    @Test
    public void changedResourcesAreDownloadedCheckedSwappedInAndSaved() throws IOException {
        write("res/src/config.lua", "print('v2')");
        // The listed MD5 matches what the server sends, so the downloaded file passes its check.
        String changedMd5 = Util.getMD5("print('v2')");
        // Resource version 2 is above the 0 of the earlier tests, so a resource update is offered.
        serveVersions("release", 1, 2);
        // src/main.lua keeps the MD5 that the app ships with; ../outside.lua is outside the data folder.
        serveResVersions(2, "src/config.lua", changedMd5, "2097152",
                "src/main.lua", "5d41402abc4b2a76b9719d911017c592", "5",
                "../outside.lua", changedMd5, "1");
        // Resolves to site/outside.lua, so the file can be downloaded; the assert further down
        // shows that nothing is written outside the data folder.
        write("res/../outside.lua", "print('v2')");
        GameActivity activity = launch();
        waitUntil("the update dialog", () -> dialog() != null);
        // 2097152 bytes is 2.00 M; the one-byte entry does not change the rounded figure.
        assertEquals("        游戏有更新，更新大小为 2.00 M。是否立即更新？取消将退出游戏。",
                ((TextView) dialog().findViewById(R.id.exitGameBackground)).getText().toString());

        // A comma as the decimal separator must not stop the download.
        Locale locale = Locale.getDefault();
        // German formatting writes 2.00 as 2,00, which the download must still accept.
        Locale.setDefault(Locale.GERMANY);
        try {
            dialog().findViewById(R.id.btn_ok).performClick();
            waitUntil("the login screen", () -> loginScreen(activity) != null);
        } finally {
            // Restored in finally, so a failure does not leave the next test in German.
            Locale.setDefault(locale);
        }
        assertEquals("print('v2')", new String(Files.readAllBytes(new File(Config.APP_DATA_PATH, "src/config.lua").toPath()), StandardCharsets.UTF_8));
        // The temp copy downloaded beside the file is gone once the file is swapped in.
        assertFalse(new File(Config.APP_DATA_PATH, "src/config.luatemp").exists());
        assertFalse(new File(Config.APP_DATA_PATH, "../outside.lua").exists());
        // main.lua's MD5 is unchanged, so it is not fetched.
        assertFalse(server.requests.contains("/res/src/main.lua"));
        // Each updated file's MD5 is saved, along with the new resource version.
        assertEquals(changedMd5, app.getSharedPreferences("resverions", 0).getString("src/config.lua", null));
        assertEquals(2, app.getSharedPreferences("app", 0).getInt("resversion", 0));
        assertEquals(2, Bridge.getResVesion());

        server.requests.clear();
        GameActivity again = launch();
        waitUntil("the login screen", () -> loginScreen(again) != null);
        // The saved version 2 equals the server's, so the second launch does not fetch the version
        // zip.
        assertFalse(server.requests.toString(), server.requests.contains("/res/resVersion.zip"));
    }

    @Test
    public void serverVersionsKeepOnlyThisChannelsEntries() throws IOException {
        Bridge.plugin();
        serveVersions("release", 3, 4);
        ServerVersions sv = new ServerVersions();
        // Parsed straight from the site folder, with no HTTP.
        assertTrue(sv.loadFromFile(new File(site, "sanguoUpgrade/tw/xml/release/serverVersions.xml").getPath()));
        ServerVersions.VersionItem item = sv.findItem(Config.TARGET, Config.RESOLUTION, Config.VER_TAG);
        // 3, not the other platform's 8, so the ggp entry was chosen.
        assertEquals(3, item.versin);
        assertEquals(4, item.resVersion);
        assertEquals(URL + "res/", item.resUrl);
        // Loading the file also sets Config.ALARM_LIST_URL from the chosen entry.
        assertEquals(URL + "alarms.json", Config.ALARM_LIST_URL);
        // Another tag or resolution finds no entry.
        assertNull(sv.findItem(Config.TARGET, Config.RESOLUTION, "cn"));
        assertNull(sv.findItem(Config.TARGET, "ld", Config.VER_TAG));
    }

    @Test
    public void resVersionsAreReadFromTheZip() throws IOException {
        serveResVersions(7, "src/a.lua", "00ff", "12", "src/b.lua", "ff00", "34");
        ResVersions rv = new ResVersions();
        assertTrue(rv.loadFromZip(new File(site, "res/resVersion.zip").getPath()));
        assertEquals(7, rv.getVersion());
        assertEquals("00ff", rv.getMap().get("src/a.lua"));
        // Sizes are read as Long values.
        assertEquals(Long.valueOf(34), rv.getSizeMap().get("src/b.lua"));
        // A missing zip returns false instead of throwing.
        assertFalse(new ResVersions().loadFromZip(new File(site, "missing.zip").getPath()));
    }
}
