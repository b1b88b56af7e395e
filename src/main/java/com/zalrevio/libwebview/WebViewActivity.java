/*
 * Hosts a Cordova web view in an activity that can show a configurable title bar, a load progress
 * bar, an error page and a share/copy/refresh menu. The URL and an optional WebViewOptions parcel
 * come from the launching intent, and onCreate applies orientation and status-bar choices before
 * building the views and starting load(). load() may first filter the Cordova plugin list on a
 * background thread before calling loadUrl. Page lifecycle messages from Cordova are routed back
 * through makeCordovaInterface into onMessage, which toggles the error page and injects cordova.js
 * once per page load. Background work is tracked in one CompositeDisposable that onDestroy
 * disposes.
 */
package com.zalrevio.libwebview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevio.core.utils.StrUtils;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.util.QMUIViewHelper;
import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaInterfaceImplExtension;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class WebViewActivity extends CordovaActivity implements View.OnClickListener, MenuDialog.OnItemClickListener {
    /**
     * Intent extra keys: the page URL as a String and a WebViewOptions Parcelable; a null options
     * object makes every option-driven branch below fall back to a plain load with no title bar
     * styling.
     */
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_OPTIONS = "extra_options";

    private FrameLayout titleBar;
    private ImageView btnBack, btnClose, btnMenu, btnExit;
    private TextView tvTitle, btnNetwork, btnRefresh;
    private FrameLayout contentLayout;
    private ProgressBar loadProgress;
    /**
     * Spinner shown while background work (plugin filtering, image saving, sharing) runs and
     * hidden in each observer's onError or onComplete.
     */
    QMUILoadingView loadIndicator;
    private LinearLayout errorPage;
    private String url;
    private WebViewOptions options;
    private MenuDialog menuDialog;
    /**
     * Collects the subscriptions made by the observers below so onDestroy can cancel any that are
     * still running.
     */
    final CompositeDisposable disposable = new CompositeDisposable();
    private final ShareInvoke shareInvoke = ShareInvoke.getInstance();
    /**
     * Set once cordova.js has been injected for the current page; onPageStarted clears it so each
     * new page gets one injection.
     */
    private boolean isInjectJS;

    @Override
    public void onDestroy() {
        // Detaches the web view from the layout before the Cordova base destroys it.
        contentLayout.removeAllViews();
        disposable.dispose();
        // Releases the share helper instance held in shareInvoke.
        shareInvoke.destroy();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        url = getIntent().getStringExtra(EXTRA_URL);
        options = getIntent().getParcelableExtra(EXTRA_OPTIONS);
        if (options != null) {
            // Orientation and the translucent status bar are requested before super.onCreate so
            // they are in place before the base builds its window and web view.
            if(options.isForceLandSpace()){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if (options.isAdjustSafeArea()) {
                QMUIStatusBarHelper.translucent(this);
            }
        }
        // Views are found before load() because createViews, init and the chrome client write into
        // contentLayout, tvTitle, btnClose and loadProgress.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initView();
        initListener();
        load();
    }

    @Override
    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        // getIdentifier returns 0 when no XML resource named supper_app exists; in that case the
        // parser reads the app's default Cordova config instead.
        int identifier = getResources().getIdentifier("supper_app", "xml", getPackageName());
        if (identifier == 0)
            parser.parse(this);
        else
            parser.parse(getResources().getXml(identifier));
        preferences = parser.getPreferences();
        // Intent extras are layered over the parsed preferences, so a launcher can override config
        // values per launch.
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
        // Fullscreen is forced on and the non-immersive variant off regardless of what the config
        // file says.
        preferences.set("Fullscreen", true);//全屏
        preferences.set("FullscreenNotImmersive", false);//全屏沉浸式
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Clearing the base class flag before delegating stops the base from applying its
        // immersive-mode flags whenever focus returns.
        immersiveMode = false;
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void createViews() {
        // A generated id gives the web view a unique id within this layout.
        appView.getView().setId(View.generateViewId());
        appView.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Inserting at index 0 places the web view under the other children of contentLayout, so
        // the error page and indicators draw on top of it.
        contentLayout.addView(appView.getView(), 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            // Landscape hides the status bar; with adjustSafeArea the title bar's top padding is
            // removed because there is no status bar to clear.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            //横屏沉浸式，去掉padding
            if (options != null && options.isAdjustSafeArea()) {
                QMUIViewHelper.setPaddingTop(titleBar, 0);
            }
        } else {//竖屏
            // Portrait shows the status bar again and, with adjustSafeArea, restores top padding
            // equal to its height so the title bar is not covered.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            //竖屏沉浸式，恢复padding
            if (options != null && options.isAdjustSafeArea()) {
                QMUIViewHelper.setPaddingTop(titleBar, QMUIStatusBarHelper.getStatusbarHeight(this));
            }
        }
    }

    private void initView() {
        titleBar = findViewById(R.id.title_bar);
        btnBack = findViewById(R.id.btn_back);
        btnClose = findViewById(R.id.btn_close);
        tvTitle = findViewById(R.id.tv_title);
        btnMenu = findViewById(R.id.btn_menu);
        contentLayout = findViewById(R.id.content_layout);
        errorPage = findViewById(R.id.error_page);
        btnExit = findViewById(R.id.btn_exit);
        btnNetwork = findViewById(R.id.btn_network);
        btnRefresh = findViewById(R.id.btn_refresh);
        loadIndicator = findViewById(R.id.load_indicator);
        loadProgress = findViewById(R.id.load_progress);
        if (options != null) {
            WebViewOptions.NavigationBar navigationBar = options.getNavigationBar();
            if (navigationBar != null) {
                // The title bar only appears when options carry a NavigationBar; the floating exit
                // button is hidden then, since the title bar's close button takes its place.
                titleBar.setVisibility(View.VISIBLE);
                btnExit.setVisibility(View.GONE);
                // Status-bar padding is skipped when landscape is forced, matching
                // onConfigurationChanged, which removes it in landscape.
                if (!options.isForceLandSpace() && options.isAdjustSafeArea()) {
                    QMUIViewHelper.setPaddingTop(titleBar, QMUIStatusBarHelper.getStatusbarHeight(this));
                }
                WebUtils.tintColor(btnBack, navigationBar.getButtonColor());
                WebUtils.tintColor(btnClose, navigationBar.getButtonColor());
                tvTitle.setText(navigationBar.getTitle());
                tvTitle.setTextSize(navigationBar.getTitleSize());
                // Color.parseColor throws on a null or malformed string, so the title color option
                // must be a valid color string.
                tvTitle.setTextColor(Color.parseColor(navigationBar.getTitleColor()));
                // The menu (share, copy, refresh) is offered only for URLs starting with http, and
                // only when the navigation bar does not ask to hide it.
                if (url.startsWith("http")) {
                    if (!navigationBar.isHideMenu()) {
                        btnMenu.setVisibility(View.VISIBLE);
                        WebUtils.tintColor(btnMenu, navigationBar.getButtonColor());
                    }
                }
                WebUtils.setBackground(titleBar, navigationBar.getColor());
            }
            // Progress bar visibility here is only the initial state; onProgressChanged later
            // hides it at 100.
            if (!options.isProgressHide()) {
                loadProgress.setVisibility(View.VISIBLE);
                WebUtils.tintProgressColor(loadProgress, options.getProgressColor());
            }
        }
    }

    private void initListener() {
        btnBack.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        btnExit.setOnClickListener(this);
        btnNetwork.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
    }

    @Override
    protected void init() {
        // Everything below needs the web view that super.init creates, and is skipped entirely
        // when no options were passed.
        super.init();
        if (options == null) return;
        if (appView.getView() instanceof SystemWebView) {
            WebView webView = (WebView) appView.getView();
            WebSettings webSettings = webView.getSettings();
            // Appends the literal token TJWebView to the default user agent, plus the extra text
            // from options when it is non-empty, e.g. default UA X with extra Y becomes "X
            // TJWebView Y".
            if (TextUtils.isEmpty(options.getAppendUserAgent())) {
                webSettings.setUserAgentString(String.format("%s TJWebView", webSettings.getUserAgentString()));
            } else {
                webSettings.setUserAgentString(String.format("%s TJWebView %s", webSettings.getUserAgentString(),
                        options.getAppendUserAgent()));
            }
            // Exposes this activity to page scripts as window.webview; only methods marked
            // @JavascriptInterface, here the two close overloads, are callable from JavaScript.
            webView.addJavascriptInterface(this, "webview");
            if (options.isAddImageLongPress()) {
                webView.setOnLongClickListener(v -> {
                    WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                    // Only a long press on an image, or on an image inside a link, opens the save
                    // dialog; for these types getExtra returns the image source URL used below.
                    if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE
                            || hitTestResult.getType() == WebView.HitTestResult.IMAGE_ANCHOR_TYPE
                            || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(this);
                        builder.setMessage("保存图片到相册？")
                                .addAction(new QMUIDialogAction("取消").prop(QMUIDialogAction.ACTION_PROP_NEGATIVE)
                                        .onClick((dialog, index) -> dialog.dismiss()))
                                .addAction(new QMUIDialogAction("确定").prop(QMUIDialogAction.ACTION_PROP_POSITIVE)
                                        .onClick((dialog, index) -> {
                                            dialog.dismiss();
                                            // Saving runs on the io scheduler and reports success
                                            // as a Boolean; the spinner and toasts are handled on
                                            // the main thread.
                                            Observable.create((ObservableEmitter<Boolean> emitter) -> {
                                                emitter.onNext(WebUtils.saveImage(this, hitTestResult.getExtra()));
                                                emitter.onComplete();
                                            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new Observer<Boolean>() {
                                                        @Override
                                                        public void onSubscribe(Disposable d) {
                                                            dialog.dismiss();
                                                            disposable.add(d);
                                                            loadIndicator.setVisibility(View.VISIBLE);
                                                        }

                                                        @Override
                                                        public void onNext(Boolean saved) {
                                                            if (saved)
                                                                toast("保存成功");
                                                            else
                                                                toast("保存失败");
                                                        }

                                                        @Override
                                                        public void onError(Throwable e) {
                                                            loadIndicator.setVisibility(View.GONE);
                                                            toast("保存失败");
                                                        }

                                                        @Override
                                                        public void onComplete() {
                                                            loadIndicator.setVisibility(View.GONE);
                                                        }
                                                    });
                                        })).show();
                    }
                    // Returning false leaves the long press unconsumed, so the web view's default
                    // long-press handling still runs.
                    return false;
                });
            }
            if (appView.getEngine() instanceof SystemWebViewEngine) {
                // Replaces the chrome client with a subclass of the Cordova one, so Cordova's own
                // title and progress handling still run through the super calls.
                webView.setWebChromeClient(new SystemWebChromeClient((SystemWebViewEngine) appView.getEngine()) {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                        // The page title is shown only when no fixed title was configured in the
                        // navigation bar.
                        if (options == null || options.getNavigationBar() == null || TextUtils.isEmpty(options.getNavigationBar().getTitle()))
                            tvTitle.setText(title);
                    }

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        if (options != null && options.getNavigationBar() != null) {
                            // The close button appears only once the history allows going back,
                            // since on the first page back already closes the activity.
                            btnClose.setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
                        }
                        if (options != null && !options.isProgressHide()) {
                            // At 100 the bar is hidden; any lower value re-shows it, so a new
                            // navigation brings it back.
                            if (newProgress == 100) {
                                loadProgress.setVisibility(View.GONE);
                            } else {
                                loadProgress.setVisibility(View.VISIBLE);
                                loadProgress.setProgress(newProgress);
                            }
                        }
                    }
                });
            }
        }
    }

    private void load() {
        // Without options there is no plugin handling and the URL is loaded as is.
        if (options == null) {
            loadUrl(url);
            return;
        }
        if (options.isUsePlugin()) {
            List<String> services = options.getInjectPlugins();
            // With no named plugins to inject, the full plugin list is kept and only the entry
            // whose service is MicCore is rebuilt with its third argument true before loading.
            if (services == null || services.isEmpty()) {
                for (int i = 0; i < pluginEntries.size(); i++) {
                    PluginEntry pluginEntry = pluginEntries.get(i);
                    if ("MicCore".equals(pluginEntry.service)) {
                        pluginEntries.set(i, new PluginEntry(pluginEntry.service, pluginEntry.pluginClass, true));
                        // Stops at the first MicCore entry; any later entry with the same service
                        // is left unchanged.
                        break;
                    }
                }
                loadUrl(url);
            } else {
                Observable.create((ObservableEmitter<List<String>> emitter) -> {
                    // CordovaResParser.process runs on the io thread; a null or empty result is
                    // turned into an error, which hides the spinner and does not call loadUrl.
                    List<String> plugins = CordovaResParser.process(this, services);
                    if (plugins == null || plugins.isEmpty()) {
                        emitter.onError(new Throwable("services为空"));
                    } else {
                        emitter.onNext(plugins);
                        emitter.onComplete();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<List<String>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposable.add(d);
                                loadIndicator.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onNext(List<String> plugins) {
                                List<PluginEntry> list = new ArrayList<>();
                                // Keeps only entries whose service matches a returned name,
                                // ignoring case, in the order of pluginEntries; e.g. entries
                                // MicCore, Camera, File with returned names camera and MicCore
                                // give MicCore (rebuilt with true) then Camera. A name returned
                                // twice adds its entry twice.
                                for (PluginEntry pluginEntry : pluginEntries) {
                                    PluginEntry entry;
                                    if ("MicCore".equals(pluginEntry.service)) {
                                        entry = new PluginEntry(pluginEntry.service, pluginEntry.pluginClass, true);
                                    } else {
                                        entry = pluginEntry;
                                    }
                                    for (String service : plugins) {
                                        if (service.equalsIgnoreCase(entry.service)) {
                                            list.add(entry);
                                        }
                                    }
                                }
                                // pluginEntries is replaced in place before loadUrl so the plugins
                                // the web view is built with come from the filtered list.
                                pluginEntries.clear();
                                pluginEntries.addAll(list);
                                loadUrl(url);
                            }

                            @Override
                            public void onError(Throwable e) {
                                loadIndicator.setVisibility(View.GONE);
                            }

                            @Override
                            public void onComplete() {
                                loadIndicator.setVisibility(View.GONE);
                            }
                        });
            }
        } else {
            loadUrl(url);
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        switch (id) {
            case "onPageStarted":
                // A new page hides any earlier error page and allows cordova.js to be injected
                // again.
                errorPage.setVisibility(View.GONE);
                isInjectJS = false;
                break;
            case "onReceivedError":
                errorPage.setVisibility(View.VISIBLE);
                break;
            case "onPageFinished":
                // If the engine is still null the flag stays false, so a later onPageFinished
                // tries again.
                if (!isInjectJS) {
                    CordovaWebViewEngine engine = appView.getEngine();
                    if (engine != null) {
                        if (options != null && options.isUsePlugin()) {
                            List<String> services = options.getInjectPlugins();
                            boolean hasInjectPlugins = !(services == null || services.isEmpty());
                            // With named plugins the script comes from the
                            // cordova_webview_resources folder under the www dir, otherwise from
                            // the www dir itself; if getWwwDir returns D the script src becomes
                            // /app_webD/cordova_webview_resources/cordova.js or
                            // /app_webD/cordova.js.
                            String localPath = hasInjectPlugins ? new File(WebUtils.getWwwDir(this), "cordova_webview_resources").getAbsolutePath()
                                    : WebUtils.getWwwDir(this);
                            engine.evaluateJavascript(String.format(
                                    "var s=document.createElement('script');s.src='/app_web%s/cordova.js';document.head.appendChild(s);",
                                    localPath), null);
                        }
                        // Set even when plugins are off, so the check is not repeated for the rest
                        // of this page.
                        isInjectJS = true;
                    }
                }
                break;
        }
        // The base handler still sees every message after the local handling.
        return super.onMessage(id, data);
    }

    @Override
    public void onBackPressed() {
        CordovaWebViewEngine engine = appView.getEngine();
        // Walks back through the page history first; only when there is none left does the
        // activity close.
        if (engine != null && engine.canGoBack()) {
            engine.goBack();
        } else {
            close();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            onBackPressed();
        } else if (v == btnClose || v == btnExit) {
            close();
        } else if (v == btnMenu) {
            // The menu dialog is created lazily on first tap and reused, with this activity
            // receiving its item callbacks.
            if (menuDialog == null) {
                menuDialog = new MenuDialog(this);
                menuDialog.setOnItemClickListener(this);
            }
            if (!menuDialog.isShowing()) {
                menuDialog.show();
            }
        } else if (v == btnNetwork) {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } else if (v == btnRefresh) {
            // Retry reloads the URL from the intent, not the page that failed.
            loadUrl(url);
        }
    }

    @JavascriptInterface
    public void close() {
        // Callable from page JavaScript as webview.close(); returns RESULT_OK with no extra.
        close(null);
    }

    @JavascriptInterface
    public void close(String params) {
        Intent intent = new Intent();
        // A non-empty params string is handed back to the caller as the EXTRA_RETURN_RESULT extra;
        // the result is RESULT_OK in every case.
        if (!TextUtils.isEmpty(params)) {
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, params);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Prefers the URL the engine is currently showing and falls back to the intent URL when the
     * engine is null or reports an empty URL.
     */
    private String getUrl() {
        String url = this.url;
        if (appView.getEngine() != null) {
            String engineUrl = appView.getEngine().getUrl();
            if (!TextUtils.isEmpty(engineUrl))
                url = engineUrl;
        }
        return url;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Share results are forwarded after the Cordova base has handled the result, and any
            // exception from the share helper is only printed.
            shareInvoke.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty, which replaces the base error handling; the error page is instead shown from
     * onMessage on onReceivedError.
     */
    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onShareItemClick(int shareType) {
        // Type 5 opens the current URL in an external viewer; every other type shares the page
        // with title, URL, description and thumbnail.
        if (shareType == 5) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            String url = getUrl();
            String title = tvTitle.getText().toString();
            // One-element arrays let the JavaScript callbacks below write values that the
            // background emitter later reads.
            String[] description = {""};
            String[] thumbnail = {""};
            // Three retries: attempts one to three see getAndDecrement return 3, 2, 1, so missing
            // meta values raise the retry error; the fourth sees 0 and shares with whatever values
            // have arrived.
            AtomicInteger retryTime = new AtomicInteger(3);
            appView.getEngine().evaluateJavascript("document.getElementsByTagName('meta')['description'].content",
                    value -> description[0] = value.replaceAll("\"", ""));
            appView.getEngine().evaluateJavascript("document.getElementsByTagName('meta')['thumbnail'].content",
                    value -> thumbnail[0] = value.replaceAll("\"", ""));
            Observable.create((ObservableEmitter<Boolean> emitter) -> {
                //获取失败重试
                if (retryTime.getAndDecrement() > 0 && (StrUtils.isEmpty(description[0]) || StrUtils.isEmpty(thumbnail[0]))) {
                    emitter.onError(new Throwable("try again"));
                } else {
                    boolean isSuccess = true;
                    // Types 1 and 2 call the same helper with false and true; type 3's result is
                    // not assigned, so isSuccess stays true for it.
                    switch (shareType) {
                        case 1:
                            isSuccess = shareInvoke.shareWebToWeixin(this, false, title, url,
                                    description[0], thumbnail[0]);
                            break;
                        case 2:
                            isSuccess = shareInvoke.shareWebToWeixin(this, true, title, url,
                                    description[0], thumbnail[0]);
                            break;
                        case 3:
                            shareInvoke.shareWebToQQ(this, false, title, url,
                                    description[0], thumbnail[0]);
                            break;
                        case 4:
                            isSuccess = shareInvoke.shareWebToWeibo(this, title, url,
                                    description[0], thumbnail[0]);
                            break;
                        default:
                            break;
                    }
                    emitter.onNext(isSuccess);
                    emitter.onComplete();
                }
            }).retryWhen(observable -> observable.flatMap(throwable ->
                    Observable.timer(1000, TimeUnit.MILLISECONDS)))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposable.add(d);
                            loadIndicator.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onNext(Boolean shared) {
                            if (!shared)
                                toast("分享失败");
                        }

                        @Override
                        public void onError(Throwable e) {
                            loadIndicator.setVisibility(View.GONE);
                            toast("分享失败");
                        }

                        @Override
                        public void onComplete() {
                            loadIndicator.setVisibility(View.GONE);
                        }
                    });
        }
    }

    @Override
    public void onCopyItemClick() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // Copies the current URL as plain text, using the shown title as the clip label;
            // nothing happens when the clipboard service is unavailable.
            clipboard.setPrimaryClip(ClipData.newPlainText(tvTitle.getText(), getUrl()));
            toast("已复制到剪贴板");
        }
    }

    @Override
    public void onRefreshItemClick() {
        // Unlike the error page's retry button, this reloads the page currently shown rather than
        // the intent URL.
        loadUrl(getUrl());
    }

    final void toast(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected CordovaInterfaceImpl makeCordovaInterface() {
        // Routes Cordova's plugin messages into this activity's onMessage, which is how page
        // start, finish and error reach the switch there.
        return new CordovaInterfaceImplExtension(this) {
            @Override
            public Object onMessage(String id, Object data) {
                return WebViewActivity.this.onMessage(id, data);
            }
        };
    }

}
