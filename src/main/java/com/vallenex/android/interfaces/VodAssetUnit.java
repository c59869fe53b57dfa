/*
 * Declares parcelable VOD data: a settable trailer playable, series and season URIs, a series
 * title and an asset id, plus keys for the four string fields.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface VodAssetUnit extends Parcelable {

    Playable getTrailerPlayable();
    void setTrailerPlayable(Playable trailerPlayable);

    String getSeriesUri();
    String getSeasonUri();

    String getSeriesTitle();

    String getTvnAssetId();

    String SERIES_URI = "VodAssetUnit.series_uri";
    String SEASON_URI = "VodAssetUnit.season_uri";

    String SERIES_TITLE = "VodAssetUnit.series_title";
    String TVN_ASSET_ID = "VodAssetUnit.tvn_asset_id";
}
