package com.vallenex.android.playback;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds back a playback start event while the player seeks to the start position: the event runs
 * once the seek has completed (checkStart after setSeekCompleted(true)), or when the timer runs
 * out if the seek never reports back. An ongoing recording grows while it plays, so the seek into
 * it is given less time.
 */
class DelayedStartEventTimer {
    private static final long MAX_DELAY_MS = 5000;
    private static final long MAX_DELAY_ONGOING_RECORDING_MS = 2000;

    /**
     * Bound to the main looper, so the timeout always runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mStartEvent;
    private boolean mSeekCompleted;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            fire();
        }
    };

    /**
     * Arms the timer with the event to hold back; an event still held is replaced.
     */
    void start(boolean isOngoingRecording, Runnable startEvent) {
        // Cancels the previous timeout so that it can not release the new event early.
        mHandler.removeCallbacks(mTimeout);
        mStartEvent = startEvent;
        // A seek completion reported for the previous event must not release this one.
        mSeekCompleted = false;
        mHandler.postDelayed(mTimeout, isOngoingRecording ? MAX_DELAY_ONGOING_RECORDING_MS : MAX_DELAY_MS);
    }

    void setSeekCompleted(boolean seekCompleted) {
        mSeekCompleted = seekCompleted;
    }

    /**
     * Runs the held event if the seek has completed.
     */
    void checkStart() {
        if (mSeekCompleted) {
            fire();
        }
    }

    private void fire() {
        // Whichever path fires first cancels the other, so each armed event runs at most once.
        mHandler.removeCallbacks(mTimeout);
        Runnable startEvent = mStartEvent;
        // Cleared before running, so a checkStart from inside the event finds nothing, and a start
        // from inside it keeps its new event.
        mStartEvent = null;
        mSeekCompleted = false;
        if (startEvent != null) {
            startEvent.run();
        }
    }
}
