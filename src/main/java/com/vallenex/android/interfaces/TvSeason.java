package com.vallenex.android.interfaces;

/**
 * A live TV season, delegating to its {@link TvSeasonUnit}.
 */
public interface TvSeason extends CommonInfo, TvSeasonUnit {

    TvSeasonUnit getTvSeasonUnit();
    void setTvSeasonUnit(TvSeasonUnit tvSeasonUnit);

    default EpisodeItem[] getEpisodes() {
        return getTvSeasonUnit().getEpisodes();
    }

    /**
     * The unit returns -1 when no episode has that number.
     */
    default int indexOfEpisode(int seasonEpNumber) {
        return getTvSeasonUnit().indexOfEpisode(seasonEpNumber);
    }
}
