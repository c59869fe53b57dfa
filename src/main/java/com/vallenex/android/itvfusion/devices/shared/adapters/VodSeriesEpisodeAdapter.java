/*
 * Lists the episodes of one season, each with an image, a title line, an optional start-time line,
 * a protect icon, a play button and a progress bar. The constructor copies the given items into
 * the adapter's own list and builds the two icon drawables once for all holders. Binding picks the
 * text by item kind: VOD episodes get a numbered title, while live episodes and single recordings
 * get a title from the DetailedInfoProvider plus "now" or a start time. isPlayable decides whether
 * the play button shows, and a click hands the bound item, kept in the button's tag, to the
 * AutoPlayListener.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.interfaces.AutoPlayListener;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VodSeriesEpisodeAdapter extends RecyclerAdapter<CommonInfo> {

    /**
     * A value of -1 suppresses the start-time line for items that are not live; it is also passed
     * to getLiveTvEpisodeTitle.
     */
    private final int seasonNumber;
    private final DetailedInfoProvider infoProvider;
    private final AutoPlayListener autoPlayListener;
    /**
     * The adapter's own copy of the items; changes to the caller's list after construction do not
     * reach it.
     */
    private final List<CommonInfo> mDataSet = new ArrayList<>();

    private static final String PROTECT_ICON = "E953";

    private final Drawable protectDrawable;
    private final Drawable playDrawable;
    /**
     * Read from the tablet boolean resource and used by onImage, while binding checks
     * LayoutUtils.isTablet() instead.
     */
    private final boolean isTablet;

    private class VodSeriesEpisodeViewHolder extends RecyclerVH<CommonInfo> {

        private final ProgressBar progressBar;
        private final TextView episodeName;
        private final TextView episodeContent;
        private final ImageView protectImage;
        private final ImageView playImage;

        private VodSeriesEpisodeViewHolder(View itemView) {
            super(itemView, R.id.episode_image);
            itemView.setClickable(true);
            progressBar = itemView.findViewById(R.id.episode_progress_bar);
            episodeName = itemView.findViewById(R.id.episode_name);
            episodeContent = itemView.findViewById(R.id.episode_content);
            protectImage = itemView.findViewById(R.id.protect_image);
            protectImage.setImageDrawable(protectDrawable);
            playImage = itemView.findViewById(R.id.play_image);
            playImage.setImageDrawable(playDrawable);
            // The listener reads the item from the tag set in presentItem, so a recycled holder
            // plays whatever it shows at the time of the click.
            playImage.setOnClickListener(v -> autoPlayListener.selectAndPlay((CommonInfo) v.getTag()));
        }

        @Override
        public void presentItem(final CommonInfo asset) {
            // Image preference is S_DESC, then DETAILS, then BROWSE when neither of the first two
            // exists.
            ImageUsage usage = asset.hasImage(ImageUsage.S_DESC) ? ImageUsage.S_DESC : (asset.hasImage(ImageUsage.DETAILS) ? ImageUsage.DETAILS : ImageUsage.BROWSE);
            presentImage(asset, usage);
            playImage.setTag(asset);
            boolean playbackAvailable = isPlayable(asset);
            playImage.setVisibility(playbackAvailable ? View.VISIBLE : View.GONE);
            boolean isNow = false;
            if (asset instanceof ItvVodAssetObject) {
                ItvVodAssetObject vodEpisode = ((ItvVodAssetObject) asset);
                // An empty episode title falls back to the asset title; for example, episode 3
                // with no episode title and title Pilot shows "3. Pilot".
                String episodeTitle = TextUtils.isEmpty(vodEpisode.getEpisodeTitle()) ? vodEpisode.getTitle() : vodEpisode.getEpisodeTitle();
                episodeName.setText(String.format(Locale.ROOT, "%d. %s", vodEpisode.getEpisodeNumber(), episodeTitle));
            } else if (asset instanceof EpisodeItem || asset instanceof SingleRecording) {
                episodeName.setText(infoProvider.getLiveTvEpisodeTitle(asset, seasonNumber, true));
                String startTimeText = "";
                long startTime;
                int duration;
                if (asset instanceof EpisodeItem) {
                    final EpisodeItem episodeItem = (EpisodeItem)asset;
                    startTime = episodeItem.getMainSource().getStartDateTime();
                    duration = episodeItem.getMainSource().getDuration();
                } else {
                    final SingleRecording singleRecording = (SingleRecording) asset;
                    startTime = singleRecording.getProgramStartTime();
                    duration = singleRecording.getDuration();
                }
                long now = System.currentTimeMillis();
                // Duration is scaled by 1000 and the window is open at both ends; with a start of
                // 1,000,000 and a duration of 60, the item is live from 1,000,001 to 1,059,999 and
                // not at 1,000,000 or 1,060,000.
                isNow = startTime < now && now < startTime + duration * 1000;
                if (isNow) {
                    startTimeText = itemView.getContext().getString(R.string.now);
                } else if (seasonNumber != -1) {
                    startTimeText = infoProvider.getProgramStartTime(startTime);
                }
                if (!TextUtils.isEmpty(startTimeText)) {
                    episodeContent.setText(startTimeText);
                    episodeContent.setVisibility(View.VISIBLE);
                } else {
                    episodeContent.setVisibility(View.GONE);
                }

                // Protected recordings show the protect icon; otherwise tablets remove it, while
                // other devices keep its space with INVISIBLE.
                if (asset instanceof SingleRecording && ((SingleRecording) asset).isProtected()) {
                    protectImage.setVisibility(View.VISIBLE);
                } else if (LayoutUtils.isTablet()) {
                    protectImage.setVisibility(View.GONE);
                } else {
                    protectImage.setVisibility(View.INVISIBLE);
                }
            }
            final int progressMax = infoProvider.getMaxProgressValue(asset);
            final int progressM10 = infoProvider.getCurrentProgressValueM10(asset, System.currentTimeMillis());
            int relativeProgressM10 = PadinPadoutHelper.getPositionForProgress(asset, progressM10, progressMax, progressM10);

            int progressBarLayoutRes = R.drawable.progress_bar_episode_content;
            // isNow can only be true inside the branch above, so a live item that is not an
            // EpisodeItem is a SingleRecording and gets the recording drawable, a live EpisodeItem
            // gets the now drawable, and anything else keeps the default.
            boolean isCatchup = isNow && !(asset instanceof EpisodeItem);
            boolean isNowEpisode = isNow && asset instanceof EpisodeItem;
            if (isCatchup) {
                progressBarLayoutRes = R.drawable.progress_bar_episode_content_recording;
            } else if (isNowEpisode) {
                progressBarLayoutRes = R.drawable.progress_bar_episode_content_now;
            }

            // The bar is zeroed before the maximum and drawable change, and the real position is
            // set last, once the new drawable is in place.
            if (relativeProgressM10 > 0) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                progressBar.setMax(progressMax);
                Drawable progress = itemView.getContext().getResources().getDrawable(progressBarLayoutRes);
                progressBar.setProgressDrawable(progress);
                progressBar.setProgress(relativeProgressM10);
            } else {
                // Without progress, tablets keep the bar's space and other devices remove it.
                if (LayoutUtils.isTablet()) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }


        @Override
        protected void onImage(ImagePromise.Result r) {
            // Only on non-tablets: the poster gets the placeholder colour behind a missing,
            // default or restricted image, and a transparent background otherwise.
            if (!isTablet) {
                boolean isDefault = r == null || r.isDefault || item.isRestricted();
                poster.setBackgroundColor(isDefault ? poster.getContext().getResources().getColor(R.color.placeholder_image_color) : poster.getContext().getResources().getColor(android.R.color.transparent));
            }
        }
    }

    public VodSeriesEpisodeAdapter(Context context, List<CommonInfo> episodeItemList, int seasonNumber, Promise.Holder holder, DetailedInfoProvider infoProvider, AutoPlayListener autoPlayListener) {
        super(context, holder);
        mDataSet.addAll(episodeItemList);
        this.seasonNumber = seasonNumber;
        this.infoProvider = infoProvider;
        this.autoPlayListener = autoPlayListener;
        // Both icons are glyph characters drawn as white text, built once and shared by every
        // holder.
        protectDrawable = new TextDrawable(context, String.valueOf(UIUtils.getCharFromHex(PROTECT_ICON)), android.R.color.white, android.R.color.white);
        playDrawable = new TextDrawable(context, String.valueOf(UIUtils.getCharFromHex("e9b4")), android.R.color.white, android.R.color.white);
        isTablet = context.getResources().getBoolean(R.bool.tablet);
    }

    @Override
    protected CommonInfo getItem(int pos) {
        return mDataSet.get(pos);
    }

    @Override
    protected List<CommonInfo> getData() {
        return mDataSet;
    }

    @Override
    public VodSeriesEpisodeViewHolder createViewHolder(View itemView, int viewType) {
        return new VodSeriesEpisodeViewHolder(itemView);
    }

    /**
     * Checks run in order: API level 7 or higher and session playback are both required; VOD
     * assets must be free or purchased; EpisodeItems are playable while live, or after they end if
     * catchup has not expired and playable resources exist; single recordings need a playback
     * resource; everything else returns false.
     */
    private boolean isPlayable(CommonInfo item) {
        final int apiLevel = ItvEdgeManager.getApiLevel();
        final boolean isRestrictionPossible = apiLevel >= 7;
        if (!isRestrictionPossible) {
            return false;
        }

        boolean hasPlayback = ItvSession.getInstance().getSessionData().hasPlayback();
        if (!hasPlayback) {
            return false;
        }

        if (!(item instanceof ItvVodAssetObject)) {
            if (item instanceof EpisodeItem) {
                EpisodeItem episode = (EpisodeItem) item;
                long startTime = episode.getMainSource().getStartDateTime();
                long duration = episode.getMainSource().getDuration() * 1000;
                long now = System.currentTimeMillis();
                boolean isNow = startTime < now && now < startTime + duration;
                if (isNow) {
                    return true;
                } else if (startTime + duration < now && !episode.getMainSource().isCatchupExpired(now)) {
                    List<PlayableResource> playableResources = episode.getMainSource().getPlayableResources();
                    return playableResources != null && !playableResources.isEmpty();
                }
            }
            if (item instanceof SingleRecording) {
                return PlaybackUtils.getPlaybackResource(item) != null;
            }
        } else {
            // Each ItvVodAssetObject is treated as Purchasable here.
            Purchasable vodAsset = (Purchasable) item;
            return vodAsset.isFree() || vodAsset.isPurchased();
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // One layout serves every row, so all holders are of a single kind.
        return R.layout.episode_content_item;
    }

}
