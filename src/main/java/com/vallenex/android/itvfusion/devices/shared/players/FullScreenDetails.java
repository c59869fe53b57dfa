/*
 * Draws an overlay of details over full-screen playback: a top section with channel number and
 * either a channel logo or a call sign, a bottom section with title, subtitle and year, and a
 * gradient behind both. showDetails(CommonInfo) fills the text according to the item's type and,
 * for channels and schedule entries, starts an asynchronous logo load whose shared callback
 * chooses between the logo and the call-sign text. The boolean show and hide methods slide the two
 * sections in or out and fade the gradient. An optional 5-second auto-hide runs through a
 * main-looper handler. The holder of the Callbacks is told when the bottom title section shows or
 * hides.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.lang.ref.WeakReference;
import java.util.Collections;

public class FullScreenDetails {

    private final Context context;
    private final ConstraintLayout parentView;
    private final DetailedInfoProvider infoProvider;
    /**
     * Supplies the handle that the logo callback is built with in initUI.
     */
    private final Promise.Holder hopes;
    private Callbacks callbacks;

    private ConstraintLayout topView;
    private ConstraintLayout bottomView;
    private TextView titleView;
    private TextView channelNumberView;
    private TextView yearView;
    private TextView subtitleView;
    private TextView callSignView;
    private ImageView channelLogo;
    /**
     * The logo load in flight, or null. presentImage replaces it and recycleImagePromise cancels
     * it.
     */
    private ImagePromise channelLogoPromise;
    /**
     * One callback instance is reused for every logo load. It is unsubscribed from the old promise
     * before a new promise subscribes to it.
     */
    private Promise.UICallback<ImagePromise.Result> imageCallback;

    private final View gradient;

    /**
     * The item last passed to showDetails(CommonInfo). It stays null until the first call.
     */
    private CommonInfo currentDetails;
    private final HideHandler hideHandler;

    /**
     * Static, and holds its owner only weakly, so a delayed hide message waiting in the queue does
     * not keep this object, its views and its Context alive. If the owner is already collected,
     * the message is dropped.
     */
    private static class HideHandler extends Handler {
        private static final int MSG_HIDE = 1;
        private WeakReference<FullScreenDetails> wrFullScreenDetails;

        HideHandler(FullScreenDetails fullScreenDetails) {
            // Bound to the main looper, so the hide always runs on the UI thread whichever thread
            // built this object.
            super(Looper.getMainLooper());
            wrFullScreenDetails = new WeakReference<>(fullScreenDetails);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HIDE) {
                FullScreenDetails fullScreenDetails = this.wrFullScreenDetails.get();
                if (fullScreenDetails != null) {
                    // Animated, and not all the way, so each section slides back out by its own
                    // height.
                    fullScreenDetails.hideDetails(true, false);
                }
            }
        }
    }

    public FullScreenDetails(Context context, ConstraintLayout parentLayout, View gradient, Promise.Holder hopes, DetailedInfoProvider infoProvider) {
        this.context = context;
        this.parentView = parentLayout;
        this.gradient = gradient;
        this.infoProvider = infoProvider;
        this.hopes = hopes;
        hideHandler = new HideHandler(this);

        // The views are looked up once here, so the parent layout must already contain every id. A
        // missing id leaves a null field that fails on first use.
        initUI();
    }

    private void initUI() {
        topView = parentView.findViewById(R.id.fullscreen_top_view);
        bottomView = parentView.findViewById(R.id.fullscreen_bottom_view);
        titleView = parentView.findViewById(R.id.fullscreen_title);
        subtitleView = parentView.findViewById(R.id.fullscreen_subtitle);
        channelNumberView = parentView.findViewById(R.id.fullscreen_channel_number);
        yearView = parentView.findViewById(R.id.fullscreen_year);
        callSignView = parentView.findViewById(R.id.fullscreen_channel_callsign);
        channelLogo = parentView.findViewById(R.id.fullscreen_channel_logo);

        imageCallback = new Promise.UICallback<ImagePromise.Result>(hopes.getFragile()) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                // A drawable is preferred over a bitmap. If the result has neither, or the load
                // fails, the logo is hidden and the call sign is shown as the fallback.
                if (result.drawable != null) {
                    channelLogo.setImageDrawable(result.drawable);
                    channelLogo.setVisibility(View.VISIBLE);
                    callSignView.setVisibility(View.GONE);
                } else if (result.bitmap != null) {
                    channelLogo.setImageBitmap(result.bitmap);
                    channelLogo.setVisibility(View.VISIBLE);
                    callSignView.setVisibility(View.GONE);
                } else {
                    channelLogo.setVisibility(View.GONE);
                    callSignView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onError(Exception e) {
                channelLogo.setVisibility(View.GONE);
                callSignView.setVisibility(View.VISIBLE);
            }
        };
    }

    public interface Callbacks {
        void onTitleVisibilityChanged(boolean isTitleVisible);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public CommonInfo getCurrentDetails() {
        return currentDetails;
    }

    @SuppressLint("SetTextI18n")
    public void showDetails(CommonInfo commonInfo) {
        // Stored before anything else, so getCurrentDetails reflects this item even while the logo
        // is still loading.
        currentDetails = commonInfo;

        // A pending auto-hide from an earlier item is dropped. The caller must call
        // startAutoHideDetails again if the new details should hide themselves.
        cancelAutoHide();

        // The logo starts hidden. Only the TV_CHANNEL and TV_SCHEDULE branches start a load, and
        // its callback can make the logo visible again.
        channelLogo.setVisibility(View.GONE);

        String title = null;
        String channelNumber = null;
        String subtitle = null;
        String channelCallSign = null;
        String year = null;

        // Each field left null by a branch clears its TextView, because setText(null) shows empty
        // text. TRAILER sets only the title, and a type with no case leaves every field empty.
        switch (commonInfo.getType()) {
            case TV_CHANNEL:
                presentImage(commonInfo);

                TvChannel tvChannel = (TvChannel) commonInfo;
                channelNumber = tvChannel.getChannelNumber();
                channelCallSign = tvChannel.getCallSign();
                break;

            case ASSET:
                ItvVodAssetObject assetObject = (ItvVodAssetObject) commonInfo;
                // A non-empty series URI marks a series episode. The title becomes the series
                // title and the subtitle the season/episode line. Otherwise the asset's own title
                // is used, with genres from getGenres(…, 3) as the subtitle.
                if (!TextUtils.isEmpty(assetObject.getSeriesUri())) {
                    title = assetObject.getSeriesTitle();
                    subtitle = DetailedInfoProvider.getSeasonEpisodeFullTitle(context, commonInfo);
                } else {
                    title = commonInfo.getTitle();
                    subtitle = infoProvider.getGenres((Genre) commonInfo, 3);
                }

                year = assetObject.getYear();
                break;

            case TV_SCHEDULE:
                presentImage(commonInfo);

                title = commonInfo.getTitle();

                ItvTvAssetObject tvAssetObject = (ItvTvAssetObject) commonInfo;

                // The schedule type alone picks between the season/episode line and the genres for
                // the subtitle.
                if (tvAssetObject.getScheduleType().isSeries()) {
                    subtitle = DetailedInfoProvider.getSeasonEpisodeFullTitle(context, commonInfo);
                } else {
                    subtitle = infoProvider.getGenres((Genre) commonInfo, 3);
                }

                TvChannel channel = tvAssetObject.getChannel();

                year = tvAssetObject.getYear();

                // A schedule entry without a channel keeps channel number and call sign null, so
                // both views are cleared.
                if (channel != null) {
                    channelNumber = tvAssetObject.getChannel().getChannelNumber();
                    channelCallSign = tvAssetObject.getChannel().getCallSign();
                }
                break;

            case SINGLE_RECORDING:
                SingleRecording singleRecording = (SingleRecording) commonInfo;
                if (singleRecording.getParentSeason() != null) {
                    title = singleRecording.getParentSeason().getTitle();
                    subtitle = DetailedInfoProvider.getSeasonEpisodeFullTitle(context, commonInfo);
                } else {
                    title = commonInfo.getTitle();
                    subtitle = infoProvider.getGenres((Genre) commonInfo, 3);
                }

                year = singleRecording.getYear();
                break;

            case TRAILER:
                title = commonInfo.getTitle();
                break;
        }

        // A restricted item blanks title, subtitle and year, but still shows channel number and
        // call sign.
        titleView.setText(commonInfo.isRestricted() ? "" : title);
        subtitleView.setText(commonInfo.isRestricted() ? "" : subtitle);
        channelNumberView.setText(channelNumber);

        String yearText = "";
        if (!commonInfo.isRestricted() && !TextUtils.isEmpty(year)) {
            // For example, year "2019" becomes "(2019)". A null or empty year, or a restricted
            // item, leaves the year view empty.
            yearText = String.format("(%s)", year);
        }

        yearView.setText(yearText);
        callSignView.setText(channelCallSign);
    }

    public void startAutoHideDetails() {
        // Delay is 5 × 1000 = 5000 ms. Calling this again without cancelAutoHide queues another
        // hide message, and removeMessages drops all of them.
        hideHandler.sendEmptyMessageDelayed(HideHandler.MSG_HIDE, 5 * 1000);
    }

    public void cancelAutoHide() {
        hideHandler.removeMessages(HideHandler.MSG_HIDE);
    }

    private void presentImage(CommonInfo commonInfo) {

        recycleImagePromise();

        // A channel item supplies its own logo, and a schedule entry supplies its channel's logo.
        // The requested size is taken from the logo view's layout params.
        channelLogoPromise = UIUtils.makeImagePromise(
                commonInfo instanceof TvChannel ? commonInfo : ((ItvTvAssetObject) commonInfo).getChannel(),
                ImageUsage.CH_LOGO,
                channelLogo.getLayoutParams().width,
                channelLogo.getLayoutParams().height,
                false,
                Collections.emptyList(),
                Collections.emptyList(),
                false);
        channelLogoPromise.subscribeRecurring(imageCallback);
    }

    private void recycleImagePromise() {
        if (channelLogoPromise != null) {
            // The old load is cancelled and the shared callback detached before the new one
            // subscribes, so a late result from the previous item cannot replace the new logo.
            channelLogoPromise.cancel();
            channelLogoPromise.unsubscribe(imageCallback);
            channelLogoPromise = null;
        }
    }

    public boolean isVisible() {
        // Either section being visible counts as visible. The gradient is not checked.
        return topView.getVisibility() == View.VISIBLE || bottomView.getVisibility() == View.VISIBLE;
    }

    public void showDetails(boolean animate) {
        // Animated: the gradient fades from 0 to 1 while both sections slide in. Otherwise
        // everything becomes visible at once.
        if (animate) {
            UIUtils.fullscreenAlphaAnimation(gradient, 0, 1, View.VISIBLE);
        } else {
            gradient.setVisibility(View.VISIBLE);
        }

        showTitleSection(animate);
        showChannelSection(animate);
    }

    public void hideDetails(boolean animate, boolean allTheWay) {
        if (animate) {
            // The same allTheWay flag is passed to both sections, and the gradient fades from 1 to
            // 0 either way.
            UIUtils.fullscreenAlphaAnimation(gradient, 1, 0, View.GONE);
        } else {
            gradient.setVisibility(View.GONE);
        }

        hideTitleSection(animate, allTheWay);
        hideChannelSection(animate, allTheWay);
    }

    public void showTitleSection(boolean animate) {
        if (animate) {
            // Slides the bottom section up from one height below its rest position to 0. The
            // non-animated branch clears any running animation first, so that animation cannot
            // override the visibility set here.
            UIUtils.fullscreenTranslateAnimation(bottomView, bottomView.getHeight(), 0, View.VISIBLE);
        } else {
            bottomView.clearAnimation();
            bottomView.setVisibility(View.VISIBLE);
        }

        // Fired as soon as the change starts, not when the animation ends.
        if (callbacks != null)
            callbacks.onTitleVisibilityChanged(true);
    }

    public void hideTitleSection(boolean animate, boolean allTheWay) {
        if (animate) {
            // allTheWay starts the bottom section at an offset of its height and ends at the
            // full-screen height. Otherwise it travels from 0 to its own height.
            if (allTheWay) {
                UIUtils.fullscreenTranslateAnimation(bottomView, bottomView.getHeight(), LayoutUtils.getFullscreenHeight(), View.GONE);
            } else {
                UIUtils.fullscreenTranslateAnimation(bottomView, 0, bottomView.getHeight(), View.GONE);
            }
        } else {
            bottomView.clearAnimation();
            bottomView.setVisibility(View.GONE);
        }

        if (callbacks != null)
            callbacks.onTitleVisibilityChanged(false);
    }

    public void showChannelSection(boolean animate) {
        if (animate) {
            // The top section enters from one height above its rest position, down to 0.
            UIUtils.fullscreenTranslateAnimation(topView, -topView.getHeight(), 0, View.VISIBLE);
        } else {
            topView.clearAnimation();
            topView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the title section, this fires no callback.
     */
    public void hideChannelSection(boolean animate, boolean allTheWay) {
        if (animate) {
            if (allTheWay) {
                // With a height of 120, allTheWay travels from +120 to −120. Otherwise it travels
                // from 0 to −120.
                UIUtils.fullscreenTranslateAnimation(topView, topView.getHeight(), -topView.getHeight(), View.GONE);
            } else {
                UIUtils.fullscreenTranslateAnimation(topView, 0, -topView.getHeight(), View.GONE);
            }
        } else {
            topView.clearAnimation();
            topView.setVisibility(View.GONE);
        }
    }
}
