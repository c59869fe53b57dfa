/*
 * Declares the program, series, nDVR, season and metadata data that TvAsset's default methods
 * forward to through getTvAssetUnit.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * Contains information for {@link TvAsset}
 */
public interface TvAssetUnit extends Parcelable {

    String getProgramId();

    String getSeriesId();

    boolean isNdvrEnabled();

    CommonInfo getSeasonObject();

    CommonInfo getMetadataObject();


    // --- keys
    String EPISODIC = "TvAssetUnit.episodic";
    /**
     * Each key carries the TvAssetUnit. prefix, which keeps it apart from keys of other units such
     * as PurchasableUnit.
     */
    String NDVR_ENABLED = "TvAssetUnit.ndvr_enabled";
    String METADATA_ID = "TvAssetUnit.metadata_id";
    String SEASON_URI = "TvAssetUnit.season_uri";
    String SERIES_ID = "TvAssetUnit.series_id";

}
