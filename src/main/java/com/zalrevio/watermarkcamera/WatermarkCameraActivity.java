/*
 * Shows a full-screen camera preview with a watermark overlay and captures photos or videos. For a
 * photo, the watermark is drawn onto the image on an I/O thread, the result is saved as a JPEG,
 * and it is reported through a static callback. State passes in through static setters that must
 * be called before open(): onCreate and the first layout pass read the parameters. A weak
 * reference to the running activity is set only after the layout pass, so the static update
 * methods do nothing before that. A photo goes from the take button to takePicture,
 * onPictureTaken, storePicture and then setIvThumbnail, which loads the thumbnail and calls
 * onTakePicture. A video is written straight to a file by takeVideoSnapshot and ends in
 * setIvThumbnail through onVideoTaken; onDestroy clears all the static state.
 */
package com.zalrevio.watermarkcamera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.target.Target;
import com.zalrevio.watermarkcamera.bean.CameraParams;
import com.zalrevio.watermarkcamera.bean.CaptureMode;
import com.zalrevio.watermarkcamera.bean.SyncStateParams;
import com.zalrevio.watermarkcamera.bean.VideoConfig;
import com.zalrevio.watermarkcamera.bean.WatermarkConfig;
import com.zalrevio.watermarkcamera.lifecycle.CameraLifecycleOwner;
import com.zalrevio.watermarkcamera.util.GlideRoundTransform;
import com.zalrevio.watermarkcamera.view.CameraContainer;
import com.zalrevio.watermarkcamera.view.CameraIndicator;
import com.zalrevio.watermarkcamera.view.CountTimeView;
import com.zalrevio.watermarkcamera.view.HalfScreenLinearLayoutManager;
import com.zalrevio.watermarkcamera.view.IconCheckBox;
import com.zalrevio.watermarkcamera.view.RVConfigAdapter;
import com.zalrevio.watermarkcamera.view.TakeButton;
import com.zalrevio.watermarkcamera.view.TipDialog;
import com.zalrevio.watermarkcamera.view.WatermarkView;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.overlay.OverlayLayout;
import com.otaliastudios.cameraview.size.Size;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.UUID;

import timber.log.Timber;

/**
 * Outside code drives the screen only through the static methods below, which reach the live
 * instance through the weak reference.
 */
public class WatermarkCameraActivity extends AppCompatActivity {

    /**
     * Receives this activity's lifecycle events and is handed to cameraView in initCamera, so the
     * camera opens and closes with those events.
     */
    private CameraLifecycleOwner cameraLifecycleOwner;
    /**
     * Read by initCaptureMode, initRvConfig, initViewInLayoutFinish, initCamera and
     * initStoreDirectory, and each of them treats null as "use defaults"; it is cleared in
     * onDestroy.
     */
    private static CameraParams sCameraParams;
    private static WatermarkCameraCallback sWatermarkCameraCallback;
    /**
     * Set at the end of initViewInLayoutFinish and nulled in onDestroy, so the static entry points
     * reach only an activity whose views are already measured.
     */
    private static WeakReference<WatermarkCameraActivity> sActivityWeakReference;

    private CameraContainer cameraWatermarkContainer;
    private CameraContainer cameraContainer;
    private CameraView cameraView;
    private WatermarkView watermarkView;
    private ImageView btnClose;
    private IconCheckBox cbFlash;
    private ImageView btnToggleCamera;
    private ImageView ivThumbnail;
    private TakeButton btnTake;
    private ImageView btnWatermarkSetting;
    private ImageView btnSync;
    private ImageView btMoreConfigTip;
    private RelativeLayout cameraToolbar;
    private LinearLayout syncStateLayout;
    private TextView tvSyncState;
    private TextView tvSyncFail;

    /**
     * Computed once in initRvConfig so that setActionViewsVisibility can restore the tip after
     * recording without recounting buttons.
     */
    private boolean visibleBtMoreConfigTip;
    private RecyclerView rvConfig;
    private CameraIndicator cameraIndicator;
    private View vCameraContainerTab;
    private LinearLayout llViewProgress;
    private CountTimeView countTimeView;

    private File storeDirectory;
    /**
     * Views hidden while a video records; filled in initView and used by setActionViewsVisibility.
     */
    private View[] visibilityViews;
    /**
     * Views disabled while a capture is in progress, so that a second tap cannot start an
     * overlapping capture.
     */
    private View[] actionViews;

