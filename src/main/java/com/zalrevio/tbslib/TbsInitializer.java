/*
 * Wraps one-time setup of the Tencent X5 browser core (QbSdk) in a process-wide singleton and
 * relays the SDK's events to app listeners. init configures settings, mobile-network download, a
 * log bridge and a download listener, then starts the X5 environment. Pre-init results reach every
 * registered InitCallback, while download and install events reach every CoreListener. Only
 * entries present in the lists when an event fires receive it, whether they were registered before
 * or after init. The two flags record that init ran and that view init reported, so later init
 * calls replay results instead of reconfiguring.
 */
package com.zalrevio.tbslib;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.utils.TbsLogClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TbsInitializer {
    private static final String TAG = "TbsInitializer";
    /**
     * Set only at the end of the first init, after initX5Environment returns; it routes every
     * later call to the early-return path.
     */
    private boolean isCallInitMethod = false;
    /**
     * Set by the SDK's onViewInitFinished; it lets a repeat init replay results even when
     * isTbsCoreInited reports false.
     */
    private boolean isViewInitFinished = false;
    /**
     * Created eagerly, while coreListeners stays null until the first registerCoreListener, so
     * dispatch must null-check it.
     */
    private List <InitCallback> initCallbacks = new ArrayList<>();
    private List <CoreListener> coreListeners;

    private TbsInitializer() {
    }

    //静态内部类的单例模式
    private static class Inner {
        /**
         * Inner is initialized only when getInstance first reads it, so the JVM builds exactly one
         * instance on first use without explicit locking.
         */
        private final static TbsInitializer instance = new TbsInitializer();
    }

    public static TbsInitializer getInstance() {
        return Inner.instance;
    }

    /**
     * On API 33 (TIRAMISU) and above the array holds only READ_PHONE_STATE; below that it also
     * holds WRITE_EXTERNAL_STORAGE.
     */
    @SuppressWarnings("All")
    public static String[] MUST_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{
        "android.permission.READ_PHONE_STATE"
    } : new String[]{
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_PHONE_STATE"
    };

    public void init(Application context) {
        // Repeated init calls never reconfigure the SDK. Once the first init has finished, each
        // registered callback gets onCoreInitFinished, then onViewInitFinished with whether the
        // X5 core is up. Otherwise they wait for the first call's callbacks.
        if (isCallInitMethod) {
            // Replays pass the SDK's current isTbsCoreInited value, not the isX5Core flag the
            // first call received.
            if (QbSdk.isTbsCoreInited() || isViewInitFinished) {
                if (initCallbacks != null) {
                    for (InitCallback callback : initCallbacks) {
                        if (null == callback)
                            continue;
                        callback.onCoreInitFinished();
                        callback.onViewInitFinished(QbSdk.isTbsCoreInited());
                    }
                }
            }
            return;
        }
        // Double-brace initialization fills an anonymous HashMap subclass; use_dexloader_service
        // is added only from API 22 (LOLLIPOP_MR1) upward.
        HashMap <String, Object> map = new HashMap <String, Object>() {
            {
                put("use_speedy_classloader", true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    put("use_dexloader_service", false);
                }
            }
        };
        // x5内核初始化设置
        QbSdk.initTbsSettings(map);
        // 设置允许移动网络下进行内核下载
        QbSdk.setDownloadWithoutWifi(true);

        // Forwards each SDK log level to android.util.Log under this class's tag, keeping the SDK
        // tag in the message; for example, tag "A" and msg "b" log "A --> b".
        QbSdk.setTbsLogClient(new TbsLogClient(context) {
            @Override
            public void i(String tag, String msg) {
                Log.i(TAG, tag + " --> " + msg);
            }

            @Override
            public void e(String tag, String msg) {
                Log.e(TAG, tag + " --> " + msg);
            }

            @Override
            public void w(String tag, String msg) {
                Log.w(TAG, tag + " --> " + msg);
            }

            @Override
            public void d(String tag, String msg) {
                Log.d(TAG, tag + " --> " + msg);
            }

            @Override
            public void v(String tag, String msg) {
                Log.v(TAG, tag + " --> " + msg);
            }
        });

        // Relays download, install and progress events to each non-null CoreListener in
        // registration order; a listener added twice is called twice.
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int status) {
                Log.d(TAG, "onDownloadFinish: progress = " + status);
                if (coreListeners != null) {
                    for (CoreListener listener : coreListeners) {
                        if (null == listener)
                            continue;
                        listener.onDownloadFinish(status);
                    }
                }
            }

            @Override
            public void onInstallFinish(int status) {
                Log.d(TAG, "onInstallFinish: progress = " + status);
                if (coreListeners != null) {
                    for (CoreListener listener : coreListeners) {
                        if (null == listener)
                            continue;
                        listener.onInstallFinish(status);
                    }
                }
            }

            @Override
            public void onDownloadProgress(int progress) {
                Log.d(TAG, "onDownloadProgress: progress = " + progress);
                if (coreListeners != null) {
                    for (CoreListener listener : coreListeners) {
                        if (null == listener)
                            continue;
                        listener.onDownloadProgress(progress);
                    }
                }
            }
        });

        //预加载x5内核
        QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                Log.d(TAG, "onViewInitFinished: isX5Core = " + isX5Core);
                // Recorded so that later init calls replay the result instead of waiting for
                // callbacks that will not fire again.
                isViewInitFinished = true;
                if (initCallbacks != null) {
                    // Callbacks must not register or unregister during dispatch, because changing
                    // the ArrayList inside the for-each makes its iterator throw
                    // ConcurrentModificationException.
                    for (InitCallback callback : initCallbacks) {
                        if (null == callback)
                            continue;
                        callback.onViewInitFinished(isX5Core);
                    }
                }
            }

            @Override
            public void onCoreInitFinished() {
                Log.d(TAG, "onCoreInitFinished");
                if (initCallbacks != null) {
                    for (InitCallback callback : initCallbacks) {
                        if (null == callback)
                            continue;
                        callback.onCoreInitFinished();
                    }
                }
            }
        });
        isCallInitMethod = true;
    }

    /**
     * Returns this so registrations can be chained; duplicates are kept, and null entries are
     * stored but skipped at dispatch.
     */
    public TbsInitializer registerCoreListener(CoreListener coreListener) {
        if (coreListeners == null)
            coreListeners = new ArrayList <>();
        coreListeners.add(coreListener);
        return this;
    }

    /**
     * Removes only the first equal entry, so a listener registered twice needs two calls; before
     * any registration it does nothing.
     */
    public TbsInitializer unregisterCoreListener(CoreListener coreListener) {
        if (coreListeners != null)
            coreListeners.remove(coreListener);
        return this;
    }

    public TbsInitializer registerInitCallback(InitCallback initCallback) {
        if (initCallbacks == null)
            initCallbacks = new ArrayList <>();
        initCallbacks.add(initCallback);
        return this;
    }

    public TbsInitializer unregisterInitCallback(InitCallback initCallback) {
        if (initCallbacks != null)
            initCallbacks.remove(initCallback);
        return this;
    }

    /**
     * Receives the SDK's core download and install status codes and its download progress, passed
     * through unchanged.
     */
    public interface CoreListener {
        public void onDownloadFinish(int status);

        public void onInstallFinish(int status);

        public void onDownloadProgress(int progress);
    }

    /**
     * On the first init the two methods arrive in whatever order the SDK fires them; replays
     * always call onCoreInitFinished first, then onViewInitFinished.
     */
    public interface InitCallback {
        public void onViewInitFinished(boolean isX5Core);

        public void onCoreInitFinished();
    }
}
