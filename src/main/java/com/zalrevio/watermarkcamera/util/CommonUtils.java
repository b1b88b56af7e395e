/*
 * String and file checks applied to an image path before it is processed.
 */
package com.zalrevio.watermarkcamera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class CommonUtils {

    /**
     * The four-letter text "null" also counts as empty, so a null that was turned into a string is
     * treated as missing.
     */
    public static boolean isEmpty(String str){
        return TextUtils.isEmpty(str) || "null".equals(str);
    }

    public static String parsePath(String path){
        return !isEmpty(path) && path.startsWith("file") ? Uri.parse(path).getPath() : path;
    }

    public static boolean isValidPath(String path) {
        File file = new File(path);
        return file.exists() && file.isFile();
    }

    /**
     * Decodes only the bounds, so no pixels are loaded. A positive width and height means the
     * decoder recognised the file; otherwise, or on an exception, the result is false.
     */
    public static boolean isImage(String path){
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(path, options);
            return (options.outWidth > 0 && options.outHeight > 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        return false;
    }
}
