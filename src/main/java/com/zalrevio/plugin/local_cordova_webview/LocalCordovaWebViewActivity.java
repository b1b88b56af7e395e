/*
 * A Cordova activity that shows a page whose path and behaviour come from LocalParams, passed in
 * through start. onCreate builds the web view, forces reload for the first launch and calls
 * parseIntent. Later intents either load a new path or just reveal the existing page again. The
 * first onPageFinished of each load optionally clears cache and history and makes the view
 * visible. Back presses and "close" WebEvents either send the task to the background, hiding the
 * view, or finish the activity, depending on the recover flag.
 */
package com.zalrevio.plugin.local_cordova_webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaInterfaceImplExtension;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class LocalCordovaWebViewActivity extends CordovaActivity {

    private static final String LOCAL_PARAMS = "local_params";
    private LocalParams localParams;
    /**
     * Reset by parseIntent before each load, and set by the first onPageFinished message of that
     * load.
     */
    private boolean isPageFinished;

    public static void start(Context context, LocalParams params){
        Intent intent = new Intent(context, LocalCordovaWebViewActivity.class);
        intent.putExtra(LOCAL_PARAMS, params);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registration happens before the early return below, so the unconditional unregister in
        // onDestroy always has a matching registration.
        EventBus.getDefault().register(this);

        AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);

        // An intent that only brings an existing task to the front finishes this new instance at
        // once.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // The screen is marked secure only when the "secure_protect" boolean resource is true.
        if(ResFinder.bool(this, "secure_protect"))
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        SystemHelper.autoSetWebViewEngine(preferences);

        initView();

        // The first launch always loads the path. The flag is written back into the intent because
        // parseIntent reads the params from the intent again.
        this.localParams = getIntent().getParcelableExtra(LOCAL_PARAMS);
        this.localParams.setReload(true);
        getIntent().putExtra(LOCAL_PARAMS, localParams);

        parseIntent();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        parseIntent();
    }

    private void parseIntent(){
        isPageFinished = false;
        this.localParams = getIntent().getParcelableExtra(LOCAL_PARAMS);
        if(localParams.isReload()){
            loadUrl(localParams.getPath());
        }else{
            if(appView != null && appView.getView() != null){
                appView.getView().setVisibility(View.VISIBLE);
            }
        }
    }

    private void initView(){
        appView = makeWebView();
        appView.getView().setId(ResFinder.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout content = null;
        // 将web放到内容区域
        int layoutId = ResFinder.layoutId(this, "layout_debug_tools");
        // A layout id of 0 means the "layout_debug_tools" resource was not found, so the web view
        // goes into a plain white FrameLayout. Otherwise it is added to that layout's "content"
        // frame.
        if(layoutId == 0){
            FrameLayout fl = new FrameLayout(this);
            fl.setBackgroundColor(Color.WHITE);
            fl.addView(appView.getView());
            setContentView(fl);
        }else{
            setContentView(layoutId);
            content = (FrameLayout) ResFinder.findViewById(this, "content");
            content.setBackgroundColor(Color.WHITE);
            content.addView(appView.getView());
        }

        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }

        cordovaInterface.onCordovaInit(appView.getPluginManager());


        //加特征字符
        try {
            // Reflection lets this work with any engine view that has getSettings.
            // "CordovaWebViewEngine" is removed from the user agent and " LocalCordovaWebView" is
            // appended. For example, "X CordovaWebViewEngine" becomes "X  LocalCordovaWebView". On
            // any failure, the exception is logged and the user agent is left as it was.
            Method getSettings = appView.getView().getClass().getMethod("getSettings");
            Object settings;
            if((settings = getSettings.invoke(appView.getView())) != null){
                Method getUA = settings.getClass().getMethod("getUserAgentString");
                Object userAgent = getUA.invoke(settings);
                Timber.d(userAgent.toString());
                String ua = userAgent.toString().replaceAll("CordovaWebViewEngine","");
                Method setUA = settings.getClass().getMethod("setUserAgentString", String.class);
                setUA.invoke(settings, ua + " LocalCordovaWebView");
            }
        } catch (Exception e) {
            Timber.e(e);

        }

        String volumePref = preferences.getString("DefaultVolumeStream", "");
        // Case-insensitive, so "Media" or "MEDIA" also route the volume keys to the music stream.
        if ("media".equals(volumePref.toLowerCase(Locale.ENGLISH))) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        appView.getView().requestFocusFromTouch();
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Only the first onPageFinished per load is handled. parseIntent resets the flag for the
        // next load.
        if(!isPageFinished && "onPageFinished".equals(id)){

            if(localParams.isClearHistory()){
                appView.clearCache();
                appView.clearHistory();
            }
            appView.getView().setVisibility(View.VISIBLE);
            isPageFinished = true;
        }
        return super.onMessage(id, data);
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        boolean moved = super.moveTaskToBack(nonRoot);
        if(appView != null && appView.getView() != null){
            appView.getView().setVisibility(View.INVISIBLE);
        }
        return moved;
    }

    @Override
    public void onBackPressed() {
        // With recover set, back keeps the activity alive in the background instead of finishing
        // it.
        if(localParams.isRecover()){
            moveTaskToBack(true);
        }else{
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebEvent(WebEvent event){
        // Acts only on exactly two arguments with "close" first. The second must be a non-null
        // Boolean, since the cast and unboxing throw otherwise.
        if(event.args != null && event.args.length == 2 && "close".equals(event.args[0])) {
            Boolean isRecover = (Boolean) event.args[1];
            if (isRecover){
                moveTaskToBack(true);
            } else {
                finish();
            }
        }
    }

    @Override
    protected CordovaInterfaceImpl makeCordovaInterface() {
        // Routes Cordova's messages to this activity's onMessage, which is how onPageFinished
        // reaches the handler above.
        return new CordovaInterfaceImplExtension(this) {
            @Override
            public Object onMessage(String id, Object data) {
                return LocalCordovaWebViewActivity.this.onMessage(id, data);
            }
        };
    }

}
