/*
 * Runs a full-screen camera screen that captures one photo, crops it to the preview's aspect ratio
 * and writes it as a JPEG in the cache directory. The photo is then either handed to an image
 * editor, when an edit config is supplied, or shown for the user to retake or submit. Submitting
 * copies the file to the caller's path and returns that path. Control runs from onCreate's setup,
 * through the take button and the camera's picture callback, into background processing whose
 * results come back on the main thread. Shared state links the steps: isLandscape from the
 * orientation callback feeds the crop, the flash toggle's tag feeds both flash modes, and the face
 * mask's tag keeps the original screen brightness.
 */
package com.zalrevio.library_medio.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalrevio.library_medio.R;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.size.Size;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.UUID;

import me.alnerix.imaging.EditConfig;
import me.alnerix.imaging.IMGEditIntent;

import timber.log.Timber;

public class TakePhotoActivity extends AppCompatActivity {

    /**
     * Destination path for the final image: the editor writes there, or saveImage copies the
     * cached file there.
     */
    public static final String EXTRA_PATH = "extra_path";

    /**
     * When true, the picture size selector takes the greatest size; when false or absent, it takes
     * the size nearest the preview view.
     */
    public static final String EXTRA_HIGH_QUALITY = "extra_high_quality";

    /**
     * When present, the captured file goes to the image editor instead of the in-place result
     * preview.
     */
    public static final String EXTRA_EDIT_CONFIG = "extra_edit_config";

