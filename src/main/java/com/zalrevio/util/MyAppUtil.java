package com.zalrevio.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.zalrevio.core.utils.SystemHelper;

import java.io.File;

/**
 * Facts about the app, through the context held by MySoftDataManager, and the image loader's
 * settings.
 */
public class MyAppUtil {

    /**
     * Target size for images loaded with Universal Image Loader. While null, the loader uses the
     * maximum size of its configuration (the screen size unless set otherwise).
     */
    public static ImageSize imageSize;

    /**
     * The app's version code, or 0 before MySoftDataManager has a context.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        Context context = MySoftDataManager.getInstance().getContext();
        if (context == null) {
            return 0;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The app's version name, or "" before MySoftDataManager has a context.
     */
    public static String getVersionName() {
        Context context = MySoftDataManager.getInstance().getContext();
        return context == null ? "" : SystemHelper.getVersionName(context);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * True when the image at url is already in the image loader's disk cache (false while the
     * loader is not initialised).
     */
    public static boolean isBitmapFileExists(String url) {
        ImageLoader loader = ImageLoader.getInstance();
        if (url == null || !loader.isInited()) {
            return false;
        }
        File file = DiskCacheUtils.findInCache(url, loader.getDiskCache());
        return file != null && file.length() > 0;
    }

}
