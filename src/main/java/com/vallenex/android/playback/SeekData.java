/*
 * Holds the parameters used for seeking and thumbnails. The positions array reference is stored as
 * given, not copied. ThumbnailHandler requires it to be non-null, non-empty and sorted ascending
 * for its binary search.
 */
package com.vallenex.android.playback;

import com.vallenex.android.interfaces.PlayMode;

public class SeekData {
    public final long seekIntervalMillis;
    public final long[] positions;
    public final PlayMode playMode;
    public final long padIn;
    public final long padOut;
    public final long playerDuration;

    public SeekData(long seekIntervalMillis, long[] positions, PlayMode playMode, long padIn, long padOut,
                    long playerDuration) {
        this.seekIntervalMillis = seekIntervalMillis;
        this.positions = positions;
        this.playMode = playMode;
        this.padIn = padIn;
        this.padOut = padOut;
        this.playerDuration = playerDuration;
    }
}
