/*
 * Drives the MPush plugin through AppRule and checks the results it sends back to the page.
 * startWork runs twice. With no push configuration it must answer an error with code -1. After
 * PushTest.device supplies an access id and key, it must answer code 0 with a device id and a
 * 32-hex-digit token. The answer helper picks the registration result out of the two results,
 * whichever order they arrive in. A second test registers the arrived and clicked listeners, then
 * feeds feedback broadcasts through PushTest.broadcast.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrevio.AppRule;
import com.zalrevio.push.PushTest;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MPushTest {

    @After
    public void close() {
        // JUnit runs this after every test, even a failed one, so the app started in that test is
        // closed.
        AppRule.close();
    }

    @Test
    public void startWorkAnswersTheTokenAndDeviceIdOrTheFailure() throws Exception {
        AppRule app = AppRule.start();
        AppRule.Calls calls = app.exec("MPush", "startWork");
        // Waits for two results: execute's NO_RESULT and the registration answer.
        AppRule.await(calls, 2, 5);
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer(calls).getStatus());
        // With no access id or key configured, the failure's JSON message carries code -1.
        assertEquals(-1, new JSONObject(answer(calls).getMessage()).getInt("code"));

        // Gives the device an access id and key so that the next startWork can register.
        PushTest.device("robolectric", "XG_V2_ACCESS_ID", "2100000001", "XG_V2_ACCESS_KEY", "A1B2C3");
        calls = app.exec("MPush", "startWork");
        AppRule.await(calls, 2, 5);
        JSONObject result = new JSONObject(answer(calls).getMessage());
        // The success result keeps its callback open, so later answers can still reach the page.
        assertTrue(answer(calls).getKeepCallback());
        assertEquals(0, result.getInt("code"));
        assertEquals("Android", result.getString("deviceType"));
        assertTrue(result.getString("deviceId").length() > 0);
        // The token must be exactly 32 lowercase hex digits; the first argument prints the token
        // if the match fails.
        assertTrue(result.getString("deviceToken"), result.getString("deviceToken").matches("[0-9a-f]{32}"));
    }

    /**
     * The registration's answer: it comes from Cordova's thread pool, before or after execute's
     * NO_RESULT.
     */
    private static PluginResult answer(AppRule.Calls calls) {
        // Example: results [NO_RESULT, ERROR] give at = 1, while [ERROR, NO_RESULT] give at = 0.
        int at = calls.results.get(0).getStatus() == PluginResult.Status.NO_RESULT.ordinal() ? 1 : 0;
        // The other slot must hold NO_RESULT, so two real answers fail the test whatever their
        // order.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), calls.results.get(1 - at).getStatus());
        return calls.results.get(at);
    }

    @Test
    public void shownAndClickedNotificationsReachTheirListeners() throws Exception {
        AppRule app = AppRule.start();
        // Both listeners are registered before any broadcast, so neither misses its event.
        AppRule.Calls arrived = app.exec("MPush", "listenNotificationArrived");
        AppRule.Calls clicked = app.exec("MPush", "listenNotificationClicked");
        PushTest.broadcast("com.tencent.android.tpush.action.FEEDBACK", "type", "showed", "msgId", 7L,
                "title", "T", "content", "C", "customContent", "{\"k\":1}");
        // customContent stays a string, so its JSON comes escaped inside the payload, and msgId is
        // not part of the payload.
        assertEquals("{\"title\":\"T\",\"content\":\"C\",\"customContent\":\"{\\\"k\\\":1}\"}", arrived.message());
        assertTrue(arrived.last().getKeepCallback());
        // Action type 0 counts as a click.
        PushTest.broadcast("com.tencent.android.tpush.action.FEEDBACK", "type", "clicked", "actionType", 0L,
                "title", "T2", "content", "C2");
        assertEquals("T2", clicked.json().getString("title"));
        // A cleared notification (action type 2) is not a click.
        PushTest.broadcast("com.tencent.android.tpush.action.FEEDBACK", "type", "clicked", "actionType", 2L, "title", "T3");
        // These counts pass only if the action type 2 broadcast added a result to neither
        // listener.
        assertEquals(2, clicked.results.size());
        assertEquals(2, arrived.results.size());
    }
}
