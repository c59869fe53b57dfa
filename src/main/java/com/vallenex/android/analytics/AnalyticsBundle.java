package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayableCopy;

/**
 * What a playback event message to {@link AnalyticsEventListenerImpl#ANALYTICS_HANDLER} carries:
 * the played item, the item it was played for, and the play mode's ordinal.
 */
public class AnalyticsBundle {
    private final PlayableCopy playable;
    private final CommonInfo subObject;
    /**
     * The play mode is kept as an ordinal, matching the listener's playModeOrdinal parameter.
     */
    private final int playMode;

    /**
     * Nothing is checked or converted here; the bundle only carries the three values as given.
     */
    public AnalyticsBundle(PlayableCopy playable, CommonInfo subObject, int playMode) {
        this.playable = playable;
        this.subObject = subObject;
        this.playMode = playMode;
    }

    public PlayableCopy getPlayable() {
        return playable;
    }

    public CommonInfo getSubObject() {
        return subObject;
    }

    public int getPlayMode() {
        return playMode;
    }
}
