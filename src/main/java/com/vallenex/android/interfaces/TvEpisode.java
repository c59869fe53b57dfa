package com.vallenex.android.interfaces;

/**
 * A live TV episode with its details and the programs it can be watched from.
 */
public interface TvEpisode extends EpisodeItem, Episodic, MultipleSources {

    /**
     * @return the URI of the season, null if the episode has none
     */
    String getSeasonUri();
}
