package com.zalrevio.push;

import com.zalrevio.push.common.PushChannel;

import java.util.Map;

/**
 * Both callbacks receive Push's own live maps, so copy them before keeping them.
 */
public interface OnTokenListener {
    /**
     * 获取推送token成功
     *
     * @param tokenInfo 格式：推送渠道=绑定token
     */
    void onTokenSuccess(Map<PushChannel, String> tokenInfo);

    /**
     * 获取推送token失败
     *
     * @param errorInfo 格式：推送渠道=错误信息
     */
    void onTokenError(Map<PushChannel, String> errorInfo);
}
