package com.obvetro.loc.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import com.obvetro.loc.R;
import com.obvetro.loc.ui.MyApplication;

/**
 * The notification shown while location runs in the foreground, on the channel named after the
 * package (as MapFragment's own notification).
 */
public final class NotificationHelper {

    private static NotificationHelper instance;

    private final String channelId;

    /** Creates the channel once; creating a channel that exists only updates it. */
    private NotificationHelper() {
        Context context = MyApplication.getInstance();
        channelId = context.getPackageName();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId,
                    NotificationHelper.class.getName() + ".NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }
    }

    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /** "App name / running in the background", for enableForegroundLocation. */
    public static Notification buildForegroundNotification() {
        Context context = MyApplication.getInstance();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(context, getInstance().channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.map_running_background))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setWhen(System.currentTimeMillis());
        return builder.build();
    }

    public static Notification buildNotification() {
        return buildForegroundNotification();
    }
}
