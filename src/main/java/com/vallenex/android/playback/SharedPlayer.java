package com.vallenex.android.playback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PRMManager;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.R;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.playback.MinervaPlayerCallback.Code;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.debug.Stopwatch;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Base class with common methods for the video player.
 */
public abstract class SharedPlayer implements MinervaPlayer {

    private static final String TAG = "SharedPlayer";
    // tracks number of playback retries
    protected int retryPlaybackCounter = 0;
    /**
     * setVideoUrlInternal resets the counter to zero only when a new URL arrives outside a retry;
     * nothing in this class compares the counter against this maximum.
     */
    public static final int RETRY_PLAYBACK_COUNTER_MAX = 3;

    protected static final long DEFAULT_POSITION = (long) -1;
    /**
     * When true, setVideoUrlInternal treats even an unchanged URL as a fresh tune. The flag is
     * cleared there and in stopVideo, and it is separate from mIsErrorOccurred, which guards
     * onError.
     */
    protected boolean mErrorOccurred;

    protected boolean mIsMuted = false;
    /**
     * retryPlayback sets this flag, and Code.START, Code.SEEK_COMPLETE or stopVideo clear it.
     * While it is set, setVideo does not recompute isSameChannel, so a retry keeps the remembered
     * audio and subtitle languages.
     */
    protected boolean mIsRetryingPlayback;// when true: because of retry restart, the UI won't update position, buffering indicator etc

    protected boolean mIsEncrypted;

    /**
     * Bound to the main looper; it carries callbacks posted from other threads and the delayed
     * mReplayRunnable.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    protected float currentPlaybackSpeed = 1.0f;    // Normal - no acceleration/deacceleration

    /**
     * Because this is a HashSet, registering the same callback twice still delivers each event to
     * it once, and the order in which callbacks are called is not defined.
     */
    protected final Set<MinervaPlayerCallback> mListeners = new HashSet<>();
    protected SurfaceView mSurfaceView;
    /**
     * resume and seekTo set this flag when an expired pause session forces a retry; Code.START
     * clears it once the restarted stream is running.
     */
    private boolean isPlayerSessionTimeoutResume = false;

    /**
     * Current overall position requested from player.
     */
    protected long mPosition;

    /**
     * Difference between the player duration and the live position of a restart TV stream.
     */
    protected long restartStreamOffset;

    protected PlayMode mMode;
    /**
     * stopVideo copies mMode here before clearing the current content, and getPreviousMode returns
     * it.
     */
    protected PlayMode mOldMode;
    protected boolean mIsTrackingUserSeek;

    /**
     * From the {@link #setVideo(CommonInfo, PlayableResource, PlayMode, long, boolean)} method.
     */
    protected CommonInfo mVideo;
    /**
     * stopVideo stores the outgoing content here before nulling mVideo; getPreviousContent returns
     * it.
     */
    protected CommonInfo mOldVideo;

    protected PlayableResource mPlayableResource;
    /**
     * Written by savePlaybackData and read back by restoreSavedPlaybackData, so one retry keeps
     * the resource that closePlayerStream might otherwise lose.
     */
    protected PlayableResource mSavedPlayableResource;

    // Used for saving playback data after error during playback
    protected PlayMode mSavedMode;
    protected CommonInfo mSavedVideo;

    protected PlayableResource.Protocol mProtocol;
    /**
     * Path of the stream requested from player
     */
    protected String mPlayerVideoUrl;
    /**
     * Path of the stream
     */
    protected String mRequestedVideoUrl;

    /**
     * Holds the player URL or, if none was set yet, the requested URL, so a retry that fails
     * before the player received a URL still has something to replay.
     */
    protected String mSavedPlayerVideoUrl;
    protected boolean mIsSurfaceSet;
    protected Surface mSurface;
    protected boolean mCcEnabled;
    /**
     * Zero means not paused. setPaused stamps the wall-clock time, and isPlayerSessionExpired
     * measures the session timeout from it.
     */
    protected long mPauseTimestamp;

    protected MinervaPlayer.ThumbnailListener mThumbnailListener;

    protected MinervaPlayer.AnalyticsListener analyticsListener;
    protected Exception mErrorDetail;
    protected ParentalControlManager mParentalManager;
    protected SessionDataManager sessionDataManager;

    protected ManagerHolder mManagers;

    protected ItvEdgeManager mEdgeManager;
    protected boolean paused;
    /**
     * paused mirrors the last setPaused call, while isInPausedState records that the stream must
     * be paused again once a restarted stream reports Code.START.
     */
    protected boolean isInPausedState;

    protected Context mContext;
    protected TrackingDataManager.TrackingInfoProvider mProvider;
    /**
     * Because this field is static, one handler is shared by every player instance. Each session
     * arrival on a player that has no provider yet replaces it, and its weak reference then points
     * at that player.
     */
    protected static TrackingHandler mTrackingHandler;
    protected WeakReference<Activity> mActivity;

    /**
     * Set through setDetailsObject; getDuration, getLiveTVPosition, getSeekData and the trick-play
     * checks read it, rather than mVideo.
     */
    protected CommonInfo videoDetails;

    protected PlayerFeaturesBase mPlayerFeatures;

    protected int consecutiveContentCount;
    protected long lastUserActivityTime;

    private Stopwatch mPlayWatch;
    private String mPlayWatchPrefix;

    /**
     * Started in setVideoUrlInternal for each new tune and stopped on the first Code.START, so
     * onTuneFinished receives the time from request to playback.
     */
    private Stopwatch tuneInWatch;

    /**
     * Cleared for every tune and every stop; selectPreferredLanguage sets it once a track choice
     * has been made, so Code.RENDER_START then stops re-running the selection.
     */
    protected boolean isPrefLanguageSelectionPassed;
    protected String mLastSelectedAudioLanguage;
    protected String mLastSelectedSubtitleLanguage;
    /**
     * Read once from resources. When set, the language of each user track choice is persisted
     * through TrackUtils and reloaded lazily by the matching getter.
     */
    protected final boolean mUseLastSelectedAudioLanguage;
    protected final boolean mUseLastSelectedSubtitleLanguage;

    protected float mVideoAspectRatio;

    /**
     * Runs two self-reposting messages, one for play time and one for the bookmark position, each
     * every TICK_PERIOD ms until removeMessages cancels it.
     */
    public static class TrackingHandler extends Handler {

        /**
         * TICK_SECONDS must equal TICK_PERIOD in seconds, because each play-time tick credits
         * TICK_SECONDS no matter how long the delay actually took.
         */
        public static final int TICK_SECONDS = 5;
        public static final int TICK_PERIOD = 5000;
        public static final int MSG_PLAY_TIME = 0;
        public static final int MSG_TRACK_POSITION = 1;

        protected final TrackingDataManager.TrackingInfoProvider mProvider;
        private long bookmarkPosition = 0;
        /**
         * A weak reference, so pending tick messages do not keep a discarded player alive; if the
         * player has been collected, position sampling falls back to the tick estimate.
         */
        private WeakReference<MinervaPlayer> mPlayerRef;

