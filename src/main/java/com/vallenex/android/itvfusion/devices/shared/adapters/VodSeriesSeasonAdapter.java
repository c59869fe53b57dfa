/*
 * Shows a list of seasons as single-line text rows, using its own copy of the given list so that
 * later changes to the caller's list do not change the rows. Each row's label comes from the
 * season number, and the row whose content id matches the selected season is drawn in the content
 * text color while the rest are grey.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Seasoned;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

public class VodSeriesSeasonAdapter extends RecyclerAdapter<CommonInfo> {
    private final List<CommonInfo> mDataSet = new ArrayList<>();
    private final Context context;
    private final CommonInfo selectedSeason;

    public VodSeriesSeasonAdapter(Context context, List<CommonInfo> seasonsList, Promise.Holder hopes, CommonInfo selectedSeason) {
        super(context, hopes);
        this.context = context;
        this.selectedSeason = selectedSeason;
        mDataSet.addAll(seasonsList);
    }

    @Override
    protected CommonInfo getItem(int i) {
        return mDataSet.get(i);
    }

    @Override
    protected List<CommonInfo> getData() {
        return mDataSet;
    }

    @Override
    public RecyclerVH createViewHolder(View view, int i) {
        return new VodSeriesSeasonViewHolder(view);
    }

    private String getSeason(CommonInfo season, Context context) {
        // Every item must implement Seasoned or this cast throws; a number above zero gives the
        // formatted name (3 gives the name built with 3), while 0 or below falls back to the plain
        // season label.
        int seasonNumber = ((Seasoned) season).getSeasonNumber();

        return seasonNumber > 0 ? context.getString(R.string.season_name, seasonNumber) : context.getString(R.string.season);
    }

    @Override
    public int getItemViewType(int i) {
        // Every row uses the same view type, the season item layout id.
        return R.layout.season_content_item;
    }

    private class VodSeriesSeasonViewHolder extends RecyclerAdapter<CommonInfo>.RecyclerVH<CommonInfo> {
        private final TextView name;

        private VodSeriesSeasonViewHolder(View view) {
            super(view);

            name = view.findViewById(R.id.name);
        }

        @Override
        public void presentItem(CommonInfo season) {
            // Matching by content id rather than by instance means an equal season from another
            // list still gets highlighted; selectedSeason must not be null.
            int color = selectedSeason.getContentId().equals(season.getContentId()) ?
                    R.color.details_info_content_text_color : R.color.details_info_text_color_grey;

            name.setText(getSeason(season, context));
            name.setTextColor(context.getResources().getColor(color));
            name.setSingleLine(true);
        }
    }
}
