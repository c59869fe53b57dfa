package com.vallenex.android.interfaces;

/**
 * A copy of a {@link Playable} that is being played, and that counts how long it was watched.
 */
public interface PlayableCopy extends Playable {

    /**
     * @return the time (ms) the current playback started, -1 when not playing
     */
    long getPlaybackStartTime();

    /**
     * @return how long this item was watched, in seconds
     */
    int getPlaybackDuration();

    /**
     * Start and stop bracket one viewing; outside that span getPlaybackStartTime reads -1.
     */
    void startPlayback();

    void stopPlayback();
}
