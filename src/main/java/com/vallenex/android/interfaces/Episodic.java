package com.vallenex.android.interfaces;

import android.content.Context;

import com.vallenex.android.utils.UIUtils;

/**
 * A content item that is an episode of a series, delegating to its {@link EpisodicUnit}.
 */
public interface Episodic extends EpisodicUnit {

    /**
     * Must be set before any default here is called, or the delegating methods fail.
     */
    EpisodicUnit getEpisodicUnit();
    void setEpisodicUnit(EpisodicUnit episodicUnit);

    default String getEpisodeTitle() {
        return getEpisodicUnit().getEpisodeTitle();
    }

    default void setEpisodeTitle(String episodeTitle) {
        getEpisodicUnit().setEpisodeTitle(episodeTitle);
    }

    default int getEpisodeNumber() {
        return getEpisodicUnit().getEpisodeNumber();
    }

    default int getSeasonNumber() {
        return getEpisodicUnit().getSeasonNumber();
    }

    /**
     * @return the season and episode numbers as shown to the user
     */
    default String getSeasonEpisodeString(Context context) {
        // Unknown numbers (-1) are passed through as they are; UIUtils decides how they appear.
        return UIUtils.getSeasonEpisodeString(context, getSeasonNumber(), getEpisodeNumber());
    }
}
