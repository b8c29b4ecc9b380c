package com.garrania.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.hireal.tfsg.ggp.R;

import gameserver.GameServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start: GameActivity launched under Robolectric, as the launcher does, against the
 * stand-in game server serving stubs/server-data. It prints the app's log and, as a user would,
 * presses OK on the update dialog, until the login screen shows. Kept out of the test command:
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Sends the app's Log output to the console, so the run can be followed.
        ShadowLog.stream = System.out;
        GameServer server = GameServer.start(new File("stubs/server-data"));
        try {
            GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
            // A wall-clock limit, so a start that stalls ends the run instead of hanging it.
            long deadline = System.currentTimeMillis() + 60000;
            while (activity.getFragmentManager().findFragmentByTag("loginFrag") == null) {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // The last dialog is still returned after it closes, so only a showing one is
                // pressed.
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("[start] pressing OK on the dialog");
                    dialog.findViewById(R.id.btn_ok).performClick();
                }
                // Runs the tasks queued on the main looper, which do not run on their own under
                // Robolectric. The sleep gives background work such as HTTP calls time to
                // progress.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("the login screen did not show within a minute");
                }
            }
            // Lets the login screen's queued work finish before reporting.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("[start] the login screen shows");
        } finally {
            // Stops the server on failure or timeout too, so a later run can start it again.
            server.stop();
        }
    }
}
