/*
 * Drives photo and video capture, album picking and image editing for a host Activity, and also
 * processes images and videos and reads their metadata. Screens are started through the delegate
 * with a request code, and onActivityResult sends each code to a handler that copies or reports
 * the outcome as an event on the EventBus. Processing, info queries and album saves answer through
 * callbacks, mostly from one background worker thread. Fields hold the destination paths and
 * options of the pending request from launch until its result, and are saved and restored with
 * instance state. Each open or edit call must therefore come before the matching onActivityResult,
 * and destroy ends the worker.
 */
package com.zalrevio.library_photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.library_medio.activity.TakePhotoActivity;
import com.zalrevio.library_photo.bean.EditImageResult;
import com.zalrevio.library_photo.bean.ImageInfo;
import com.zalrevio.library_photo.bean.SelectPhotoResult;
import com.zalrevio.library_photo.bean.VideoInfo;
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
import com.zalrevio.library_photo.util.Checker;
import com.zalrevio.library_photo.util.CommonUtils;
import com.zalrevio.library_photo.util.FileHelper;
import com.zalrevio.library_photo.util.GlideEngine;
import com.zalrevio.library_photo.util.ImageEditor;
import com.zalrevio.library_photo.util.VideoUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.ui.EditPreviewActivity;
import com.zhihu.matisse.internal.utils.PathUtils;
import com.zhihu.matisse.ui.MatisseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import me.alnerix.imaging.IMGEditIntent;
import me.alnerix.imaging.core.util.ExifInterfaceCompat;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * One instance tracks only one pending request of each kind. A second openCamera, album or edit
 * call made before the first result arrives replaces the stored paths and options, and the earlier
 * result is then handled against the new ones.
 */
public class ImagePickerImpl implements IImagePicker {

    /**
     * Context for building Intents, Matisse selections, progress dialogs and album syncs. It is
     * also the Activity whose transition is overridden after the editor is launched.
     */
    private final Activity mActivity;

    /**
     * Turns paths into Uris for camera output and starts every screen with a request code.
     * onActivityResult later switches on that code to choose the handler.
     */
    private final CordovaDelegate mDelegate;

    /**
     * Camera output path chosen in openCamera. onTakePhoto and onTakeVideo read it when the
     * capture result returns, and it survives recreation through the saved Bundle.
     */
    private String takePath;

    /**
     * Camera options kept for the result step, where the photo config decides whether the captured
     * image goes on to the editor.
     */
    private OpenCameraOption cameraOption;

    /**
     * Destination paths of the current album request, in the caller's order. This is the caller's
     * own list, rewritten in place to parsed paths. The mixed-media handler also removes entries
     * from it as they are used up.
     */
    private ArrayList<String> selPaths;

    /**
     * Album option of the current request. The result handlers require it to be non-null, and
     * onOpenSystemAlbum reads its edit flag to decide whether to open the editor.
     */
    private OpenAlbumOption albumOption;

    /**
     * Kept from editImage so the editor's result can be tied back to its path groups. After a
     * multi-image call, its group list holds only the groups that passed validation.
     */
    private EditImageOption editImageOption;

    /**
     * Per-group outcomes of a multi-image edit. editImage seeds it with validation errors, and
     * onMultiEditImage appends the remaining outcomes and posts the whole list.
     */
    private ArrayList<EditImageResult> editImageResults;

