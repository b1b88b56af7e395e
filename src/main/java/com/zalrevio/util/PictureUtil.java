/*
 * Loads, scales, rotates, compresses and Base64-encodes images on Android. The path-based encoders
 * read EXIF orientation with readPictureDegree, decode a subsampled bitmap through getImage and
 * getZoomImage, rotate it with rotateBitmap, lower JPEG quality in compressStream until a kilobyte
 * target is met, then Base64-encode the bytes. getZoomImage relies on setBitmapOption, which runs
 * a bounds-only decode to pick inSampleSize before the real decode. rotateBitmap and
 * getBytesByBitmap recycle the bitmap they are given, so callers must not use it afterwards. The
 * class holds no mutable state; all members are static.
 */
package com.zalrevio.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.opengl.GLES10;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * 图片工具类
 * 
 */
public class PictureUtil
{

    /**
     * Output holder passed to bitmapToStringReturnProperty, which fills width and height from the
     * encoded image; both stay 0 when the path is empty or decoding fails.
     */
    public static class Base64ImageProperty
    {
        public int width = 0;

        public int height = 0;

        public Base64ImageProperty()
        {
            super();
        }
    }

    private static final String TAG = "PictureUtil";

    public static final int DEFAULT_ROUND_CORNER_SIZE = 8;

    /**
     * 旋转Bitmap
     * 
     * @param bitmap
     *        原bitmap
     * @param rotate
     *        旋转角度
     * @return
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotate)
    {

        // With rotate 0 or a null bitmap the input is returned untouched and nothing is recycled.
        Bitmap showBitmap = bitmap;
        if (rotate != 0 && null != bitmap)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            // Cleared first so that if createBitmap throws, null is returned; the input is then
            // not recycled, because recycle runs only after the copy succeeds.
            showBitmap = null;
            try
            {
                showBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                    true);

                if (null != bitmap)
                {
                    // The rotated copy replaces the input, so the caller's original reference is
                    // recycled and must not be drawn or reused.
                    bitmap.recycle();
                }
            }
            catch (Exception e)
            {

            }
        }

        return showBitmap;
    }

    /**
     * 获取Base64格式
     * 
     * @param path
     * @return
     */
    public static String bitmapToString(String path, int destSize)
    {

        if (TextUtils.isEmpty(path))
        {
            return null;
        }

        // Orientation is read from the file's EXIF data before decoding, since the decoded bitmap
        // carries no orientation metadata.
        int angle = readPictureDegree(path);

        // getImage subsamples toward the screen size held in DensityUtils, and only then is the
        // smaller bitmap rotated.
        Bitmap bitmap = rotateBitmap(getImage(path), angle);

        StringBuilder sbuilder = new StringBuilder();

        if (bitmap != null)
        {
            // destSize is a target in kilobytes; compressStream lowers JPEG quality until the
            // output fits it or quality runs out.
            ByteArrayOutputStream bStream = compressStream(bitmap, destSize);

            // NO_WRAP yields one line with no line breaks.
            sbuilder.append(Base64.encodeToString(bStream.toByteArray(), Base64.NO_WRAP));
        }
        if (bitmap != null)
        {
            bitmap.recycle();
        }
        // Returns an empty string when decoding fails, but null only when the path is empty.
        return sbuilder.toString();

    }

    /**
     * 获取Base64格式 ，并返回图片属性
     * 
     * @param path
     * @param destSize
     * @param property
     * @return
     */
    public static String bitmapToStringReturnProperty(String path, int destSize, Base64ImageProperty property)
    {

        if (TextUtils.isEmpty(path))
        {
            return null;
        }

        int angle = readPictureDegree(path);

        Bitmap bitmap = rotateBitmap(getImage(path), angle);

        StringBuilder sbuilder = new StringBuilder();
        ByteArrayOutputStream bStream = null;
        if (bitmap != null)
        {
            bStream = compressStream(bitmap, destSize);
            sbuilder.append(Base64.encodeToString(bStream.toByteArray(), Base64.NO_WRAP));
        }
        if (bitmap != null)
        {
            bitmap.recycle();
        }
        //获取图片宽高
        if (null != property && null != bStream)
        {
            // The compressed JPEG bytes are decoded again so that the reported size matches the
            // encoded data, not the rotated bitmap.
            Bitmap bb = getImage(bStream);
            if (null != bb)
            {
                property.width = bb.getWidth();
                property.height = bb.getHeight();
                // Negative dimensions are clamped to 0 so callers never see a negative size.
                if (property.width < 0)
                {
                    property.width = 0;
                }
                if (property.height < 0)
                {
                    property.height = 0;
                }
                bb.recycle();
            }

        }
        return sbuilder.toString();

    }

