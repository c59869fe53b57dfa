/*
 * Base class for thumbnail fetchers. It tracks an IDLE, REQUESTING or FINISHED state, and
 * subclasses implement request() and getSearchRange(). It also listens to its own results: updates
 * are only logged, while a finish event moves it to FINISHED.
 */
package com.vallenex.android.playback;

import com.vallenex.android.utils.ItvLog;

public abstract class ThumbnailRequester implements ThumbnailRequestResultListener {
    private static final String TAG = "ThumbnailRequester";

    protected final SeekData mSeekData;
    protected final MinervaPlayer mnvPlayer;
    private State m_state = State.IDLE;

    public ThumbnailRequester(MinervaPlayer mnvPlayer, SeekData seekData) {
        this.mnvPlayer = mnvPlayer;
        mSeekData = seekData;
    }

    public abstract boolean request();

    public abstract long getSearchRange();

    public State getState() {
        return m_state;
    }

    protected void setState(State state) {
        m_state = state;
    }

    @Override
    public void onThumbnailRequestResultUpdated(int index, byte[] data) {
        ItvLog.d(TAG, "onThumbnailRequestResultUpdated");
    }

    @Override
    public void onThumbnailRequestResultFinished(boolean suc, long result) {
        ItvLog.i(TAG, "onThumbnailRequestResultFinished success: " + suc);
        // Set regardless of suc, so a failed request also ends in FINISHED.
        m_state = State.FINISHED;
    }

    public enum State {IDLE, REQUESTING, FINISHED}

    /**
     * Mutable start and end pair with a package-private constructor. toString gives, for example,
     * "0 ~ 60000".
     */
    public static final class Range {
        public long m_start;
        public long m_end;

        Range(long start, long end) {
            m_start = start;
            m_end = end;
        }

        @Override
        public String toString() {
            return String.format("%d ~ %d", m_start, m_end);
        }
    }
}
