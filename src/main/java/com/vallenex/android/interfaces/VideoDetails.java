/*
 * Mixes common info, credits and genre with video details, forwarding the HD, caption, year and
 * trailer queries to a held VideoDetailsUnit; getDuration has no default here, so implementers
 * still provide it.
 */
package com.vallenex.android.interfaces;

public interface VideoDetails extends CommonInfo, Credits, Genre, VideoDetailsUnit {

    VideoDetailsUnit getVideoDetailsUnit();
    void setVideoDetailsUnit(VideoDetailsUnit mVideoDetailsUnit);

    default boolean isHD() {
        return getVideoDetailsUnit().isHD();
    }

    default boolean isCC() {
        return getVideoDetailsUnit().isCC();
    }

    default String getYear() {
        return getVideoDetailsUnit().getYear();
    }

    default boolean hasTrailer() {
        return getVideoDetailsUnit().hasTrailer();
    }

    default String getTrailer() {
        return getVideoDetailsUnit().getTrailer();
    }

}