    public static Bitmap getImage(ByteArrayOutputStream os)
    {

        // Decodes the whole stream contents; returns null if the bytes are not a decodable image.
        ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
        return BitmapFactory.decodeStream(is, null, null);
    }

    public static String bitmapToString(String path, int destWidth, int destHeight)
    {

        if (TextUtils.isEmpty(path))
        {
            return null;
        }

        int angle = readPictureDegree(path);
        // Subsamples toward destWidth by destHeight instead of the screen size used by the
        // two-argument overload.
        Bitmap bitmap = rotateBitmap(getImage(path, destWidth, destHeight), angle);
        StringBuilder sbuilder = new StringBuilder();

        if (bitmap != null)
        {
            // The size target here is fixed at 200 KB regardless of the requested dimensions.
            ByteArrayOutputStream bStream = compressStream(bitmap, 200);

            sbuilder.append(Base64.encodeToString(bStream.toByteArray(), Base64.NO_WRAP));
        }
        if (bitmap != null)
        {
            bitmap.recycle();
        }
        return sbuilder.toString();
    }

    /**
     * bitmap转字符串
     * 
     * @param bitmap
     * @return
     */
    public static String bitmapToString(Bitmap bitmap, int destSize)
    {

        StringBuilder sbuilder = new StringBuilder();

        if (bitmap != null)
        {
            ByteArrayOutputStream bStream = compressStream(bitmap, destSize);

            // Base64.DEFAULT inserts line breaks, unlike the NO_WRAP output of the path variants;
            // the input bitmap is not recycled here.
            sbuilder.append(Base64.encodeToString(bStream.toByteArray(), Base64.DEFAULT));
        }
        return sbuilder.toString();
    }

