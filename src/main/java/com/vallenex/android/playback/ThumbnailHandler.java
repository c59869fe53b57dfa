/*
 * Base class that owns one byte-array slot per seek position. It maps timestamps to slots by
 * binary search and forwards update and finish events to every registered listener. A subclass
 * implements addThumbnail(Object) to turn its source object into a position and then calls the
 * protected addThumbnail(long, byte[]). The constructor rejects null or empty positions, so every
 * slot index it computes is valid.
 */
package com.vallenex.android.playback;

import android.content.Context;

import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ThumbnailHandler {
    private static final String TAG = "ThumbnailHandler";

    protected final byte[][] m_thumbnails;
    protected final Context m_context;
    protected final SeekData mSeekData;
    protected final MinervaPlayer mnvPlayer;
    private final ArrayList<ThumbnailRequestResultListener> m_listener = new ArrayList<>();

    public ThumbnailHandler(Context context, final SeekData seekData, MinervaPlayer mnvPlayer) {
        if (seekData == null || seekData.positions == null) {
            throw new IllegalArgumentException("SeekData positions can not be null!");
        }

        if (seekData.positions.length == 0) {
            throw new IllegalArgumentException("positions size can not be zero!");
        }

        m_context = context;
        mSeekData = seekData;
        this.mnvPlayer = mnvPlayer;
        // One slot per position, and each slot stays null until a thumbnail is stored in it.
        m_thumbnails = new byte[seekData.positions.length][];
    }

    public void addRequestFinishListener(ThumbnailRequestResultListener listener) {
        m_listener.add(listener);
    }

    public byte[][] getThumbnailsData() {
        return m_thumbnails;
    }

    public void onThumbnailRequestFinished(boolean suc, int result) {
        ItvLog.i(TAG, "timestamp: %d, request success: %s", result, suc);

        for (final ThumbnailRequestResultListener listener : m_listener) {
            // The int result widens to the listener's long parameter.
            listener.onThumbnailRequestResultFinished(suc, result);
        }
    }

    protected abstract int addThumbnail(Object object);

    public void onUpdated(int index, byte[] thumbEvt) {
        for (final ThumbnailRequestResultListener listener : m_listener) {
            listener.onThumbnailRequestResultUpdated(index, thumbEvt);
        }
    }

    public static int getThumbnailIndex(long[] positions, final long position) {
        // Requires positions sorted ascending. A miss returns -(insertion point) - 1.
        int thumbnailIndex = Arrays.binarySearch(positions, 0, positions.length, position);

        if (thumbnailIndex < 0) {
            // Turns the miss result into the slot at or below the position. For example, positions
            // {0, 10000, 20000} and position 15000 give insertion point 2, result -3, so slot 1. A
            // position below the first entry gives -1, which is clamped to 0.
            thumbnailIndex = -thumbnailIndex - 2;
            thumbnailIndex = Math.max(thumbnailIndex, 0);
            thumbnailIndex = Math.min(thumbnailIndex, positions.length - 1);
            return thumbnailIndex;
        } else {
            return thumbnailIndex;
        }
    }

    protected int addThumbnail(long timestamp, byte[] thumbnailData) {
        final int thumbnailIndex = getThumbnailIndex(mSeekData.positions, timestamp);
        // A later thumbnail for the same slot overwrites the earlier one.
        m_thumbnails[thumbnailIndex] = thumbnailData;

        return thumbnailIndex;
    }
}
