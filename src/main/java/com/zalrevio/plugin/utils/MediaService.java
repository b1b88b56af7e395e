package com.zalrevio.plugin.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.zalrevio.core.APPContext;

/**
 * A foreground service. On creation, on Android O and later, it registers a notification channel
 * and promotes itself with startForeground using a notification built for that channel. On older
 * versions, creation does nothing extra. Binding is not supported.
 */
public class MediaService extends Service {

    /**
     * The channel id, name and description derive from the package name. They are read through
     * APPContext when the service object is constructed, so that context must already be
     * available.
     */
    private final String notificationChannelId = APPContext.get().getPackageName() + ".MediaService";
    private final String notificationChannelName = APPContext.get().getPackageName() + ".channel_name";
    private final String notificationChannelDesc = APPContext.get().getPackageName() + ".channel_desc";

    @Override
    public void onCreate() {
        super.onCreate();
        startNotification();
    }

    public void startNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, new Intent(this, MediaService.class),
                    PendingIntent.FLAG_IMMUTABLE);

            // The notification is built with the channel id first. The channel itself only needs
            // to exist before startForeground posts the notification.
            Notification notification = new NotificationCompat.Builder(this, notificationChannelId)
                    .setContentTitle("开始服务")
                    .setContentText("开始视频流截图服务")
                    .setContentIntent(pendingIntent)
                    .build();

            NotificationChannel channel = new NotificationChannel(
                    notificationChannelId,
                    notificationChannelName, // The user-visible name of the channel.
                    NotificationManager.IMPORTANCE_DEFAULT);  //此处是通道重要度
            channel.setDescription(notificationChannelDesc);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel with an id that already exists does not add a second channel, so
            // repeated service creation is harmless.
            notificationManager.createNotificationChannel(channel);

            // The value 1 is the id of the posted foreground notification.
            startForeground(1, notification);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
}
