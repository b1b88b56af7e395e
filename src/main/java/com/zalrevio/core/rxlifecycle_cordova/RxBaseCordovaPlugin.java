/*
 * Ends Rx streams when the plugin is destroyed. bindToLifecycle applies takeUntil on a shared
 * PublishSubject, and onDestroy emits once, so every stream bound earlier completes then.
 */
package com.zalrevio.core.rxlifecycle_cordova;

import com.zalrevio.core.base.BaseCordovaPlugin;

import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.PublishSubject;

/**
 * A BaseCordovaPlugin whose Rx streams end when the plugin is destroyed.
 */
public class RxBaseCordovaPlugin extends BaseCordovaPlugin {

    private final PublishSubject<Object> destroyed = PublishSubject.create();

    public <T> ObservableTransformer<T, T> bindToLifecycle() {
        return upstream -> upstream.takeUntil(destroyed);
    }

    @Override
    public void onDestroy() {
        // The subject does not replay, so a stream bound after this emission never ends through
        // it.
        destroyed.onNext(this);
        super.onDestroy();
    }

}
