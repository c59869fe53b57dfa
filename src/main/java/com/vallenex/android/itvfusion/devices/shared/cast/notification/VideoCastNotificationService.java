package com.vallenex.android.itvfusion.devices.shared.cast.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastControllerActivity;

/**
 * Keeps a notification up while content is cast, with play/pause and stop actions that
 * VideoIntentReceiver handles. Started with the title and subtitle as extras; stopping the service
 * removes the notification.
 */
public class VideoCastNotificationService extends Service {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUBTITLE = "subtitle";

    /**
     * VideoIntentReceiver must check these exact strings. Both buttons address the same receiver
     * class, so only the action tells them apart.
     */
    static final String ACTION_TOGGLE_PLAYBACK = "com.google.android.libraries.cast.companionlibrary.action.toggleplayback";
    static final String ACTION_STOP = "com.google.android.libraries.cast.companionlibrary.action.stop";

    private static final String CHANNEL_ID = "cast";
    /**
     * With a fixed id, each start replaces the existing notification, and onDestroy cancels that
     * same one.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        String subtitle = intent != null ? intent.getStringExtra(EXTRA_SUBTITLE) : null;

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            // Creating a channel that already exists keeps the user's settings for it, so this can
            // run on every start.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_IMMUTABLE exists only from API 23. Newer Android versions require a mutability flag
        // on every PendingIntent.
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent content = PendingIntent.getActivity(this, 0,
                new Intent(this, CastControllerActivity.class).putExtra("lock_when_start_from_notification", true),
                PendingIntent.FLAG_UPDATE_CURRENT | immutable);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setContentIntent(content)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.play_btn),
                        broadcast(ACTION_TOGGLE_PLAYBACK, immutable))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.dismiss),
                        broadcast(ACTION_STOP, immutable))
                .build();
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification);
        }
        // The service is not restarted after its process dies, so the notification never comes
        // back without its title and subtitle.
        return START_NOT_STICKY;
    }

    private PendingIntent broadcast(String action, int immutable) {
        Intent intent = new Intent(this, VideoIntentReceiver.class).setAction(action);
        // Each action gets its own request code from its hash, so the two PendingIntents stay
        // separate under FLAG_UPDATE_CURRENT.
        return PendingIntent.getBroadcast(this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | immutable);
    }

    @Override
    public void onDestroy() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
        super.onDestroy();
    }
}
