package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;

/**
 * Events the mobile player reports to the screen that hosts it.
 */
public interface PlayerListener {

    /**
     * Both the playing copy and the resource that failed are passed, so the host can tell which
     * attempt failed.
     */
    void onError(PlayableCopy playback, PlayableResource attemptedPlayable, PlayMode mode, int errorCode, Exception e);

    void onFinish(PlayableCopy playable, PlayMode mode);

    void onStop(PlayableCopy playback, CommonInfo exitInfo, PlayMode mode, boolean wasVisible, boolean changingPlayback, boolean fullScreen, int totalDuration);

    void onStartPlayback(PlayableCopy playable, PlayMode mode, boolean changingPlayback);

    void onPause(PlayableCopy playback, PlayMode mode);

    void onSeek(PlayableCopy playback, PlayMode mode, boolean wasFastForward, int durationInterval);

    /**
     * @param gesture {@link android.view.View#FOCUS_UP} or {@link android.view.View#FOCUS_DOWN}
     */
    void onGesture(int gesture);

    void startPlayback(CommonInfo commonInfo, int playFromPosition, boolean showNavigationBar, boolean fullScreen);

    /**
     * This reports the position reached at the stop, while onStop reports a total duration
     * instead.
     */
    void onPlayerStopEvent(PlayableCopy playback, PlayMode mode, boolean byProgram, long currentPosition);
}
