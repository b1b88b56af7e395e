/*
 * Tests AlipayPlugin's actions, whose answers carry a JSON code and msg or plain text. pay first
 * posts the caller's body to a merchant URL and pays with the order_info it returns, while
 * payWithOrderString pays directly. Without a shadow the SDK's own PayTask answers unpaid, and
 * ShadowPayTask lets the last test choose each pay result.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;

import com.alipay.sdk.app.PayTask;
import com.zalrevio.AppRule;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AlipayPluginTest {

    /** Alipay answering as the test says, a paid order among them. */
    @Implements(PayTask.class)
    public static class ShadowPayTask {
        /**
         * Static so the test can set the next answer before each call; null is also tried.
         */
        static String result;

        @Implementation
        protected String pay(String orderInfo, boolean isShowPayLoading) {
            return result;
        }
    }

    /**
     * Waits up to ten seconds for one result, for actions that do not answer at once, and returns
     * the same calls for chaining.
     */
    private static AppRule.Calls await(AppRule.Calls calls) {
        AppRule.await(calls, 1, 10);
        return calls;
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void payFetchesTheOrderFromTheMerchantAndAnswersUnpaid() throws Exception {
        AppRule app = AppRule.start();
        MockWebServer merchant = new MockWebServer();
        merchant.enqueue(new MockResponse().setBody("{\"errcode\":0,\"data\":{\"order_info\":\"app_id=1&biz_content=x\"}}"));
        merchant.enqueue(new MockResponse().setBody("{\"errcode\":\"1\",\"errmsg\":\"sold out\"}"));
        String url = merchant.url("/alipay").toString();
        AppRule.Calls pay = await(app.exec("AlipayPlugin", "pay", url, "{\"goods\":1}"));
        // The merchant receives the caller's JSON body unchanged.
        assertEquals("{\"goods\":1}", merchant.takeRequest().getBody().readUtf8());
        assertEquals("订单支付失败:resultStatus={4000};memo={};result={}", pay.json().getString("msg"));
        // A non-zero errcode, even given as a string, answers with the merchant's errmsg.
        assertEquals("下单失败：sold out", await(app.exec("AlipayPlugin", "pay", url, "{}")).text());
        // With no body argument, pay answers code -2 at once, before any request.
        assertEquals(-2, app.exec("AlipayPlugin", "pay", url).json().getInt("code"));
        merchant.shutdown();
    }

    @Test
    public void payWithUrlAndWithOrderStringAnswerUnpaid() throws Exception {
        AppRule app = AppRule.start();
        assertEquals("订单支付失败:", app.exec("AlipayPlugin", "payWithUrl", "https://mclient.alipay.com/h5pay?no=1").json().getString("msg"));
        assertEquals(-1, await(app.exec("AlipayPlugin", "payWithOrderString", "app_id=1&biz_content=x")).json().getInt("code"));
        assertEquals(-2, app.exec("AlipayPlugin", "payWithOrderString").json().getInt("code"));
        assertEquals("not support refund", app.exec("AlipayPlugin", "refund").json().getString("msg"));
    }

    @Test
    @Config(shadows = ShadowPayTask.class, instrumentedPackages = "com.alipay.sdk")
    public void payResultStatusMapsToTheAnswer() throws Exception {
        AppRule app = AppRule.start();
        ShadowPayTask.result = "resultStatus={9000};memo={};result={\"trade\":{\"code\":\"10000\"}}";
        AppRule.Calls paid = await(app.exec("AlipayPlugin", "payWithOrderString", "order"));
        assertEquals(PluginResult.Status.OK.ordinal(), paid.status());
        assertEquals(ShadowPayTask.result, paid.text());
        // Each pair maps a resultStatus to the code answered: 8000 and 5000 pass through, 6001
        // becomes -3, 6002 becomes 2102 and 4000 becomes -1.
        Object[][] answers = {{"8000", 8000}, {"5000", 5000}, {"6001", -3}, {"6002", 2102}, {"4000", -1}};
        for (Object[] answer : answers) {
            ShadowPayTask.result = "resultStatus={" + answer[0] + "};memo={m};result={}";
            assertEquals(answer[1], await(app.exec("AlipayPlugin", "payWithOrderString", "order")).json().getInt("code"));
        }
        // A result with no resultStatus fails with the raw text appended to the message.
        ShadowPayTask.result = "memo={no status};result={}";
        assertEquals("订单支付失败:" + ShadowPayTask.result,
                await(app.exec("AlipayPlugin", "payWithOrderString", "order")).json().getString("msg"));
        ShadowPayTask.result = null;
        assertEquals("支付失败，payResult为空", await(app.exec("AlipayPlugin", "payWithOrderString", "order")).json().getString("msg"));
    }
}