    private VideoConfig videoConfig;
    /**
     * True when the user tapped to stop recording; a configured duration limit sets it false when
     * recording starts, so onVideoTaken can tell that the recording stopped on its own.
     */
    private boolean userTake;
    /**
     * Created only in video or mixed mode when a positive record duration is configured, and shown
     * when a recording hits that limit.
     */
    private TipDialog limitTimeTipDialog;

    /**
     * Must be called before open(), because onCreate and the first layout pass read this value.
     */
    public static void setCameraParams(CameraParams cameraParams) {
        WatermarkCameraActivity.sCameraParams = cameraParams;
    }

    public static void setWatermarkCameraCallback(WatermarkCameraCallback watermarkCameraCallback) {
        WatermarkCameraActivity.sWatermarkCameraCallback = watermarkCameraCallback;
    }

    /**
     * Starts the activity from any Context; the caller needs a context that is allowed to start
     * activities this way.
     */
    public static void open(Context context) {
        context.startActivity(new Intent(context, WatermarkCameraActivity.class));
    }

    /**
     * True from the first layout pass until onDestroy clears the reference or the activity is
     * collected.
     */
    public static boolean isOpened() {
        return sActivityWeakReference != null && sActivityWeakReference.get() != null;
    }

    /**
     * Does nothing unless the activity is open; the callback's onClose runs before finish.
     */
    public static void close() {
        if (sActivityWeakReference != null && sActivityWeakReference.get() != null) {
            if (sWatermarkCameraCallback != null) {
                sWatermarkCameraCallback.onClose();
            }
            sActivityWeakReference.get().finish();
        }
    }

    /**
     * Forwards to the instance method, which changes views, so callers should be on the main
     * thread.
     */
    public static void updateSyncState(SyncStateParams syncStateParams) {
        if (sActivityWeakReference != null && sActivityWeakReference.get() != null) {
            sActivityWeakReference.get().realUpdateSyncState(syncStateParams);
        }
    }

