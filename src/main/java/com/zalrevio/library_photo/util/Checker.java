/*
 * Static helpers that check paths. One makes sure a path's parent folder exists. The others check
 * whether a path is an existing regular file, whether its extension names a video or an image, and
 * whether Android's media metadata reader or bitmap decoder accepts its content. The extension
 * checks look only at the text after the last dot, while isVideo and isImage open the file.
 */
package com.zalrevio.library_photo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.IOException;

public class Checker {

    /**
     * 确保 path 的父目录存在
     */
    public static void checkValid(String path) {
        checkValid(new File(path));
    }

    public static void checkValid(File file) {
        // Creates the parent folder, not the file itself, so the file can be written afterwards.
        String parentPath = file.getParent();
        IOUtils.createFolder(parentPath);
    }

    /**
     * 是否是有效的path
     */
    public static boolean isValidPath(String path) {
        File file = new File(path);
        // Requires isFile as well, so an existing directory returns false.
        return file.exists() && file.isFile();
    }


    /**
     * 文件是否是视频
     */
    public static boolean isVideoPath(String path) {
        // Compares the upper-cased text after the last dot, so "clip.mp4" gives "MP4" and true;
        // with no dot lastIndexOf is -1 and the whole string is compared, so a bare "mp4" is also
        // true.
        switch (path.substring(path.lastIndexOf(".") + 1).toUpperCase()) {
            case "MP4":
                return true;
            default:
                return false;
        }
    }

    /**
     * 文件是否是图片
     */
    public static boolean isImagePath(String path) {
        // Same suffix rule: "a.jpeg" and "b.PNG" are true, "c.gif" is false.
        switch (path.substring(path.lastIndexOf(".") + 1).toUpperCase()) {
            case "JPG":
            case "JPEG":
            case "PNG":
                return true;
            default:
                return false;
        }
    }

    /**
     * 判断系统是否支持播放
     */
    public static boolean isVideo(String path) {
        boolean isVideo = false;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(path);
            // Only the exact value "yes" marks a video track; null or any other value leaves the
            // result false.
            String hasVideo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            if (!TextUtils.isEmpty(hasVideo) && "yes".equals(hasVideo)) {
                isVideo = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (mediaMetadataRetriever != null) {
                    mediaMetadataRetriever.release();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isVideo;
    }

    public static boolean isImage(String path) {
        boolean isImage = false;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new
                    BitmapFactory.Options();
            // With bounds-only decoding the decoder reads just the header and returns no bitmap,
            // so positive outWidth and outHeight are the test for a decodable image.
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(path, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                isImage = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return isImage;
    }

}
