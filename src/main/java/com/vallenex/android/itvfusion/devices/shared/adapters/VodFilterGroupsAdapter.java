/*
 * Shows VOD filter groups in a RecyclerView and lets the user toggle filters held in a list shared
 * with the caller. A click adds or removes a filter in that list and asks the pager promise to
 * refresh, showing a progress dialog when a refresh starts. The UI callback from getCallback then
 * rebuilds the rows from the result and dismisses the dialog. When the applied list is non-empty
 * after hidden filters are removed, it appears first as a synthetic group with id Long.MIN_VALUE,
 * and only that row offers a clear-all action.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.vod.VodFilterGroup;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.interfaces.OnFilterClickListener;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.views.FlowLayout;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

public class VodFilterGroupsAdapter extends RecyclerView.Adapter<VodFilterGroupsAdapter.VodFilterGroupVH> implements OnFilterClickListener {

    /**
     * Rows in display order: the applied-filters group, if present, at index 0, then the groups
     * from the last result.
     */
    private final ArrayList<VodFilterGroup> vodFilterGroups = new ArrayList<>();
    private final PagerPromise<VodFilterResult> pagerPromise;
    /**
     * Same list object the caller passed in; toggling and clear-all change it in place, so the
     * caller sees the new selection.
     */
    private final List<VodFilterItem> appliedFilters;
    private final Context context;
    private final ProgressDialog progressDialog;
    private final String APPLIED_FILTERS_GROUP_NAME;

    /**
     * Created on the first getCallback call and reused afterwards.
     */
    private Promise.UICallback<VodFilterResult> callback;

    public VodFilterGroupsAdapter(Context context, PagerPromise<VodFilterResult> pagerPromise, List<VodFilterItem> appliedFilters) {
        this.context = context;
        this.progressDialog = AppUtils.getFiltersProgressDialog(context);
        APPLIED_FILTERS_GROUP_NAME = context.getResources().getString(R.string.applied_filters);
        this.pagerPromise = pagerPromise;
        this.appliedFilters = appliedFilters;
        setHasStableIds(true);
    }

    @Override
    public VodFilterGroupVH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VodFilterGroupVH(LayoutInflater.from(context).inflate(R.layout.vod_filter_group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VodFilterGroupVH holder, int position) {
        holder.presentItem(vodFilterGroups.get(position));
    }

    @Override
    public int getItemCount() {
        return vodFilterGroups.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the group's hashCode, and the stable-id setting in the constructor relies
        // on them to match rows across notifyDataSetChanged calls.
        return vodFilterGroups.get(position).hashCode();
    }

    /**
     * Rebuilds the rows from scratch; an empty applied list adds no group, so two result groups
     * and no applied filters give a count of 2, and one applied filter gives 3.
     */
    private void replaceAll(ArrayList<VodFilterGroup> filterGroups, List<VodFilterItem> appliedFiltersList) {
        vodFilterGroups.clear();
        if (appliedFiltersList.size() > 0) {
            vodFilterGroups.add(new VodFilterGroup(Long.MIN_VALUE, APPLIED_FILTERS_GROUP_NAME, appliedFiltersList));
        }
        vodFilterGroups.addAll(filterGroups);
    }

    /**
     * The dialog is shown only when checkRefresh returns true, and only the callback dismisses it.
     */
    public void reloadFilters() {
        if (pagerPromise.checkRefresh()) {
            progressDialog.show();
        }
    }

    /**
     * The first call fixes the Fragile used; later calls return the same callback and ignore their
     * argument.
     */
    public Promise.Callback<VodFilterResult> getCallback(Promise.Fragile fragile) {
        if (callback == null) {
            callback = new Promise.UICallback<VodFilterResult>(fragile) {
                @Override
                protected void onArrival(VodFilterResult vodFilterResult) {
                    // Hidden filters and groups are dropped from both the result and the applied
                    // list before the rows are rebuilt.
                    replaceAll(UIUtils.removeHiddenFiltersAndGroups(vodFilterResult.getVodAvailableFilters()), UIUtils.removeHiddenFilters(appliedFilters));
                    notifyDataSetChanged();
                    progressDialog.dismiss();
                }

                @Override
                protected void onError(Exception e) {
                    // On failure the rows are emptied rather than left showing the previous
                    // result, and the dialog is still dismissed.
                    replaceAll(new ArrayList<>(), new ArrayList<>());
                    notifyDataSetChanged();
                    progressDialog.dismiss();
                }
            };
        }
        return callback;
    }

    public void notifyOnParentalLockChanged() {
        reloadFilters();
    }

    @Override
    public void onFilterClicked(VodFilterItem filterItem) {
        // Uses contains and remove, so a click on a filter equal to an applied one removes it; a
        // new filter goes to index 0 and shows first in the applied group.
        if (appliedFilters.contains(filterItem)) {
            appliedFilters.remove(filterItem);
        } else {
            appliedFilters.add(0, filterItem);
        }
        reloadFilters();
    }

    class VodFilterGroupVH extends RecyclerView.ViewHolder {

        private final TextView groupName;
        private final TextView clearAllFilters;
        private final FlowLayout filtersView;

        VodFilterGroupVH(View itemView) {
            super(itemView);
            groupName = itemView.findViewById(R.id.vod_filter_group_name);
            clearAllFilters = itemView.findViewById(R.id.vod_filter_group_clear_all);
            filtersView = itemView.findViewById(R.id.vod_filters_list);
        }

        void presentItem(VodFilterGroup vodFilterGroup) {
            groupName.setText(vodFilterGroup.getName());
            // Long.MIN_VALUE marks the group built in replaceAll; the else branch hides the button
            // again because a recycled holder may have shown the applied group before.
            if (vodFilterGroup.getId() == Long.MIN_VALUE) {
                clearAllFilters.setVisibility(View.VISIBLE);
                clearAllFilters.setOnClickListener(clearAllFiltersClickListener);
            } else {
                clearAllFilters.setVisibility(View.GONE);
            }
            // This adapter is passed as the click listener, so taps on the generated filter views
            // come back through onFilterClicked.
            AppUtils.generateFilterView(filtersView, VodFilterGroupsAdapter.this, vodFilterGroup.getFilters(), vodFilterGroup.getId());
        }

    }

    private final View.OnClickListener clearAllFiltersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the applied list through UIUtils, then refreshes so the rows match the
            // change.
            UIUtils.clearVisibleAppliedFilters(appliedFilters);
            reloadFilters();
        }
    };
}
