package com.zalrevio.plugin.weixin;

/**
 * WeChat's answer to a request, posted on EventBus by the wxapi entry activities for WeixinPlugin.
 * Types: 1 login (resp: {code, state, lang, country} on success), 2 mini program (resp: the
 * mini program's extMsg), 3 share, 4 pay (resp: the prepayId on success); otherwise resp is
 * WeChat's error text. code is WeChat's errCode, 0 on success.
 */
public class WeixinEvent {
    private final int type;
    private final int code;
    private final Object resp;

    public WeixinEvent(int type, int code, Object resp) {
        this.type = type;
        this.code = code;
        this.resp = resp;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public Object getResp() {
        return resp;
    }
}
