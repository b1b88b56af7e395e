/*
 * Rewrites an image file in place: it reads the EXIF orientation, decodes the pixels (optionally
 * downsampled), rotates them upright, and can recompress them or draw a text watermark band. It
 * then writes JPEG back to the same path and copies the earlier EXIF attributes onto the new file.
 * Orientation is read before saving because saveBitmap writes pixels only, and it is reset to
 * normal in memory so the copied tags do not rotate the already-rotated pixels again. execute and
 * correctOrientation share decodeFile, recycleBitmap, saveBitmap and syncExif; every intermediate
 * bitmap is recycled as soon as its successor exists.
 */
package com.zalrevio.library_photo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.library_photo.option.ImageProcessOption;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.core.util.ExifInterfaceCompat;

import timber.log.Timber;

public class ImageEditor {

    /**
     * One watermark row: the laid-out text, plus an optional icon and the rectangle it is drawn
     * into, relative to the row's top-left.
     */
    private static class Item {
        RectF dst;
        Bitmap bitmap;
        StaticLayout layout;
    }

    public static void execute(Context context, File file, ImageProcessOption option) {
        // If EXIF reading fails, orientation stays 0 and exifInterface stays null, and both are
        // still used further down.
        int orientation = 0;
        ExifInterface exifInterface = null;
        try {
            exifInterface = ExifInterfaceCompat.newInstance(file.getAbsolutePath());
            orientation = ExifInterfaceCompat.getExifOrientation(exifInterface);
            // 重置ExifInterface
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            Timber.d("src orientation = %s", orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap bitmap;
        Matrix matrix = new Matrix();
        if (option.isKeepOrigin()) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Two-step resize: a power-of-two sample size cuts memory during decoding, then the
            // matrix applies the exact remaining scale. calculateScale reads opts after decoding,
            // so it sees the sampled size: a 4000x3000 file with a 1080x1920 target decodes at
            // 2000x1500, then scales by 0.72 to 1440x1080.
            bitmap = decodeFile(file.getAbsolutePath(), opts, option.getWidth(), option.getHeight());
            float scale = calculateScale(opts, option.getWidth(), option.getHeight());
            matrix.postScale(scale, scale);
        }
        // The EXIF value is used directly as rotation degrees, applied after the scale.
        matrix.postRotate(orientation);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap = recycleBitmap(bitmap, newBitmap);

        // A ratio of 1 skips this round trip; otherwise it becomes the JPEG quality, e.g. 0.8
        // gives 80, and the pixels are replaced by the lossy result. The source can be recycled
        // before decoding because the bytes are already in baos.
        if (option.getRatio() != 1f) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (option.getRatio() * 100), baos);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
            // Decoded bitmaps are normally immutable; the mutable copy replaces it so the
            // watermark Canvas can draw on it.
            bitmap = recycleBitmap(bitmap, bitmap.copy(bitmap.getConfig(), true));
        }
        if (option.getWatermarkConfig() != null) {
            // Only copies when needed, e.g. when no recompression took place.
            if (!bitmap.isMutable()) {
                bitmap = bitmap.copy(bitmap.getConfig(), true);
            }
            Canvas canvas = new Canvas(bitmap);
            drawWatermark(context, canvas, option.getWatermarkConfig());
        }

