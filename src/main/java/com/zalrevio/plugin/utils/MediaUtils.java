/*
 * Static helpers for media paths and URLs. They extract a file name from a URL, classify a name as
 * video by its extension, and turn a content or file URI into a local filesystem path.
 */
package com.zalrevio.plugin.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

public class MediaUtils {

    private MediaUtils() {

    }

    /**
     * get filename by url
     */
    public static String getFilenameByUrl(String url) {
        String[] strings = url.split("/");
        for (String string : strings) {
            if (string.contains("?")) {
                int index = string.indexOf("?");
                if (index != -1) {
                    return string.substring(0, index);
                }
            }
        }
        return strings.length > 0 ? strings[strings.length - 1] : "";
    }

    /**
     * is video file
     *
     * @param fileName file name
     */
    public static boolean isVideo(String fileName) {
        boolean isVideo = false;
        // Only http-prefixed names are reduced to their file name, so query strings do not hide
        // the extension.
        if (!TextUtils.isEmpty(fileName) && fileName.startsWith("http")) {
            fileName = getFilenameByUrl(fileName);
        }
        if (!TextUtils.isEmpty(fileName)) {
            // Lower-casing makes the extension check case-insensitive, so ".MP4" matches.
            fileName = fileName.toLowerCase();
            if (fileName.endsWith(".mp4") ||
                    fileName.endsWith(".avi") ||
                    fileName.endsWith(".asf") ||
                    fileName.endsWith(".mkv") ||
                    fileName.endsWith(".wmv") ||
                    fileName.endsWith(".mpeg4") ||
                    fileName.endsWith(".rm") ||
                    fileName.endsWith(".mov") ||
                    fileName.endsWith(".rmvb") ||
                    fileName.endsWith(".flv")
            ) {
                isVideo = true;
            }
        }
        return isVideo;
    }

    /**
     * 从Uri中获取文件的绝对路径
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            // Asks for the DATA column, which holds the file path for MediaStore rows. A provider
            // without that column makes getColumnIndexOrThrow throw.
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // An empty cursor (the uri matches no row) gives null.
            return cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 如果是uri，则解析出本地路径
     * @param path uri或者本地路径
     */
    public static String realPath(String path){
        if(path!=null && path.startsWith("file")){
            Uri uri = Uri.parse(path);
            return uri.getPath();
        }

        return path;
    }
}
