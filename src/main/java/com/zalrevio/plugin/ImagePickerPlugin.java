/*
 * Bridges Cordova actions to an IImagePicker and to WatermarkCameraActivity. onExecute first
 * requests camera or media-read permissions, and only once they are granted does it dispatch by
 * action name. Screens that answer later (camera, album, image editor) do not reply through their
 * own call: assertEventCallBack parks the callback in eventCallback, and onBaseEvent, registered
 * on EventBus in initialize, sends the event result to it and then clears it so the next screen
 * may open. One-shot work such as imageProcess or getVideoInfo replies through a ResultCallback
 * wrapping its own CallbackWrapper, and mLastOpenCameraTime debounces the screen-opening actions.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.library_photo.ImagePickerImpl;
import com.zalrevio.library_photo.bean.ImageInfo;
import com.zalrevio.library_photo.bean.VideoInfo;
import com.zalrevio.library_photo.event.BaseEvent;
import com.zalrevio.library_photo.event.EditImageEvent;
import com.zalrevio.library_photo.event.OpenAlbumEvent;
import com.zalrevio.library_photo.event.OpenCameraEvent;
import com.zalrevio.library_photo.interfaces.CordovaDelegate;
import com.zalrevio.library_photo.interfaces.IImagePicker;
import com.zalrevio.library_photo.interfaces.OnResultCallback;
import com.zalrevio.library_photo.option.EditImageOption;
import com.zalrevio.library_photo.option.GetVideoInfoOption;
import com.zalrevio.library_photo.option.ImageProcessOption;
import com.zalrevio.library_photo.option.OpenAlbumOption;
import com.zalrevio.library_photo.option.OpenCameraOption;
import com.zalrevio.library_photo.option.VideoProcessOption;
import com.zalrevio.watermarkcamera.WatermarkCameraActivity;
import com.zalrevio.watermarkcamera.WatermarkCameraCallback;
import com.zalrevio.watermarkcamera.bean.CameraParams;
import com.zalrevio.watermarkcamera.bean.ImageProcessParams;
import com.zalrevio.watermarkcamera.bean.SyncStateParams;
import com.zalrevio.watermarkcamera.bean.WatermarkConfig;
import com.zalrevio.watermarkcamera.util.ImageWatermarkProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.alnerix.imaging.EditConfig;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements CordovaDelegate so the picker can turn file paths into URIs and start activities
 * whose results return through this plugin's onActivityResult.
 */
public class ImagePickerPlugin extends BaseCordovaPlugin implements CordovaDelegate {

