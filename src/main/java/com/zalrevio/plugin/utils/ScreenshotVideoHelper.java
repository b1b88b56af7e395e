/*
 * Takes a single screenshot through the media projection API, crops it to a region placed relative
 * to a view, and writes it as a JPEG. startCapture stores the request and asks the user for
 * capture consent; the host must forward the result to onActivityResult. That method mirrors the
 * screen into an ImageReader and polls it until a frame arrives. The first frame is converted,
 * cropped, saved and reported through the callback. Then the display, projection and reader are
 * released and the optional service intent passed in is stopped; destroy cancels a capture still
 * in progress.
 */
package com.zalrevio.plugin.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.CallbackWrapper;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

import timber.log.Timber;

public class ScreenshotVideoHelper {

    /**
     * View whose top edge on screen offsets the requested y coordinate.
     */
    private final View view;
    private final MediaProjectionManager mediaProjectionManager;
    private final CordovaInterface cordova;
    /**
     * State of the current capture. Only one capture is tracked at a time, and a new startCapture
     * overwrites these fields.
     */
    private Params params;
    private CallbackWrapper callback;
    private Disposable disposable;
    private VirtualDisplay virtualDisplay;
    private Intent serviceIntent;

    public ScreenshotVideoHelper(View view, CordovaInterface cordova) {
        this.view = view;
        this.cordova = cordova;
        mediaProjectionManager = (MediaProjectionManager) cordova.getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Request code 1001 routes the consent result back to onActivityResult, which ignores other
     * codes.
     */
    public void startCapture(CordovaPlugin cordovaPlugin, Params params, CallbackWrapper callback, Intent serviceIntent) {
        this.params = params;
        this.callback = callback;
        this.serviceIntent = serviceIntent;
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        cordova.startActivityForResult(cordovaPlugin, captureIntent, 1001);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            // Nothing happens without a prior startCapture, because params and callback are set
            // only there.
            if (params != null && callback != null && mediaProjectionManager != null) {
                MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
                // A refused consent yields no projection, so the error is reported and the service
                // stopped.
                if (mediaProjection == null) {
                    callback.defError("截图失败，getMediaProjection 为空");
                    if (serviceIntent != null) {
                        cordova.getActivity().stopService(serviceIntent);
                    }
                    return;
                }

                //这里设置了最大的宽高为整个屏幕的尺寸 也可以根据自己的尺寸设置
                final WindowManager windowManager = (WindowManager) cordova.getActivity().getSystemService(Context.WINDOW_SERVICE);
                final Point point = new Point();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                // Real size includes the system bars, so frames cover the whole physical screen.
                // The metrics' density sizes the virtual display and also scales the crop region.
                windowManager.getDefaultDisplay().getRealSize(point);
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                // Allowing two buffered images lets acquireLatestImage drop older frames.
                final ImageReader imageReader = ImageReader.newInstance(point.x,
                        point.y,
                        PixelFormat.RGBA_8888,
                        2);


                // Releases the virtual display whenever the projection stops, including a stop by
                // the system.
                mediaProjection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        virtualDisplay.release();
                    }
                }, null);
                virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture",
                        point.x, point.y, displayMetrics.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null);

                //延迟 获取Image   这里是第一帧 var 次序
                disposable = Observable.intervalRange(0, 60, 1000, 16, TimeUnit.MILLISECONDS)
                        // Without a frame in the 60 ticks (or on an error before one) the capture
                        // fails and is released as after a frame.
                        .doAfterTerminate(() -> {
                            // Runs only on completion or error. A successful frame disposes the
                            // stream, which skips this block, so the success path releases the
                            // same resources itself.
                            virtualDisplay.release();
                            mediaProjection.stop();
                            imageReader.close();
                            if (serviceIntent != null) {
                                cordova.getActivity().stopService(serviceIntent);
                            }
                        })
                        .subscribe(var -> {
                            // Ticks start after 1000 ms and repeat every 16 ms, 60 in all, so
                            // frames are polled for about 1000 + 59 × 16 = 1944 ms. A tick without
                            // a ready image just waits for the next one.
                            final Image image = imageReader.acquireLatestImage();
                            if (image == null) {
                                return;
                            }
                            // Stops further ticks so only this frame is processed.
                            disposable.dispose();
                            try {
                                int width = image.getWidth();
                                int height = image.getHeight();
                                final Image.Plane[] planes = image.getPlanes();
                                final ByteBuffer buffer = planes[0].getBuffer();
                                //每个像素的间距
                                int pixelStride = planes[0].getPixelStride();
                                //总的间距
                                int rowStride = planes[0].getRowStride();
                                // Rows can be padded past the visible pixels. For example, width
                                // 1080, pixelStride 4 and rowStride 4352 give a rowPadding of 32
                                // bytes, so the bitmap is made 1088 pixels wide to match the
                                // buffer, then cropped back to 1080.
                                int rowPadding = rowStride - pixelStride * width;
                                //创建Bitmap 用于保存截图
                                Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height,
                                        Bitmap.Config.ARGB_8888);
                                bitmap.copyPixelsFromBuffer(buffer);
                                image.close();
                                Bitmap screenShot = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                                int[] location = new int[2];
                                view.getLocationOnScreen(location);
                                // Params arrive in density-independent units and are scaled to
                                // pixels in place; y also gains the view's top edge. For example,
                                // density 3, view top 200, x 10, y 20, width 100 and height 50
                                // give x 30, y 260, width 300 and height 150. x is not shifted by
                                // the view's left edge.
                                params.x *= displayMetrics.density;
                                params.y = params.y * displayMetrics.density + location[1];
                                params.width *= displayMetrics.density;
                                params.height *= displayMetrics.density;
                                // A region running past the right or bottom edge is not clipped;
                                // it is replaced by the full width or height starting from 0.
                                if (params.x + params.width > screenShot.getWidth()) {
                                    params.x = 0;
                                    params.width = screenShot.getWidth();
                                }
                                if (params.y + params.height > screenShot.getHeight()) {
                                    params.y = 0;
                                    params.height = screenShot.getHeight();
                                }
                                Timber.d("params: %s", params.toString());
                                // Negative coordinates or a zero size make createBitmap throw, and
                                // the outer catch reports the error.
                                Bitmap wanted = Bitmap.createBitmap(screenShot, (int) params.x, (int) params.y, (int) params.width, (int) params.height);
                                FileOutputStream os = null;
                                try {
                                    File file = new File(params.path);
                                    // Any file already at the path is removed and the parent
                                    // folder created before writing. The JPEG is written at
                                    // quality 80, and its absolute path is returned.
                                    IOUtils.delFileOrFolder(file);
                                    IOUtils.createFolder(file.getParent());
                                    os = new FileOutputStream(file);
                                    wanted.compress(Bitmap.CompressFormat.JPEG, 80, os);
                                    callback.success(file.getAbsolutePath());
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    // Only a missing or unwritable path is caught here. Other
                                    // runtime failures reach the outer catch, while finally still
                                    // closes the stream and recycles the crop.
                                    callback.defError(e.getMessage());
                                } finally {
                                    IOUtils.closeQuietly(os);
                                    wanted.recycle();
                                }
                            } catch (RuntimeException e) {
                                // E.g. a crop region outside the frame: the capture fails and is
                                // released below.
                                e.printStackTrace();
                                callback.defError(e.getMessage());
                            }
                            // The display, the projection and the reader are released after the
                            // single frame, and the service is stopped once capture ends.
                            if (virtualDisplay != null) {
                                virtualDisplay.release();
                            }
                            mediaProjection.stop();
                            imageReader.close();
                            if (serviceIntent != null) {
                                cordova.getActivity().stopService(serviceIntent);
                            }
                        }, e -> callback.defError(e.getMessage()), () -> callback.defError("截图失败，未获取到画面"));
            }
        }
    }

    /**
     * Cancels a capture from outside: it releases the display and stops the polling, which skips
     * doAfterTerminate, then stops the service.
     */
    public void destroy() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (disposable != null) {
            disposable.dispose();
        }
        if (serviceIntent != null) {
            cordova.getActivity().stopService(serviceIntent);
        }
    }

    /**
     * Crop region and output path. The coordinates are read in density-independent units and
     * overwritten with pixel values during capture, and path is the JPEG destination.
     */
    public static class Params {
        public String path;
        public float x;
        public float y;
        public float width;
        public float height;

        @Override
        public String toString() {
            return "Params{" +
                    "path='" + path + '\'' +
                    ", x=" + x +
                    ", y=" + y +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }
}
