/*
 * Tests WeixinPlugin's actions through AppRule under Robolectric by playing WeChat's side of each
 * exchange. installWeChat puts a signed WeChat package into the package manager so the SDK will
 * talk to it. sentToWeChat polls started activities for the request the SDK sends, and
 * weChatAnswers delivers a BaseResp to the app's entry activity through the SDK's own channel.
 * Most tests start from registered(), which needs WeChat installed before registerApp succeeds.
 * buildResources replaces APPContext with a context whose resources answer chosen names, and
 * MockWebServer plays the merchant and image hosts.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Bundle;

import com.zalrevio.AppRule;
import com.zalrevio.core.APPContext;
import com.zalrevio.ydgcxt.wxapi.WXEntryActivity;
import com.zalrevio.ydgcxt.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeixinPluginTest {

    /** WeChat's release signature, which the SDK checks before it talks to WeChat. */
    private static final String WECHAT_SIGNATURE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
    /**
     * Calls.status() gives a status ordinal, so results are compared against this value.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    /** Installs WeChat as its SDK finds it: signed, naming its pay entry. */
    static void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature(WECHAT_SIGNATURE)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        // Once installed, package lookups find WeChat, which is why isInstalled answers "1" after
        // registered() and "0" when this is skipped.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Waits for the next request the app sends to WeChat's app and returns its extras. */
    static Bundle sentToWeChat() throws InterruptedException {
        // Polls for up to ten seconds and then fails with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each call removes one intent from the started list, so intents aimed at other
            // packages are skipped and dropped.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && "com.tencent.mm".equals(intent.getComponent().getPackageName())) {
                return intent.getExtras();
            }
            // Idles and sleeps only when nothing is queued, because the request can come after
            // background work such as pay's merchant fetch.
            if (intent == null) {
                AppRule.idle();
                Thread.sleep(20);
            }
        }
        throw new AssertionError("nothing sent to WeChat");
    }

    /** WeChat hands its answer to the app's entry activity, through its SDK's channel. */
    static void weChatAnswers(Class<? extends WXEntryActivity> entry, BaseResp resp) {
        Context app = RuntimeEnvironment.getApplication();
        // The args target the app's own package and the given entry class, and the bundle holds
        // the response as WeChat would write it.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // The wrapper reports WeChat's package name, so the SDK sends the message as if it came
        // from WeChat.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        Intent intent;
        // Skips any other started activities until it reaches the one for the entry class, which
        // the send step must have started.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!entry.getName().equals(intent.getComponent().getClassName()));
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // Setting the entry activity up runs its lifecycle so it can pass resp to the plugin, and
        // idling then lets the plugin's answer reach the Calls before this returns.
        Robolectric.buildActivity(entry, intent).setup();
        AppRule.idle();
    }

    /** Sets APPContext to the app with the named resources (name, value pairs) as another build has them. */
    static void buildResources(Object... pairs) {
        Context base = RuntimeEnvironment.getApplication();
        Resources res = base.getResources();
        Map<String, Integer> ids = new HashMap<>();
        Map<Integer, Object> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            // Each name gets id 0x7f7f0000 plus its index, with its value stored under that id; in
            // the pairs build_env, 2, auto_register_app, true, weixin_appid, "wxa:wxb:wxc:wxd",
            // build_env maps to 0x7f7f0000, auto_register_app to 0x7f7f0002 and weixin_appid to
            // 0x7f7f0004. An odd number of arguments makes pairs[i + 1] throw.
            ids.put((String) pairs[i], 0x7f7f0000 + i);
            values.put(0x7f7f0000 + i, pairs[i + 1]);
        }
        // Shares the real assets, metrics and configuration, answers only the chosen ids, and
        // passes every other id to the real Resources. getIdentifier matches on the name alone,
        // whatever the type and package.
        Resources changed = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return ids.containsKey(name) ? ids.get(name) : super.getIdentifier(name, type, pkg);
            }

            @Override
            public int getInteger(int id) {
                // A value of the wrong type for the getter throws ClassCastException, so each name
                // needs a value of the kind the plugin reads.
                return values.containsKey(id) ? (Integer) values.get(id) : super.getInteger(id);
            }

            @Override
            public boolean getBoolean(int id) {
                return values.containsKey(id) ? (Boolean) values.get(id) : super.getBoolean(id);
            }

            @Override
            public String getString(int id) {
                return values.containsKey(id) ? (String) values.get(id) : super.getString(id);
            }
        };
        // Each call replaces the context set by the previous one, so a later call overrides the
        // earlier values.
        APPContext.set(new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return changed;
            }
        });
    }

    /** What the merchant answers for an order; WeChat takes a PayReq with every field set. */
    private static JSONObject order(String prepayId) throws Exception {
        // The pay test shows how these fields reach the PayReq: mch_id becomes partnerId,
        // prepay_id prepayId, nonce_str nonceStr, timestamp timeStamp and app_sign sign.
        return new JSONObject().put("success", true).put("mch_id", "m1").put("prepay_id", prepayId)
                .put("nonce_str", "n1").put("timestamp", "1700000000").put("app_sign", "sig1");
    }

    private static AppRule registered() {
        AppRule app = AppRule.start();
        installWeChat();
        // registerApp answers OK here only because WeChat was installed first; without it,
        // registration fails.
        assertEquals(OK, app.exec("WeixinPlugin", "registerApp", "wx0001").status());
        return app;
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void loginAnswersTheAuthCodeOrWeChatsRefusal() throws Exception {
        AppRule app = registered();
        assertEquals("1", app.exec("WeixinPlugin", "isInstalled").message());
        AppRule.Calls login = app.exec("WeixinPlugin", "login", new JSONObject().put("scope", "snsapi_userinfo").put("state", "s1"));
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(sentToWeChat());
        assertEquals("snsapi_userinfo", req.scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "AUTH1";
        resp.state = "s1";
        // The code and state of the response come back to the login callback as JSON fields.
        weChatAnswers(WXEntryActivity.class, resp);
        assertEquals("AUTH1", login.json().getString("code"));
        assertEquals("s1", login.json().getString("state"));

        // A login with an empty options object still goes out, and a denial comes back with
        // WeChat's errCode as code and errStr as msg.
        login = app.exec("WeixinPlugin", "login", new JSONObject());
        resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        resp.errStr = "denied";
        weChatAnswers(WXEntryActivity.class, resp);
        assertEquals(BaseResp.ErrCode.ERR_AUTH_DENIED, login.json().getInt("code"));
        assertEquals("denied", login.json().getString("msg"));
    }

    @Test
    public void launchMiniProgramAnswersItsMessageAndNeedsUserName() throws Exception {
        AppRule app = registered();
        AppRule.Calls launch = app.exec("WeixinPlugin", "launchMiniProgram", new JSONObject().put("userName", "gh_01").put("path", "p?x=1"));
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "{\"done\":1}";
        weChatAnswers(WXEntryActivity.class, resp);
        // The mini program's extMsg comes back as plain text, not wrapped in JSON.
        assertEquals("{\"done\":1}", launch.text());
        // Without userName the action answers code -2 and sends nothing to WeChat.
        assertEquals(-2, app.exec("WeixinPlugin", "launchMiniProgram", new JSONObject().put("path", "p")).json().getInt("code"));
    }

    @Test
    public void payFetchesTheOrderFromTheMerchantAndSendsItsPayReq() throws Exception {
        AppRule app = registered();
        MockWebServer merchant = new MockWebServer();
        // Four pay calls take these responses in order: a valid order, an error code with errmsg,
        // a success false order, and an HTTP 500.
        merchant.enqueue(new MockResponse().setBody(new JSONObject().put("errcode", "0").put("data", order("p1")).toString()));
        merchant.enqueue(new MockResponse().setBody("{\"errcode\":\"40001\",\"errmsg\":\"no order\"}"));
        merchant.enqueue(new MockResponse().setBody("{\"errcode\":\"0\",\"data\":{\"success\":false}}"));
        merchant.enqueue(new MockResponse().setResponseCode(500));
        String url = merchant.url("/order").toString();

        // The second argument is posted to the merchant URL as the request body.
        AppRule.Calls pay = app.exec("WeixinPlugin", "pay", url, "{\"goods\":1}");
        PayReq req = new PayReq();
        req.fromBundle(sentToWeChat());
        assertEquals("{\"goods\":1}", merchant.takeRequest().getBody().readUtf8());
        assertEquals("wx0001", req.appId);
        assertEquals("m1", req.partnerId);
        assertEquals("p1", req.prepayId);
        // Without packageValue in the order, the PayReq gets Sign=WXPay; payWithOrder below shows
        // that a given packageValue is used instead.
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("n1", req.nonceStr);
        assertEquals("1700000000", req.timeStamp);
        assertEquals("sig1", req.sign);
        PayResp resp = new PayResp();
        resp.prepayId = "p1";
        weChatAnswers(WXPayEntryActivity.class, resp);
        // A successful payment answers with the response's prepayId as text.
        assertEquals("p1", pay.text());

        pay = app.exec("WeixinPlugin", "pay", url, "{}");
        // These failures answer after the network fetch with nothing sent to WeChat, so the test
        // waits for the result before reading it.
        AppRule.await(pay, 1, 10);
        assertEquals("no order", pay.json().getString("msg"));
        pay = app.exec("WeixinPlugin", "pay", url, "{}");
        AppRule.await(pay, 1, 10);
        // errcode 0 with success false in data answers code -1.
        assertEquals(-1, pay.json().getInt("code"));
        pay = app.exec("WeixinPlugin", "pay", url, "{}");
        AppRule.await(pay, 1, 10);
        // An HTTP error answers a msg that starts with a fixed request-failed prefix.
        assertTrue(pay.json().getString("msg").startsWith("请求失败"));
        // Without the body argument, pay is refused at once with code -2.
        assertEquals(-2, app.exec("WeixinPlugin", "pay", url).json().getInt("code"));
        merchant.shutdown();
    }

    @Test
    public void payWithOrderSendsThePayReqAndAnswersACancel() throws Exception {
        AppRule app = registered();
        // payWithOrder takes the order object directly, with no merchant fetch, and passes its
        // packageValue through.
        AppRule.Calls pay = app.exec("WeixinPlugin", "payWithOrder", order("p2").put("packageValue", "Sign=Other"));
        PayReq req = new PayReq();
        req.fromBundle(sentToWeChat());
        assertEquals("p2", req.prepayId);
        assertEquals("Sign=Other", req.packageValue);
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancel";
        weChatAnswers(WXPayEntryActivity.class, resp);
        // A cancel comes back with WeChat's errCode as code.
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, pay.json().getInt("code"));
    }

    @Test
    public void sharesSendTheirMessageAndAnswerWeChatsResult() throws Exception {
        AppRule app = registered();
        MockWebServer images = new MockWebServer();
        Buffer png = new Buffer();
        png.readFrom(RuntimeEnvironment.getApplication().getResources().openRawResource(
                com.zalrevio.ydgcxt.R.mipmap.icon));
        for (int i = 0; i < 4; i++) {
            // Each response gets its own clone of the icon bytes, because writing an okio Buffer
            // as a body consumes it.
            images.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(png.clone()));
        }
        String image = images.url("/thumb").toString();
        // Each row holds the action, its argument object, the scene passed as the second argument
        // and expected in req.scene, and the simple class name of the media object WeChat should
        // receive.
        Object[][] shares = {
                {"shareText", new JSONObject().put("text", "hello"), 1, "WXTextObject"},
                {"shareImage", new JSONObject().put("url", image + 1), 0, "WXImageObject"},
                {"shareWebPage", new JSONObject().put("title", "t").put("thumbData", image + 2).put("webpageUrl", "https://example.com/a"), 1, "WXWebpageObject"},
                {"shareMusic", new JSONObject().put("title", "t").put("description", "d").put("thumbData", image + 3).put("musicUrl", "https://example.com/m"), 0, "WXMusicObject"},
                {"shareVideo", new JSONObject().put("title", "t").put("description", "d").put("videoLowBandUrl", "https://example.com/v"), 0, "WXVideoObject"},
                // The SDK sends a mini program as its web page to a WeChat that does not tell its version.
                {"shareMiniProgram", new JSONObject().put("thumbData", image + 4).put("userName", "gh_01").put("webpageUrl", "https://example.com/w"), 0, "WXWebpageObject"},
        };
        for (Object[] share : shares) {
            AppRule.Calls calls = app.exec("WeixinPlugin", (String) share[0], share[1], share[2]);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.fromBundle(sentToWeChat());
            // The action name labels a failing assertion, so the row at fault can be seen.
            assertEquals(share[0].toString(), share[3], req.message.mediaObject.getClass().getSimpleName());
            assertEquals(share[0].toString(), share[2], req.scene);
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            // A response left at its defaults carries errCode 0, which the plugin answers with OK.
            weChatAnswers(WXEntryActivity.class, resp);
            assertEquals(share[0].toString(), OK, calls.status());
        }
        // Only four rows name an image URL, and each distinct path is fetched once; the text and
        // video shares fetch nothing.
        assertEquals(4, images.getRequestCount());
        images.shutdown();

        // A text share needs no image, so it works after the image server has stopped.
        AppRule.Calls calls = app.exec("WeixinPlugin", "shareText", new JSONObject().put("text", "again"));
        sentToWeChat();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        resp.errStr = "failed";
        weChatAnswers(WXEntryActivity.class, resp);
        assertEquals(BaseResp.ErrCode.ERR_SENT_FAILED, calls.json().getInt("code"));
        // A web page share with only webpageUrl, lacking the title and thumbData given above, is
        // refused with code -2.
        assertEquals(-2, app.exec("WeixinPlugin", "shareWebPage", new JSONObject().put("webpageUrl", "https://example.com")).json().getInt("code"));
    }

    @Test
    public void withoutWeChatOnlyIsInstalledAnswersAndNothingBeforeRegisterApp() throws Exception {
        AppRule app = AppRule.start();
        // Before registerApp, isInstalled answers an error msg instead of a flag.
        assertEquals("请先注册微信应用(registerApp)", app.exec("WeixinPlugin", "isInstalled").json().getString("msg"));
        // With no WeChat installed, registerApp fails with a message telling the caller to check
        // the appid.
        assertEquals("微信应用注册失败，请检查appid", app.exec("WeixinPlugin", "registerApp", "wx0001").json().getString("msg"));
        // After the failed registration, isInstalled answers a plain "0".
        assertEquals("0", app.exec("WeixinPlugin", "isInstalled").message());
        // Login without WeChat answers a not-installed msg.
        assertEquals("未安装微信", app.exec("WeixinPlugin", "login", new JSONObject()).json().getString("msg"));
        // The plugin's execute returns false for logout, so AppRule records it as unhandled.
        assertEquals(false, app.exec("WeixinPlugin", "logout").returned);
    }

    @Test
    public void autoRegisterTakesTheBuildsAppIdAndRefusesRegisterApp() throws Exception {
        // Clears the app id the plugin keeps across tests, so this one must come from the build
        // resources.
        WeixinPlugin.setWxAppId(null);
        // These values make the plugin register itself: registerApp is then refused with code -1,
        // and pay uses wxc, the third of the colon-separated ids, alongside build_env 2.
        buildResources("build_env", 2, "auto_register_app", true, "weixin_appid", "wxa:wxb:wxc:wxd");
        installWeChat();
        AppRule app = AppRule.start();
        assertEquals(-1, app.exec("WeixinPlugin", "registerApp", "wx0001").json().getInt("code"));
        app.exec("WeixinPlugin", "payWithOrder", order("p3"));
        PayReq req = new PayReq();
        req.fromBundle(sentToWeChat());
        assertEquals("wxc", req.appId);
        // With only weixin_appid replaced and build_env back to the real resources, appId()
        // answers the whole string unsplit.
        buildResources("weixin_appid", "wxa:wxb");
        assertEquals("wxa:wxb", WeixinPlugin.appId());
    }
}