    /**
     * Builds decode options for a raw resource by reading its dimensions first, then choosing
     * inSampleSize from the average of the integer width and height ratios.
     */
    private static BitmapFactory.Options setBitmapOption(Context context, int drawableId, int destWidth,
            int destHeight)
    {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        InputStream is = null;
        try
        {
            is = context.getResources().openRawResource(drawableId);

            if (is != null)
            {
                // With inJustDecodeBounds set, this decode allocates no pixels and only fills
                // outWidth and outHeight.
                BitmapFactory.decodeStream(is, null, opt);
                int origWidth = opt.outWidth;
                int origHeight = opt.outHeight;
                LogUtil.i(TAG, "原始信息  "
                        + StringUtils.formatKeyValue("origWidth", String.valueOf(origWidth))
                        + StringUtils.formatKeyValue("origHeight", String.valueOf(origHeight)));
                LogUtil.i(TAG, "目标信息  "
                        + StringUtils.formatKeyValue("outWidth", String.valueOf(destWidth))
                        + StringUtils.formatKeyValue("outHeight", String.valueOf(destHeight)));
                opt.inDither = false; // Disable Dithering mode
                // RGB_565 stores 2 bytes per pixel, half of ARGB_8888, and drops alpha.
                opt.inPreferredConfig = Bitmap.Config.RGB_565; // Decode as RGB_565
                opt.inSampleSize = 1;

                // The zero checks keep the integer divisions below from dividing by zero;
                // otherwise inSampleSize stays 1.
                if (origWidth != 0 && origHeight != 0 && destWidth != 0 && destHeight != 0)
                {
                    int widthRatio = origWidth / destWidth;
                    int heightRatio = origHeight / destHeight;
                    // Example: a 4000x3000 resource with a 1000x1000 target gives ratios 4 and 3,
                    // averaged by integer division to 3.
                    int realRatio = (widthRatio + heightRatio) / 2;
                    if (realRatio < 1)
                    {
                        realRatio = 1;
                    }
                    opt.inSampleSize = realRatio;
                }
                LogUtil.i(TAG, StringUtils.formatKeyValue("inSampleSize", String.valueOf(opt.inSampleSize)));

                // Turned off so the same options object decodes real pixels in the caller.
                opt.inJustDecodeBounds = false;
            }
        }
        catch (Exception e)
        {
            LogUtil.i(TAG, e);
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    LogUtil.i(TAG, e);
                }
            }
        }

        // If opening or reading the resource throws, the options come back still in bounds-only
        // mode with inSampleSize unchanged.
        return opt;
    }

    /**
     * 获取缩放图片
     * 
     * @param context
     * @param drawableId
     *        资源ID
     * @param destWidth
     *        宽度
     * @param destHeight
     *        高度
     * @return
     */
    public static Bitmap getZoomImage(Context context, int drawableId, int destWidth, int destHeight)
    {

        // The resource is opened a second time because the first stream was consumed and closed
        // during the bounds pass.
        Bitmap bitmap = null;
        try
        {
            BitmapFactory.Options opt = setBitmapOption(context, drawableId, destWidth, destHeight);
            try (InputStream is = context.getResources().openRawResource(drawableId)) {
                bitmap = BitmapFactory.decodeStream(is, null, opt);
            }
        }
        catch (Exception e)
        {
            LogUtil.i(TAG, e);
        }
        return bitmap;
    }

    /**
     * 设置缩放的BitmapOptionFactory
     * 
     * @param fileSrc
     *        文件名(绝对路径)
     * @param destWidth
     *        目标宽度
     * @param destHeight
     *        目标高度
     * @return
     */
    private static BitmapFactory.Options setBitmapOption(String fileSrc, int destWidth, int destHeight)
    {

        // Unlike the resource overload, this picks the larger of the two ratios, so the result
        // fits inside the target box.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        // Decodes only the header of the file at fileSrc; the ratio checks below apply to whatever
        // dimensions this reports.
        BitmapFactory.decodeFile(fileSrc, opt);
        int origWidth = opt.outWidth;
        int origHeight = opt.outHeight;

        opt.inDither = false; // Disable Dithering mode
        opt.inPreferredConfig = Bitmap.Config.RGB_565; // Decode as RGB_565
        LogUtil.i(TAG, "原始信息  "
                + StringUtils.formatKeyValue("origWidth", String.valueOf(origWidth))
                + StringUtils.formatKeyValue("origHeight", String.valueOf(origHeight)));
        LogUtil.i(TAG, "目标信息  "
                + StringUtils.formatKeyValue("outWidth", String.valueOf(destWidth))
                + StringUtils.formatKeyValue("outHeight", String.valueOf(destHeight)));
        opt.inSampleSize = 1;

        // Example: a 2500x1000 file with a 1000x1000 target gives ratios 2.5 and 1.0; 2.5 + 0.5
        // truncates to 3.
        if (origWidth != 0 && origHeight != 0 && destWidth != 0 && destHeight != 0)
        {
            float widthRatio = (float) origWidth / destWidth;
            float heightRatio = (float) origHeight / destHeight;

            // the larger of the two ratios, rounded to the nearest integer
            int realRatio = (int) (Math.max(widthRatio, heightRatio) + 0.5F);
            // Ratios below 0.5 truncate to 0, so this floor keeps inSampleSize at least 1.
            if (realRatio < 1)
            {
                realRatio = 1;
            }
            opt.inSampleSize = realRatio;
        }
        LogUtil.i(TAG, StringUtils.formatKeyValue("inSampleSize", String.valueOf(opt.inSampleSize)));

        opt.inJustDecodeBounds = false;
        return opt;
    }

    /**
     * 获取缩放图片
     * 
     * @param fileSrc
     * @param destWidth
     * @param destHeight
     * @return
     */
    public static Bitmap getZoomImage(String fileSrc, int destWidth, int destHeight)
    {

        // The file is opened before the options are built, but setBitmapOption reads the path
        // independently, so this buffered stream is still at its start for the full decode.
        Bitmap bitmap = null;
        FileInputStream fis = null;
        BufferedInputStream bs = null;
        try
        {
            fis = new FileInputStream(fileSrc);
            bs = new BufferedInputStream(fis);
            BitmapFactory.Options opt = setBitmapOption(fileSrc, destWidth, destHeight);
            bitmap = BitmapFactory.decodeStream(bs, null, opt);
        }
        catch (Exception e)
        {
            LogUtil.i(TAG, e);
        }
        finally
        {
            // Both streams are closed inside one try, so an exception closing the buffered stream
            // skips closing the file stream.
            try
            {
                if (bs != null)
                {
                    bs.close();
                }
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (Exception e)
            {
                LogUtil.i(TAG, e);
            }
        }
        return bitmap;
    }

    /**
     * 根据个矩阵获取缩放后的Bitmap
     * 
     * @param sourceBitmap
     * @param scaleXRate
     * @param scaleYRate
     * @return
     */
    public static Bitmap getZoomImageByMatrix(Bitmap sourceBitmap, float scaleXRate, float scaleYRate)
    {
        // Returns null for a null source or any non-positive scale; example: a 200x100 bitmap with
        // rates 0.5 and 2 becomes 100x200.
        Bitmap targetBitmap = null;
        Matrix matrix = new Matrix();
        if (null != sourceBitmap && scaleXRate > 0 && scaleYRate > 0)
        {
            matrix.postScale(scaleXRate, scaleYRate);//长和宽放大缩小的比例
            targetBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), matrix, true);
            LogUtil.i(TAG, "scaleWidth:" + targetBitmap.getWidth() + "  scaleHeight:"
                    + targetBitmap.getHeight());
        }
        return targetBitmap;
    }

    /**
     * Compresses to JPEG and keeps re-encoding at lower quality until the byte count divided by
     * maxSize is at most 1024, meaning roughly maxSize KB; maxSize 0 throws ArithmeticException
     * from the integer division.
     */
    private static ByteArrayOutputStream compressStream(Bitmap image, int maxSize)
    {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The first encode uses quality 80 while options starts at 100, so the loop's first retry
        // uses 90 and then steps down 90, 80, and so on to 0.
        image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        int options = 100;
        LogUtil.i(TAG, StringUtils.formatKeyValue("原始图片大小(K)", "" + baos.toByteArray().length / 1024));
        LogUtil.i(TAG, StringUtils.formatKeyValue("目标大小(K)", "" + maxSize));
        // Example: with maxSize 200 the loop continues while the output is 205000 bytes or more,
        // since 205000 / 200 is 1025.
        while ((baos.toByteArray().length / maxSize) > 1024)
        {
            options -= 10;
            if (options < 0)
            {
                // Stops once quality would go below 0, leaving the last encode at quality 0 even
                // if it is still over the target.
                break;
            }
            // Reset discards the previous attempt so each pass measures only the new encode.
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        LogUtil.i(TAG, StringUtils.formatKeyValue("最终大小(K)", "" + baos.toByteArray().length / 1024));
        LogUtil.i(TAG, StringUtils.formatKeyValue("options", "" + options));
        return baos;

    }

    /**
     * 按照大小压缩图片
     * 
     * @param image
     * @param maxSize
     *        压缩大小
     * @return
     */
    public static Bitmap compressBitmap(Bitmap image, int maxSize)
    {

        // Round-trips the bitmap through JPEG compression and decodes the result; any exception
        // yields null, and the input bitmap is not recycled.
        Bitmap bitmap = null;

        try
        {
            ByteArrayOutputStream os = compressStream(image, maxSize);
            ByteArrayInputStream isBm = new ByteArrayInputStream(os.toByteArray());
            bitmap = BitmapFactory.decodeStream(isBm, null, null);
        }
        catch (Exception e)
        {

        }
        return bitmap;

    }

    /**
     * 按照设备屏幕大小获取本地图片
     * 
     * @param fileSrc
     * @return
     */
    public static Bitmap getImage(String fileSrc)
    {

        // Subsamples toward the screen dimensions stored in DensityUtils.
        return getZoomImage(fileSrc, DensityUtils.screenWidth, DensityUtils.screenHeight);

    }

    /**
     * 获取缩放图片
     * 
     * @param fileSrc
     * @param destWidth
     * @param destHeight
     * @return
     */
    public static Bitmap getImage(String fileSrc, int destWidth, int destHeight)
    {
        return getZoomImage(fileSrc, destWidth, destHeight);

    }

    /**
     * 将Bitmap压缩为JPEG数据
     * 
     * @param bitmap
     * @param quality
     *        JPEG压缩质量
     * @return 返回转化的图片数据的字节集合
     */
    public static byte[] getBytesByBitmap(Bitmap bitmap, int quality)
    {
        // A null bitmap yields an empty array; otherwise the bitmap is recycled after encoding, so
        // callers must not use it again.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (bitmap != null)
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
            bitmap.recycle();
        }
        byte[] result = output.toByteArray();
        try
        {
            output.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 创建缩略图，并存储到指定目录下
     * 
     * @param originPath
     * @param destWidth
     * @param destHeight
     * @param destPath
     * @return
     */
    @SuppressWarnings("resource")
    public static boolean createThumb(String originPath, int destWidth, int destHeight, String destPath)
    {
        // Returns false when the source cannot be decoded or the write throws; the subsampled
        // bitmap is not recycled here.
        LogUtil.i(TAG, "createThumb begin...");
        boolean result = true;
        Bitmap bitmap = getZoomImage(originPath, destWidth, destHeight);
        File myCaptureFile = new File(destPath);
        if (null != bitmap)
        {
            try
            {
                // FileOutputStream creates the destination or overwrites an existing file; a
                // missing parent directory makes it throw and the result false.
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
                bos.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = false;
            }
        }
        else
        {
            result = false;
        }

        LogUtil.i(TAG, "createThumb end...");

        return result;
    }

    /**
     * fileToString
     *
     * @param fileSrc
     * @return
     */
    public static String fileToString(String fileSrc)
    {

        // Reads the entire file in 2048-byte chunks and Base64-encodes it with line breaks;
        // returns null for an empty path or when opening or reading fails.
        FileInputStream fs = null;
        String result = null;

        if (!TextUtils.isEmpty(fileSrc))
        {

            File file = new File(fileSrc);
            byte[] buffer = new byte[(int) file.length()];

            try
            {
                fs = new FileInputStream(file);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] b = new byte[2048];
                int i = 0;
                // read returns -1 at end of file, and i bytes are copied on each pass so a short
                // final read is handled.
                while ((i = fs.read(b)) != -1)
                {
                    baos.write(b, 0, i);
                }
                result = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.DEFAULT);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (fs != null)
                {
                    try
                    {
                        fs.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    fs = null;
                }
            }

        }

        return result;

    }

    /**
     * Maps the EXIF orientation tag to a clockwise rotation in degrees for rotateBitmap; a null
     * path or an unreadable file gives 0.
     */
    public static int readPictureDegree(String path)
    {
        if (StringUtils.isNull(path))
        {
            return 0;
        }
        int degree = 0;
        try
        {
            ExifInterface exifInterface = new ExifInterface(path);
            // -1 is returned when the tag is absent, which falls through the switch and leaves
            // degree at 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            // Only the three pure rotation values are mapped; normal, mirrored and transposed
            // orientations all leave 0.
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 生成倒立图片
     * 
     * @param context
     * @param resId
     * @return
     */
    public static Drawable overTurnExpandableIndicator(Context context, int resId)
    {
        // Decodes the resource and rotates it 180 degrees, which flips it both vertically and
        // horizontally; decodeResource returning null makes the width call throw.
        Resources res = context.getResources();
        Bitmap srcBitmap = BitmapFactory.decodeResource(res, resId);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, width, height, matrix, true);

        return new BitmapDrawable(newBitmap);
    }

    /**
     * bitmap转file
     * 
     * @param bitmap
     * @param targetPath
     * @return
     */
    @SuppressWarnings("resource")
    public static File bitmapToFile(Bitmap bitmap, String targetPath)
    {
        // Writes the bitmap as JPEG at quality 80 and returns the File even when the write failed,
        // so existence or length must be checked by the caller.
        File myCaptureFile = new File(targetPath);
        try
        {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return myCaptureFile;
    }

    /**
     * 图片剪切功能
     * 
     * @param mBitmap
     *        原始位图
     * @param startX
     * @param startY
     * @param width
     * @param height
     * @return
     */
    public static Bitmap ImageCrop(Bitmap mBitmap, int startX, int startY, int width, int height)
    {
        // Returns null for a null bitmap or a region that runs past the right or bottom edge.
        Bitmap rBitmap = null;
        if (null != mBitmap)
        {
            LogUtil.i(TAG, "width:" + mBitmap.getWidth() + "  height:" + mBitmap.getHeight());
        }
        // Example: on a 100x80 bitmap, startX 20 with width 80 reaches exactly 100 and passes,
        // while width 81 returns null.
        if (null != mBitmap
                && ((startX + width) <= mBitmap.getWidth())
                && ((startY + height) <= mBitmap.getHeight()))
        {
            rBitmap = Bitmap.createBitmap(mBitmap, startX, startY, width, height);
        }
        return rBitmap;
    }

    /**
     * Creates a throwaway EGL pbuffer and OpenGL ES 1 context only to query GL_MAX_TEXTURE_SIZE,
     * then tears everything down; 2048 is used when the query reports 0.
     */
    public static int getMaxTextureSize()
    {
        // Safe minimums, just in case
        final int defaultMax[] = { 2048, 2048 };
        /* EGL Approach */
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] vers = new int[2];
        // The display must be initialized before a config can be chosen or surfaces created; the
        // EGL version is written into vers.
        egl.eglInitialize(dpy, vers);

        int[] configAttr = {
                EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                EGL10.EGL_LEVEL, 0,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_NONE };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];
        // Asks for one RGB config able to back a pbuffer surface; only the first match is used.
        egl.eglChooseConfig(dpy, configAttr, configs, 1, numConfig);
        EGLConfig config = configs[0];
        int[] surfAttr = {
                EGL10.EGL_WIDTH, 64,
                EGL10.EGL_HEIGHT, 64,
                EGL10.EGL_NONE
        };

        // A small 64x64 offscreen surface is enough, since nothing is drawn and it exists only so
        // the context can be made current.
        EGLSurface surf = egl.eglCreatePbufferSurface(dpy, config, surfAttr);

        final int EGL_CONTEXT_CLIENT_VERSION = 0x3098; // missing in EGL10
        int[] ctxAttrib = {
                EGL_CONTEXT_CLIENT_VERSION, 1,
                EGL10.EGL_NONE
        };

        EGLContext ctx = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, ctxAttrib);

        // glGetIntegerv reads from the current context, so without this step the query would not
        // fill maxSize and the method would fall back to 2048.
        egl.eglMakeCurrent(dpy, surf, surf, ctx);

        int[] maxSize = new int[1];

        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);

        // Unbinds before destroying the surface and context, then terminates the display so no EGL
        // resources outlive the call.
        egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(dpy, surf);
        egl.eglDestroyContext(dpy, ctx);
        egl.eglTerminate(dpy);

        // A result of 0 means the query did not run, so the 2048 fallback is returned.
        if (maxSize[0] == 0)
        {
            return defaultMax[1];
        }
        else
        {
            return maxSize[0];
        }

    }

    /**
     * Reads only the image header, so no pixels are allocated; returns 0 for an empty path or a
     * missing file.
     */
    public static int getImageWidth(String path)
    {
        int destWidth = 0;
        if (TextUtils.isEmpty(StringUtils.getNoneNullString(path))
                || !FileUtil.isFileExists(StringUtils.getNoneNullString(path)))
        {
            return destWidth;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // On a file that exists but cannot be decoded, outWidth is what BitmapFactory reports for
        // the failure rather than 0.
        BitmapFactory.decodeFile(StringUtils.getNoneNullString(path), opt);
        destWidth = opt.outWidth;
        return destWidth;
    }

    /**
     * Same header-only probe as getImageWidth, returning outHeight, and 0 for an empty path or a
     * missing file.
     */
    public static int getImageHeight(String path)
    {
        int destHeight = 0;
        if (TextUtils.isEmpty(StringUtils.getNoneNullString(path))
                || !FileUtil.isFileExists(StringUtils.getNoneNullString(path)))
        {
            return destHeight;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(StringUtils.getNoneNullString(path), opt);
        destHeight = opt.outHeight;
        return destHeight;
    }
}
