/*
 * Requests seek thumbnails from the player in batches. It splits the playable span into ranges,
 * queues them and sends one range at a time. It moves to the next range when the result callback
 * for the previous one finishes, or at once when the player rejects a request. request() starts a
 * batch only when the interval can be computed and the state is neither REQUESTING nor FINISHED.
 * cancel empties the queue so the chain stops at its next step, and a background thread can move
 * the range holding a seek position to the front of the queue.
 */
package com.vallenex.android.playback;

import android.widget.SeekBar;

import com.vallenex.android.utils.ItvLog;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class BatchRangedThumbnailRequester extends ThumbnailRequester implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "BatchRangedThumbnailRequester";
    /**
     * The interval sent when the player reports a zero duration.
     */
    private static final long THUMBNAIL_DEFAULT_INTERVAL = -1L;

    private final long mNumOfBatches;
    private final long mSeekIntervalMillis;

    private long m_minInterval = THUMBNAIL_DEFAULT_INTERVAL;
    private final VOCommonPlayer m_commonPlayer;
    /**
     * Pending ranges in send order; requestNext removes the head.
     */
    private final ArrayList<Range> m_requestQueue = new ArrayList<>();

    /**
     * Set while an adjustment thread runs; further position changes during that time are dropped.
     */
    private volatile boolean m_adjustingList = false;

    public BatchRangedThumbnailRequester(VOCommonPlayer commonPlayer, MinervaPlayer mnvPlayer, int numOfBatches, SeekData seekData) {
        super(mnvPlayer, seekData);
        // seekData must be non-null; a non-positive batch count or seek interval is rejected here
        // before any range arithmetic divides by the batch count.
        if(numOfBatches <= 0 || seekData.seekIntervalMillis <= 0){
            throw new IllegalArgumentException();
        }
        mNumOfBatches = numOfBatches;
        mSeekIntervalMillis = seekData.seekIntervalMillis;
        m_commonPlayer = commonPlayer;
    }

    @Override
    public long getSearchRange() {
        // Long.MAX_VALUE means no usable range because the span is not positive; otherwise the
        // value is -1 when the player duration is zero.
        if (!computeMinInterval())
            return Long.MAX_VALUE;
        ItvLog.i(TAG, "find minInterval as search range. >> " + m_minInterval);
        return m_minInterval;
    }

    @Override
    public boolean request() {
        final State oldState = getState();
        if (!computeMinInterval())
            return false;

        // The queue is rebuilt and the first range sent only when no batch is running and none has
        // finished; the method returns false on both paths.
        if (oldState != State.REQUESTING && oldState != State.FINISHED) {
            setState(State.REQUESTING);
            initRequestQueue();
            requestNext();
        }
        return false;
    }

    protected boolean sendRequest(Range requestRange, VOOSMPType.VO_OSMP_THUMBNAILS_PREFERENCE preference, long interval) {
        ItvLog.i(TAG, "requestThumbnails: start %d end %d preference %s interval %d", requestRange.m_start, requestRange.m_end, preference, interval);
        // request region
        VOOSMPType.VO_OSMP_RETURN_CODE rect = m_commonPlayer.requestThumbnails(requestRange.m_start, requestRange.m_end, preference, interval);
        // Only VO_OSMP_ERR_NONE counts as accepted; any other return code is logged and reported
        // as false.
        final boolean result = (rect == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE);
        if(!result){
            ItvLog.w(TAG, "requestThumbnails failed %s: start %d end %d preference %s interval %d", rect, requestRange.m_start, requestRange.m_end, preference, interval);
        }

        return result;
    }

    private void requestNext() {
        final Range rangeToRequest;
        final VOOSMPType.VO_OSMP_THUMBNAILS_PREFERENCE preference;

        synchronized (m_requestQueue) {
            if (m_requestQueue.isEmpty()) {
                ItvLog.i(TAG, "Thumbnail requests all done");
                return;
            } else {
                // The head is taken under the lock but sent after the lock is released, so a seek
                // adjustment is not blocked while the player call runs.
                rangeToRequest = m_requestQueue.remove(0);
                preference = VOOSMPType.VO_OSMP_THUMBNAILS_PREFERENCE.VO_OSMP_THUMBNAILS_LEFT_TO_RIGHT;
            }
        }

        setState(State.REQUESTING);
        // Each rejected range recurses once, so a run of rejections nests as deep as the rest of
        // the queue.
        if (!sendRequest(rangeToRequest, preference, m_minInterval)) {
            // No result callback follows a rejected request, so move on to the next range.
            requestNext();
        }
    }

    private boolean computeMinInterval() {
        long duration = getPlayerDuration(m_commonPlayer);
        if (duration <= 0) {
            ItvLog.e(TAG, "Cannot get duration " + duration + " to compute min interval");
            return false;
        }

        if (mSeekIntervalMillis <= 0) {
            ItvLog.e(TAG, "Invalid thumbnailCountLimit: " + mSeekIntervalMillis);
            return false;
        }

        // This checks getDuration, not the max-min span tested above, so a positive span with a
        // zero duration still succeeds but uses -1.
        if (m_commonPlayer.getDuration() == 0) {
            // No player duration: fall back to the default interval
            m_minInterval = THUMBNAIL_DEFAULT_INTERVAL;
        } else {
            m_minInterval = mSeekIntervalMillis;
        }

        ItvLog.i(TAG, "Min interval " + m_minInterval);
        return true;
    }

    /**
     * @return span between the player's max and min position
     */
    public static long getPlayerDuration(VOCommonPlayer commonPlayer) {
        long min = commonPlayer.getMinPosition();
        long max = commonPlayer.getMaxPosition();
        return max - min;
    }

    private void initRequestQueue() {
        m_requestQueue.clear();

        // Takes the larger of the player span and the MinervaPlayer duration.
        final long duration = Math.max(getPlayerDuration(m_commonPlayer), mnvPlayer.getDuration());
        int rangeDiv = (int) Math.ceil(duration / (double)mNumOfBatches);
        // Each range is ceil(duration / batches), raised to at least ten seek intervals and capped
        // at the whole duration. With duration 600000, 4 batches and interval 10000, ceil gives
        // 150000, which is above the 100000 floor, so there are four ranges ending at 150000,
        // 300000, 450000 and 600000. With duration 50000, the floor raises the size to 100000 and
        // the cap cuts it to 50000, so there is one range.
        rangeDiv = Math.min((int) duration, Math.max((int) mSeekIntervalMillis * 10, rangeDiv));

        Range range;
        long rangeUpper = 0;
        // The do-while adds at least one range; a zero duration gives the single range 0-0.
        do {
            // Java evaluates arguments left to right, so the start is the old upper bound and the
            // end is that bound plus rangeDiv.
            range = new Range(rangeUpper, rangeUpper += rangeDiv);
            ItvLog.i(TAG, String.format("initRequestQueue add range: %s", range));
            m_requestQueue.add(range);
        } while (rangeUpper < duration);
    }

    @Override
    public void onThumbnailRequestResultFinished(boolean result, long timePosition) {
        // The base class handles the result first; calling requestNext afterwards chains the
        // requests one after another.
        super.onThumbnailRequestResultFinished(result, timePosition);

        requestNext();
    }


    /**
     * SeekBar.OnSeekBarChangeListener callback; does nothing.
     */
    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Forwards a slider position to the seek bar progress callback.
     */
    public void onProgressChanged(final long progress) {
        // The long position is narrowed to int and passed with a null SeekBar and fromUser true.
        onProgressChanged(null, (int) progress, true);
    }

    /**
     * A seek progress changed, adjust the request sequence.
     * <p>
     * There should only be one thread request be adjusted, otherwise there are so many concurrency issue.
     * </p>
     */
    private void adjustRequestPriority(final int progress) {
        // An empty queue has nothing to reorder, so no thread is started.
        synchronized (m_requestQueue) {
            if (m_requestQueue.isEmpty())
                return;
        }

        // return if another thread is adjusting
        if (m_adjustingList)
            return;
        // A position that arrives while this flag is set is dropped, not applied later.
        m_adjustingList = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (m_requestQueue) {
                    int rangeIndex = 0;
                    // find out range index
                    for (Range range : m_requestQueue) {
                        // Bounds are inclusive, so a position on a shared boundary matches the
                        // earlier range.
                        if(progress >= range.m_start && progress <= range.m_end) {
                            ItvLog.d(TAG, String.format("seek to %d, move request range (%d-%d) to head of list", progress, range.m_start, range.m_end));
                            break;
                        }
                        rangeIndex++;
                    }

                    // rangeIndex equals size only when no range contains the position; the order
                    // is then left alone.
                    boolean needRotate = (rangeIndex != m_requestQueue.size());
                    // move the range to head of queue
                    if (needRotate) {
                        // Rotating the prefix up to the match by one moves that range to the head
                        // and keeps the others in order: with queue A,B,C,D and the position in C,
                        // the result is C,A,B,D.
                        Collections.rotate(m_requestQueue.subList(0, rangeIndex + 1), 1);
                    }
                }
                m_adjustingList = false;
            }
        }).start();
    }

    public void cancel() {
        // Only queued ranges are discarded; a request already sent still reports back, and its
        // callback then finds the queue empty and stops.
        synchronized (m_requestQueue) {
            m_requestQueue.clear();
        }
    }
}
