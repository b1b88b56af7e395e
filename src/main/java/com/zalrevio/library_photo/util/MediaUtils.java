/*
 * Small static helpers for media locations: extracting a file name from an http url, deciding by
 * extension whether a path or url names a video, and turning content or file uris into file-system
 * paths. isVideo uses getFilenameByUrl for http strings; the other helpers stand alone.
 */
package com.zalrevio.library_photo.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

public class MediaUtils {

    private MediaUtils() {
    }

    /**
     * 从http url 中获取文件名称
     */
    public static String getFilenameByUrl(String url) {
        String[] paramsUrl = url.split("/");
        for (String param : paramsUrl) {
            if (param.contains("?")) {
                int index = param.indexOf("?");
                if (index != -1) {
                    return param.substring(0, index);
                }
            }
        }
        return paramsUrl.length > 0 ? paramsUrl[paramsUrl.length - 1] : "";
    }


    /**
     * 是否是视频文件
     *
     * @param streamPath url
     */
    public static boolean isVideo(String streamPath) {
        // Reduces http urls to their file name so query strings do not hide the extension.
        if (!TextUtils.isEmpty(streamPath) && streamPath.startsWith("http")) {
            streamPath = getFilenameByUrl(streamPath);
        }
        if (TextUtils.isEmpty(streamPath)) {
            return false;
        }
        // Matching is case-insensitive, so "A.MP4" counts as a video.
        String temp = streamPath.toLowerCase();
        return temp.endsWith(".mp4")
                || temp.endsWith(".avi")
                || temp.endsWith(".asf")
                || temp.endsWith(".mkv")
                || temp.endsWith(".wmv")
                || temp.endsWith(".mpeg4")
                || temp.endsWith(".rm")
                || temp.endsWith(".mov")
                || temp.endsWith(".rmvb")
                || temp.endsWith(".flv");
    }

    /**
     * Returns null if the provider gives no cursor or no row. The cursor is closed on every path.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            // Throws if the provider has no DATA column; the finally block still closes the
            // cursor.
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * 是否是file开头的路径,并且转换实际路径
     */
    public static String realPath(String url) {

        if (url != null && url.startsWith("file")) {
            return Uri.parse(url).getPath();
        }
        return url;
    }

}
