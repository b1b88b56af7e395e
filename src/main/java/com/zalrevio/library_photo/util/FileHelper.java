package com.zalrevio.library_photo.util;

import android.content.Context;
import android.net.Uri;

import com.zhihu.matisse.internal.utils.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    /**
     * A fresh file beside src with the same extension, e.g. "a/b.mp4" gives "a/b_1699….mp4".
     */
    public static File createTempFile(File src) {
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        String prefix = dot > 0 ? name.substring(0, dot) : name;
        String suffix = dot > 0 ? name.substring(dot) : "";
        return new File(src.getParentFile(), prefix + "_" + System.currentTimeMillis() + suffix);
    }

    /**
     * Overwrites dest with src's bytes; copying a file onto itself leaves it as it is.
     */
    public static void copy(String src, String dest) throws IOException {
        if (new File(src).getCanonicalPath().equals(new File(dest).getCanonicalPath())) {
            return;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    public static String getPath(Context context, Uri uri) {
        return PathUtils.getPath(context, uri);
    }
}
