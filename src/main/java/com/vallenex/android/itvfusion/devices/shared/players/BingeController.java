/*
 * Drives an overlay that, after playback, suggests the next piece of content and can count down to
 * playing it automatically. showBinge fills the poster, texts and buttons from a BingeObject and
 * may start a countdown on a Handler that re-posts itself once a second until it reaches zero and
 * calls playNextContent. hide, the cancel and details buttons, and the exit animation all go
 * through onAnimationStart and onAnimationEnd, which stop any pending countdown and clear the
 * shown content. setPlayer must be called before the details or play actions are used, since both
 * rely on the player and listener it stores.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;

public class BingeController implements View.OnClickListener, Animation.AnimationListener {

    /**
     * Message code used for every countdown tick on bingeHandler.
     */
    private final static int AUTO_PLAY_COUNTDOWN = 1;
    /**
     * Upper bound on how many one-second ticks the autoplay countdown shows.
     */
    private final static int AUTOPLAY_TIMEOUT = 10;
    /**
     * Values of nextPlayableQualifier; they pick between the episode and season wording of the
     * suggestion and countdown strings.
     */
    private static final int EPISODE = 1;
    private static final int SEASON = 2;
    /**
     * Placeholder inside the autoplay string resources that onAutoPlayTextTick replaces with the
     * plural seconds text.
     */
    private static final String NUM_SECONDS = "##NUM_SECONDS##";

    private static final String TAG = BingeController.class.getSimpleName();

    private final View mBingeView;
    private final ImageCacher mImageManager;
    private final ItvEdgeManager mEdgeManager;
    private final DetailedInfoProvider mDetailedInfoProvider;

    private final ImageView mPosterIv;
    private final TextView mSuggestionTv;
    private final TextView mTitle;
    private final TextView mSubtitle;
    private final TextView mDescription;
    private final View playIcon;
    private final Button detailsButton;
    private final Animation mEntranceAnimation;
    private final Animation mExitAnimation;
    private final View mCancelButton;
    private final Context mContext;
    private final int accentColor;
    private final Resources res;
    private final int leftMarginCancelBtn;

    private MobilePlayer hlsPlayer;
    private PlayerListener playerListener;
    private LayerDrawable mPosterLayers;
    private BingeObject mCurrentBingeObject;

    /**
     * Set by showBinge to SEASON only when both the last played and the next item are Episodic
     * with different season numbers, otherwise EPISODE.
     */
    private int nextPlayableQualifier;

    /**
     * Each tick carries the remaining count in arg1: a positive count updates the text and posts
     * count minus one after 1000 ms; zero or less starts playback. Starting from 3, the text shows
     * 3, 2 and 1 a second apart, and playback begins about three seconds after the first message.
     */
    private final Handler bingeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == AUTO_PLAY_COUNTDOWN) {
                int counter = msg.arg1;
                if (counter > 0) {
                    onAutoPlayTextTick(counter);
                    Message newMsg = obtainMessage(AUTO_PLAY_COUNTDOWN);
                    newMsg.arg1 = --counter;
                    sendMessageDelayed(newMsg, 1000);
                } else {
                    playNextContent();
                }
            }
        }
    };

    /**
     * Uses the application context, so strings, colours, dimensions and animations are loaded
     * without holding the hosting screen; rootView must contain the binge_* ids looked up below.
     */
    public BingeController(View rootView, ImageCacher imageCacher, SessionDataManager sessionDataManager) {
        this.mBingeView = rootView;
        // dummy click-listener that absorbs all clicks, except on the resources specifically declared for this view
        // this will prevent clicks passing down to the player view
        mBingeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        this.mContext = rootView.getContext().getApplicationContext();
        this.mImageManager = imageCacher;
        this.mEdgeManager = sessionDataManager.getEdgeManager();
        this.mDetailedInfoProvider = sessionDataManager.getInfoProvider();


        mPosterIv = mBingeView.findViewById(R.id.binge_poster_iv);
        mSuggestionTv = mBingeView.findViewById(R.id.binge_suggestion_tv);
        mTitle = mBingeView.findViewById(R.id.binge_title_tv);
        mSubtitle = mBingeView.findViewById(R.id.binge_subtitle_tv);
        mDescription = mBingeView.findViewById(R.id.binge_description_tv);
        playIcon = mBingeView.findViewById(R.id.binge_play_iv);
        detailsButton = mBingeView.findViewById(R.id.binge_show_details_btn);
        mEntranceAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fragment_enter_from_bottom);
        mExitAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fragment_exit_to_bottom);
        mCancelButton = mBingeView.findViewById(R.id.binge_cancel_btn);

        mCancelButton.setOnClickListener(this);
        mExitAnimation.setAnimationListener(this);
        detailsButton.setOnClickListener(this);
        playIcon.setOnClickListener(this);

        accentColor = ContextCompat.getColor(mContext, R.color.accent);
        res = mContext.getResources();
        leftMarginCancelBtn = (int) res.getDimension(R.dimen.binge_left_margin_cancel_btn);
    }

    /**
     * The current binge object is stored before the restricted check, so it is kept even when the
     * overlay is hidden and nothing else is shown.
     */
    public void showBinge(BingeObject bingeObject, Playable lastPlayedObj, int timeOut, boolean isSuppressed, SessionDataManager sessionDataManager) {
        this.mCurrentBingeObject = bingeObject;

        final CommonInfo commonInfo = bingeObject.getPlayableObject();

        if (commonInfo == null || commonInfo.isRestricted()) {
            ItvLog.d(TAG, "commonInfo for binge is restricted! Skipping Binge!");
            mBingeView.setVisibility(View.GONE);
            return;
        }

        boolean isPlayable = commonInfo instanceof Playable;
        boolean canCompanionDevicePlay = isPlayable && mDetailedInfoProvider.isCompanionDeviceCapableOfPlaying((Playable) commonInfo, false);

        showPoster(commonInfo);
        setTitle(commonInfo);
        // Playing needs a Playable the companion device can play, and, for a Purchasable, one that
        // is free or purchased; anything that is not Purchasable counts as free.
        boolean canPlay = canCompanionDevicePlay;
        if (commonInfo instanceof Purchasable) { // if not Purchasable then asset is free
            canPlay = canCompanionDevicePlay && (((Purchasable) commonInfo).isFree() || ((Purchasable) commonInfo).isPurchased());
        }

        nextPlayableQualifier = EPISODE;
        if (lastPlayedObj instanceof Episodic && commonInfo instanceof Episodic &&
                ((Episodic) lastPlayedObj).getSeasonNumber() != ((Episodic) commonInfo).getSeasonNumber()) {
            nextPlayableQualifier = SEASON;
        }

        String binge_msg = mContext.getString(R.string.binge_recommended);
        if (bingeObject.isConsecutive()) {
            // The countdown only starts for a consecutive, playable, not suppressed suggestion;
            // its first tick replaces the recommended text set below, because the message is
            // handled after this method returns.
            if (canPlay && !isSuppressed) {
                Message msg = bingeHandler.obtainMessage(AUTO_PLAY_COUNTDOWN);
                // The count is capped at AUTOPLAY_TIMEOUT and kept one below timeOut: timeOut 30
                // gives 10 ticks, timeOut 4 gives 3, and timeOut 1 or less gives 0, which plays at
                // once.
                msg.arg1 = Math.min(AUTOPLAY_TIMEOUT, timeOut - 1);
                bingeHandler.sendMessage(msg);
            } else {
                binge_msg = mContext.getString(nextPlayableQualifier == EPISODE ? R.string.binge_next_episode : R.string.binge_next_season);
            }
        } else if (bingeObject.isPreviousMissed()) {

            binge_msg = mContext.getString(R.string.binge_next_content_missing_episode);
        }

        mSuggestionTv.setText(binge_msg);
        playIcon.setVisibility(canPlay ? View.VISIBLE : View.GONE);
        // With autoplay possible the details button is hidden, and the cancel button then loses
        // its left margin below so it takes the button's place.
        detailsButton.setVisibility(bingeObject.isConsecutive() && canPlay ?
                View.GONE : View.VISIBLE);

        ConstraintLayout.LayoutParams cancelLayoutParams = (ConstraintLayout.LayoutParams) mCancelButton.getLayoutParams();
        cancelLayoutParams.setMargins(detailsButton.getVisibility() == View.VISIBLE ?
                leftMarginCancelBtn : 0, cancelLayoutParams.topMargin, cancelLayoutParams.rightMargin, cancelLayoutParams.bottomMargin);
        mCancelButton.setLayoutParams(cancelLayoutParams);

        DetailedInfoProvider dip = sessionDataManager.getInfoProvider();
        // The season and episode title is preferred; only when it is empty is the genre used, and
        // with neither the subtitle line is hidden.
        String genre = DetailedInfoProvider.getSeasonEpisodeFullTitle(mContext, commonInfo);
        if (TextUtils.isEmpty(genre) && commonInfo instanceof Genre) {
            genre = dip.getGenre((Genre) commonInfo);
        }
        if (!TextUtils.isEmpty(genre)) {
            mSubtitle.setVisibility(View.VISIBLE);
            mSubtitle.setText(genre);
        } else {
            mSubtitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(commonInfo.getDescription())) {
            mDescription.setVisibility(View.VISIBLE);
            mDescription.setText(commonInfo.getDescription());
        } else {
            mDescription.setVisibility(View.GONE);
        }

        // Brought to the front so the overlay draws above the player views before its entrance
        // animation runs.
        mBingeView.bringToFront();
        mBingeView.startAnimation(mEntranceAnimation);
        mBingeView.setVisibility(View.VISIBLE);
    }

    /**
     * For a VOD asset with a non-empty series title, the series title replaces the item's own
     * title.
     */
    private void setTitle(CommonInfo commonInfo) {
        String title = commonInfo.getTitle();
        if (commonInfo instanceof VodAsset) {
            VodAsset currentAsset = (VodAsset) commonInfo;
            if (!TextUtils.isEmpty(currentAsset.getSeriesTitle())) {
                title = currentAsset.getSeriesTitle();
            }
        }
        mTitle.setText(title);
    }

    private void showPoster(final CommonInfo playableObj) {
        // An item with a scene image gets the horizontal poster size and a scene image request;
        // any other item gets the vertical size and a details image.
        final boolean isContainingSceneImage = playableObj.hasImage(ImageUsage.S_DESC);
        ConstraintLayout.LayoutParams posterLayoutParams = (ConstraintLayout.LayoutParams) mPosterIv.getLayoutParams();
        if (isContainingSceneImage) {
            posterLayoutParams.width = (int) res.getDimension(R.dimen.binge_poster_horizontal_width);
            posterLayoutParams.height = (int) res.getDimension(R.dimen.binge_poster_horizontal_height);
        } else {
            posterLayoutParams.width = (int) res.getDimension(R.dimen.binge_poster_vertical_width);
            posterLayoutParams.height = (int) res.getDimension(R.dimen.binge_poster_vertical_height);
        }
        mPosterIv.setLayoutParams(posterLayoutParams);

        // The image is requested only once layout has given the poster its final size, because the
        // request is built from the measured width and height.
        mPosterIv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the request is made at most once per showPoster call.
                mPosterIv.getViewTreeObserver().removeOnPreDrawListener(this);

                // If the poster is hidden or has no size yet, no image is loaded for this showing,
                // since the listener has already been removed.
                if (!mPosterIv.isShown() || mPosterIv.getWidth() <= 0 || mPosterIv.getHeight() <= 0) {
                    // view isn't yet drawn OR it's invisible
                    // don't load the poster
                    return false;
                }

                ImageRequest.Builder requestBuilder = new ImageRequest.Builder(mEdgeManager, mPosterIv.getWidth(), mPosterIv.getHeight())
                        .setCommonInfo(playableObj)
                        .setImageUsage(isContainingSceneImage ? ImageUsage.S_DESC : ImageUsage.DETAILS)
                        .createStack(playableObj instanceof ItvVodSeriesObject)
                        .setImageView(mPosterIv);

                mImageManager.displayImage(requestBuilder.build());
                return false;
            }
        });
    }

    /**
     * Returns false, doing nothing, when the overlay is not shown or a non-entrance animation
     * (such as the exit) is already running, so an exit is never restarted; otherwise returns true
     * after starting or simulating the exit.
     */
    public boolean hide(boolean isAnimated) {
        Animation animation = mBingeView.getAnimation();

        if (!mBingeView.isShown() || (animation != null && !animation.equals(mEntranceAnimation))) {
            return false;
        } else {
            // A running entrance animation is cancelled so the exit animation can replace it.
            if (animation != null && animation.equals(mEntranceAnimation) && !animation.hasEnded()) {
                animation.cancel();
            }

            if (isAnimated) {
                mBingeView.startAnimation(mExitAnimation);
            } else {
                // Without animation, the listener callbacks are called directly so the countdown
                // is stopped and the content cleared exactly as when the exit animation runs.
                onAnimationStart(mExitAnimation);
                onAnimationEnd(mExitAnimation);
            }
            return true;
        }
    }

    public boolean isShown() {
        return mBingeView.isShown();
    }

    /**
     * Builds the countdown text and colours only the seconds part with the accent colour.
     */
    private void onAutoPlayTextTick(int i) {
        String msg = mContext.getResources().getString(nextPlayableQualifier == EPISODE ? R.string.binge_auto_play_episode : R.string.binge_auto_play_season);
        String numberOfSeconds = mContext.getResources().getQuantityString(R.plurals.num_seconds, i, i);
        // The span starts where the placeholder was and spans the inserted text, so with a plural
        // text of "5 seconds" it covers the 9 characters that now stand in place of the
        // placeholder.
        int startPosOfSeconds = msg.indexOf(NUM_SECONDS);
        int endPosOfSeconds = startPosOfSeconds + numberOfSeconds.length();
        msg = msg.replace(NUM_SECONDS, numberOfSeconds);

        Spannable spannable = new SpannableString(msg);
        spannable.setSpan(new ForegroundColorSpan(accentColor), startPosOfSeconds, endPosOfSeconds, 0);
        mSuggestionTv.setText(spannable);
    }

    @Override
    public void onClick(View v) {
        // Cancel and details fall through to hide the overlay with its exit animation; play
        // returns because playNextContent hides it itself, and clicks from any other view are
        // ignored.
        switch (v.getId()) {
            case R.id.binge_cancel_btn:
                break;
            case R.id.binge_show_details_btn:
                showDetails();
                break;
            case R.id.binge_play_iv:
                playNextContent();
                return;
            default:
                return;
        }
        hide(true);
    }

    /**
     * Stops the current playback with the suggested item as the next object; needs setPlayer to
     * have been called first.
     */
    private void showDetails() {
        hlsPlayer.stop(hlsPlayer.pullPlayable(), mCurrentBingeObject.getPlayableObject(), false, false, true, false, false);
    }

    /**
     * Reached from the play icon or from the countdown reaching zero, and both are only possible
     * when showBinge found the item playable, so the Playable cast below holds on those paths.
     */
    private void playNextContent() {
        if (mCurrentBingeObject != null) {
            final Playable playable = (Playable) mCurrentBingeObject.getPlayableObject();
            playerListener.startPlayback(playable, 0, false, false);
            hide(true);
            // Cleared here so a second trigger during the exit animation finds no object and does
            // nothing.
            mCurrentBingeObject = null;
        }
    }

    /**
     * The title is not reset here; the next showBinge overwrites it.
     */
    private void clearContent() {
        mCurrentBingeObject = null;
        mPosterIv.setImageDrawable(null);
        mSuggestionTv.setText("");
        mSubtitle.setText("");
        mDescription.setText("");
    }

    /**
     * Stores the player used by showDetails and the listener used by playNextContent.
     */
    void setPlayer(MobilePlayer hlsPlayer, PlayerListener playerListener) {
        this.hlsPlayer = hlsPlayer;
        this.playerListener = playerListener;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Drops every pending countdown message so autoplay cannot fire once the overlay starts
        // leaving; the exit animation is the only one given this listener.
        bingeHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Clearing the content also drops the current binge object, so a countdown or click
        // arriving afterwards cannot start playback.
        clearContent();
        mBingeView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