    // 初始化线程池
    private final ExecutorService threadPool = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // The single worker is named ImagePicker. Tasks go in through submit, so an exception
            // thrown inside one ends up in the returned Future, which no caller here keeps.
            Thread thread = new Thread(r);
            thread.setName("ImagePicker");
            return thread;
        }
    });

    /**
     * Only stores the two references; nothing is launched until an open, edit or process method is
     * called.
     */
    public ImagePickerImpl(Activity activity, CordovaDelegate delegate) {
        mActivity = activity;
        mDelegate = delegate;
    }

    @Override
    public void destroy() {
        // shutdown lets queued tasks finish but refuses new ones. A later submit, including those
        // from onActivityResult or saveToAlbum, throws RejectedExecutionException under the
        // executor's default policy.
        if (threadPool != null && !threadPool.isShutdown()) {
            threadPool.shutdown();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every pending-request field, so a result that arrives after the Activity is
        // recreated can still find its destinations and options. The keys must match those read in
        // onRestoreInstanceState.
        outState.putString("takePath", takePath);
        outState.putParcelable("cameraOption", cameraOption);
        outState.putStringArrayList("selPaths", selPaths);
        outState.putParcelable("albumOption", albumOption);
        outState.putParcelable("editImageOption", editImageOption);
        outState.putParcelableArrayList("editImageResults", editImageResults);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A key missing from the Bundle leaves its field null. The result handlers report that
        // case as code -1 instead of throwing.
        takePath = savedInstanceState.getString("takePath");
        cameraOption = savedInstanceState.getParcelable("cameraOption");
        selPaths = savedInstanceState.getStringArrayList("selPaths");
        albumOption = savedInstanceState.getParcelable("albumOption");
        editImageOption = savedInstanceState.getParcelable("editImageOption");
        editImageResults = savedInstanceState.getParcelableArrayList("editImageResults");
    }

    @Override
    public void openCamera(String path, final OpenCameraOption option) {
        // 路径转换
        path = CommonUtils.parsePath(path);

        final OpenCameraEvent event = new OpenCameraEvent();

        // Validation failures use code 1001 and return before any state is stored. Beyond
        // emptiness, the path's type must match the source type: an image path for photo, a video
        // path for video.
        if (CommonUtils.isEmpty(path)) {
            event.setCode(1001);
            event.setMessage("path不能为空");
        } else {
            switch (option.getSourceType()) {
                case photo:
                    if (!Checker.isImagePath(path)) {
                        event.setCode(1001);
                        event.setMessage("非图片路径");
                    }
                    break;
                case video:
                    if (!Checker.isVideoPath(path)) {
                        event.setCode(1001);
                        event.setMessage("非视频路径");
                    }
                    break;
            }
        }

        // A non-zero code means validation failed. The event is posted right away on the calling
        // thread and no screen is opened.
        if (event.getCode() != 0) {
            EventBus.getDefault().post(event);
            return;
        }

        // Stored only after validation passes, so a rejected call leaves the previous request's
        // state untouched.
        takePath = path;
        cameraOption = option;

        Checker.checkValid(takePath);
        // This same Uri is put into EXTRA_OUTPUT on whichever capture Intent is built below, which
        // is how the capture is meant to land at takePath.
        Uri uri = mDelegate.parse(takePath);

        switch (option.getSourceType()) {
            case photo:
                final OpenCameraOption.PhotoConfig photoConfig = option.getPhotoConfig();
                // The custom camera gets the plain path, not the Uri, along with any edit config
                // up front. Its outcome returns under request code 5 and is read by
                // onTakePhoto(int, Intent) from a 'result' extra.
                if (photoConfig != null && photoConfig.isCustomCamera()) {
                    Intent intent = new Intent(mActivity, TakePhotoActivity.class);
                    intent.putExtra(TakePhotoActivity.EXTRA_PATH, path);
                    intent.putExtra(TakePhotoActivity.EXTRA_HIGH_QUALITY, photoConfig.isHighQuality());

                    if (photoConfig.isEdit()) {
                        intent.putExtra(TakePhotoActivity.EXTRA_EDIT_CONFIG, photoConfig.getEditConfig());
                    }

                    mDelegate.startActivityForResultImpl(intent, 5);
                } else {
                    Intent intent = CommonUtils.generateSystemIntent(mActivity, MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    // resolveActivity checks whether the system capture Intent has a handler. If
                    // it has none, an Intent from generateCameraIntent is tried instead, and only
                    // an exception from that attempt is posted as -1 with its stack trace.
                    if (mActivity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        mDelegate.startActivityForResultImpl(intent, 1);
                    } else {
                        try {
                            Intent cameraIntent = CommonUtils.generateCameraIntent(mActivity, MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            mDelegate.startActivityForResultImpl(cameraIntent, 1);
                        } catch (Exception e) {
                            event.setCode(-1);
                            event.setMessage(Log.getStackTraceString(e));
                            EventBus.getDefault().post(event);
                        }
                    }
                }
                break;
            case video:
                final OpenCameraOption.VideoConfig videoConfig = option.getVideoConfig();
                // Unlike the photo branch, the fallback here is chosen by catching an exception
                // while building or launching the system Intent, not through resolveActivity. The
                // platform reads EXTRA_DURATION_LIMIT in seconds.
                try {
                    Intent intent = CommonUtils.generateSystemIntent(mActivity, MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoConfig.getRecordDuration());
                    mDelegate.startActivityForResultImpl(intent, 2);
                } catch (Exception e) {
                    try {
                        Intent intent = CommonUtils.generateCameraIntent(mActivity, MediaStore.ACTION_VIDEO_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoConfig.getRecordDuration());
                        mDelegate.startActivityForResultImpl(intent, 2);
                    } catch (Exception e2) {
                        event.setCode(-1);
                        event.setMessage(Log.getStackTraceString(e2));
                        EventBus.getDefault().post(event);
                    }
                }
                break;
        }
    }

    @Override
    public void openAlbumForVideoAndPhoto(ArrayList<String> paths, final OpenAlbumOption option) {
        // An empty list is rejected before anything else. The list itself must be non-null, since
        // isEmpty is called on it directly.
        if (paths.isEmpty()) {
            final OpenAlbumEvent event = new OpenAlbumEvent();
            event.setCode(1001);
            event.setMessage("paths不能为空");
            EventBus.getDefault().post(event);
            return;
        }

        // 最大视频数大于0，小于传进来的视频数则取最大视频数；否则取传进来的src文件数
        int maxVPSize = option.getMaxVPSize();
        // With 3 paths, a configured maximum of 2 stays 2, while 5 or 0 both become 3.
        if (maxVPSize > paths.size() || maxVPSize <= 0) {
            maxVPSize = paths.size();
        }

        int videoCount = 0;
        int imageCount = 0;
        // Each path is classified by its raw suffix before parsing: 'mp4' counts as video and
        // 'jpg' as image. Anything else, including 'jpeg' or 'png', aborts with 1001. Entries
        // before the failing one have already been rewritten in the list by then.
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            if (TextUtils.isEmpty(path)) {
                final OpenAlbumEvent event = new OpenAlbumEvent();
                event.setCode(1001);
                event.setMessage("path不能为空");
                EventBus.getDefault().post(event);
                return;
            }

            if (path.toLowerCase().endsWith("mp4")) {
                videoCount++;
            } else if (path.toLowerCase().endsWith("jpg")) {
                imageCount++;
            } else {
                final OpenAlbumEvent event = new OpenAlbumEvent();
                event.setCode(1001);
                event.setMessage("paths格式只支持jpg和mp4");
                EventBus.getDefault().post(event);
                return;
            }

            paths.set(i, CommonUtils.parsePath(path));
        }

        // 全局变量初始化
        this.selPaths = paths;
        // State is saved only once every path has passed. onOpenCustomAlbumForVideoAndPhoto later
        // matches each pick to one of these destinations by suffix.
        this.albumOption = option;

        Set<MimeType> mimeTypeSet;
        // For [a.jpg, b.jpg] only image types are offered, and for [c.mp4] only video types. A mix
        // of both offers all eight types.
        if (videoCount == 0) {
            // 不含有视频
            mimeTypeSet = EnumSet.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP, MimeType.WEBP);
        } else if (imageCount == 0) {
            // 不含有图片
            mimeTypeSet = EnumSet.of(MimeType.MPEG, MimeType.MP4, MimeType.MKV, MimeType.AVI);
        } else {
            // 全部都有
            mimeTypeSet = EnumSet.of(MimeType.MPEG, MimeType.MP4, MimeType.MKV, MimeType.AVI,
                    MimeType.JPEG, MimeType.PNG, MimeType.BMP, MimeType.WEBP);
        }

        // The chained settings are not placed in the Intent built below; they reach
        // MatisseActivity only through the state the creator sets up. This chain must therefore
        // run before the launch. countable turns on numbered selection only when there is more
        // than one destination.
        SelectionCreator creator = Matisse.from(mActivity)
                .choose(mimeTypeSet)
                .theme(R.style.Matisse_Custom)
                .autoHideToolbarOnSingleTap(true)
                .capture(false)
                .isEdit(option.isEdit())
                .editConfig(option.getEditConfig())
                .countable(paths.size() > 1)
                .spanCount(4)
                .thumbnailScale(0.85f)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .imageEngine(new GlideEngine());

        creator.maxVPSize(maxVPSize);

        // 启动自带的相册获取图片
        // 视频和图片都有的情况下，才需要按类型分别设置数量，其余仅进行数量设置即可
        if (videoCount > 0 && imageCount > 0) {
            // With 2 jpg and 1 mp4 destinations, the picker allows up to 2 images and 1 video, and
            // both types are shown together. When only one type is present, that type alone is
            // shown and maxVPSize caps the total.
            creator.maxSelectablePerMediaType(imageCount, videoCount).showSingleMediaType(false);
        } else {
            creator.maxSelectable(maxVPSize).showSingleMediaType(true);
        }

        Intent intent = new Intent(mActivity, MatisseActivity.class);
        // Request code 10 routes the result to onOpenCustomAlbumForVideoAndPhoto.
        mDelegate.startActivityForResultImpl(intent, 10);
    }

    @Override
    public void openAlbumForVideo(ArrayList<String> paths, final OpenAlbumOption option) {
        // Same empty-list rule as the other album methods. The paths are parsed in place without
        // any suffix check.
        if (paths.isEmpty()) {
            final OpenAlbumEvent event = new OpenAlbumEvent();
            event.setCode(1001);
            event.setMessage("paths不能为空");
            EventBus.getDefault().post(event);
            return;
        }

        // 先转换path
        for (int i = 0; i < paths.size(); i++) {
            paths.set(i, CommonUtils.parsePath(paths.get(i)));
        }

        // 全局变量初始化
        this.selPaths = paths;
        // albumOption is the caller's option object, so switching editing off also changes it for
        // the caller. This keeps onOpenSystemAlbum from passing a picked video to the image
        // editor, since image and video system picks share request code 3.
        this.albumOption = option;

        // 视频不支持编辑
        this.albumOption.setEdit(false);

        // Custom mode uses the library picker, limited to video types and to as many picks as
        // there are destinations, under request code 9. Otherwise the system ACTION_PICK for any
        // video is used, and onOpenSystemAlbum fills only the first destination.
        if (option.isCustomMode()) {
            Matisse.from(mActivity)
                    .choose(EnumSet.of(MimeType.MPEG, MimeType.MP4, MimeType.QUICKTIME, MimeType.MKV, MimeType.AVI))
                    .theme(R.style.Matisse_Custom)
                    .showSingleMediaType(true)
                    .autoHideToolbarOnSingleTap(true)
                    .capture(false)
                    .countable(paths.size() > 1)
                    .spanCount(4)
                    .maxSelectable(paths.size())
                    .thumbnailScale(0.85f)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .imageEngine(new GlideEngine());

            Intent intent = new Intent(mActivity, MatisseActivity.class);
            mDelegate.startActivityForResultImpl(intent, 9);
        } else {
            Intent pickIntent = new Intent();
            pickIntent.setAction(Intent.ACTION_PICK);
            pickIntent.setType("video/*");
            mDelegate.startActivityForResultImpl(pickIntent, 3);
        }
    }

    @Override
    public void openAlbum(ArrayList<String> paths, final OpenAlbumOption option) {
        if (paths.isEmpty()) {
            final OpenAlbumEvent event = new OpenAlbumEvent();
            event.setCode(1001);
            event.setMessage("paths不能为空");
            EventBus.getDefault().post(event);
            return;
        }

        // 先转换path
        for (int i = 0; i < paths.size(); i++) {
            paths.set(i, CommonUtils.parsePath(paths.get(i)));
        }

        // 全局变量初始化
        this.selPaths = paths;
        this.albumOption = option;

        // In custom mode the edit flag and config go to the picker, so any editing happens inside
        // it before the result arrives. With the system picker, editing is instead started
        // afterwards by onOpenSystemAlbum.
        if (option.isCustomMode()) {
            Matisse.from(mActivity)
                    .choose(MimeType.ofImage(true))
                    .theme(R.style.Matisse_Custom)
                    .showSingleMediaType(true)
                    .autoHideToolbarOnSingleTap(true)
                    .capture(false)
                    .countable(paths.size() > 1)
                    .spanCount(4)
                    .maxSelectable(paths.size())
                    .thumbnailScale(0.85f)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .isEdit(option.isEdit())
                    .editConfig(option.getEditConfig())
                    .imageEngine(new GlideEngine());

            Intent intent = new Intent(mActivity, MatisseActivity.class);
            mDelegate.startActivityForResultImpl(intent, 4);
        } else {
            Intent pickIntent = new Intent();
            pickIntent.setAction(Intent.ACTION_PICK);
            pickIntent.setType("image/*");
            mDelegate.startActivityForResultImpl(pickIntent, 3);
        }
    }

    @Override
    public void imageProcess(String src, ImageProcessOption option,
                             final OnResultCallback<File> callback) {
        // 路径解析
        src = CommonUtils.parsePath(src);

        // Each check answers through the callback with code 1001 on the caller's thread, then
        // returns. Only an existing image file reaches the processing below.
        if (CommonUtils.isEmpty(src)) {
            callback.onError(1001, "path不能为空");
            return;
        }

        if (!Checker.isValidPath(src)) {
            callback.onError(1001, "图片不存在");
            return;
        }

        if (!Checker.isImage(src)) {
            callback.onError(1001, "非图片文件");
            return;
        }

        final File srcFile = new File(src);

        // When nothing needs to change, the source file is handed back at once on the calling
        // thread, with no background work; it is still copied to the album when asked.
        if (option.isKeepOrigin()
                && option.getRatio() == 1.0f
                && option.getWatermarkConfig() == null) {
            try {
                if (option.isSaveToAlbum()) {
                    CommonUtils.syncToAlbum(mActivity, srcFile);
                }
                callback.onResult(srcFile);
            } catch (IOException e) {
                callback.onError(-1, Log.getStackTraceString(e));
            }
            return;
        }

        // Processing runs on the single worker, so the callback fires on that thread, after any
        // task queued earlier. The callback receives srcFile, the same file handed to
        // ImageEditor.execute; no separate output file is created in this method.
        threadPool.submit(new Runnable(){

            @Override
            public void run() {
                ImageEditor.execute(mActivity, srcFile, option);

                if (option.isSaveToAlbum()) {
                    try {
                        CommonUtils.syncToAlbum(mActivity, srcFile);
                        callback.onResult(srcFile);
                    } catch (IOException e) {
                        callback.onError(-1, Log.getStackTraceString(e));
                    }
                } else {
                    callback.onResult(srcFile);
                }
            }
        });
    }

    @Override
    public void videoProcess(String src, final VideoProcessOption option, final OnResultCallback<File> callback) {
        // video路径解析
        src = CommonUtils.parsePath(src);

        // Same three checks as imageProcess, with video-specific messages. All of them answer
        // synchronously with 1001.
        if (CommonUtils.isEmpty(src)) {
            callback.onError(1001, "path不能为空");
            return;
        }

        if (!Checker.isValidPath(src)) {
            callback.onError(1001, "视频不存在");
            return;
        }

        if (!Checker.isVideo(src)) {
            callback.onError(1001, "非视频文件");
            return;
        }

        // This shortcut applies only when the ratio is exactly 1.0f and an album copy is wanted. A
        // ratio of 1.0f without album saving still goes through VideoUtils.compress into a temp
        // file.
        if (option.getRatio() == 1.0f && option.isSaveToAlbum()) {
            final File srcFile = new File(src);
            try {
                CommonUtils.syncToAlbum(mActivity, srcFile);
                callback.onResult(srcFile);
            } catch (IOException e) {
                callback.onError(-1, Log.getStackTraceString(e));
            }
            return;
        }

        final File srcFile = new File(src);
        // The temp file is derived from the source by FileHelper. The callback later gets whatever
        // outFile the compressor reports, which is not necessarily destFile itself.
        final File destFile = FileHelper.createTempFile(srcFile);

        VideoUtils.compress(srcFile, destFile, option.getRatio(), new VideoUtils.CompressListener() {
            // Each listener owns one dialog, created in onStart. Every later method null-checks
            // it, so calls that arrive without a preceding onStart do not throw.
            private ProgressDialog dialog;

            @Override
            public void onStart() {
                dialog = new ProgressDialog(mActivity);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage("视频处理中");
                dialog.show();
            }

            @Override
            public void onProgress(double percent) {
                if (dialog != null) {
                    // Treats percent as a fraction of the dialog's maximum. With the default
                    // maximum of 100, 0.42 becomes 42, and the cast truncates 0.429 to 42 as well.
                    dialog.setProgress((int) (dialog.getMax() * percent));
                }
            }

            @Override
            public void onCompleted(File outFile) {
                // On every finishing path the caller's callback runs before the dialog is
                // dismissed.
                if (option.isSaveToAlbum()) {
                    try {
                        CommonUtils.syncToAlbum(mActivity, outFile);
                        callback.onResult(outFile);
                    } catch (IOException e) {
                        callback.onError(-1, Log.getStackTraceString(e));
                    }
                } else {
                    callback.onResult(outFile);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onCanceled() {
                callback.onCancel();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailed(Exception e) {
                callback.onError(-1, CommonUtils.transformThrowable(e));
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public void editImage(final EditImageOption option) {
        // Like the other screen-launching methods, this reports problems as an EditImageEvent on
        // the EventBus rather than through a callback.
        final EditImageEvent event = new EditImageEvent();

        List<EditImageOption.PathGroup> pathGroups = option.getPathGroups();
        if (pathGroups.isEmpty()) {
            event.setCode(1001);
            event.setMessage("pathGroups不能为空");
            EventBus.getDefault().post(event);
            return;
        }

        editImageOption = option;

        // A single group skips the picker. An invalid group is answered at once with one 1001
        // result, leaving the event's own code at 0. A valid group opens the editor directly with
        // its own paths under request code 7.
        if (pathGroups.size() == 1) {
            EditImageOption.PathGroup group = pathGroups.get(0);
            String errorMsg = group.checkValid();
            if (errorMsg != null) {
                List<EditImageResult> results = new ArrayList<>();
                results.add(EditImageResult.error(1001, group, errorMsg));
                event.setResult(results);
                EventBus.getDefault().post(event);
                return;
            }

            Intent intent = new IMGEditIntent()
                    .srcPath(group.getSrcPath())
                    .destPath(group.getDestPath())
                    .editConfig(option.getOption())
                    .build(mActivity);

            // If build yields null, nothing is launched and no event is posted.
            if (intent != null) {
                mDelegate.startActivityForResultImpl(intent, 7);
            }
        } else {
            // With several groups, editImageResults starts with one 1001 error per invalid group,
            // and only the valid source paths go on to the preview screen.
            editImageResults = new ArrayList<>();
            ArrayList<String> paths = new ArrayList<>();
            List<EditImageOption.PathGroup> invalid = new ArrayList<>();
            for (EditImageOption.PathGroup group : pathGroups) {
                String errorMsg = group.checkValid();
                if (errorMsg != null) {
                    invalid.add(group);
                    editImageResults.add(EditImageResult.error(1001, group, errorMsg));
                } else {
                    paths.add(group.getSrcPath());
                }
            }

            // If every group was invalid, the collected errors are posted at once and no screen is
            // opened.
            if (paths.isEmpty()) {
                event.setResult(editImageResults);
                EventBus.getDefault().post(event);
                return;
            }

            // Dropping the invalid groups from the stored option means that onMultiEditImage,
            // which walks the same option's groups, does not also report them as unedited after
            // their validation error.
            editImageOption.getPathGroups().removeAll(invalid);

            // Editing is forced on here, whatever the option says. The settings reach
            // EditPreviewActivity through the state this chain sets up, not through its Intent.
            Matisse.from(mActivity)
                    .choose(MimeType.ofImage(true))
                    .theme(R.style.Matisse_Custom)
                    .showSingleMediaType(true)
                    .autoHideToolbarOnSingleTap(true)
                    .maxSelectable(pathGroups.size())
                    .thumbnailScale(0.85f)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .editConfig(option.getOption())
                    .isEdit(true)
                    .imageEngine(new GlideEngine());

            // Request code 8 sends the outcome to onMultiEditImage.
            Intent intent = EditPreviewActivity.generateStarter(mActivity, paths);
            if (intent != null) {
                mDelegate.startActivityForResultImpl(intent, 8);
            }
        }
    }


    @Override
    public void getImageInfo(String src, final OnResultCallback<ImageInfo> callback) {
        // 获取图片信息路径解析
        final String finalSrc = CommonUtils.parsePath(src);

        // Validation answers synchronously with 1001. The metadata itself is read on the worker.
        if (CommonUtils.isEmpty(finalSrc)) {
            callback.onError(1001, "path不能为空");
            return;
        }

        if (!Checker.isValidPath(finalSrc)) {
            callback.onError(1001, "图片不存在");
            return;
        }

        if (!Checker.isImage(finalSrc)) {
            callback.onError(1001, "非图片文件");
            return;
        }

        threadPool.submit(new Runnable() {

            @Override
            public void run() {
                // Collects the EXIF date, which may be absent, the pixel size from
                // CommonUtils.getBitmapSize and the file length in bytes, then calls back from the
                // worker thread.
                String dateTime = ExifInterfaceCompat.getExifDateTime(finalSrc);
                Point size = CommonUtils.getBitmapSize(finalSrc);

                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setDateTime(dateTime);
                imageInfo.setWidth(size.x);
                imageInfo.setHeight(size.y);
                imageInfo.setSize(new File(finalSrc).length());

                callback.onResult(imageInfo);
            }
        });
    }

    @Override
    public void getVideoInfo(String src, final GetVideoInfoOption option, final OnResultCallback<VideoInfo> callback) {
        // 路径解析
        final String finalSrc = CommonUtils.parsePath(src);

        if (CommonUtils.isEmpty(finalSrc)) {
            callback.onError(1001, "path不能为空");
            return;
        }

        if (!Checker.isValidPath(finalSrc)) {
            callback.onError(1001, "视频不存在");
            return;
        }

        if (!Checker.isVideo(finalSrc)) {
            callback.onError(1001, "非视频文件");
            return;
        }

        threadPool.submit(new Runnable() {

            @Override
            public void run() {
                File srcFile = new File(finalSrc);

                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                // Reads the container's metadata strings first. Each one may be empty or null when
                // the file lacks that key.
                mmr.setDataSource(srcFile.getAbsolutePath());

                String dateTime = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String widthString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String heightString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // The rotation key is queried only on API 17 and above; older versions get "0".
                String rotateString = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                        ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) : "0";

                // When the container has no date, the file's last-modified time is formatted
                // instead, so dateTime is normally filled either way.
                dateTime = TextUtils.isEmpty(dateTime)
                        ? CommonUtils.transformerLongTime(srcFile.lastModified())
                        : CommonUtils.transformerVideoDate(dateTime);

                // A value the container lacks is reported as 0.
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.setDuration(TextUtils.isEmpty(duration) ? 0 : Long.parseLong(duration));
                videoInfo.setWidth(TextUtils.isEmpty(widthString) ? 0 : Integer.parseInt(widthString));
                videoInfo.setHeight(TextUtils.isEmpty(heightString) ? 0 : Integer.parseInt(heightString));
                videoInfo.setRotate(TextUtils.isEmpty(rotateString) ? 0 : Integer.parseInt(rotateString));
                videoInfo.setSize(srcFile.length());
                videoInfo.setDateTime(dateTime);

                // Runs only when a first-frame path is given. getFrameAtTime without a time picks
                // the frame, which is written as a JPEG at quality 85. firstFramePath is set only
                // once the stream has opened, so a FileNotFoundException leaves it unset while the
                // other info is still returned.
                if (!CommonUtils.isEmpty(option.getFirstFramePath())) {
                    File firstFrameFile = new File(CommonUtils.parsePath(option.getFirstFramePath()));
                    Checker.checkValid(firstFrameFile);

                    Bitmap bitmap = mmr.getFrameAtTime();
                    if (bitmap != null) {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(firstFrameFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                            videoInfo.setFirstFramePath(firstFrameFile.getAbsolutePath());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            // The stream is closed and the bitmap recycled whether or not writing
                            // succeeded.
                            IOUtils.closeQuietly(fos);
                            bitmap.recycle();
                        }
                    }
                }

                try {
                    // Released only after the frame is taken, because getFrameAtTime needs the
                    // retriever's data source. The callback runs after release.
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                callback.onResult(videoInfo);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result is handled on the worker, queued behind any pending processing, so the
        // events below are posted from that thread. Request codes missing from the switch are
        // ignored and no event is posted for them.
        threadPool.submit(new Runnable() {

            @Override
            public void run() {
                switch (requestCode) {
                    case 1:
                        onTakePhoto(resultCode);
                        break;
                    // Code 5 covers both the custom camera and the editor opened after a system
                    // capture. Both return their path in a 'result' string extra.
                    case 5:
                        onTakePhoto(resultCode, data);
                        break;
                    case 2:
                        onTakeVideo(resultCode);
                        break;
                    case 3:
                        onOpenSystemAlbum(resultCode, data);
                        break;
                    case 4:
                        onOpenCustomAlbum(resultCode, data);
                        break;
                    case 9:
                        onOpenCustomAlbumForVideo(resultCode, data);
                        break;
                    case 10:
                        onOpenCustomAlbumForVideoAndPhoto(resultCode, data);
                        break;
                    // Code 6 comes from the editor that onOpenSystemAlbum opens after a system
                    // pick.
                    case 6:
                        onOpenSystemAlbumAndEditImage(resultCode, data);
                        break;
                    case 7:
                        onSingleEditImage(resultCode, data);
                        break;
                    case 8:
                        onMultiEditImage(resultCode, data);
                        break;
                }
            }
        });
    }

    private void onTakePhoto(int resultCode) {
        final OpenCameraEvent event = new OpenCameraEvent();

        // A non-OK result code is reported as 999 with no message. The same convention holds in
        // every handler below.
        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
            EventBus.getDefault().post(event);
            return;
        }

        // Null state here means the fields were lost, for example through recreation without a
        // restore. A -1 event is posted instead of throwing.
        if (takePath == null || cameraOption == null) {
            event.setCode(-1);
            event.setMessage("takePath / cameraOption is null");
            EventBus.getDefault().post(event);
            return;
        }

        OpenCameraOption.PhotoConfig photoConfig = cameraOption.getPhotoConfig();
        // Source and destination are both takePath, so the editor writes over the capture. No
        // event is posted now; the editor's result returns under code 5 and is reported by
        // onTakePhoto(int, Intent).
        if (photoConfig != null && photoConfig.isEdit()) {
            Intent intent = new IMGEditIntent()
                    .srcPath(takePath)
                    .destPath(takePath)
                    .editConfig(photoConfig.getEditConfig())
                    .build(mActivity);
            if (intent != null) {
                mDelegate.startActivityForResultImpl(intent, 5);
                mActivity.overridePendingTransition(0, 0);
            }
            return;
        }

        // Orientation correction is queued as a separate task on the same worker and runs after
        // this handler returns. The path is posted only after the correction has finished.
        threadPool.submit(new Runnable() {

            @Override
            public void run() {
                ImageEditor.correctOrientation(mActivity, takePath);
                event.setResult(takePath);
                EventBus.getDefault().post(event);
            }
        });
    }

    private void onTakePhoto(int resultCode, Intent data) {
        final OpenCameraEvent event = new OpenCameraEvent();

        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else if (data == null) {
            event.setCode(-1);
            event.setMessage("data is null");
        } else {
            // This local takePath comes from the 'result' extra and shadows the field, which is
            // left unchanged.
            String takePath = data.getStringExtra("result");
            if (takePath == null) {
                event.setCode(-1);
                event.setMessage("图片编辑失败");
            } else {
                event.setResult(takePath);

            }
        }
        EventBus.getDefault().post(event);
    }

    private void onTakeVideo(int resultCode) {
        final OpenCameraEvent event = new OpenCameraEvent();

        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else if (takePath == null) {
            event.setCode(-1);
            event.setMessage("takePath is null");
        } else {
            // The capture is accepted only if a file exists at the requested path. Otherwise the
            // error message names that path.
            File file = new File(takePath);
            if (file.exists()) {
                event.setResult(takePath);
            } else {
                event.setCode(-1);
                event.setMessage("路径:" + takePath + "不支持，请使用其他路径！");
            }
        }
        EventBus.getDefault().post(event);
    }

    private void onOpenSystemAlbum(int resultCode, Intent data) {
        OpenAlbumEvent event = new OpenAlbumEvent();

        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else if (data == null || data.getData() == null || selPaths == null || albumOption == null) {
            event.setCode(-1);
            event.setMessage("data / selPaths / albumOption is null");
        } else {
            // Only the first destination is used, however many paths were given. The picked Uri is
            // converted to a file path by PathUtils.getPath.
            String srcPath = PathUtils.getPath(mActivity, data.getData());
            String destPath = selPaths.get(0);

            Checker.checkValid(destPath);

            // With editing on, the editor writes from the picked file to the destination under
            // code 6. No event is posted here; onOpenSystemAlbumAndEditImage reports the result
            // later.
            if (albumOption != null && albumOption.isEdit()) {
                Intent intent = new IMGEditIntent()
                        .srcPath(srcPath)
                        .destPath(destPath)
                        .editConfig(albumOption.getEditConfig())
                        .build(mActivity);
                if (intent != null) {
                    mDelegate.startActivityForResultImpl(intent, 6);
                    mActivity.overridePendingTransition(0, 0);
                }
                return;
            }

            // Without editing, the picked file is copied to the destination, and the outcome
            // becomes a one-entry result list. A copy failure is recorded in that entry, not in
            // the event's code.
            List<SelectPhotoResult> results = new ArrayList<>();
            try {
                FileHelper.copy(srcPath, destPath);
                results.add(SelectPhotoResult.success(destPath));
            } catch (IOException e) {
                results.add(SelectPhotoResult.error(-1, destPath, CommonUtils.transformThrowable(e)));
            }
            event.setResult(results);
        }
        EventBus.getDefault().post(event);
    }

    private void onOpenSystemAlbumAndEditImage(int resultCode, Intent data) {
        OpenAlbumEvent event = new OpenAlbumEvent();

        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else if (data == null) {
            event.setCode(-1);
            event.setMessage("data is null");
        } else {
            // The editor's output path is read from the 'result' extra. Its absence is the only
            // failure case checked.
            String destPath = data.getStringExtra("result");
            if (destPath == null) {
                event.setCode(-1);
                event.setMessage("图片编辑失败");
            } else {
                List<SelectPhotoResult> results = new ArrayList<>();
                results.add(SelectPhotoResult.success(destPath));
                event.setResult(results);
            }
        }
        EventBus.getDefault().post(event);
    }

    private void onOpenCustomAlbum(int resultCode, Intent data) {
        OpenAlbumEvent event = new OpenAlbumEvent();

        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else if (data == null || selPaths == null || albumOption == null) {
            event.setCode(-1);
            event.setMessage("data / selPaths / albumOption is null");
        } else {
            // Matisse.obtainPathResult gives the picked files in selection order. An empty pick is
            // posted as -1 right away.
            List<String> srcPaths = Matisse.obtainPathResult(data);

            if (srcPaths == null || srcPaths.isEmpty()) {
                event.setCode(-1);
                event.setMessage("请选择图片");
                EventBus.getDefault().post(event);
                return;
            }

            List<SelectPhotoResult> results = new ArrayList<>();
            // Picks are paired with destinations by index, up to the shorter list. With 3
            // destinations and 2 picks, the third destination receives nothing and gets no result
            // entry.
            for (int i = 0, count = Math.min(srcPaths.size(), selPaths.size()); i < count; i++) {
                String srcPath = srcPaths.get(i);
                String destPath = selPaths.get(i);

                Checker.checkValid(destPath);

                // Validation is done per entry: an empty or non-image destination gets a 1001
                // entry and the loop moves on. One bad path does not stop the rest, and the
                // event's code stays 0 even if every entry failed.
                if (CommonUtils.isEmpty(destPath)) {
                    results.add(SelectPhotoResult.error(1001, destPath, "path不能为空"));
                    continue;
                }

                if (!Checker.isImagePath(destPath)) {
                    results.add(SelectPhotoResult.error(1001, destPath, "非图片路径"));
                    continue;
                }

                try {
                    Checker.checkValid(destPath);
                    FileHelper.copy(srcPath, destPath);
                    results.add(SelectPhotoResult.success(destPath));
                } catch (IOException e) {
                    results.add(SelectPhotoResult.error(-1, destPath, CommonUtils.transformThrowable(e)));
                }
            }
            event.setResult(results);
        }
        EventBus.getDefault().post(event);
    }

    private void onOpenCustomAlbumForVideo(int resultCode, Intent data) {
        OpenAlbumEvent event = new OpenAlbumEvent();

        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else if (data == null || selPaths == null || albumOption == null) {
            event.setCode(-1);
            event.setMessage("data / selPaths / albumOption is null");
        } else {
            // Pairs picks with destinations exactly as onOpenCustomAlbum does, but without
            // checking that destinations are image paths.
            List<String> srcPaths = Matisse.obtainPathResult(data);

            if (srcPaths == null || srcPaths.isEmpty()) {
                event.setCode(-1);
                event.setMessage("请选择视频");
                EventBus.getDefault().post(event);
                return;
            }

            List<SelectPhotoResult> results = new ArrayList<>();
            for (int i = 0, count = Math.min(srcPaths.size(), selPaths.size()); i < count; i++) {
                String srcPath = srcPaths.get(i);
                String destPath = selPaths.get(i);
                if (CommonUtils.isEmpty(destPath)) {
                    results.add(SelectPhotoResult.error(1001, destPath, "path不能为空"));
                    continue;
                }

                try {
                    Checker.checkValid(destPath);
                    FileHelper.copy(srcPath, destPath);
                    results.add(SelectPhotoResult.success(destPath));
                } catch (IOException e) {
                    results.add(SelectPhotoResult.error(-1, destPath, CommonUtils.transformThrowable(e)));
                }
            }
            event.setResult(results);
        }
        EventBus.getDefault().post(event);
    }

    private void onOpenCustomAlbumForVideoAndPhoto(int resultCode, Intent data) {
        OpenAlbumEvent event = new OpenAlbumEvent();

        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else if (data == null || selPaths == null || albumOption == null) {
            event.setCode(-1);
            event.setMessage("data / selPaths / albumOption is null");
        } else {
            List<String> srcPaths = Matisse.obtainPathResult(data);

            if (srcPaths == null || srcPaths.isEmpty()) {
                event.setCode(-1);
                event.setMessage("未选择媒体文件");
                EventBus.getDefault().post(event);
                return;
            }

            List<SelectPhotoResult> results = new ArrayList<>();
            // count is fixed before the loop, while entries are removed from selPaths inside it.
            // The loop still runs min(picks, destinations) times.
            for (int i = 0, count = Math.min(srcPaths.size(), selPaths.size()); i < count; i++) {
                String srcPath = srcPaths.get(i);
                // 1、判断当前选中文件的类型
                String lowerSrcPath = srcPath.toLowerCase();
                // jpg, jpeg, png, bmp and webp suffixes count as images. Any other file the picker
                // returned is treated as video.
                boolean isImage = lowerSrcPath.endsWith("jpg") || lowerSrcPath.endsWith("jpeg")
                        || lowerSrcPath.endsWith("png") || lowerSrcPath.endsWith("bmp")
                        || lowerSrcPath.endsWith("webp");

                // 2、取出第一个同类型（图片对应jpg，视频对应mp4）的目标路径，并从selPaths中移除
                String destPath = null;
                // Each pick consumes the first destination of its kind from the shared list. With
                // selPaths [a.jpg, b.mp4, c.jpg] and picks [x.png, y.mp4, z.jpg], the pairs are
                // x→a.jpg, y→b.mp4 and z→c.jpg.
                Iterator<String> iterator = selPaths.iterator();
                while (iterator.hasNext()) {
                    String path = iterator.next();
                    if ((isImage && path.toLowerCase().endsWith("jpg"))
                            || (!isImage && path.toLowerCase().endsWith("mp4"))) {
                        iterator.remove();
                        destPath = path;
                        break;
                    }
                }
                // When no destination of the needed kind remains, destPath is null and a 1001
                // entry is added for that pick.
                if (CommonUtils.isEmpty(destPath)) {
                    results.add(SelectPhotoResult.error(1001, destPath, "path不能为空"));
                    continue;
                }

                Timber.e("src file " + srcPath);
                Timber.e("dest file " + destPath);

                try {
                    Checker.checkValid(destPath);
                    FileHelper.copy(srcPath, destPath);
                    results.add(SelectPhotoResult.success(destPath));
                } catch (IOException e) {
                    results.add(SelectPhotoResult.error(-1, destPath, CommonUtils.transformThrowable(e)));
                }
            }
            event.setResult(results);
        }
        EventBus.getDefault().post(event);
    }

    private void onSingleEditImage(int resultCode, Intent data) {
        final EditImageEvent event = new EditImageEvent();

        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else if (data == null || editImageOption == null) {
            event.setCode(-1);
            event.setMessage("data / editImageOption is null");
        } else {
            // Only the presence of the 'result' extra is checked. On success, the first stored
            // path group is reported instead of the returned path.
            String destPath = data.getStringExtra("result");
            if (destPath == null) {
                event.setCode(-1);
                event.setMessage("图片编辑失败");
            } else {
                List<EditImageResult> results = new ArrayList<>();
                results.add(EditImageResult.success(editImageOption.getPathGroups().get(0)));
                event.setResult(results);
            }
        }
        EventBus.getDefault().post(event);
    }

    private void onMultiEditImage(int resultCode, Intent data) {
        final EditImageEvent event = new EditImageEvent();

        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else if (data == null || editImageOption == null || editImageResults == null) {
            event.setCode(-1);
            event.setMessage("data / editImageOption / editImageResults is null");
        } else {
            // Each remaining group is matched to an editor result by exact source-path equality,
            // and the edited file is then copied to the group's destination.
            List<EditImageOption.PathGroup> pathGroups = editImageOption.getPathGroups();
            List<EditPreviewActivity.EditPathGroup> resultGroups =
                    data.getParcelableArrayListExtra(EditPreviewActivity.EXTRA_RESULT);
            if (resultGroups == null) {
                resultGroups = new ArrayList<>();
            }

            // With groups A and B valid and C invalid, and only A edited, the posted list reads C
            // as 1001 (from editImage), A as success, then B as -1.
            for (EditImageOption.PathGroup group : pathGroups) {
                boolean match = false;
                for (EditPreviewActivity.EditPathGroup resultGroup : resultGroups) {
                    if (group.getSrcPath().equals(resultGroup.srcPath)) {
                        match = true;

                        try {
                            Checker.checkValid(group.getDestPath());
                            FileHelper.copy(resultGroup.editedPath, group.getDestPath());
                            editImageResults.add(EditImageResult.success(group));
                        } catch (IOException e) {
                            e.printStackTrace();
                            editImageResults.add(EditImageResult.error(1001,
                                    group, "destPath填写错误，destPath: " + group.getDestPath()));
                        }
                        break;
                    }
                }

                // A group with no matching result from the preview screen was left unedited and
                // gets a -1 entry.
                if (!match) {
                    editImageResults.add(EditImageResult.error(-1,
                            group, "图片未编辑"));
                }
            }

            event.setResult(editImageResults);
        }
        EventBus.getDefault().post(event);
    }

    /**
     * @param callback {path: 成功路径}
     */
    @Override
    public void saveToAlbum(String path, String name, OnResultCallback<String> callback) {
        // All checks run inside the worker task, so even an empty path is reported asynchronously
        // from that thread. The callback receives the path as passed in, not the parsed form used
        // to open the file.
        threadPool.submit(()->{
            // 参数有效性校验
            if (CommonUtils.isEmpty(path)) {
                callback.onError(1001, "path不能为空");
                return;
            }

            // 参数合法性检查
            File srcFile = new File(CommonUtils.parsePath(path));
            if (!srcFile.exists() || !srcFile.isFile()) {
                callback.onError(1001, "文件不存在");

                return;
            }

            // 同步到相册
            try {
                CommonUtils.syncToAlbum(mActivity, srcFile);
                callback.onResult(path);
            } catch (IOException e) {
                e.printStackTrace();
                callback.onError(-1, CommonUtils.transformThrowable(e));
            }
        });
    }
}