        /**
         * Private, so only the session callback in the enclosing class creates handlers.
         */
        private TrackingHandler(MinervaPlayer player, TrackingDataManager.TrackingInfoProvider provider) {
            mProvider = provider;
            mPlayerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_TIME: {
                    // Each tick credits five seconds and reposts itself; only
                    // removeMessages(MSG_PLAY_TIME), from stopVideo or Code.OPEN_FINISHED, ends
                    // the cycle.
                    mProvider.addPlayTime(TICK_SECONDS);
                    sendEmptyMessageDelayed(MSG_PLAY_TIME, TICK_PERIOD);
                    break;
                }
                case MSG_TRACK_POSITION: {
                    setBookmarkPosition(getNextBookmarkPosition());
                    // check position every TICK_PERIOD ms
                    sendEmptyMessageDelayed(MSG_TRACK_POSITION, TICK_PERIOD);
                    break;
                }
            }
        }

        /**
         * Takes the player's position, or an estimate when the position is 0 or the player is
         * gone. Example: last bookmark 60,000 and a reported 0 gives 65,000.
         */
        private long getNextBookmarkPosition() {
            long currentPosition = 0;
            MinervaPlayer player = mPlayerRef.get();
            if (player != null) {
                currentPosition = player.getCurrentPosition();
            }
            // while switching the assets the position is 0, so advance the last bookmark by one tick
            if (currentPosition == 0L) {
                currentPosition = bookmarkPosition + TICK_PERIOD;
            }
            return currentPosition;
        }

        /**
         * Getter for current bookmarked position.
         * If then none exist, returns zero
         */
        public long getBookmarkPosition() {
            return bookmarkPosition;
        }

