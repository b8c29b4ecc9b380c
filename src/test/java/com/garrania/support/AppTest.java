/*
 * Base for the app tests. Before each test it makes a site folder, starts GameServer on it, clears
 * Bridge's cached plugin and points Config.SERVER_URL at the server; after each test it stops the
 * server. Subclasses write the files the app downloads with write, serveVersions and
 * serveResVersions, launch GameActivity under Robolectric, and poll with waitUntil, which keeps
 * the main looper running while the app's background threads work. The other helpers read the
 * shown dialog, ShadowLog output and screens started for a result.
 */
package com.garrania.support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.os.Looper;

import com.garrania.plugin.Bridge;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as it is launched, against the stand-in game server serving files that each test
 * writes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Loopback address; the trailing slash lets paths be appended directly.
     */
    protected static final String URL = "http://127.0.0.1:" + GameServer.PORT + "/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected GameServer server;
    protected File site;
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        site = tmp.newFolder("site");
        server = GameServer.start(site);
        // The app builds its plugin once per process; each test is a new process.
        ReflectionHelpers.setStaticField(Bridge.class, "sPlugin", null);
        Config.SERVER_URL = URL;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Paths are relative to site, with parent folders made as needed; Files.write truncates an
     * existing file, so a later write replaces the earlier content.
     */
    protected void write(String path, String text) throws IOException {
        File file = new File(site, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** serverVersions.xml under tag: this channel's entry, and another channel's with higher versions. */
    protected void serveVersions(String tag, int apkVersion, int resVersion) throws IOException {
        // The same template serves both entries: %s platform, %d APK version, %d resource version,
        // with every URL pointing back at this server.
        String item = "<item platform=\"%s\" target=\"android\" resolution=\"hd\" tag=\"tw\" version=\"%d\""
                + " appurl=\"" + URL + "game.apk\" resurl=\"" + URL + "res/\" resVersion=\"%d\""
                + " alarmDelayTime=\"0\" alarmListUrl=\"" + URL + "alarms.json\" />";
        // Example: serveVersions("release", 1, 0) writes platform other with version 6 and
        // resVersion 5, then ggp with 1 and 0, so the app must pick the ggp entry, not the higher
        // one.
        write("sanguoUpgrade/tw/xml/" + tag + "/serverVersions.xml", "<versions>"
                + String.format(item, "other", apkVersion + 5, resVersion + 5)
                + String.format(item, "ggp", apkVersion, resVersion) + "</versions>");
    }

    /** res/resVersion.zip of the given version listing each file as name, MD5, size. */
    protected void serveResVersions(int version, String... nameMd5Size) throws IOException {
        StringBuilder xml = new StringBuilder("<resVersion value=\"" + version + "\">");
        // Reads the arguments in triples, so their count must be a multiple of three, or indexing
        // past the end throws.
        for (int i = 0; i < nameMd5Size.length; i += 3) {
            xml.append(String.format("<file name=\"%s\" value=\"%s\" size=\"%s\"/>",
                    nameMd5Size[i], nameMd5Size[i + 1], nameMd5Size[i + 2]));
        }
        File zip = new File(site, "res/resVersion.zip");
        zip.getParentFile().mkdirs();
        // Closing the stream through try-with-resources finishes the zip, so the file is complete
        // before the app fetches it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(Config.RESOURCE_VERSION_FILE_NAME));
            out.write(xml.append("</resVersion>").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    protected static GameActivity launch() {
        // setup() runs the activity through create, start and resume, so its fragments are added
        // before the test looks.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Launches with nothing to update, and waits for the login screen. */
    protected GameActivity launchToLogin() throws IOException {
        serveVersions("release", 1, 0);
        GameActivity activity = launch();
        waitUntil("the login screen", () -> loginScreen(activity) != null);
        return activity;
    }

    protected static Fragment loginScreen(Activity activity) {
        Fragment frag = activity.getFragmentManager().findFragmentByTag("loginFrag");
        // A fragment found by tag but not yet given its view counts as not shown.
        return frag != null && frag.getView() != null ? frag : null;
    }

    /** Lets the app's threads and the main looper run until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Twenty seconds in nanoseconds; nanoTime is monotonic, so clock changes cannot shorten or
        // stretch the wait.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("waited in vain for " + what);
            }
            // Runs the main-thread tasks the app's threads have posted, then sleeps so those
            // threads can move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait becomes a test failure, not a silent return.
                throw new AssertionError(e);
            }
        }
        // A last idle runs tasks posted just as the condition turned true, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is returned only while showing, so a dismissed one reads as null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static boolean logged(String tag, String text) {
        // Any entry for the tag whose message contains the text matches; order and count are
        // ignored.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    protected static long countLogged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    /** Shows the screen the host started for a result (a stand-in's) and hands its answer back. */
    protected static void answerScreen(Activity host) throws ClassNotFoundException {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // Builds the class named by the intent's component with that same intent and runs only
        // create, so the screen must set its result in onCreate.
        Activity screen = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class), started.intent).create().get();
        // Delivers the screen's result code and intent to the host, as if the screen had finished.
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
