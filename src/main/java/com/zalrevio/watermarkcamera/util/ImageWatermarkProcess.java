/*
 * Loads a photo, optionally scales it down, and optionally re-encodes it at a lower JPEG quality.
 * When a watermark is configured, it draws a WatermarkView rendering onto the bottom of the photo.
 * The result is saved as JPEG to the target path, or over the source. process blocks its calling
 * thread: the view is configured on the UI thread, its completion callback passes drawing and
 * saving to the executor, and a CountDownLatch released when that task ends lets process return.
 * Outcomes are reported through OnResultCallback.
 */
package com.zalrevio.watermarkcamera.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.zalrevio.watermarkcamera.bean.ImageProcessParams;
import com.zalrevio.watermarkcamera.bean.WatermarkConfig;
import com.zalrevio.watermarkcamera.view.WatermarkView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import timber.log.Timber;

public class ImageWatermarkProcess {

    /**
     * Both paths may be plain paths or "file" URIs. Call this off the UI thread when a watermark
     * is set, because the call then waits for work posted with runOnUiThread.
     */
    public static void process(Activity activity, String rawPath, String rawTargetPath, ImageProcessParams params, ExecutorService executor, OnResultCallback callback) {
        String path = CommonUtils.parsePath(rawPath);
        String targetPath = CommonUtils.parsePath(rawTargetPath);

        // checkParams has already called onError, so returning here adds no further callback.
        if(checkParams(params, callback, path, targetPath)) return;

        BitmapFactory.Options options = new BitmapFactory.Options();

        Matrix matrix = null;
        if (!params.isKeepOrigin()) {
            matrix = new Matrix();
            options.inJustDecodeBounds = true;
            options.inSampleSize = calculateInSampleSize(options, params.getWidth(), params.getHeight());
            // This bounds-only decode fills outWidth and outHeight. calculateScale uses them to
            // get the uniform factor applied after the full decode.
            BitmapFactory.decodeFile(path, options);

            float scale = calculateScale(options, params.getWidth(), params.getHeight());
            matrix.postScale(scale, scale);
        }

        // Must be cleared first; otherwise the next decode would return no pixels.
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        // Applies the scale held in matrix, with filtering, producing a new resized bitmap.
        if (!params.isKeepOrigin()) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        // Re-encodes at quality ratio*100 (for example, 0.8 gives 80) and decodes the bytes back.
        // Later steps therefore work on the lossy version, even though the final save uses quality
        // 100.
        if (params.getRatio() != 1) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (params.getRatio() * 100), os);
            bitmap = BitmapFactory.decodeByteArray(os.toByteArray(), 0, os.size());
        }

        // With no watermark or a zero size, the photo is saved directly. A target that is empty or
        // "null" means the source file is overwritten.
        if (params.getWatermarkConfig() == null || params.getWatermarkConfig().getSize() == 0) {
            saveBitmap(bitmap, !TextUtils.isEmpty(targetPath) && !targetPath.equals("null") ? targetPath : path, callback);
            return;
        }

        CountDownLatch latch = new CountDownLatch(1);

        // The output keeps these dimensions; the watermark is drawn inside them.
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        WatermarkConfig watermarkConfig = params.getWatermarkConfig();
        // A parent sized to the photo, holding the watermark view while it is configured.
        FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        WatermarkView watermarkView = new WatermarkView(activity);
        frameLayout.addView(watermarkView);
        Bitmap finalBitmap = bitmap;
        watermarkView.setWatermarkConfigCallback(new WatermarkView.WatermarkConfigCallback() {
            @Override
            public void onComplete() {
                // Drawing and saving run on the executor, so the UI thread is not held by
                // compression or file I/O.
                executor.execute(() -> {
                    // The latch is released however the task ends, so a failure is answered and
                    // does not leave the caller's thread waiting.
                    try {
                        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(newBitmap);
                        canvas.drawBitmap(finalBitmap, 0f, 0f, null);
                        // The source is recycled once it has been copied onto newBitmap, which is
                        // saved instead.
                        finalBitmap.recycle();

                        // Renders the watermark at a fraction of the photo width; for example,
                        // 1000 px and size 0.5 give 500 px, with the height taken from the view's
                        // content.
                        Bitmap watermarkBitmap = convertViewToBitmap((int) (width * watermarkConfig.getSize()), watermarkView);

                        // After convertViewToBitmap lays the view out, its height equals the
                        // watermark bitmap's height, so y places the watermark flush with the
                        // bottom edge.
                        int y = height - watermarkView.getHeight();
                        // If the watermark is taller than the photo, it is resized to the photo
                        // height and drawn from the top. For example, a 1000x800 photo with a 1200
                        // px tall watermark gives a target of (int)(1000*800/1200) = 666 wide by
                        // 800 high.
                        if (watermarkBitmap.getHeight() > height) {
                            watermarkBitmap = scaleImgMax(watermarkBitmap, (int)((double)width * ((float) height / watermarkBitmap.getHeight())), height);
                            y = 0;
                        }

                        canvas.drawBitmap(watermarkBitmap, 0f, y, null);
                        watermarkBitmap.recycle();

                        saveBitmap(newBitmap, TextUtils.isEmpty(targetPath) || targetPath.equals("null") ? path : targetPath, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(ErrorCode.DEF_ERROR_CODE, e.getMessage());
                    } finally {
                        latch.countDown();
                    }
                });
            }
        });


        // Sets the density before the config, from the watermark width and photo height compared
        // with the screen.
        watermarkView.setScaledDensity(getScaledDensity(activity, (int)(width * watermarkConfig.getSize()), height));
        activity.runOnUiThread(() -> watermarkView.setWatermarkConfig(watermarkConfig));

        // 等待水印绘制并保存完成
        try {
            // Returns only after the executor task's finally block runs. An interrupt stops the
            // wait and restores the thread's interrupt flag.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns true after reporting the first failed check. The order is: path present, file
     * exists, decodable image, params present, target directory created. A null target skips the
     * directory step.
     */
    private static boolean checkParams(ImageProcessParams params, OnResultCallback callback, String path, String targetPath) {
        if (CommonUtils.isEmpty(path)) {
            callback.onError(ErrorCode.PARAMS_ERROR_CODE, "path不能为空");
            return true;
        }

        if (!CommonUtils.isValidPath(path)) {
            callback.onError(ErrorCode.PARAMS_ERROR_CODE, "图片不存在");
            return true;
        }

        if (!CommonUtils.isImage(path)) {
            callback.onError(ErrorCode.PARAMS_ERROR_CODE, "非图片文件");
            return true;
        }

        if (params == null) {
            callback.onError(ErrorCode.PARAMS_ERROR_CODE, "参数配置不能为空");
            return true;
        }

        if (targetPath != null) {
            File targetDirFile = new File(targetPath).getParentFile();
            if (targetDirFile != null && !targetDirFile.exists()) {
                if (!targetDirFile.mkdirs()) {
                    callback.onError(ErrorCode.PARAMS_ERROR_CODE, "目标目录创建失败");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares short side with short request and long side with long request, so orientation does
     * not matter. The scale never exceeds 1. For example, 4000x3000 with a 1920x1080 request gives
     * min(1080/3000, 1920/4000) = 0.36, which is 1440x1080.
     */
    private static float calculateScale(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = Math.min(options.outWidth, options.outHeight);
        int height = Math.max(options.outWidth, options.outHeight);
        int minReq = Math.min(reqWidth, reqHeight);
        int maxReq = Math.max(reqWidth, reqHeight);

        float scale = 1;
        if (width > minReq || height > maxReq) {
            scale = Math.min(minReq * 1.f / width, maxReq * 1.f / height);
        }

        Timber.d("scale = %s", scale);

        return scale;
    }

    /**
     * Halves both sides, then doubles the sample size while the halved sides still meet both
     * requests. For example, 4000x3000 against 1920x1080 gives sides of 1500 and 2000, then 2,
     * because 750 < 1080.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = Math.min(options.outWidth, options.outHeight);
        int height = Math.max(options.outWidth, options.outHeight);
        int minReq = Math.min(reqWidth, reqHeight);
        int maxReq = Math.max(reqWidth, reqHeight);

        int inSampleSize = 1;
        if (width > minReq || height > maxReq) {
            width = width / 2;
            height = height / 2;
            while (width / inSampleSize >= minReq && height / inSampleSize >= maxReq) {
                inSampleSize *= 2;
            }
        }

        Timber.d("inSampleSize = %s", inSampleSize);

        return inSampleSize;
    }

    /**
     * Scales each axis on its own to exactly newWidth by newHeight, so aspect ratio holds only if
     * the caller's sizes keep it.
     */
    public static Bitmap scaleImgMax(Bitmap bgimage, int newWidth, int newHeight) {
        int width = bgimage.getWidth();
        int height = bgimage.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale((float)newWidth / width, (float)newHeight / height);

        return Bitmap.createBitmap(bgimage, 0, 0, width, height, matrix, true);
    }

    /**
     * Pairs the output's short side with the screen width and its long side with the screen
     * height, and returns the larger ratio. For example, 1080x1440 on a 1080x2340 screen gives
     * max(1.0, 0.615) = 1.0.
     */
    private static float getScaledDensity(Context context, int width, int height) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        if (width > height) {
            return Math.max(height * 1.0f / displayMetrics.widthPixels, width * 1.0f / displayMetrics.heightPixels);
        } else {
            return Math.max(width * 1.0f / displayMetrics.widthPixels, height * 1.0f / displayMetrics.heightPixels);
        }
    }

    /**
     * Writes at full JPEG quality. The bitmap is recycled whether the write succeeds or fails, so
     * callers must not use it afterwards.
     */
    private static void saveBitmap(Bitmap bitmap, String outPath, OnResultCallback callback) {
        try(FileOutputStream out = new FileOutputStream(outPath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            callback.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(ErrorCode.DEF_ERROR_CODE, e.getMessage());
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Measures at exactly the given width, with an unspecified height so the view sizes itself to
     * its content. It is then laid out at the origin and drawn into a new ARGB bitmap of that
     * size.
     */
    public static Bitmap convertViewToBitmap(int width, View view){
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Receives the outcome of process: onSuccess after a saved file, or onError with an ErrorCode
     * value and a message.
     */
    public interface OnResultCallback {

        void onSuccess();

        void onError(int code, String message);

    }

}
