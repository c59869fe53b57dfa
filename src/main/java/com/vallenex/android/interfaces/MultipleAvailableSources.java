package com.vallenex.android.interfaces;

import android.os.Parcelable;

import java.util.List;

/**
 * Extends its own unit interface as well as exposing it through a getter and setter.
 */
public interface MultipleAvailableSources extends MultipleAvailableSourcesUnit {

    MultipleAvailableSourcesUnit getMultipleAvailableSourcesUnit();
    void setMultipleAvailableSourcesUnit(MultipleAvailableSourcesUnit unit);

    /**
     * Inner interface wrapping data about the source of the {@link MultipleAvailableSources} object
     */
    interface MainSource extends TimedUnit, Parcelable {
        /**
         * The caller supplies the reference time instead of the method reading the clock.
         */
        boolean isCatchupExpired(long deviceTime);
        String getContentId();
        int getChannelId();
        int getBookmarkPosition();
        boolean isCatchupEnabled();
        List<PlayableResource> getPlayableResources();
        void setBookmarkPosition(int bookmarkPosition);
        void setChannelId(int channelId);
        void setStartDateTime(long startDateTime);
        long getExpiresDateTime();
    }

    /**
     * The source of the MultipleAvailableSources object:
     * LIVE_TV: live tv
     * FUTURE_LIVE_TV: future live tv
     * CATCHUP_TV: catch-up tv
     * RECORDINGS: recorded program
     * UNKNOWN: default and unknown type
     */
    enum Source {
        /**
         * UNKNOWN is the default when the source cannot be determined.
         */
        LIVE_TV, FUTURE_LIVE_TV, CATCHUP_TV, RECORDINGS, UNKNOWN
    }
}
