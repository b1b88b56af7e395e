// Stand-in for the Alipay SDK's PayTask: no payment service here, so every order answers unpaid (4000) in the SDK's result format.
package com.alipay.sdk.app;

import android.app.Activity;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * The order is not paid: "resultStatus={4000};memo={};result={}".
     */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={4000};memo={};result={}";
    }

    /**
     * Takes the H5 pay url and answers unpaid (4000, no return url) through the callback.
     */
    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, H5PayCallback callback) {
        callback.onPayResult(new H5PayResultModel("4000", ""));
        return true;
    }
}
