package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrevio.AppRule;
import com.zalrevio.push.PushTest;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MPushTest {

    @Test
    public void startWorkAnswersTheTokenAndDeviceIdOrTheFailure() throws Exception {
        AppRule app = AppRule.start();
        AppRule.Calls calls = app.exec("MPush", "startWork");
        AppRule.await(calls, 2, 5);
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), calls.results.get(0).getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), calls.status());
        assertEquals(-1, calls.json().getInt("code"));

        PushTest.device("robolectric", "XG_V2_ACCESS_ID", "2100000001", "XG_V2_ACCESS_KEY", "A1B2C3");
        calls = app.exec("MPush", "startWork");
        AppRule.await(calls, 2, 5);
        JSONObject result = calls.json();
        assertTrue(calls.last().getKeepCallback());
        assertEquals(0, result.getInt("code"));
        assertEquals("Android", result.getString("deviceType"));
        assertTrue(result.getString("deviceId").length() > 0);
        assertTrue(result.getString("deviceToken"), result.getString("deviceToken").matches("[0-9a-f]{32}"));
    }

    @Test
    public void shownAndClickedNotificationsReachTheirListeners() throws Exception {
        AppRule app = AppRule.start();
        AppRule.Calls arrived = app.exec("MPush", "listenNotificationArrived");
        AppRule.Calls clicked = app.exec("MPush", "listenNotificationClicked");
        PushTest.broadcast("com.tencent.android.tpush.action.FEEDBACK", "type", "showed", "msgId", 7L,
                "title", "T", "content", "C", "customContent", "{\"k\":1}");
        assertEquals("{\"title\":\"T\",\"content\":\"C\",\"customContent\":\"{\\\"k\\\":1}\"}", arrived.message());
        assertTrue(arrived.last().getKeepCallback());
        PushTest.broadcast("com.tencent.android.tpush.action.FEEDBACK", "type", "clicked", "actionType", 0L,
                "title", "T2", "content", "C2");
        assertEquals("T2", clicked.json().getString("title"));
        // A cleared notification (action type 2) is not a click.
        PushTest.broadcast("com.tencent.android.tpush.action.FEEDBACK", "type", "clicked", "actionType", 2L, "title", "T3");
        assertEquals(2, clicked.results.size());
        assertEquals(2, arrived.results.size());
    }
}