    /**
     * Holds the subscriptions of both background jobs so onDestroy can dispose them and stop their
     * callbacks from touching views after the activity is gone.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    private FrameLayout topLayout;
    private FrameLayout flashToggle;
    private ImageView faceToggle;
    private CameraView cameraView;
    private ImageView cancelBtn;
    private ImageView takeBtn;
    private FrameLayout resultLayout;
    private ImageView resultIv;
    private TextView reTake;
    private TextView submit;
    private ProgressBar progressBar;
    private View faceMask;

    /**
     * Written by the orientation callback and read during cropping, where it swaps the target
     * width and height.
     */
    private boolean isLandscape;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws under a translucent status bar, which is why initView pushes the top
        // controls clear of a display cutout.
        QMUIStatusBarHelper.translucent(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_take_photo);
        // Views must be looked up first, because initCamera and initListener both use the fields
        // set here.
        initView();
        initCamera();
        initListener();
    }

    @Override
    protected void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    private void initView() {
        topLayout = findViewById(R.id.top_layout);
        flashToggle = findViewById(R.id.flash_toggle);
        faceToggle = findViewById(R.id.face_toggle);
        cameraView = findViewById(R.id.camera_view);
        cancelBtn = findViewById(R.id.cancel_btn);
        takeBtn = findViewById(R.id.take_btn);
        resultLayout = findViewById(R.id.result_layout);
        resultIv = findViewById(R.id.result_iv);
        reTake = findViewById(R.id.re_take);
        submit = findViewById(R.id.submit);
        progressBar = findViewById(R.id.progress_bar);
        faceMask = findViewById(R.id.face_mask);
        // DisplayCutout exists only from API 28, so older devices keep the layout's own margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Posted to the decor view because the root window insets are null until the view is
            // attached.
            getWindow().getDecorView().post(() -> {
                WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
                if (windowInsets != null) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        int screenWidth = QMUIDisplayHelper.getScreenWidth(this);
                        // top display cut
                        for (Rect rect : displayCutout.getBoundingRects()) {
                            // Only the first cutout touching the top edge is used. For a 1080 px
                            // wide screen, a cutout spanning 0–200 gives leftMargin 200, and one
                            // starting at 900 gives rightMargin 180. A cutout crossing the middle
                            // changes neither margin.
                            if (rect.top == 0) {
                                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topLayout.getLayoutParams();
                                if (rect.right < screenWidth / 2) {
                                    layoutParams.leftMargin = rect.right;
                                } else if (rect.left > screenWidth / 2) {
                                    layoutParams.rightMargin = screenWidth - rect.left;
                                }
                                topLayout.setLayoutParams(layoutParams);
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    private void initCamera() {
        // Verbose camera logging is switched on for every run.
        CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE);
        // Binding to the activity lifecycle lets the camera open and close with the activity.
        cameraView.setLifecycleOwner(this);
        // The selector always returns a single size, so the camera has exactly one picture size to
        // use.
        cameraView.setPictureSize(list -> {
            Size targetSize = null;
            if (!getIntent().getBooleanExtra(EXTRA_HIGH_QUALITY, false)) {
                int currentWidth = cameraView.getWidth();
                int currentHeight = cameraView.getHeight();
                int targetIndex = -1;
                int minTotal = Integer.MAX_VALUE;
                // An exact match with the view size wins at once. Otherwise the smallest sum of
                // width and height differences wins. For a 1080x1920 view, 1200x1600 scores
                // 120+320=440. On a tie the earlier index is kept, because the comparison is
                // strict.
                for (int i = 0; i < list.size(); i++) {
                    Size size = list.get(i);
                    if (size.getWidth() == currentWidth && size.getHeight() == currentHeight) {
                        targetSize = size;
                        break;
                    }
                    int total = Math.abs(size.getWidth() - currentWidth) + Math.abs(size.getHeight() - currentHeight);
                    if (minTotal > total) {
                        targetIndex = i;
                        minTotal = total;
                    }
                }
                // If the list is empty, targetIndex stays -1 and this get call throws.
                if (targetSize == null) {
                    targetSize = list.get(targetIndex);
                }
            } else {
                // Sorting by Size's natural ordering puts the greatest size last.
                Collections.sort(list);
                targetSize = list.get(list.size() - 1);
            }
            Timber.d(targetSize.toString());
            return Collections.singletonList(targetSize);
        });
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(@NonNull CameraException exception) {
                Timber.e(exception);
            }

            @Override
            public void onCameraOpened(@NonNull CameraOptions options) {
                Timber.d("onCameraOpened");
                // Flash is reapplied from the toggle's tag on every open, including reopens after
                // a retake, but only for the back camera. The front camera uses the screen flash
                // in lightFaceFlash instead.
                if (cameraView.getFacing() == Facing.BACK) {
                    cameraView.setFlash("true".equals(flashToggle.getTag())
                            ? Flash.ON : Flash.OFF);
                }
            }

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                // Closing the camera stops the preview while the picture is processed. Retake or
                // back reopens it.
                cameraView.close();
                TakePhotoActivity.this.onPictureTaken(result.getData());
                // Ends the screen flash; lightFaceFlash restores brightness after a 200 ms delay.
                lightFaceFlash(false);
            }

            @Override
            public void onOrientationChanged(int orientation) {
                Timber.d("orientation: %d", orientation);
                // 90 or 270 degrees means the device is held sideways.
                TakePhotoActivity.this.isLandscape = orientation == 90 || orientation == 270;
            }
        });
    }

    private void initListener() {
        flashToggle.setOnClickListener(v -> {
            // The checkbox state is mirrored into the container's tag as "true" or "false" so
            // other code can read it. Before the first tap the tag is null, which counts as off.
            CheckBox flashCheckBox = (CheckBox) flashToggle.getChildAt(0);
            flashCheckBox.toggle();
            v.setTag(String.valueOf(flashCheckBox.isChecked()));
            cameraView.setFlash(flashCheckBox.isChecked() ? Flash.ON : Flash.OFF);
        });
        faceToggle.setOnClickListener(v -> cameraView.toggleFacing());
        cancelBtn.setOnClickListener(v -> onBackPressed());
        takeBtn.setOnClickListener(v -> {
            // The screen flash starts before capture so the front camera's subject is already lit.
            lightFaceFlash(true);
            cameraView.takePicture();
        });
    }

    @Override
    public void onBackPressed() {
        // From the result preview, back returns to the live camera instead of leaving the
        // activity.
        if (resultLayout.getVisibility() == View.VISIBLE) {
            cameraView.open();
            resultLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the editor started in onNext, and its result data is passed through
        // unchanged. Any other outcome leaves this activity open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    private void onPictureTaken(byte[] data) {
        Observable.create((ObservableEmitter<File> emitter) -> {
            // The target size is the preview view's size, with width and height swapped in
            // landscape so the crop matches how the device was held.
            int dstWidth = isLandscape ? cameraView.getHeight() : cameraView.getWidth();
            int dstHeight = isLandscape ? cameraView.getWidth() : cameraView.getHeight();
            Timber.d("pictureSize: %s", cameraView.getPictureSize());
            long startTime = System.currentTimeMillis();
            try {
                // Glide decodes the JPEG bytes, and get blocks this io thread until the bitmap is
                // ready.
                Bitmap bitmap = Glide.with(TakePhotoActivity.this).asBitmap().load(data)
                        .submit().get();
                float wRatio = (float) bitmap.getWidth() / (float) dstWidth;
                float hRatio = (float) bitmap.getHeight() / (float) dstHeight;
                // Using the smaller ratio gives the largest region with the target aspect that
                // fits inside the bitmap. For a 3000x4000 bitmap and a 1080x1920 target, the
                // ratios are 2.78 and 2.08, giving a 2250x4000 crop.
                float maxScale = Math.min(wRatio, hRatio);
                Bitmap cropBitmap = Bitmap.createBitmap((int) (dstWidth * maxScale),
                        (int) (dstHeight * maxScale), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(cropBitmap);
                Timber.d("picture bitmap width: %s, height: %s",
                        bitmap.getWidth(), bitmap.getHeight());
                Timber.d("dst bitmap width: %s, height: %s",
                        cropBitmap.getWidth(), cropBitmap.getHeight());
                // The crop is centered. In the example, 375 px is trimmed from each side
                // horizontally and 0 vertically, so srcRect is (375,0)-(2625,4000). The max with 0
                // prevents a negative inset.
                int cropHSize = Math.max(bitmap.getWidth() - cropBitmap.getWidth(), 0) / 2;
                int cropVSize = Math.max(bitmap.getHeight() - cropBitmap.getHeight(), 0) / 2;
                Rect srcRect = new Rect(cropHSize, cropVSize, bitmap.getWidth() - cropHSize, bitmap.getHeight() - cropVSize);
                Rect dstRect = new Rect(0, 0, cropBitmap.getWidth(), cropBitmap.getHeight());
                if (cameraView.getFacing() == Facing.FRONT) {
                    // mirror front camera picture horizontally
                    canvas.save();
                    Matrix matrix = new Matrix();
                    // Scaling x by -1 around the canvas center flips the front camera image left
                    // to right.
                    matrix.postScale(-1, 1, (float) canvas.getWidth() / 2f,
                            (float) canvas.getHeight() / 2f);
                    canvas.setMatrix(matrix);
                    canvas.drawBitmap(bitmap, srcRect, dstRect, null);
                    canvas.restore();
                } else {
                    canvas.drawBitmap(bitmap, srcRect, dstRect, null);
                }
                // The full-size source is freed before compressing, so both large bitmaps are not
                // held longer than needed.
                bitmap.recycle();
                Timber.d("mem size: %s", Formatter.formatFileSize(TakePhotoActivity.this,
                        cropBitmap.getByteCount()));
                // A random UUID name keeps each capture from overwriting an earlier cache file.
                File imageFile = new File(getCacheDir(), UUID.randomUUID().toString());
                try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                    // Quality 100 is the highest JPEG quality.
                    cropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                }
                cropBitmap.recycle();
                Timber.d("storePicture time: %s", System.currentTimeMillis() - startTime);
                emitter.onNext(imageFile);
                emitter.onComplete();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs on the subscribing main thread, so the progress bar can
                        // be shown here. onComplete and onError hide it.
                        disposable.add(d);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(File file) {
                        String destPath = getIntent().getStringExtra(EXTRA_PATH);
                        EditConfig editConfig = getIntent().getParcelableExtra(EXTRA_EDIT_CONFIG);
                        // With a config, the editor writes the result to destPath and reports back
                        // through onActivityResult with request code 1.
                        if (editConfig != null) {
                            try {
                                Intent intent = new IMGEditIntent().srcPath(file.getAbsolutePath())
                                        .destPath(destPath)
                                        .editConfig(editConfig)
                                        .build(TakePhotoActivity.this);
                                // If the builder returns null, no editor starts and the camera
                                // stays closed on the progress-free screen.
                                if (intent != null) {
                                    startActivityForResult(intent, 1);
                                    overridePendingTransition(0, 0);
                                }
                            } catch (Exception e) {
                                Timber.e(e);
                            }
                        } else {
                            // The listeners are set again on each capture, so they always refer to
                            // the latest cached file.
                            resultLayout.setVisibility(View.VISIBLE);
                            Glide.with(TakePhotoActivity.this).load(file).into(resultIv);
                            reTake.setOnClickListener(v -> {
                                resultLayout.setVisibility(View.GONE);
                                resultIv.setImageBitmap(null);
                                cameraView.open();
                            });
                            submit.setOnClickListener(v -> {
                                saveImage(file.getAbsolutePath(), destPath);
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void saveImage(String from, String to) {
        Observable.create((ObservableEmitter<String> e) -> {
            // Copies the whole cached file through channels; FileOutputStream creates the
            // destination or truncates it. A failure here reaches onError instead of onNext.
            try (FileChannel inputChannel = new FileInputStream(from).getChannel();
                 FileChannel outputChannel = new FileOutputStream(to).getChannel()) {
                inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            }
            e.onNext(to);
            e.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                        progressBar.setVisibility(View.VISIBLE);
                        // Both buttons stay disabled while the copy runs, so it cannot be started
                        // twice or interrupted by a retake.
                        reTake.setEnabled(false);
                        submit.setEnabled(false);

                    }

                    @Override
                    public void onNext(String s) {
                        Intent data = new Intent();
                        // The caller receives the destination path under the "result" key.
                        data.putExtra("result", s);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        progressBar.setVisibility(View.GONE);
                        // Re-enabling after a failure lets the user retry the copy or retake the
                        // photo.
                        reTake.setEnabled(true);
                        submit.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void lightFaceFlash(boolean openFlag){
        // The screen flash runs only when flash is toggled on and the front camera is active;
        // otherwise this method does nothing.
        if("true".equals(flashToggle.getTag()) && cameraView.getFacing() == Facing.FRONT){
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // The original brightness is saved once and never cleared, so later calls keep
            // restoring to that first value.
            if(faceMask.getTag() == null){
                faceMask.setTag(attributes.screenBrightness);
            }
            if(openFlag){
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1f);
                // The mask fades in and the brightness rises over 100 ms.
                valueAnimator.setDuration(100);
                valueAnimator.addUpdateListener(animation -> {
                    float progress = (float) animation.getAnimatedValue();
                    faceMask.setAlpha(progress);
                    if (faceMask.getTag() != null) {
                        attributes.screenBrightness =
                                (float) faceMask.getTag() + (1 - (float) faceMask.getTag()) * progress;
                        getWindow().setAttributes(attributes);
                    }
                });
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The mask is made visible when the animation starts, so the fade from
                        // alpha 0 can be seen.
                        faceMask.setVisibility(View.VISIBLE);
                    }
                });
                valueAnimator.start();
            } else {
                // The brightness and mask are kept for 200 ms after capture, then the saved
                // brightness is restored and the mask hidden.
                faceMask.postDelayed(() -> {
                    if (faceMask.getTag() != null) {
                        attributes.screenBrightness = (float) faceMask.getTag();
                        getWindow().setAttributes(attributes);
                    }
                    faceMask.setVisibility(View.GONE);
                }, 200);
            }
        }
    }

}
