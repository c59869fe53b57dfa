/*
 * Shows the ways a program can be watched as fixed-size tiles. Each tile holds the channel logo or
 * call sign, the start day and hour, and a progress bar for programs airing live. Tile and logo
 * sizes are computed once in the constructor and applied in each holder. The holder asks the
 * detailed info provider for the start time text and progress values, using the play time captured
 * at construction. When a non-default logo arrives the call sign is hidden; otherwise the call
 * sign stays visible in the same square.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

public class SourceAdapter extends RecyclerAdapter<ItvSourcedProgramObject> {

    private final int mItemWidth;
    private final int mItemHeight;
    /**
     * Stored as passed in, so the base adapter's addAll and replaceAll also change the caller's
     * list.
     */
    private final List<ItvSourcedProgramObject> mDataSet;
    /**
     * Fixed at construction and passed to the provider when computing live progress; binding again
     * does not refresh it.
     */
    private Long mCurrPlayTime;
    private DetailedInfoProvider mInfoProvider;

    public SourceAdapter(final Context context, final Promise.Holder hopes, final List<ItvSourcedProgramObject> dataSet,
                         final Long currentPlayTime, final DetailedInfoProvider infoProvider) {
        super(context, hopes);
        // Every tile's width and height come from the stripe poster metrics helper; the width also
        // sizes the square logo area.
        final Pair<Integer, Integer> metrics = AppUtils.getStripePosterWidthHeight(context, 16, 2);
        mItemWidth = metrics.first;
        mItemHeight = metrics.second;
        mDataSet = dataSet;
        mCurrPlayTime = currentPlayTime;
        mInfoProvider = infoProvider;
    }

    @Override
    protected ItvSourcedProgramObject getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    protected List<ItvSourcedProgramObject> getData() {
        return mDataSet;
    }

    @Override
    protected RecyclerAdapter.RecyclerVH createViewHolder(final View view, final int viewType) {
        return new SourceViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.details_ways_to_watch_item;
    }

    class SourceViewHolder extends RecyclerAdapter<ItvSourcedProgramObject>.RecyclerVH<ItvSourcedProgramObject> {
        private final TextView sourceChannelCallSign;
        private final ProgressBar sourceProgressBar;
        private final TextView sourceTimeDay;
        private final TextView sourceTimeHour;

        SourceViewHolder(final View itemView) {
            super(itemView, R.id.source_channel_logo);
            // Each tile is given the precomputed width and height, whatever size the layout
            // declares.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(mItemWidth, mItemHeight));
            sourceChannelCallSign = (TextView) itemView.findViewById(R.id.source_channel_callsign);
            sourceProgressBar = (ProgressBar) itemView.findViewById(R.id.source_progress_bar);
            sourceTimeDay = (TextView) itemView.findViewById(R.id.source_time_value_day);
            sourceTimeHour = (TextView) itemView.findViewById(R.id.source_time_value_hour);
            // Equal square params, width by width, for the logo and the call sign so
            // they overlap in the same spot.
            final ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(mItemWidth, mItemWidth);
            poster.setLayoutParams(lp);
            sourceChannelCallSign.setLayoutParams(new ConstraintLayout.LayoutParams(mItemWidth, mItemWidth));
            // The padding is five percent of the width, passed through dpToPixels; a width of 200
            // passes 10.
            final int padding = LayoutUtils.dpToPixels((int)(mItemWidth * 0.05));
            ViewCompat.setPaddingRelative(poster, padding, padding, padding, padding);
            ViewCompat.setPaddingRelative(sourceChannelCallSign, padding, padding, padding, padding);
        }

        @Override
        public void presentItem(@NonNull final ItvSourcedProgramObject obj) {
            final TvChannel channel = obj.getChannel();
            // Without a channel, no image request is made and the call sign is blanked.
            if (channel != null) {
                presentImage(channel, channel.getDefaultImageUsage());
                sourceChannelCallSign.setText(channel.getCallSign());
            } else {
                sourceChannelCallSign.setText("");
            }
            // The start time text must contain ", ". The day is the text before the first
            // occurrence and the hour is the text after its comma; without it, substring throws
            // StringIndexOutOfBoundsException.
            final String time = mInfoProvider.getProgramStartTime(obj, true);
            final String day = time.substring(0, time.indexOf(", "));
            final String hour = time.substring(time.indexOf(", ") + 1);
            // Every source except LIVE_TV resets the bar to 0 and hides it with INVISIBLE, which
            // keeps its space in the layout.
            switch (obj.getSource()) {
                case FUTURE_LIVE_TV:
                    sourceProgressBar.setProgress(0);
                    sourceProgressBar.setVisibility(View.INVISIBLE);
                    break;
                case LIVE_TV:
                    // Only live programs show progress: the bar's maximum comes from the provider,
                    // and the raw current value is mapped through PadinPadoutHelper before it is
                    // shown.
                    final int duration = mInfoProvider.getMaxProgressValue(obj);
                    final int progress = mInfoProvider.getCurrentProgressValueM10(obj, mCurrPlayTime);
                    final int mockupPosition = PadinPadoutHelper.getPositionForProgress(obj, progress, duration, progress);
                    sourceProgressBar.setMax(duration);
                    sourceProgressBar.setProgress(mockupPosition);
                    sourceProgressBar.setVisibility(View.VISIBLE);
                    break;
                case CATCHUP_TV:
                    sourceProgressBar.setProgress(0);
                    sourceProgressBar.setVisibility(View.INVISIBLE);
                    break;
                case RECORDINGS:
                    sourceProgressBar.setProgress(0);
                    sourceProgressBar.setVisibility(View.INVISIBLE);
                    break;
                default:
                    sourceProgressBar.setProgress(0);
                    sourceProgressBar.setVisibility(View.INVISIBLE);
                    break;
            }
            sourceTimeDay.setText(day);
            sourceTimeHour.setText(hour);
        }

        @Override
        protected void onImage(final ImagePromise.Result imageResult) {
            // The call sign is hidden only for a real image; a failure (null) or a default image
            // leaves it visible, so the channel is still named.
            if (imageResult != null && !imageResult.isDefault) {
                sourceChannelCallSign.setVisibility(View.INVISIBLE);
            } else {
                sourceChannelCallSign.setVisibility(View.VISIBLE);
            }
        }
    }
}
