/*
 * Robolectric tests of the way from the login screen to the game: guest login behind a confirm
 * dialog, Facebook sign-in with cancel, error and cached tokens, account binding on the server,
 * login and account switch started from Lua, activity recreation, and the switch to the test
 * server. Each test launches GameActivity to the "loginFrag" fragment, clicks its buttons and
 * waits for "startGame" or a Lua callback in the log. It then checks the ids that Bridge holds and
 * the paths in server.requests.
 */
package com.garrania.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.FacebookActivity;
import com.garrania.fortest.ForTest;
import com.garrania.support.AppTest;
import com.garrania.support.Config;
import com.garrania.support.GameActivity;
import com.hireal.tfsg.ggp.R;
import com.hireal.utils.HttpUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTest {

    private static View button(Fragment login, int id) {
        // Looks the view up inside the fragment's own view, not the activity's.
        return login.getView().findViewById(id);
    }

    private void guestLogin(GameActivity activity) {
        // The guest button opens a confirm dialog, so dialog() can only be taken after the click;
        // OK on it goes on with the login.
        button(loginScreen(activity), R.id.imageButtonYK).performClick();
        dialog().findViewById(R.id.btn_ok).performClick();
    }

    private static void waitForGame() {
        // The game counts as started once GameActivity logs "startGame", which it does after
        // taking down the background screen.
        waitUntil("the game", () -> logged("GameActivity", "startGame"));
    }

    @Test
    public void guestConfirmsThenLogsInWithTheDeviceIdAndTheGameStarts() throws IOException {
        GameActivity activity = launchToLogin();
        Fragment login = loginScreen(activity);
        assertEquals(View.VISIBLE, button(login, R.id.imageButtonFB).getVisibility());
        // With an empty cache the sign-in button shows and the cached-login button is hidden.
        assertEquals(View.INVISIBLE, button(login, R.id.imageButtonFBdefault).getVisibility());
        button(login, R.id.imageButtonYK).performClick();
        // Cancelling the confirm dialog leaves the login screen where it is.
        dialog().findViewById(R.id.btn_cancel).performClick();
        assertNotNull(loginScreen(activity));

        guestLogin(activity);
        waitForGame();
        assertNull(activity.getFragmentManager().findFragmentByTag("loginFrag"));
        // A guest's open id is the hashed device id, with no access token.
        assertEquals(Bridge.getHashedDeviceId(activity), Bridge.getOpenId());
        assertEquals("", Bridge.getAccessToken());
        assertTrue(Bridge.isSdkInit());
        assertTrue(logged("Lua", "_G_LOGIN_SET_RESULT({\"feedback\":1000"));
        // The token login reached the server, and a guest login binds nothing.
        assertTrue(server.requests.contains("/hirealServerServlvet"));
        assertFalse(server.requests.contains("/bindAccount"));
    }

    @Test
    public void facebookSignInIsCachedAndBoundToTheDevice() throws Exception {
        GameActivity activity = launchToLogin();
        button(loginScreen(activity), R.id.imageButtonFB).performClick();
        answerScreen(activity);
        waitForGame();
        String openId = Bridge.getFacebookCache("openID");
        // The open id given by the sign-in goes both into the cache and into Bridge.
        assertTrue(openId.startsWith("fb"));
        assertEquals(openId, Bridge.getOpenId());
        assertEquals(Bridge.getFacebookCache("token"), Bridge.getAccessToken());
        // Signing in binds the account: the cache flag is "1" and Lua receives
        // _G_SET_ISBINDACCOUNT(1).
        assertEquals("1", Bridge.getFacebookCache("isBindAccount"));
        assertTrue(logged("Lua", "_G_SET_ISBINDACCOUNT(1)"));
    }

    @Test
    public void facebookCancelOrErrorKeepsTheLoginScreen() throws Exception {
        GameActivity activity = launchToLogin();
        button(loginScreen(activity), R.id.imageButtonFB).performClick();
        // The button starts the sign-in for a result; that same intent is answered here with a
        // cancel.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        long logOuts = countLogged("LoginManager", "logOut");
        button(loginScreen(activity), R.id.imageButtonFB).performClick();
        signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "refused"));
        assertEquals("once before signing in, once for the refusal", logOuts + 2, countLogged("LoginManager", "logOut"));
        waitUntil("the screen to settle", () -> true);
        assertNotNull(loginScreen(activity));
        assertEquals("", Bridge.getFacebookCache("openID"));
        // Neither the cancel nor the error sent a token login.
        assertFalse(server.requests.contains("/hirealServerServlvet"));
    }

    @Test
    public void theButtonsFollowTheFacebookCache() throws IOException {
        // This flag alone hides the guest and cached-login buttons and centres the sign-in button.
        Bridge.addFacebookCache("isLoginByFacebook", "1");
        GameActivity activity = launchToLogin();
        Fragment login = loginScreen(activity);
        assertEquals(View.INVISIBLE, button(login, R.id.imageButtonYK).getVisibility());
        assertEquals(View.INVISIBLE, button(login, R.id.imageButtonFBdefault).getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button(login, R.id.imageButtonFB).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);
        View facebook = button(login, R.id.imageButtonFB);
        // Non-zero sizes show the centred button was really laid out.
        assertTrue("laid out " + facebook.getWidth() + "x" + facebook.getHeight(), facebook.getWidth() > 0 && facebook.getHeight() > 0);
        // Finishing makes the next launch build a new activity with the changed cache.
        activity.finish();

        // With appID, openID and token cached, only the cached-login button shows, and it logs in
        // with those values.
        Bridge.addFacebookCache("appID", "app");
        Bridge.addFacebookCache("openID", "fb42");
        Bridge.addFacebookCache("token", "tok42");
        GameActivity remembered = launchToLogin();
        login = loginScreen(remembered);
        assertEquals(View.INVISIBLE, button(login, R.id.imageButtonFB).getVisibility());
        assertEquals(View.INVISIBLE, button(login, R.id.imageButtonYK).getVisibility());
        button(login, R.id.imageButtonFBdefault).performClick();
        waitForGame();
        assertEquals("fb42", Bridge.getOpenId());
        assertEquals("tok42", Bridge.getAccessToken());
    }

    @Test
    public void aFacebookAccountBoundToAnotherDeviceIsReportedUnbound() throws IOException {
        // Binds fb42 to a different device first, so the login below reports the account as
        // unbound, 0.
        HttpUtil.post(URL + "bindAccount", "{\"openId\":\"fb42\",\"deviceId\":\"other\",\"serverId\":\"1\"}");
        Bridge.addFacebookCache("openID", "fb42");
        Bridge.addFacebookCache("token", "tok42");
        GameActivity activity = launchToLogin();
        button(loginScreen(activity), R.id.imageButtonFBdefault).performClick();
        waitForGame();
        assertTrue(logged("Lua", "_G_SET_ISBINDACCOUNT(0)"));
    }

    @Test
    public void luaLoginAndSwitchAccountCallBackWithTheTokenResult() throws IOException {
        GameActivity activity = launchToLogin();
        guestLogin(activity);
        waitForGame();
        // The int is a Lua function handle; the result arrives as a call logged as "function
        // 5(...)".
        Bridge.login("", 5);
        waitUntil("the Lua callback", () -> logged("Lua", "function 5({\"feedback\":1000"));
        AtomicReference<String> result = new AtomicReference<>();
        // The listener form of login hands back the same JSON result.
        Bridge.login(activity, result::set);
        waitUntil("the listener", () -> result.get() != null);
        assertTrue(result.get().contains("\"feedback\":1000"));

        // The engine's activity handing itself in again must not lose the plugin's activity.
        Bridge.setCocosActivity(activity);
        // Switching accounts shows the login screen again; after the next guest login, handle 9
        // receives the result.
        Bridge.switchAccount("", 9);
        waitUntil("the login screen again", () -> loginScreen(activity) != null);
        guestLogin(activity);
        waitUntil("the Lua callback", () -> logged("Lua", "function 9({\"feedback\":1000"));
    }

    @Test
    public void theLoginScreenComesBackWhenTheSystemRecreatesTheActivity() throws IOException {
        serveVersions("release", 1, 0);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        waitUntil("the login screen", () -> loginScreen(controller.get()) != null);
        controller.recreate();
        // The login screen shows in the activity that recreate produced.
        assertNotNull(loginScreen(controller.get()));
    }

    @Test
    public void aRefusedTokenLoginHandsAnEmptyResult() throws IOException {
        launchToLogin();
        AtomicReference<String> result = new AtomicReference<>();
        // No login screen answer yet: the open id is empty, and the token service refuses it.
        Bridge.login(GameActivity.instance, result::set);
        waitUntil("the listener", () -> result.get() != null);
        // A refused token login gives the listener "" and calls no Lua login result.
        assertEquals("", result.get());
        assertFalse(logged("Lua", "_G_LOGIN_SET_RESULT"));
    }

    @Test
    public void inTheTestEnvironmentTheTokenServiceAndServerComeFromTheConfig() throws IOException {
        GameActivity activity = launchToLogin();
        // isTest with a testURL moves the token login to that URL and makes it Config.SERVER_URL.
        ForTest.forTest.setConfig("{\"isTest\":true,\"nameList\":\"\",\"testURL\":\"" + URL + "test/\",\"tag\":\"beta\"}", "x");
        guestLogin(activity);
        waitForGame();
        assertTrue(server.requests.contains("/test/hirealServerServlvet"));
        assertEquals(URL + "test/", Config.SERVER_URL);
    }
}
