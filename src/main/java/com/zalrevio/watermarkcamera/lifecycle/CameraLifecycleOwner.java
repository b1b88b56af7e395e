/*
 * Gives the camera a lifecycle of its own that the screen drives by hand: each public call feeds
 * one event to a LifecycleRegistry, and whatever observes getLifecycle() follows the states those
 * events reach.
 */
package com.zalrevio.watermarkcamera.lifecycle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * The camera's own lifecycle, moved by the screen's calls.
 */
public class CameraLifecycleOwner implements LifecycleOwner {

    /**
     * Starts in INITIALIZED; each event moves observers to that event's target state, so the
     * screen should call these in lifecycle order.
     */
    private final LifecycleRegistry registry = new LifecycleRegistry(this);

    public void onStart() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    public void onResume() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    public void onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    public void onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    public void onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
