/*
 * Bridges Cordova JavaScript calls to the WeChat Android SDK for login, payment, mini-program
 * launch and several kinds of sharing. onExecute maps the action string to the Action enum, checks
 * that an IWXAPI exists and that WeChat is installed, and validates the arguments. It then either
 * sends an SDK request directly or runs an RxJava chain whose result reaches PayObserver or
 * ShareObserver. The IWXAPI, ShareHandler and app id are created in initialize when
 * auto_register_app is true, otherwise only by the registerApp action, which must then be called
 * first. WeixinEvent objects posted on EventBus while the plugin is registered are passed to its
 * callback by onWeixinEvent.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.core.utils.BuildEnv;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.weixin.ShareHandler;
import com.zalrevio.plugin.weixin.WeixinEvent;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WeixinPlugin extends RxBaseCordovaPlugin {

    /**
     * Constant names must match the JavaScript action strings exactly, because onExecute resolves
     * them with the case-sensitive Action.valueOf.
     */
    private enum Action {
        isInstalled,
        login,
        launchMiniProgram,
        pay, // 请求网络获取支付参数后支付
        payWithOrder, // 普通支付逻辑
        shareText, // 分享文本
        shareImage, // 分享图片
        shareWebPage, // 分享网页
        shareMusic, // 分享音乐
        shareVideo, // 分享视频
        shareMiniProgram, // 分享小程序
        registerApp // 注册应用
    }

    /**
     * Static, so an id set through setWxAppId or registerApp is shared by every plugin instance
     * and takes priority in appId().
     */
    private static String wxAppId;
    /**
     * Instance copy of the id; PayObserver puts it into each PayReq, so it must be set by
     * initialize or registerApp before any payment.
     */
    private String appId;
    private boolean autoRegisterApp;
    private ShareHandler shareHandler;
    /**
     * Stays null until registration; onExecute rejects every action except registerApp while it is
     * null.
     */
    private IWXAPI wxapi;


    /**
     * 前置设置微信AppId，需放在appId()方法前调用
     * @param wxAppId :微信开放应用APPID
     */
    public static void setWxAppId(String wxAppId) {
        WeixinPlugin.wxAppId = wxAppId;
    }

    /**
     * Returns the cached static id when one is set; otherwise it reads the weixin_appid string
     * resource and picks one entry from it. With one colon-free entry that entry is used; with
     * four entries "a:b:c:d" and BuildEnv.index() returning 2, the result is "c". With two, three
     * or five entries the raw string is returned unsplit.
     */
    public static synchronized String appId() {
        String id;
        if (!TextUtils.isEmpty(wxAppId)) {
            return wxAppId;
        }

        id = ResFinder.string(APPContext.get(), "weixin_appid");
        String[] split = id.split(":");
        if (split.length == 1) {
            id = split[0];
        } else if (split.length == 4) {
            id = split[BuildEnv.index()];
        }

        Timber.d("id:%s", id);
        return id;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registers for WeixinEvent delivery; onDestroy unregisters, so the two calls must stay
        // paired or EventBus keeps a reference to a destroyed plugin.
        EventBus.getDefault().register(this);

        // 是否自动注册app
        this.autoRegisterApp = ResFinder.bool(APPContext.get(), "auto_register_app");

        // When the flag is false, nothing is created here and JavaScript must call registerApp
        // before any other action except that one.
        if (autoRegisterApp) {
            // 注册到微信
            this.appId = appId();
            wxapi = WXAPIFactory.createWXAPI(activity, this.appId);
            wxapi.registerApp(this.appId);

            // 微信分享辅助工具类
            shareHandler = new ShareHandler(activity);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String act, JSONArray args, CallbackWrapper callback) throws JSONException {
        Action action;
        try {
            // An unknown action makes valueOf throw; returning false tells Cordova the action was
            // not handled.
            action = Action.valueOf(act);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        // registerApp is the only action allowed before an IWXAPI exists.
        if (wxapi == null && !action.equals(Action.registerApp)) {
            callback.defError("请先注册微信应用(registerApp)");
            return true;
        }

        // Once an IWXAPI exists, every action except isInstalled fails early when WeChat is
        // missing, so isInstalled is the only way to read that state without an error.
        if (wxapi != null && Boolean.FALSE.equals(wxapi.isWXAppInstalled())
                && !action.equals(Action.isInstalled)) {
            callback.defError("未安装微信");
            return true;
        }

        switch (action) {
            // 校验微信是否已安装
            case isInstalled:
                // Reports the installed state as 1 or 0 rather than a boolean.
                callback.success(wxapi.isWXAppInstalled() ? 1 : 0);
                break;


            // 微信登录
            case login: {
                // Unlike the other actions, this uses getJSONObject, so a missing first argument
                // throws JSONException out of onExecute instead of producing paramsError; scope
                // and state become empty strings when absent.
                JSONObject jsonObject = args.getJSONObject(0);

                SendAuth.Req req = new SendAuth.Req();
                req.scope = jsonObject.optString("scope");
                req.state = jsonObject.optString("state");

                wxapi.sendReq(req);
                break;
            }

            // 唤起微信小程序
            case launchMiniProgram: {
                JSONObject jsonObject = args.optJSONObject(0);
                if (jsonObject == null) {
                    callback.paramsError("params不能为空");
                    return true;
                }

                String userName = jsonObject.optString("userName");
                // 非必须
                String path = jsonObject.optString("path");
                // 非必须，有 0 正式版   1 开发版   2 体验版  默认0
                int miniProgramType = jsonObject.optInt("miniProgramType", 0);

                if (StrUtils.isEmpty(userName)) {
                    callback.paramsError("userName不能为空");
                    return true;
                }

                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                // 拉起的小程序的userName
                req.userName = userName;
                // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
                req.path = path;
                // 可选打开 开发版，体验版和正式版
                req.miniprogramType = miniProgramType;
                wxapi.sendReq(req);
                break;
            }

            // 微信支付(以网络请求参数)
            case pay: {
                // Arguments are positional: the URL to POST to, the request body string, and an
                // optional media type.
                String url = args.optString(0);
                String params = args.optString(1);
                String mediaType = args.optString(2);
                if (StrUtils.isEmpty(url) || StrUtils.isEmpty(params)) {
                    callback.paramsError("url和params不能为空");
                    return true;
                }

                // Both map steps run on the io scheduler because OkGo execute() is a blocking
                // call; the result is observed on the main thread and the chain is tied to the
                // plugin lifecycle.
                Observable.just(args)
                        .map(array -> {
                            // When mediaType is empty the body is sent as JSON; otherwise the
                            // given string is parsed as the content type.
                            Response response = OkGo.post(url)
                                    .upString(params, StrUtils.isEmpty(mediaType) ? HttpParams.MEDIA_TYPE_JSON : MediaType.parse(mediaType))
                                    .execute();
                            if (response.isSuccessful()) {
                                ResponseBody body = response.body();
                                if (body != null) {
                                    return new JSONObject(body.string());
                                }
                            }
                            // Reached for a non-2xx status and also for a 2xx response with a null
                            // body.
                            throw new Exception("请求失败：" + response.message());
                        })
                        .map(json -> {
                            // The server reply must have errcode "0" and a data object whose
                            // success is true; only then is data handed to PayObserver. Any other
                            // reply raises errmsg, which may be an empty string when the key is
                            // absent.
                            String errCode = json.optString("errcode");
                            String errMsg = json.optString("errmsg");
                            if ("0".equals(errCode)) {
                                // getJSONObject throws when errcode is "0" but data is missing,
                                // and that error also reaches PayObserver.onError.
                                JSONObject data = json.getJSONObject("data");
                                if (data.optBoolean("success")) {
                                    return data;
                                }
                            }
                            throw new Exception(errMsg);
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new PayObserver());
                break;
            }

            // 微信支付(普通参数)
            case payWithOrder: {
                JSONObject jsonObject = args.optJSONObject(0);
                if (jsonObject == null) {
                    callback.paramsError("params不能为空");
                    return true;
                }
                // No scheduler is set, so PayObserver runs synchronously on the calling thread;
                // the object must already carry the keys PayObserver reads, such as mch_id and
                // prepay_id.
                Observable.just(jsonObject)
                        .compose(bindToLifecycle())
                        .subscribe(new PayObserver());
                break;
            }

            // 分享文本
            case shareText: {
                JSONObject jsonObject = args.optJSONObject(0);

                // 非必须，为1时分享到朋友圈
                int scene = args.optInt(1);

                if (jsonObject == null) {
                    callback.paramsError("params不能为空");
                    return true;
                }

                String text = jsonObject.optString("text");

                if (StrUtils.isEmpty(text)) {
                    callback.paramsError("text不能为空");
                    return true;
                }

                // The emitted 1 is only a trigger; the ShareHandler call runs on the io scheduler
                // and its boolean result goes to ShareObserver on the main thread.
                Observable.just(1)
                        .map(v -> shareHandler.shareText(scene == 1, text))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());

                break;
            }

            // 分享图片
            case shareImage: {
                JSONObject jsonObject = args.optJSONObject(0);

                // 非必须，为1时分享到朋友圈
                int scene = args.optInt(1);

                if (jsonObject == null) {
                    callback.paramsError("params不能为空");
                    return true;
                }

                String imageUrl = jsonObject.optString("url");
                if (StrUtils.isEmpty(imageUrl)) {
                    callback.paramsError("url不能为空");
                    return true;
                }

                Observable.just(1)
                        .map(v -> shareHandler.shareImage(scene == 1, imageUrl))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;
            }

            // 分享网页
            case shareWebPage: {
                JSONObject jsonObject = args.optJSONObject(0);

                // 非必须，为1时分享到朋友圈
                boolean isToTimeline = args.optInt(1) == 1;

                if (jsonObject == null) {
                    callback.paramsError("params不能为空");
                    return true;
                }

                String title = jsonObject.optString("title"); // 必须
                String description = jsonObject.optString("description"); // 非必须
                String thumbData = jsonObject.optString("thumbData"); // 非必须
                String webpageUrl = jsonObject.optString("webpageUrl"); // 必须

                if (StrUtils.isEmpty(webpageUrl) || StrUtils.isEmpty(title)) {
                    callback.paramsError("webpageUrl和title不能为空");
                    return true;
                }

                // thumbData and description may be empty strings here; only title and webpageUrl
                // are required.
                Observable.just(1)
                        .map(v -> shareHandler.shareWebPage(isToTimeline, title, description, thumbData, webpageUrl))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;
            }

            // 分享音乐
            case shareMusic: {
                JSONObject jsonObject = args.optJSONObject(0);

                // 非必须，为1时分享到朋友圈
                boolean isToTimeline = args.optInt(1) == 1;

                if (jsonObject == null) {
                    callback.paramsError("params不能为空");
                    return true;
                }

                String title = jsonObject.optString("title");
                String description = jsonObject.optString("description");
                String thumbData = jsonObject.optString("thumbData"); // 非必须
                String musicUrl = jsonObject.optString("musicUrl");
                // musicDataUrl is passed on even when empty; it is not among the required fields.
                String musicDataUrl = jsonObject.optString("musicDataUrl");

                if (StrUtils.isEmpty(title)
                        || StrUtils.isEmpty(description)
                        || StrUtils.isEmpty(musicUrl)) {
                    callback.paramsError("title、description、musicUrl不能为空");
                    return true;
                }

                Observable.just(1)
                        .map(v -> shareHandler.shareMusic(isToTimeline, title, description, thumbData, musicUrl, musicDataUrl))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;
            }

            // 分享视频
            case shareVideo: {
                JSONObject jsonObject = args.optJSONObject(0);

                // 非必须，为1时分享到朋友圈
                boolean isToTimeline = args.optInt(1) == 1;

                if (jsonObject == null) {
                    callback.paramsError("params不能为空");
                    return true;
                }

                String title = jsonObject.optString("title");
                String description = jsonObject.optString("description");
                String thumbData = jsonObject.optString("thumbData");
                String videoUrl = jsonObject.optString("videoUrl");
                String videoLowBandUrl = jsonObject.optString("videoLowBandUrl");

                if (StrUtils.isEmpty(title)
                        || StrUtils.isEmpty(description)) {
                    callback.paramsError("title、description不能为空");
                    return true;
                }

                // Either video URL is enough; the request fails only when both are empty.
                if (StrUtils.isEmpty(videoUrl) && StrUtils.isEmpty(videoLowBandUrl)) {
                    callback.paramsError("videoUrl和videoLowBandUrl不能同时为空");
                    return true;
                }

                Observable.just(1)
                        .map(v -> shareHandler.shareVideo(isToTimeline, title, description, thumbData, videoUrl, videoLowBandUrl))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;
            }

            // 分享小程序
            case shareMiniProgram: {
                // This action takes no scene argument, and the ShareHandler call receives no
                // timeline flag.
                JSONObject jsonObject = args.optJSONObject(0);

                if (jsonObject == null) {
                    callback.paramsError("params不能为空");
                    return true;
                }

                String title = jsonObject.optString("title");
                String thumbData = jsonObject.optString("thumbData");
                String description = jsonObject.optString("description");
                String userName = jsonObject.optString("userName");
                String path = jsonObject.optString("path");
                String webpageUrl = jsonObject.optString("webpageUrl");

                // 非必须，有 0 正式版   1 开发版   2 体验版  默认0
                int miniProgramType = jsonObject.optInt("miniProgramType", 0);

                // title, description and path may be empty; userName, webpageUrl and thumbData are
                // required.
                if (
                    StrUtils.isEmpty(userName)
                                    || StrUtils.isEmpty(webpageUrl)
                                    || StrUtils.isEmpty(thumbData)) {
                    callback.paramsError("userName、webpageUrl、thumbData不能为空");
                    return true;
                }

                Observable.just(1)
                        .map(v -> shareHandler.shareMiniProgram(title, description, thumbData, userName, webpageUrl, path, miniProgramType))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(new ShareObserver());
                break;
            }

            // 注册应用
            case registerApp:
                // Manual registration is refused while automatic registration is enabled, so an id
                // cannot be switched at runtime in that mode.
                if (autoRegisterApp) {
                    callback.defError("默认APP启动时，会自动向微信注册应用，" +
                            "若要调用此方法，请将插件参数AUTO_REGISTER_APP设置成false");
                    return true;
                }

                this.appId = args.optString(0);

                if (TextUtils.isEmpty(appId)) {
                    callback.paramsError("appId不能为空");
                    return true;
                }

                // Caching the id statically makes later appId() calls return it instead of reading
                // the resource.
                setWxAppId(appId);
                // wxapi is assigned before registerApp reports its result, so it is non-null after
                // this point even when registration returns false.
                wxapi = WXAPIFactory.createWXAPI(activity, appId);
                boolean result = wxapi.registerApp(appId);

                if (result) {
                    callback.success();
                    // ShareHandler exists only after successful registration here, or after
                    // automatic registration in initialize.
                    shareHandler = new ShareHandler(activity);
                } else {
                    callback.defError("微信应用注册失败，请检查appid");
                }

                break;

        }
        return true;
    }

    /**
     * Runs on the main thread and answers through the callback field, not through any argument of
     * a particular execute call, so the reply goes to whatever callback that field holds when the
     * event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeixinEvent(WeixinEvent e) {
        // Events posted before any action has set a callback are dropped.
        if (callback == null) return;

        // 按事件类型回调结果
        switch (e.getType()) {
            // For this type a zero code carries a JSONObject payload and a nonzero code carries a
            // String message; the casts throw ClassCastException if a poster sends another type.
            case 1:
                if (e.getCode() == 0) {
                    callback.success((JSONObject) e.getResp());
                } else {
                    callback.error(e.getCode(), (String) e.getResp());
                }
                break;

            // This type always succeeds, whatever the code, with a String payload.
            case 2:
                callback.success((String) e.getResp());
                break;

            case 3:
                if (e.getCode() == 0) {
                    // A zero code with no payload succeeds without data rather than passing null.
                    if (e.getResp() == null) {
                        callback.success();
                    }  else {
                        callback.success((String) e.getResp());
                    }
                } else {
                    callback.error(e.getCode(), (String) e.getResp());
                }
                break;

            case 4:
                if (e.getCode() == 0) {
                    callback.success((String) e.getResp());
                } else {
                    callback.error(e.getCode(), (String) e.getResp());
                }
                break;
        }
    }

    /**
     * Turns a JSON object holding WeChat pay parameters into a PayReq and sends it; used by both
     * pay and payWithOrder.
     */
    private class PayObserver extends BaseCordovaPlugin.LoadObserver<JSONObject> {

        @Override
        public void onNext(JSONObject json) {
            PayReq request = new PayReq();
            request.appId = appId;
            request.partnerId = json.optString("mch_id");
            request.prepayId = json.optString("prepay_id");
            // packageValue is the only field with a fallback, "Sign=WXPay"; every other missing
            // key becomes an empty string in the request.
            request.packageValue = json.optString("packageValue", "Sign=WXPay");
            request.nonceStr = json.optString("nonce_str");
            request.timeStamp = json.optString("timestamp");
            request.sign = json.optString("app_sign");
            wxapi.sendReq(request);
        }

        @Override
        public void onError(String message) {
            // Receives errors from the HTTP step, the errcode/success check and JSON parsing as
            // one message.
            callback.defError(message);
        }
    }

    /**
     * Receives the boolean returned by a ShareHandler call.
     */
    private class ShareObserver extends BaseCordovaPlugin.LoadObserver<Boolean> {
        @Override
        public void onNext(Boolean result) {
            // A true result sends nothing from here; only false or an exception calls back at this
            // point.
            if (!result) {
                callback.defError("请检查参数");
            }
        }

        @Override
        public void onError(String message) {
            callback.defError(message);
        }
    }

}
