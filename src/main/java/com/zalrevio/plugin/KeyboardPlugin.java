/*
 * Cordova plugin that lets the page open or close the soft keyboard and receive keyboard
 * visibility events. `init` attaches one global-layout listener to the activity's root view and
 * keeps the caller's callback. On each layout pass the listener measures how far the visible
 * display frame falls short of the root view's height, scaled by screen density, and sends
 * "S<height>" or "H". `onPause` sends a closing "H" and resets that state, and `onDestroy`
 * detaches the listener. `show` and `hide` share one lazily fetched `InputMethodManager`.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.StrUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class KeyboardPlugin extends BaseCordovaPlugin {
    /**
     * Filled on first use by `requireInputManager` and reused afterwards.
     */
    private InputMethodManager manager;
    /**
     * Created by the first `init` that finds an activity; later `init` calls only swap its
     * callback.
     */
    private OnGlobalLayoutListenerImpl layoutListener;

    @Override
    protected boolean onExecute(String action, JSONArray jsonArray, final CallbackWrapper callback) throws JSONException {
        // Unknown actions get an error callback, but the method still returns true for every
        // action.
        switch (action) {
            case "init":
                init(callback);
                break;
            case "show":
                show(callback);
                break;
            case "hide":
                hide(callback);
                break;
            default:
                callback.defError("not support " + action);
                break;
        }
        return true;
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // When the keyboard was last reported open, the page gets "H" and the stored height drops
        // to 0. Example: if the keyboard is still open at 300 after resuming, the next layout
        // compares 300 with 0 and sends "S300" again.
        if (layoutListener != null && layoutListener.isShow) {
            if (layoutListener.callback != null) {
                layoutListener.callback.keep(true).success("H");
            }
            layoutListener.previousHeightDiff = 0;
            layoutListener.isShow = false;
        }
    }

    private void init(CallbackWrapper callback) {
        if (layoutListener == null && cordova.getActivity() != null) {
            layoutListener = new OnGlobalLayoutListenerImpl(cordova.getActivity());
        }
        // Replacing the callback sends later events to the newest `init` caller; the observer
        // registration stays as it was.
        layoutListener.setCallback(callback);
        // The first success carries no payload; `keep(true)` is also set on each later "S"/"H"
        // message sent through this callback.
        callback.keep(true).success();
    }

    private void show(CallbackWrapper callback) {
        try {
            // `toggleSoftInput` switches the keyboard's current state. Any exception, including
            // the one thrown by `requireInputManager`, becomes an error callback.
            requireInputManager().toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(StrUtils.transformThrowable(e));
        }
    }

    private void hide(CallbackWrapper callback) {
        // Hiding needs the window token of the focused view, so with no activity or no focused
        // view the call fails with "No current focus".
        if (cordova.getActivity() != null && cordova.getActivity().getCurrentFocus() != null) {
            try {
                requireInputManager().hideSoftInputFromWindow(cordova.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                callback.success();
            } catch (Exception e) {
                e.printStackTrace();
                callback.defError(StrUtils.transformThrowable(e));
            }
        } else {
            callback.defError("No current focus");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (layoutListener != null) {
            layoutListener.destroy();
        }
    }

    /**
     * Fetches the system service once and caches it; a null service throws, and both `show` and
     * `hide` catch that.
     */
    private InputMethodManager requireInputManager() {
        if (manager == null) {
            manager = (InputMethodManager) cordova.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (manager == null) {
            throw new RuntimeException("Get InputMethodManager Fail");
        }
        return manager;
    }

    private static class OnGlobalLayoutListenerImpl implements ViewTreeObserver.OnGlobalLayoutListener {
        private CallbackWrapper callback;
        private View rootView;
        private ViewTreeObserver treeObserver;
        /**
         * Taken from the default display's metrics in the constructor and used to divide the pixel
         * gap.
         */
        private float density;
        /**
         * Gap from the previous layout pass, used to detect changes and large drops.
         */
        private int previousHeightDiff = 0;
        /**
         * True after an "S" event until "H" is sent here or by `onPause`.
         */
        private boolean isShow;

        OnGlobalLayoutListenerImpl(Activity activity) {
            // proc density
            if (activity.getWindowManager() != null && activity.getWindowManager().getDefaultDisplay() != null) {
                DisplayMetrics metric = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
                density = metric.density;
            }

            // proc root view treeObserver
            if (activity.getWindow() != null) {
                View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                if (contentView != null) {
                    rootView = contentView.getRootView();
                    if (rootView != null) {
                        treeObserver = rootView.getViewTreeObserver();
                        if (treeObserver != null) {
                            // Removing first keeps this object from being registered twice on the
                            // same observer.
                            treeObserver.removeOnGlobalLayoutListener(this);
                            treeObserver.addOnGlobalLayoutListener(this);
                        }
                    }
                }
            }
        }

        void setCallback(CallbackWrapper callback) {
            this.callback = callback;
        }

        void destroy() {
            if (treeObserver != null) {
                treeObserver.removeOnGlobalLayoutListener(this);
            }
        }

        @Override
        public void onGlobalLayout() {
            // Skips layout passes when the root view or observer could not be found, or before a
            // callback is set.
            if (rootView == null || treeObserver == null || callback == null) {
                return;
            }

            final Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            // Example: root height 2400 px, frame bottom 1500, density 3 gives (2400 - 1500) / 3 =
            // 300, which sends "S300".
            int heightDiff = (int) ((rootView.getRootView().getHeight() - r.bottom) / density);
            // Only a changed gap can produce an event.
            if (heightDiff != previousHeightDiff) {
                // Every change while above 100 reports again; for example, 300 then 320 sends
                // "S300" then "S320".
                if (heightDiff > 100) { // 键盘升起大于100高度时
                    // callback
                    isShow = true;
                    callback.keep(true).success("S" + heightDiff);
                } else if ((previousHeightDiff - heightDiff) > 100) {
                    //callback
                    isShow = false;
                    // Needs a drop of more than 100. From 300 to 0 this sends "H". From 300 to 150
                    // the first branch sends "S150", and a later drop from 150 to 60 is only 90,
                    // so nothing is sent.
                    callback.keep(true).success("H");
                }
            }
            // Updated even when no event was sent, so the next drop is measured from here.
            previousHeightDiff = heightDiff;
        }
    }
}
