/*
 * Exercises the MShare plugin's regist, share and browser actions through AppRule, reading each
 * answer as JSON. A WeChat share is checked by rebuilding, as a SendMessageToWX.Req, the bundle
 * handed to WeChat. QQ and browser shares are checked by the activities the plugin starts, which
 * the started helper finds. The share tests first call an action while its target app is absent,
 * to see the error answer. They then make that app present and call the action again.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.zalrevio.AppRule;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MShareTest {

    /**
     * Waits for one result, allowing up to 10, then reads the call's answer as JSON.
     */
    private static JSONObject answer(AppRule.Calls calls) {
        AppRule.await(calls, 1, 10);
        return calls.json();
    }

    private static JSONObject page() throws Exception {
        return new JSONObject().put("url", "https://example.com/news/1").put("title", "News").put("description", "d");
    }

    /**
     * Drains started activities until one has the given action, and returns null once the queue is
     * empty. Intents it skips are consumed and cannot be fetched again.
     */
    private static Intent started(AppRule app, String action) {
        Intent intent;
        do {
            intent = shadowOf(app.activity).getNextStartedActivity();
        } while (intent != null && !action.equals(intent.getAction()));
        return intent;
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void registThenSharesToWeChatFriendsAndMoments() throws Exception {
        AppRule app = AppRule.start();
        // An app id list holding only a blank entry is refused with code -1.
        assertEquals(-1, answer(app.exec("MShare", "regist", new JSONArray().put(new JSONArray().put(" ")))).getInt("code"));
        assertEquals(0, answer(app.exec("MShare", "regist", new JSONArray().put(new JSONArray().put("wx0002").put("qq0002")))).getInt("code"));
        // Before installWeChat, the share answers an error message instead of sending anything.
        assertEquals("未安装微信", answer(app.exec("MShare", "shareToWechatFriends", page())).getString("message"));

        WeixinPluginTest.installWeChat();
        String[] actions = {"shareToWechatFriends", "shareToWechatMoments"};
        // The loop index doubles as the expected WeChat scene: friends is 0 and moments is 1, in
        // the order of the actions array.
        for (int scene = 0; scene < 2; scene++) {
            AppRule.Calls calls = app.exec("MShare", actions[scene], page());
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The bundle the plugin sent to WeChat is decoded back into a request so that its
            // fields can be checked.
            req.fromBundle(WeixinPluginTest.sentToWeChat());
            assertEquals(scene, req.scene);
            assertEquals("News", req.message.title);
            assertEquals("https://example.com/news/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals(0, answer(calls).getInt("code"));
        }
        // A page with a title but no url is refused with code -1.
        assertEquals(-1, answer(app.exec("MShare", "shareToWechatMoments", new JSONObject().put("title", "t"))).getInt("code"));
    }

    @Test
    public void shareToQQSendsToQQsApp() throws Exception {
        AppRule app = AppRule.start();
        assertEquals("未安装QQ", answer(app.exec("MShare", "shareToQQ", page())).getString("message"));
        ResolveInfo qq = new ResolveInfo();
        qq.activityInfo = new ActivityInfo();
        qq.activityInfo.packageName = "com.tencent.mobileqq";
        qq.activityInfo.name = "com.tencent.mobileqq.activity.JumpActivity";
        // Makes a text/plain ACTION_SEND intent aimed at the QQ package resolve to an activity;
        // without this, shareToQQ answers the error message seen above.
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.tencent.mobileqq"), qq);
        assertEquals(0, answer(app.exec("MShare", "shareToQQ", page())).getInt("code"));
        // The share is proved by the send intent the plugin started, its text holding the page
        // url.
        Intent sent = started(app, Intent.ACTION_SEND);
        assertEquals("com.tencent.mobileqq", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.com/news/1"));
        // An empty page object is refused with code -1.
        assertEquals(-1, answer(app.exec("MShare", "shareToQQ", new JSONObject())).getInt("code"));
    }

    @Test
    public void openByBrowserOpensTheUrl() throws Exception {
        AppRule app = AppRule.start();
        // openByBrowser answers synchronously, so no await is needed before reading the result.
        assertEquals(0, app.exec("MShare", "openByBrowser", page()).json().getInt("code"));
        assertEquals("https://example.com/news/1", started(app, Intent.ACTION_VIEW).getDataString());
        assertEquals("参数不合法", app.exec("MShare", "openByBrowser", new JSONObject()).json().getString("message"));
        // execute returns false for shareToWeibo, which Cordova treats as an action the plugin
        // does not handle.
        assertEquals(false, app.exec("MShare", "shareToWeibo").returned);
    }
}
