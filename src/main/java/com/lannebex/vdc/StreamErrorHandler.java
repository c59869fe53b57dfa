/*
 * Turns reported playback errors into timed monitoring events. Each error is counted per playback
 * second, and a single-error event goes out when that second ends. A delayed entry timer can
 * switch the stream into a persist mode, where a continue timer sends the gathered seconds and
 * counts at intervals and an exit timer, restarted by every new error, clears the mode once errors
 * stop. All Handler timers run on one looper thread owned by the instance, while playbackError and
 * the counters are also used from the callers' threads. A separate java.util.Timer drives slow
 * start detection; it sends a no-service event, after which playbackError drops errors until
 * resetVariables clears the flag.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages data about playback errors.
 */
final class StreamErrorHandler {

    private static final String TAG = StreamErrorHandler.class.getSimpleName();

    long stallTime;
    /**
     * Playback position in milliseconds of the first error in the current playback second;
     * Long.MIN_VALUE means none yet, so the first error never falls in the same second.
     */
    private long lastSingleErrorTime;
    private Context context;
    private Stream stream;
    private ContinueErrorsRunnable continueErrorsRunnable;
    private EntryErrorsRunnable entryErrorsRunnable;
    private ExitErrorsRunnable exitErrorsRunnable;
    private Handler errorHandler;
    long lastErrorStart;
    long frameErrorCount;
    int continueErrorCount;
    int continueSecondsInError;
    /**
     * Errors gathered since the first error of the current second; the delayed single-error
     * runnable reads this and then zeroes it.
     */
    private int inSecondErrorCount;
    int totalErrorCount;
    int totalSecondsInError;
    private int lastErrorType;
    private int lastErrorsCount;
    private long lastErrorEventOffset;
    private Monitor.PlaybackErrorType lastPlaybackErrorType;

    private Timer slowStartTimer;
    boolean slowStartTimersStarted;
    boolean noServiceErrorSent;
    /**
     * Set from the first error until the entry runnable fires or a reset; while it is set, further
     * errors only mark the pending entry runnable as asking for persist mode.
     */
    private boolean isEntryTimerScheduled;
    long noServiceTime;
    boolean isInErrorPersist;

    StreamErrorHandler(Context context, Stream stream) {

        this.stallTime = 0;
        this.lastSingleErrorTime = Long.MIN_VALUE;
        this.lastErrorStart = 0;
        this.frameErrorCount = 0;
        this.continueErrorCount = 0;
        this.continueSecondsInError = 0;
        this.inSecondErrorCount = 0;
        this.totalErrorCount = 0;
        this.totalSecondsInError = 0;
        this.lastErrorType = 0;
        this.lastErrorsCount = 0;
        this.lastErrorEventOffset = 0;
        this.lastPlaybackErrorType = null;
        this.slowStartTimersStarted = false;
        this.noServiceErrorSent = false;
        this.noServiceTime = 0;
        this.isEntryTimerScheduled = false;
        this.isInErrorPersist = false;

        this.context = context;
        this.stream = stream;
        // Each instance starts its own looper thread; quit ends it once the stream is freed.
        HandlerThread errorThread = new HandlerThread("ErrorHandlerThread");
        errorThread.start();
        errorHandler = new Handler(errorThread.getLooper());
    }