    /**
     * Applies the new config to the watermark view and then calls adjustPosition on its container;
     * does nothing if the activity is not open.
     */
    public static void updateWatermarkConfig(WatermarkConfig watermarkConfig) {
        if (sActivityWeakReference != null && sActivityWeakReference.get() != null) {
            WatermarkCameraActivity activity = sActivityWeakReference.get();
            activity.watermarkView.setWatermarkConfig(watermarkConfig);
            activity.cameraWatermarkContainer.adjustPosition();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initView because initCamera, reached from the posted layout task, passes
        // it to cameraView.
        cameraLifecycleOwner = new CameraLifecycleOwner();
        QMUIStatusBarHelper.translucent(this);
        // Turns on hardware acceleration for the window, which the preview and watermark rendering
        // run in.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_watermark_camera);
        initView();
        initListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On start and resume the owner is notified after super; on pause and stop it is notified
        // before super, so the camera stops before the activity does.
        cameraLifecycleOwner.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraLifecycleOwner.onResume();
    }

    @Override
    protected void onPause() {
        cameraLifecycleOwner.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        cameraLifecycleOwner.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clearing the statics means a later open() starts without stale parameters and the
        // callback is not kept past this activity.
        WatermarkCameraActivity.setCameraParams(null);
        WatermarkCameraActivity.setWatermarkCameraCallback(null);
        sActivityWeakReference = null;
        // Stops delivery of a pending picture save, so onNext and the other handlers do not touch
        // this destroyed activity's views.
        if (storeDisposable != null) {
            storeDisposable.dispose();
        }
        cameraLifecycleOwner.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Turns flash off before leaving, and the callback's onClose runs before super finishes
        // the activity.
        cameraView.setFlash(Flash.OFF);
        if (sWatermarkCameraCallback != null) {
            sWatermarkCameraCallback.onClose();
        }
        super.onBackPressed();
    }

    private void initView() {
        cameraWatermarkContainer = findViewById(R.id.camera_water_container);
        cameraContainer = findViewById(R.id.camera_container);
        cameraView = findViewById(R.id.camera_view);
        watermarkView = findViewById(R.id.watermark_view);
        cameraToolbar = findViewById(R.id.camera_toolbar);
        btnClose = findViewById(R.id.btn_close);
        cbFlash = findViewById(R.id.cb_flash);
        btnToggleCamera = findViewById(R.id.btn_toggle_camera);
        syncStateLayout = findViewById(R.id.sync_state_layout);
        tvSyncState = findViewById(R.id.tv_sync_state);
        tvSyncFail = findViewById(R.id.tv_sync_fail);
        ivThumbnail = findViewById(R.id.iv_thumbnail);
        btnTake = findViewById(R.id.btn_take);
        btnWatermarkSetting = findViewById(R.id.btn_watermark_setting);
        btnSync = findViewById(R.id.btn_sync);
        btMoreConfigTip = findViewById(R.id.bt_more_config);
        rvConfig = findViewById(R.id.rv_config);
        cameraIndicator = findViewById(R.id.camera_indicator);
        vCameraContainerTab = findViewById(R.id.v_camera_container_tab);
        countTimeView = findViewById(R.id.count_time_view);
        llViewProgress = findViewById(R.id.view_progress);

        // These run after every view is found because they set visibility and mode on several of
        // them.
        initRvConfig();
        initCaptureMode();

        // The same view can be in both arrays, for example the thumbnail and the take button; the
        // arrays are switched separately.
        actionViews = new View[]{cameraWatermarkContainer, cbFlash, btnToggleCamera, ivThumbnail, btnTake, btnWatermarkSetting, btnSync};
        visibilityViews = new View[]{ivThumbnail, btnWatermarkSetting, btnSync, rvConfig, cameraIndicator, vCameraContainerTab, cbFlash, btnToggleCamera};
        // Posted so it runs after the first layout pass, when the container widths and heights
        // used for the ratio are known.
        getWindow().getDecorView().post(this::initViewInLayoutFinish);
    }

    private void initCaptureMode() {
        // Without parameters the screen stays in the default picture-only mode.
        if (sCameraParams == null) {
            return;
        }
        String captureMode = sCameraParams.getCaptureMode();
        // An empty mode or the photo mode name keeps picture mode; no audio permission is asked
        // for and no tab strip is shown.
        if (TextUtils.isEmpty(captureMode) || captureMode.equals(CaptureMode.photo.name())) {
            return;
        }

        videoConfig = sCameraParams.getVideoConfig();
        // The limit dialog exists only when a duration above zero is set; its confirm button just
        // dismisses it.
        if (videoConfig != null && videoConfig.getRecordDuration() > 0) {
            limitTimeTipDialog = new TipDialog.Builder(this)
                    .setTitle(videoConfig.getTitle())
                    .setContent(videoConfig.getContent())
                    .setOnConfirmClickListener(videoConfig.getConfirm(), (dialog, which) -> dialog.dismiss())
                    .create();
        }
        // Audio permission is requested up front; the result is not read here, and recording turns
        // audio on only if it is granted by then.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);

        // The exact video mode name gives a video-only button; any other non-photo value gives a
        // two-tab picture/video switch.
        if (captureMode.equals(CaptureMode.video.name())) {
            btnTake.setMode(TakeButton.Mode.VIDEO);
        } else {
            vCameraContainerTab.setVisibility(View.VISIBLE);
            // The starting tab is set before the tabs: index 1, the video tab, when isSelectVideo
            // is true, and index 0, picture, otherwise.
            cameraIndicator.setCurrentIndex(videoConfig != null && videoConfig.isSelectVideo() ? 1 : 0);
            cameraIndicator.setTabs(new InitTab("拍照"), new InitTab("视频"));
            // Keeps the take button and the camera in the same mode: index 0 is picture and any
            // other index is video.
            cameraIndicator.setOnSelectedChangedListener((index, tab) -> {
                btnTake.setMode(index == 0 ? TakeButton.Mode.PICTURE : TakeButton.Mode.VIDEO);
                cameraView.setMode(index == 0 ? Mode.PICTURE : Mode.VIDEO);
            });
        }
    }

    private void initRvConfig() {
        // With no configured buttons, the strip keeps its layout defaults and the more-config tip
        // keeps its layout visibility.
        if (sCameraParams == null || sCameraParams.getWatermarkConfigBtnArr() == null || sCameraParams.getWatermarkConfigBtnArr().isEmpty()) {
            return;
        }

        // More than two buttons shows the tip: three buttons makes it visible, two hides it.
        visibleBtMoreConfigTip = sCameraParams.getWatermarkConfigBtnArr().size() > 2;
        btMoreConfigTip.setVisibility(visibleBtMoreConfigTip ? View.VISIBLE : View.GONE);
        rvConfig.setAdapter(new RVConfigAdapter(sCameraParams.getWatermarkConfigBtnArr(), sWatermarkCameraCallback));
        rvConfig.setLayoutManager(new HalfScreenLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
    }

    /**
     * Runs once after the first layout pass and sizes both containers to the configured ratio,
     * read as height divided by width.
     */
    private void initViewInLayoutFinish() {
        if (sCameraParams != null) {
            OverlayLayout.LayoutParams layoutParams = ((OverlayLayout.LayoutParams) cameraWatermarkContainer.getLayoutParams());
            int parentWidth = cameraWatermarkContainer.getWidth();
            int parentHeight = cameraWatermarkContainer.getHeight();
            // In a 1080x1920 container with ratio 1.333, the width for full height is 1440, over
            // 1080, so it becomes 1080x1440. With ratio 2.0 the width is 960 and the height for
            // full width is 2160, over 1920, so it becomes 960x1920.
            if (sCameraParams.getRatio() > 0) {
                int ratioAdjustWidth = (int) (cameraWatermarkContainer.getHeight() / sCameraParams.getRatio());
                int ratioAdjustHeight = (int) (cameraWatermarkContainer.getWidth() * sCameraParams.getRatio());
                if (ratioAdjustWidth > parentWidth) {
                    layoutParams.width = parentWidth;
                    layoutParams.height = ratioAdjustHeight;
                } else if (ratioAdjustHeight > parentHeight) {
                    layoutParams.width = ratioAdjustWidth;
                    layoutParams.height = parentHeight;
                } else {
                    // Reached when both derived sizes fit, for example when the ratio equals the
                    // container's own aspect; the container keeps its full size.
                    layoutParams.width = parentWidth;
                    layoutParams.height = parentHeight;
                }
            } else {
                layoutParams.width = parentWidth;
                layoutParams.height = parentHeight;
            }
            // One LayoutParams object is given to both containers, so the preview and the
            // watermark area get the same size.
            cameraContainer.setLayoutParams(layoutParams);
            cameraWatermarkContainer.setLayoutParams(layoutParams);

            if (sCameraParams.getWatermarkConfig() != null) {
                watermarkView.setWatermarkConfig(sCameraParams.getWatermarkConfig());
            }

            if (!TextUtils.isEmpty(sCameraParams.getThumbnail())) {
                Glide.with(this)
                        .load(sCameraParams.getThumbnail())
                        .transform(new CenterCrop(), new GlideRoundTransform(this))
                        .into(ivThumbnail);
            }
            // An empty path gives the bundled sync icon; otherwise the icon is loaded from the
            // path.
            setSyncButtonIconPath(sCameraParams.getSyncButtonIconPath());
            // INVISIBLE rather than GONE keeps the button's space, so the toolbar layout does not
            // shift.
            btnWatermarkSetting.setVisibility(sCameraParams.isHideWatermarkSettingButton() ? View.INVISIBLE : View.VISIBLE);
            btnSync.setVisibility(sCameraParams.isHideSyncButton() ? View.INVISIBLE : View.VISIBLE);
        }
        // Set only here, so updateSyncState and updateWatermarkConfig cannot reach views that have
        // not been laid out yet.
        sActivityWeakReference = new WeakReference<>(this);
        initCamera();
    }

    private void initCamera() {
        // The selector always returns exactly one size.
        cameraView.setPictureSize(sizes -> {
            Size result = null;
            // High quality takes the last size after natural sort order.
            if (sCameraParams != null && sCameraParams.isHighQuality()) {
                Collections.sort(sizes);
                result = sizes.get(sizes.size() - 1);
            } else {
                // Prefer the size matching the view exactly, otherwise the closest one
                int viewWidth = cameraView.getWidth();
                int viewHeight = cameraView.getHeight();
                int minDifference = Integer.MAX_VALUE;
                int minIndex = -1;
                for (int i = 0; i < sizes.size(); i++) {
                    Size size = sizes.get(i);
                    if (size.getWidth() == viewWidth && size.getHeight() == viewHeight) {
                        result = size;
                        break;
                    }
                    // Differences are summed per axis: with a 1080x1920 view, 1080x1440 scores 480
                    // and 1200x1600 scores 440, so 1200x1600 wins.
                    int currentDifference = (Math.abs(size.getWidth() - viewWidth) + Math.abs(size.getHeight() - viewHeight));
                    // The strict comparison keeps the earliest size when two sizes tie.
                    if (minDifference > currentDifference) {
                        minDifference = currentDifference;
                        minIndex = i;
                    }
                }
                result = result != null ? result : sizes.get(minIndex);
            }
            Timber.d(result.toString());
            return Collections.singletonList(result);
        });
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(@NonNull CameraException e) {
                Timber.e(e);
                setActionViewsEnable(true);
                setActionViewsVisibility(true);
            }

            @Override
            public void onCameraOpened(@NonNull CameraOptions options) {
                Timber.d("onCameraOpened");
            }

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                super.onPictureTaken(result);
                Timber.d("onPictureTaken");
                // The picture bytes go to storePicture, which handles null data and any save
                // already running.
                storePicture(result.getData());
            }

            @Override
            public void onVideoTaken(@NonNull VideoResult result) {
                super.onVideoTaken(result);
                // false tells the callback this file is a video, not a picture.
                setIvThumbnail(result.getFile(), false);
                // The dialog shows only when recording was not stopped by a tap, a limit is set,
                // and the counted time reached the maximum. For example, a 15 s limit gives 15000
                // ms, and 15 counted seconds makes 15000, which meets it.
                if (!userTake && limitTimeTipDialog != null &&
                        countTimeView.getSeconds() * 1000L >= cameraView.getVideoMaxDuration()) {
                    limitTimeTipDialog.show();
                }
                // The counter is stopped only after its seconds were read for the check above.
                countTimeView.stopCountTime();
            }
        });
        cameraView.setLifecycleOwner(cameraLifecycleOwner);
    }

    /**
     * Shared end step for photos and videos: on a real file it loads the thumbnail, reports the
     * path with the picture flag, hides progress and restores the controls.
     */
    private void setIvThumbnail(File file, boolean picture) {
        if (file != null && file.exists()) {
            Glide.with(this)
                    .load(file)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(new CenterCrop(), new GlideRoundTransform(this))
                    .into(ivThumbnail);
            if (sWatermarkCameraCallback != null) {
                sWatermarkCameraCallback.onTakePicture(file.getAbsolutePath(), picture);
            }
            llViewProgress.setVisibility(View.GONE);
            // A 100 ms fade-in of the preview gives visible feedback that the capture finished.
            AlphaAnimation renewAlpha = new AlphaAnimation(0.1f, 1f);
            renewAlpha.setDuration(100);
            cameraView.startAnimation(renewAlpha);
            setActionViewsEnable(true);
            setActionViewsVisibility(true);
        } else {
            // With no file, the controls and progress are still restored, but the callback is not
            // called.
            setActionViewsEnable(true);
            setActionViewsVisibility(true);
            llViewProgress.setVisibility(View.GONE);
        }
    }

    private void initListener() {
        btnClose.setOnClickListener(v -> onBackPressed());

        cbFlash.setOnClickListener(v -> {
            // The click handler flips the check box itself and then maps the new state to flash ON
            // or OFF.
            cbFlash.toggle();
            cameraView.setFlash(cbFlash.isChecked() ? Flash.ON : Flash.OFF);
        });

        btnToggleCamera.setOnClickListener(v -> {
            cameraView.toggleFacing();
            // The front camera hides the flash box and forces flash off; going back to the rear
            // camera restores flash from the box.
            if (cameraView.getFacing() == Facing.FRONT) {
                cbFlash.setVisibility(View.GONE);
                cameraView.setFlash(Flash.OFF);
            } else {
                cbFlash.setVisibility(View.VISIBLE);
                cameraView.setFlash(cbFlash.isChecked() ? Flash.ON : Flash.OFF);
            }
        });
        ivThumbnail.setOnClickListener(v -> {
            // Clicks are ignored until a thumbnail image has been loaded.
            if (ivThumbnail.getDrawable() == null) {
                return;
            }
            if (sWatermarkCameraCallback != null) {
                sWatermarkCameraCallback.onThumbnailClick();
            }
        });
        btnTake.setOnTakeButtonClickListener(mode -> {
            if (mode == TakeButton.Mode.PICTURE) {
                // If the box is checked but the camera reports flash OFF, flash is set ON before
                // the shot; the modes are compared by name.
                if (cbFlash.isChecked() && cameraView.getFlash().name().equals(Flash.OFF.name())) {
                    cameraView.setFlash(Flash.ON);
                }
                // Controls stay disabled until the save completes or fails, or a camera error
                // re-enables them.
                setActionViewsEnable(false);
                cameraView.takePicture();
            } else if (mode == TakeButton.Mode.VIDEO) {
                // Audio is switched on at record time only below API 23 or when the permission is
                // granted; otherwise the audio setting is left unchanged.
                if (cameraView.getAudio() != Audio.ON) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                        cameraView.setAudio(Audio.ON);
                }
                // A tap is assumed to be the user's; the start branch below may set this back to
                // false for a time-limited recording.
                userTake = true;
                // A tap while recording stops it; progress and disabled controls last until
                // onVideoTaken.
                if (cameraView.isTakingVideo()) {
                    // During recording, flash was set to TORCH; here it goes back to ON if the box
                    // is checked.
                    if (cbFlash.isChecked()) {
                        cameraView.setFlash(Flash.ON);
                    }
                    llViewProgress.setVisibility(View.VISIBLE);
                    setActionViewsEnable(false);
                    cameraView.stopVideo();
                } else {
                    // The save directory is resolved only on first use.
                    if (storeDirectory == null) {
                        initStoreDirectory();
                    }
                    setActionViewsVisibility(false);
                    File videoFile = new File(storeDirectory, UUID.randomUUID().toString() + ".mp4");
                    // The duration is in seconds and becomes milliseconds: 30 gives 30000. A tap
                    // before the limit sets userTake to true again, so the dialog is skipped.
                    if (videoConfig != null && videoConfig.getRecordDuration() != 0) {
                        userTake = false;
                        cameraView.setVideoMaxDuration(videoConfig.getRecordDuration() * 1000);
                    }
                    cameraView.takeVideoSnapshot(videoFile);
                    countTimeView.startCountTime();
                    // With flash checked, the torch stays lit for the whole recording.
                    if (cbFlash.isChecked()) {
                        cameraView.setFlash(Flash.TORCH);
                    }
                }
            }
        });
        btnWatermarkSetting.setOnClickListener(v -> {
            if (sWatermarkCameraCallback != null) {
                sWatermarkCameraCallback.onWatermarkSettingClick();
            }
        });
        btnSync.setOnClickListener(v -> {
            if (sWatermarkCameraCallback != null) {
                sWatermarkCameraCallback.onSyncClick();
            }
        });
        tvSyncFail.setOnClickListener(v -> {
            if (sWatermarkCameraCallback != null) {
                sWatermarkCameraCallback.onSyncFailClick();
            }
        });
    }

    private void initStoreDirectory() {
        if (sCameraParams != null && !TextUtils.isEmpty(sCameraParams.getStoreDirectory())) {
            storeDirectory = new File(sCameraParams.getStoreDirectory().replace("file://", ""));
            if (storeDirectory.exists() && storeDirectory.isFile()) {
                storeDirectory.delete();
            }
            if (!storeDirectory.exists()) {
                storeDirectory.mkdirs();
            }
        }
        // A missing or uncreatable configured directory falls through to the app-specific
        // directories.
        if (storeDirectory == null || !storeDirectory.exists()) {
            storeDirectory = getExternalFilesDir(null);
        }
        if (storeDirectory == null || !storeDirectory.exists()) {
            storeDirectory = getFilesDir();
        }
    }

    /**
     * Each text view is shown only when its text is non-empty, and the whole row is hidden only
     * when both texts are empty.
     */
    private void realUpdateSyncState(SyncStateParams syncStateParams) {
        setSyncButtonIconPath(syncStateParams.getSyncButtonIconPath());
        if (!TextUtils.isEmpty(syncStateParams.getSyncStateText())) {
            tvSyncState.setVisibility(View.VISIBLE);
            tvSyncState.setText(syncStateParams.getSyncStateText());
        } else {
            tvSyncState.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(syncStateParams.getSyncFailText())) {
            tvSyncFail.setVisibility(View.VISIBLE);
            tvSyncFail.setText(syncStateParams.getSyncFailText());
        } else {
            tvSyncFail.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(syncStateParams.getSyncStateText()) && TextUtils.isEmpty(syncStateParams.getSyncFailText())) {
            syncStateLayout.setVisibility(View.GONE);
        } else {
            syncStateLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Glide shows the bundled icon on load error, so the button always has an image.
     */
    private void setSyncButtonIconPath(String syncButtonIconPath) {
        if (TextUtils.isEmpty(syncButtonIconPath)) {
            btnSync.setImageResource(R.drawable.icon_watermark_sync);
        } else {
            Glide.with(this)
                    .load(syncButtonIconPath)
                    .error(R.drawable.icon_watermark_sync)
                    .into(btnSync);
        }
    }

    /**
     * Non-null while a picture save is running: set in onSubscribe, cleared in onError and
     * onComplete, and disposed in onDestroy.
     */
    private Disposable storeDisposable;

    private void storePicture(byte[] data) {
        // With no bytes there is nothing to save, so only the controls are enabled again.
        if (data == null) {
            setActionViewsEnable(true);
            return;
        }

        if (storeDirectory == null) {
            initStoreDirectory();
        }

        // While an earlier save is still running, this picture is not saved.
        if (storeDisposable != null) {
            return;
        }

        // In landscape the container's width and height are swapped, so a 1080x1440 container
        // gives a 1440x1080 output.
        int outputWidth = cameraWatermarkContainer.isLandscape() ? cameraWatermarkContainer.getHeight() : cameraWatermarkContainer.getWidth();
        int outputHeight = cameraWatermarkContainer.isLandscape() ? cameraWatermarkContainer.getWidth() : cameraWatermarkContainer.getHeight();
        Observable.just(data)
                .map(bytes -> {
                    Timber.d("pictureSize: %s", cameraView.getPictureSize());
                    long t = System.currentTimeMillis();
                    Bitmap originBitmap = Glide.with(WatermarkCameraActivity.this)
                            .asBitmap()
                            .load(bytes)
                            .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .get();
                    // The smaller ratio gives the largest output-shaped box that fits the photo.
                    // For a 3024x4032 photo and a 1080x1920 output, the ratios are 2.8 and 2.1, so
                    // scale is 2.1 and the target is 2268x4032.
                    float scaleWidth = (originBitmap.getWidth() * 1f) / outputWidth;
                    float scaleHeight = (originBitmap.getHeight() * 1f) / outputHeight;
                    float scale = Math.min(scaleWidth, scaleHeight);
                    // RGB_565 has no alpha channel, and the photo layer needs none.
                    Bitmap watermarkBitmap = Bitmap.createBitmap((int) (outputWidth * scale), (int) (outputHeight * scale), Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(watermarkBitmap);
                    Timber.d("picture bitmap width: %s, height: %s", originBitmap.getWidth(), originBitmap.getHeight());
                    Timber.d("dst bitmap width: %s, height: %s", watermarkBitmap.getWidth(), watermarkBitmap.getHeight());
                    // Center-crop offsets, clamped at zero: the 3024-wide photo above gives left
                    // 378 and top 0, so the columns from 378 to 2646 are kept.
                    int left = Math.max(originBitmap.getWidth() - watermarkBitmap.getWidth(), 0) / 2;
                    int top = Math.max(originBitmap.getHeight() - watermarkBitmap.getHeight(), 0) / 2;
                    Rect srcRect = new Rect(left, top, originBitmap.getWidth() - left, originBitmap.getHeight() - top);
                    Rect dstRect = new Rect(0, 0, watermarkBitmap.getWidth(), watermarkBitmap.getHeight());
                    if (cameraView.getFacing() == Facing.FRONT) {
                        // Mirror the front camera picture horizontally
                        canvas.save();
                        Matrix matrix = new Matrix();
                        // Flips the canvas horizontally about its center; restore() removes the
                        // flip before the watermark is drawn, so the text is not mirrored.
                        matrix.postScale(-1, 1, (float) canvas.getWidth() / 2, (float) canvas.getHeight() / 2);
                        canvas.setMatrix(matrix);
                        canvas.drawBitmap(originBitmap, srcRect, dstRect, null);
                        canvas.restore();
                    } else {
                        canvas.drawBitmap(originBitmap, srcRect, dstRect, null);
                    }
                    // The decoded photo is recycled as soon as it has been copied, to free memory
                    // before the watermark bitmap is made.
                    originBitmap.recycle();

                    // A watermark is drawn only when the view has children.
                    if (watermarkView.getChildCount() > 0) {
                        // The watermark view is drawn at the photo's scale into an ARGB_8888
                        // bitmap, so its transparent parts stay transparent.
                        Bitmap bmp = Bitmap.createBitmap((int) (watermarkView.getWidth() * scale), (int) (watermarkView.getHeight() * scale), Bitmap.Config.ARGB_8888);
                        Canvas copyViewCanvas = new Canvas(bmp);
                        copyViewCanvas.scale(scale, scale);
                        watermarkView.draw(copyViewCanvas);
                        Matrix matrix = new Matrix();
                        float translationX = watermarkView.getTranslationX();
                        float translationY = watermarkView.getTranslationY();
                        // A view rotated 90 or 270 degrees about its center moves its corner by
                        // half of width minus height: a 600x200 view moves by 200.
                        float halfWidthHeightDifference = (watermarkView.getWidth() - watermarkView.getHeight()) / 2f;
                        // In orientation 0 with zero translation, these offsets put the
                        // watermark's bottom edge on the output's bottom edge.
                        float widthOffset = outputWidth - watermarkView.getWidth();
                        float heightOffset = outputHeight - watermarkView.getHeight();
                        // Place the watermark according to the container's rotation
                        switch (cameraWatermarkContainer.getOrientation()) {
                            case 0:
                                matrix.postTranslate(translationX * scale, (translationY + heightOffset) * scale);
                                break;
                            case 90:
                                matrix.postTranslate((-translationY - halfWidthHeightDifference) * scale, (translationX + halfWidthHeightDifference) * scale);
                                break;
                            case 180:
                                matrix.postTranslate((widthOffset - translationX) * scale, -translationY * scale);
                                break;
                            case 270:
                                matrix.postTranslate((widthOffset + translationY + halfWidthHeightDifference) * scale, (heightOffset - translationX - halfWidthHeightDifference) * scale);
                                break;
                        }
                        // The watermark is drawn over the cropped photo, then its bitmap is
                        // recycled.
                        canvas.drawBitmap(bmp, matrix, null);
                        bmp.recycle();
                    }
                    Timber.d("mem size: %s", Formatter.formatFileSize(this, watermarkBitmap.getByteCount()));
                    // A random UUID file name keeps captures from overwriting each other in the
                    // shared directory.
                    File pictureFile = new File(storeDirectory, UUID.randomUUID().toString() + ".jpg");
                    // try-with-resources closes the stream, and a write failure reaches onError.
                    try (FileOutputStream out = new FileOutputStream(pictureFile)) {
                        watermarkBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                    watermarkBitmap.recycle();
                    Timber.d("storePicture time: %s", (System.currentTimeMillis() - t));
                    return pictureFile;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs during subscribe(), so the save-running flag is set
                        // before storePicture returns.
                        storeDisposable = d;
                    }

                    @Override
                    public void onNext(File file) {
                        // Runs on the main thread because of observeOn, which setIvThumbnail needs
                        // since it changes views.
                        setIvThumbnail(file, true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // After a failure the flag is cleared and the controls are enabled again,
                        // so another picture can be taken.
                        storeDisposable = null;
                        setActionViewsEnable(true);
                    }

                    @Override
                    public void onComplete() {
                        // Clears the flag once the single result has been delivered, so the next
                        // picture can be saved.
                        storeDisposable = null;
                        setActionViewsEnable(true);
                    }
                });
    }

    private void setActionViewsEnable(boolean enable) {
        // Every view in actionViews is switched together, including the watermark container and
        // the take button.
        for (View actionView : actionViews) {
            actionView.setEnabled(enable);
        }
    }

    private void setActionViewsVisibility(boolean visible) {
        // Picture mode never hides controls; only video recording hides them, and the mode names
        // are compared.
        if (cameraView.getMode().name().equals(Mode.PICTURE.name())) {
            return;
        }

        for (View visibilityView : visibilityViews) {
            visibilityView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // The tip comes back only if it was meant to be visible at all.
        btMoreConfigTip.setVisibility(visibleBtMoreConfigTip && visible ? View.VISIBLE : View.GONE);
        cameraContainer.setEnabled(visible);
    }

    /**
     * A minimal indicator tab that just holds its label text, used for the picture and video tabs.
     */
    static class InitTab implements CameraIndicator.Tab {
        String text;

        InitTab(String text) {
            this.text = text;
        }

        @Override
        public String getText() {
            return text;
        }
    }
}
