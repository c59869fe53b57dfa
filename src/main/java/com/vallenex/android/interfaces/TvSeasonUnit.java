package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * Contains the episodes of a live TV season.
 */
public interface TvSeasonUnit extends Parcelable {

    EpisodeItem[] getEpisodes();

    /**
     * @return the index in {@link #getEpisodes()} of the episode with the given number, -1 if none
     */
    int indexOfEpisode(int seasonEpNumber);

    // --- keys
    String EPISODES = "TvSeasonUnit.episodes";
    /**
     * These keys are namespaced with "TvSeasonUnit.", as the other units' keys are.
     */
    String TITLE = "TvSeasonUnit.title";
}
