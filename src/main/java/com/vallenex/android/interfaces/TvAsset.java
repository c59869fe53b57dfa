package com.vallenex.android.interfaces;

/**
 * This interface wraps a tv program asset. This is a superset of the tv program.
 *
 */
public interface TvAsset extends TvProgram, VideoDetails, TvAssetUnit {
    TvAssetUnit getTvAssetUnit();
    void setTvAssetUnit(TvAssetUnit unit);

    /**
     * Checks whether this tv program is HD or not. This refers to the HD video, not the surround sound.
     *
     * @return boolean
     */
    default boolean isHD() {
        return getVideoDetailsUnit().isHD();
    }

    /**
     * Check whether this tv program has closed captions or not.
     *
     * @return boolean
     */
    default boolean isCC() {
        return getVideoDetailsUnit().isCC();
    }

    /**
     * Getter method to the year value as a String
     *
     * @return String The year or null
     */
    default String getYear() {
        return getVideoDetailsUnit().getYear();
    }

    /**
     * Getter method of the duration of the tv program in seconds
     *
     * @return int Duration in seconds
     */
    default int getDuration() {
        return getVideoDetailsUnit().getDuration();
    }

    /**
     * Get the unique id of the program.
     *
     * @return String ID
     */
    default String getProgramId() {
        return getTvAssetUnit().getProgramId();
    }

    /**
     * Get series id of the tv program.
     *
     * @return String series id
     */
    default String getSeriesId() {
        return getTvAssetUnit().getSeriesId();
    }

    /**
     * Check if this tvProgram has ndvr assets associated with it.
     *
     * @return true if it is ndvr enabled
     */
    default boolean isNdvrEnabled() {
        return getTvAssetUnit().isNdvrEnabled();
    }

    /**
     * Getter method for the episode season
     *
     * @return CommonInfo or null
     */
    default CommonInfo getSeasonObject() {
        return getTvAssetUnit().getSeasonObject();
    }

    /**
     * Getter method for the episode metadata
     *
     * @return CommonInfo or null
     */
    default CommonInfo getMetadataObject() {
        return getTvAssetUnit().getMetadataObject();
    }
}
