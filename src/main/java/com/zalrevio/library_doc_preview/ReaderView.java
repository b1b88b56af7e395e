/*
 * Wraps a TbsReaderView that renders files and steers it from its callback. A caller creates it,
 * checks preOpen, calls openFile, adds getView to its layout and calls destroy when done.
 * onCallBackAction clears any pending timeout step on every callback and, per tag, arms a loop
 * that clicks reader views by their text, schedules removeDirtyView, or clicks a retry text.
 * destroy clears both handlers and nulls the reader.
 */
package com.zalrevio.library_doc_preview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;
import java.util.TimerTask;

public class ReaderView implements TbsReaderView.ReaderCallback {
    private static final String TAG = "ReaderView";
    private Context context;
    private TbsReaderView readerView;
    private Handler timeoutHandler = new Handler();
    private Handler dirtyViewHandler = new Handler();
    /**
     * Timeout loop: 5000 ms after tag 5045 it clicks the view reading 取消加载, 100 ms later the one
     * reading 加载, then repeats 8000 ms later until a callback or destroy clears timeoutHandler;
     * the later steps run only if the first click found a match.
     */
    private Runnable timeoutRunnable = new TimerTask() {
        @Override
        public void run() {
            findAndClickView(readerView, "取消加载", new OnFindAndClickFinishListener() {
                @Override
                public void onFinish() {
                    // Posted on timeoutHandler, so that destroy and every callback remove it too.
                    timeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findAndClickView(readerView, "加载", null);
                            timeoutHandler.postDelayed(timeoutRunnable, 8000);
                        }
                    }, 100);
                }
            });
        }
    };

    public ReaderView(Context context) {
        this.context = context;
        readerView = new TbsReaderView(context, this);
    }

    /**
     * After this, getView returns null and preOpen or openFile can no longer be used.
     */
    public void destroy() {
        if (readerView != null) {
            readerView.onStop();
            readerView = null;
        }
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        dirtyViewHandler.removeCallbacksAndMessages(null);
    }

    public boolean preOpen(File file) {
        // The type is the text after the last dot: "plan.v2.docx" gives "docx"; with no dot
        // lastIndexOf is -1, so the whole name, e.g. "README", is passed.
        String fileType = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        return readerView.preOpen(fileType, true);
    }

    public void openFile(File file) {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", file.getAbsolutePath());
        bundle.putString("tempPath", context.getCacheDir().getAbsolutePath());
        readerView.openFile(bundle);
    }

    public TbsReaderView getView() {
        return readerView;
    }

    @Override
    public void onCallBackAction(Integer tag, Object hint, Object args) {
        Log.d(TAG, "tag:" + tag + ", hint:" + hint + ", args:" + args);
        // The loop keeps going only while no callback arrives, since each one cancels the pending
        // step and only tag 5045 re-arms it.
        timeoutHandler.removeCallbacksAndMessages(null);
        switch (tag) {
            case 5045:
                timeoutHandler.postDelayed(timeoutRunnable, 5000);
                break;
            case 12:
                // Runs 100 ms later, after this callback has returned, unless destroy came first.
                dirtyViewHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeDirtyView();
                    }
                }, 100);
                break;
            case 5025:
                findAndClickView(readerView, "点击重试", null);
                break;
        }
    }

    /**
     * Depth-first search that clicks the first TextView with equal text in each group; a match
     * inside a nested group ends only that group's scan, so the parent goes on with its later
     * children, and listener fires after each click.
     */
    private void findAndClickView(ViewGroup viewGroup, CharSequence text, OnFindAndClickFinishListener listener) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child == null) continue;
            if (child instanceof ViewGroup) {
                findAndClickView((ViewGroup) child, text, listener);
                continue;
            }
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                if (textView.getText().equals(text)) {
                    textView.performClick();
                    if (listener != null) {
                        listener.onFinish();
                    }
                    return;
                }
            }
        }
    }

    private void removeDirtyView() {
        // Acts only when the reader holds one ViewGroup child with exactly two children, and then
        // removes the second; any other layout is left as it is.
        if (readerView.getChildCount() == 1) {
            View child = readerView.getChildAt(0);
            if (child instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) child;
                int count = viewGroup.getChildCount();
                Log.d(TAG, "readerView count: " + count);
                if (count == 2) {
                    viewGroup.removeViewAt(1);
                }
            }
        }
    }

    private interface OnFindAndClickFinishListener {
        void onFinish();
    }
}
