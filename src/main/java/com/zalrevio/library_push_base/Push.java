/*
 * Starts the push channels that fit the device and gathers their registration results into one
 * bind report for callers. init picks a manufacturer from Build values and wires RegisterMgr
 * results into the static pushChannels and pushErrors maps. It then loads client classes by name
 * and polls once a second, for up to 15 ticks, until every loaded client has a registered channel.
 * getBindInfo either answers at once from those maps or parks its callback in onBindInfoCallbacks;
 * the poller later drains that set with a result or, when the ticks run out, with the errors.
 * Pass-through messages from PushReceiver fan out to the listeners added through bindPushReceiver.
 */
package com.zalrevio.library_push_base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zalrevio.library_push_base.base.IPushClient;
import com.zalrevio.library_push_base.bean.BindInfo;
import com.zalrevio.library_push_base.bean.ErrorInfo;
import com.zalrevio.library_push_base.bean.Manufacturer;
import com.zalrevio.library_push_base.bean.PushChannel;
import com.zalrevio.library_push_base.callback.OnBindInfoCallback;
import com.zalrevio.library_push_base.callback.OnPushListener;
import com.zalrevio.library_push_base.callback.OnRegisterListener;
import com.zalrevio.library_push_base.utils.PushReceiver;
import com.zalrevio.library_push_base.utils.RegisterMgr;
import com.zalrevio.library_push_base.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class Push implements IPushClient {

    private static final String TAG = Push.class.getSimpleName();
    /**
     * Static and shared by every call; init clears all three, so a second init drops earlier
     * clients and results before registering again.
     */
    private static final List<IPushClient> pushClients = new ArrayList<>();
    /**
     * Keyed by PushChannel name, and a second success for the same channel overwrites the first,
     * so the size counts distinct channels; comparing it with pushClients.size() decides that
     * registration is complete.
     */
    private static final Map<String, String> pushChannels = new ConcurrentHashMap<>();
    private static final Map<String, ErrorInfo> pushErrors = new ConcurrentHashMap<>();
    /**
     * The running poller from init, kept so a new init or destroy can stop it.
     */
    private Disposable disposable;

    private Manufacturer manufacturer;

    /**
     * Callbacks queued by getBindInfo while registration is still pending; each is called once by
     * the poller and then removed.
     */
    private Set<OnBindInfoCallback> onBindInfoCallbacks = Collections.synchronizedSet(new HashSet<OnBindInfoCallback>());

    private Set<OnPushListener> onPushListeners = Collections.synchronizedSet(new HashSet<OnPushListener>());

    private Push() {}

    public static Push getInstance() {
        return SingletonHolder.sPush;
    }

    @Override
    public void init(final Application application) {
        if (!Utils.shouldInit(application))
            return;
        pushClients.clear();
        pushChannels.clear();
        pushErrors.clear();

        String manufacturerStr;
        // Lowercased and trimmed so the value can match Manufacturer constants by name, with MODEL
        // and then "other" as fallbacks when the earlier value is empty.
        if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
            manufacturerStr = Build.MANUFACTURER.trim().toLowerCase();
        } else if (!TextUtils.isEmpty(Build.MODEL)) {
            manufacturerStr = Build.MODEL.trim().toLowerCase();
        } else {
            manufacturerStr = "other";
        }

        // valueOf throws IllegalArgumentException when no constant has this exact name; the
        // fallback keeps the raw string in real, so buildBindInfo can still report it through
        // getReal.
        try {
            manufacturer = Manufacturer.valueOf(manufacturerStr);
        } catch (IllegalArgumentException e) {
            manufacturer = Manufacturer.other;
            manufacturer.real = manufacturerStr;
        }

        RegisterMgr.register(application, new OnRegisterListener() {

            @Override
            public void onSuccess(PushChannel pushChannel, String msg) {
                pushChannels.put(pushChannel.name(), msg);
            }

            @Override
            public void onFail(PushChannel pushChannel, ErrorInfo errorInfo) {
                pushErrors.put(pushChannel.name(), errorInfo);
            }
        });

        PushReceiver.register(application, new OnPushListener() {
            @Override
            public void onPassThroughMessage(Context context, String msg) {
                for (OnPushListener listener : onPushListeners) {
                    listener.onPassThroughMessage(context, msg);
                }
            }
        });

        // Loaded by class name on every device, independent of the manufacturer switch and without
        // an isSupport check; a null result simply leaves it out of pushClients.
        IPushClient xiaomiClient = (IPushClient) Utils.generateInstance("com.zalrevio.push_xiaomi.XiaomiPushClient");
        if (null != xiaomiClient) {
            xiaomiClient.init(application);
            pushClients.add(xiaomiClient);
        }

        IPushClient pushClient = null;
        // Only these four manufacturers get a second client; any other value leaves pushClient
        // null, so the list holds at most two clients.
        switch (manufacturer) {
            case huawei:
                pushClient = (IPushClient) Utils.generateInstance("push.HuaweiPushClient");
                break;
            case oppo:
                pushClient = (IPushClient) Utils.generateInstance("com.zalrevio.push_oppo.OppoPushClient");
                break;
            case vivo:
                pushClient = (IPushClient) Utils.generateInstance("com.zalrevio.push_vivo.VivoPushClient");
                break;
            case meizu:
                pushClient = (IPushClient) Utils.generateInstance("com.zalrevio.push_meizu.MeizuPushClient");
                break;
        }
        if (null != pushClient && pushClient.isSupport(application)) {
            pushClient.init(application);
            pushClients.add(pushClient);
        }

        Utils.createNotificationChannel(application);

        // Emits ticks 0 through 14 one second apart, the first at once, so pending callbacks wait
        // about 14 seconds at most before the error path in onComplete.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(15)
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stopping the previous poller keeps a repeated init from running two
                        // pollers that both drain the same callbacks.
                        if (null != disposable) {
                            disposable.dispose();
                        }
                        disposable = d;
                    }

                    @Override
                    public void onNext(Long count) {
                        Log.d(TAG, "count: " + count + ", pushChannels: " + pushChannels.toString());
                        // Once every client has reported, the poller delivers the result and
                        // disposes itself, so onComplete does not run and the error path is
                        // skipped.
                        if (pushClients.size() == pushChannels.size()) {
                            BindInfo bindInfo = buildBindInfo(application);
                            // Iterating a Collections.synchronizedSet needs a lock on the set
                            // itself; holding it also keeps getBindInfo from adding a callback
                            // between delivery and clear.
                            synchronized (onBindInfoCallbacks) {
                                for (OnBindInfoCallback callback : onBindInfoCallbacks) {
                                    callback.onResult(bindInfo);
                                }
                                onBindInfoCallbacks.clear();
                            }
                            disposable.dispose();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // When the ticks run out with no recorded failure, a placeholder error
                        // with code "-1" is stored under "unknown", so callbacks never receive an
                        // empty map.
                        if (pushErrors.isEmpty()) {
                            ErrorInfo unknownError = new ErrorInfo();
                            unknownError.setCode("-1");
                            unknownError.setMessage("未知异常");
                            pushErrors.put("unknown", unknownError);
                        }
                        synchronized (onBindInfoCallbacks) {
                            for (OnBindInfoCallback callback : onBindInfoCallbacks) {
                                callback.onError(pushErrors);
                            }
                            onBindInfoCallbacks.clear();
                        }
                        Log.e(TAG, "pushErrors: " + pushErrors.toString());
                    }
                });
    }

    @Override
    public void connect(Activity activity) {
        // Fans the call out to each loaded client in load order.
        if (null != pushClients && !pushClients.isEmpty()) {
            for (IPushClient client : pushClients) {
                client.connect(activity);
            }
        }
    }

    @Override
    public void destroy() {
        if (null != pushClients && !pushClients.isEmpty()) {
            for (IPushClient client : pushClients) {
                client.destroy();
            }
        }
        // Stops the poller, so queued callbacks are neither answered nor failed after destroy.
        if (null != disposable) {
            disposable.dispose();
        }
    }

    private BindInfo buildBindInfo(Context context) {
        BindInfo bindInfo = new BindInfo();

        bindInfo.setApplicationId(context.getPackageName());
        bindInfo.setManufacturer(manufacturer.getReal());
        bindInfo.setPushChannel(pushChannels);
        return bindInfo;
    }

    /**
     * Answers in one of three ways: at once with the bind info when every client has registered;
     * at once with the errors when any channel has failed, even if others succeeded; or later from
     * the poller. With no clients it only logs and never calls back.
     */
    public void getBindInfo(Context context, @NonNull OnBindInfoCallback callback) {
        if (pushClients.size() <= 0) {
            Log.e(TAG, "请检查配置");
            return;
        }

        if (pushClients.size() == pushChannels.size()) {
            callback.onResult(buildBindInfo(context));
        } else if (!pushErrors.isEmpty()) {
            callback.onError(pushErrors);
        } else {
            onBindInfoCallbacks.add(callback);
        }
    }

    /**
     * Always true for the facade itself; only the manufacturer client's own isSupport gates
     * whether it is used.
     */
    @Override
    public boolean isSupport(Application application) {
        return true;
    }

    public void bindPushReceiver(OnPushListener onPushListener) {
        onPushListeners.add(onPushListener);
    }

    public void unbindPushReceiver(OnPushListener onPushListener) {
        onPushListeners.remove(onPushListener);
    }

    public Manufacturer getManufacturer() {
        return manufacturer;
    }

    // =============================================================================================
    //                                          SINGLETON
    // =============================================================================================
    private static class SingletonHolder {
        /**
         * The holder class is loaded on the first getInstance call, so the single instance is
         * created lazily, and JVM class initialisation makes that creation thread-safe.
         */
        private static final Push sPush = new Push();
    }

    /**
     * Static pass-through to Utils for channels with a custom id, name, description and sound;
     * init itself only calls the overload that takes just the context.
     */
    public static void createNotificationChannel(Context context, String channelId, String channelName, String channelDesc, Uri sound) {
        Utils.createNotificationChannel(context, channelId, channelName, channelDesc, sound);
    }
}
