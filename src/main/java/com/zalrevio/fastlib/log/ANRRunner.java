/*
 * Takes a screenshot of the view last passed to setView, scales it to 320 pixels wide, and encodes
 * it as Base64 JPEG. It wraps the image in one "anr" log item whose "base" object is parsed from
 * the extra_log preference. The JSON is queued as a LogTask with event type 1, and FastMgr is
 * asked to upload. The singleton holds the view only through a weak reference, so setView must
 * have been called, and the view must still be alive, when run executes.
 */
package com.zalrevio.fastlib.log;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.zalrevio.fastlib.FastMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ANR时截取webview视图并上报日志
 */
public class ANRRunner implements Runnable {
    public static final int SCREENSHOT_WIDTH = 320;
    private static final String TAG = "ANRRunner";
    /**
     * Created eagerly and shared by every caller, so the latest setView call decides which view
     * run captures.
     */
    private static ANRRunner instance = new ANRRunner();
    private WeakReference<View> weakView;

    private ANRRunner() {
    }

    public static ANRRunner getInstance() {
        return instance;
    }

    public void setView(View view) {
        // Passing the view that is already held keeps the existing reference instead of allocating
        // a new one.
        if (weakView != null && weakView.get() == view) {
            return;
        }
        weakView = new WeakReference<>(view);
    }

    @Override
    public void run() {
        try {
            // The weak reference lets the view be collected; once it is cleared, run only logs and
            // reports nothing.
            if (weakView == null || weakView.get() == null) {
                Log.e(TAG, "run: webview已销毁，无法上报ANR日志");
                return;
            }
            View webview = weakView.get();
            SharedPreferences spf = PrefsMgr.get(webview.getContext());
            String logJson = spf.getString("extra_log", "");
            int width = webview.getWidth();
            int height = webview.getHeight();
            //压缩尺寸、质量
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            webview.draw(canvas);
            // The height keeps the aspect ratio using integer division: a 1080x1920 view becomes
            // 320x568 (614400 / 1080 = 568.9). A zero-size view has already failed in
            // createBitmap, and the catch below handles it.
            Bitmap targetBitmap = Bitmap.createScaledBitmap(bitmap, SCREENSHOT_WIDTH, SCREENSHOT_WIDTH * height / width, true);
            String base64 = bitmapToBase64(targetBitmap);
            //生产任务队列
            LogTask task = new LogTask(0);
            // LogRunner.writeLog checks event type 1 against PrefsMgr.isOpenANRLog before writing.
            task.setEventType(1);
            JSONObject logObject = new JSONObject();
            // An empty preference gives an empty base; malformed JSON throws, and the catch drops
            // the whole report.
            JSONObject baseObject = logJson.isEmpty() ? new JSONObject() : new JSONObject(logJson);
            logObject.put("base", baseObject);
            JSONArray itemsArray = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("e", "anr");
            item.put("t", System.currentTimeMillis());
            JSONObject imgObject = new JSONObject();
            imgObject.put("img", base64);
            item.put("l", imgObject);
            itemsArray.put(item);
            logObject.put("items", itemsArray);
            task.setContent(logObject.toString());
            FastMgr.addTask(task);
            FastMgr.upload();
            // The task content was serialized at setContent, so replacing the image here only
            // shortens the log line below.
            imgObject.put("img", "base64");
            Log.e(TAG, "write webview anr log " + logObject);
        } catch (Exception exception) {
            if (exception instanceof InterruptedException) {
                // Restores the interrupt flag that catching InterruptedException would otherwise
                // clear.
                Thread.currentThread().interrupt();
            }
            Log.e(TAG, "write webview anr log failed:" + exception);
        }
    }

    /**
     * bitmap转base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Returns null for a null bitmap or when the stream fails. JPEG quality 60 keeps the
        // payload small, and NO_WRAP keeps line breaks out of the JSON string.
        String result = null;
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            if (null != bitmap) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
                byteArrayOutputStream.flush();
                result = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

}