        // saveBitmap recycles the bitmap, so nothing may use it after this call.
        saveBitmap(bitmap, file.getAbsolutePath());
        syncExif(exifInterface, file.getAbsolutePath());
    }

    /**
     * 根据指定的图像路径和大小来解码bitmap
     *
     * @param pathName  bitmap的路径
     * @param opts      设置项
     * @param reqWidth  图片宽度
     * @param reqHeight 图片高度
     * @return bitmap
     */
    private static Bitmap decodeFile(String pathName, BitmapFactory.Options opts, int reqWidth, int reqHeight) {
        // inJustDecodeBounds 为true将不为图像分配内存，inout* 参数将长和宽信息放置于options中
        opts.inJustDecodeBounds = true;
        // Bounds-only pass: fills opts.outWidth and opts.outHeight without allocating pixels.
        BitmapFactory.decodeFile(pathName, opts);
        Timber.d("src bitmap width = %s, height = %s", opts.outWidth, opts.outHeight);

        // inSampleSize 最好是2的次幂
        opts.inJustDecodeBounds = false;
        // Must follow the bounds pass, since the sample size is computed from its out* values.
        opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);

        Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
        Timber.d("dst bitmap width = %s, height = %s", opts.outWidth, opts.outHeight);
        return bitmap;
    }

    /**
     * calculate the inSampleSize.
     * 根据 options.outWidth 和 options.outHeight 以及reqWidth 和 reqHeight 确定
     *
     * @param options   options
     * @param reqWidth  required width
     * @param reqHeight required height
     * @return inSampleSize
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Short side is matched to the smaller target and long side to the larger, so portrait and
        // landscape inputs are treated the same. Example: 4000x3000 with target 1080x1920 gives
        // halves 1500 and 2000; at 1 both stay at or above the targets, so the size doubles to 2;
        // at 2, 750 < 1080 stops the loop, returning 2.
        int shortSide = Math.min(options.outWidth, options.outHeight);
        int longSide = Math.max(options.outWidth, options.outHeight);
        int minReq = Math.min(reqWidth, reqHeight);
        int maxReq = Math.max(reqWidth, reqHeight);

        int inSampleSize = 1;

        if (shortSide > minReq || longSide > maxReq) {
            int halfWidth = shortSide / 2;
            int halfHeight = longSide / 2;
            while ((halfWidth / inSampleSize) >= minReq &&
                    (halfHeight / inSampleSize) >= maxReq) {
                inSampleSize *= 2;
            }
        }
        Timber.d("inSampleSize = %s", inSampleSize);
        return inSampleSize;
    }

    private static float calculateScale(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int shortSide = Math.min(options.outWidth, options.outHeight);
        int longSide = Math.max(options.outWidth, options.outHeight);
        int minReq = Math.min(reqWidth, reqHeight);
        int maxReq = Math.max(reqWidth, reqHeight);

        float scale = 1.0f;

        if (shortSide > minReq || longSide > maxReq) {
            // Takes the tighter of the two side ratios so both sides fit within the target; images
            // already inside the target keep scale 1, never upscaled.
            scale = Math.min(minReq * 1.0f / shortSide, maxReq * 1.0f / longSide);
        }
        Timber.d("scale = %s", scale);
        return scale;
    }

    /**
     * Bitmap.createBitmap may return its source unchanged, so recycling only when the objects
     * differ avoids recycling the bitmap being returned.
     */
    private static Bitmap recycleBitmap(Bitmap oldBitmap, Bitmap newBitmap) {
        if (newBitmap != oldBitmap && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
        }
        return newBitmap;
    }

    private static void saveBitmap(Bitmap bitmap, String filepath) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filepath);
            // Always JPEG at quality 100, whatever the file's original format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fos);
            // Runs even when opening the file failed, so the caller's bitmap is always recycled
            // here.
            bitmap.recycle();
        }
    }

    private static void drawWatermark(Context context, Canvas canvas, ImageProcessOption.WatermarkConfig config) {
        List<ImageProcessOption.WatermarkConfig.TextColumn> columnList = config.getTextColumns();
        if (columnList == null) {
            return;
        }
        List<Item> itemList = new ArrayList<>();

        // Text size follows the ratio of image size to screen size: for a 1440x1080 landscape
        // canvas on a 1080x1920 screen with scaledDensity 3, max(1080/1080, 1440/1920) * 3 * 16
        // gives 48 px; portrait canvases use 14 instead of 16.
        DisplayMetrics metrics = QMUIDisplayHelper.getDisplayMetrics(context);
        float textSize;
        if (canvas.getWidth() > canvas.getHeight()) {
            textSize = Math.max(
                    canvas.getHeight() * 1f / metrics.widthPixels,
                    canvas.getWidth() * 1f / metrics.heightPixels) * metrics.scaledDensity * 16f;
        } else {
            textSize = Math.max(
                    canvas.getWidth() * 1f / metrics.widthPixels,
                    canvas.getHeight() * 1f / metrics.heightPixels) * metrics.scaledDensity * 14f;
        }
        Timber.d("textSize = %s", textSize);

        TextPaint paint = new TextPaint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);

        // 计算字体高度 就按最粗的计算
        Rect textBound = new Rect();
        paint.getTextBounds("图", 0, 1, textBound);
        float textHeight = textBound.height();
        Timber.d("textHeight = %s", textHeight);

        // Spacing is in units of the measured glyph height: with textHeight 40, rows are 16 apart,
        // left and right padding (indexes 0 and 2) are 36, and top and bottom padding (1 and 3)
        // are 28.
        float space = textHeight * 0.4f;
        float[] padding = new float[4];
        padding[0] = padding[2] = textHeight * 0.9f;
        padding[1] = padding[3] = textHeight * 0.7f;

        // config alignment
        Layout.Alignment alignment;
        switch (config.getTextAlignment()) {
            case right:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            case center:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            default:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
        }

        for (ImageProcessOption.WatermarkConfig.TextColumn column : columnList) {
            Item item = new Item();
            paint.setColor(Color.parseColor(column.getTextColor()));
            // A nine-character colour beginning with #00 has zero alpha, so no visible board is
            // drawn; bold text with a dark shadow keeps it readable on the photo. The paint is
            // shared, so once set, these stay on for later rows.
            if (config.getTextBackground().length() == 9 && config.getTextBackground().startsWith("#00")) {
                paint.setFakeBoldText(true);
                paint.setShadowLayer(4, 0, 2, Color.parseColor("#99000000"));
            }
            float width = canvas.getWidth() - padding[0] - padding[2];
            if (!TextUtils.isEmpty(column.getIconPath())) {
                File file = new File(column.getIconPath());
                if (file.exists() && file.isFile()) {
                    // 减小字体区域范围
                    width = width - textHeight - space;
                    try {
                        item.bitmap = BitmapFactory.decodeFile(file.getPath());
                        // The icon is a square with textHeight sides; its vertical position waits
                        // until the text layout height is known.
                        item.dst = new RectF(0, 0, textHeight, 0f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Text wraps to the canvas width minus horizontal padding, and minus the icon column
            // when an icon file exists.
            item.layout = new StaticLayout(column.getText(), paint, (int) width, alignment, 1f, 0f, false);

            // 如果有图标
            if (item.bitmap != null) {
                // Centers the icon vertically on the row's full text block, even when the text
                // wraps to several lines.
                float cy = item.layout.getHeight() / 2f;
                item.dst.top = cy - textHeight / 2f;
                item.dst.bottom = cy + textHeight / 2f;
            }
            itemList.add(item);
        }

        // 水印背景区域
        Rect textRect = new Rect();
        float width = canvas.getWidth();
        // Board height is both paddings, a space between each pair of rows, and every row's
        // height: two 50-px rows with textHeight 40 give 28 + 28 + 16 + 100 = 172.
        float boardHeight = padding[1] + padding[3] + (itemList.size() - 1) * space;
        for (Item item : itemList) {
            boardHeight += item.layout.getHeight();
        }
        textRect.left = 0;
        textRect.right = (int) width;

        switch (config.getBoardPosition()) {
            case top:
                // Starts 2 px above the image so the top edge is fully covered.
                textRect.top = -2;
                break;
            case center:
                textRect.top = (int) ((canvas.getHeight() - boardHeight) / 2);
                break;
            default:
                // 其中 2 是为了让高度能够覆盖整个高度
                textRect.top = (int) (canvas.getHeight() - boardHeight) + 2;
                break;
        }
        textRect.bottom = (int) (textRect.top + boardHeight);

        Paint backgroundPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.parseColor(config.getTextBackground()));
        canvas.drawRect(textRect, backgroundPaint);

        canvas.save();
        // Moves the origin to the padded top-left of the board; the outer save/restore pairs undo
        // this and the row offsets.
        canvas.translate(textRect.left + padding[0], textRect.top + padding[1]);
        canvas.save();

        Paint imgPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        float offsetY = 0f;
        for (Item item : itemList) {
            // Translations accumulate outside the per-row save, so each row moves down by the
            // previous row's height plus space.
            canvas.translate(0f, offsetY);
            canvas.save();

            if (item.bitmap != null) {
                canvas.drawBitmap(item.bitmap, null, item.dst, imgPaint);
                // The icon is recycled right after drawing; the Item is not used again.
                item.bitmap.recycle();
                // Text begins after the icon and one space, matching the width removed from its
                // layout.
                canvas.translate(item.dst.right + space, 0f);
            }

            item.layout.draw(canvas);
            canvas.restore();

            offsetY = item.layout.getHeight() + space;
        }
        canvas.restore();
        canvas.restore();
    }

    private static void syncExif(ExifInterface exifInterface, String filepath) {
        try {
            // Copies attributes from the EXIF read before the edit, with orientation already set
            // to normal, onto a fresh instance for the rewritten file.
            ExifInterfaceCompat.copyExif(exifInterface, ExifInterfaceCompat.newInstance(filepath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (wm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Real metrics include system bars, giving the full physical screen size as the
                // decode target.
                wm.getDefaultDisplay().getRealMetrics(outMetrics);
            } else {
                wm.getDefaultDisplay().getMetrics(outMetrics);
            }
        }
        Timber.d("outMetrics = %s", outMetrics.toString());
        return outMetrics;
    }

    public static void correctOrientation(Context context, String filepath) {
        int exifOrientation = 0;
        ExifInterface exifInterface = null;
        try {
            exifInterface = ExifInterfaceCompat.newInstance(filepath);
            exifOrientation = ExifInterfaceCompat.getExifOrientation(exifInterface);
            // 重置ExifInterface
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            Timber.d("src orientation = %s", exifOrientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DisplayMetrics metrics = getDisplayMetrics(context);
        int reqWidth = metrics.widthPixels;
        int reqHeight = metrics.heightPixels;
        Timber.d("reqWidth = %s, reqHeight = %s", reqWidth, reqHeight);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Downsamples by a power of two only, with the screen size as the target; unlike execute,
        // no exact scale is applied.
        Bitmap bitmap = decodeFile(filepath, opts, reqWidth, reqHeight);
        Matrix matrix = new Matrix();
        matrix.setRotate(exifOrientation);
        // Uses the sampled out* size from decodeFile, which matches the decoded bitmap, and
        // rotates by the EXIF degrees.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, opts.outWidth, opts.outHeight, matrix, true);
        bitmap = recycleBitmap(bitmap, newBitmap);
        saveBitmap(bitmap, filepath);
        syncExif(exifInterface, filepath);
    }

}
