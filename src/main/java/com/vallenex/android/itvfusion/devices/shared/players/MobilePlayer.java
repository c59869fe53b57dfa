/*
 * Embeds a video player into a given RelativeLayout and drives it from touch input and playback
 * events. The constructor inflates the player layout and adds the overlays to the parent: binge,
 * gradient, details, toolbar, error, parental and buffering. setItvObject records the requested
 * playable and its PlayMode, hands it to setVideo and calls setupSurface. Once the surface exists,
 * surfaceCreatedRunnable builds currentlyPlayingObject and attaches the surface, and
 * onTuneFinished then starts tracking and may schedule the fast forward and rewind onboarding
 * demo. Tap handlers and the animation callback share the jump totals and the last tap time, while
 * stop() bookmarks the content, clears state, reports onStop to the PlayerListener and finally
 * stops the video.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.ThemedMediaRouteDialogFactory;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.FastForwardAndRewindOnboardingContext;
import com.vallenex.android.itvfusion.devices.shared.views.FastForwardAndRewindAnimator;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.playback.MinervaPlayerCallback;
import com.vallenex.android.playback.MinervaPlayerCallback.Code;
import com.vallenex.android.playback.MinervaPlayerImpl;
import com.vallenex.android.playback.Track;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;

import java.util.concurrent.TimeUnit;

public abstract class MobilePlayer extends MinervaPlayerImpl implements Singleton, MinervaPlayer {
    private static final String TAG = MobilePlayer.class.getSimpleName();
    /**
     * Step used by ff() and rew(): 30 * 1000 = 30 000 ms, so each call moves 30 seconds, clamped
     * to the content bounds.
     */
    private static final int TRICKPLAY_INTERVAL = 30 * 1000;
    /**
     * Window in milliseconds within which another tap adds to the running jump total instead of
     * starting a new one; it is compared against fastForwardAndRewindLastTapTimestamp.
     */
    private static final int FAST_FORWARD_AND_REWIND_ANIM_MAX_TAP_INTERVAL = 1000;
    /**
     * Main-looper handler created in the constructor; the code here posts only onboarding demo
     * steps to it, so abortOnboardingDemo can clear all of its callbacks at once.
     */
    private Handler fastForwardAndRewindHandler;
    /**
     * Running forward jump in seconds: each right-side tap adds fastForwardTimeInterval, and the
     * animation callback multiplies the total by 1000 before adding it to the millisecond
     * position.
     */
    private int fastForwardInterval = 0;
    /**
     * Wall-clock time of the last counted tap, or 0 after a jump has been applied; 0 puts every
     * later tap outside the window, so the next double tap starts from fresh totals.
     */
    private long fastForwardAndRewindLastTapTimestamp = 0;
    /**
     * Seconds added per forward tap, read from a resource in the constructor.
     */
    private int fastForwardTimeInterval;
    /**
     * Running rewind total in seconds; each left-side tap subtracts rewindTimeInterval, so the
     * value stays zero or negative.
     */
    private int fastRewindInterval = 0;
    private int rewindTimeInterval;
    /**
     * Onboarding demo progress. This class sets 0 for new content, 1 when the demo is scheduled, 2
     * when the info view is shown, 3 and 4 for the forward and backward demo animations, 5 when it
     * hides, and 6 when the demo is skipped or aborted.
     */
    private FastForwardAndRewindOnboardingContext ffrOnboardingCtx = new FastForwardAndRewindOnboardingContext();
    /**
     * Default shared preferences; they hold the per-account count of completed onboarding demos.
     */
    protected final SharedPreferences mPrefs;
    private RelativeLayout mParent;
    /**
     * Set only by surfaceCreatedRunnable and cleared by stop() unless the stop comes from a swipe;
     * pullPlayable returns null while it is null.
     */
    private ItvPlayableObject currentlyPlayingObject;
    /**
     * Shown only while the details title is hidden and the current details are not a VodAsset (see
     * initDetails).
     */
    private View watermarkView;
    private Toolbar mToolbar;
    protected RelativeLayout relativeParent;
    /**
     * Reset by every non-null setItvObject and set on the first showBingeView call, so binge is
     * offered at most once per content.
     */
    private boolean isBingeAlreadyShown;
    /**
     * Stays null when binge is disabled in the session, so every use checks for null first.
     */
    private BingeController mBingeController;
    private LinearLayout mErrorView;
    private LinearLayout mParentalView;
    private TextView mErrorMassageView;
    private Button mDetailsButton;
    private TextView mSwipeToUnlockView;
    protected RelativeLayout playerParent;
    private View mCurtain;
    private ConstraintLayout mDetails;
    private FullScreenDetails fullScreenDetails;
    private View mGradient;
    private ProgressBar mBufferingView;
    protected PlayerListener mListener;
    private PlayerManager mPlayerManager;
    protected SurfaceView m_svMain = null;
    protected SurfaceHolder m_shMain = null;
    protected Boolean mSurfaceCreated = false;
    /**
     * Read from a boolean resource; when true, onVideoSizeChanged fits the surface to the video
     * aspect ratio.
     */
    private boolean mResizePlayerViewOnVideoSizeChanged;
    /**
     * Last reported video size, kept so that onFullscreenModeChanged can fit the surface again
     * without a new size event.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Pending request saved by setItvObject and consumed (then nulled) by surfaceCreatedRunnable,
     * so playback only starts once a surface is ready.
     */
    private Playable playableRequested;
    private final GestureDetector mGestureDetector;
    private final HlsMediaController mController;
    /**
     * Reset by setItvObject; only the first channel swipe after new content stops the current
     * playback, and later swipes skip that stop.
     */
    private boolean isFirstSlide = true;
    /**
     * Time the last pinch ended, or -1 for none; onSwipe uses it to drop a swipe that ends within
     * 500 ms of a zoom.
     */
    private long zoomEndTime = -1;
    /**
     * Receives the end of every jump animation. It either advances the onboarding demo or applies
     * the totals the user tapped up.
     */
    private final FastForwardAndRewindAnimator.Callback fastForwardAndRewindAnimationCallback = new FastForwardAndRewindAnimator.Callback() {
        @Override
        public void onPreInit(FastForwardAndRewindAnimator animator) {
            // do nothing
        }

        @Override
        public void onPreAttach(FastForwardAndRewindAnimator animator) {
            // do nothing
        }

        @Override
        public void onAnimationFinished() {
            // Progress 3 is the forward demo started by displayFastForwardAndRewindOnboarding;
            // finishing it counts one completed demo, and the backward demo follows 500 ms later.
            if (ffrOnboardingCtx.getProgress() == 3) {
                storeFastForwardAndRewindOnboardingDisplayedCount();

                fastForwardAndRewindHandler.postDelayed(() -> {
                    ffrOnboardingCtx.setProgress(4);
                    mController.playFastBackwardAnimation(-rewindTimeInterval);
                }, 500);
            } else if (ffrOnboardingCtx.getProgress() == 4) {
                // Progress 4 means the backward demo has just finished; the info view is hidden
                // two seconds later, ending the demo at progress 5.
                fastForwardAndRewindHandler.postDelayed(() -> {
                    ffrOnboardingCtx.setProgress(5);
                    mController.hideOnboardingInfoView(500);
                }, 2000);
            } else {
                // A real user jump: the forward and rewind totals are summed and applied to the
                // current position, then clamped to the range from 0 to the duration. Example:
                // position 60 000 ms with totals 20 and -10 gives 60 000 + 10 000 = 70 000 ms.
                int goTo = Math.max(0, (int) Math.min(getCurrentPosition() + (fastForwardInterval + fastRewindInterval) * 1000, getPlayerDuration()));

                // The totals and timestamp are cleared before seeking, so taps that arrive after
                // this point begin a new jump.
                fastForwardInterval = 0;
                fastRewindInterval = 0;
                fastForwardAndRewindLastTapTimestamp = 0;

                // goTo(int) seeks with manualSeek false, so the listener also receives onSeek.
                goTo(goTo);
            }
        }
    };
    private final ScaleGestureDetector mScaleGestureDetector;
    /**
     * Set by simulateTouch on SDKs below KitKat; a tap up within 500 ms of it is handled as a
     * double tap.
     */
    private long simulatedTouchTimestamp;
    /**
     * Registered with addPlayerListener at the end of the constructor.
     */
    private final MinervaPlayerCallback mMobileListener = new MinervaPlayerCallback() {
        @Override
        public void onInfo(int msg, int arg1, int arg2) {
            // Code.SEEK_COMPLETE refreshes the seek bar. The same code in
            // notifyListenerOnMainThread resumes time updates.
            if (msg == Code.SEEK_COMPLETE) {
                mController.updateSeekBar();
            }
        }

        @Override
        public void onPlayComplete() {
            // The pulled copy carries the bookmark position; it is reset to 0 because the content
            // played to its end.
            ItvPlayableObject pulledPlayable = pullPlayable();
            if (pulledPlayable != null) {
                pulledPlayable.setPosition(0); //set position 0 to this playable
                if (mListener != null) {
                    // The stop event with playbackFinished true is sent before onFinish, and
                    // neither is sent without a listener.
                    onPlayerStop(true); //complete content is played
                    mListener.onFinish(pulledPlayable, mMode);
                }
            }
        }

        @Override
        public void onError(int code, int extra) {

        }
    };
    protected final SurfaceHolder.Callback m_cbSurfaceHolder = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Requesting a new layout lets the view take the surface's new size.
            m_svMain.requestLayout();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            ItvLog.i(TAG, "Surface Created");
            // The runnable is posted only on the change from no surface to a surface; posting it
            // to relativeParent runs it later on the UI thread rather than inside this callback.
            if (!mSurfaceCreated) {
                relativeParent.post(surfaceCreatedRunnable);
            }
            mSurfaceCreated = true;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            ItvLog.d(TAG, "Surface Destroyed");
            mSurfaceCreated = false;
            // Passing null detaches the destroyed surface from the player; the flag lets the next
            // surfaceCreated post the runnable again.
            setVideoSurface(null);
        }
    };
    /**
     * Does nothing unless setItvObject left a request pending, so a surface recreated without a
     * new request does not restart playback.
     */
    protected final Runnable surfaceCreatedRunnable = new Runnable() {
        @Override
        public void run() {
            ItvLog.d(TAG, "surfaceCreated.run()");
            if (playableRequested != null) {
                relativeParent.setKeepScreenOn(true);
                // currentlyPlayingObject is built here and not in setItvObject, so pullPlayable
                // returns null until the surface exists.
                currentlyPlayingObject = new ItvPlayableObject(playableRequested);
                currentlyPlayingObject.startPlayback();
                // Both pad values fall back to 0 when no PlayableResource is set.
                mController.setPadinPadout(mPlayableResource != null ? mPlayableResource.getPadin() : 0,
                        mPlayableResource != null ? mPlayableResource.getPadout() : 0);
                mController.invalidate();
                if (getSurfaceView() != null) {
                    setVideoSurface(getSurfaceView().getHolder().getSurface());
                }
                // Clearing the request consumes it, so a later surface recreation does not start
                // it a second time.
                playableRequested = null;
                // Subclass hook; the default implementation is empty.
                onSurfaceCreated();
            }
        }
    };
    private final OnPlayerGestureListener mGestureListener = new OnPlayerGestureListener() {
        @Override
        public void onGestureUp() {
            // Vertical swipes go to onSwipe (channel switching); horizontal swipes and long clicks
            // have empty handlers.
            MobilePlayer.this.onSwipe(View.FOCUS_UP);
        }

        @Override
        public void onGestureDown() {
            MobilePlayer.this.onSwipe(View.FOCUS_DOWN);
        }

        @Override
        public void onGestureLeft() {
        }

        @Override
        public void onGestureRight() {
        }

        @Override
        public void onTouchDown(GestureLocation location) {
            // In fullscreen, any touch down aborts a running demo; if the demo has not started but
            // is still allowed, progress is set to 6, the value abortOnboardingDemo leaves.
            if (MobilePlayer.this.isPlayerFullscreen())
                if (ffrOnboardingCtx.isOnboardingInProgress())
                    abortOnboardingDemo();
                else if (ffrOnboardingCtx.isOnboardingAllowed())
                    ffrOnboardingCtx.setProgress(6);
        }
        @Override
        public void onSingleTapUp(GestureLocation location) {
            // Below KitKat in fullscreen, a tap up within 500 ms of simulateTouch hides the
            // controller and is handled as a double tap. The trailing else belongs to the
            // innermost if, so only a late tap clears the timestamp.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                if (MobilePlayer.this.isPlayerFullscreen())
                    if (System.currentTimeMillis() <= simulatedTouchTimestamp + 500) {
                        mController.hide(true, true, true);
                        MobilePlayer.this.mGestureListener.onDoubleTap(location);

                        return;
                    }
                    else simulatedTouchTimestamp = 0;

            // All other taps can only extend a jump animation that is already running.
            handleFastForwardAndRewindSingleTap(location);
        }
        @Override
        public void onSingleTap(GestureLocation location) {
            // Toggles the controller only while content is active and no jump animation is
            // running.
            if (isActive() && !mController.isFastForwardAndRewindAnimationRunning()) {
                // while item playback resumes on BUFFERING_END we don't allow based on
                // playback buffering state to hide controller here.
                if (fullScreenDetails.isVisible() && isBufferingVisible()) {
                    return;
                }
                if (mController.isShown()) {
                    hideController(true, true);
                } else {
                    showController(true);
                }
            }
        }
        @Override
        public void onDoubleTap(GestureLocation location) {
            // A double tap is ignored when neither a played nor a requested URL exists.
            if (!isActive()) return;
            handleFastForwardAndRewindDoubleTap(location);
        }
        @Override
        public void onLongClick() {
        }
    };
    /**
     * Pinch gestures: only the final scale direction matters, chosen in onScaleEnd.
     */
    private ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            ItvLog.w(TAG, "onScale");
            // Returns false while the gesture is in progress, so the detector keeps measuring from
            // the last accepted event and onScaleEnd sees the scale across the gesture.
            return !detector.isInProgress();
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            ItvLog.w(TAG, "onScaleBegin");
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            ItvLog.w(TAG, "onScaleEnd");
            // A factor above 1 (fingers spread) zooms in; any other value, including exactly 1,
            // zooms out.
            if (detector.getScaleFactor() > 1.0f) {
                zoomIn();
            } else {
                zoomOut();
            }
            // remembered so that a swipe ending right after the zoom is ignored
            zoomEndTime = System.currentTimeMillis();
        }
    };

    /**
     * The context must be an Activity, because it is cast for onAttach. initGradient runs before
     * initDetails, because FullScreenDetails receives mGradient.
     */
    public MobilePlayer(Context context, RelativeLayout parent, Promise.Holder holder) {
        super(context);
        mContext = context;
        mParent = parent;
        // A context that is not an Activity throws ClassCastException here.
        onAttach((Activity) context);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        fastForwardTimeInterval = mContext.getResources().getInteger(R.integer.fast_forward_time_interval);
        rewindTimeInterval = mContext.getResources().getInteger(R.integer.rewind_time_interval);
        ensureSession();
        initPlayerView();
        initBinge(context);

        mGestureDetector = new GestureDetector(mContext, new PlayerGestureListener(mGestureListener, mContext));
        mScaleGestureDetector = new ScaleGestureDetector(mContext, onScaleGestureListener);
        // Short-circuit order: a binge overlay that hides consumes the touch first. The gesture
        // detector sees only touches the binge did not take, and the scale detector sees only
        // touches neither of them consumed.
        relativeParent.setOnTouchListener((view, event) ->
                (mBingeController != null && mBingeController.hide(true))
                        || mGestureDetector.onTouchEvent(event)
                        || mScaleGestureDetector.onTouchEvent(event));

        boolean hasCastIntegration = sessionDataManager.hasCastIntegration();
        // The gradient must exist before initDetails, which passes mGradient to FullScreenDetails.
        initGradient();
        initCurtainView();
        initDetails(hasCastIntegration, holder);
        initToolBar(hasCastIntegration);
        initErrorView();
        initParentalView();

        mController = new HlsMediaController(mContext, mParent);
        mController.setHlsPlayer(this);
        // The handler is created before any onboarding step can be posted, since onTuneFinished
        // can only run after construction.
        fastForwardAndRewindHandler = new Handler(Looper.getMainLooper());
        mController.setFastBackwardAnimationCallback(fastForwardAndRewindAnimationCallback);
        initBufferingView();

        try {
            // TrackingDataManager is created once; if that fails the error is only logged and the
            // player is built anyway.
            if (!TrackingDataManager.isInstantiated()) {
                TrackingDataManager.instantiate(context, mProvider, sessionDataManager, mEdgeManager,
                        sessionDataManager.hasOldStreamManagement());
            }
        } catch (InstantiationException e) {
            ItvLog.e(TAG, "Failed to instantiate TrackingDataManager", e);
        }

        addPlayerListener(mMobileListener);
        // Decides whether onVideoSizeChanged fits the surface to the video's aspect ratio.
        mResizePlayerViewOnVideoSizeChanged = context.getResources().getBoolean(R.bool.setting_player_resize_view);
    }

    /**
     * Public entry that always asks for the current content to be stopped before the new one
     * starts.
     */
    public boolean setItvObject(Playable requestedPlayable, PlayableResource playableResource, boolean showPlayerMainView) {
        return setItvObject(requestedPlayable, playableResource, showPlayerMainView, true);
    }

    /**
     * Returns true when a playable was given. A null request just stops the video. The stored
     * position is converted from seconds to milliseconds, e.g. 90 becomes 90 000.
     */
    protected boolean setItvObject(Playable requestedPlayable, PlayableResource playableResource, boolean mainViewRef, boolean stopOnNewContent) {

        isFirstSlide = true;

        if (requestedPlayable != null) {
            mPosition = requestedPlayable.getPosition() * 1000L;

            // Chooses the mode from the object type; any type not listed keeps the previous mMode.
            switch (requestedPlayable.getType()) {
                case ASSET:
                    mMode = PlayMode.VOD;
                    break;
                case TV_SCHEDULE:
                    // A schedule item that is on air now plays as RESTART_TV, and a past one as
                    // CUTV.
                    if (((TvProgram) requestedPlayable).isCurrentlyRunning())
                        mMode = PlayMode.RESTART_TV;
                    else
                        mMode = PlayMode.CUTV;
                    break;
                case TV_CHANNEL:
                    mMode = PlayMode.LIVE;
                    break;
                case SINGLE_RECORDING:
                    mMode = PlayMode.RECORDING;
                    break;
                case TRAILER:
                    mMode = PlayMode.TRAILER;
                    break;
            }
            this.playableRequested = requestedPlayable;

            // New content resets the onboarding progress and allows binge to be shown again.
            ffrOnboardingCtx.setProgress(0);
            isBingeAlreadyShown = false;

            // With a listener attached, any content still playing is stopped with packageChanged
            // true, so stop() does not call setItvObject(null) again. setVideo is then told that
            // stopping already happened.
            if (stopOnNewContent && mListener != null) {
                ItvPlayableObject pulledPlayable = pullPlayable();
                if (pulledPlayable != null) {
                    //listener is still listening to callbacks -> send message that player is stopped
                    stop(pulledPlayable, null, false, true, mainViewRef, false, false);

                    //specify that we've already stopped
                    stopOnNewContent = false;
                }

                // Controls are reset whenever a listener exists, even if nothing was playing.
                mController.resetControls();
            }

            getPlayerManager().hideStatusBar();
            fullScreenDetails.showDetails(false);
        }

        // Playback itself begins later, in surfaceCreatedRunnable, after setupSurface provides a
        // surface.
        if (requestedPlayable != null) {
            setVideo(requestedPlayable, playableResource, mMode, mPosition, stopOnNewContent);

            show();
            setupSurface();
        } else {
            //stop any video that is playing
            stopVideo();
        }

        return requestedPlayable != null;
    }

    /**
     * Returns a new object built from currentlyPlayingObject, or null if nothing plays. Outside
     * LIVE mode its position becomes the bookmark in whole seconds, e.g. 125 400 ms gives 125;
     * live content keeps its stored position.
     */
    public ItvPlayableObject pullPlayable() {
        if (currentlyPlayingObject != null) {
            ItvPlayableObject retVal = new ItvPlayableObject(currentlyPlayingObject);
            if (mMode != PlayMode.LIVE) {
                retVal.setPosition((int) (getBookmarkPosition() / 1000));
            }
            retVal.stopPlayback();
            return retVal;
        }
        return null;
    }

    @Override
    public boolean isSeekEnabled() {
        // Seeking is off only in LIVE mode.
        return mMode != PlayMode.LIVE;
    }

    /**
     * The flag is set even when the view is not fullscreen or binge is already visible, so each
     * content offers binge at most once.
     */
    void showBingeView(BingeObject bingeObject) {
        if (!isBingeAlreadyShown && mBingeController != null) {
            isBingeAlreadyShown = true;
            if (isPlayerFullscreen() && !mBingeController.isShown()) {
                hideController(true, false);
                mBingeController.showBinge(bingeObject, getPlaybackCopy(), getRemainingTimeSeconds(), isUserIdle(), sessionDataManager);
            }
        }
    }

    @Override
    public boolean isActive() {
        // Counts as active both while playing and while a URL has been requested but not yet
        // opened.
        return mPlayerVideoUrl != null || mRequestedVideoUrl != null;
    }

    @Override
    protected void onTuneFinished(long receivedFirstVideoFrameMillis) {
        super.onTuneFinished(receivedFirstVideoFrameMillis);
        mController.startWatchedStatusTracking();
        // If the paused-state flag is set, playback pauses right after rendering and the
        // controller is shown.
        pauseOnRender();

        ItvPlayableObject pulledPlayable = pullPlayable();
        if (mListener != null && pulledPlayable != null) {
            // onStartPlayback is reported here only for a resumed stream.
            if (isResumedStream()) {
                mListener.onStartPlayback(pulledPlayable, mMode, isPlayerSessionTimeoutResume());
            }
            // The duration is set in whole seconds on the pulled copy.
            pulledPlayable.setDuration((int) TimeUnit.MILLISECONDS.toSeconds(getDuration()));
        }
        setSubtitleStreamsInController();
        setAudioStreamsInController();

        showOrHideToggleRestartLiveBtn();
        showRecordBtn();

        // When eligible, the demo starts 5 seconds later on the handler; otherwise progress 6
        // keeps it from running for this content.
        if (shouldDisplayFastForwardAndRewindOnboarding()) {
            ffrOnboardingCtx.setProgress(1);
            fastForwardAndRewindHandler.postDelayed(this::displayFastForwardAndRewindOnboarding, 5000);
        } else
            ffrOnboardingCtx.setProgress(6);

        // Details auto-hide starts only once the tune has finished.
        fullScreenDetails.startAutoHideDetails();
    }

    @Override
    protected void logPlayerMessage(String message) {
        super.logPlayerMessage(message);
    }

    private boolean isPlayerFullscreen() {
        return mPlayerManager != null && mPlayerManager.isFullScreen();
    }

    private void initBufferingView() {
        mBufferingView = relativeParent.findViewById(R.id.buffering_view);
        // Tints the indeterminate spinner with the accent colour using MULTIPLY blending.
        mBufferingView.getIndeterminateDrawable().setColorFilter(
                mContext.getResources().getColor(R.color.accent), PorterDuff.Mode.MULTIPLY);
    }

    private void hideErrorAndParental() {
        mErrorView.setVisibility(View.GONE);
        mParentalView.setVisibility(View.GONE);
    }

    /**
     * Buffering hides the error and parental overlays, so the three are never visible at once
     * through this path.
     */
    protected void showBuffering() {
        mErrorView.setVisibility(View.GONE);
        mParentalView.setVisibility(View.GONE);
        mBufferingView.setVisibility(View.VISIBLE);
    }

    protected void hideBuffering() {
        mBufferingView.setVisibility(View.GONE);
    }

    private boolean isBufferingVisible() {
        return mBufferingView.getVisibility() == View.VISIBLE;
    }

    /**
     * The layout is inflated without attaching, then added to mParent with match-parent size,
     * centred.
     */
    private void initPlayerView() {
        relativeParent = (RelativeLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.von_player, mParent, false);
        playerParent = relativeParent.findViewById(R.id.von_player_parent);

        watermarkView = relativeParent.findViewById(R.id.watermark_icon);

        RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mParent.addView(relativeParent, parentParams);
    }

    /**
     * The binge view is always added to the parent, hidden, but a controller is created only when
     * binge is enabled.
     */
    private void initBinge(Context context) {
        ConstraintLayout bingeView = (ConstraintLayout) LayoutInflater.from(context)
                .inflate(R.layout.player_binge_view, mParent, false);
        RelativeLayout.LayoutParams bingeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        bingeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bingeView.setLayoutParams(bingeParams);
        bingeView.setVisibility(View.GONE);
        mParent.addView(bingeView);
        if (sessionDataManager.isBingeEnabled()) {
            mBingeController = new BingeController(bingeView, ItvSession.getInstance().getImageManager(), sessionDataManager);
        }
    }

    private void initGradient() {
        // The gradient is bottom-aligned and half the fullscreen height tall, and it starts
        // hidden.
        RelativeLayout.LayoutParams gradientParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                LayoutUtils.getFullscreenHeight() / 2);
        gradientParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mGradient = new View(mContext);
        mGradient.setLayoutParams(gradientParams);
        mGradient.setBackground(mContext.getResources().getDrawable(R.drawable.fullscreen_gradient));
        mGradient.setVisibility(View.GONE);
        mParent.addView(mGradient);
    }

    private void initCurtainView() {
        mCurtain = relativeParent.findViewById(R.id.curtain);
    }

    /**
     * Details sit above the player controls and, when casting is supported, below the action bar.
     */
    private void initDetails(boolean hasCastSupport, Promise.Holder details) {
        RelativeLayout.LayoutParams detailsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        detailsParams.addRule(RelativeLayout.ABOVE, R.id.player_controls);
        if (hasCastSupport) {
            detailsParams.addRule(RelativeLayout.BELOW, R.id.player_action_bar);
        }
        mDetails = (ConstraintLayout) LayoutInflater.from(mContext).inflate(R.layout.details_overlay, mParent, false);
        mParent.addView(mDetails, detailsParams);

        fullScreenDetails = new FullScreenDetails(mContext, mDetails, mGradient, details, sessionDataManager.getInfoProvider());
        fullScreenDetails.setCallbacks(new FullScreenDetails.Callbacks() {
            @Override
            public void onTitleVisibilityChanged(boolean visible) {
                CommonInfo currentDetails = fullScreenDetails.getCurrentDetails();
                // The watermark shows only while the title is hidden and the details exist and are
                // not a VodAsset.
                boolean shouldShowWatermarkView = !visible && currentDetails != null && !(currentDetails instanceof VodAsset);

                watermarkView.setVisibility(shouldShowWatermarkView ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * A toolbar exists only with cast integration; without it mToolbar stays null and the toolbar
     * methods do nothing.
     */
    private void initToolBar(boolean hasCastSupport) {
        if (hasCastSupport) {
            mToolbar = (Toolbar) LayoutInflater.from(mContext).inflate(R.layout.fullscreen_toolbar, mParent, false);
            mToolbar.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));

            if (mToolbar != null) {
                ((SharedMain) getActivity()).addCastButton(mToolbar.getMenu(), new ThemedMediaRouteDialogFactory(null, null, ((SharedMain) getActivity()).getFullscreenDialogsOnDismissListener()));
            }

            mParent.addView(mToolbar);
        }
    }

    /**
     * The dismiss button stops playback through stop(), and the details button is wired later by
     * showErrorMessage.
     */
    private void initErrorView() {
        RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        errorParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mErrorView = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.fullscreen_error_layout, mParent, false);
        mErrorView.setVisibility(View.GONE);
        mErrorMassageView = mErrorView.findViewById(R.id.error_massage);
        mErrorView.findViewById(R.id.dismiss_button).setOnClickListener(view -> stop());
        mDetailsButton = mErrorView.findViewById(R.id.details_button);
        ((ImageView) mErrorView.findViewById(R.id.error_image))
                .setImageDrawable(new TextDrawable(mContext, String.valueOf(UIUtils.getCharFromHex("e9dc")),
                        android.R.color.white, android.R.color.white));
        mParent.addView(mErrorView, errorParams);
    }

    /**
     * The unlock button asks the hosting SharedMain activity for its unlock dialog.
     */
    private void initParentalView() {
        RelativeLayout.LayoutParams parentalParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        parentalParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mParentalView = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.fullscreen_parental_layout, mParent, false);
        mParentalView.setVisibility(View.GONE);
        mSwipeToUnlockView = mParentalView.findViewById(R.id.unlock_massage);
        ((ImageView) mParentalView.findViewById(R.id.restricted_image))
                .setImageDrawable(new TextDrawable(mContext, String.valueOf(UIUtils.getCharFromHex("e9db")),
                        android.R.color.white, android.R.color.white));
        mParentalView.findViewById(R.id.unlock_button).setOnClickListener(view ->
                ((SharedMain) getActivity()).showUnlockDialog());
        mParent.addView(mParentalView, parentalParams);
    }

    public FullScreenDetails getFullScreenDetails() {
        return fullScreenDetails;
    }

    /**
     * When animated, the toolbar slides up by its own height and ends GONE; otherwise any
     * animation is cleared first.
     */
    public void hideToolbar(boolean animate) {
        if (mToolbar != null) {
            if (animate) {
                UIUtils.fullscreenTranslateAnimation(mToolbar, 0, -mToolbar.getHeight(), View.GONE);
            } else {
                mToolbar.clearAnimation();
                mToolbar.setVisibility(View.GONE);
            }
        }
    }

    public void showToolbar(boolean animate) {
        if (mToolbar != null) {
            if (animate) {
                UIUtils.fullscreenTranslateAnimation(mToolbar, -mToolbar.getHeight(), 0, View.VISIBLE);
            } else {
                mToolbar.clearAnimation();
                mToolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    RelativeLayout getParent() {
        return mParent;
    }

    PlayerManager getPlayerManager() {
        return mPlayerManager;
    }

    /**
     * Example: at 100 000 ms with a 120 000 ms duration, the target 130 000 is clamped to 120 000.
     */
    public void ff() {
        seekTo(Math.min(getCurrentPosition() + TRICKPLAY_INTERVAL, getPlayerDuration()));
    }

    /**
     * Example: at 10 000 ms the target -20 000 is clamped to 0.
     */
    public void rew() {
        seekTo(Math.max(getCurrentPosition() - TRICKPLAY_INTERVAL, 0));
    }

    void goTo(int targetPositionInMillis) {
        goTo(targetPositionInMillis, false);
    }

    /**
     * Does nothing without content or when trick play is not allowed. Positions are compared in
     * seconds: a copy at 50 s and a target of 80 000 ms give toPosition 80, isFf true and
     * positionDiff 30.
     */
    private void goTo(long targetPositionInMillis, boolean manualSeek) {
        if (getCurrentContent() == null || !isTrickPlayAllowed()) {
            return;
        }

        PlayableCopy obj = pullPlayable();
        if (obj != null) {
            int toPosition = (int) (targetPositionInMillis / 1000);
            boolean isFf = obj.getPosition() < toPosition;
            int positionDiff = Math.abs(obj.getPosition() - toPosition);

            seekTo(targetPositionInMillis);

            // Only seeks that are not manual are reported through onSeek, with the copy moved to
            // the target.
            if (!manualSeek) {
                obj.setPosition(toPosition);
                mListener.onSeek(obj, mMode, isFf, positionDiff);
            }

            // Time updates stay stopped until SEEK_COMPLETE resumes them in
            // notifyListenerOnMainThread.
            mController.stopTimeUpdate();
        }
    }

    /**
     * Resets both inputs of isUserIdle: the activity time and the count of consecutive contents.
     */
    public void setUserActive() {
        ItvLog.d(TAG, "setUserActive()");
        lastUserActivityTime = System.currentTimeMillis();
        consecutiveContentCount = 0;
    }

    /**
     * Either limit can be switched off with -1. Example: with an episode limit of 3, the user is
     * idle once consecutiveContentCount reaches 3; with a limit of 3600 s, the user is idle once
     * over an hour has passed since the last activity.
     */
    public boolean isUserIdle() {
        int countLimit = sessionDataManager.getBingeAutoplayEpisodesCount();
        long timeLimitInSeconds = sessionDataManager.getBingeAutoplayTimeLimitSeconds();
        return (countLimit != -1 && consecutiveContentCount >= countLimit)
                || (timeLimitInSeconds != -1 && lastUserActivityTime + TimeUnit.SECONDS.toMillis(timeLimitInSeconds) < System.currentTimeMillis());
    }

    /**
     * Applies a pause that was requested before rendering, then clears the flag so it fires only
     * once.
     */
    public void pauseOnRender() {
        if (isInPausedState) {
            mController.pause();
            showController(true);
            setInPausedState(false);
        }
    }

    /**
     * Records whether the user had already paused, so that resumeOnOverlayViewHidden does not
     * resume playback the user paused.
     */
    public void pauseOnOverlayViewShown() {
        if (isSeekEnabled()) {
            setInPausedState(isPaused());
            mController.pause();
        }
    }

    /**
     * Playback resumes only if it was running before the overlay, and the flag is cleared in both
     * cases.
     */
    public void resumeOnOverlayViewHidden() {
        if (!isInPausedState) {
            mController.resume();
        }
        setInPausedState(false);
    }

    /**
     * Tracks are added only when the player reports subtitle tracks and the option list is
     * non-empty.
     */
    void setSubtitleStreamsInController() {
        if (hasSubtitleTracks()) {
            Track[] subTracks = getSubtitleOptions();
            if (subTracks.length > 0) {
                mController.addStreams(isCcEnabled(), R.string.subtitles,
                        0, getSelectedSubtitleTrack(), subTracks);
            }
        }
    }

    void setAudioStreamsInController() {
        if (hasAudioTracks()) {
            Track[] audioTracks = getAudioOptions();
            if (audioTracks.length > 0) {
                mController.addStreams(isCcEnabled(), R.string.audio,
                        2, getSelectedAudioTrack(), audioTracks);
            }
        }
    }

    /**
     * After the video stops, the binge view is hidden. A waiting stop notifies the manager;
     * otherwise, with an episode limit set, the content counts toward isUserIdle.
     */
    private void stopVideo(boolean notifyManager) {
        stopVideo();

        if (mBingeController != null) {
            mBingeController.hide(false);
        }

        if (notifyManager) {
            mPlayerManager.onStoppingPlayback();
        } else if (sessionDataManager.getBingeAutoplayEpisodesCount() != -1) {
            consecutiveContentCount++;
        }
    }

    public void setFullScreenManager(PlayerManager playerManager) {
        mPlayerManager = playerManager;
    }

    /**
     * The binge controller, if any, gets the same listener.
     */
    public void setPlayerListener(PlayerListener l) {
        mListener = l;
        if (mBingeController != null) {
            mBingeController.setPlayer(this, l);
        }
    }


    @Override
    public void setDetailsObject(CommonInfo info) {
        super.setDetailsObject(info);
        if (info != null) fullScreenDetails.showDetails(info);

        showOrHideToggleRestartLiveBtn();
        enableOrDisableSeekbar();
    }

    /**
     * If playing a live broadcast, will restart it.
     * If playing a RestartTV broadcast, will switch the stream to live broadcast.
     */
    public void toggleLiveRestart() {
        if (mListener == null) {
            return;
        }

        if (mMode == PlayMode.LIVE && videoDetails != null) {
            // restart playing the live broadcasting
            mListener.startPlayback(videoDetails, 0, true, true);
        } else if (mMode == PlayMode.RESTART_TV && videoDetails instanceof TvProgram) {
            // switch the existing restart TV stream to live TV broadcasting
            mListener.startPlayback(((TvProgram) videoDetails).getChannel(), 0, true, false);
        }
    }

    /**
     * In RESTART_TV the button shows unless the details are a SingleRecording. In other modes it
     * shows only for a program that is not a recording, has restart enabled and is on air now.
     */
    protected void showOrHideToggleRestartLiveBtn() {
        if (videoDetails == null) {
            ItvLog.d(TAG, "showOrHideToggleRestartLiveBtn() called with null videoDetails!");
            return;
        }

        boolean isVisible;
        String iconCode;
        if (mMode == PlayMode.RESTART_TV) {
            iconCode = !(videoDetails instanceof SingleRecording) ? "e9da" : "e960";
            isVisible = !(videoDetails instanceof SingleRecording);
        } else {
            isVisible = false;
            if (videoDetails instanceof TvProgram && !(videoDetails instanceof SingleRecording)) {
                TvProgram program = (TvProgram) videoDetails;
                isVisible = program.isRestartEnabled() && program.isCurrentlyRunning();
            }

            iconCode = "e960";
        }

        mController.setRestartLiveToggleState(isVisible ? View.VISIBLE : View.GONE, iconCode);
    }

    /**
     * The seek bar is enabled only for content that is not live TV and allows trick play.
     */
    private void enableOrDisableSeekbar() {
        boolean enable = (!isLiveTv() && isTrickPlayAllowed());

        mController.enableSeekBar(enable);
    }

    /**
     * Works only in fullscreen and not for live TV. A tap after the 1000 ms window clears both
     * totals first. Example: with 10 s steps, a right double tap gives 10, and a single tap within
     * the window makes it 20.
     */
    private void handleFastForwardAndRewindDoubleTap(OnPlayerGestureListener.GestureLocation location) {
        if (mPlayerManager == null || !mPlayerManager.isFullScreen() || isLiveTv()) return;

        boolean isValidTap = false;

        // Totals are reset only when the window has expired, so switching sides within the window
        // keeps both; 10 forward then 10 back nets 0 when the animation ends.
        if (location == OnPlayerGestureListener.GestureLocation.RIGHT_AREA) {
            isValidTap = true;

            if (fastForwardAndRewindLastTapTimestamp + FAST_FORWARD_AND_REWIND_ANIM_MAX_TAP_INTERVAL < System.currentTimeMillis()) {
                fastForwardInterval = 0;
                fastRewindInterval = 0;
            }

            fastForwardInterval += fastForwardTimeInterval;
            fastForwardAndRewindLastTapTimestamp = System.currentTimeMillis();
        } else if (location == OnPlayerGestureListener.GestureLocation.LEFT_AREA) {
            isValidTap = true;

            if (fastForwardAndRewindLastTapTimestamp + FAST_FORWARD_AND_REWIND_ANIM_MAX_TAP_INTERVAL < System.currentTimeMillis()) {
                fastForwardInterval = 0;
                fastRewindInterval = 0;
            }

            fastRewindInterval -= rewindTimeInterval;
            fastForwardAndRewindLastTapTimestamp = System.currentTimeMillis();
        }

        if (isValidTap) {
            if (location == OnPlayerGestureListener.GestureLocation.RIGHT_AREA) {
                mController.playFastForwardAnimation(fastForwardInterval);
            } else if (location == OnPlayerGestureListener.GestureLocation.LEFT_AREA) {
                mController.playFastBackwardAnimation(fastRewindInterval);
            }
        }
    }

    /**
     * Single taps only extend a jump whose animation is running and whose last tap is within the
     * window; they are ignored while the demo runs.
     */
    private void handleFastForwardAndRewindSingleTap(OnPlayerGestureListener.GestureLocation location) {
        if (!mController.isFastForwardAndRewindAnimationRunning()) return;
        if (ffrOnboardingCtx.isOnboardingInProgress()) return;

        if (location == OnPlayerGestureListener.GestureLocation.RIGHT_AREA) {
            if (fastForwardAndRewindLastTapTimestamp + FAST_FORWARD_AND_REWIND_ANIM_MAX_TAP_INTERVAL > System.currentTimeMillis()) {
                fastForwardInterval += fastForwardTimeInterval;
                fastForwardAndRewindLastTapTimestamp = System.currentTimeMillis();

                mController.playFastForwardAnimation(fastForwardInterval);
            }
        } else if (location == OnPlayerGestureListener.GestureLocation.LEFT_AREA) {
            if (fastForwardAndRewindLastTapTimestamp + FAST_FORWARD_AND_REWIND_ANIM_MAX_TAP_INTERVAL > System.currentTimeMillis()) {
                fastRewindInterval -= rewindTimeInterval;
                fastForwardAndRewindLastTapTimestamp = System.currentTimeMillis();

                mController.playFastBackwardAnimation(fastRewindInterval);
            }
        }
    }

    /**
     * Shows the info view, then 500 ms later plays the forward demo at progress 3; the animation
     * callback continues the demo from there.
     */
    protected void displayFastForwardAndRewindOnboarding() {
        ffrOnboardingCtx.setProgress(2);
        mController.showOnboardingInfoView(1000);

        fastForwardAndRewindHandler.postDelayed(() -> {
            ffrOnboardingCtx.setProgress(3);
            mController.playFastForwardAnimation(fastForwardTimeInterval);
        }, 500);
    }

    /**
     * All conditions must hold, including fewer than 3 completed demos for the account, fullscreen
     * and seekable non-live content, a resumed stream, and a hidden controller.
     */
    protected boolean shouldDisplayFastForwardAndRewindOnboarding() {
        return getFastForwardAndRewindOnboardingDisplayedCount() < 3
                && mPlayerManager != null
                && mPlayerManager.isFullScreen()
                && !isLiveTv()
                && isTrickPlayAllowed()
                && isResumedStream()
                && !mController.isShown()
                && ffrOnboardingCtx.isOnboardingAllowed();
    }

    /**
     * The key is derived from the account id, so each account has its own count; a missing key
     * reads as 0.
     */
    private int getFastForwardAndRewindOnboardingDisplayedCount() {
        String sharedSettingsParamKey = FastForwardAndRewindOnboardingContext.getSharedSettingsOnboardingDisplayedCountParamKey(sessionDataManager.getAccountId());

        return mPrefs.getInt(sharedSettingsParamKey, 0);
    }

    /**
     * The count is incremented through apply(), which writes to disk asynchronously.
     */
    private void storeFastForwardAndRewindOnboardingDisplayedCount() {
        String sharedSettingsParamKey = FastForwardAndRewindOnboardingContext.getSharedSettingsOnboardingDisplayedCountParamKey(sessionDataManager.getAccountId());
        int curOnboardingCount = getFastForwardAndRewindOnboardingDisplayedCount();
        int newOnboardingCount = curOnboardingCount + 1;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(sharedSettingsParamKey, newOnboardingCount);
        editor.apply();
    }

    /**
     * Removing every pending callback drops any queued demo step, and progress 6 marks the demo as
     * aborted.
     */
    private void abortOnboardingDemo() {
        if (ffrOnboardingCtx.isOnboardingInProgress()) {
            fastForwardAndRewindHandler.removeCallbacksAndMessages(null);

            mController.hideOnboardingInfoView(500);
            ffrOnboardingCtx.setProgress(6);
        }
    }

    /**
     * Returns the base class for every subclass.
     */
    @Override
    public Class<? extends Singleton> hashClass() {
        return MobilePlayer.class;
    }
    public boolean isPlayerControllerShown() {
        return mController != null && mController.isShown();
    }

    /**
     * Hides the player view together with the error, parental and curtain overlays, but not the
     * controller.
     */
    public void hide() {
        relativeParent.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mParentalView.setVisibility(View.GONE);
        mCurtain.setVisibility(View.GONE);
    }

    public void hideController(boolean animate, boolean isUserAction) {
        mController.hide(animate, isUserAction, true);
    }

    /**
     * If the binge view or the controller is already showing, only time updates resume. Otherwise
     * the controller is shown and any running demo is aborted. Vertical paddings are refreshed in
     * both cases.
     */
    public void showController(boolean showMediaControls) {
        if ((mBingeController != null && mBingeController.isShown()) || mController.isShown()) {
            mController.resumeTimeUpdate();
        } else {
            mController.show(showMediaControls);

            if (ffrOnboardingCtx.isOnboardingInProgress()) {
                abortOnboardingDemo();
            }
        }

        mController.setFastForwardAndRewindVerticalPaddings(((SharedMain) getActivity()).getSupportActionBar().getHeight(), mController.getMediaControlsViewHeight());
    }

    public void onPlaybackToFront() {
        mController.onPlaybackToFront();
    }
    public void onPlaybackObscured() {
        mController.onPlaybackObscured();
    }
    public void show() {
        relativeParent.setVisibility(View.VISIBLE);
    }

    @Override
    public void pause() {
        if (!isPaused()) {
            super.pause();
            mController.stopWatchedStatusTracking();

            ItvPlayableObject pulledPlayable = pullPlayable();
            if (pulledPlayable != null && currentlyPlayingObject != null && mListener != null) {
                relativeParent.setKeepScreenOn(false);
                if (!isInPausedState) { // send onPause event only if it's not binge overlay
                    mListener.onPause(pulledPlayable, mMode);
                }
            }
            stopBookmarkTracking();
            hideBuffering();
        }
    }

    @Override
    protected void doResume() {
        if (isActive()) {
            super.doResume();
            show();

            relativeParent.setKeepScreenOn(true);
            startBookmarkTracking();
            mController.startWatchedStatusTracking();

            showController(false);
        }

        ItvPlayableObject pulledPlayable = pullPlayable();
        if (pulledPlayable != null) {
            mListener.onStartPlayback(pulledPlayable, mMode, true);
        }
    }

    public void stop() {
        stop(false);
    }

    /**
     * Normal stop: the playable is pulled before anything is cleared, and stopVideo waits and
     * notifies the manager.
     */
    public void stop(boolean manualSeek) {
        stop(pullPlayable(), getPlaybackCopy(), manualSeek, false, true, false, false);
    }

    /**
     * packageChanged is also passed as swipe, so the current object and views are kept for the
     * next channel.
     */
    public void stop(boolean manualSeek, boolean packageChanged) {
        stop(pullPlayable(), getPlaybackCopy(), manualSeek, packageChanged, true, false, packageChanged);
    }

    /**
     * The order matters. The duration is read before stopping, and the bookmark is saved before
     * currentlyPlayingObject is cleared. Without packageChanged, the request is cleared through
     * setItvObject(null) and the activity's last channel position is reset to -1. onStop falls
     * back to the playable copy when startFrom is null, and the video stops last.
     */
    protected void stop(PlayableCopy playableCopy, CommonInfo startFrom, boolean manualSeek, boolean packageChanged, boolean wait, boolean resetRequested, boolean swipe) {
        long duration = TimeUnit.MILLISECONDS.toSeconds(getDuration());

        mController.stopWatchedStatusTracking();

        setInPausedState(false); //entire playable object is stopped -> remove flag that binge is shown
        mTrackingHandler.removeMessages(TrackingHandler.MSG_PLAY_TIME);

        setBookmark(playableCopy, currentlyPlayingObject);
        if (!swipe) {
            currentlyPlayingObject = null;
            hide();
        } else {
            hideBuffering();
        }

        if (!packageChanged) {
            setItvObject(null, null, true);
            ((SharedMain)getActivity()).setLastChannelPosition(-1);
        }

        hideController(!swipe, false);

        if (mListener != null && playableCopy != null) {
            CommonInfo startFromUsed = startFrom == null ? playableCopy : startFrom;
            mListener.onStop(playableCopy, startFromUsed, mMode, manualSeek, packageChanged, resetRequested, (int) duration);
        }

        stopVideo(wait);
    }

    /**
     * stop() clears the paused-state flag, so the earlier paused state is restored afterwards.
     */
    public void stopForGoingInBackground() {
        boolean wasPaused = isPaused();
        stop(false);
        destroyPlayerFeatures();
        setInPausedState(wasPaused);
    }

    @Override
    protected void setBookmark(Playable source, int progress) {
        source.setPosition(progress);
        setBookmark(source, getPlaybackCopy());
    }

    /**
     * Update the internal bookmark and get the bookmark for the object being played
     *
     * @param outObj      object to update with current position and bookmark
     * @param currentObj Object that is currently loaded into the svMain
     */
    private void setBookmark(Playable outObj, Playable currentObj) {
        // Skipped while the paused-state flag is set, when either object is null, or when nothing
        // is active and the position is 0 or less.
        if (outObj == null || currentObj == null || isInPausedState
                || (!isActive() && outObj.getPosition() <= 0)) {
            return;
        }

        // Only assets, schedule items and recordings get bookmarks. The manager receives the
        // current object's previous position, then the current object takes the outgoing position.
        switch (currentObj.getType()) {
            case ASSET:
            case TV_SCHEDULE:
            case SINGLE_RECORDING:
                mPlayerManager.setBookmark(outObj, currentObj.getPosition());
                currentObj.setPosition(outObj.getPosition());
                break;
            case TV_CHANNEL:
            case TRAILER:
            default:
                break;
        }
    }

    /**
     * Below KitKat in fullscreen, toggles the controller and starts the 500 ms window used by
     * onSingleTapUp.
     */
    public void simulateTouch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && isPlayerFullscreen()) {
            simulatedTouchTimestamp = System.currentTimeMillis();
            mGestureListener.onSingleTap(OnPlayerGestureListener.GestureLocation.MIDDLE_AREA);
        }
    }

    /**
     * Returns null when binge is disabled; otherwise the promise reflects the current playback and
     * parental lock state.
     */
    Promise<BingeObject> getBingePromise() {
        if (mBingeController != null) {
            return mEdgeManager.createBingePromise(getPlaybackCopy(), mParentalManager.isLocked());
        }

        return null;
    }

    public TrackingDataManager.TrackingInfoProvider getTrackingProvider() {
        return mProvider;
    }

    /**
     * Stream selection is hidden before the controller resizes.
     */
    public void goFullScreen(boolean full) throws InstantiationException {
        mController.hideStreamSelection();

        if (full)
            mController.goFullScreen();
        else
            mController.restoreSize();
    }

    @Override
    protected void notifyListenerOnMainThread(final int what, int code, int extra) {
        super.notifyListenerOnMainThread(what, code, extra);

        switch (what) {
            // BUFFERING_START and BUFFERING_END toggle buffering, START lifts the curtain, STOP
            // reports a stop, OPEN_FINISHED drops the curtain unless a retry is running, and
            // SEEK_COMPLETE resumes tracking.
            case Code.BUFFERING_START:
                showBuffering();
                break;
            case Code.BUFFERING_END:
                hideBuffering();
                break;
            // When rendering starts with the controller visible, its automatic hide is scheduled.
            case Code.RENDER_START:
                if (mController.isShown()) {
                    mController.scheduleHide();
                }
                break;
            case Code.START:
                mCurtain.setVisibility(View.GONE);
                break;
            case Code.STOP:
                onPlayerStop(false);
                break;
            case Code.OPEN_FINISHED:
                if (!mIsRetryingPlayback) {
                    mCurtain.setVisibility(View.VISIBLE);
                }
                break;
            case Code.SEEK_COMPLETE:
                mController.startWatchedStatusTracking();
                mController.resumeTimeUpdate();
                break;
        }
    }

    /**
     * Removes every view from mParent, including the overlays added in the constructor, then drops
     * the reference.
     */
    @Override
    public void cleanup() {
        destroyPlayer();
        if (mParent != null) {
            mParent.removeAllViews();
            mParent = null;
        }
    }

    @Override
    protected void stopVideoOnError(PlayableResource playableResource, PlayMode mode, int what, int code, Exception exception) {
        ItvPlayableObject pulledPlayable = pullPlayable();
        ItvLog.e(TAG, "Error message, what is " + what + " extra is " + code + ", isActive(): " + isActive());
        mListener.onError(pulledPlayable, playableResource, mode, what, exception);
        super.stopVideoOnError(playableResource, mode, what, code, exception);
    }

    /**
     * If nothing can be pulled, a copy is built from the current content at the current position
     * in seconds, e.g. 42 900 ms becomes 42.
     */
    private void onPlayerStop(boolean playbackFinished) {
        if (mListener != null) {
            ItvPlayableObject pulledPlayable = pullPlayable();
            if (pulledPlayable == null && getCurrentContent() instanceof Playable) {
                pulledPlayable = new ItvPlayableObject((Playable) getCurrentContent());
                pulledPlayable.setPosition((int) (getCurrentPosition() / 1000));
            }
            mListener.onPlayerStopEvent(pulledPlayable, mMode, playbackFinished, getDuration());
        }
    }

    @Override
    public SurfaceView getSurfaceView() {
        return m_svMain;
    }

    /**
     * Fits the surface inside the parent without changing the aspect ratio. Example: a 1920x1080
     * parent and 640x480 video give 1920*480 > 1080*640, so the height is 1080 and the width
     * 1080*640/480 = 1440.
     */
    @Override
    protected void onVideoSizeChanged(int width, int height) {
        super.onVideoSizeChanged(width, height);

        if (mResizePlayerViewOnVideoSizeChanged) {
            mVideoWidth = width;
            mVideoHeight = height;
            int parentWidth = playerParent.getWidth();
            int parentHeight = playerParent.getHeight();

            ViewGroup.LayoutParams params = m_svMain.getLayoutParams();

            if (parentWidth * mVideoHeight > parentHeight * mVideoWidth) {
                // the parent view is relatively wider than the video
                params.height = parentHeight;
                params.width = (parentHeight * mVideoWidth) / mVideoHeight;
            } else {
                // the parent view is relatively taller than the video
                params.width = parentWidth;
                params.height = (parentWidth * mVideoHeight) / mVideoWidth;
            }

            m_svMain.setLayoutParams(params);
        }
    }

    @Override
    public void onFullscreenModeChanged() {
        super.onFullscreenModeChanged();
        if (mResizePlayerViewOnVideoSizeChanged && mVideoWidth > 0 && mVideoHeight > 0) {
            onVideoSizeChanged(mVideoWidth, mVideoHeight);
        }
        fullScreenDetails.showDetails(false);
    }

    /**
     * A swipe within 500 ms of a pinch end is ignored once. Otherwise, only for channel content
     * with a listener, the first swipe stops playback as a swipe stop, overlays give way to the
     * curtain, and the direction goes to the listener.
     */
    private void onSwipe(int direction) {
        if (zoomEndTime != -1 && System.currentTimeMillis() - zoomEndTime < 500) {
            zoomEndTime = -1;
            return;
        }

        if (mListener != null && isChannel()) {
            if (isFirstSlide) {
                stop(false, true);
                isFirstSlide = false;
            }

            mErrorView.setVisibility(View.GONE);
            mParentalView.setVisibility(View.GONE);
            mCurtain.setVisibility(View.VISIBLE);
            ((SharedMain) getActivity()).resetParentalPromise();
            mListener.onGesture(direction);
        }
    }

    /**
     * Uses the details first, then the video object, and counts content as a channel when neither
     * is set.
     */
    private boolean isChannel() {
        if (videoDetails != null) {
            return videoDetails.getType() == ItvObjectType.TV_CHANNEL
                    || videoDetails.getType() == ItvObjectType.TV_SCHEDULE;
        } else if(mVideo != null) {
            return mVideo.getType() == ItvObjectType.TV_CHANNEL
                    || mVideo.getType() == ItvObjectType.TV_SCHEDULE;
        }
        return true;
    }

    /**
     * Replaces the details button's listener on each call and hides the button when no dialog
     * builder is given; the curtain covers the video behind the error.
     */
    public void showErrorMessage(CharSequence message, final AlertDialog.Builder builder) {
        hideErrorAndParental();
        hideBuffering();
        fullScreenDetails.cancelAutoHide();
        fullScreenDetails.hideTitleSection(false, false);
        mErrorMassageView.setText(message);
        if (builder != null) {
            mDetailsButton.setOnClickListener(null);
            mDetailsButton.setOnClickListener(view ->
                    builder.show().setCanceledOnTouchOutside(true));
            mDetailsButton.setVisibility(View.VISIBLE);
        } else {
            mDetailsButton.setVisibility(View.GONE);
        }
        mCurtain.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * If a details fragment is already current, playback stops; otherwise details for the current
     * content are shown, and a detached fragment is ignored.
     */
    public void showDetailsInfo() {
        try {
            if (DetailsInfoUtils.isDetailsFragment(((SharedMain) getActivity()).getCurrentFragment())) {
                stop(false);
            } else {
                ((SharedMain) getActivity()).showDetails(videoDetails, null);
            }
        } catch (FragmentDetachedException ignored) {
        }
    }

    public void showRecordBtn() {
        mController.showRecordBtn();
    }

    /**
     * Requires a TV asset, a recordings manager and a recordable program.
     */
    public boolean isRecordableAsset() {
        return videoDetails instanceof ItvTvAssetObject
                && mManagers != null
                && mManagers.recordings_v3 != null
                && RecordingsDataManager_v3.isRecordable(videoDetails);
    }

    public Promise<RecordingsDataManager_v3.RecordChunk> getRecordingTaskPromise() {
        // Callers need isRecordableAsset() to be true first; otherwise the cast throws
        // ClassCastException.
        return ((ItvTvAssetObject) videoDetails).getFutureTaskPromise();
    }

    /**
     * Returns null when no recordings manager is available.
     */
    public Promise<String> getStartRecordingPromise(boolean promiseNoSeries) {
        return mManagers.recordings_v3 != null ? mManagers.recordings_v3.promiseRecord(videoDetails, new RecordingsDataManager_v3.RecordParameters(false), promiseNoSeries) : null;
    }

    public Promise<String> getStopRecordingPromise(String recordingId) {
        return mManagers.recordings_v3 != null ? mManagers.recordings_v3.promiseStopRecording(recordingId) : null;
    }

    /**
     * Shows the parental overlay over the curtain; the swipe-to-unlock hint appears only for
     * channels and schedule items.
     */
    public void showRestrictedContent() {
        hideErrorAndParental();
        hideBuffering();
        fullScreenDetails.cancelAutoHide();
        fullScreenDetails.hideTitleSection(false, false);

        if (videoDetails.getType() == ItvObjectType.TV_CHANNEL ||
           videoDetails.getType() == ItvObjectType.TV_SCHEDULE) {
            mSwipeToUnlockView.setVisibility(View.VISIBLE);
        } else {
            mSwipeToUnlockView.setVisibility(View.GONE);
        }
        mCurtain.setVisibility(View.VISIBLE);
        mParentalView.setVisibility(View.VISIBLE);
    }

    public boolean isParentalControlVisible() {
        return mParentalView.getVisibility() == View.VISIBLE;
    }
    /**
     * Toggles mute from the current state.
     */
    public void muteVolume() {
        if (isMuted()) {
            unmute();
        } else {
            mute();
        }
    }

    /**
     * Called by setItvObject after show() for each non-null request; playback continues only when
     * surfaceCreatedRunnable runs.
     */
    protected abstract void setupSurface();
    /**
     * Runs at the end of surfaceCreatedRunnable, after the surface has been handed to the player.
     */
    protected void onSurfaceCreated() {}
}
