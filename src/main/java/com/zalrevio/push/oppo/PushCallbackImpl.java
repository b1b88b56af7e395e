/*
 * Implements the OPPO result callback interface with an empty body for every method. Subclasses,
 * such as the one in OppoPushClient, override only the callbacks they need.
 */
package com.zalrevio.push.oppo;

import com.heytap.msp.push.callback.ICallBackResultService;

/**
 * @描述 推送回调实现
 */
public class PushCallbackImpl implements ICallBackResultService {
    @Override
    public void onRegister(int code, String registerID) {

    }

    @Override
    public void onUnRegister(int code) {

    }

    @Override
    public void onGetPushStatus(int code, int status) {

    }

    @Override
    public void onGetNotificationStatus(int code, int status) {

    }

    @Override
    public void onSetPushTime(int code, String result) {

    }

    @Override
    public void onError(int code, String message) {

    }
}
