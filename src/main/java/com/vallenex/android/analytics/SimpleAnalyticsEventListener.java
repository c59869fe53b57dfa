package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;

/**
 * The listener used until the screen sets one backed by the analytics manager: it sends nothing.
 */
public class SimpleAnalyticsEventListener implements AnalyticsEventListener {
    /**
     * Every method is empty, so code can call the listener before a real one is set without
     * checking for null, and nothing is sent.
     */
    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onStartPlayback(PlayableCopy playable, CommonInfo info, int playModeOrdinal) {
    }

    @Override
    public void onStopPlayback(PlayableCopy playable, CommonInfo info, int playModeOrdinal, boolean stopReached, int stopPosition) {
    }

    @Override
    public void onTrickplay(Playable playable, CommonInfo info, int playModeOrdinal, int trickPlayType, int trickPlayOffset) {
    }

    @Override
    public void onVodPurchase(Playable playable) {
    }

    @Override
    public void onSearch(int objectType, String query) {
    }

    @Override
    public void onTabEnter(int tabOrdinal) {
    }
}
