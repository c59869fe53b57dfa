/*
 * Builds a video-on-demand asset on top of VideoDetails. It holds a second delegate, a
 * VodAssetUnit, and the defaults for trailer playable, series and season URIs, series title and
 * asset id forward to it. Both held units must be set before their defaults are used.
 */
package com.vallenex.android.interfaces;

public interface VodAsset extends VideoDetails, VodAssetUnit {

    VodAssetUnit getVodAssetUnit();
    void setVodAssetUnit(VodAssetUnit mVodAssetUnit);


    default Playable getTrailerPlayable() {
        return getVodAssetUnit().getTrailerPlayable();
    }

    default void setTrailerPlayable(Playable trailerPlayable) {
        getVodAssetUnit().setTrailerPlayable(trailerPlayable);
    }

    default String getSeriesUri() {
        return getVodAssetUnit().getSeriesUri();
    }

    default String getSeasonUri() {
        return getVodAssetUnit().getSeasonUri();
    }

    default String getSeriesTitle() {
        return getVodAssetUnit().getSeriesTitle();
    }

    default String getTvnAssetId() {
        return getVodAssetUnit().getTvnAssetId();
    }
}
