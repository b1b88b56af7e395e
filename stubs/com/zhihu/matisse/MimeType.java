// Stand-in for Matisse's MimeType: the media types an album can offer, with their file extensions.
package com.zhihu.matisse;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public enum MimeType {
    JPEG("image/jpeg", "jpg", "jpeg"),
    PNG("image/png", "png"),
    GIF("image/gif", "gif"),
    BMP("image/x-ms-bmp", "bmp"),
    WEBP("image/webp", "webp"),
    MPEG("video/mpeg", "mpeg", "mpg"),
    MP4("video/mp4", "mp4", "m4v"),
    QUICKTIME("video/quicktime", "mov"),
    MKV("video/x-matroska", "mkv"),
    AVI("video/avi", "avi");

    public final String mimeTypeName;
    private final List<String> extensions;

    MimeType(String mimeTypeName, String... extensions) {
        this.mimeTypeName = mimeTypeName;
        this.extensions = Arrays.asList(extensions);
    }

    /**
     * The still images, and GIF too unless stillOnly.
     */
    public static Set<MimeType> ofImage(boolean stillOnly) {
        Set<MimeType> set = EnumSet.of(JPEG, PNG, BMP, WEBP);
        if (!stillOnly) {
            set.add(GIF);
        }
        return set;
    }

    /**
     * The type a file name's extension names, or null.
     */
    public static MimeType ofPath(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        for (MimeType type : values()) {
            if (type.extensions.contains(extension)) {
                return type;
            }
        }
        return null;
    }
}
