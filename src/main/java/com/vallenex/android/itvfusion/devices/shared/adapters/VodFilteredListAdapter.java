/*
 * Lays out stripe content as a grid of poster cards that all share the asset_item layout, with
 * sizes fixed at construction from the stripe's style. Each holder checks whether its stripe holds
 * channels: channel cards get a square logo pinned to the bottom, a channel number and a tint for
 * unplayable channels, while other cards only size the poster. Titles start hidden, and onImage
 * shows them only when no real image arrives or the item is restricted, so text stands in for a
 * missing picture. Library app items load their image from their own URL instead of through the
 * inherited presentImage.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.gms.common.images.Size;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VodFilteredListAdapter extends StripeItemAdapter {

    private final static String TAG = VodFilteredListAdapter.class.getSimpleName();

    /**
     * Grid poster size from AppUtils for this stripe's type and item style; every holder reuses
     * it.
     */
    private final int mPosterHeight;
    private final int mPosterWidth;

    public VodFilteredListAdapter(Context context, Promise.Holder holder, Stripe stripe, ManagerHolder mngHolder) {
        super(context, holder, stripe, new ArrayList<>(), mngHolder);
        Size posterSize = AppUtils.getGridPosterSize(context, stripe.style.stripeType, stripe.style.itemStyle);
        mPosterWidth = posterSize.getWidth();
        mPosterHeight = posterSize.getHeight();
    }

    @Override
    public RecyclerVH createViewHolder(View v, int viewType) {
        // Height comes before width here, matching the AssetVH constructor.
        return new AssetVH(v, mPosterHeight, mPosterWidth);
    }

    @Override
    public int getItemViewType(int pos) {
        final CommonInfo info = getItem(pos);
        // The layout id doubles as the view type; every listed type shares one layout, and any
        // other type throws IllegalArgumentException right away instead of showing a blank card.
        switch (info.getType()) {
            case BUNDLE:
            case ASSET:
            case CATEGORY:
            case VOD_SERIES:
            case TV_SCHEDULE:
            case TV_CHANNEL:
            case SINGLE_RECORDING:
            case SEASON_RECORDING:
            case SINGLE_SCHEDULE:
            case SERIES_SCHEDULE:
            case APP_LIBRARY_ITEM:
                return R.layout.asset_item;
        }
        throw new IllegalArgumentException("Can't display item of type " + info.getType());
    }

    @Override
    protected CommonInfo getItem(int pos) {
        return mDataSet.get(pos);
    }

    @Override
    protected List<CommonInfo> getData() {
        return mDataSet;
    }

    private class AssetVH extends RecyclerVH<CommonInfo> {

        private final TextView title;
        private final View tint;
        private final ProgressBar progressBar;
        private final TextView channelNumber;
        private final boolean isChannelStripe;

        private AssetVH(View item, int height, int width) {
            super(item, R.id.assets_item_poster);
            title = item.findViewById(R.id.assets_subcat_title);
            tint = item.findViewById(R.id.assets_item_tint);
            progressBar = item.findViewById(R.id.assets_progress_bar);
            channelNumber = item.findViewById(R.id.channel_number);

            // Computed in each holder from the adapter's stripe, so all holders of one adapter
            // agree.
            isChannelStripe = stripe.contentType.equals(Stripe.ContentType.Channels);

            // The tint starts hidden; only channel stripes turn it on in presentItem.
            tint.setVisibility(View.GONE);

            // For channels the whole card takes the grid size, and the poster becomes a square
            // logo whose side comes from the card height on horizontal stripes and from the width
            // otherwise.
            if (isChannelStripe) {
                UIUtils.setLayoutParams(item, height, width);
                final int size;
                if (stripe.style.isHorizontal()) {
                    size = UIUtils.getChannelLogoSize(height);
                } else {
                    size = UIUtils.getChannelLogoSize(width);
                }
                ConstraintLayout.LayoutParams constraintLayoutParams = (ConstraintLayout.LayoutParams)poster.getLayoutParams();
                // The poster is tied to the parent's bottom, and bottomToTop is unset so only that
                // bottom constraint applies.
                constraintLayoutParams.bottomToBottom = ConstraintSet.PARENT_ID;
                constraintLayoutParams.bottomToTop = ConstraintSet.UNSET;
                constraintLayoutParams.height = size;
                constraintLayoutParams.width = size;
                poster.setLayoutParams(constraintLayoutParams);
            } else {
                UIUtils.setLayoutParams(poster, height, width);
            }
        }


        @Override
        public void presentImage(CommonInfo item, ImageUsage usage) {
            // Library app items skip the inherited lookup: the holder is recycled, the item
            // stored, the initial drawable shown, and the image loaded from the item's URL with
            // imageCallback subscribed for repeated results.
            if (item instanceof AppLibraryItem) {
                recycle();
                this.item = item;
                if (poster != null) {
                    poster.setImageDrawable(initial);
                }
                imagePromise = ImagePromise.forURL(((AppLibraryItem) item).getImage().getUrl());
                imagePromise.subscribeRecurring(imageCallback);
            } else {
                super.presentImage(item, usage);
            }
        }

        @Override
        public void presentItem(CommonInfo item) {
            // The TvChannel cast needs every item of a channel stripe to be a TvChannel.
            String titleText = isChannelStripe ? ((TvChannel)item).getCallSign() : item.getTitle();
            boolean isRestricted = item.isRestricted();
            if (item instanceof AppLibraryItem) {
                titleText = ((AppLibraryItem) item).getName("eng");
            }
            // A restricted item shows the mRestricted text, whatever title was chosen above.
            titleText = isRestricted ? mRestricted : titleText;
            // Kept hidden until onImage decides whether a real picture arrived.
            title.setVisibility(View.INVISIBLE);
            title.setText(titleText);
            ImageUsage usage = UIUtils.getImageUsage(item, stripe.style.isHorizontal());
            if (isChannelStripe) {
                channelNumber.setText(((TvChannel)item).getChannelNumber());
                channelNumber.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(itemView.getResources().getColor(R.color.default_poster_color));
                tint.setVisibility(item.isTechnicallyPlayable() ? View.GONE : View.VISIBLE);
            }
            if (stripe.style.isProgressBarVisible()) {
                final int maxProgressValue = mInfoProvider.getMaxProgressValue(item);
                final int progressM10 = mInfoProvider.getCurrentProgressValueM10(item, -1L);
                // The raw progress is mapped to a position through PadinPadoutHelper before the
                // visibility check.
                final int relativeProgressM10 = PadinPadoutHelper.getPositionForProgress(item, progressM10, maxProgressValue, progressM10);

                // The bar shows only when both the maximum and the mapped position are positive; a
                // maximum of 0 hides it even when progress exists.
                if (maxProgressValue > 0 && relativeProgressM10 > 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(maxProgressValue);
                    progressBar.setProgress(relativeProgressM10);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
            // The image is requested last, after the title text is set, so onImage can reveal that
            // text.
            presentImage(item, usage);
        }


        @Override
        protected void onImage(ImagePromise.Result r) {
            ItvLog.d(TAG, String.format(Locale.ROOT, "AssetVH onImage() (isDefault: %s) (item: %s) (hasImage: %s)", r != null && r.isDefault, item, r));
            // The title appears when there is no result, when the result is the default image, or
            // when the item is restricted, and it stays hidden over a real picture.
            boolean isDefault = r == null || r.isDefault || item.isRestricted();
            title.setVisibility(isDefault ? View.VISIBLE : View.INVISIBLE);
        }
    }

}
