/*
 * Drives a purchase from Bridge.purchase through the started store screen and back, checking what
 * reaches Lua, the order check on the server, consumption and the logged purchase event. Each test
 * starts at the login screen that AppTest.launchToLogin reaches. IabHelper.setPaid decides whether
 * the store screen answers with a payment. buyAndAnswer runs the usual steps in order: request,
 * wait for the started store activity, then hand its result back to the game activity.
 */
package com.garrania.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garrania.support.AppTest;
import com.garrania.support.GameActivity;
import com.googleplay.utils.IabHelper;
import com.googleplay.utils.StoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PurchaseTest extends AppTest {
    /**
     * String.replace in the malformed-order test changes every gold30 followed by "} here:
     * product_id becomes gold60 and the mapped store id ends in gold60, but the waresid key stays
     * gold30, so gold60 has no entry.
     */
    private static final String ORDER = "{\"purchase\":{\"rmb\":30,\"orderid\":\"o1\",\"product_id\":\"gold30\"},"
            + "\"waresid\":{\"gold30\":\"com.hireal.gold30\"}}";
    private GameActivity activity;

    @Before
    public void billingIsSetUp() throws Exception {
        activity = launchToLogin();
    }

    private void waitForStore() {
        // Only peeks at the started intent, so answerScreen or the test can still take it next.
        waitUntil("the store", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    }

    private void buyAndAnswer(String order, int callback) throws Exception {
        Bridge.purchase(order, callback);
        waitForStore();
        answerScreen(activity);
    }

    @Test
    public void aPaidPurchaseIsCheckedCalledBackConsumedAndLogged() throws Exception {
        // Without this, as in the unpaid test, the store screen's answer is a failed payment.
        IabHelper.setPaid(activity, true);
        buyAndAnswer(ORDER, 3);
        waitUntil("the Lua callback", () -> logged("Lua", "function 3("));
        assertTrue(logged("Lua", "\"errorno\":0"));
        assertTrue(server.requests.contains("/checkOrder"));
        assertTrue(logged("PluginGgp", "Consumption successful"));
        // Waited for on its own, since it need not be logged yet when the callback is.
        waitUntil("the purchase event", () -> logged("AppEventsLogger", "purchase 0.99 USD"));
    }

    @Test
    public void anUnpaidPurchaseFailsWithoutAskingTheServer() throws Exception {
        buyAndAnswer(ORDER, 3);
        waitUntil("the tip", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // A failed payment stops before the order check, so the server never sees /checkOrder and
        // Lua is never called back.
        assertFalse(server.requests.contains("/checkOrder"));
        assertFalse(logged("Lua", "function 3("));
    }

    @Test
    public void aMalformedOrderSetsBillingUpAgainWhichConsumesLeftovers() throws Exception {
        IabHelper.setPaid(activity, true);
        // Paid in the store, but the answer never reaches the app: the purchase is left over.
        Bridge.purchase(ORDER, 3);
        waitForStore();
        // Creates the store screen but never passes its result to the activity, so the paid
        // purchase is not consumed, as the next assert shows.
        Robolectric.buildActivity(StoreActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).create();
        assertFalse(logged("PluginGgp", "Consumption successful"));

        Bridge.purchase(ORDER.replace("gold30\"}", "gold60\"}"), 4);
        waitUntil("the tip", () -> "支付失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // Setting billing up again is what consumes the purchase left from the first call.
        assertTrue(logged("PluginGgp", "Consumption successful"));
    }

    @Test
    public void payCallbackTellsLuaOfACancelOrOfSuccess() throws Exception {
        Bridge.purchase(ORDER, 4);
        waitForStore();
        // Reports a cancel directly, without a store answer; Lua gets errorno -2 and the cancel
        // toast shows.
        Bridge.payCallback(-2);
        waitUntil("the Lua callback", () -> logged("Lua", "function 4("));
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        assertTrue(logged("Lua", "\"errorno\":-2"));
        // A second call for the same callback reports success as errorno 0.
        Bridge.payCallback(0);
        waitUntil("the Lua callback", () -> logged("Lua", "\"errorno\":0"));
    }
}
