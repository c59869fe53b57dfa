/*
 * Shows one stripe's content as a grid filtered by VOD filters, loaded through a PagerPromise
 * built lazily for the stripe's category. The filters are kept in appliedFilters. They start as
 * the category's predefined items, are replaced by the server's active filters on each arrival,
 * and are reset to the predefined items on error. The grid reports its first visible position to
 * the pager promise, so later pages load as the user scrolls. A progress dialog is shown while a
 * reload runs and dismissed by the result callback, after which the subclass's onArrive or onError
 * hook is called.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.VodFilteredListAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.interfaces.VodFiltersCloseListener;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.ItemOffsetDecoration;
import com.vallenex.android.itvfusion.devices.shared.views.FragmentLayout;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link SharedFragment} for showing a VOD list with the active filters applied.
 */

public abstract class VodFilteredListSharedFragment extends SharedFragment<Stripe> implements VodFiltersCloseListener {

    public static final String TAG = "VodFilteredListSharedFragment";

    /**
     * Filters sent with filter-stripe requests. The field is final and changed only in place, so
     * the reference given to the filter page factory always points at the current filters.
     */
    protected final ArrayList<VodFilterItem> appliedFilters = new ArrayList<>();
    /**
     * Filters defined by the category itself, or null when it has none. They seed appliedFilters,
     * are restored on error and decide the title in onVodFiltersClose.
     */
    protected List<VodFilterItem> predefinedItems = null;
    /**
     * Created in onCreateView; shown by reloadResources and dismissed on each arrival or error.
     */
    private ProgressDialog progressDialogUpdatingFilters;
    protected ItvParentObject mContentParent;
    /**
     * Set from the last result: true when the server reports any available filter group, and false
     * after an error.
     */
    protected boolean hasAvailableGroups;

    /**
     * Created on first use by getPagerPromise and kept for the fragment's life, so every reload
     * and retry goes through the same promise.
     */
    private PagerPromise<VodFilterResult> pagerPromise;

    private RecyclerView list;
    private TextView messageView;
    private Button retryBtn;
    private VodFilteredListAdapter mContentAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // parentObject is the stripe this fragment was created for; its category is what the grid
        // lists.
        final Stripe stripe = parentObject;
        mContentParent = stripe.category;
        predefinedItems = VodFilterItem.forStripe(mContentParent);

        String actionBarTitle = parentObject.getTitle();

        if (predefinedItems != null) {
            appliedFilters.addAll(predefinedItems);
        }

