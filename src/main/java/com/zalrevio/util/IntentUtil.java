package com.zalrevio.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zalrevio.core.utils.FileManager;

import java.io.File;
import java.util.Locale;

/**
 * Opens links and files in other apps.
 */
public class IntentUtil {

    /**
     * Opens url in a browser. False when the url is empty or no app can open it.
     */
    public static boolean openBrowser(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return start(context, intent);
    }

    /**
     * Opens the file at path in an app that views its type (by extension; any type when unknown),
     * shared through the app's FileProvider. Uses the context held by MySoftDataManager. False when
     * there is no context, no such file, or no app to open it.
     */
    public static boolean openFile(String path) {
        Context context = MySoftDataManager.getInstance().getContext();
        if (context == null || TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        Uri uri;
        try {
            uri = FileManager.getUriForFile(context, file);
        } catch (IllegalArgumentException e) {
            LogUtil.i(IntentUtil.class, e);
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType(file.getName()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(context, intent);
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (type != null) {
                return type;
            }
        }
        return "*/*";
    }

    private static boolean start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtil.i(IntentUtil.class, e);
            return false;
        }
    }

}
