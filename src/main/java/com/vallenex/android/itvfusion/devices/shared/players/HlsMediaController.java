/*
 * Drives the on-screen playback controls for a MobilePlayer. It inflates the control bar, the
 * fast-forward/rewind overlays and a track selector, then wires their clicks and seek drags to the
 * player. It also keeps the time texts, seek bar and pause/play glyph in step with the player. One
 * Handler runs four timed jobs: a five-second auto-hide, the hide it triggers, a one-second
 * position refresh while shown, and a one-second end-credits check that prefetches binge data,
 * marks the item watched and shows the binge view. The constructor only builds views, so
 * setHlsPlayer must run next to attach them and set the player that the rest of the class
 * dereferences. Recording start and stop go through promises whose UI callbacks refresh the record
 * button and clear a guard flag.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.views.FastForwardAndRewindAnimator;
import com.vallenex.android.itvfusion.devices.shared.views.FastForwardAndRewindView;
import com.vallenex.android.itvfusion.devices.shared.views.MediaStreamSelector;
import com.vallenex.android.itvfusion.devices.shared.views.PadinPadoutSeekbar;
import com.vallenex.android.playback.Track;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.toktv.TokTvWrapper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class HlsMediaController implements ViewTreeObserver.OnPreDrawListener, MediaStreamSelector.OnItemSelectionChangedListener {

    /**
     * Public hex icon codes. RESTART is the toggle's first icon, and a caller can pass either code
     * to setRestartLiveToggleState, which renders it through getDrawable.
     */
    public static final String LIVE = "e9da";
    public static final String RESTART = "e960";

    private static final String TAG = HlsMediaController.class.getSimpleName();

    /**
     * Handler message codes. MSG_AUTO_HIDE is the delayed timer that scheduleHide sets, and
     * MSG_HIDE is the hide it leads to; both are matched in handleMessage below.
     */
    private static final int MSG_HIDE = 0;
    private static final int MSG_UPDATE_SHOW = 1;
    private static final int MSG_BINGE = 2;
    private static final int MSG_AUTO_HIDE = -1;

    /**
     * Stream type codes accepted by addStreams and routed by onItemSelectionChanged. addStreams
     * returns early on any other value, and onItemSelectionChanged routes it to no track.
     */
    public static final int CLOSED_CAPTIONING = 1;
    public static final int SUBTITLES = 0;
    public static final int AUDIO = 2;
    /**
     * Lead time in seconds before the end-credits point at which binge data starts to prefetch.
     */
    private static final long REQUEST_TIMEOUT_SEC = 60;

    /**
     * Hex codes of the button glyphs. getDrawable turns each one into a single character drawn by
     * a TextDrawable.
     */
    private static final String PLAY = "e9b4";
    private static final String PAUSE = "e9b0";
    private static final String STOP = "e9b2";
    private static final String INFO = "e90f";
    private static final String MEDIA = "e96d";
    private static final String MUTE = "e978";
    private static final String UNMUTE = "e97b";
    private static final String RECORD = "e9ce";

    /**
     * printf pattern chosen by getDurationFormat from the current duration. formatTime switches on
     * its length, so getVideoDuration must run before any time is formatted; until then this field
     * is null.
     */
    private String durationFormat;

    private final ImageView muteButton;
    private final ImageView pauseResumeButton;
    private final Drawable seekbarThumbDrawable;
    private final Drawable seekbarThumbDrawableInvisible;
    private final ImageView recordButton;
    private final RelativeLayout mFastForwardAndRewindController;
    private final RelativeLayout mFastForwardAndRewindOnboardingController;
    private final FastForwardAndRewindView fastForwardAndRewindView;

    private final ConstraintLayout mHlsMediaController;
    private final ImageView mediaButton;
    private final ImageView restartLiveToggleButton;
    private final boolean isTablet;
    private final boolean isBingeEnabled;
    private final PadinPadoutSeekbar seekBar;
    private final TextView currentTimeText;
    private final TextView durationText;
    private final TextView timeSeparatorText;
    private final TextView seekBarValue;
    private final LinearLayout leftButtons;
    private final LinearLayout rightButtons;
    private final LinearLayout seekBarRow;

    private MobilePlayer mHlsPlayer;
    private MediaStreamSelector mediaStreamSelector;
    /**
     * Holds padin, padout and the full duration in ms. All three are zero until setPadinPadout and
     * getVideoDuration fill them in.
     */
    private PadinPadoutHelper padHelper = new PadinPadoutHelper(0, 0, 0);

    /**
     * Set when prefetch starts so the one-second check does not fetch again for the same item;
     * resetControls clears it.
     */
    private boolean isBingePrefetchStarted;
    private Promise<BingeObject> mBingeDataPromise;
    private Context mContext;
    /**
     * Guards against a second record or stop request while one is still pending. The promise
     * callbacks clear it.
     */
    private boolean isRecordingAction = false;
    private boolean isRecording;
    /**
     * Id of the running recording task found by showRecordBtn and passed to stopRecording; null
     * when nothing is recording.
     */
    private String ongoingRecTaskId;
    private RelativeLayout parentView;
    /**
     * True while the user drags the thumb. During a drag the seek listener only previews positions
     * and leaves the real seek to onStopTrackingTouch.
     */
    private boolean seekBarLocked;
    /**
     * Tracks whether show or hide ran last. updateSeekBar and resumeTimeUpdate do nothing while it
     * is false.
     */
    private boolean shown;

    /**
     * Player controller listener.
     */
    private final View.OnClickListener controllerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ItvLog.d(TAG, "clicked button " + v.getTag());
            // Dispatches on the clicked view's String tag. A view whose tag is not a String, or
            // matches no case, falls through to scheduleHide, which only restarts the hide timer.
            if (v.getTag() instanceof String) {
                switch (((String) v.getTag())) {
                    case "stop":
                        stop();
                        break;
                    case "pause":
                        hideStreamSelection();
                        pause();
                        break;
                    case "resume":
                        hideStreamSelection();
                        resume();
                        break;
                    case "info":
                        mHlsPlayer.showDetailsInfo();
                        break;
                    case "restart_live_toggle":
                        mHlsPlayer.toggleLiveRestart();
                        break;
                    case "record":
                        // A request is still pending, so this click is dropped. The promise
                        // callbacks in startRecording, stopRecording and showRecordBtn clear the
                        // flag again.
                        if (isRecordingAction) {
                            break;
                        }
                        isRecordingAction = true;
                        if (isRecording) {
                            stopRecording();
                        } else {
                            startRecording(false);
                        }
                        break;
                    case "mute":
                        mHlsPlayer.muteVolume();
                        // The glyph is read back from isMuted after muteVolume, so the icon
                        // follows the player's actual state instead of assuming a flip.
                        muteButton.setImageDrawable(getDrawable(mHlsPlayer.isMuted() ? UNMUTE : MUTE));
                        break;
                    case "media":
                        if (mediaStreamSelector != null) {
                            if (mediaStreamSelector.isDisplayed()) {
                                hideStreamSelection();
                            } else {
                                // Clears the selector, refills the audio and subtitle tracks from
                                // the player so the list matches the current item, and pauses
                                // playback while the overlay is up; onClose resumes it.
                                hideStreamSelection();
                                mHlsPlayer.setAudioStreamsInController();
                                mHlsPlayer.setSubtitleStreamsInController();
                                mHlsPlayer.pauseOnOverlayViewShown();

                                // On phones the selector fills the parent and must be raised above
                                // the control bar. On tablets it sits beside the bar, so only the
                                // media button is restyled as selected.
                                if (!isTablet) {
                                    mediaStreamSelector.getView().bringToFront();
                                    parentView.bringChildToFront(mediaStreamSelector.getView());
                                    parentView.requestLayout();
                                } else {
                                    mediaButton.setImageDrawable(getDrawable(MEDIA, R.color.fullscreen_button_color_selected));
                                    mediaButton.setBackground(mContext.getResources().getDrawable(R.drawable.fullscreen_media_buttons_bg_selected));
                                }

                                mediaStreamSelector.show();
                                cancelHide();
                                // Returns before the scheduleHide below, and cancelHide has
                                // already dropped any pending hide, so the controls stay up while
                                // the selector is open.
                                return;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Every other click restarts the five-second auto-hide.
            scheduleHide();
        }

        // Calls stop(false) and switches the pause/resume glyph to play. The button's tag is not
        // changed here.
        private void stop() {
            mHlsPlayer.stop(false);
            pauseResumeButton.setImageDrawable(getDrawable(PLAY));
        }
    };

    /**
     * Player controller seekBar listener.
     */
    private final SeekBar.OnSeekBarChangeListener controllerSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Records whether playback was already paused when the drag began, so onStopTrackingTouch
        // resumes only what the drag itself paused.
        private boolean mIsPausedBeforeSeek;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // A user change outside a drag, such as a key press, seeks at once. During a drag the
            // player only hears the preview position and the floating label follows it. Progress
            // past the player duration is pulled back: dragging to 3,700,000 on a 3,600,000 ms
            // item sets progress to 3,600,000.
            if (fromUser && !seekBarLocked) {
                mHlsPlayer.goTo(progress);
                scheduleHide();
            } else if (fromUser) {
                mHlsPlayer.onUserSeekPositionChanged(progress);
                int duration = (int) mHlsPlayer.getPlayerDuration();
                if (seekBar.getProgress() >= duration) {
                    seekBar.setProgress(duration);
                } else {
                    updateTimeDisplay();
                    updateSeekTextPosition(seekBar);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Locking first sends the following onProgressChanged calls into the drag branch.
            seekBarLocked = true;
            mHlsPlayer.onUserSeekStarted();
            // Removes every pending handler message: the auto-hide, the one-second refresh that
            // would move the thumb back, and any pending binge check. onStopTrackingTouch restarts
            // the refresh and the auto-hide.
            controllerHandler.removeCallbacksAndMessages(null);
            mIsPausedBeforeSeek = mHlsPlayer.isPaused();
            if (!mIsPausedBeforeSeek) {
                mHlsPlayer.pause();
            }
            syncPauseResumeButton();
            updateSeekTextPosition(HlsMediaController.this.seekBar);
            // Hides the side buttons and shows the floating time label for the length of the drag;
            // onStopTrackingTouch reverses both.
            buttonsVisibilityChange(View.INVISIBLE);
            seekBarValue.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBarLocked = false;
            // The real seek happens once, on release, to the final thumb position.
            mHlsPlayer.onUserSeekFinished(true);
            mHlsPlayer.goTo(HlsMediaController.this.seekBar.getProgress());
            if (!mIsPausedBeforeSeek) {
                mHlsPlayer.resume();
            }
            syncPauseResumeButton();
            sendUpdateShow();
            scheduleHide();
            seekBarValue.setVisibility(View.INVISIBLE);
            buttonsVisibilityChange(View.VISIBLE);
        }
    };

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates this controller.
     */
    private final Handler controllerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTO_HIDE:
                    // Auto-hide is skipped while the social panel is shown; the controls then stay
                    // up until another call hides them.
                    if (isPlaybackToFront()) {
                        sendHide();
                    }
                    break;
                case MSG_HIDE:
                    // The controls stay up while the player is paused or inactive.
                    if (mHlsPlayer.isActive() && !mHlsPlayer.isPaused()) {
                        hide(true, true, true);
                    }
                    break;
                case MSG_UPDATE_SHOW:
                    getVideoDuration();
                    updateSeekBar();
                    // Reposts itself once a second until stopTimeUpdate removes it. sendUpdateShow
                    // clears any pending copy first, so only one loop runs at a time.
                    sendEmptyMessageDelayed(MSG_UPDATE_SHOW, 1000);
                    break;
                case MSG_BINGE:
                    ItvLog.d(TAG, "Received message with ID = MSG_BINGE");
                    removeMessages(MSG_BINGE);
                    final Playable streamable = mHlsPlayer.getPlaybackCopy();
                    // Example: a 3,600 s item with 120 s of end credits has its limit at 3,480 s,
                    // so prefetch starts past 3,420 s and the binge view is due past 3,480 s.
                    if (isBingeEnabled && !isBingePrefetchStarted && isPrefetchBingeReached(streamable)) {
                        isBingePrefetchStarted = true;
                        prefetchBingeData();
                    }
                    // Once the credits point is passed, the check is not reposted. The item is
                    // marked watched and the binge view offered at most once per
                    // startWatchedStatusTracking.
                    if (isEndCreditsReached(streamable)) {
                        setIsWatched(streamable);
                        if (isPlaybackToFront()) {
                            showBinge();
                        }
                    } else {
                        sendEmptyMessageDelayed(MSG_BINGE, 1000);
                    }
                    break;
            }
        }
    };

    /**
     * Builds views only. The control bar is inflated against parent for its layout params but not
     * attached, and no player is set until setHlsPlayer runs.
     */
    public HlsMediaController(Context context, RelativeLayout parent) {
        mContext = context;

        parentView = parent;
        isTablet = mContext.getResources().getBoolean(R.bool.tablet);
        mHlsMediaController = (ConstraintLayout) LayoutInflater.from(mContext).inflate(R.layout.hls_media_controls, parent, false);
        // A fixed id lets setHlsPlayer place the tablet selector ABOVE this bar.
        mHlsMediaController.setId(R.id.player_controls);
        leftButtons = mHlsMediaController.findViewById(R.id.buttons_left);
        rightButtons = mHlsMediaController.findViewById(R.id.buttons_right);
        seekBarRow = mHlsMediaController.findViewById(R.id.seek_bar_row);

        pauseResumeButton = mHlsMediaController.findViewById(R.id.hls_controls_pause_resume);
        pauseResumeButton.setImageDrawable(getDrawable(PAUSE));
        ImageView stopButton = mHlsMediaController.findViewById(R.id.hls_controls_stop);
        stopButton.setImageDrawable(getDrawable(STOP));
        restartLiveToggleButton = mHlsMediaController.findViewById(R.id.hls_controls_restart_live_toggle);
        restartLiveToggleButton.setImageDrawable(getDrawable(RESTART));
        recordButton = mHlsMediaController.findViewById(R.id.record);
        recordButton.setImageDrawable(getDrawable(RECORD));
        mediaButton = mHlsMediaController.findViewById(R.id.hls_controls_media);
        mediaButton.setImageDrawable(getDrawable(MEDIA));
        seekBar = mHlsMediaController.findViewById(R.id.hls_controls_seek);
        seekbarThumbDrawable = ContextCompat.getDrawable(mContext, R.drawable.player_seek_bar_selector);
        seekbarThumbDrawableInvisible = ContextCompat.getDrawable(mContext, R.drawable.player_control_slider_invisible);
        seekBarValue = mHlsMediaController.findViewById(R.id.seek_bar_value);
        ImageView infoButton = mHlsMediaController.findViewById(R.id.hls_controls_info);
        infoButton.setImageDrawable(getDrawable(INFO));
        muteButton = mHlsMediaController.findViewById(R.id.hls_controls_mute);
        muteButton.setImageDrawable(getDrawable(MUTE));

        durationText = mHlsMediaController.findViewById(R.id.hls_controls_duration);
        currentTimeText = mHlsMediaController.findViewById(R.id.hls_controls_current_time);
        timeSeparatorText = mHlsMediaController.findViewById(R.id.hls_controls_time_separator);

        mHlsMediaController.setOnClickListener(controllerOnClickListener);
        pauseResumeButton.setOnClickListener(controllerOnClickListener);
        // The tag starts as "pause" to match the PAUSE glyph. pause, resume and
        // syncPauseResumeButton keep tag and glyph in step afterwards.
        pauseResumeButton.setTag("pause");
        mediaButton.setOnClickListener(controllerOnClickListener);

        mediaStreamSelector = new MediaStreamSelector(mContext, isTablet);
        // This controller receives the selector's track choices and its close event.
        mediaStreamSelector.setOnItemSelectionChangedListener(this);

        stopButton.setOnClickListener(controllerOnClickListener);
        seekBar.setOnSeekBarChangeListener(controllerSeekBarChangeListener);
        infoButton.setOnClickListener(controllerOnClickListener);
        restartLiveToggleButton.setOnClickListener(controllerOnClickListener);
        recordButton.setOnClickListener(controllerOnClickListener);
        muteButton.setOnClickListener(controllerOnClickListener);

        // Read once here; the final field does not follow later changes to the session setting.
        isBingeEnabled = ItvSession.getInstance().getSessionData().isBingeEnabled();

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The overlays are inflated without a parent; setHlsPlayer attaches them with full-size
        // params.
        mFastForwardAndRewindController = (RelativeLayout) inflater.inflate(R.layout.fast_forward_and_rewind_overlay, null);
        fastForwardAndRewindView = mFastForwardAndRewindController.findViewById(R.id.fast_forward_and_rewind_view);

        mFastForwardAndRewindOnboardingController = (RelativeLayout) inflater.inflate(R.layout.fast_forward_and_rewind_onboarding, null);
        // Stays hidden until showOnboardingInfoView fades it in.
        mFastForwardAndRewindOnboardingController.setVisibility(View.GONE);
    }

    /**
     * Call once per controller, because it adds the views to parentView and Android throws
     * IllegalStateException when a view that already has a parent is added again. Children added
     * later draw above earlier ones, so the fast-forward overlay covers the onboarding view, both
     * cover the bar, and the selector is on top.
     */
    void setHlsPlayer(MobilePlayer mobilePlayer) {
        seekBarLocked = false;
        mHlsPlayer = mobilePlayer;
        // The bar starts hidden; show makes it visible.
        mHlsMediaController.setVisibility(View.GONE);

        parentView.addView(mHlsMediaController, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        parentView.addView(mFastForwardAndRewindOnboardingController, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        parentView.addView(mFastForwardAndRewindController, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams mediaControlsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mediaControlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        RelativeLayout.LayoutParams layoutParams;
        // On tablets the selector takes half the screen in each direction and is anchored right
        // and above the bar by its id. On phones it fills the parent.
        if (isTablet) {
            layoutParams = new RelativeLayout.LayoutParams(LayoutUtils.getMetrics().widthPixels / 2, LayoutUtils.getMetrics().heightPixels / 2);
            layoutParams.addRule(RelativeLayout.ABOVE, mHlsMediaController.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int mediaBtnsPaddings = (int) mContext.getResources().getDimension(R.dimen.fullscreen_media_element_padding);
            layoutParams.setMargins(mediaBtnsPaddings, mediaBtnsPaddings, mediaBtnsPaddings, mediaBtnsPaddings);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        parentView.addView(mediaStreamSelector.getView(), layoutParams);
        // Replaces the LinearLayout params used at addView with RelativeLayout params that pin the
        // bar to the bottom.
        mHlsMediaController.setLayoutParams(mediaControlsParams);
    }

    boolean isShown() {
        return shown;
    }

    /**
     * Registers a one-shot pre-draw pass; onPreDraw removes itself after refreshing streams and
     * margins.
     */
    public void invalidate() {
        mHlsMediaController.getViewTreeObserver().addOnPreDrawListener(this);
    }

    /**
     * Syncs the glyph, reveals and raises the bar, reloads the duration, then shows the details
     * panel or stops its auto-hide. It then shows the toolbar and starts the refresh loop and
     * auto-hide. shown is set last, but the refresh message runs later on the handler, so
     * updateSeekBar already sees it as true.
     */
    void show(boolean animate) {
        invalidate();
        syncPauseResumeButton();

        if (animate) {
            // Slides the bar up from its own height to zero offset.
            UIUtils.fullscreenTranslateAnimation(mHlsMediaController,
                    mHlsMediaController.getHeight(), 0, View.VISIBLE);
        } else {
            mHlsMediaController.clearAnimation();
            mHlsMediaController.setVisibility(View.VISIBLE);
        }

        focusController();

        getVideoDuration();
        if (!mHlsPlayer.getFullScreenDetails().isVisible()) {
            mHlsPlayer.getFullScreenDetails().showDetails(animate);
        } else {
            mHlsPlayer.getFullScreenDetails().cancelAutoHide();
        }
        TokTvWrapper.setFullscreenButtonVisibility(true);

        mHlsPlayer.showToolbar(animate);
        sendUpdateShow();
        scheduleHide();
        shown = true;
    }

    int getMediaControlsViewHeight() {
        return mHlsMediaController.getHeight();
    }

    /**
     * Removing first keeps a single one-second loop even when this is called repeatedly.
     */
    private void sendUpdateShow() {
        stopTimeUpdate();
        controllerHandler.sendEmptyMessage(MSG_UPDATE_SHOW);
    }

    /**
     * Restarts the five-second timer. MSG_AUTO_HIDE then posts MSG_HIDE, which still checks that
     * the player is playing.
     */
    public void scheduleHide() {
        cancelHide();
        controllerHandler.sendEmptyMessageDelayed(MSG_AUTO_HIDE, 5000);
    }

    private void sendHide() {
        cancelHide();
        controllerHandler.sendEmptyMessage(MSG_HIDE);
    }

    public void stopTimeUpdate() {
        controllerHandler.removeMessages(MSG_UPDATE_SHOW);
    }

    public void resumeTimeUpdate() {
        if (isShown()) {
            sendUpdateShow();
        }
    }

    /**
     * Drops unknown stream types, makes the media button visible, and adds the tracks to the
     * selector.
     */
    void addStreams(boolean shouldShow, int selectedIndex, int streamType, int streamSetIndex, Track... tracks) {
        if (streamType != SUBTITLES && streamType != CLOSED_CAPTIONING && streamType != AUDIO) {
            return;
        }

        if (mediaButton != null) {
            if (mediaButton.getVisibility() != View.VISIBLE) {
                mediaButton.setVisibility(View.VISIBLE);
            }

            // The listener is detached during add and restored afterwards, so filling the selector
            // cannot reach onItemSelectionChanged and re-select tracks on the player.
            mediaStreamSelector.setOnItemSelectionChangedListener(null);
            mediaStreamSelector.add(streamType, shouldShow, selectedIndex, streamType, streamSetIndex, tracks);
            mediaStreamSelector.setOnItemSelectionChangedListener(this);
        }
    }

    /**
     * Returns the controls to their state for a new item: media button hidden and selector
     * emptied, seek row visible, pause glyph and tag, record button hidden, and binge prefetch
     * allowed again.
     */
    void resetControls() {
        if (mediaButton != null) {
            mediaButton.setVisibility(View.GONE);
            mediaStreamSelector.clear();
            mediaStreamSelector.clearAll();
        }

        hideSeekBarRow(View.VISIBLE);
        pauseResumeButton.setImageDrawable(getDrawable(PAUSE));
        pauseResumeButton.setTag("pause");
        recordButton.setVisibility(View.GONE);
        isBingePrefetchStarted = false;
    }

    void hideStreamSelection() {
        if (mediaStreamSelector != null) {
            mediaStreamSelector.clear();
        }
        // On tablets the media button is restored from its selected look to the normal glyph and
        // background.
        if (isTablet) {
            mediaButton.setImageDrawable(getDrawable(MEDIA));
            mediaButton.setBackground(mContext.getResources().getDrawable(R.drawable.fullscreen_button_bg_color_selector));
        }
    }

    /**
     * hideDetails also hides the details panel, and updateFScreenBtn hides the wrapper's
     * fullscreen button. Both hide timers and the refresh loop stop first, so no pending message
     * re-shows or refreshes the bar.
     */
    void hide(boolean hideDetails, boolean animate, boolean updateFScreenBtn) {
        cancelHide();
        stopTimeUpdate();

        hideStreamSelection();

        if (animate) {

            UIUtils.fullscreenTranslateAnimation(mHlsMediaController, 0, mHlsMediaController.getHeight(), View.GONE);
        } else {
            mHlsMediaController.clearAnimation();
            mHlsMediaController.setVisibility(View.GONE);
        }

        if (hideDetails) {
            mHlsPlayer.getFullScreenDetails().hideDetails(animate, true);
        }


        if (updateFScreenBtn) {
            // Posted, so it runs after the work currently queued on the bar's thread.
            mHlsMediaController.post(() -> TokTvWrapper.setFullscreenButtonVisibility(false));
        }

        mHlsPlayer.hideToolbar(animate);
        shown = false;
    }

    /**
     * Cancels both hide stages and the details panel's own auto-hide so they stay in step.
     */
    private void cancelHide() {
        controllerHandler.removeMessages(MSG_HIDE);
        controllerHandler.removeMessages(MSG_AUTO_HIDE);
        mHlsPlayer.getFullScreenDetails().cancelAutoHide();
    }

    /**
     * Returns early when there is no player manager. If the controls are up, they are hidden
     * without animation and shown again by a posted task that runs after goFullScreen below, so
     * they reappear at the new size.
     */
    void goFullScreen() throws InstantiationException {
        if (mHlsPlayer.getPlayerManager() == null) {
            return;
        }

        if (isShown()) {
            hide(true, false, true);
            mHlsPlayer.getPlayerManager().hideStatusBar();

            mHlsMediaController.post(new Runnable() {
                @Override
                public void run() {
                    show(false);
                }
            });
        }

        mHlsPlayer.getPlayerManager().goFullScreen();
    }

    void restoreSize() {
        // Runs before the null check, so margins are recomputed on the next draw even without a
        // player manager.
        invalidate();
        if (mHlsPlayer.getPlayerManager() == null) {
            return;
        }

        mHlsPlayer.getPlayerManager().restoreSize();
        // Goes straight to MSG_HIDE, skipping the five-second wait, but the bar is hidden only
        // while the player is playing.
        sendHide();
    }

    /**
     * Keeps glyph and tag in step so the next click on the button takes the opposite action.
     */
    public void pause() {
        mHlsPlayer.pause();
        pauseResumeButton.setTag("resume");
        pauseResumeButton.setImageDrawable(getDrawable(PLAY));
    }

    /**
     * Mirror of pause: the tag goes back to "pause" so the next click pauses again.
     */
    public void resume() {
        mHlsPlayer.resume();
        pauseResumeButton.setTag("pause");
        pauseResumeButton.setImageDrawable(getDrawable(PAUSE));
    }

    /**
     * Inputs are in seconds and are stored in ms, so padin 120 becomes 120,000. getVideoDuration
     * then reloads the duration into the helper and the texts.
     */
    public void setPadinPadout(int padin, int padout) {
        padHelper.setPadin(padin * 1000);
        padHelper.setPadout(padout * 1000);
        seekBar.setPadinPadout(padin * 1000, padout * 1000);
        getVideoDuration();
    }

    /**
     * Reads the duration from the player, picks the text format and sets the seek bar max. The
     * long is cast to int, so durations past Integer.MAX_VALUE ms wrap. A duration of 0 hides the
     * seek bar and all three time texts.
     */
    private void getVideoDuration() {
        long duration = mHlsPlayer.getDuration();
        int durationInt = (int) duration;
        durationFormat = getDurationFormat(durationInt);
        padHelper.setMax(duration);
        // Both texts get the helper's program duration; the next updateSeekBar overwrites the
        // current-time text with the position.
        durationText.setText(formatTime((int) padHelper.getProgramDuration()));
        timeSeparatorText.setText(" / ");
        currentTimeText.setText(formatTime((int) padHelper.getProgramDuration()));
        seekBar.setMax(durationInt);
        seekBar.setVisibility(duration == 0 ? View.INVISIBLE : View.VISIBLE);
        durationText.setVisibility(duration == 0 ? View.INVISIBLE : View.VISIBLE);
        timeSeparatorText.setVisibility(duration == 0 ? View.INVISIBLE : View.VISIBLE);
        currentTimeText.setVisibility(duration == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Skipped while hidden. The position drives both the text and the thumb, and the buffered
     * position fills the secondary bar.
     */
    public void updateSeekBar() {
        if (isShown()) {
            long position = mHlsPlayer.getCurrentPosition();
            updateCurrentTime(position);
            seekBar.setProgress((int) position);
            updateBufferedPosition();
        }
    }

    /**
     * Updates buffered video position.
     */
    private void updateBufferedPosition() {
        long bufferedPosition = mHlsPlayer.getBufferedPosition();
        seekBar.setSecondaryProgress((int) bufferedPosition);
    }

    private void updateCurrentTime(long currentPositionMillis) {
        updateTextView(currentTimeText, currentPositionMillis);
    }

    private void updateTimeDisplay() {
        updateTextView(seekBarValue, seekBar.getProgress());
    }

    /**
     * The helper maps the raw position to the time shown and to a sign prefix, which is placed
     * before formatTime's text.
     */
    private void updateTextView(TextView view, long position) {
        int timeValue = (int) padHelper.getCurrentTime(position);

        String posString = padHelper.getCurrentTimeSign(position) + formatTime(timeValue);
        view.setText(posString);
    }

    /**
     * Works in whole seconds, truncating the ms, and picks fields by durationFormat's length: 4
     * means seconds only, 9 means minutes and seconds, anything else adds hours. Example: -65,000
     * ms with "%01d:%02d" gives sign "-", 1 minute and 5 seconds, so "-1:05".
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        // Anything under one second either way gives a zero text without a sign, matching the
        // pattern's width: "%02d" gives "00", "%01d:%02d" gives "0:00", and "%02d:%02d" gives
        // "00:00".
        if (totalSeconds == 0) {
            switch (durationFormat.length()) {
                case 4:
                    return "00";
                case 9:
                    return durationFormat.startsWith("%01d") ? "0:00" : "00:00";
                default:
                    return durationFormat.startsWith("%01d") ? "0:00:00" : "00:00:00";
            }
        }

        String sign = "";
        if (totalSeconds < 0) {
            sign = "-";
            totalSeconds = -totalSeconds;
        }

        int seconds = totalSeconds % 60;
        seconds %= 60;

        int totalMinutes = totalSeconds / 60;
        int minutes = totalMinutes % 60;
        int hours = totalMinutes / 60;

        switch (durationFormat.length()) {
            case 4:
                return sign + String.format(Locale.ROOT, durationFormat, seconds);
            case 9:
                return sign + String.format(Locale.ROOT, durationFormat, minutes, seconds);
            default:
                return sign + String.format(Locale.ROOT, durationFormat, hours, minutes, seconds);
        }
    }

    /**
     * The pattern depends on the duration alone: under a minute "%02d", under ten minutes
     * "%01d:%02d", under an hour "%02d:%02d", under ten hours "%01d:%02d:%02d", otherwise
     * "%02d:%02d:%02d". Example: 3,725,000 ms is 62 minutes, so 1 hour and "%01d:%02d:%02d", which
     * formats as "1:02:05".
     */
    private String getDurationFormat(int durationMs) {
        int totalSeconds = durationMs / 1000;

        int totalMinutes = totalSeconds / 60;
        int minutes = totalMinutes % 60;
        int hours = totalMinutes / 60;

        if (hours == 0) {
            return minutes == 0 ? "%02d" : (minutes < 10 ? "%01d:%02d" : "%02d:%02d");
        } else {
            return hours < 10 ? "%01d:%02d:%02d" : "%02d:%02d:%02d";
        }
    }

    public void onPlaybackToFront() {
        show(true);
    }

    /**
     * Hides with animation but leaves the wrapper's fullscreen button as it is.
     */
    public void onPlaybackObscured() {
        hide(true, true, false);
    }

    /**
     * True while the social panel is not shown. It gates both the auto-hide and the binge view.
     */
    public static boolean isPlaybackToFront() {
        return !TokTvWrapper.isSocialPanelShown();
    }

    /**
     * Reports watched only once per playable, sending the current position in seconds.
     */
    private void setIsWatched(Playable streamable) {
        if (!streamable.isWatched()) {
            streamable.setIsWatched(true);
            mHlsPlayer.getPlayerManager().setWatched(streamable, mHlsPlayer.getPositionSeconds(), true);
        }
    }

    /**
     * Does nothing if prefetch never set the promise. Otherwise the binge view is shown when the
     * data arrives through a UICallback bound to the activity, and errors are only logged.
     */
    private void showBinge() {
        if (mBingeDataPromise != null) {
            mBingeDataPromise.subscribe(new Promise.UICallback<BingeObject>(mHlsPlayer.getActivity()) {
                @Override
                protected void onArrival(BingeObject object) {
                    if (mHlsPlayer != null) {
                        mHlsPlayer.showBingeView(object);
                    }
                }

                @Override
                protected void onError(final Exception ex) {
                    ItvLog.w(TAG, "Failed to fetch binge", ex);
                }
            });
        }
    }

    /**
     * poke is called at once so showBinge can later subscribe to the same promise.
     */
    private void prefetchBingeData() {
        mBingeDataPromise = mHlsPlayer.getBingePromise();
        if (mBingeDataPromise != null) {
            mBingeDataPromise.poke();
        }

    }

    /**
     * Needs a known duration. True once the position passes the end-credits limit minus 60 s.
     */
    private boolean isPrefetchBingeReached(Playable streamable) {
        return getStreamLength() > 0 && mHlsPlayer.getPositionSeconds() > getEndCreditsLimit(streamable) - REQUEST_TIMEOUT_SEC;
    }

    /**
     * Runs only when the item has end credits. It clears any running check first so a single loop
     * exists, then posts the first check at once.
     */
    public void startWatchedStatusTracking() {

        Playable playable = mHlsPlayer.getPlaybackCopy();
        if (playable != null && playable.getEndCreditsDuration() > 0) {
            stopWatchedStatusTracking();
            ItvLog.d(TAG, "startWatchedStatusTracking()");
            controllerHandler.sendEmptyMessage(MSG_BINGE);
        }
    }

    public void stopWatchedStatusTracking() {
        controllerHandler.removeMessages(MSG_BINGE);
        ItvLog.d(TAG, "stopWatchedStatusTracking()");
    }

    private boolean isEndCreditsReached(Playable playable) {
        return getStreamLength() > 0 && mHlsPlayer.getPositionSeconds() > getEndCreditsLimit(playable);
    }

    /**
     * Stream length in seconds minus the playable's end-credits duration.
     */
    private long getEndCreditsLimit(Playable streamable) {
        return getStreamLength() - streamable.getEndCreditsDuration();
    }

    private long getStreamLength() {
        return TimeUnit.MILLISECONDS.toSeconds(mHlsPlayer.getDuration());
    }

    /**
     * Runs on the first draw after invalidate and then removes itself, so each invalidate yields
     * one refresh.
     */
    @Override
    public boolean onPreDraw() {
        hideStreamSelection();
        mHlsMediaController.getViewTreeObserver().removeOnPreDrawListener(this);

        mHlsPlayer.setSubtitleStreamsInController();
        mHlsPlayer.setAudioStreamsInController();
        mHlsPlayer.showOrHideToggleRestartLiveBtn();

        if (pauseResumeButton != null) {
            syncPauseResumeButton();
        }

        if (mHlsPlayer.isMuted()){
            muteButton.setImageDrawable(getDrawable(UNMUTE));
        }

        // The bar's height and right padding set the wrapper's fullscreen button margins. On
        // tablets the system UI insets are subtracted first and also passed to the wrapper's
        // overlay.
        int controllerHeight = mHlsMediaController.getHeight();
        int controllerPadding = mHlsMediaController.getPaddingRight();
        Window window = ((Activity) mHlsMediaController.getContext()).getWindow();
        Rect rect = UIUtils.getSystemUiInsets(window);

        if (isTablet) {
            controllerHeight -= rect.bottom;
            controllerPadding -= rect.right;

            TokTvWrapper.forceOverlayMargins(rect);
        }

        TokTvWrapper.setFullscreenButtonMargin(controllerHeight, controllerPadding);

        // Returning false cancels the current drawing pass.
        return false;
    }

    /**
     * Derives tag and glyph from the player's paused state rather than from the last click.
     */
    private void syncPauseResumeButton() {
        if (pauseResumeButton != null) {
            if (mHlsPlayer.isPaused()) {
                pauseResumeButton.setTag("resume");
                pauseResumeButton.setImageDrawable(getDrawable(PLAY));
            } else {
                pauseResumeButton.setTag("pause");
                pauseResumeButton.setImageDrawable(getDrawable(PAUSE));
            }
        }
    }

    @Override
    public void onItemSelectionChanged(int streamType, Track track) {
        ItvLog.d(TAG, "onItemSelectionChanged " + streamType + ":" + track);

        switch (streamType) {
            case CLOSED_CAPTIONING:
            case SUBTITLES:
                mHlsPlayer.setSelectedSubtitleTrack(track);
                break;
            case AUDIO:
                mHlsPlayer.setSelectedAudioTrack(track);
                break;
            default:
                break;
        }

        scheduleHide();
    }

    @Override
    public void onClose() {
        if (mHlsPlayer != null) {
            mHlsPlayer.resumeOnOverlayViewHidden();
        }

        if (!isTablet) {
            focusController();
        }

        scheduleHide();
    }

    private void focusController() {
        mHlsMediaController.bringToFront();
        parentView.bringChildToFront(mHlsMediaController);
        parentView.requestLayout();
    }

    /**
     * icon is a hex code of the same kind as LIVE and RESTART.
     */
    public void setRestartLiveToggleState(int vis, String icon) {
        restartLiveToggleButton.setVisibility(vis);
        restartLiveToggleButton.setImageDrawable(getDrawable(icon));
    }

    /**
     * stop picks the record-colored tint, which showRecordBtn uses while a recording runs.
     */
    public void setRecordButton(int vis, boolean stop) {
        recordButton.setVisibility(vis);
        recordButton.setImageDrawable(getDrawable(RECORD, stop ? R.color.fullscreen_record_button_color : R.color.fullscreen_button_color_normal));
    }

    public void hideSeekBarRow(int visibility) {
        seekBarRow.setVisibility(visibility);
    }

    /**
     * Swaps in an invisible thumb when the bar is disabled; the layout is requested because the
     * thumb drawable changed.
     */
    public void enableSeekBar(boolean enable) {
        if (enable) {
            seekBar.setThumb(seekbarThumbDrawable);
        } else {
            seekBar.setThumb(seekbarThumbDrawableInvisible);
        }

        seekBar.setEnabled(enable);
        seekBar.requestLayout();
    }

    /**
     * Restarts the auto-hide if the controls are shown, and applies vertical padding to the
     * animation only while they are.
     */
    public void playFastForwardAnimation(int displayInterval) {
        if (isShown()) {
            scheduleHide();
        }

        fastForwardAndRewindView.getAnimator().enableVerticalPaddings(isShown());
        fastForwardAndRewindView.getAnimator().setDisplayInterval(displayInterval);
        fastForwardAndRewindView.getAnimator().playForward();
    }

    /**
     * Mirror of playFastForwardAnimation, playing the backward animation.
     */
    public void playFastBackwardAnimation(int displayInterval) {
        if (isShown()) {
            scheduleHide();
        }

        fastForwardAndRewindView.getAnimator().enableVerticalPaddings(isShown());
        fastForwardAndRewindView.getAnimator().setDisplayInterval(displayInterval);
        fastForwardAndRewindView.getAnimator().playBackward();
    }

    /**
     * Sets the single callback on the shared animator, so it serves both directions.
     */
    public void setFastBackwardAnimationCallback(FastForwardAndRewindAnimator.Callback callback) {
        fastForwardAndRewindView.getAnimator().setAnimationCallback(callback);
    }

    public boolean isFastForwardAndRewindAnimationRunning() {
        return fastForwardAndRewindView.getAnimator().isAnimationRunning();
    }

    /**
     * Starts transparent and fades in; a ViewPropertyAnimator starts on its own on the next frame.
     */
    public void showOnboardingInfoView(int animationDuration) {
        mFastForwardAndRewindOnboardingController.setAlpha(0f);
        mFastForwardAndRewindOnboardingController.setVisibility(View.VISIBLE);

        mFastForwardAndRewindOnboardingController.animate().alpha(1f).setDuration(animationDuration).setListener(null);
    }

    /**
     * Fades out to alpha 0 but leaves the view's visibility at VISIBLE.
     */
    public void hideOnboardingInfoView(int animationDuration) {
        mFastForwardAndRewindOnboardingController.animate().alpha(0f).setDuration(animationDuration).setListener(null).start();
    }

    public void setFastForwardAndRewindVerticalPaddings(int topPadding, int bottomPadding) {
        fastForwardAndRewindView.getAnimator().setVerticalPaddings(topPadding, bottomPadding);
    }

    private TextDrawable getDrawable(String unicodeHex) {
        return getDrawable(unicodeHex, R.color.fullscreen_button_color_normal);
    }

    /**
     * Converts the hex code to one char and draws it with the same color id for both color
     * arguments.
     */
    private TextDrawable getDrawable(String unicodeHex, int primaryColorId) {
        return new TextDrawable(mContext, String.valueOf(UIUtils.getCharFromHex(unicodeHex)), primaryColorId, primaryColorId);
    }

    /**
     * Clears the recording state, then queries the player's recording-task promise. A non-empty
     * task id means a recording is running, and the button shows the stop tint. Non-recordable
     * assets and lookup errors hide the button.
     */
    public void showRecordBtn() {
        ongoingRecTaskId = null;
        isRecording = false;
        if (mHlsPlayer.isRecordableAsset()) {
            mHlsPlayer.getRecordingTaskPromise().subscribe(new Promise.UICallback<RecordingsDataManager_v3.RecordChunk>(mHlsPlayer.getActivity()) {
                @Override
                protected void onArrival(RecordingsDataManager_v3.RecordChunk result) {
                    if (result != null) {
                        ongoingRecTaskId = result.id;
                    }
                    isRecording = !TextUtils.isEmpty(ongoingRecTaskId);
                    setRecordButton(View.VISIBLE, isRecording);
                    isRecordingAction = false;
                }

                @Override
                protected void onError(final Exception ex) {
                    setRecordButton(View.GONE, false);
                }
            });
        } else {
            setRecordButton(View.GONE, false);
        }
    }

    /**
     * ignoreQuota is false when started from the button and true after the user accepts the quota
     * dialog. On success or a communication error, showRecordBtn reloads the button state and
     * clears isRecordingAction on arrival. Other outcomes clear the flag directly after a toast or
     * the quota dialog.
     */
    private void startRecording(boolean ignoreQuota) {
        Promise<String> recordResult = mHlsPlayer.getStartRecordingPromise(ignoreQuota);
        if (recordResult != null) {
            recordResult.subscribe(new Promise.UICallback<String>(mHlsPlayer.getActivity()) {
                @Override
                protected void onArrival(String result) {
                    showRecordBtn();
                }

                @Override
                protected void onError(final Exception ex) {
                    if (ex instanceof InsufficientQuotaException) {
                        showRecordingQuota();
                        isRecordingAction = false;
                    } else if (ex instanceof EdgeCommException) {
                        Toast.makeText(mContext, R.string.recording_error_message, Toast.LENGTH_SHORT).show();
                        showRecordBtn();
                    } else {
                        Toast.makeText(mContext, R.string.recording_error_message, Toast.LENGTH_SHORT).show();
                        isRecordingAction = false;
                    }
                }
            });
        } else {
            Toast.makeText(mContext, R.string.recording_error_message, Toast.LENGTH_SHORT).show();
            isRecordingAction = false;
        }
    }

    /**
     * Stops the task whose id showRecordBtn stored. Results are handled as in startRecording,
     * except there is no quota case.
     */
    private void stopRecording() {
        Promise<String> stopRecordingAction = mHlsPlayer.getStopRecordingPromise(ongoingRecTaskId);
        if (stopRecordingAction != null) {
            stopRecordingAction.subscribe(new Promise.UICallback<String>(mHlsPlayer.getActivity()) {
                @Override
                protected void onArrival(String result) {
                    showRecordBtn();
                }

                @Override
                protected void onError(final Exception ex) {
                    if (ex instanceof EdgeCommException) {
                        Toast.makeText(mContext, R.string.recording_error_message, Toast.LENGTH_SHORT).show();
                        showRecordBtn();
                    } else {
                        Toast.makeText(mContext, R.string.recording_error_message, Toast.LENGTH_SHORT).show();
                        isRecordingAction = false;
                    }
                }
            });
        } else {
            Toast.makeText(mContext, R.string.recording_error_message, Toast.LENGTH_SHORT).show();
            isRecordingAction = false;
        }
    }

    /**
     * Continue retries with ignoreQuota true. The increase-quota button is added only when its
     * link-out string resource is non-empty.
     */
    private void showRecordingQuota() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mHlsPlayer.getActivity());

        builder.setTitle(R.string.insufficient_quota);
        builder.setMessage(R.string.insufficient_quota_warning_message);

        builder.setPositiveButton(R.string.continue_btn, (dialog, which) -> startRecording(true));
        builder.setNegativeButton(R.string.cancel_scheduling, (dialog, which) -> dialog.dismiss());

        if (!TextUtils.isEmpty(mContext.getString(R.string.ndvr_increase_quota_linkout))) {
            builder.setNeutralButton(R.string.increase_quota, (dialog, which)
                    -> AppUtils.goToExternalUrl(mHlsPlayer.getActivity(), mContext.getString(R.string.ndvr_increase_quota_linkout), mHlsPlayer.getActivity()));
        }

        builder.create().show();
    }

    /**
     * Centers seekBarValue over the thumb, where x is the track start plus the progress share of
     * the track width. Example: a track from 40 to 1,040 px at progress 30,000 of 60,000 puts the
     * center at 540, and half the label width is then taken off.
     */
    private void updateSeekTextPosition(SeekBar seekBar) {
        long left = seekBar.getLeft() + seekBar.getPaddingLeft();
        long right = seekBar.getRight() - seekBar.getPaddingRight();
        long min = left + (right - left) * seekBar.getProgress() / seekBar.getMax();
        seekBarValue.setX(min - (seekBarValue.getWidth() / 2) + seekBarValue.getPaddingLeft());
    }

    /**
     * Shows or hides both button groups together; the seek listener hides them during a drag.
     */
    private void buttonsVisibilityChange(int visibility) {
        leftButtons.setVisibility(visibility);
        rightButtons.setVisibility(visibility);
    }
}
