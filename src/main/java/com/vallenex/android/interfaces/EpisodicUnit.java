package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * Contains the episode information of a content item: episode title and number, season number.
 */
public interface EpisodicUnit extends Parcelable {

    String getEpisodeTitle();

    void setEpisodeTitle(String episodeTitle);

    /**
     * @return the episode number, -1 if unknown
     */
    int getEpisodeNumber();

    /**
     * @return the season number, -1 if unknown
     */
    int getSeasonNumber();

    // --- keys
    /**
     * Key strings are namespaced with "Episodic.".
     */
    String EPISODE_TITLE = "Episodic.episode_title";
    String EPISODE_NUMBER = "Episodic.episode_number";
    String SEASON_NUMBER = "Episodic.season_number";
    /**
     * The parent season and series ids are keys only, with no getter on this interface.
     */
    String SEASON_ID = "Episodic.season_id";
    String SERIES_ID = "Episodic.series_id";
}
