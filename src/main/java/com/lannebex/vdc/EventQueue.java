/*
 * Filters events before handing them to MonitorCore's queue: only named events raised while the
 * host app is in the foreground are queued.
 */
package com.lannebex.vdc;

import android.text.TextUtils;
import android.util.Log;

/**
 * helper class to send events to monitor.
 */
final class EventQueue {
    private static final String TAG = EventQueue.class.getSimpleName();

    /**
     * Returns the singleton instance
     */
    public static EventQueue getInstance() {
        // The holder class creates the instance on the first call, through class initialisation.
        return EventQueueHolder.INSTANCE;
    }

    void add(SendEvent event) {
        boolean foreground;
        try {
            foreground = Foreground.get().isForeground();
        } catch (IllegalStateException | NullPointerException e) {
            Log.d(TAG, "Can't detect parent application foreground state");
            // When the foreground state cannot be read, the event is treated as foreground and
            // queued rather than dropped.
            foreground = true;
        }
        if (!foreground || event == null || TextUtils.isEmpty(event.getName())) {
            return; //send event only if it foreground
        }
        // Uses the context and configuration carried by the event itself.
        MonitorCore.addEventToQueue(event.c, event.configuration, event);
        Log.d(TAG, "[" + "content_id" + "] " + "send event with R0=" + event.getR0() + ", R1=" + event.getR1() + ", R2(mediaType)=" + event.getR2());
    }

    /**
     * Singleton holder
     */
    private static final class EventQueueHolder {
        private static final EventQueue INSTANCE = new EventQueue();
    }
}
