/*
 * Turns broadcasts from the video cast notification and from media buttons into playback commands
 * on the media session that MediaRouter exposes, or into ending the cast route. Each broadcast
 * builds a fresh controller from the router's session token before dispatching, so togglePlayback
 * depends on onReceive having set it first.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.mediarouter.media.MediaRouter;

import com.vallenex.android.utils.ItvLog;

/**
 * A BroadcastReceiver class for capturing actions related to the Video Cast Notification
 */
public class VideoIntentReceiver extends BroadcastReceiver {

    private static final String TAG = "VideoIntentReceiver";
    /**
     * Replaced on every onReceive call and used only during that call.
     */
    private MediaControllerCompat mediaControllerCompat;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts without an action are dropped before any MediaRouter or controller work is
        // done.
        if (action == null) {
            return;
        }

        MediaRouter mediaRouter = MediaRouter.getInstance(context);
        mediaControllerCompat = new MediaControllerCompat(context, mediaRouter.getMediaSessionToken());

        switch (action) {
            case "com.google.android.libraries.cast.companionlibrary.action.toggleplayback":
                togglePlayback();
                break;

            case "com.google.android.libraries.cast.companionlibrary.action.stop":
                ItvLog.d(TAG, "Calling stopApplication from intent");
                // The route is unselected with the stopped reason before the notification service
                // is stopped.
                mediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
                context.stopService(new Intent(context, VideoCastNotificationService.class));
                break;

            case Intent.ACTION_MEDIA_BUTTON:
                if (intent.hasExtra(Intent.EXTRA_KEY_EVENT) && intent.getExtras() != null) {
                    KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                    // Only key-down is acted on, so one press (a down and an up event) toggles
                    // playback once, not twice.
                    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                            togglePlayback();
                        }
                    }
                }
                break;
        }
    }

    private void togglePlayback() {
        // Any state other than playing, such as paused, buffering or stopped, leads to play().
        boolean isPlaying = mediaControllerCompat.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;

        if (isPlaying) {
            mediaControllerCompat.getTransportControls().pause();
        } else {
            mediaControllerCompat.getTransportControls().play();
        }
    }
}
