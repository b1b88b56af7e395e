package com.zalrevio.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * View helpers: larger touch areas, backgrounds and the clipboard.
 */
public class ViewUtil {

    /**
     * Extra touch area used by enlargeClickRect(View), in dp on each side.
     */
    private static final int DEFAULT_EXTRA_DP = 10;

    /**
     * Widens the view's touch area by 10dp on each side.
     */
    public static void enlargeClickRect(View view) {
        enlargeClickRect(view, DEFAULT_EXTRA_DP, DEFAULT_EXTRA_DP, DEFAULT_EXTRA_DP, DEFAULT_EXTRA_DP);
    }

    /**
     * Widens the view's touch area by the given dp to the left, top, right and bottom. Touches on
     * its parent within that margin go to the view; several views of one parent can be widened.
     * Takes effect once the view is attached.
     */
    public static void enlargeClickRect(final View view, final int left, final int top, final int right,
                                        final int bottom) {
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                if (!(view.getParent() instanceof View)) {
                    return;
                }
                View parent = (View) view.getParent();
                float density = view.getResources().getDisplayMetrics().density;
                Rect extra = new Rect(Math.round(left * density), Math.round(top * density),
                        Math.round(right * density), Math.round(bottom * density));
                ExpandTouchDelegate delegate;
                if (parent.getTouchDelegate() instanceof ExpandTouchDelegate) {
                    delegate = (ExpandTouchDelegate) parent.getTouchDelegate();
                } else {
                    delegate = new ExpandTouchDelegate(parent);
                    parent.setTouchDelegate(delegate);
                }
                delegate.put(view, extra);
            }
        });
    }

    /**
     * Sets or, with null, removes the view's background.
     */
    public static void setBackground(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    /**
     * Puts the text on the clipboard, through the context held by MySoftDataManager (nothing
     * happens before that is set).
     */
    public static void setClipText(String text) {
        Context context = MySoftDataManager.getInstance().getContext();
        if (context == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /**
     * Sends a parent's touches that fall in a child's widened area to that child. The areas are
     * worked out on each touch, so they follow later layout changes.
     */
    private static class ExpandTouchDelegate extends TouchDelegate {

        private final View parent;
        private final Map<View, Rect> extras = new LinkedHashMap<>();
        private View target;

        ExpandTouchDelegate(View parent) {
            super(new Rect(), parent);
            this.parent = parent;
        }

        void put(View child, Rect extra) {
            extras.put(child, extra);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            View handler;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    target = find((int) event.getX(), (int) event.getY());
                    handler = target;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handler = target;
                    target = null;
                    break;
                default:
                    handler = target;
                    break;
            }
            if (handler == null) {
                return false;
            }
            MotionEvent forwarded = MotionEvent.obtain(event);
            forwarded.setLocation(handler.getWidth() / 2f, handler.getHeight() / 2f);
            boolean handled = handler.dispatchTouchEvent(forwarded);
            forwarded.recycle();
            return handled;
        }

        private View find(int x, int y) {
            Rect hit = new Rect();
            for (Map.Entry<View, Rect> entry : extras.entrySet()) {
                View child = entry.getKey();
                if (child.getParent() != parent || child.getVisibility() != View.VISIBLE || !child.isEnabled()) {
                    continue;
                }
                child.getHitRect(hit);
                Rect extra = entry.getValue();
                hit.set(hit.left - extra.left, hit.top - extra.top, hit.right + extra.right, hit.bottom + extra.bottom);
                if (hit.contains(x, y)) {
                    return child;
                }
            }
            return null;
        }

    }

}