    /**
     * Created in initialize; the lifecycle forwards below check it for null before use.
     */
    private IImagePicker imagePicker;
    /**
     * Created lazily by getThreadPool on the first imageWatermarkProcess and then reused; it is
     * handed to ImageWatermarkProcess.process rather than used here directly.
     */
    private ThreadPoolExecutor threadPoolAddWatermarkView;
    /**
     * Single-thread pool on which each imageWatermarkProcess request runs, so requests finish one
     * after another in arrival order.
     */
    private ThreadPoolExecutor threadPoolProcessView;
    /**
     * Time in milliseconds of the last screen opened; an opening action inside the debounce window
     * returns without any answer, and zero means no recent open.
     */
    private long mLastOpenCameraTime;
    /**
     * Callback of the one screen whose result arrives through EventBus; while it is non-null,
     * assertEventCallBack refuses to open another screen.
     */
    private CallbackWrapper eventCallback;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        imagePicker = new ImagePickerImpl(activity, this);
        // Without this registration onBaseEvent never fires and eventCallback is never answered or
        // released; onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Clearing the timestamp lets an open call made right after returning to the app run at
        // once instead of waiting out the debounce window.
        mLastOpenCameraTime = 0;
    }

    @Override
    protected boolean onExecute(String actionStr, JSONArray params, CallbackWrapper callback) throws JSONException {
        // Camera actions need only CAMERA; every other action, even imageProcess or
        // closeWatermarkCamera, asks for media read access, which is split into images and video
        // from Android 13 (TIRAMISU) and is READ_EXTERNAL_STORAGE below it.
        String[] permissions;
        if ("openCamera".equals(actionStr) || "openWatermarkCamera".equals(actionStr)) {
            permissions = new String[]{Manifest.permission.CAMERA};
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
            } else {
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            }
        }
        // The action runs only in granted(); the caller's answer always comes later through
        // callback.
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                switch (actionStr) {
                    case "openCamera":
                        openCamera(params);
                        break;
                    case "openAlbum":
                        openAlbum(params, callback);
                        break;
                    case "openAlbumForVideo":
                        openAlbumForVideo(params, callback);
                        break;
                    // Both spellings lead to the same method.
                    case "openAlubmForVideosAndImages":
                    case "openAlbumForVideosAndImages":
                        openAlbumForVideosAndImages(params, callback);
                        break;
                    case "imageProcess":
                        imageProcess(params, callback);
                        break;
                    case "videoProcess":
                        videoProcess(params, callback);
                        break;
                    case "editImage":
                        editImage(params, callback);
                        break;
                    case "getImageInfo":
                        getImageInfo(params, callback);
                        break;
                    case "getVideoInfo":
                        getVideoInfo(params, callback);
                        break;
                    case "saveToAlbum":
                        saveToAlbum(params, callback);
                        break;
                    case "openWatermarkCamera":
                        openWatermarkCamera(callback, params);
                        break;
                    case "closeWatermarkCamera":
                        // Nothing is sent on this call's callback; the camera's own callback
                        // reports onClose.
                        WatermarkCameraActivity.close();
                        break;
                    case "updateWatermarkCameraSyncState":
                        updateWatermarkCameraSyncState(params);
                        break;
                    case "updateWatermarkCameraConfig":
                        updateWatermarkCameraConfig(params);
                        break;
                    case "imageWatermarkProcess":
                        imageWatermarkProcess(params, callback);
                        break;
                    default:
                        // An unknown action is reported only after the permission request has been
                        // granted.
                        callback.defError("not support " + actionStr);
                }
            }
        }, permissions);
        // Returning true for every name, including unknown ones, leaves all answering to the
        // callback.
        return true;
    }

    /**
     * Debounced by 1500 ms rather than the 1000 ms of the other screens. Index 0 is the save path
     * and index 1 an optional option object; a missing object becomes an empty one so an
     * OpenCameraOption is still built.
     */
    private void openCamera(JSONArray params) {
        if (System.currentTimeMillis() - mLastOpenCameraTime < 1500) {
            return;
        }
        // A true result means the error was already sent; on false the callback is parked for
        // onBaseEvent, which later answers with the OpenCameraEvent result.
        if (assertEventCallBack(callback)) {
            return;
        }
        String path = params.optString(0);
        JSONObject optionJson = params.optJSONObject(1);
        if (optionJson == null) {
            optionJson = new JSONObject();
        }
        OpenCameraOption optionObj = GsonInit.fromJson(optionJson, OpenCameraOption.class);
        imagePicker.openCamera(path, optionObj);
        // Stamped only after the picker was asked to open, so rejected or debounced calls do not
        // extend the window.
        mLastOpenCameraTime = System.currentTimeMillis();
    }

    /**
     * Index 0 must be a non-empty JSON array of strings; this is checked before
     * assertEventCallBack so a bad call never occupies eventCallback. The selection comes back
     * later as an OpenAlbumEvent turned into a JSON array.
     */
    private void openAlbum(JSONArray params, CallbackWrapper callback) {
        if (System.currentTimeMillis() - mLastOpenCameraTime < 1000) {
            return;
        }
        final JSONArray pathArray = params.optJSONArray(0);
        if (pathArray == null || pathArray.length() == 0) {
            callback.paramsError("paths不能为空");
            return;
        }
        if (assertEventCallBack(callback)) {
            return;
        }
        JSONObject optionJson = params.optJSONObject(1);
        if (optionJson == null) {
            optionJson = new JSONObject();
        }
        List<String> paths = GsonInit.toList(pathArray, String.class);
        OpenAlbumOption optionObj = GsonInit.fromJson(optionJson, OpenAlbumOption.class);
        // The raw cast needs toList to return an ArrayList, otherwise it throws
        // ClassCastException.
        imagePicker.openAlbum((ArrayList) paths, optionObj);
        mLastOpenCameraTime = System.currentTimeMillis();
    }

    /**
     * Same checks and order as openAlbum, but the picker opens its video selection.
     */
    private void openAlbumForVideo(JSONArray params, CallbackWrapper callback) {
        if (System.currentTimeMillis() - mLastOpenCameraTime < 1000) {
            return;
        }
        final JSONArray pathArray = params.optJSONArray(0);
        if (pathArray == null || pathArray.length() == 0) {
            callback.paramsError("paths不能为空");
            return;
        }
        if (assertEventCallBack(callback)) {
            return;
        }
        JSONObject optionJson = params.optJSONObject(1);
        if (optionJson == null) {
            optionJson = new JSONObject();
        }
        List<String> paths = GsonInit.toList(pathArray, String.class);
        OpenAlbumOption optionObj = GsonInit.fromJson(optionJson, OpenAlbumOption.class);
        imagePicker.openAlbumForVideo((ArrayList) paths, optionObj);
        mLastOpenCameraTime = System.currentTimeMillis();
    }

    /**
     * Same checks and order as openAlbum, but the picker's selection covers both videos and
     * photos.
     */
    private void openAlbumForVideosAndImages(JSONArray params, CallbackWrapper callback) {
        if (System.currentTimeMillis() - mLastOpenCameraTime < 1000) {
            return;
        }
        final JSONArray pathArray = params.optJSONArray(0);
        if (pathArray == null || pathArray.length() == 0) {
            callback.paramsError("paths不能为空");
            return;
        }
        if (assertEventCallBack(callback)) {
            return;
        }
        JSONObject optionJson = params.optJSONObject(1);
        if (optionJson == null) {
            optionJson = new JSONObject();
        }
        List<String> paths = GsonInit.toList(pathArray, String.class);
        OpenAlbumOption optionObj = GsonInit.fromJson(optionJson, OpenAlbumOption.class);
        imagePicker.openAlbumForVideoAndPhoto((ArrayList) paths, optionObj);
        mLastOpenCameraTime = System.currentTimeMillis();
    }

    /**
     * Neither debounced nor tied to eventCallback, so several calls can run side by side; success
     * sends the absolute path of the produced File, while errors and cancel go through
     * ResultCallback.
     */
    private void imageProcess(JSONArray params, CallbackWrapper callback) {
        String srcPath = params.optString(0);
        JSONObject optionJson = params.optJSONObject(1);
        if (optionJson == null) {
            optionJson = new JSONObject();
        }
        ImageProcessOption option = GsonInit.fromJson(optionJson, ImageProcessOption.class);
        imagePicker.imageProcess(srcPath, option, new ResultCallback<File>(callback) {
            @Override
            public void onResult(File result) {
                callback.success(result.getAbsolutePath());
            }
        });
    }

    private void videoProcess(JSONArray params, CallbackWrapper callback) {
        // Devices below API 21 are refused before any parameter is read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            callback.defError("该接口仅支持『Android5.0+』系统版本");
            return;
        }
        String srcPath = params.optString(0);
        JSONObject optionJson = params.optJSONObject(1);
        if (optionJson == null) {
            optionJson = new JSONObject();
        }
        VideoProcessOption option = GsonInit.fromJson(optionJson, VideoProcessOption.class);
        imagePicker.videoProcess(srcPath, option, new ResultCallback<File>(callback) {
            @Override
            public void onResult(File result) {
                callback.success(result.getAbsolutePath());
            }
        });
    }

    private void editImage(JSONArray params, CallbackWrapper callback) {
        if (System.currentTimeMillis() - mLastOpenCameraTime < 1000) {
            return;
        }
        // Only a null pathGroups is rejected; an empty array passes and yields an empty group
        // list.
        JSONArray pathGroups = params.optJSONArray(0);
        JSONObject optionJson = params.optJSONObject(1);

        //裁剪的图片不存在的时候
        if (pathGroups == null) {
            callback.paramsError("pathGroups不能为空");
            return;
        }
        if (assertEventCallBack(callback)) {
            return;
        }
        if (optionJson == null) {
            optionJson = new JSONObject();
        }
        EditImageOption option = new EditImageOption();
        // Each JSON element becomes an EditImageOption.PathGroup, and the option object becomes an
        // EditConfig; the edited result arrives later as an EditImageEvent.
        option.setPathGroups(GsonInit.toList(pathGroups, EditImageOption.PathGroup.class));
        option.setOption(GsonInit.fromJson(optionJson, EditConfig.class));
        imagePicker.editImage(option);
        mLastOpenCameraTime = System.currentTimeMillis();
    }

    private void getImageInfo(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        imagePicker.getImageInfo(path, new ResultCallback<ImageInfo>(callback) {
            @Override
            public void onResult(ImageInfo data) {
                try {
                    // If the ImageInfo cannot be turned into a JSON object, the message of that
                    // JSONException is sent as a defError instead.
                    callback.success(GsonInit.toJSONObject(data));
                } catch (JSONException e) {
                    callback.defError(e.getMessage());
                }
            }
        });
    }

    private void getVideoInfo(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        JSONObject optionJson = params.optJSONObject(1);
        if (optionJson == null) {
            optionJson = new JSONObject();
        }
        // A missing option object becomes an empty one, so a GetVideoInfoOption is always built.
        GetVideoInfoOption option = GsonInit.fromJson(optionJson, GetVideoInfoOption.class);
        imagePicker.getVideoInfo(path, option, new ResultCallback<VideoInfo>(callback) {
            @Override
            public void onResult(VideoInfo data) {
                try {
                    callback.success(GsonInit.toJSONObject(data));
                } catch (JSONException e) {
                    callback.defError(e.getMessage());
                }
            }
        });
    }

    private void saveToAlbum(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        // optString gives an empty string when index 1 is missing.
        String albumName = params.optString(1);
        imagePicker.saveToAlbum(path, albumName, new ResultCallback<String>(callback) {
            @Override
            public void onResult(String result) {
                // The String the picker reports is dropped; success carries no payload.
                callback.success();
            }
        });
    }

    @Override
    public void onDestroy() {
        // imagePicker stays null if initialize never ran.
        if (imagePicker != null) {
            imagePicker.destroy();
        }
        // Unregistering stops EventBus from holding on to and calling into the destroyed plugin.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // The picker writes its state into the same bundle before the base class saves its own.
        if (imagePicker != null)
            imagePicker.onSaveInstanceState(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // After the activity's recreation the screen's answer goes to the page through the
        // callback Cordova hands over for it.
        eventCallback = callback;
        if (imagePicker != null)
            imagePicker.onRestoreInstanceState(bundle);
    }

    @Override
    public Uri parse(String filepath) {
        // Lets the picker get a URI for a plain file path through FileManager.
        return FileManager.getUriForPath(activity, filepath);
    }

    @Override
    public void startActivityForResultImpl(Intent intent, int requestCode) {
        // Passing this plugin makes Cordova route the result back to this class's
        // onActivityResult.
        cordova.startActivityForResult(this, intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The picker receives every result and matches it by its own request codes.
        if (imagePicker != null)
            imagePicker.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Subclasses supply only onResult; a picker error is passed on with its code and message, and
     * a cancel becomes callback.cancel with a fixed message.
     */
    private static abstract class ResultCallback<T> implements OnResultCallback<T> {

        private final CallbackWrapper callback;

        ResultCallback(CallbackWrapper callback) {
            this.callback = callback;
        }

        @Override
        public void onError(int code, String msg) {
            callback.error(code, msg);
        }

        @Override
        public void onCancel() {
            callback.cancel("已取消");
        }
    }

    /**
     * Delivered on the main thread. Code 0 means success: a camera result is sent as is, album and
     * edit results become JSON arrays, and any other BaseEvent type sends nothing; any non-zero
     * code goes to error with the event's message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBaseEvent(BaseEvent baseEvent) {
        // With no pending callback, for example after the watermark camera's onClose cleared it,
        // the event is logged and dropped.
        if (eventCallback == null) {
            Timber.e("callback is null");
            return;
        }
        if (baseEvent.getCode() == 0) {
            try {
                if (baseEvent instanceof OpenCameraEvent) {
                    eventCallback.success(((OpenCameraEvent) baseEvent).getResult());
                } else if (baseEvent instanceof OpenAlbumEvent) {
                    eventCallback.success(GsonInit.toJSONArray(baseEvent.getResult()));
                } else if (baseEvent instanceof EditImageEvent) {
                    eventCallback.success(GsonInit.toJSONArray(baseEvent.getResult()));
                }
            } catch (JSONException e) {
                eventCallback.defError(e.getMessage());
            }
        } else {
            eventCallback.error(baseEvent.getCode(), baseEvent.getMessage());
        }

        // Releasing the callback on every path, success or error, unlocks assertEventCallBack for
        // the next screen.
        eventCallback = null;
    }


    /**
     * The callback is kept open with keep(true) so it can answer many times: code 0 when the
     * camera is launched, then codes 1 to 7 for its events. It also takes eventCallback through
     * assertEventCallBack, and only onClose releases it.
     */
    private void openWatermarkCamera(CallbackWrapper callback, JSONArray params) {
        if (System.currentTimeMillis() - mLastOpenCameraTime < 1000) {
            return;
        }
        JSONObject jsonObject = params.optJSONObject(0);
        if (jsonObject == null) {
            callback.paramsError("cameraParams不能为空");
            return;
        }
        if (assertEventCallBack(callback)) {
            return;
        }
        // The parameters and listener are handed over through static setters, so both are set
        // before open is called.
        WatermarkCameraActivity.setCameraParams(GsonInit.fromJson(jsonObject, CameraParams.class));
        WatermarkCameraActivity.setWatermarkCameraCallback(new WatermarkCameraCallback() {
            @Override
            public void onThumbnailClick() {
                callback.keep(true).success(1, "onThumbnailClick");
            }

            @Override
            public void onWatermarkSettingClick() {
                callback.keep(true).success(2, "onWatermarkSettingClick");
            }

            @Override
            public void onSyncClick() {
                callback.keep(true).success(3, "onSyncClick");
            }

            @Override
            public void onSyncFailClick() {
                callback.keep(true).success(4, "onSyncFailClick");
            }

            @Override
            public void onTakePicture(String path, boolean success) {
                // A taken photo arrives as code 5 followed by the file path, the success flag and
                // the event name.
                callback.keep(true).success(5, path, success, "onTakePicture");
            }

            @Override
            public void onClose() {
                // Releases the lock so a camera, album or editor can be opened again after this
                // camera closes.
                eventCallback = null;
                callback.keep(true).success(6, "onClose");
            }

            @Override
            public void onWatermarkConfigClick(int configId) {
                callback.keep(true).success(7, configId);
            }
        });
        WatermarkCameraActivity.open(activity);
        mLastOpenCameraTime = System.currentTimeMillis();
        // Answers at once after launching; later camera events reuse the same kept callback.
        callback.keep(true).success(0, "onSuccess");
    }

    private void updateWatermarkCameraSyncState(JSONArray params) {
        JSONObject jsonObject = params.optJSONObject(0);
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        // A missing object becomes empty SyncStateParams; the update is posted to the UI thread
        // and the call itself gets no answer.
        SyncStateParams syncStateParams = GsonInit.fromJson(jsonObject, SyncStateParams.class);
        this.runOnUiThread(() -> WatermarkCameraActivity.updateSyncState(syncStateParams));
    }

    private void updateWatermarkCameraConfig(JSONArray params) {
        JSONObject jsonObject = params.optJSONObject(0);
        if (jsonObject == null) {
            // Unlike the sync-state update, a missing config is rejected instead of being replaced
            // by an empty one.
            callback.paramsError("config不能为空");
            return;
        }
        WatermarkConfig config = GsonInit.fromJson(jsonObject, WatermarkConfig.class);
        this.runOnUiThread(() -> WatermarkCameraActivity.updateWatermarkConfig(config));
    }

    private void imageWatermarkProcess(JSONArray params, CallbackWrapper callback) {
        // Both pools are kept in fields, so they are created once and reused by later calls.
        threadPoolProcessView = getThreadPool(threadPoolProcessView);
        threadPoolAddWatermarkView = getThreadPool(threadPoolAddWatermarkView);
        String basePath = params.optString(0);
        String watermarkPath = params.optString(1);
        // Index 0 is the base image path, index 1 the watermark path and index 2 the processing
        // parameters.
        ImageProcessParams imageProcessParams = GsonInit.fromJson(params.optJSONObject(2), ImageProcessParams.class);
        // The callback is answered from inside ImageWatermarkProcess.process, not on the UI
        // thread.
        threadPoolProcessView.execute(() -> {
            ImageWatermarkProcess.process(
                    activity,
                    basePath, watermarkPath, imageProcessParams,
                    threadPoolAddWatermarkView,
                    new ImageWatermarkProcess.OnResultCallback() {
                        @Override
                        public void onSuccess() {
                            callback.success();
                        }

                        @Override
                        public void onError(int code, String msg) {
                            callback.error(code, msg);
                        }
                    });
        });
    }

    /**
     * Returns the pool it was given, or a new one when that is null; callers must store the result
     * or a new pool is made each time.
     */
    public ThreadPoolExecutor getThreadPool(ThreadPoolExecutor threadPoolExecutor) {
        if (threadPoolExecutor == null) {
            // One thread with an unbounded queue, so tasks wait in order and the queue never
            // fills; the factory names each thread ImageWatermarkProcess.
            threadPoolExecutor = new ThreadPoolExecutor(1, 1,60,TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    runnable -> {
                        Thread thread = new Thread(runnable);
                        thread.setName("ImageWatermarkProcess");
                        return thread;
                    }, new ThreadPoolExecutor.AbortPolicy());
            // The single thread ends after 60 s without work and a new one starts with the next
            // task, so an idle pool holds no thread.
            threadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        return threadPoolExecutor;
    }

    /**
     * 校验是否可以用重复开启
     *
     * @param eventCallback
     */
    private boolean assertEventCallBack(CallbackWrapper eventCallback) {
        // Refuses when a screen already holds eventCallback or the watermark camera is open,
        // sending defError and returning true; otherwise it stores the given callback and returns
        // false.
        if (this.eventCallback != null || WatermarkCameraActivity.isOpened()) {
            eventCallback.defError("不能重复打开或是与当前操作同时打开");
            return true;
        }
        this.eventCallback = eventCallback;
        return false;
    }
}
