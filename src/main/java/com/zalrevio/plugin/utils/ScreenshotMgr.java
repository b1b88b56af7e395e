/*
 * Watches the media store for new images while registered. On each change it reads the newest
 * image row and passes its path to the listener if the image was added after register(), differs
 * from the last one reported and contains a screenshot keyword.
 */
package com.zalrevio.plugin.utils;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * 截屏监听：监听媒体库新增的图片，路径含截屏关键字的交给监听器
 */
public class ScreenshotMgr {

    public interface OnScreenshotListener {
        void onScreenshot(String path);
    }

    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture", "screencap", "screen_cap",
            "screen-cap", "screen cap", "截屏", "截图"};

    private final Activity activity;
    private ContentObserver observer;
    private long startTime;
    private String lastPath;

    public ScreenshotMgr(Activity activity) {
        this.activity = activity;
    }

    /**
     * 只有注册之后加入媒体库的图片才算，同一张图片只回调一次
     */
    public void register(OnScreenshotListener listener) {
        // Dropping any earlier observer first keeps exactly one registered.
        unregister();
        // The time is kept in seconds because DATE_ADDED is stored in seconds since the epoch.
        startTime = System.currentTimeMillis() / 1000;
        // The main looper's handler makes onChange, and with it the query and the listener, run on
        // the main thread.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                String path = latestImage();
                // One insert may fire onChange several times, and lastPath keeps the listener from
                // hearing the same file twice in a row.
                if (path != null && !path.equals(lastPath) && isScreenshot(path)) {
                    lastPath = path;
                    listener.onScreenshot(path);
                }
            }
        };
        // Passing true also reports changes to the individual image uris below this one.
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void unregister() {
        if (observer != null) {
            activity.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    private String latestImage() {
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // Only the newest row is checked, so an older image, or no image at all, yields null.
            if (cursor == null || !cursor.moveToFirst() || cursor.getLong(1) < startTime)
                return null;
            return cursor.getString(0);
        }
    }

    private static boolean isScreenshot(String path) {
        // Lower-casing first lets "Screenshot_" match "screenshot"; keywords without letter case
        // still match as written.
        String lower = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword))
                return true;
        }
        return false;
    }
}
