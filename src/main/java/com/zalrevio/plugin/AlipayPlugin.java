/*
 * Starts Alipay payments from the web page in three ways and reports the outcome through the
 * plugin callback. "pay" first posts the order to a server to get the Alipay order string.
 * "payWithOrderString" takes that string directly. Both hand the string to callAlipay, which runs
 * the SDK, parses its result string and maps the status code in handlePayResult. "payWithUrl" lets
 * the SDK handle a web checkout URL and feeds its result code into the same mapping.
 */
package com.zalrevio.plugin;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.StrUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝支付
 */
public class AlipayPlugin extends BaseCordovaPlugin {

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        switch (action) {
            case "pay":
                pay(args, callback);
                break;
            case "payWithUrl":
                payWithUrl(args, callback);
                break;
            case "payWithOrderString":
                payWithOrderString(args, callback);
                break;
            default:
                callback.defError("not support " + action);
        }
        return true;
    }

    /**
     * 支付
     *
     * @param args     <BR/>
     *                 0-url string 下单地址-- 必须有的<BR/>
     *                 1-orderInfo json 下单需要的订单的信息-- 必须有的<BR/>
     * @param callback callback
     */
    private void pay(JSONArray args, final CallbackWrapper callback) {
        final String url = args.optString(0);
        final String orderInfo = args.optString(1);
        if (StrUtils.isEmpty(url) || StrUtils.isEmpty(orderInfo)) {
            callback.paramsError("url、orderInfo不能为空");
            return;
        }

        // The blocking OkGo execute call and the payment step that follows run on the Cordova
        // thread pool, not on the thread that called onExecute.
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends orderInfo unchanged as the JSON body. The server is expected to answer
                    // with errcode "0" and data.order_info holding the order string for the SDK;
                    // any other errcode reports errmsg.
                    Response response = OkGo.<String>post(url).upString(orderInfo, HttpParams.MEDIA_TYPE_JSON).execute();
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(response.body().string());
                        String errCode = json.optString("errcode");
                        if ("0".equals(errCode)) {
                            //下单成功
                            String payData = json.optJSONObject("data").optString("order_info");
                            // callAlipay runs on this same pool thread, so the SDK payment also
                            // stays off the calling thread.
                            callAlipay(payData, callback);
                        } else {
                            //下单失败
                            String errMsg = json.optString("errmsg");
                            callback.error("下单失败：" + errMsg);
                        }
                    } else {
                        callback.error("下单失败：" + response.toString());
                    }
                } catch (Exception e) {
                    callback.error("下单失败：" + e.getMessage());
                }
            }
        });
    }

    /**
     * 支付宝支付
     *
     * @param args 0-url
     */
    private void payWithUrl(JSONArray args, final CallbackWrapper callback) {
        String url = args.optString(0);
        if (StrUtils.isEmpty(url)) {
            callback.paramsError("url不能为空");
            return;
        }

        PayTask task = new PayTask(activity);

        task.payInterceptorWithUrl(url, true, new H5PayCallback() {
            @Override
            public void onPayResult(H5PayResultModel result) {
                // The result code and return URL from H5PayResultModel go to handlePayResult, so a
                // successful web checkout reports the return URL to the page.
                handlePayResult(result.getResultCode(), result.getReturnUrl(), callback);
            }
        });
    }

    /**
     * 订单字符串
     *
     * @param args 0-order
     */
    private void payWithOrderString(JSONArray args, final CallbackWrapper callback) {
        final String order = args.optString(0);
        if (StrUtils.isEmpty(order)) {
            callback.paramsError("order不能为空");
            return;
        }
        // As in pay, the SDK call runs on the Cordova thread pool.
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                callAlipay(order, callback);
            }
        });
    }

    private void callAlipay(String order, CallbackWrapper callback) {
        PayTask task = new PayTask(activity);

        // task.pay returns the SDK's raw result string. parsePayResult splits this string, and it
        // is also passed back to the page unchanged.
        String payTaskResult = task.pay(order, true);
        if (payTaskResult == null) {
            callback.defError("支付失败，payResult为空");
            return;
        }

        Map<String, String> payResult = parsePayResult(payTaskResult);

        String resultStatus = payResult.get("resultStatus");

        // A result with no resultStatus key maps to "-1", which falls into the default failure
        // branch.
        handlePayResult(resultStatus == null ? "-1" : resultStatus, payTaskResult, callback);
    }

    /**
     * 解析支付宝支付后返回的结果
     */
    private Map<String, String> parsePayResult(String payTaskResult) {
        // Items are separated by ";" and each has the form key={value}. For example,
        // "resultStatus={9000};memo={}" gives resultStatus mapped to 9000 and memo mapped to an
        // empty string.
        String[] payTaskResultList = payTaskResult.split(";");
        Map<String, String> payResult = new HashMap<>();
        for (String payTaskItem : payTaskResultList) {
            int separatorIndex = payTaskItem.indexOf("={");
            String key = payTaskItem.substring(0, separatorIndex);
            // The value runs from just after "={" to the last "}" of the item, so braces inside
            // the value are kept.
            String value = payTaskItem.substring(separatorIndex + 2, payTaskItem.lastIndexOf("}"));
            payResult.put(key, value);
        }
        return payResult;
    }

    /**
     * Maps the status code to one callback outcome. 9000 succeeds with the result and 6001
     * cancels. 8000, 5000 and 6002 become coded errors, 6002 with code 2102. Any other code,
     * including "-1", is a generic failure that carries the raw result.
     */
    private void handlePayResult(String resultStatus, String result, CallbackWrapper callback) {
        switch (resultStatus) {
            case "9000": {
                // 支付成功
                callback.success(result);
                break;
            }
            case "8000": {
                //8000 正在处理中, 支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态
                callback.error(8000, "支付结果确认中");
                break;
            }
            case "5000": {
                callback.error(5000, "重复请求");
                break;
            }
            case "6001": {
                //用户中途取消
                callback.cancel("用户取消");
                break;
            }
            case "6002": {
                //网络连接出错
                callback.error(2102, "网络连接异常");
                break;
            }
            default: {
                callback.defError("订单支付失败:" + result);
                break;
            }
        }
    }
}
