/*
 * Glide transformation that redraws a loaded bitmap with corners rounded to a 4 dp radius.
 * transform ignores the requested output size and delegates to roundCrop. roundCrop paints the
 * source through a shader onto a bitmap of the same dimensions. updateDiskCacheKey feeds a fixed
 * ID into the digest, so Glide's disk cache keys results of this transformation apart from other
 * transformations.
 */
package com.zalrevio.watermarkcamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.security.MessageDigest;

public class GlideRoundTransform extends BitmapTransformation {
    private static final String ID = "com.zalrevio.watermarkcamera.util.GlideRoundTransform";
    
    /**
     * Encoded once from ID; these are the bytes updateDiskCacheKey writes.
     */
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);
    private final int radius;

    /**
     * Converts the radius from dp to pixels once, using the given context's display density.
     */
    public GlideRoundTransform(Context context) {
        radius = QMUIDisplayHelper.dp2px(context, 4);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        return roundCrop(pool, bitmap);
    }

    private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
        if (source == null) {
            return null;
        }

        // Takes a pooled bitmap of the same size when Glide has one, and allocates a new one only
        // when the pool returns null.
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.RGB_565);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.RGB_565);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // With CLAMP tiling, the shader maps each source pixel to the same coordinates. Filling
        // the round rect therefore copies the image and cuts its corners.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
