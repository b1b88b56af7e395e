/*
 * Exposes the image browser to JavaScript as a Cordova plugin. Each call first asks for media read
 * permission: READ_MEDIA_IMAGES and READ_MEDIA_VIDEO on Android 13 and later,
 * READ_EXTERNAL_STORAGE before that. The action runs only once that is granted. The open actions
 * turn the arguments into MediaObj items and display options, then start ImagePagerActivity for a
 * result, while videoSaveComplete sends a video path back to that activity. A local-broadcast
 * receiver registered in initialize relays browser events to the callback of the latest
 * callback-mode open, and onActivityResult reports the close.
 */
package com.zalrevio.plugin.imagebrowser;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.util.StorageUtils;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PermissionRequester;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MImageBrowser extends MCordovaPlugin {
    private static final String TAG = "MImageBrowser";

    /**
     * Local broadcast actions the receiver listens for; ERROR_ACTION is also sent by
     * ImagePagerActivity.sendErrorReceiver.
     */
    public static final String IMAGE_BROWSER_ACTION = "com.zalrevio.image.browser";
    public static final String IMAGE_SAVE_ACTION = "com.zalrevio.image.save";
    public static final String IMAGE_EXCHANGE_ACTION = "com.zalrevio.image.exchange";
    public static final String ERROR_ACTION = "com.zalrevio.image.error";

    public static final String IMAGE_BEFORE_SAVE_ACTION = "com.zalrevio.image.save.before";

    private static final String PARAM_IMG_URL = "imgUrl";
    private static final String PARAM_VIDEO_PATH = "videoPath";


    private static final String PARAM_DESCRIPTION = "description";


    private static final String PARAM_TEXT = "text";
    private static final String PARAM_TEXT_COLOR = "textColor";
    private static final String PARAM_TEXT_BACKGROUND = "textBackground";
    private static final String PARAM_TEXT_ORIENT_HORIZONTAL = "horizontalOrientation";
    private static final String PARAM_TEXT_ORIENT_VERTICAL = "verticalOrientation";

    /**
     * Event codes passed as the first argument of callback so the JavaScript side can tell events
     * apart.
     */
    private static final int ON_OPEN = 1;
    private static final int ON_DOWNLOADIMAGE = 2;
    private static final int ON_ERROR = 3;
    private static final int ON_CLOSE = 4;
    private static final int ON_SAVE = 5;
    private static final int ON_EXCHANGE = 6;
    private static final int ON_SAVE_BEFORE = 7;

    /**
     * Request code for the browser; onActivityResult reacts only to this one.
     */
    private static final int CODE_REQUEST_BROWSER = 0x10;

    /**
     * True only when the latest open was openWithCallback or mixOpen; it gates the close event.
     */
    private boolean isCallback = false;
    /**
     * Registered in initialize and unregistered in onDestroy.
     */
    private LoadImageReceiver mReceiver;
    /**
     * Set by each open that starts the browser. The close event goes to it.
     */
    private volatile CallbackContext mCallbackContext;

    /**
     * Receives the permission results forwarded from onRequestPermissionResult.
     */
    private final PermissionRequester permissionRequester = new PermissionRequester(this);

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The receiver listens for the five actions declared above; it drops their events until an
        // open gives it a callback.
        IntentFilter filter = new IntentFilter();
        filter.addAction(MImageBrowser.IMAGE_BROWSER_ACTION);
        filter.addAction(MImageBrowser.IMAGE_SAVE_ACTION);
        filter.addAction(MImageBrowser.IMAGE_EXCHANGE_ACTION);
        filter.addAction(MImageBrowser.ERROR_ACTION);
        filter.addAction(MImageBrowser.IMAGE_BEFORE_SAVE_ACTION);
        mReceiver = new LoadImageReceiver();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);
    }


    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onExecute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        // All work runs inside granted(). onExecute returns true at once, and actions other than
        // the four handled here do nothing.
        permissionRequester.execute(new PermissionRequester.Callback() {
            @Override
            public void granted() {
                try {
                    if ("open".equals(action) || "openWithCallback".equals(action) || "mixOpen".equals(action)) {
                        GlobalImageBrowserParams.Builder builder = new GlobalImageBrowserParams.Builder();
                        ArrayList<MediaObj> mediaObjList = new ArrayList<>();
                        JSONArray objs = args.optJSONArray(0);
                        for (int i = 0; i < objs.length(); i++) {
                            // mixOpen items are JSON objects with image, video and description.
                            // The other open actions take plain URL strings, skipping empty ones
                            // and resolving assets URLs.
                            if ("mixOpen".equals(action)) {
                                mediaObjList.add(createMediaObjFromJson(objs.getJSONObject(i)));
                            } else {
                                String imgUrl = objs.getString(i);
                                if (!TextUtils.isEmpty(imgUrl)) {
                                    mediaObjList.add(new MediaObj(filterAssetsURL(imgUrl)));
                                }
                            }
                        }
                        L.i(TAG, "mediaObjList:" + mediaObjList);
                        // Defaults to 0; ImagePagerActivity clamps out-of-range values.
                        int selectIndex = args.optInt(1, 0);
                        JSONObject options = args.optJSONObject(2);
                        // Missing options are treated as an empty object, so every setting below
                        // takes its default.
                        if (options == null) {
                            options = new JSONObject();
                        }
                        boolean isSave = options.optBoolean("isSave", false);
                        String customCachePath = options.optString("customCachePath", "");
                        WaterPhotoOptions waterOptions = parseWaterPhotoOptions(options);
                        JSONObject toolBarOptions = options.optJSONObject("toolBar");
                        // Null unless the toolBar option asks for the toolbar to be shown.
                        GlobalImageBrowserParams.ToolbarParams toolBarParams = parseToolbarParams(toolBarOptions);
                        L.i(TAG, "toolbarParams: " + toolBarParams);
                        builder.setWaterOptions(waterOptions)
                                .setSaveOnLongPress(isSave)
                                .setToolbarParams(toolBarParams);
                        if (mediaObjList.size() != 0) {
                            builder.build();
                            Intent intent = new Intent(cordova.getActivity(), ImagePagerActivity.class);
                            // Only lists under 200 items are parcelled into the intent. For
                            // example, 199 items go as the mediaObjList extra, while 200 are left
                            // in ImagePagerActivity.sMediaObjList, which the activity reads when
                            // that extra is missing.
                            if (mediaObjList.size() < 200) {
                                intent.putParcelableArrayListExtra("mediaObjList", mediaObjList);
                            } else {
                                ImagePagerActivity.sMediaObjList = mediaObjList;
                            }
                            intent.putExtra("customCacheDir", customCachePath);
                            intent.putExtra("selectIndex", selectIndex);
                            // Stored for every open, but onActivityResult uses it only when
                            // isCallback is set.
                            mCallbackContext = callbackContext;
                            // Callback mode hands the receiver this context so browser events
                            // reach JavaScript; a plain open clears it, so those events are
                            // dropped.
                            if ("openWithCallback".equals(action) || "mixOpen".equals(action))  {
                                isCallback = true;
                                mReceiver.setCallback(callbackContext);
                            } else {
                                isCallback = false;
                                mReceiver.setCallback(null);
                            }
                            // Started for a result so onActivityResult learns when the browser
                            // closes.
                            cordova.startActivityForResult(MImageBrowser.this, intent, CODE_REQUEST_BROWSER);
                            // Callback mode reports ON_OPEN and keeps the context for later
                            // events; a plain open answers once with success.
                            if (isCallback) {
                                callback(ON_OPEN, callbackContext, true);
                            } else {
                                success(callbackContext);
                            }
                        } else {
                            // With no usable items, only openWithCallback gets an ON_ERROR
                            // callback; open and mixOpen get a plain error.
                            if ("openWithCallback".equals(action)) {
                                callback(ON_ERROR, callbackContext, false, "no image data");
                            } else {
                                error(callbackContext, "no image data");
                            }
                        }
                    } else if ("videoSaveComplete".equals(action)) {
                        // Both keys are required; a missing one throws JSONException, which is
                        // handled below. An empty videoPath sends no reply at all.
                        String videoPath = args.optJSONObject(0).getString("videoPath");
                        String downloadPath = args.optJSONObject(0).getString("downloadPath");
                        if (!TextUtils.isEmpty(videoPath)) {
                            Intent intent = new Intent(cordova.getActivity(), ImagePagerActivity.class);
                            intent.putExtra("videoPath", videoPath);
                            intent.putExtra("downloadPath", downloadPath);
                            // ImagePagerActivity reads these two extras in onNewIntent to find the
                            // matching video page.
                            cordova.getActivity().startActivity(intent);
                            success(callbackContext);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error(callbackContext, e.getMessage());
                }
            }
        }, permissions);
        return true;
    }

    /**
     * Returns null unless toolBar exists with isShow true. isShowChange defaults to true and
     * changeOption to [1, 2]. Entries that are not numbers become 0 through optInt, so [1, "x"]
     * gives {1, 0}.
     */
    private GlobalImageBrowserParams.ToolbarParams parseToolbarParams(JSONObject toolBarOptions) {
        if (toolBarOptions != null) {
            boolean isShow = toolBarOptions.optBoolean("isShow", false);
            if (isShow) {
                GlobalImageBrowserParams.ToolbarParams params = new GlobalImageBrowserParams.ToolbarParams();
                params.setShow(true);
                params.setShowChange(toolBarOptions.optBoolean("isShowChange", true));
                JSONArray options = toolBarOptions.optJSONArray("changeOption");
                if (options == null) {
                    options = new JSONArray();
                    options.put(1);
                    options.put(2);
                }
                int[] savePhotoOptions = new int[options.length()];
                for (int i = 0; i < options.length(); i++) {
                    savePhotoOptions[i] = options.optInt(i);
                }
                params.setSavePhotoOptions(savePhotoOptions);
                return params;
            }
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a callback-mode open gets ON_CLOSE; the result code and data are ignored.
        if (requestCode == CODE_REQUEST_BROWSER && isCallback) {
            if (mCallbackContext != null) {
                callback(ON_CLOSE, mCallbackContext, false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        }
    }

    /**
     * 处理水印参数
     */
    private WaterPhotoOptions parseWaterPhotoOptions(JSONObject options) {
        // Missing keys fall back to white text on "#40000000" (black with alpha 0x40) and to 3 for
        // both orientations; missing text becomes an empty string.
        WaterPhotoOptions.Builder builder = new WaterPhotoOptions.Builder();

        builder.setText(options.optString(PARAM_TEXT))
                .setTextColor(options.optString(PARAM_TEXT_COLOR, "#FFFFFF"))
                .setTextBackgroundColor(options.optString(PARAM_TEXT_BACKGROUND, "#40000000"))
                .setTextHorizontalOrient(options.optInt(PARAM_TEXT_ORIENT_HORIZONTAL, 3))
                .setTextVerticalOrient(options.optInt(PARAM_TEXT_ORIENT_VERTICAL, 3));

        return builder.build();
    }

    private String filterAssetsURL(String src) {
        int index = src.indexOf("www");
        if (src.startsWith("assets") && index != -1) {
            File file = new File(StorageUtils.getWwwDir(cordova.getActivity()), src.substring(index));
            return "file://" + file.getAbsolutePath();
        } else {
            return src;
        }
    }

    /**
     * Relays browser broadcasts to mCallback; while that is null, each event is dropped.
     */
    private class LoadImageReceiver extends BroadcastReceiver {
        /**
         * Set on each open: to that open's context in callback mode, to null for a plain open.
         */
        private CallbackContext mCallback;

        public CallbackContext getCallback() {
            return mCallback;
        }

        public void setCallback(CallbackContext callback) {
            this.mCallback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The filter only lets through intents with one of the five actions, so getAction
                // is not null here.
                if (intent.getAction().equals(IMAGE_BROWSER_ACTION)) {
                    String url = intent.getStringExtra("url");
                    if (url.indexOf("error://") != -1) {
                        //下载失败
                        if (mCallback != null) {
                            callback(ON_ERROR, mCallback, true, getErrJson(-1, url));
                        }
                        return;
                    }
                    // A local picture is its own file, a web picture the loader's disk-cache file.
                    File file = url.startsWith("file://") ? new File(FileManager.getAbsolutePath(url))
                            : ImageLoader.getInstance().getDiskCache().get(url);
                    // The file is resolved and logged even when no callback is set.
                    L.d(TAG, "path:" + file.getAbsolutePath() + ", url:" + url);
                    try {
                        // The payload holds the original url and the local file path.
                        JSONObject json = new JSONObject();
                        json.put("url", url);
                        json.put("path", file.getAbsolutePath());
                        if (mCallback != null) {
                            callback(ON_DOWNLOADIMAGE, mCallback, true, json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals(IMAGE_SAVE_ACTION)) {
                    if (mCallback != null) {
                        callback(ON_SAVE, mCallback, true);
                    }
                } else if (intent.getAction().equals(IMAGE_EXCHANGE_ACTION)) {
                    if (mCallback != null) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("imagePath", intent.getStringExtra("imagePath"));
                            json.put("exchangePath", intent.getStringExtra("exchangePath"));
                            // Becomes -1 when the sender gave no changeMode.
                            json.put("changeMode", intent.getIntExtra("changeMode", -1));
                            callback(ON_EXCHANGE, mCallback, true, json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (intent.getAction().equals(ERROR_ACTION)) {
                    if (mCallback != null) {
                        // These extras match those written by
                        // ImagePagerActivity.sendErrorReceiver; a missing code becomes -1.
                        callback(ON_ERROR, mCallback, true, getErrJson(
                                intent.getIntExtra("errorCode", -1),
                                intent.getStringExtra("errorMsg")));
                    }
                } else if (intent.getAction().equals(IMAGE_BEFORE_SAVE_ACTION)) {
                    // The payload is the bare video path string, not a JSON object.
                    String videoPath = intent.getStringExtra("videoPath");
                    if (mCallback != null) {
                        callback(ON_SAVE_BEFORE, mCallback, true, videoPath);
                    }
                }


            }
        }
    }

    /**
     * Missing keys give empty strings, not null, so a mixOpen image without a video has videoUrl
     * "". Only imgUrl goes through filterAssetsURL.
     */
    public MediaObj createMediaObjFromJson(JSONObject obj) {
        String imgUrl = obj.optString(PARAM_IMG_URL);
        String videoPath = obj.optString(PARAM_VIDEO_PATH);
        String description = obj.optString(PARAM_DESCRIPTION);
        return new MediaObj(filterAssetsURL(imgUrl), videoPath, description);
    }

    /**
     * Parcelled with imgUrl, videoUrl and description only; showHeadProgress and downloadPath are
     * not written, so they come back as false and null on the receiving side.
     */
    public static class MediaObj implements Parcelable {

        private String videoUrl;
        private String imgUrl;
        private boolean showHeadProgress = false;
        private String description;

        /**
         * Reads in the same order writeToParcel writes: imgUrl, videoUrl, description.
         */
        public MediaObj(Parcel in) {
            this.imgUrl = in.readString();
            this.videoUrl = in.readString();
            this.description = in.readString();
        }

        /**
         * Image-only item; description stays null.
         */
        public MediaObj(String imgUrl) {
            this.imgUrl = imgUrl;
            this.videoUrl = null;
        }

        public MediaObj(String imgUrl, String videoUrl) {
            this.videoUrl = videoUrl;
            this.imgUrl = imgUrl;
        }

        public MediaObj(String imgUrl, String videoUrl, String description) {
            this.imgUrl = imgUrl;
            this.videoUrl = videoUrl;
            this.description = description;
        }


        public static final Creator<MediaObj> CREATOR = new Creator<MediaObj>() {
            @Override
            public MediaObj createFromParcel(Parcel in) {
                return new MediaObj(in);
            }

            @Override
            public MediaObj[] newArray(int size) {
                return new MediaObj[size];
            }
        };


        public String getVideoUrl() {
            return videoUrl;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }


        public boolean isShowHeadProgress() {
            return showHeadProgress;
        }

        public void setShowHeadProgress(boolean showHeadProgress) {
            this.showHeadProgress = showHeadProgress;
        }

        private String downloadPath;

        public String getDownloadPath() {
            return downloadPath;
        }

        public void setDownloadPath(String downloadPath) {
            this.downloadPath = downloadPath;
        }

        /**
         * 仅仅是初始化init
         */
        public MediaObj copyInit() {
            // Copies only the two URLs; description, showHeadProgress and downloadPath start
            // fresh.
            return new MediaObj(imgUrl, videoUrl);
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Changing this order needs the same change in the Parcel constructor.
            dest.writeString(this.imgUrl);
            dest.writeString(this.videoUrl);
            dest.writeString(this.description);
        }




        @Override
        public String toString() {
            // Description is not included.
            return "MediaObj{" +
                    "videoUrl='" + videoUrl + '\'' +
                    ", imgUrl='" + imgUrl + '\'' +
                    '}';
        }

        /**
         * Equality uses only videoUrl and imgUrl, null-safe, so items that differ only in
         * description, progress or download path are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MediaObj mediaObj = (MediaObj) o;

            if (videoUrl != null ? !videoUrl.equals(mediaObj.videoUrl) : mediaObj.videoUrl != null)
                return false;
            return imgUrl != null ? imgUrl.equals(mediaObj.imgUrl) : mediaObj.imgUrl == null;

        }

        @Override
        public int hashCode() {
            // Combines the same two fields as equals with a multiplier of 31, using 0 for null, so
            // equal items share a hash code.
            int result = videoUrl != null ? videoUrl.hashCode() : 0;
            result = 31 * result + (imgUrl != null ? imgUrl.hashCode() : 0);
            return result;
        }
    }
}
