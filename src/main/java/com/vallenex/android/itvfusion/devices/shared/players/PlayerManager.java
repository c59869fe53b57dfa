package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.utils.async.Promise;

public interface PlayerManager extends PlayerCommunicator {

    /**
     * Throws InstantiationException when fullscreen cannot be entered.
     */
    void goFullScreen() throws InstantiationException;

    void restoreSize();

    void onStoppingPlayback();

    /**
     * Set Bookmark for playback
     *
     * @param playable     VOD to update time position
     * @param newBookmark Position in ms
     */
    void setBookmark(Playable playable, int newBookmark);

    /**
     * Set watched state for VOD
     *
     * @param playable   VOD to update time position
     * @param bookmark   VOD in millis
     * @param isComplete completed or not
     */
    Promise<Void> setWatched(Playable playable, int bookmark, boolean isComplete);

    /**
     * Move shadow status bar out of sight
     */
    void hideStatusBar();

    /**
     * Move shadow status bar back into position
     */
    void showStatusBar();

    boolean isFullScreen();
}