        setActionBarTitle(actionBarTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        FragmentLayout fLayout = (FragmentLayout) inflater.inflate(R.layout.vod, viewGroup, false);
        fLayout.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.common_background));
        // The fragment controller in the shared vod layout is hidden for this list.
        fLayout.findViewById(R.id.fragment_controller).setVisibility(View.GONE);

        progressDialogUpdatingFilters = AppUtils.getFiltersProgressDialog(getActivity());
        return fLayout;
    }

    @Override
    protected View getContentView(ViewGroup container) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.vod_filters_content, container, false);
        list = (RecyclerView)view.findViewById(R.id.vod_filters_content_recycler_view);
        View errorView = view.findViewById(R.id.filters_error_view);
        // The error container always stays visible; its retry button and message start hidden and
        // are shown by the callback when needed.
        errorView.setVisibility(View.VISIBLE);
        retryBtn = (Button)errorView.findViewById(R.id.vod_filter_retry_btn);
        retryBtn.setVisibility(View.INVISIBLE);

        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry asks the same pager promise to reload, and the recurring subscription from
                // onViewCreated receives the result.
                getPagerPromise().refresh(Pipeline.Priority.MEDIUM);
            }
        });
        messageView = (TextView)view.findViewById(R.id.vod_filter_message_content);
        messageView.setVisibility(View.INVISIBLE);
        initRecyclerViews();

        return view;
    }

    private void initRecyclerViews() {
        mContentAdapter = new VodFilteredListAdapter(getContext(), hopes, parentObject, managers);
        // Span counts come from resource integers, so they can differ by device configuration.
        // HORIZONTAL item style uses the horizontal count; every other style uses the vertical
        // one.
        final int itemCountPerRow = getContext().getResources().getInteger(R.integer.grid_row_vertical_items_count);

        int spanCount;
        // item style HORIZONTAL uses the horizontal item count
        if(parentObject.style.itemStyle == StripeStyle.HORIZONTAL) {
            spanCount = getContext().getResources().getInteger(R.integer.grid_row_horizontal_items_count);
        }
        else{
            spanCount = itemCountPerRow;
        }

        CustomGridLayoutManager manager = new CustomGridLayoutManager(getActivity(), spanCount);
        list.setLayoutManager(manager);
        ItemOffsetDecoration decoration = new ItemOffsetDecoration(getActivity(), R.dimen.vod_item_padding);
        list.addItemDecoration(decoration);

        // Items under an app library root are not given stable ids.
        if (mContentParent instanceof AppLibraryItem.AppLibraryRoot) {
            mContentAdapter.setHasStableIds(false);
        }
        mContentAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long itemId) {
                try {
                    getMainActivity().onAssetClick((CommonInfo) view.getTag(), view, parentObject);
                } catch (FragmentDetachedException ignored) {}
            }
        });
        list.setAdapter(mContentAdapter);
        // Paging is driven from here: each presentation reports its first visible item to the
        // pager promise.
        mContentAdapter.setOnDataPresentedListener(scrollListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume checks whether the list needs reloading.
        reloadResources();
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.VOD;
    }

    @Override
    public void refresh() {
        if (getView() != null) {
            reloadResources();
        }
    }

    protected void reloadResources() {
        // The dialog is shown only when checkRefresh returns true, and the callback dismisses it
        // on arrival or error.
        if(getPagerPromise().checkRefresh()){
            ItvLog.d(TAG, "reloadResources()");
            progressDialogUpdatingFilters.show();
        }
    }

    /**
     * Parental Lock can change the viewability of data in one way or another so when notifyParentalLockChanged are fired we need to refresh data.
     */
    @Override
    public void notifyParentalLockChanged() {
        reloadResources();
    }

    /**
     * Lazily creates the pager promise for the content parent.
     * @return the promise
     */
    protected PagerPromise<VodFilterResult> getPagerPromise() {
        // The factory is chosen by the content parent's type. Filter stripes page using
        // appliedFilters; app library roots and all other categories page without filters. The
        // page size is copied from the stripe's own paging promise, so both load pages of the same
        // size.
        if(pagerPromise == null){
            final ItvSession session = ItvSession.getInstance();
            final PagerPromise.PageFactory factory;
            if(mContentParent instanceof VodStorefrontManager.VodStorefrontFilterStripe){
                factory = new PagerPromise.VodFilterPageFactory(session, mContentParent, appliedFilters);
            }
            else if(mContentParent instanceof AppLibraryItem.AppLibraryRoot){
                factory = new PagerPromise.AppItemGOPPageFactory(session, mContentParent);
            }
            else{
                factory = new PagerPromise.CategoryGOPPageFactory(session, mContentParent);
            }

            pagerPromise = new PagerPromise<>(session, factory);
            pagerPromise.setPageSize(parentObject.getPagingPromise().getPageSize());
        }

        return pagerPromise;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The subscription is recurring, so the callback runs for each result of the promise,
        // including those started by retry, resume and parental lock changes.
        hope(getPagerPromise()).subscribeRecurring(callback);
    }

    private final RecyclerAdapter.OnDataPresentedListener scrollListener = new RecyclerAdapter.OnDataPresentedListener() {
        @Override
        public void onDataPresented(ItvParentObject parentObject, int firstVisibleItem, int visibleItemCount) {
            getPagerPromise().itemHit(firstVisibleItem);
        }
    };

    /**
     * Callback for retrieved data. If data is OK it will hide message and show lists on main thread, or if there is any error it show error message.
     */
    private final Promise.Callback<VodFilterResult> callback = new Promise.UICallback<VodFilterResult>(this) {

        @Override
        protected void onArrival(VodFilterResult result) {
            ItvLog.d(TAG, "onArrival()");
            progressDialogUpdatingFilters.dismiss();
            // The list here is what both the adapter and the empty-state check below use.
            final List<CommonInfo> filteredIntermediateVodList = result.getFilteredVodList();

            //available filters are used to determine if there are any filter group configured
            hasAvailableGroups = result.getVodAvailableFilters().size() > 0;

            // The server's active filters replace the applied ones in place. For a filter stripe,
            // the next page request then uses what the server actually applied.
            final List<VodFilterItem> activeFilterItems = result.getActiveVodFilters();
            appliedFilters.clear();
            appliedFilters.addAll(activeFilterItems);

            retryBtn.setVisibility(View.INVISIBLE);


            //Refresh adapters ( lists )
            if (mContentAdapter != null) {
                // Replaces the whole adapter content with this result instead of appending.
                mContentAdapter.replaceAll(filteredIntermediateVodList);
            }

            // An empty result hides the grid and shows the no-content message; any other result
            // shows the grid and hides the message.
            if (filteredIntermediateVodList.isEmpty()) { //if there are no items show message
                list.setVisibility(View.INVISIBLE);
                messageView.setText(R.string.stripe_message_no_content);
                messageView.setVisibility(View.VISIBLE);
            } else { // hide message and show lists
                list.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.INVISIBLE);
            }
            // Subclass hook, called only after the list and message views match the new result.
            onArrive();
        }

        @Override
        protected void onError(Exception error) {
            ItvLog.d(TAG, "onError()");
            // On error the applied filters are reset to the predefined ones, so a later retry
            // or refresh requests them again.
            hasAvailableGroups = false;
            progressDialogUpdatingFilters.dismiss();
            messageView.setText(R.string.critical_server_error);
            retryBtn.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
            appliedFilters.clear();
            if (predefinedItems != null) {
                appliedFilters.addAll(predefinedItems);
            }
            // The adapter keeps its current items here; the grid is hidden behind the error
            // message instead.
            mContentAdapter.notifyDataSetChanged();
            list.setVisibility(View.INVISIBLE);
            // Subclass hook, called last, after the error message and retry button are visible.
            VodFilteredListSharedFragment.this.onError();
        }
    };

    /**
     * Called on the UI callback after each successful result has updated the list.
     */
    abstract protected void onArrive();

    /**
     * Called on the UI callback after a failed load has shown the error view.
     */
    abstract protected void onError();

    @Override
    protected View getTitleView(ViewGroup viewGroup) {
        return null;
    }

    @Override
    public void onVodFiltersClose() {
        // Without a context or view there is no title to update.
        if(getContext() == null || getView() == null){
            return;
        }

        // The default title stays while every predefined filter is still applied, or when there
        // are none. Example: predefined {A}, applied {A, B} keeps the default title; applied {B}
        // switches to the all-titles string.
        if (predefinedItems == null || appliedFilters.containsAll(predefinedItems)) {
            updateActionbarTitle();
        } else {
            updateActionbarTitle(getString(R.string.filters_all_titles));
        }
    }

    @Override
    public boolean isRootFragment(){
        try {
            // The drawer decides whether this stripe is a root item; a detached fragment counts as
            // not root.
            return getMainActivity().getDrawerController().isRoot(parentObject);
        } catch (FragmentDetachedException ignored) {}
        return false;
    }

    /**
     * Grid layout manager for the filtered list; its only change is switching off predictive item
     * animations, so RecyclerView animates item changes without a predictive pre-layout pass.
     */
    private class CustomGridLayoutManager extends GridLayoutManager {

        /**
         * Creates a vertical GridLayoutManager
         *
         * @param context   Current context, will be used to access resources.
         * @param spanCount The number of columns in the grid
         */
        public CustomGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        public CustomGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * Creates a GridLayoutManager with specified rows/columns. Also configures the orientation and
         * whether or not the layout should be reversed.
         *
         * @param context        Current context, will be used to access resources.
         * @param spanCount      The number of rows or columns in the grid
         * @param orientation    Layout orientation. Should be {@link #HORIZONTAL} or {@link #VERTICAL}.
         * @param reverseLayout  When set to true, layouts from end to start.
         */
        public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }
}
