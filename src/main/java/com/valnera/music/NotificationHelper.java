/*
 * Posts a single media notification with a custom layout that shows the track name and a
 * play/pause button. It comes in a playing variant and a paused variant. Each call builds the
 * RemoteViews, wires the button to a broadcast carrying ACTION_PLAY_PAUSE and a boolean state, and
 * makes a tap on the body open MainActivity. On Android O and later it registers the channel, then
 * posts under one fixed id, so each call replaces the notification already shown.
 */
package com.valnera.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.activity.MainActivity;

public class NotificationHelper {

    public NotificationHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Action of the broadcast that the play/pause button sends. setPackage limits delivery to the
     * app's own package.
     */
    public static final String ACTION_PLAY_PAUSE = "com.valnera.notification.action.PLAY_PAUSE";

    /**
     * Boolean extra that is true from the playing notification and false from the paused one.
     */
    public static final String EXTRA_PLAY_STATE = "com.valnera.notification.extra.PLAY_STATE";

    private Context mContext;

    /**
     * Posting again with this id replaces the shown notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 412;

    public void showPlayNotification(String musicName) {

        final RemoteViews remoteViews = new RemoteViews("com.valnera.app.suncsmart",
                R.layout.notification_remote);
        remoteViews.setTextViewText(R.id.tv_music_name, musicName);
        // The playing state shows the stop icon, and pressing it sends true.
        remoteViews.setImageViewResource(R.id.iv_music_play_pause, R.drawable.music_stop);
        Intent intent = new Intent(ACTION_PLAY_PAUSE);
        intent.putExtra(EXTRA_PLAY_STATE, true);
        intent.setPackage("com.valnera.app.suncsmart");
        // Both methods use request code 1 with the same action, so they resolve to one
        // PendingIntent. FLAG_UPDATE_CURRENT replaces its extra with this call's state.
        PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_music_play_pause, pendIntent);

        // This channel id has to match the channel created below, or the notification is not shown
        // on O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "channelId");
        Intent noti_intent = new Intent(mContext, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, noti_intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);
        // Tapping the notification body dismisses it after it opens the activity.
        builder.setAutoCancel(true);
        builder.setCustomBigContentView(remoteViews);
        // The same RemoteViews serves as both the collapsed layout and the expanded layout.
        builder.setCustomContentView(remoteViews);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. Creating a channel again with the same id does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channelId", "com.valnera.app.suncsmart", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Mirrors showPlayNotification, but shows the play icon and sends false. Its activity intent
     * uses FLAG_CANCEL_CURRENT instead of updating the current one.
     */
    public void showPausedNotification(String musicName) {

        final RemoteViews remoteViews = new RemoteViews("com.valnera.app.suncsmart",
                R.layout.notification_remote);
        remoteViews.setTextViewText(R.id.tv_music_name, musicName);
        remoteViews.setImageViewResource(R.id.iv_music_play_pause, R.drawable.music_play);
        Intent intent = new Intent(ACTION_PLAY_PAUSE);
        intent.putExtra(EXTRA_PLAY_STATE, false);
        intent.setPackage("com.valnera.app.suncsmart");
        PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_music_play_pause, pendIntent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "channelId");
        Intent noti_intent = new Intent(mContext, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, noti_intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pi);
        builder.setAutoCancel(true);
        builder.setCustomBigContentView(remoteViews);
        builder.setCustomContentView(remoteViews);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channelId", "com.valnera.app.suncsmart", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

}
