/*
 * Feeds the content of one configured stripe into a RecyclerView, picking a layout and view holder
 * for each item: channel tiles, season, show and movie tiles, or generic poster tiles. The
 * constructor works out the poster size from the stripe style and subscribes to the category's
 * recurring paging promise. Each result, or an empty list on error, replaces the adapter data, cut
 * down to the stripe's maxItems. The holders load the poster through a shared base class that
 * applies the stripe's image tags. Text fallbacks and progress bars are filled in after the image
 * resolves or as the item is presented.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ChannelScheduleCarrier;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.Collections;
import java.util.List;

public class StripeItemAdapter extends RecyclerAdapter<CommonInfo> {
    private static final String TAG = StripeItemAdapter.class.getSimpleName();

    /**
     * Backing list that getItem indexes directly; it is the list replaceAll works on through
     * getData.
     */
    protected final List<CommonInfo> mDataSet;
    protected final Stripe stripe;
    /**
     * True when the stripe's content type is Channels; it switches StripeViewHolder to logo sizing
     * and channel number display, and turns off progress bars and metadata text.
     */
    protected final boolean isChannelStripe;
    protected final String mSeason;
    /**
     * Layout chosen from the stripe category's type: channel_assets_item for LIVE_CHANNEL
     * categories, asset_item for the rest.
     */
    protected final int resId;
    protected final int mPosterWidth;
    protected final int mPosterHeight;
    protected final DetailedInfoProvider mInfoProvider;

    public StripeItemAdapter(Context context, Promise.Holder hopes
            , final Stripe stripe
            , List<CommonInfo> dataSet
            , ManagerHolder holder
    ) {
        super(context, hopes);
        this.mDataSet = dataSet;
        this.stripe = stripe;
        // Called after super(...), so the callback field initializer has already run and
        // subscribe() below can use it.
        this.isChannelStripe = stripe.contentType.equals(Stripe.ContentType.Channels);
        mSeason = context.getString(R.string.season);
        resId = getResId(stripe.category);

        subscribe();

        // Poster width and height depend only on the stripe type and item style, so they are
        // computed once and handed to every view holder.
        Pair<Integer, Integer> posterSize = AppUtils.getStripePosterWidthHeight(
              context
            , stripe.style.stripeType
            , stripe.style.itemStyle);

        this.mPosterWidth = posterSize.first;
        this.mPosterHeight = posterSize.second;

        this.mInfoProvider = holder.sessionData.getInfoProvider();
    }

    @Override
    protected CommonInfo getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    protected List<CommonInfo> getData() {
        return mDataSet;
    }

    /**
     * Uses layout resource ids as view types. Seasons, shows and movies always get the series
     * layout. Other items use the category layout, except that asset_item is swapped for the
     * style's item mask, which onCreateViewHolder maps back.
     */
    @Override
    public int getItemViewType(int position) {
        CommonInfo item = getItem(position);
        switch(item.getType()) {
            case SEASON:
            case SHOW:
            case MOVIE:
                return R.layout.series_assets_item;
            default:
                return resId == R.layout.asset_item ? stripe.style.getItemMask() : resId;
        }
    }

    @Override
    public RecyclerVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Turns the item-mask view type back into asset_item before inflating. If the mask equaled
        // another layout id returned by getItemViewType, that type would also inflate asset_item.
        return super.onCreateViewHolder(parent, viewType == stripe.style.getItemMask() ? R.layout.asset_item : viewType);
    }

    /**
     * Picks the holder class from the inflated layout id; any layout other than the channel and
     * series ones gets StripeViewHolder.
     */
    @Override
    public RecyclerVH createViewHolder(View itemView, int viewType) {
        switch(viewType) {
            case R.layout.channel_assets_item:
                return new ChannelVH(itemView, this.mPosterHeight, this.mPosterWidth);
            case R.layout.series_assets_item:
                return new SeriesVH(itemView, this.mPosterHeight, this.mPosterWidth);
            default:
                return new StripeViewHolder(itemView, this.mPosterHeight, this.mPosterWidth);
        }
    }

    /**
     * True when items show progress that changes over time, meaning non-channel stripes whose
     * style shows a progress bar; passed as the second argument of replaceAll.
     */
    private boolean isItemContentVariable(){
        return !this.isChannelStripe && this.stripe.style.isProgressBarVisible();
    }

    /**
     * Delivered through the fragile holder on the UI thread. Each paging result replaces the whole
     * data set, and an error clears it to an empty list.
     */
    final private Promise.UICallback<List<CommonInfo>> callback = new Promise.UICallback<List<CommonInfo>>(hopes.getFragile()) {
        @Override
        protected void onArrival(List<CommonInfo> result) {
            finished(result);
        }

        @Override
        protected void onError(Exception e) {
            finished(Collections.<CommonInfo>emptyList());
        }

        // Caps the list at stripe.maxItems using a subList view. For example, with maxItems 10 and
        // 25 results, items 0 to 9 are shown; with 4 results, all 4 are.
        private void finished(List<CommonInfo> items) {
            replaceAll(stripe.maxItems < items.size()
                ? items.subList(0, stripe.maxItems)
                : items
                , isItemContentVariable()
            );
        }
    };

    /**
     * Removes the callback before subscribing again, so repeated calls never leave it registered
     * twice on the same paging promise.
     */
    public void subscribe() {
        stripe.category.getPagingPromise().unsubscribe(callback);
        hopes.hold(stripe.category.getPagingPromise())
                .subscribeRecurring(callback);
    }

    private static int getResId(CommonInfo category) {
        ItvObjectType type = category.getType();

        switch(type) {
        case LIVE_CHANNEL:
            return R.layout.channel_assets_item;
        default:
            return R.layout.asset_item;
        }
    }

    /**
     * Recording and schedule types; presentItem never shows the purchase tint for these.
     */
    private boolean isRecording(ItvObjectType type) {
        return   type == ItvObjectType.SINGLE_RECORDING
              || type == ItvObjectType.SEASON_RECORDING
              || type == ItvObjectType.SERIES_SCHEDULE
              || type == ItvObjectType.SINGLE_SCHEDULE;
    }

    private class SeriesVH extends BaseViewHolder<CommonInfo>{
        private final TextView title;
        private final TextView season;

        /**
         * Sizes both the item root and the poster to the stripe's poster dimensions.
         */
        SeriesVH(View v, int height, int width) {
            super(v, R.id.assets_item_poster);

            UIUtils.setLayoutParams(v, height, width);
            UIUtils.setLayoutParams(poster, height, width);

            title = v.findViewById(R.id.assets_subcat_title);
            season = v.findViewById(R.id.assets_subcat_season);
        }

        @Override
        public void presentItem(CommonInfo item) {
            final ImageUsage usage = ImageUsage.BROWSE;
            // Clears any background left over from a recycled view.
            ViewCompat.setBackground(itemView, null);
            presentImage(item, usage); }

        /**
         * Text shows only as a fallback. Restricted items show only the restricted label. When no
         * image or only the default image loaded, the title shows and, for season objects, a
         * season label. When a real image loaded, both texts are set to empty.
         */
        @Override
        protected void onImage(ImagePromise.Result result){
            String sTitle = "";
            String sSeason = "";
            if(this.item.isRestricted()) {
                sTitle = mRestricted;
            } else if(result == null || result.isDefault) {
                sTitle = this.item.getTitle();
                if (this.item instanceof ItvTvSeasonItemObject) {
                    ItvTvSeasonItemObject season = ((ItvTvSeasonItemObject) this.item);
                    // Positive numbers are formatted with the season word and a width of 2. Season
                    // 0 gets the extras label, and negative numbers hide the season view.
                    if (season.getNumber() > 0) {
                        sSeason = season.getNumberAsString(mSeason, 2);
                        this.season.setVisibility(View.VISIBLE);
                    } else if (season.getNumber() == 0) {
                        sSeason = this.season.getResources().getString(R.string.extras);
                        this.season.setVisibility(View.VISIBLE);
                    } else {
                        this.season.setVisibility(View.GONE);
                    }
                }
            }
            this.title.setText(sTitle);
            this.season.setText(sSeason);
        }
    }

    private class ChannelVH extends BaseViewHolder<ChannelScheduleCarrier> {
        private final TextView channelCallSign;
        private final TextView channelNumber;
        private final TextView channelTitle;
        private final TextView currentScheduleTitle;
        private final TextView currentScheduleEpisodeInfo;
        private final ProgressBar currentScheduleProgressBar;
        private final View tint;

        ChannelVH(View root, int height, int width) {
            super(root, R.id.channel_logo);

            // Only the width is forced; -1 is passed as the height.
            UIUtils.setLayoutParams(root, -1, width);

            channelCallSign = root.findViewById(R.id.channel_callsign);
            channelNumber = root.findViewById(R.id.channel_number);
            channelTitle = root.findViewById(R.id.channel_title);
            currentScheduleTitle = root.findViewById(R.id.current_schedule_title);
            currentScheduleEpisodeInfo = root.findViewById(R.id.current_schedule_episode_info);
            currentScheduleProgressBar = root.findViewById(R.id.current_schedule_progress_bar);
            tint = root.findViewById(R.id.assets_item_tint);
        }

        /**
         * Tags the view with the carried channel instead of the carrier itself. Any item that is
         * not a ChannelScheduleCarrier throws IllegalArgumentException.
         */
        @Override
        protected void setTag(CommonInfo item, int position) {
            if(item instanceof ChannelScheduleCarrier) {
                super.setTag(((ChannelScheduleCarrier)item).getChannel(), position);
            } else {
                throw new IllegalArgumentException("tag is not a " + ChannelScheduleCarrier.class.getSimpleName());
            }
        }

        @Override
        public void presentItem(ChannelScheduleCarrier item) {
            final TvProgram schedule = item.getSchedule();
            final TvChannel channel = item.getChannel();

            if (null == channel) {
                throw new IllegalArgumentException("channel cannot be null");
            }

            // The tint overlays channels that are not technically playable.
            tint.setVisibility(channel.isTechnicallyPlayable() ? View.GONE : View.VISIBLE);

            presentImage(channel, channel.getDefaultImageUsage());

            channelNumber.setText(channel.getChannelNumber());

            final String title = channel.getCallSign();

            // Restricted channels show the restricted label instead of their call sign.
            channelTitle.setText(channel.isRestricted() ? mRestricted : title);

            // With no current schedule, the programme views become INVISIBLE rather than GONE, so
            // the tile keeps its size.
            if(null != schedule) {
                currentScheduleTitle.setVisibility(View.VISIBLE);
                currentScheduleEpisodeInfo.setVisibility(View.VISIBLE);
                currentScheduleProgressBar.setVisibility(View.VISIBLE);
                currentScheduleTitle.setText(schedule.isRestricted() ? mRestricted : schedule.getTitle());
                // Casts the schedule to Episodic without a check, so this line needs the schedule
                // to implement Episodic.
                currentScheduleEpisodeInfo.setText(UIUtils.getSeasonEpisodeString(itemView.getContext(), ((Episodic) schedule).getSeasonNumber(), ((Episodic) schedule).getEpisodeNumber()));
                currentScheduleProgressBar.setMax(schedule.getDuration());
                // Progress is the whole seconds elapsed since the programme start. For example, a
                // start 150,500 ms ago gives 150, measured against the max taken from getDuration.
                currentScheduleProgressBar.setProgress((int) ((System.currentTimeMillis() - schedule.getStartDateTime()) / 1000));
            } else {
                currentScheduleTitle.setVisibility(View.INVISIBLE);
                currentScheduleEpisodeInfo.setVisibility(View.INVISIBLE);
                currentScheduleProgressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void onImage(ImagePromise.Result result) {
            // The call sign text stands in for the logo only when no logo or just the default
            // image is available.
            if(null == result || result.isDefault) {
                channelCallSign.setText(item.getTitle());
                channelCallSign.setVisibility(View.VISIBLE);
            } else {
                channelCallSign.setVisibility(View.GONE);
            }
        }
    }

    private class StripeViewHolder extends BaseViewHolder<CommonInfo>{

        private final TextView title;
        private final TextView infoTitle;
        private final TextView infoAdditional;
        private final TextView channelNumber;
        private final TextView infoMetadata;
        private final View tint;
        private final ProgressBar progressBar;

        private StripeViewHolder(View itemView, int height, int width) {
            super(itemView, R.id.assets_item_poster);

            title = itemView.findViewById(R.id.assets_subcat_title);
            tint = itemView.findViewById(R.id.assets_item_tint);
            progressBar = itemView.findViewById(R.id.assets_progress_bar);
            infoTitle = itemView.findViewById(R.id.assets_title_below_the_poster);
            infoAdditional = itemView.findViewById(R.id.assets_additional_info_below_the_poster);
            channelNumber = itemView.findViewById(R.id.channel_number);
            infoMetadata = itemView.findViewById(R.id.assets_metadata_text);

            // Channel stripes size the whole item and use a square logo derived from the height
            // when the stripe is horizontal, or from the width otherwise. The logo's bottom is
            // re-anchored to the parent: 0 is ConstraintLayout's PARENT_ID and -1 is UNSET. Other
            // stripes just size the poster.
            if(isChannelStripe) {
                UIUtils.setLayoutParams(itemView, height, width);
                final int size;
                if(stripe.style.isHorizontal()) {
                    size = UIUtils.getChannelLogoSize(height);
                } else {
                    size = UIUtils.getChannelLogoSize(width);
                }
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) poster.getLayoutParams();
                lp.bottomToBottom = 0;
                lp.bottomToTop = -1;
                lp.height = size;
                lp.width = size;
                poster.setLayoutParams(lp);
            } else {
                UIUtils.setLayoutParams(poster, height, width);
            }
        }

        @Override
        public void presentItem(CommonInfo item) {
            final ItvObjectType type = item.getType();
            final boolean isHorizontal = stripe.style.isHorizontal();
            final ImageUsage usage = UIUtils.getImageUsage(item, isHorizontal);

            // Channel stripes cast the item to TvChannel and show a placeholder background behind
            // the logo.
            if(isChannelStripe) {
                channelNumber.setText(((TvChannel) item).getChannelNumber());
                channelNumber.setVisibility(View.VISIBLE);
                itemView.setBackground(ImageCacher.getPlaceholderImageSingle(itemView.getContext(), isHorizontal));
            }

            presentImage(item, usage);
            final boolean isRestricted = item.isRestricted();
            // The tint marks items that are not playable now and not restricted, excluding
            // recordings, schedules, VOD series and plain assets.
            final boolean isPurchasable = !isRecording(type)
                    && type != ItvObjectType.VOD_SERIES
                    && type != ItvObjectType.ASSET
                    && !item.isTechnicallyPlayable()
                    && !isRestricted;
            tint.setVisibility(isPurchasable ? View.VISIBLE : View.GONE);

            // Progress bar colours: an in-progress single recording uses the recording colour and
            // its live progress, while other single recordings start at 0. A TvProgram that is
            // running now uses the now colour. Every other item takes the provider's current
            // progress value.
            if(!isChannelStripe && stripe.style.isProgressBarVisible()) {
                int max = mInfoProvider.getMaxProgressValue(item);
                long now = System.currentTimeMillis();
                int color = R.drawable.asset_item_progressbar_color_states;
                int progress;
                if(item.getType() == ItvObjectType.SINGLE_RECORDING) {
                    if(PlaybackUtils.isRecordingInProgress(item, now)) {
                        color = R.drawable.asset_item_recording_progressbar_color_states;
                        progress = PlaybackUtils.getActiveRecordingProgressValue((RecAsset) item, now);
                    } else {
                        progress = 0;
                    }
                } else {
                    if(item instanceof TvProgram && ((TvProgram) item).isCurrentlyRunning()) {
                        color = R.drawable.asset_item_now_progressbar_color_states;
                    }
                    progress = mInfoProvider.getCurrentProgressValueM10(item, now);
                }

                // The bar shows only when both max and the adjusted position are positive.
                // Otherwise it goes INVISIBLE and keeps its space; it is GONE only when the stripe
                // has no progress bars at all.
                int pos = PadinPadoutHelper.getPositionForProgress(item, progress, max, progress);
                if(max > 0 && pos > 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgressDrawable(itemView.getContext().getResources().getDrawable(color));
                    progressBar.setMax(max);
                    progressBar.setProgress(pos);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            } else {
                progressBar.setVisibility(View.GONE);
            }

            // Title and subtitle text are filled only for non-channel stripes with metadata on.
            // Horizontal stripes use the title with year.
            if(!isChannelStripe && stripe.style.isMetadataVisible()) {
                String sTitle = isHorizontal ? mInfoProvider.getTitleAndYear(item) : mInfoProvider.getTitle(item);
                String sAdditional = mInfoProvider.getSubtitle(item, isHorizontal);
                infoTitle.setText(sTitle);
                infoAdditional.setText(sAdditional);
            }

            String sMetadata = mInfoProvider.getMetadataText(item);
            infoMetadata.setText(sMetadata);

            // All three info views are hidden first, then shown again from the style flags.
            // Expanded metadata replaces the additional line with the metadata line.
            infoTitle.setVisibility(View.GONE);
            infoAdditional.setVisibility(View.GONE);
            infoMetadata.setVisibility(View.GONE);

            if(stripe.style.isMetadataVisible()) {
                infoTitle.setVisibility(View.VISIBLE);
                infoAdditional.setVisibility(View.VISIBLE);

                if(stripe.style.shouldShowExpandedMetadata()) {
                    infoAdditional.setVisibility(View.GONE);
                    infoMetadata.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * The text title is a fallback for a restricted item or a missing or default image.
         * Otherwise it is cleared and made INVISIBLE so the tile keeps its size.
         */
        @Override
        protected void onImage(ImagePromise.Result result) {
            final boolean restricted = item.isRestricted();
            String sTitle = isChannelStripe ? ((TvChannel) item).getCallSign() : item.getTitle();

            if (restricted) {
                sTitle = mRestricted;
            }

            if(restricted || result == null || result.isDefault) {
                title.setText(sTitle);
                title.setVisibility(View.VISIBLE);
            } else {
                title.setText("");
                title.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Shared by every holder here and by subclasses. It makes each image request carry the
     * stripe's tags and attaches the stripe to the item view.
     */
    protected abstract class BaseViewHolder<T> extends RecyclerAdapter<CommonInfo>.RecyclerVH<T> {

        protected BaseViewHolder(View itemView, int posterId) {
            super(itemView, posterId);
        }

        @Override
        public void presentImage(CommonInfo item, ImageUsage usage) {
            // The final flag is true for types that are a stack of posters, but never on
            // superhero-styled stripes.
            presentImage(item, usage
                    , stripe.style.imageTagsMandatory
                    , stripe.style.imageTagsOptional
                    , !stripe.style.isSuperhero() && item.getType().isStackOfPosters());
        }

        @Override
        protected void setTag(CommonInfo item, int position) {
            super.setTag(item, position);
            // Stores the stripe under stripe_tag next to the item tag, so code holding only the
            // view can find the stripe it belongs to.
            itemView.setTag(R.id.stripe_tag, stripe);
        }
    }
}
