/*
 * Takes thumbnail objects delivered by the underlying player, turns each one's timestamp into a
 * seek position, stores its image bytes in the slot for that position and then notifies listeners
 * with the slot index. In LIVE mode, timestamps are shifted by an offset fixed at construction.
 * When the player's minimum position plus the timestamp is positive, the timestamp is re-derived
 * from the previous one and an interval learned from repeated deltas. Thumbnails that land before
 * the seekable start are dropped. In other modes the raw timestamp is the position.
 */
package com.vallenex.android.playback;

import android.content.Context;

import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.utils.ItvLog;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPThumbnail;

public final class EmbeddedThumbnailHandler extends ThumbnailHandler {
    private static final String TAG = "EmbeddedThumbnailHandler";

    private long mPreviousTimestamp;
    private long mThumbIntervalCandidate, mGuessedThumbInterval;
    private boolean sizePrinted = false;
    private final VOCommonPlayer mPlayer;
    private final long mLiveOffset;

    public EmbeddedThumbnailHandler(Context context, SeekData seekData, final VOCommonPlayer player,
                                    final MinervaPlayer mnvPlayer) {
        super(context, seekData, mnvPlayer);
        mPlayer = player;
        // Computed once here, so the offset stays fixed for the handler's lifetime even if the
        // playback position or the player's minimum position changes later.
        mLiveOffset = mSeekData.padIn + mnvPlayer.getCurrentPosition() + mPlayer.getMinPosition();
    }

    public void onUpdated(Object object) {
        if (object == null) {
            return;
        }
        // addThumbnail casts to the player's thumbnail type, so any other object type throws
        // ClassCastException. A result of -1 means the thumbnail was dropped and no listener is
        // told.
        final int thumbnailIndex = addThumbnail(object);
        if (thumbnailIndex >= 0) {
            final VOOSMPThumbnail thumb = (VOOSMPThumbnail) object;
            onUpdated(thumbnailIndex, thumb.getThumbnailData());
        }
    }

    @Override
    protected int addThumbnail(Object object) {
        VOOSMPThumbnail thumbnail = (VOOSMPThumbnail) object;
        if (!sizePrinted) {
            ItvLog.i(TAG, "addThumbnail() Thumbnail size: %dx%d", thumbnail.getWidth(), thumbnail.getHeight());
            sizePrinted = true;
        }

        long timestamp = thumbnail.getTimestamp();
        // mPreviousTimestamp starts at 0, so the first delta equals the first timestamp.
        final long delta = timestamp - mPreviousTimestamp;

        // The interval is locked once two consecutive deltas match. For example, with deltas of
        // 2000 and then 2000, the first sets the candidate to 2000 and the second sets the guess
        // to 2000. After that the candidate no longer changes.
        if (mThumbIntervalCandidate == delta) {
            mGuessedThumbInterval = delta;
        } else if (mGuessedThumbInterval == 0) {
            mThumbIntervalCandidate = delta;
        }

        long position;
        if (mSeekData.playMode == PlayMode.LIVE) {
            if (mPlayer.getMinPosition() + timestamp > 0) {
                // Derive the timestamp from the previous one and the guessed thumbnail interval
                timestamp = mPreviousTimestamp + Math.min(mGuessedThumbInterval, delta);
            }
            position = timestamp + mLiveOffset;

            if (position < 0) {
                // Thumbnail lies before the start of the seekable range
                return -1;
            }
        } else {
            position = timestamp;
        }

        // Stores the possibly derived timestamp, so the next delta is measured from it rather than
        // from the raw value.
        mPreviousTimestamp = timestamp;

        return addThumbnail(position, thumbnail.getThumbnailData());
    }
}
