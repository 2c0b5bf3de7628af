/*
 * Runs as a started, non-bindable service that puts itself in the foreground with a
 * high-importance notification each time it is started. It returns START_STICKY so the system
 * recreates it after killing it. Creation also calls TTSPlayer.getInstance with the service as
 * context. Tapping the notification brings the entry activity to the front.
 */
package com.velnetix.merchant.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.velnetix.merchant.EntryEntryAbilityActivity;
import com.velnetix.merchant.R;
import com.velnetix.merchant.features.media.voice.TTSPlayer;

public class KeepAliveService extends Service {
    private static final String CHANNEL_ID = "KeepAliveServiceChannel";
    private static final int NOTIFICATION_ID = 1002;

    @Override
    public void onCreate() {
        super.onCreate();
        TTSPlayer.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundServiceIfNeeded();
        // After a kill the system may restart the service with a null intent, which works here
        // because the intent is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startForegroundServiceIfNeeded() {
        // Notification channels exist only from API 26; on later starts the channel with this ID
        // already exists, and recreating it does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "服务通知", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
        Intent notificationIntent = new Intent(this, EntryEntryAbilityActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From API 31 a PendingIntent must declare whether it is mutable, so FLAG_IMMUTABLE is
        // added only there.
        int intentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, intentFlags);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("服务运行中")
                .setContentText("新收款及顾客消息即刻通知!")
                .setSmallIcon(R.drawable.logo)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }
}
