/*
 * Hosts the Cordova web view: shows a splash, builds and configures the web view, loads the launch
 * URL, then watches load progress to close the splash or show an error overlay. onCreate registers
 * with EventBus and the activity stack and runs checkPaas, openSplash, initView and preCordovaLoad
 * in that order, so hasPaaS is known before the splash timers and network check read it. Web view
 * events reach onMessage through the interface built in makeCordovaInterface, and code-100
 * CoreEvents on the main thread decide when the splash counts as closed. Timers live in
 * disposables, which close, reload and onDestroy cancel.
 */
package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrevio.core.R;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.DaemonAtyHelper;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.util.ActivityUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaInterfaceImplExtension;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Daemon
 */
public class DaemonActivity extends CordovaActivity {

    /**
     * Makes the onPageFinished work run once per load; the reload button resets it.
     */
    private boolean isPageFinished;

    private TextView tvErrorMes;
    /**
     * Set when the splash opens and zeroed after the first recorded close, so at most one start-up
     * time is stored per splash.
     */
    private long mStartTime;
    /**
     * Read only when the splash opens; true enables the timers and skips checkWebFinish.
     */
    private boolean notCheckSplashScreen;
    private AppPrefs appPrefs;
    /**
     * clear() cancels the current subscriptions but keeps the container usable; dispose() in
     * onDestroy ends it for good.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private View loadErrorView;
    /**
     * True only when the MPaaSHelper class can be loaded; gates the network check and the reload
     * timer.
     */
    private boolean hasPaaS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        ActivityUtil.getActivityManager().pushActivity(this);
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        checkPaas();
        //第一步 open splash
        openSplash();
        //第二步 init web view
        initView();
        //第三步 preCordova Load
        preCordovaLoad();
    }

    private void checkPaas() {
      try {
        //noinspection JavaReflectionMemberAccess
        Class.forName("com.zalrevio.mpaas.MPaaSHelper");
        this.hasPaaS = true;
      } catch (Exception e) {
        Timber.d("not install MPaaSHelper");
      }
    }



    private void openSplash() {
        // With the splash disabled no timer starts and mStartTime stays 0, so later close events
        // record no start-up time.
        if (!appPrefs.isOpenSplash()) {
            return;
        }

        //加载Splash页面
        this.notCheckSplashScreen = ResFinder.bool(this, "NOT_CHECK_SPLASH_SCREEN");
        //启动定时器
        startCloseSplashTimer();
        //打开Splash页面
        SplashActivity.start(this, false);
        mStartTime = System.currentTimeMillis();
    }

    private void initView() {
        // The engine must be chosen from preferences before makeWebView builds the view.
        SystemHelper.autoSetWebViewEngine(preferences);
        //first: 初始化View
        appView = makeWebView();
        //two: 设置id
        appView.getView().setId(ResFinder.generateViewId());
        //three:设置文本缩放
        int webTextZoom = this.appPrefs.getWebTextZoom();
        // Zero or negative leaves the web view's own zoom; a failure to apply it is only logged.
        if (webTextZoom > 0) {
            try {
                SystemHelper.setWebTextZoom(appView.getView(), webTextZoom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //four:加载到原始视图上
        setContentView(appView.getView(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        //设置报错View
        setLoadErrorView();

        // The view is initialised only once, with the interface, plugins and preferences set up by
        // CordovaActivity.
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }

        cordovaInterface.onCordovaInit(appView.getPluginManager());
        //设置音频流参数
        String volumePref = preferences.getString("DefaultVolumeStream", "").toLowerCase(Locale.ENGLISH);
        if ("media".equals(volumePref)) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        appView.getView().requestFocusFromTouch();
        // Set WebChromeClient
        SystemHelper.setWebChromeClient(appView.getView());
    }

    @Override
    protected CordovaInterfaceImpl makeCordovaInterface() {
        // Routes every engine message to this activity's onMessage, which is where page finish and
        // load errors are handled.
        return new CordovaInterfaceImplExtension(this) {
            @Override
            public Object onMessage(String id, Object data) {
                return DaemonActivity.this.onMessage(id, data);
            }
        };
    }

    @Override
    protected CordovaWebView makeWebView() {
        CordovaWebView cordovaWebView = super.makeWebView();

        View view = cordovaWebView.getEngine().getView();
        try {
            //noinspection JavaReflectionMemberAccess
            Method method = view.getClass().getMethod("addJavascriptInterface", Object.class, String.class);
            method.invoke(view, this, "fireAndroid");
        } catch (Exception e) {
            Timber.d(e);
        }

        return cordovaWebView;
    }

    /**
     * Called from page script on a WebView binder thread, not the main thread.
     */
    @JavascriptInterface
    public void setUnFireEvent(String objs) {
        Timber.d("setUnFireEvent: %s", objs);
        //上报 device ready 超时事件
        CoreEvent.post(1300, "device_ready_timeout", objs);
    }

    private void setLoadErrorView() {
        View view = this.loadErrorView = LayoutInflater.from(this).inflate(R.layout.layout_load_error,
                null);
        // The overlay is added on top of the web view; its starting visibility comes from the
        // layout, and checkNetwork changes it only when hasPaaS is true.
        addContentView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.tvErrorMes = findViewById(R.id.tv_error_mes);
        //校验网络状态
        checkNetwork();
        View reloadButton = findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreEvent.post(1300, "user_click_reload_in_error_page");
                // The click is reported before the network check, so offline clicks are counted
                // but change nothing else.
                if (!SystemHelper.isNetworkValid(DaemonActivity.this)) {
                    return;
                }
                try {
                    // Reset so the next onPageFinished runs the finish check again.
                    isPageFinished = false;
                    //noinspection JavaReflectionMemberAccess
                    Method method = appView.getView().getClass().getMethod("reload");
                    method.invoke(appView.getView());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Old timers are cancelled before new ones start, so a timeout from the first load
                // cannot fire against the reloaded page.
                disposables.clear();
                startCloseSplashTimer();
                SplashActivity.start(DaemonActivity.this, true);
                setErrorViewStatus(View.GONE);
            }
        });
    }

    private void checkNetwork() {
      if (!hasPaaS) {
        return;
      }
        if (SystemHelper.isNetworkValid(this)) {
            setErrorViewStatus(View.GONE);
        } else {
            setLoadErrorViewMes("no_network_when_app_cold_start");
            CoreEvent.post(1300, "no_network_when_app_cold_start");
        }
    }

    public void setLoadErrorViewMes(String msg) {
        // A no-op until setLoadErrorView has inflated the overlay.
        if (loadErrorView != null) {
            tvErrorMes.setText(msg);
            setErrorViewStatus(View.VISIBLE);
        }
    }

    private void setErrorViewStatus(int viewStatus) {
        if (loadErrorView != null) {
            loadErrorView.setVisibility(viewStatus);
        }
    }

    private void preCordovaLoad() {
        try {
            Class<?> aClass = Class.forName("com.zalrevio.mpaas.MPaaSHelper");
            Method method = aClass.getMethod("preCordovaLoad", Activity.class);
            // The hook is a static method taking the Activity; a missing class or method is only
            // logged.
            method.invoke(null, this);
        } catch (Exception ignored) {
            Timber.d("not found preCordovaLoad");
        } finally {
            // In finally, so the launch URL loads whether the hook ran, was absent or threw.
            DaemonAtyHelper.loadUrl(this, launchUrl, disposables);
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case DaemonAtyHelper.REQUEST_CODE:
                // Permissions are requested only when the started screen returns RESULT_OK.
                if (resultCode == Activity.RESULT_OK) {
                    DaemonAtyHelper.priorityPermissions(cordovaInterface, disposables, preferences.getAll());
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        ActivityUtil.getActivityManager().popActivity(this);
        // Disposing stops pending timers from posting events or reloading after the activity is
        // gone.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public Object onMessage(String id,
                            Object data) {

        switch (id) {
            case "onPageStarted":
                break;
            case "onReceivedError":
                // The error is shown as description and URL on two lines; if either key is missing
                // the text stays onReceivedError.
                JSONObject jsonObject = (JSONObject) data;
                String errorMsg = "onReceivedError";
                try {
                    errorMsg = jsonObject.getString("description") + " \n (" + jsonObject.getString("url") + ")";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setLoadErrorViewMes(errorMsg);
                // Returning here keeps load errors from reaching the superclass handler.
                return null;
            case "onPageFinished":
                if (!isPageFinished) {
                    //页面加载完成
                    if (!notCheckSplashScreen) {
                        DaemonAtyHelper.checkWebFinish(appView.getView(), disposables);
                    }
                    // Done once per load, together with setting the flag, so later finish events
                    // for the same load are passed straight to the superclass.
                    appView.getView().setBackgroundColor(Color.WHITE);
                    isPageFinished = true;
                }
                break;
        }

        return super.onMessage(id, data);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        switch (event.code) {
            case 100:
                //关闭Splash页面
                String arg = event.firstArg();
                // timeoutClose only shows the error text and keeps timers and start time;
                // userClose and checkClose cancel timers and record the time; any other argument
                // is ignored.
                switch (arg) {
                    case "timeoutClose":
                        setLoadErrorViewMes("加载页面超时");
                        return;
                    case "userClose":
                    case "checkClose":
                        break;
                    default:
                        return;
                }
                disposables.clear();
                // Zero means this splash was already timed or never opened.
                if (mStartTime == 0) {
                    return;
                }

                int startUpTime = (int) (System.currentTimeMillis() - mStartTime);
                mStartTime = 0;

                //获取当前的StartUpTime
                int originStartUpTime = PrefsHelper.getPrefs(AppPrefs.class).getStartUpTime();
                if (originStartUpTime > 0) {
                    //取本次与历史启动耗时的平均值
                    startUpTime = (originStartUpTime + startUpTime) / 2;
                }
                //更新StartUpTime
                PrefsHelper.getPrefs(AppPrefs.class).setStartUpTime(startUpTime);
                break;
        }
    }

    /**
     * Runs only when notCheckSplashScreen is true, from openSplash and the reload button.
     */
    private void startCloseSplashTimer() {
        if (!this.notCheckSplashScreen) {
            return;
        }
        int startUpTime = PrefsHelper.getPrefs(AppPrefs.class).getStartUpTime();
        int timeOut;
        // A stored start-up time above 15 s gives 25 s. Otherwise, including when nothing is
        // stored, it is 20 s.
        if (startUpTime > 15000) {
            //启动时间待长，开启的定时任务下延
            timeOut = 25;
        } else {
            timeOut = 20;
        }

        // On expiry posts a code-100 timeoutClose, which onCoreEvent turns into the timeout error
        // text.
        disposables.add(Observable.timer(timeOut, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                CoreEvent.post(100, "timeoutClose");
            }
        }));

        if (this.hasPaaS) {
          // The reload delay is the stored time plus 2 s, at least 10 s: 5000 gives 10000 and
          // 12000 gives 14000; no stored time, or 16000 and above, means no reload timer.
          if (startUpTime > 0 && startUpTime < 16000) {
            startUpTime += 2000;
            if (startUpTime < 10000) {
              startUpTime = 10000;
            }
            disposables.add(Observable.timer(startUpTime, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
              @Override
              public void accept(Long aLong) throws Exception {
                CoreEvent.post(1300, "reload_by_timeout");
                // Reloads the engine's current URL into the same view.
                appView.getEngine().getCordovaWebView().loadUrlIntoView(appView.getEngine().getUrl(), false);
              }
            }));
          }
        }

    }

}
