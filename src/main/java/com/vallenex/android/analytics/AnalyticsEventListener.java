package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;

/**
 * Receives the user's actions that the analytics platform counts.
 */
public interface AnalyticsEventListener {
    void onLogin();

    void onLogout();

    /**
     * @param playable        what started playing
     * @param info            the item it is played for (e.g. the programme of a channel), or null
     * @param playModeOrdinal the ordinal of the {@link com.vallenex.android.interfaces.PlayMode}
     */
    void onStartPlayback(PlayableCopy playable, CommonInfo info, int playModeOrdinal);

    /**
     * @param stopReached  true when playback reached the end
     * @param stopPosition the position playback stopped at
     */
    void onStopPlayback(PlayableCopy playable, CommonInfo info, int playModeOrdinal, boolean stopReached, int stopPosition);

    /**
     * Trick play and purchase take the Playable itself, while start and stop take a PlayableCopy.
     */
    void onTrickplay(Playable playable, CommonInfo info, int playModeOrdinal, int trickPlayType, int trickPlayOffset);

    void onVodPurchase(Playable playable);

    void onSearch(int objectType, String query);

    /**
     * @param tabOrdinal the ordinal of the screen the user entered
     */
    void onTabEnter(int tabOrdinal);
}
