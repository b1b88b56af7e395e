/*
 * A process-wide singleton that picks the push channels, collects the token or error each one
 * reports, and hands them to callers. init installs a PushCallback that records tokens and errors
 * per PushChannel and forwards pass-through messages. It then starts at most one vendor client,
 * chosen in a fixed priority order, plus the JPush client when supported. getBindInfo answers at
 * once when every client has reported, and otherwise queues the listener and polls once a second
 * for 15 ticks. init must run first, and all shared state is guarded by the instance's own
 * monitor.
 */
package com.zalrevio.push;

import android.content.Context;
import android.util.Log;

import com.zalrevio.push.common.BasePushClient;
import com.zalrevio.push.common.PushCallback;
import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;
import com.zalrevio.push.common.PushUtils;
import com.zalrevio.push.huawei.HuaweiPushClient;
import com.zalrevio.push.jiguang.JGPushClient;
import com.zalrevio.push.meizu.MeizuPushClient;
import com.zalrevio.push.oppo.OppoPushClient;
import com.zalrevio.push.vivo.VivoPushClient;
import com.zalrevio.push.xiaomi.XiaomiPushClient;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class Push {
    private final List<BasePushClient> pushClients = new ArrayList<>();
    /**
     * Written by the callback. Its size is compared with pushClients.size() to decide whether
     * every client is bound.
     */
    private final Map<PushChannel, String> pushTokenMap = new HashMap<>();
    /**
     * Filled by client errors, and also given a PushChannel.unknown entry by getBindInfo so that
     * listeners never receive it empty.
     */
    private final Map<PushChannel, String> pushErrorMap = new HashMap<>();
    private final Set<OnTokenListener> onTokenListeners = new HashSet<>();
    private final Set<OnPassThroughListener> onPassThroughListeners = new HashSet<>();
    /**
     * The current polling subscription; each new poll disposes the previous one.
     */
    private volatile Disposable checkTokenDisposable;

    /**
     * Uses the instance itself, so the synchronized(mutex) blocks in the callback and observer
     * share one lock with the synchronized methods. A separate lock object would let those threads
     * race with init and getBindInfo.
     */
    private final Object mutex = this;

    private Push() {
    }

    /**
     * Holder class: the instance is built on the first getInstance call, and the JVM makes that
     * class initialisation thread-safe.
     */
    private static class Singleton {
        private final static Push instance = new Push();
    }

    public static Push getInstance() {
        return Singleton.instance;
    }

    public synchronized void init(Context context) {
        // In other processes init returns here, which leaves pushClients empty.
        if (!PushUtils.shouldInit(context)) {
            Timber.d("非主进程，不初始化推送");
            return;
        }
        // A non-empty client list means an earlier init already registered channels.
        if (!pushClients.isEmpty()) {
            Timber.e("已初始化过，无需重复调用");
            return;
        }
        PushCallbackHandler.setPushCallback(new PushCallback() {
            @Override
            public void onTokenSuccess(PushChannel pushChannel, String token) {
                synchronized (mutex) {
                    // A later report for the same channel overwrites the earlier token.
                    pushTokenMap.put(pushChannel, token);
                }
            }

            @Override
            public void onTokenError(PushChannel pushChannel, String errorMsg) {
                synchronized (mutex) {
                    pushErrorMap.put(pushChannel, errorMsg);
                }
            }

            @Override
            public void onPassThrough(String message) {
                synchronized (mutex) {
                    for (OnPassThroughListener l : onPassThroughListeners) {
                        l.onPassThrough(message);
                    }
                }
            }
        });

        Context applicationContext = context.getApplicationContext();

        // At most one vendor channel is used, plus JPush when supported
        BasePushClient huaweiPushClient = new HuaweiPushClient(applicationContext);
        BasePushClient xiaomiPushClient = new XiaomiPushClient(applicationContext);
        BasePushClient oppoPushClient = new OppoPushClient(applicationContext);
        BasePushClient vivoPushClient = new VivoPushClient(applicationContext);
        BasePushClient meizuPushClient = new MeizuPushClient(applicationContext);
        BasePushClient jgPushClient = new JGPushClient(applicationContext);
        // The first supported vendor in the order Huawei, Xiaomi, OPPO, vivo, Meizu wins. Clients
        // that are not chosen are constructed but never initialised.
        if (huaweiPushClient.isSupport()) {
            huaweiPushClient.init();
            pushClients.add(huaweiPushClient);
        } else if (xiaomiPushClient.isSupport()) {
            xiaomiPushClient.init();
            pushClients.add(xiaomiPushClient);
        } else if (oppoPushClient.isSupport()) {
            oppoPushClient.init();
            pushClients.add(oppoPushClient);
        } else if (vivoPushClient.isSupport()) {
            vivoPushClient.init();
            pushClients.add(vivoPushClient);
        } else if (meizuPushClient.isSupport()) {
            meizuPushClient.init();
            pushClients.add(meizuPushClient);
        }

        // JPush is decided separately. For example, a supported Xiaomi client plus a supported
        // JPush client gives two clients, so two tokens are needed.
        if (jgPushClient.isSupport()) {
            jgPushClient.init();
            pushClients.add(jgPushClient);
        }
        Timber.d("pushClients: %s", pushClients);

        PushUtils.createNotificationChannel(context);
    }

    /**
     * There are three immediate answers: no clients, all tokens, or all errors. For example, with
     * two clients, two tokens give success at once. One token and no errors queues the listener
     * and starts a poll.
     */
    public synchronized void getBindInfo(OnTokenListener onTokenListener) {
        if (pushClients.isEmpty()) {
            Timber.e("请检查推送配置信息");
            pushErrorMap.put(PushChannel.unknown, "请检查推送配置信息");
            onTokenListener.onTokenError(pushErrorMap);
            return;
        }
        // The live map itself is passed, so later callback updates are visible to the listener.
        if (pushClients.size() == pushTokenMap.size()) {
            Timber.d("pushTokenMap: %s", pushTokenMap);
            onTokenListener.onTokenSuccess(pushTokenMap);
            return;
        }
        if (pushClients.size() == pushErrorMap.size()) {
            Timber.e("pushErrorMap: %s", pushErrorMap);
            onTokenListener.onTokenError(pushErrorMap);
            return;
        }
        // A Set, so the same listener queued twice is notified once.
        onTokenListeners.add(onTokenListener);
        // Poll once per second, up to 15 times, until every client has a token
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(15)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        synchronized (mutex) {
                            if (checkTokenDisposable != null && !checkTokenDisposable.isDisposed()) {
                                checkTokenDisposable.dispose();
                            }
                            checkTokenDisposable = disposable;
                        }
                    }

                    @Override
                    public void onNext(Long retryCount) {
                        synchronized (mutex) {
                            Timber.d("retryCount: %s, pushTokenMap: %s", retryCount, pushTokenMap);
                            if (pushClients.size() == pushTokenMap.size()) {
                                Iterator<OnTokenListener> iterator = onTokenListeners.iterator();
                                while (iterator.hasNext()) {
                                    OnTokenListener onTokenListener = iterator.next();
                                    onTokenListener.onTokenSuccess(pushTokenMap);
                                    iterator.remove();
                                }
                                checkTokenDisposable.dispose();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        synchronized (mutex) {
                            if (pushErrorMap.isEmpty()) {
                                pushErrorMap.put(PushChannel.unknown, Log.getStackTraceString(e));
                            }
                            Iterator<OnTokenListener> iterator = onTokenListeners.iterator();
                            while (iterator.hasNext()) {
                                OnTokenListener onTokenListener = iterator.next();
                                onTokenListener.onTokenError(pushErrorMap);
                                iterator.remove();
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        synchronized (mutex) {
                            Timber.d("pushTokenMap: %s", pushTokenMap);
                            Timber.e("pushErrorMap: %s", pushErrorMap);
                            if (pushErrorMap.isEmpty()) {
                                pushErrorMap.put(PushChannel.unknown, "未知异常");
                            }
                            Iterator<OnTokenListener> iterator = onTokenListeners.iterator();
                            if (pushTokenMap.isEmpty()) {
                                while (iterator.hasNext()) {
                                    OnTokenListener onTokenListener = iterator.next();
                                    onTokenListener.onTokenError(pushErrorMap);
                                    iterator.remove();
                                }
                            } else {
                                while (iterator.hasNext()) {
                                    OnTokenListener onTokenListener = iterator.next();
                                    onTokenListener.onTokenSuccess(pushTokenMap);
                                    iterator.remove();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Returns the first channel with a token that is not JPush. It returns unknown when no token
     * exists, and jiguang when only JPush has one. The scan follows HashMap iteration order.
     */
    public synchronized PushChannel getPushManufacturer() {
        if (pushTokenMap.isEmpty()) {
            return PushChannel.unknown;
        }
        for (PushChannel pushChannel : pushTokenMap.keySet()) {
            if (pushChannel != PushChannel.jiguang) {
                return pushChannel;
            }
        }
        return PushChannel.jiguang;
    }

    public synchronized void addOnPassThroughListener(OnPassThroughListener onPassThroughListener) {
        onPassThroughListeners.add(onPassThroughListener);
    }

    public synchronized void removeOnPassThroughListener(OnPassThroughListener onPassThroughListener) {
        onPassThroughListeners.remove(onPassThroughListener);
    }

    /**
     * Not synchronized. Before init, or when no client is supported, the loop does nothing.
     */
    public void setBadgeCount(int badgeCount) {
        for (BasePushClient pushClient : pushClients) {
            pushClient.setBadgeCount(badgeCount);
        }
    }

    public void requestNotificationPermission() {
        for (BasePushClient pushClient : pushClients) {
            pushClient.requestNotificationPermission();
        }
    }
}
