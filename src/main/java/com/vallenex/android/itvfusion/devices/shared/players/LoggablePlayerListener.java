/*
 * Wraps another PlayerListener as a decorator for debugging. Each callback writes one debug line
 * and then forwards the exact same arguments to the wrapped listener, so behaviour does not
 * change. The log line is written before forwarding, so it appears even if the wrapped listener
 * throws. Formatting uses Locale.ROOT, so numbers in the log do not depend on the device language.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.annotation.SuppressLint;
import android.view.View;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.utils.ItvLog;

import java.util.Locale;

/**
 *         Implementation to log any call for debug only.
 *         No changes in logic.
 */
public class LoggablePlayerListener implements PlayerListener {

    private static final String TAG = "LoggablePlayerListener";

    /**
     * Every call is delegated here. A null origin fails on the first callback, after the log line
     * has been written.
     */
    private final PlayerListener origin;

    public LoggablePlayerListener(final PlayerListener origin) {
        this.origin = origin;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onError(PlayableCopy playback, PlayableResource attemptedPlayable, PlayMode mode, int errorCode, Exception e) {
        // The exception is not part of the log line. It is only passed on to the wrapped listener.
        ItvLog.d(TAG, String.format(Locale.ROOT, "onError (mode: %s) (errorCode: %d) (playback: %s) (resource: %s)", mode, errorCode, playback, attemptedPlayable));
        origin.onError(playback,  attemptedPlayable,  mode,  errorCode,  e);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onFinish(PlayableCopy playable, PlayMode mode) {
        ItvLog.d(TAG, String.format(Locale.ROOT, "onFinish (mode: %s) (playback: %s)", mode, playable));
        origin.onFinish(playable, mode);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onStop(PlayableCopy playback, CommonInfo exitInfo, PlayMode mode, boolean wasVisible, boolean changingPlayback, boolean fullScreen, int totalDuration) {
        // The fullScreen and totalDuration arguments are forwarded but not logged.
        ItvLog.d(TAG, String.format(Locale.ROOT, "onStop (mode: %s) (playback: %s) (exitInfo: %s)(byParentalControl: %s) (playbackIsChanging: %s)", mode, playback, exitInfo, wasVisible, changingPlayback));
        origin.onStop(playback, exitInfo, mode, wasVisible, changingPlayback, fullScreen, totalDuration);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onStartPlayback(PlayableCopy playable, PlayMode mode, boolean changingPlayback) {
        ItvLog.d(TAG, String.format(Locale.ROOT, "onStartPlayback (mode: %s) (playback: %s)", mode, playable));
        origin.onStartPlayback(playable, mode, changingPlayback);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onPause(PlayableCopy playback, PlayMode mode) {
        ItvLog.d(TAG, String.format(Locale.ROOT, "onPause (mode: %s) (playback: %s)", mode, playback));
        origin.onPause(playback, mode);

    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onSeek(PlayableCopy playback, PlayMode mode, boolean wasFastFoward, int durationInterval) {
        // Logs the seek direction flag and the interval value as received, with no unit
        // conversion.
        ItvLog.d(TAG, String.format(Locale.ROOT,"onSeek (mode: %s) (playback: %s) (forward: %s) (duration: %d)", mode, playback, wasFastFoward, durationInterval));
        origin.onSeek(playback, mode, wasFastFoward, durationInterval);

    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onGesture(int gesture) {
        // Prints "FOCUS_UP" only for View.FOCUS_UP and "FOCUS_DOWN" for every other value. The raw
        // int is what gets forwarded.
        ItvLog.d(TAG, String.format(Locale.ROOT, "onGesture (gesture: %s)", View.FOCUS_UP == gesture ? "FOCUS_UP" : "FOCUS_DOWN"));
        origin.onGesture(gesture);

    }

    @SuppressLint("DefaultLocale")
    @Override
    public void startPlayback(CommonInfo commonInfo, int playFromPosition, boolean showNavigationBar, boolean fullScreen) {
        // showNavigationBar and fullScreen are forwarded but not logged.
        ItvLog.d(TAG, String.format(Locale.ROOT,"startPlayback (Playable: %s) (position: %s)", commonInfo, playFromPosition));
        origin.startPlayback(commonInfo, playFromPosition, showNavigationBar, fullScreen);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onPlayerStopEvent(PlayableCopy playback, PlayMode mode, boolean byProgram, long currentPosition) {
        // The mode and byProgram arguments are forwarded but not logged.
        ItvLog.d(TAG, String.format(Locale.ROOT,"onPlayerStopEvent (Playable: %s) (streamDurationMs: %s)", playback, currentPosition));
        origin.onPlayerStopEvent(playback, mode, byProgram, currentPosition);
    }
}