    /**
     * Records one report of count errors: each accepted call updates the last-error fields and
     * both running counters, then either opens a new single-error window for this playback second
     * or adds to the open one.
     */
    void playbackError(final int reason, final Monitor.StreamType type, final Monitor.PlaybackErrorType errorType, final int count,
            final long offset) {

        lastErrorStart = System.currentTimeMillis();
        if (!noServiceErrorSent) {
            MonitorLog.info(context, stream.configuration, "Event add: playback_error", "reason=" + reason + " PlaybackErrorType=" + errorType);

            // Outside persist mode the first error schedules the entry timer, and any later error
            // before it fires marks it, so persist mode starts only when at least two reports
            // arrive within delay_error_entry.
            boolean isPersistModeStarted = isInErrorPersist;
            if (!isPersistModeStarted) {
                if (!isEntryTimerScheduled) {
                    startEntryErrorTimer();
                    isEntryTimerScheduled = true;
                } else {
                    if (entryErrorsRunnable != null) {
                        entryErrorsRunnable.requestPersistMode();
                    }
                }
            }

            lastErrorType = reason;
            stream.playback.lastStreamType = type;
            lastPlaybackErrorType = errorType;
            lastErrorsCount = count;
            continueErrorCount = continueErrorCount + count;
            totalErrorCount = totalErrorCount + count;
            lastErrorEventOffset = offset;
            long playbackPosition = stream.playback.getCurrentPlaybackPosition(lastErrorStart);
            // Errors are grouped by whole playback seconds: positions 4200 and 4950 both give
            // second 4 and count as the same second, while 5010 opens second 5.
            boolean isSameSecondError = (playbackPosition / 1000) == (lastSingleErrorTime / 1000);
            // Delay to the next second boundary: for position 4200 it is 1000 - 200 = 800 ms, so
            // the single-error event goes out as that second ends.
            long timeToNextSecond = 1000 - (playbackPosition % 1000);

            if (isSameSecondError) {
                Log.d(TAG, "not first error in this playback second");

                // In persist mode every error, even one in the same second, pushes the exit timer
                // back, so the mode clears only after delay_error_exit with no errors.
                if (isInErrorPersist) {
                    restartExitErrorTimer();
                } else {
                    inSecondErrorCount += count;
                }

            } else {
                Log.d(TAG, "first error in this playback second");

                lastSingleErrorTime = playbackPosition;
                continueSecondsInError++;
                totalSecondsInError++;
                // Runs after the increments, so a report with count 0 leaves the seconds counters
                // at zero whenever the matching error count is still zero.
                checkTotalAndContinueCounters();

                if (isInErrorPersist) {
                    restartExitErrorTimer();
                } else {
                    inSecondErrorCount = count;
                    Log.d(TAG, "single error post delayed " + timeToNextSecond);
                    // Runs on the error looper and sends the count gathered by then, with the
                    // reason, type and offset of the error that opened the second, then zeroes the
                    // count for the next second.
                    errorHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "single error timer fired");
                            startSvcErrorSingle(reason, type, errorType, inSecondErrorCount, offset);
                            inSecondErrorCount = 0;
                        }
                    }, timeToNextSecond);
                }
            }
        } else {
            MonitorLog.info(context, stream.configuration, "Event playback_error skipped: no_service event was sent");
        }
    }

    /**
     * The flag is set before queueing event 294, so playbackError drops every later error until
     * resetVariables clears it.
     */
    private void sendNoServiceEvent(long offset) {
        noServiceErrorSent = true;

        SendEvent evt = EventsFactory.create(context, stream.configuration, 294, System.currentTimeMillis(), null, stream.getRegisters(), offset);
        EventQueue.getInstance().add(evt);
    }

    /**
     * Skipped while the playback settle timer runs. The event data hold the reason, a fixed 1, the
     * error count and the error type value, or 0 when the type is null; the stream type picks the
     * flag addition, and any other type adds none.
     */
    private void startSvcErrorSingle(int reason, Monitor.StreamType type, Monitor.PlaybackErrorType errorType, int errorCount, long offset) {
        if (!stream.playback.playbackSettleTimerStarted) {
            long playbackErrorTypeValue = (errorType != null) ? errorType.getValue() : 0;

            SendEvent evt = EventsFactory.create(context, stream.configuration, 396, System.currentTimeMillis(),
                    new long[]{reason, 1, errorCount, playbackErrorTypeValue}, stream.getRegisters(), offset);

            switch (type) {
                case AUDIO:
                    evt.setFlagsAddition(128);
                    break;

                case VIDEO:
                    evt.setFlagsAddition(129);
                    break;

                case AUDIO_VIDEO:
                    evt.setFlagsAddition(130);
                    break;

                default:
                    break;
            }

            EventQueue.getInstance().add(evt);

        } else {
            Log.d(TAG, "single error cancelled because playbackSettleTimerStarted");
        }
    }

    /**
     * Only when the event is sent are the continue counters zeroed, so each persist report covers
     * the time since the previous one.
     */
    private void startSvcErrorPersist(int secondsInError, int countsForSeconds, long offset) {
        if (!stream.playback.playbackSettleTimerStarted) {
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 397, System.currentTimeMillis(),
                    new long[]{0, secondsInError, countsForSeconds}, stream.getRegisters(), offset));
            continueSecondsInError = 0;
            continueErrorCount = 0;
        }
    }

    /**
     * Same as startSvcErrorPersist but queues event 398; it is used when persist mode ends.
     */
    private void startSvrErrorCleared(int secondsInError, int countsForSeconds, long offset) {
        if (!stream.playback.playbackSettleTimerStarted) {
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 398, System.currentTimeMillis(),
                    new long[]{0, secondsInError, countsForSeconds}, stream.getRegisters(), offset));
            continueSecondsInError = 0;
            continueErrorCount = 0;
        }
    }

    /**
     * Keeps seconds in line with counts: a seconds counter is zeroed whenever its error count is
     * zero.
     */
    void checkTotalAndContinueCounters() {
        if (continueErrorCount == 0)
            continueSecondsInError = 0;

        if (totalErrorCount == 0)
            totalSecondsInError = 0;
    }

    /**
     * Called by the entry runnable; does nothing unless persist mode was asked for before it
     * fired, or while the settle timer runs. The counters are zeroed first, so the opening persist
     * event always carries 0 seconds and 0 errors.
     */
    private void startErrorPersist(boolean isRequestPersistModeBeforeEntryTimerFired) {
        if (isRequestPersistModeBeforeEntryTimerFired && !stream.playback.playbackSettleTimerStarted) {
            continueSecondsInError = 0;
            continueErrorCount = 0;

            // call startSvcErrorPersist() with start time zero seconds and zero count.
            startSvcErrorPersist(0, 0, lastErrorEventOffset);
            // The exit timer is armed so persist mode ends if no error follows within
            // delay_error_exit; the continue timer sends interim reports until then.
            restartExitErrorTimer();
            restartContinueErrorTimer();
            isInErrorPersist = true;

            Log.d(TAG, "persist mode started");
        }
    }

    /**
     * Fires every delay_error_continue while persist mode lasts, reports the counters gathered
     * since the last report, which are then zeroed, and rearms itself.
     */
    private void continueErrorPersist() {
        checkTotalAndContinueCounters();
        startSvcErrorPersist(continueSecondsInError, continueErrorCount, lastErrorEventOffset);
        restartContinueErrorTimer();
        isInErrorPersist = true;

        Log.d(TAG, "persist mode continued");
    }

    /**
     * Called by the exit runnable: reports the last interval as cleared and stops the interim
     * reports; since the entry runnable has already fired, the next error starts a new entry
     * cycle.
     */
    void stopErrorPersist() {
        checkTotalAndContinueCounters();
        startSvrErrorCleared(continueSecondsInError, continueErrorCount, lastErrorEventOffset);
        cancelErrorTimer(continueErrorsRunnable);
        isInErrorPersist = false;

        Log.d(TAG, "persist mode stopped");
    }

    /**
     * Replaces any pending entry runnable, carrying its persist request over, and posts a fresh
     * one after delay_error_entry milliseconds.
     */
    private void startEntryErrorTimer() {

        boolean isRequestPersistModeBeforeTimerFired = entryErrorsRunnable!= null ? entryErrorsRunnable.isPersistModeRequested() : false;
        cancelErrorTimer(entryErrorsRunnable);
        entryErrorsRunnable = new EntryErrorsRunnable();
        if (isRequestPersistModeBeforeTimerFired) {
            entryErrorsRunnable.requestPersistMode();
        }

        long time = stream.configuration.getLong("delay_error_entry");
        errorHandler.postDelayed(entryErrorsRunnable, time);

        Log.d(TAG, "EntryErrors: scheduled (" + time + ")");
    }

    /**
     * Cancel-then-post keeps at most one continue runnable pending, and each call moves its
     * deadline to delay_error_continue from now; restartExitErrorTimer works the same way with
     * delay_error_exit.
     */
    private void restartContinueErrorTimer() {
        cancelErrorTimer(continueErrorsRunnable);
        continueErrorsRunnable = new ContinueErrorsRunnable();

        long time = stream.configuration.getLong("delay_error_continue");
        errorHandler.postDelayed(continueErrorsRunnable, time);

        Log.d(TAG, "ContinueError: scheduled (" + time + ")");
    }

    private void restartExitErrorTimer() {
        cancelErrorTimer(exitErrorsRunnable);
        exitErrorsRunnable = new ExitErrorsRunnable();

        long time = stream.configuration.getLong("delay_error_exit");
        errorHandler.postDelayed(exitErrorsRunnable, time);

        Log.d(TAG, "ExitErrors: scheduled (" + time + ")");
    }

    /**
     * Unlike the exit and continue variants it also drops the reference, so the next
     * startEntryErrorTimer carries no persist request over.
     */
    private void cancelEnterErrorTimer() {
        if (entryErrorsRunnable!= null) {
            cancelErrorTimer(entryErrorsRunnable);
            entryErrorsRunnable = null;
        }
    }

    void cancelExitErrorTimer() {
        if (exitErrorsRunnable != null) {
            cancelErrorTimer(exitErrorsRunnable);
        }
    }

    private void cancelContinueErrorTimer() {
        if (continueErrorsRunnable != null) {
            cancelErrorTimer(continueErrorsRunnable);
        }
    }

    /**
     * removeCallbacks matches by object identity, which is why each runnable field keeps the exact
     * instance that was posted.
     */
    private void cancelErrorTimer(Runnable errorTimer) {
        if (errorTimer != null) {
            Log.d(TAG, "Errors: " + errorTimer.getClass().getSimpleName() + " CANCELLED");
            errorHandler.removeCallbacks(errorTimer);
        }
    }

    /**
     * Restarts slow start detection; with a delay_slow_start of zero or less no Timer is created
     * and slowStartTimersStarted stays false.
     */
    void startSlowStartTimer() {
        Log.d(TAG, "SlowStart: startSlowStartTimer() called");
        stopSlowStartTimer();

        long slowStartDelay = stream.configuration.getLong("delay_slow_start");
        if (0 < slowStartDelay) {
            slowStartTimersStarted = true;

            slowStartTimer = new Timer();
            SlowStartTask slowStartTask = new SlowStartTask();
            slowStartTimer.schedule(slowStartTask, slowStartDelay);

        } else {
            Log.d(TAG, "SlowStart: SlowStartTimer does not started: error delay");
        }
    }

    /**
     * cancel stops the Timer's thread and discards its task, and a cancelled Timer cannot be
     * scheduled again, so startSlowStartTimer always builds a new one.
     */
    void stopSlowStartTimer() {
        Log.d(TAG, "SlowStart: stopSlowStartTimer() called");
        slowStartTimersStarted = false;
        if (slowStartTimer != null) {
            slowStartTimer.cancel();
            slowStartTimer.purge();
        }
    }

    /**
     * isInErrorPersist is not reset here, so it survives a reset even though its timers are
     * cancelled.
     */
    void resetVariables() {
        stallTime = 0;
        frameErrorCount = 0;
        lastErrorStart = 0;
        stopSlowStartTimer();
        slowStartTimer = null;
        slowStartTimersStarted = false;
        lastSingleErrorTime = Long.MIN_VALUE;
        lastErrorType = 0;
        lastPlaybackErrorType = null;
        continueErrorCount = 0;
        inSecondErrorCount = 0;
        totalSecondsInError = 0;
        continueSecondsInError = 0;
        totalErrorCount = 0;
        lastErrorEventOffset = 0;
        cancelEnterErrorTimer();
        isEntryTimerScheduled = false;
        cancelExitErrorTimer();
        cancelContinueErrorTimer();
        // Clearing this lets playbackError accept errors again and lets the slow start task send
        // its events once more.
        noServiceErrorSent = false;
        noServiceTime = 0;
        lastErrorsCount = 0;
    }

    /**
     * Ends the looper thread of the error timers, for a stream that is freed.
     */
    void quit() {
        // quitSafely still runs messages that are already due but drops delayed ones, so pending
        // error timers never fire after this.
        errorHandler.getLooper().quitSafely();
    }

    /**
     * Holds whether a second error arrived while it was pending; run clears isEntryTimerScheduled
     * first, so the next error after it schedules a new entry timer.
     */
    private class EntryErrorsRunnable implements Runnable {
        boolean startPersist = false;

        @Override
        public void run() {
            Log.d(TAG, "EntryErrors: fired (startErrorPersist or exit)");
            isEntryTimerScheduled = false;
            startErrorPersist(startPersist);
            startPersist = false;
        }

        void requestPersistMode() {
            Log.d(TAG, "EntryErrors: persist mode requested");
            this.startPersist = true;
        }

        boolean isPersistModeRequested() {
            return startPersist;
        }
    }

    private class ExitErrorsRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "ExitErrors: fired (stopErrorPersist)");
            stopErrorPersist();
        }
    }

    private class ContinueErrorsRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "ContinueErrors: fired (continueErrorPersist)");
            continueErrorPersist();
        }
    }

    /**
     * Runs on the Timer's own thread, not on the error looper. If playback has not started, no
     * no-service event was sent and the media type is known, it queues an event code picked by
     * media type: 253 for ON_DEMAND, 391 for both PVR types and 163 for linear, broadcast or any
     * other type.
     */
    private class SlowStartTask extends TimerTask {
        @Override
        public void run() {
            slowStartTimersStarted = false;
            if (!stream.playback.playbackWasStarted && !noServiceErrorSent && stream.playback.mediaType != null) {
                noServiceTime = System.currentTimeMillis();
                SendEvent evt;

                switch (stream.playback.mediaType) {
                    case ON_DEMAND:
                        evt = EventsFactory.create(context, stream.configuration, 253, System.currentTimeMillis(), null, stream.getRegisters());
                        EventQueue.getInstance().add(evt);
                        break;

                    case LINEAR_CHANNEL:
                    case BROADCAST_CHANNEL:
                        evt = EventsFactory.create(context, stream.configuration, 163, System.currentTimeMillis(), null, stream.getRegisters());
                        EventQueue.getInstance().add(evt);
                        break;

                    case PVR:
                        evt = EventsFactory.create(context, stream.configuration, 391, System.currentTimeMillis(), null, stream.getRegisters());
                        EventQueue.getInstance().add(evt);
                        break;

                    case NETWORK_PVR:
                        evt = EventsFactory.create(context, stream.configuration, 391, System.currentTimeMillis(), null, stream.getRegisters());
                        EventQueue.getInstance().add(evt);
                        break;

                    default:
                        evt = EventsFactory.create(context, stream.configuration, 163, System.currentTimeMillis(), null, stream.getRegisters());
                        EventQueue.getInstance().add(evt);
                        break;
                }

                Log.d(TAG, "SlowStart: SlowStartTimer event added");

                // This sets noServiceErrorSent, so later runs send nothing and playbackError drops
                // errors.
                sendNoServiceEvent(stream.offset);
            }
        }
    }
}
