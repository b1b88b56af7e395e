/*
 * Posts and removes local notifications through the system NotificationManager. send turns an
 * Intent URI into a tap action, falling back to the launcher activity when nothing resolves. It
 * wraps that action in a PendingIntent keyed by the notification id, makes sure the channel exists
 * on API 26+, then builds and posts the notification under the same id. The cancel methods remove
 * one id or all.
 */
package com.zalrevio.core.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.net.URISyntaxException;

/**
 * Local notifications: posts them and takes them away.
 */
public class NotificationController {

    private static final String CHANNEL_ID = "local_notification";

    /**
     * Posts notification id. A tap starts the intent written in intentUri (Intent.toUri form, e.g.
     * "scheme://host/path#Intent;launchFlags=0x24000000;end"), kept inside this app; when no
     * activity of the app handles it, the tap opens the app's launcher activity instead. On API
     * 26+ it goes to the channel "local_notification", created on first use.
     */
    public static void send(Context context, String intentUri, int id, String ticker, String title,
                            String body) throws URISyntaxException {
        // A malformed string throws URISyntaxException to the caller before anything is posted.
        Intent intent = Intent.parseUri(intentUri, 0);
        if (intent.getComponent() == null && intent.getPackage() == null) {
            intent.setPackage(context.getPackageName());
        }
        // If neither the parsed intent nor a launch intent resolves, the parsed intent is still
        // used as it is.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                intent = launch;
            }
        }
        // Needed because the activity is started from outside any existing activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Using id as the request code gives each notification its own PendingIntent.
        // FLAG_UPDATE_CURRENT makes a repeat of the same id replace the stored intent's extras,
        // and FLAG_IMMUTABLE is required on recent Android versions.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, flags);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        // An app without an icon attribute reports 0, which is not a usable small icon, so the
        // platform default icon is used instead.
        int icon = context.getApplicationInfo().icon;
        if (icon == 0) {
            icon = android.R.drawable.sym_def_app_icon;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Posting again with the same id replaces the notification already shown.
        manager.notify(id, builder.build());
    }

    /**
     * Removes every notification this app has posted.
     */
    public static void cancel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * Removes notification id.
     */
    public static void cancel(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }

}