        /**
         * Setter for holding a bookmarked position.
         */
        public void setBookmarkPosition(long position) {
            ItvLog.v(TAG, "bookmark position updated to:  " + position);
            this.bookmarkPosition = position;
        }
    }

    protected boolean allowPlaybackSpeed;
    protected boolean configUseThumbs;

    protected boolean playerAnalyticsSupported;

    private final long mPlayerSessionTimeout;
    // Upper bound for the delay between playback retry attempts.
    protected final long mRetryDelayMaxMillis;

    /**
     * Fans each event out to every registered callback. A call from a thread other than the main
     * looper is re-posted there first, so callbacks only ever run on the main thread.
     */
    protected final MinervaPlayerCallback mListener = new MinervaPlayerCallback() {
        @Override
        public void onError(int what, int extra) {
            if (isInBackground()) {
                // Inside this anonymous class, onError resolves to the callback's own method, not
                // SharedPlayer.onError, so the posted call simply repeats the fan-out on the main
                // thread.
                mainHandler.post(() -> onError(what, extra));
                return;
            }
            for (MinervaPlayerCallback listener : mListeners) {
                listener.onError(what, extra);
            }
        }

        @Override
        public void onInfo(int event, int param1, int param2) {
            if (isInBackground()) {
                mainHandler.post(() -> onInfo(event, param1, param2));
                return;
            }
            for (MinervaPlayerCallback listener : mListeners) {
                listener.onInfo(event, param1, param2);
            }
        }

        @Override
        public void onPlayComplete() {
            if (isInBackground()) {
                mainHandler.post(this::onPlayComplete);
                return;
            }
            for (MinervaPlayerCallback listener : mListeners) {
                listener.onPlayComplete();
            }
        }
    };

    /**
     * Only reads configuration; the session managers and tracking objects are created later, by
     * ensureSession.
     */
    protected SharedPlayer(Context context) {
        // Keeps the application context, so the player does not hold on to the activity it was
        // built from.
        mContext = context.getApplicationContext();
        mCcEnabled = isCCEnabled(context);
        Resources res = context.getResources();
        allowPlaybackSpeed = res.getBoolean(R.bool.setting_player_allow_playback_speed);
        configUseThumbs = ConfigSeekForwardRewind.useThumbnails();
        playerAnalyticsSupported = PlayerAnalyticsSettingsStore.arePlayerAnalyticsSupported(context);
        mUseLastSelectedAudioLanguage = res.getBoolean(R.bool.player_use_last_selected_audio_language);
        mUseLastSelectedSubtitleLanguage = res.getBoolean(R.bool.player_use_last_selected_subtitle_language);
        // The preference is in seconds; for example 300 becomes 300,000 ms, and 0 disables the
        // session-timeout check in isPlayerSessionExpired.
        mPlayerSessionTimeout = TimeUnit.SECONDS.toMillis(PreferenceSetting.PLAYER_SESSION_TIMEOUT.getValueAsInt(context));
        mRetryDelayMaxMillis = res.getInteger(R.integer.player_retry_delay_max_millis);
    }

    @Override
    public void setVideoAspectRatio(float aspectRatio) {
        mVideoAspectRatio = aspectRatio;
    }

    @Override
    public boolean canStopVideoOnActivityStop() {
        // True only above API level 23.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }

    protected void stopVideo() {
        ItvLog.d(TAG, "stopVideo() " + mPlayerVideoUrl);

        // A pending replay is cancelled first, so a retry scheduled before the stop cannot restart
        // the stream afterwards.
        mainHandler.removeCallbacks(mReplayRunnable);
        // Only an active player reports Code.STOP and closes its stream; the field reset below
        // runs either way.
        if (isActive()) {
            notifyListener(Code.STOP);
            closePlayerStream();
        }

        // The concurrent-stream slot is released only for PRM sources whose concurrency was
        // checked; a failure to obtain the tracking manager is logged and does not interrupt the
        // stop.
        if (mPlayableResource instanceof PRMManager.PRMContentSource) {
            PRMManager.PRMContentSource contentSource = (PRMManager.PRMContentSource) mPlayableResource;
            if (contentSource.isConcurrencyChecked) {
                try {
                    TrackingDataManager.getInstance().releaseStream();
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, "TrackingDataManager releaseStream() failed", e);
                }
            }
        }

        // Both tick cycles stop, and the bookmark returns to 0, so estimates for the next asset in
        // getNextBookmarkPosition start from zero.
        if (mTrackingHandler != null) {
            stopBookmarkTracking();
            mTrackingHandler.removeMessages(TrackingHandler.MSG_PLAY_TIME);
            mTrackingHandler.setBookmarkPosition(0L);
        }

        // The previous content and mode must be captured before the current ones are nulled below.
        mOldVideo = mVideo;
        mOldMode = mMode;
        mVideo = null;
        mRequestedVideoUrl = null;
        mPlayerVideoUrl = null;
        mPlayableResource = null;
        isPrefLanguageSelectionPassed = false;
        mErrorOccurred = false;
        mSeekData = null;
        mPauseTimestamp = 0;
        mIsRetryingPlayback = false;

        // The cached surface and its flag are cleared, so the next stream needs a surface again;
        // the view goes INVISIBLE and then back to VISIBLE, ending visible.
        if (mSurfaceView != null) {
            mSurface = null;
            mIsSurfaceSet = false;
            mSurfaceView.setVisibility(View.INVISIBLE);
            mSurfaceView.setVisibility(View.VISIBLE);
        }

        resetAnalytics();
    }

    /**
     * Called by retryPlayback before closePlayerStream. It copies the fields needed to replay and
     * records whether the stream was paused, so Code.START can pause the restarted stream.
     */
    protected void savePlaybackData() {
        mSavedPlayableResource = mPlayableResource;
        mSavedPlayerVideoUrl = mPlayerVideoUrl == null ? mRequestedVideoUrl : mPlayerVideoUrl;
        mSavedVideo = mVideo;
        mSavedMode = mMode;
        setInPausedState(isPaused());
    }

    /**
     * mPlayerVideoUrl stays null, so the replay's setVideoUrlInternal compares the saved URL
     * against no current player URL.
     */
    protected void restoreSavedPlaybackData() {
        mVideo = mSavedVideo;
        mRequestedVideoUrl = mSavedPlayerVideoUrl;
        mPlayerVideoUrl = null;
        mPlayableResource = mSavedPlayableResource;
        mMode = mSavedMode;
    }

    @Override
    public void onAttach(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public Activity getActivity() {
        return mActivity != null ? mActivity.get() : null;
    }

    /**
     * The managers are stored each time they arrive. The provider and tracking handler are created
     * only while this player has no provider, so later arrivals reuse them.
     */
    private final Promise.Callback<ManagerHolder> mSessionCallback = new Promise.AbstractCallback<ManagerHolder>() {
        @Override
        protected void onArrival(final ManagerHolder holder) {
            mManagers = holder;
            sessionDataManager = mManagers.sessionData;

            mEdgeManager = sessionDataManager.getEdgeManager();
            mParentalManager = mManagers.parental;

            if (mProvider == null) {
                mProvider = new TrackingDataManager.TrackingInfoProvider(sessionDataManager.getDeviceId(),
                        PlayerType.valueOf(mContext.getString(R.string.player_type)));
                mTrackingHandler = new TrackingHandler(SharedPlayer.this, mProvider);
            }
        }

        // Failures are ignored, leaving the managers from any earlier arrival or null, and code
        // that reads mManagers has to cope with that.
        @Override
        protected void onError(final Exception exception) {
        }
    };

    /**
     * setVideoUrlInternal calls this on every tune, subscribing the same callback to the session's
     * home promise each time.
     */
    protected void ensureSession() {
        ItvSession session = ItvSession.getInstance();
        session.home().subscribe(mSessionCallback);
    }

    /**
     * Pending position ticks are removed before a new one is posted, so repeated tune completions
     * never run two cycles. The bookmark is seeded with the current position only while active and
     * playing.
     */
    protected void startBookmarkTracking() {
        if (mTrackingHandler != null) {
            mTrackingHandler.removeMessages(TrackingHandler.MSG_TRACK_POSITION);
            if (isActive() && !isPaused()) {
                mTrackingHandler.setBookmarkPosition(getCurrentPosition());
                mTrackingHandler.sendEmptyMessageDelayed(TrackingHandler.MSG_TRACK_POSITION, TrackingHandler.TICK_PERIOD);
            }
        }
    }

    protected void stopBookmarkTracking() {
        if (mTrackingHandler != null) {
            mTrackingHandler.removeMessages(TrackingHandler.MSG_TRACK_POSITION);
        }
    }

    /**
     * Calculates difference between 'player duration' and 'current live tv position'
     */
    protected long getPlayerDurationAndLiveTvPositionDiff() {
        // Clamped at zero. Example: player duration 3,600,000 and live position 3,000,000 give
        // 600,000; a live position beyond the player duration gives 0.
        long playerDuration = getPlayerDuration();
        long liveTvPosition = getLiveTVPosition();
        long diff = 0;
        if (playerDuration > liveTvPosition) {
            diff = playerDuration - liveTvPosition;
        }

        return diff;
    }

    /**
     * If current video is restart{@link #isRestartTvStream()} and diff {@link #getPlayerDurationAndLiveTvPositionDiff()}
     * is greater than 0, then added difference to automatically seek to current TV position
     *
     * @param oldPosition
     * @return updated seek time if current video restartTV
     */
    protected long getSeekToRestartTvCorrection(long oldPosition) {
        // Besides returning the shifted target, this stores restartStreamOffset, which
        // getCurrentPosition later subtracts. Example: a request for 120,000 with an offset of
        // 600,000 seeks to 720,000.
        long seekTo = oldPosition;

        if(isRestartTvStream()) {
            restartStreamOffset = getPlayerDurationAndLiveTvPositionDiff();
            if(restartStreamOffset > 0) {
                seekTo += restartStreamOffset;
            }
        }

        return seekTo;
    }

    @Override
    public long getBufferedPosition() {
        // For restart TV, the buffered edge is how far the live broadcast has progressed since the
        // program start, padding included.
        if (isRestartTvStream()) {
            return getLiveTVPosition(); //negative if there is no live program
        } else return getPlayerBufferedPosition();
    }

    /**
     * The cases are checked in order: during a retry the frozen mPosition wins over every stream
     * type. For restart TV the offset is removed again, so player position 720,000 with offset
     * 600,000 reports 120,000.
     */
    @Override
    public long getCurrentPosition() {
        long l = 0;
        if (mIsRetryingPlayback) {
            l = mPosition;
        } else if (isLiveTv() ) {
            l = getLiveTVPosition();
        } else if (isRestartTvStream()) {
            l = getPlayerCurrentPosition() - restartStreamOffset;
        } else {
            l = getPlayerCurrentPosition();
        }

        return l;
    }

    /**
     * Truncates toward zero, so 1,999 ms reports 1 second.
     */
    public int getPositionSeconds() {
        return (int) TimeUnit.MILLISECONDS.toSeconds(getCurrentPosition());
    }

    /**
     * Returns the duration in milliseconds.
     */
    @Override
    public long getDuration() {
        // Live TV uses the program length. Other modes use the engine duration, unless the program
        // is airing inside its padded window.
        long duration = 0L;
        if (isLiveTv()) {
            duration = getVideoDetailsDuration();
        } else {
            duration = getPlayerDuration();
            if (videoDetails instanceof TvProgram) {
                TvProgram program = (TvProgram) videoDetails;
                // A single recording is timed by its schedule, not by the recording object itself.
                if (videoDetails instanceof SingleRecording) {
                    program = ((SingleRecording) videoDetails).getSchedule();
                }

                long padin = mPlayableResource != null ? mPlayableResource.getPadin() * 1000 : 0;
                long padout = mPlayableResource != null ? mPlayableResource.getPadout() * 1000 : 0;
                long startDateTime = program.getStartDateTime();
                long endDateTime = program.getEndDateTime();
                long currentTime = System.currentTimeMillis();

                // Example: padin 60 s, padout 120 s and an 1,800 s program give 1,980,000 ms, if
                // now lies between the start minus 60 s and the end plus 120 s.
                if (currentTime >= startDateTime - padin && currentTime < endDateTime + padout) {
                    int d = program.getDuration(); //in seconds
                    duration = TimeUnit.SECONDS.toMillis(d) + padin + padout;
                }
            }
        }
        return duration;
    }

    /**
     * Returns the program length in ms without padding, or 0 when the details are not a TvProgram.
     */
    protected long getVideoDetailsDuration() {
        if (videoDetails instanceof TvProgram) {
            TvProgram program = (TvProgram) videoDetails;
            if (videoDetails instanceof SingleRecording) {
                program = ((SingleRecording) videoDetails).getSchedule();
            }

            int durationSeconds = program.getDuration(); //in seconds
            return TimeUnit.SECONDS.toMillis(durationSeconds);
        }
        return 0L;
    }

    /**
     * Can be negative when the current position is past the duration.
     */
    public int getRemainingTimeSeconds() {
        long duration = getDuration();
        long currentPosition = getCurrentPosition();
        return (int) TimeUnit.MILLISECONDS.toSeconds(duration - currentPosition);
    }

    /**
     * If the pause outlasted the session timeout, the stream is rebuilt at the current position
     * instead of resumed. Clearing the paused state and calling setPaused(false) first zero
     * mPauseTimestamp, so retryPlayback skips its re-pause branch.
     */
    @Override
    public final void resume() {
        if (isActive()) {
            setInPausedState(false);
            if (isPlayerSessionExpired()) {
                setIsPlayerSessionTimeoutResume(true);
                setPaused(false);
                setPosition(getCurrentPosition());
                retryPlayback(0);
            } else {
                doResume();
            }
        }
    }

    /**
     * Move to specified time
     *
     * @param position where to move (ms)
     */
    @Override
    public final void seekTo(long position) {
        if (isActive()) {
            playWatch("SEEK_TO_" + position);

            long correctedPosition = getSeekToRestartTvCorrection(position);

            if (mVideo instanceof Playable) {
                ((Playable) mVideo).setPosition((int) correctedPosition / 1000);
            }

            if (isPlayerSessionExpired()) {
                setIsPlayerSessionTimeoutResume(true);
                setPosition(correctedPosition);
                retryPlayback(0);
            } else {
                doSeekTo(correctedPosition);
            }
        }
    }

    /**
     * The bookmark has to be written before stopVideo, because stopVideo clears mVideo and resets
     * the tracked position that getBookmarkPosition falls back on.
     */
    @Override
    public void stopPlayback() {
        if (isActive()) {
            setPosition(getBookmarkPosition());
            if (mPosition != 0) {
                setBookmark(mPosition);
            }
        }

        stopVideo();
    }

    /**
     * Replays the fields restored by retryPlayback. The false ends up as setVideoUrlInternal's
     * stopPlayback argument, so the replay does not stop and re-bookmark the stream it is
     * restoring.
     */
    protected final Runnable mReplayRunnable = new Runnable() {
        @Override
        public void run() {
            setVideo(mVideo, mPlayableResource, mMode, mPosition, false);
            start();
        }
    };

    /**
     * Updates position
     */
    protected void setPosition(long position) {
        mPosition = position;
    }

    /**
     * Callers in this class pass a delay of 0; the replay runs on the main handler after
     * delayMillis.
     */
    protected void retryPlayback(final long delayMillis) {
        notifyListener(Code.BUFFERING_START);
        // Set before closing, so getCurrentPosition() returns mPosition and listener events are
        // suppressed until Code.START or Code.SEEK_COMPLETE arrives.
        this.mIsRetryingPlayback = true;
        // Because mIsRetryingPlayback is already true, getBookmarkPosition returns mPosition here,
        // or the tracked bookmark when mPosition is 0, so a write happens only in that fallback
        // case.
        updateBookmark();
        // When paused, the pause time is restarted and paused state is flagged, so the resumed
        // stream pauses again on Code.START and the session timeout counts from now.
        if (mPauseTimestamp > 0) {
            mPauseTimestamp = System.currentTimeMillis();
            setInPausedState(true);
        }

        // The order is required: the snapshot is taken before closePlayerStream and put back after
        // it, so whatever closing resets is restored before the replay is posted.
        savePlaybackData();
        closePlayerStream();
        restoreSavedPlaybackData();
        mainHandler.postDelayed(mReplayRunnable, delayMillis);
    }


    @Override
    public void updateBookmark() {
        if (isActive()) {
            long bookMarkPos = getBookmarkPosition();
            if (bookMarkPos != 0L && bookMarkPos != mPosition) {
                setPosition(bookMarkPos);
                setBookmark(mPosition);
            }
        }
    }

    /**
     * Releases the engine's current stream; stopVideo calls it only while active, and
     * retryPlayback calls it between saving and restoring the fields.
     */
    protected abstract void closePlayerStream();

    protected abstract void doResume();


    protected abstract void doSeekTo(long position);

    /**
     * -1 means this engine reports no buffered position.
     */
    protected long getPlayerBufferedPosition() {
        return -1L;
    }

    protected abstract long getPlayerCurrentPosition();

    /**
     * Example: with a 300,000 ms timeout and a pause at time T, resuming at T + 300,001 counts as
     * expired. Not being paused, or a timeout of 0, always returns false.
     */
    private boolean isPlayerSessionExpired() {
        if (mPauseTimestamp <= 0) {
            ItvLog.d(TAG, "isPlayerSessionExpired(): false. Player is not paused.");
            return false;
        }

        if (!(mPlayerSessionTimeout > 0)) {//0 -> disable functionality
            return false;
        }

        long currentTime = System.currentTimeMillis();
        return currentTime > (mPauseTimestamp + mPlayerSessionTimeout);
    }

    /**
     * Elapsed time since the program start plus padin, floored at 0. Example: a program that
     * started 10 minutes ago with 120 s padin gives 720,000. Content that is not a program returns
     * -1.
     */
    private int getLiveTVPosition() {
        int positonAsPadinAafter;

        if (videoDetails instanceof TvProgram) {
            long padinMillis = mPlayableResource != null ? mPlayableResource.getPadin() * 1000 : 0; //padin is in sec -> to millis
            TvProgram program = (TvProgram) videoDetails;
            long currentTime = System.currentTimeMillis();
            long diff = (currentTime - program.getStartDateTime()) + padinMillis;
            long position = Math.max(0, diff); //can not get lower than 0
            positonAsPadinAafter = (int) position;
        } else {
            positonAsPadinAafter = -1;
        }

        return positonAsPadinAafter;
    }

    /**
     * TV channel/program playback position in local time in millis (restart tv -like)
     */
    public long getCurrentPlaybackTimeMillis() {
        // player current position doesn't exist in a recording time space, or in a channel time space
        long currentPlaybackTimeMillis;
        Playable playbackCopy = getPlaybackCopy();
        if (playbackCopy instanceof TvProgram) {
            TvProgram tvProgram = (TvProgram) playbackCopy;
            long programStartTimeMillis = tvProgram.getStartDateTime();
            currentPlaybackTimeMillis = programStartTimeMillis + getCurrentPosition();
        } else if (playbackCopy instanceof TvChannel || (playbackCopy != null && playbackCopy.getType() == ItvObjectType.TV_CHANNEL)) {
            currentPlaybackTimeMillis = System.currentTimeMillis();
        } else {
            currentPlaybackTimeMillis = getCurrentPosition();
        }
        return currentPlaybackTimeMillis;
    }

    /**
     * setVideo refreshes this copy when a URL is accepted and nulls it when the new content is not
     * Playable.
     */
    private Playable playbackCopy;

    public final Playable getPlaybackCopy() {
        return playbackCopy;
    }


    /**
     * The name is remembered, and persisted when configured, before the engine switches, so a
     * later tune on the same channel prefers this language.
     */
    @Override
    public void setSelectedSubtitleTrack(final Track track) {
        mLastSelectedSubtitleLanguage = track.getFullTrackName();
        if (mUseLastSelectedSubtitleLanguage) {
            TrackUtils.setSubtitleLanguage(mContext, mLastSelectedSubtitleLanguage);
        }
        onSelectedSubtitleTrack(track.getArrIndex());

    }

    @Override
    public void setSelectedAudioTrack(final Track track) {
        mLastSelectedAudioLanguage = track.getFullTrackName();
        if (mUseLastSelectedAudioLanguage) {
            TrackUtils.setAudioLanguage(mContext, mLastSelectedAudioLanguage);
        }
        onSelectedAudioTrack(track.getArrIndex());
    }

    protected abstract void onSelectedSubtitleTrack(final int i);
    protected abstract void onSelectedAudioTrack(final int i);

    /**
     * A saved "ccEnabled" value wins. The system captioning setting is only the default used
     * before the app has stored a value.
     */
    public static boolean isCCEnabled(Context context) {
        final boolean isSystemCaptionEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CaptioningManager captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
            isSystemCaptionEnabled = captioningManager.isEnabled();
        } else {
            isSystemCaptionEnabled = false;
        }
        return getSharedPreferences(context).getBoolean("ccEnabled", isSystemCaptionEnabled);
    }

    /**
     * Code.RENDER_START triggers this; it does nothing once a selection has been marked as passed
     * for the current tune.
     */
    @Override
    public void checkPreferredLanguages() {
        if (!isPrefLanguageSelectionPassed) {
            selectPreferredLanguage();
        }
    }

    /**
     * Audio is chosen first. If there are no audio tracks, the method returns before subtitles are
     * looked at and the selection is not marked as passed, so it runs again on the next
     * Code.RENDER_START.
     */
    private void selectPreferredLanguage() {
        // select prefered audio language

        String[] audioOptions = getAudioTracks();
        if (audioOptions.length == 0) {
            return;
        }

        SessionDataManager sessionDataManager = mManagers != null ? mManagers.sessionData : null;

        // -1 means no track matched the session's preferred languages or the last choice, and the
        // current audio track is then kept.
        int selectAudio = TrackUtils.getPreferredAudioTrackIndex(audioOptions, sessionDataManager, getLastSelectedAudioLanguage());
        if (selectAudio != -1) {
            if (getSelectedAudioTrack() != selectAudio) {
                onSelectedAudioTrack(selectAudio);
            }
        }

        String[] subtitleOptions = getSubtitleTracks();
        // With no subtitle tracks the method also returns before marking selection as passed, so
        // the next Code.RENDER_START tries again even after audio was set.
        if (subtitleOptions.length == 0) {
            return;
        }

        int selectedSubtitleIndex = TrackUtils.getPreferredSubtitleTrackIndex(subtitleOptions, mManagers != null ? mManagers.sessionData : null, getLastSelectedSubtitleLanguage());
        if (selectedSubtitleIndex != -1) {
            onSelectedSubtitleTrack(selectedSubtitleIndex + 1); //+1 is because zero index is OFF
            this.isPrefLanguageSelectionPassed = true;
        }

        // Closed captions count only when the user has CC enabled; the first track whose name
        // starts with "cc" is chosen, shifted by one past OFF.
        if (!isPrefLanguageSelectionPassed) {
            //if none of the preffered subtitle tracks found, enable CC if available
            if (isCcEnabled()) { //CC must be enabled in app settings
                for (int i = 0; i < subtitleOptions.length; i++) {
                    if (isCc(subtitleOptions[i])) {
                        onSelectedSubtitleTrack(i + 1); //+1 is because zero index is OFF
                        this.isPrefLanguageSelectionPassed = true;
                        break;
                    }
                }
            }
        }

        //if no CC found, enable non-CC subtitles automatically, if available
        int currentAudio = getSelectedAudioTrack();
        // This last branch marks selection as passed once a valid audio track is selected. CC is
        // turned on only when non-CC subtitles exist and the audio is not in the preferred
        // language, and setCcEnabled also persists that choice.
        if (!isPrefLanguageSelectionPassed && currentAudio > -1 && currentAudio < audioOptions.length) {
            this.isPrefLanguageSelectionPassed = true;

            if (hasNonCc()) {
                boolean nonCCOnDefaultLanguage = !isPreferredAudioLanguageSelected(audioOptions[currentAudio]);
                setCcEnabled(nonCCOnDefaultLanguage);
            } else {
                setCcEnabled(false);
            }
        }
    }

    protected static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The prefix check is case-sensitive, and a null name is never CC.
     */
    protected boolean isCc(String name) {
        return name != null && name.startsWith("cc");
    }

    private boolean hasNonCc() {
        String[] subtitleTracks = getSubtitleTracks();

        for (String subtitleTrack : subtitleTracks) {
            if (subtitleTrack != null) {
                if (!subtitleTrack.startsWith("cc")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares only the first preferred language with the part of the track name before "-".
     * Example: track "en-stereo" with preference "en" matches; an empty or missing preference
     * never matches.
     */
    private boolean isPreferredAudioLanguageSelected(final String audioTrack) {
        if (mManagers == null) {
            return false;
        }

        boolean isDefaultAudioLanguage = false;
        String[] preferredAudio = mManagers.sessionData.getPreferredAudio(); // get default language
        if (preferredAudio != null && preferredAudio.length != 0) {
            String audioTrackLang = audioTrack.split("-")[0];
            Locale preferredLocale = new Locale(preferredAudio[0]);
            isDefaultAudioLanguage = !preferredLocale.getLanguage().isEmpty() && preferredLocale.getLanguage().equals(new Locale(audioTrackLang).getLanguage());
        }
        return isDefaultAudioLanguage;
    }

    /**
     * Loaded lazily from storage only when persistence is enabled and nothing has been chosen in
     * this tune; setVideoUrlInternal clears the value when the channel changes.
     */
    protected String getLastSelectedAudioLanguage() {
        if (mUseLastSelectedAudioLanguage && mLastSelectedAudioLanguage == null) {
            mLastSelectedAudioLanguage = TrackUtils.getLastSelectedAudioLanguage(mContext);
        }

        return mLastSelectedAudioLanguage;
    }

    protected String getLastSelectedSubtitleLanguage() {
        if (mUseLastSelectedSubtitleLanguage && mLastSelectedSubtitleLanguage == null) {
            mLastSelectedSubtitleLanguage = TrackUtils.getLastSelectedSubtitleLanguage(mContext);
        }

        return mLastSelectedSubtitleLanguage;
    }

    /*
     *  Subclasses may override this method with a player specific subtitle list,
     *  but there should be no reason to.
     */
    @Override
    public Track[] getSubtitleOptions() {
        final String[] subtitleOptions = getSubtitleTracks();
        if (subtitleOptions.length == 0) {
            return new Track[0];

        }

        final Track[] tracks = new Track[subtitleOptions.length + 1];
        final String subtitlesOffText = getActivity().getString(R.string.subtitles_off);

        tracks[0] = new Track(subtitlesOffText, subtitlesOffText, R.string.subtitles_off, (byte) 0, 0);

        Track[] trackRet = createTracks(subtitleOptions, false);
        System.arraycopy(trackRet, 0, tracks, 1, trackRet.length);

        return tracks;
    }

    /**
     * The last Track argument is the index passed back to the engine: audio keeps i, while
     * subtitles use i + 1 to leave slot 0 for OFF.
     */
    private Track[] createTracks(final String[] expectedTracks, boolean dropCounter) {
        final Track[] tracks = new Track[expectedTracks.length];
        for (int i = 0; i < expectedTracks.length; i++) {
            tracks[i] = new Track(expectedTracks[i], expectedTracks[i], -1, (byte)-1, dropCounter ? i : i+1);
        }
        Track.setUniqueFlagToTracks(tracks);
        return tracks;
    }

    /*
     *  Subclasses may override this method with a player specific audio list,
     *  but there should be no reason to.
     */
    @Override
    public Track[] getAudioOptions() {
        final String[] audioOptions = getAudioTracks();
        Track[] tracks = createTracks(audioOptions, true);

        // Sorted by priority, highest first; Arrays.sort on objects is stable, so tracks with
        // equal priority keep the engine's order.
        Arrays.sort(tracks, (lhs, rhs) -> rhs.getPriority() - lhs.getPriority());
        return tracks;
    }


    /**
     * Any pending replay is cancelled, and a missing resource is derived from the content and
     * mode. The channel comparison uses the old mVideo, so it must run before mVideo is replaced.
     */
    @Override
    public void setVideo(final CommonInfo video, PlayableResource playbackSource, PlayMode mode, long cachedPosition, boolean resetTracksDisplay) {
        mainHandler.removeCallbacks(mReplayRunnable);
        playbackSource = playbackSource != null ? playbackSource : PlaybackUtils.getPlaybackResource(video, mode);
        if (playbackSource != null) {

            if (!mIsRetryingPlayback) {
                isSameChannel = isSameChannel(video, this.mVideo);
            }

            if (setVideoUrlInternal(playbackSource, mode, cachedPosition, resetTracksDisplay)) {
                if (video instanceof Playable) {
                    playbackCopy = ItvPlayableObject.from((Playable) video);
                }
                ItvFusionApp.getInstance().setSelectedMovie(video);
            }

            mVideo = video;
            reportStreamingAsset();
            // Content that is not Playable clears the copy; otherwise the fresh copy, or any
            // earlier one, is kept.
            playbackCopy = mVideo instanceof Playable ? playbackCopy : null;
            setDetailsObject(mVideo);
        } else {
            // Content without a playable resource goes straight to the error path.
            onError(0, 0);
        }
    }


    /**
     * Always allows the old stream to be stopped when the URL is new.
     */
    @Override
    public void setVideoUrl(PlayableResource callback, PlayMode mode, long cachedPosition) {
        setVideoUrlInternal(callback, mode, cachedPosition, true);
    }

    /**
     * Returns false only for a missing resource or an empty URL. Otherwise it records mode,
     * position and resource, and stops or restarts tuning state only when the URL is new or an
     * error preceded it.
     */
    protected boolean setVideoUrlInternal(final PlayableResource callback, final PlayMode mode, long cachedPosition, boolean stopPlayback) {

        // A pending error-reason lookup is cancelled, so a late answer cannot stop the stream
        // being tuned now.
        if (errDetail != null) {
            errDetail.unsubscribe(errCallback);
            errDetail.cancel();

            errDetail = null;
            errCallback = null;
        }

        ensureSession();
        // The error flags are reset before validation, so a rejected call still reaches the body
        // of onError instead of being swallowed as a repeat.
        isPrefLanguageSelectionPassed = false;
        mErrorDetail = null;
        mIsErrorOccurred = false;

        if (callback == null ||
                TextUtils.isEmpty(callback.getPlaybackUrl())) {
            onError(0, 0);
            return false;
        }

        String playbackUrl = callback.getPlaybackUrl();
        // The resource's default start time is in seconds and is passed on in ms.
        boolean isNew = PlaybackUtils.isNewPlaybackUrl(playbackUrl, mode, cachedPosition, PadinPadoutHelper.getDefaultStartTime(callback) * 1000, mPlayerVideoUrl, mMode);
        if (isNew && !mIsRetryingPlayback) {
            retryPlaybackCounter = 0;
        }


        if (isNew || mErrorOccurred) {
            // clear after error occurrence
            mErrorOccurred = false;

            if(!isSameChannel) {
                mLastSelectedSubtitleLanguage = null;
                mLastSelectedAudioLanguage = null;
            }

            // Called before mMode and mPlayableResource are overwritten below, so the bookmark it
            // writes belongs to the outgoing content.
            if (stopPlayback) {
                stopPlayback();
            }

            mPlayWatchPrefix = "TUNE_IN_" + mode;
            tuneInWatch = Stopwatch.start(mPlayWatchPrefix);
            playWatch("setVideoUrlInternal");

            notifyListener(Code.BUFFERING_START);
            setPaused(false);
        }

        this.mMode = mode;
        setPosition(cachedPosition);

        mPlayableResource = callback;

        mIsEncrypted = callback.isEncrypted();

        mProtocol = callback.getPlayableProtocol();

        mRequestedVideoUrl = callback.getPlaybackUrl();

        return true;
    }

    /**
     * Computed in setVideo outside retries; when false, a new URL discards the remembered track
     * languages.
     */
    private boolean isSameChannel = false;

    /**
     * Compares the channel ids of both items; if either channel cannot be resolved, the result is
     * false.
     */
    public boolean isSameChannel(CommonInfo video, CommonInfo previousVideo) {
        TvChannel videoChannel = TvChannel.getChannel(video);
        TvChannel previousVideoChannel = TvChannel.getChannel(previousVideo);
        return videoChannel != null && previousVideoChannel != null && videoChannel.getChannelId() == previousVideoChannel.getChannelId();
    }

    @Override
    public void addPlayerListener(MinervaPlayerCallback listener) {
        mListeners.add(listener);
    }

    @Override
    public void removePlayerListener(MinervaPlayerCallback listener) {
        mListeners.remove(listener);
    }

    @Override
    public PlayMode getMode() {
        return mMode;
    }

    @Override
    public PlayMode getPreviousMode() {
        return mOldMode;
    }

    @Override
    public CommonInfo getCurrentContent() {
        return mVideo;
    }

    @Override
    public CommonInfo getPreviousContent() {
        return mOldVideo;
    }

    /**
     * The error-reason promise being waited on and its callback; both are cleared when it settles
     * or when a new URL is set.
     */
    private Promise<Void> errDetail;
    private Promise.Callback<Void> errCallback;

    /**
     * Only the first error after each setVideoUrlInternal is handled. The bookmark is saved, and
     * then stopping waits for the PRM error reason if one is available, or for an already
     * completed promise otherwise.
     */
    protected void onError(final int what, final int extra) {
        if (mIsErrorOccurred) {
            return;
        }

        mIsErrorOccurred = true;
        ItvLog.d(TAG, "onError()", new RuntimeException("what: " + what + ", extra: " + extra));

        long currentBookmarkPosition = getBookmarkPosition();
        if (currentBookmarkPosition != 0L) {
            setBookmark(currentBookmarkPosition);
        }

        errDetail = null;
        if (mPlayableResource instanceof PRMManager.PRMContentSource) {
            PRMManager.PRMContentSource contentSource = (PRMManager.PRMContentSource) mPlayableResource;
            contentSource.markForError(what);
            CommonInfo playingAsset = getPlayingAsset();
            if (playingAsset instanceof Playable) {
                errDetail = contentSource.getErrorReason((Playable) playingAsset);
            }
        }

        if (errDetail == null) {
            errDetail = Promise.forValue(null);
        }

        errCallback = new Promise.AbstractCallback<Void>() {
            private void resetErrPromise() {
                errDetail = null;
                errCallback = null;
            }

            @Override
            protected void onArrival(Void voyd) {
                resetErrPromise();
                stopVideoOnError(mPlayableResource, mMode, what, extra, null);
            }

            @Override
            protected void onError(Exception e) {
                resetErrPromise();
                // A failed lookup supplies the exception that getErrorDetails then returns.
                mErrorDetail = e;
                stopVideoOnError(mPlayableResource, mMode, what, extra, e);
            }
        };
        errDetail.subscribe(errCallback);
    }

    /**
     * Stops and clears state first, then tells listeners, then releases the engine; the resource,
     * mode and error-detail arguments are not read here.
     */
    protected void stopVideoOnError(PlayableResource playbackSource, PlayMode mode, final int what, final int extra,  Exception errorDetail) {
        stopVideo();
        mListener.onError(what, extra);
        uninitPlayer();
    }

    /**
     * Method invoked when internal player has reported video dimensions change.
     *
     * @param width  video width in pixels
     * @param height video height in pixels
     */
    protected void onVideoSizeChanged(int width, int height) {
        notifyListener(Code.VIDEO_SIZE_CHANGED, width, height);
    }

    protected final void notifyListener(final int event) {
        notifyListener(event, 0, 0);
    }

    /**
     * Events raised off the main looper are posted to it, so state changes in
     * notifyListenerOnMainThread happen on one thread.
     */
    protected final void notifyListener(final int event, final int param1, final int param2) {
        if (isInBackground()) {
            mainHandler.post(() -> notifyListenerOnMainThread(event, param1, param2));
        } else {
            notifyListenerOnMainThread(event, param1, param2);
        }
    }

    protected void notifyListenerOnMainThread(final int event, final int param1, final int param2) {
        // Code.START and Code.SEEK_COMPLETE end a retry, so getCurrentPosition() stops returning
        // the frozen mPosition and listeners are informed again; this must run before the
        // isResumedStream() check below.
        if (event == Code.START || event == Code.SEEK_COMPLETE) {
            mIsRetryingPlayback = false;
        }

        // During a retry, listeners hear nothing, but the internal handling below still runs for
        // every event.
        if (isResumedStream()) {
            mListener.onInfo(event, param1, param2);
        }

        switch (event) {
            case Code.RENDER_START:
                checkPreferredLanguages();
                break;
            case Code.START:
                // The tune-in stopwatch is nulled after stopping, so only the first Code.START of
                // a tune reports a tune time.
                Stopwatch tuneInWatch = this.tuneInWatch;
                if (tuneInWatch != null) {
                    long tuneInMillis = tuneInWatch.stop();
                    this.tuneInWatch = null;

                    onTuneFinished(tuneInMillis);
                }

                stopPlayWatch();

                // A retry started while paused restores the paused state here, once the restarted
                // stream reports Code.START, instead of leaving it playing.
                if (isInPausedState) {
                    pause();
                } else {
                    setInPausedState(false);
                }

                setIsPlayerSessionTimeoutResume(false);

                // This re-enters notifyListener with Code.BUFFERING_END, which is then forwarded
                // to listeners like any other event.
                notifyListener(Code.BUFFERING_END);
                break;
            case Code.OPEN_FINISHED:
                // mProvider and mTrackingHandler are only created once the session callback
                // arrives; Code.OPEN_FINISHED before that would dereference null.
                mProvider.addPlayCount(1);
                mTrackingHandler.removeMessages(TrackingHandler.MSG_PLAY_TIME);
                mTrackingHandler.sendEmptyMessageDelayed(TrackingHandler.MSG_PLAY_TIME, TrackingHandler.TICK_PERIOD);
                break;
            case Code.SEEK_COMPLETE:
                notifyListener(Code.BUFFERING_END);
                break;
        }
    }

    protected void stopPlayWatch() {
        if (mPlayWatch != null) {
            Stopwatch watch = this.mPlayWatch;
            watch.stop();

            this.mPlayWatch = null;
        }
    }

    /**
     * Overridable hook; here, events are forwarded only when no retry is in progress.
     */
    protected boolean isResumedStream() {
        return !mIsRetryingPlayback;
    }

    /**
     * Reports the tune time for the playing asset, then starts bookmark sampling and tells
     * listeners the tune has finished.
     */
    protected void onTuneFinished(final long tuneInMillis) {
        if (mPlayerFeatures != null && mVideo != null) {
            mPlayerFeatures.setStreamingAssetTuned(getPlayingAsset(), tuneInMillis);
        }

        startBookmarkTracking();
        notifyListener(Code.TUNE_FINISHED, 0, 0);
    }

    @Override
    public Exception getErrorDetails() {
        return mErrorDetail;
    }

    /**
     * Guards onError against repeated reports and is reset by setVideoUrlInternal; it is separate
     * from mErrorOccurred.
     */
    private boolean mIsErrorOccurred;

    protected void reportStreamingAsset() {
        if (mPlayerFeatures != null && mVideo != null) {
            mPlayerFeatures.setStreamingAsset(getPlayingAsset());
        }
    }

    protected void destroyPlayerFeatures() {
        if (mPlayerFeatures != null) {
            mPlayerFeatures.shutdown();
            mPlayerFeatures = null;
        }
    }

    /**
     * The program itself is kept when it has no channel, and in every mode other than LIVE.
     */
    protected CommonInfo getPlayingAsset() {
        // for live TV the channel is reported instead of the program
        CommonInfo playAsset = mVideo;
        if (mVideo instanceof TvProgram && PlayMode.LIVE == mMode) {
            TvProgram program = (TvProgram) mVideo;
            TvChannel channel = program.getChannel();
            if (channel != null) {
                playAsset = channel;
            }
        }

        return playAsset;
    }


    /**
     * True in restart modes when there is a positive resume position, or a negative one on
     * Playable content; position 0 is never a resume.
     */
    protected boolean isResumingRestartTV() {
        boolean ret = false;

        if (isRestartTvStream()) {
            if(mPosition > 0 || (mPosition < 0 && getCurrentContent() instanceof Playable)) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Live playback and non-Playable content are never bookmarked. Milliseconds are truncated to
     * seconds, so 125,400 becomes 125.
     */
    protected void setBookmark(long position) {
        if (mMode != PlayMode.LIVE && mVideo instanceof Playable) {
            switch (mVideo.getType()) {
                case ASSET:
                case SINGLE_RECORDING:
                case TV_SCHEDULE: {
                    setBookmark((Playable) mVideo, (int) (position / 1000));

                    break;
                }
            }
        }
    }

    /**
     * The local object is updated at once; the server call runs inside a session promise, and any
     * exception there is logged and swallowed.
     */
    protected void setBookmark(final Playable playable, int positionSecs) {
        // update position in bookmark
        playable.setPosition(positionSecs);

        ItvSession.getInstance().makePromise("Set Bookmark", new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                try {
                    switch (playable.getType()) {
                        case ASSET:
                        case SINGLE_RECORDING:
                        case TV_SCHEDULE:

                            mManagers.edge.setBookmark(playable);

                            ItvLog.d(TAG, "Setting bookmark succeeded");

                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    ItvLog.w(TAG, "Setting bookmark failed");
                }

                return null;
            }
        })
                .poke();
    }

    @Override
    public boolean isMuted() {
        return mIsMuted;
    }

    /**
     * Returns null when there is no attached activity or when the view with that id is not a
     * SurfaceView.
     */
    public SurfaceView getSurfaceView() {
        Activity activity = getActivity();
        View surfaceView = activity != null ?
                activity.findViewById(R.id.video_surface) : null;
        return surfaceView instanceof SurfaceView ? (SurfaceView) surfaceView : null;
    }

    public View getThumbnailView() {
        Activity activity = getActivity();
        return activity != null ? activity.findViewById(R.id.seek_thumbnail_view) : null;
    }

    protected boolean isLiveTv() {
        return (mMode == PlayMode.LIVE);
    }

    /**
     * NPLT is handled as restart TV for position, seek and duration purposes.
     */
    protected boolean isRestartTvStream() {
        return (mMode == PlayMode.RESTART_TV || mMode == PlayMode.NPLT);
    }

    protected boolean isRecordingOrCUTV() {
        return mMode == PlayMode.RECORDING
                || (mMode == PlayMode.CUTV
                && videoDetails instanceof TvProgram);
    }

    @Override
    public View getSubtitleView() {
        return null;
    }

    @Override
    public void onFullscreenModeChanged() {
        // does nothing
    }

    protected boolean restartTrickPlay;
    protected boolean catchupTrickPlay;

    /**
     * Only non-recording programs carry their own trick-play flags; recordings and other content
     * allow both.
     */
    private void setTrickPlayFlag(CommonInfo details) {
        if (details instanceof TvProgram && !(details instanceof TvRecording)) {
            TvProgram program = (TvProgram) details;
            restartTrickPlay = program.isRestartTrickplayEnabled();
            catchupTrickPlay = program.isCatchupTrickplayEnabled();
        } else {
            restartTrickPlay = true;
            catchupTrickPlay = true;
        }
    }

    /**
     * Checked in order: catch-up uses its own flag, while live and restart share the restart flag.
     * VOD assets decide for themselves, and all other content allows trick play.
     */
    protected boolean isTrickPlayAllowed() {
        if (mMode == PlayMode.CUTV) {
            return catchupTrickPlay;
        }
        if (mMode == PlayMode.RESTART_TV || mMode == PlayMode.LIVE) {
            return restartTrickPlay;
        }
        if (videoDetails instanceof ItvVodAssetObject) {
            return ((ItvVodAssetObject) videoDetails).isTrickplayAllowed();
        }
        return true;
    }

    /**
     * A change counts only when both the old and new objects are non-null and differ by reference;
     * then the cached seek data is discarded and rebuilt.
     */
    @Override
    public void setDetailsObject(final CommonInfo details) {
        boolean objectChanged = videoDetails != null && details != null && details != videoDetails;
        videoDetails = details;
        setTrickPlayFlag(details);

        if (objectChanged) {
            mSeekData = null;
            setSeekData(getSeekData());
        }
    }

    /**
     * Current position, falling back to the last tracked bookmark position
     * when the player reports zero.
     */
    protected long getBookmarkPosition() {
        long positionPlayer = getCurrentPosition();
        if (positionPlayer == 0L && mTrackingHandler.getBookmarkPosition() > 0L) {
            positionPlayer = mTrackingHandler.getBookmarkPosition();
        }
        return positionPlayer;
    }

    @Override
    public void onUserSeekStarted() {
        mIsTrackingUserSeek = true;
    }

    @Override
    public void onUserSeekPositionChanged(long position) {
    }

    @Override
    public void onUserSeekFinished(boolean isDrivePrevious) {
        if (mIsTrackingUserSeek) {
            mIsTrackingUserSeek = false;
        }
    }

    @Override
    public void setAnalyticsListener(MinervaPlayer.AnalyticsListener listener) {
        analyticsListener = listener;
    }

    @Override
    public byte[][] getThumbnailsData() {
        return null;
    }

    @Override
    public void setThumbnailListener(MinervaPlayer.ThumbnailListener listener) {
        mThumbnailListener = listener;
    }

    protected SeekData mSeekData;

    @Override
    public void setSeekData(SeekData seekData) {
        mSeekData = seekData;
    }

    /**
     * The cache stays valid while the engine duration is unchanged. With no duration yet, or live
     * or restart content that is not Playable, null is returned.
     */
    @Override
    public SeekData getSeekData() {

        ItvLog.d(TAG, "getSeekData()");

        long playerDuration = getPlayerDuration();
        if (mSeekData != null && mSeekData.playerDuration == playerDuration) {
            return mSeekData;
        }
        if (playerDuration <= 0) {
            return null;
        }

        long duration;
        long padin = 0;
        long padout = 0;
        PlayMode mode = getMode();
        switch (mode) {
            case LIVE:
            case RESTART_TV:
                if (!(videoDetails instanceof Playable)) {
                    return null;
                }
                duration = getVideoDetailsDuration();
                PlayableResource playableResource = ((Playable) videoDetails).getDefaultPlayableResource();
                if (playableResource != null) {
                    padin = playableResource.getPadin() * 1000L;
                    padout = playableResource.getPadout() * 1000L;
                    duration += padin + padout;
                }
                break;
            default:
                duration = getDuration();
                break;
        }

        Resources res = mContext.getResources();
        // Uses the smaller of the forward and backward steps, converted to ms. Example: 30 s
        // forward and 10 s backward give a 10,000 ms interval.
        int interval = Math.min(res.getInteger(R.integer.seek_interval_forward) * 1000, res.getInteger(R.integer.seek_interval_backward) * 1000);

        // One point per interval plus the start. Example: 3,600,000 ms at 10,000 ms per interval
        // yields 361 points from 0 to 3,600,000.
        int count = (int) (duration  / interval) + 1;
        long[] points = new long[count];
        for (int i = 0; i < count; i++) {
            points[i] = i * interval;
        }

        mSeekData = new SeekData(interval, points, mode, padin, padout, playerDuration);

        return mSeekData;
    }

    @Override
    public boolean isSeekEnabled() {
        // Live playback allows seeking only when the content offers restart TV; every other mode
        // allows it.
        return mMode != PlayMode.LIVE || PlaybackUtils.hasRestartTv(getCurrentContent());
    }

    protected void playWatch(String key) {
    }

    /**
     * Sets the CC enabled flag and saves the setting.
     */
    @Override
    public void setCcEnabled(boolean enabled) {
        ItvLog.d(TAG, "setCcEnabled(): " + enabled);
        mCcEnabled = enabled;
        saveCcStateToSharedPrefs(enabled);
    }

    @Override
    public boolean isCcEnabled() {
        return mCcEnabled;
    }

    private void saveCcStateToSharedPrefs(boolean enabled) {
        SharedPreferences sharedPreferences = getSharedPreferences(mContext);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("ccEnabled", enabled);

        editor.apply();
    }

    /**
     * The first pause stamps the time, and later pause calls keep it, so the session timeout
     * counts from the first pause. The stamp is cleared only when neither paused nor flagged as in
     * paused state.
     */
    protected void setPaused(boolean paused) {
        if (paused != this.paused) {
            this.paused = paused;
        }
        if (!paused && !isInPausedState) {
            mPauseTimestamp = 0;
        } else if (mPauseTimestamp == 0) {
            mPauseTimestamp = System.currentTimeMillis();
        }
    }

    protected void setInPausedState(boolean inPausedState) {
        this.isInPausedState = inPausedState;
    }

    /**
     * True on any thread other than the main one, including threads that have no looper at all.
     */
    boolean isInBackground() {
        return !Looper.getMainLooper().equals(Looper.myLooper());
    }

    @Override
    public boolean isPlayerSessionTimeoutResume() {
        return isPlayerSessionTimeoutResume;
    }

    @Override
    public void setIsPlayerSessionTimeoutResume(boolean isPlayerSessionTimeoutResume) {
        this.isPlayerSessionTimeoutResume = isPlayerSessionTimeoutResume;
    }

    @Override
    public void cancelPlaybackRequest() {
        ItvLog.d(TAG, "cancelPlaybackRequest is not implemented");
    }

    protected void logPlayerMessage(String msg) {
    }

    protected void resetAnalytics() {
    }
}
