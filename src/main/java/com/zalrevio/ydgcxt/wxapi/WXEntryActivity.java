package com.zalrevio.ydgcxt.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zalrevio.plugin.WeixinPlugin;
import com.zalrevio.plugin.weixin.WeixinEvent;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat hands its answers to login, share and mini program requests to this activity; each one
 * goes to WeixinPlugin as a WeixinEvent, then the activity closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WeixinPlugin.appId()).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        int code = resp.errCode;
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                Object login = resp.errStr;
                if (code == BaseResp.ErrCode.ERR_OK) {
                    SendAuth.Resp auth = (SendAuth.Resp) resp;
                    try {
                        login = new JSONObject().put("code", auth.code).put("state", auth.state)
                                .put("lang", auth.lang).put("country", auth.country);
                    } catch (JSONException ignored) {
                        // Only a non-finite number can fail here.
                    }
                }
                EventBus.getDefault().post(new WeixinEvent(1, code, login));
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                EventBus.getDefault().post(new WeixinEvent(2, code, ((WXLaunchMiniProgram.Resp) resp).extMsg));
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                EventBus.getDefault().post(new WeixinEvent(3, code, resp.errStr));
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                String pay = code == BaseResp.ErrCode.ERR_OK ? ((PayResp) resp).prepayId : resp.errStr;
                EventBus.getDefault().post(new WeixinEvent(4, code, pay));
                break;
        }
    }
}
