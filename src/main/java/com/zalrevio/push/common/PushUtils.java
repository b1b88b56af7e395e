/*
 * Static helpers shared by the push clients: they find the launch activity, check whether the
 * current process is the main one, build notification channels and raw-resource sound URIs, and
 * read manifest meta-data. Each lookup catches its own exceptions and falls back to a fixed value
 * instead of throwing.
 */
package com.zalrevio.push.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import timber.log.Timber;

public class PushUtils {

    private PushUtils() {
    }

    public static String getLaunchClassName(Context context) {
        try {
            Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntentForPackage != null) {
                ComponentName component = launchIntentForPackage.getComponent();
                if (component != null) {
                    return component.getClassName();
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        // Reached when there is no launch intent, no component, or the lookup throws.
        return "com.zalrevio.core.activity.LauncherActivity";
    }

    // Only initialise in the main process, whose name equals the package name
    public static boolean shouldInit(Context context) {
        File cmdLineFile = new File(String.format("/proc/%s/cmdline", android.os.Process.myPid()));
        try {
            try (BufferedReader br = new BufferedReader(new FileReader(cmdLineFile))) {
                // trim also strips the NUL padding after the name, because it removes every
                // character at or below U+0020; a missing line throws and ends in the catch.
                String processName = br.readLine().trim();
                return context.getPackageName().equals(processName);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        // Any read failure counts as not being the main process, so initialisation is skipped.
        return false;
    }

    public static void createNotificationChannel(Context context) {
        // Uses a fixed channel id and no custom sound.
        createNotificationChannel(context, "default_notification", "默认通知", "默认通知", null);
    }

    public static void createNotificationChannel(Context context,
                                                 String channelId,
                                                 String channelName,
                                                 String channelDescription,
                                                 Uri sound) {

        // Channels exist only from API 26; on older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.setShowBadge(true);
            channel.setBypassDnd(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableLights(true);
            channel.enableVibration(true);

            if (sound != null) {
                // A sound is set only when one is given; otherwise the channel keeps the system
                // default.
                AudioAttributes audioAttributes = Notification.AUDIO_ATTRIBUTES_DEFAULT;
                channel.setSound(sound, audioAttributes);
            }

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    public static Uri wrapRawSoundUri(Context context, String raw) {
        return Uri.parse(String.format("%s://%s/raw/%s", ContentResolver.SCHEME_ANDROID_RESOURCE, context.getPackageName(), raw));
    }

    public static String getMetaDataValue(Context context, String name) {
        try {
            String pkg = context.getPackageName();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            if (data != null) {
                Object value = data.get(name);
                if (value != null) {
                    // toString lets numeric or boolean meta-data come back as text.
                    return value.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An empty string means the key is absent or null; callers such as JGPushClient.isSupport
        // test for that.
        return "";
    }

}
