/*
 * Feeds a vertical list of stripes, where each row hosts its own horizontal item adapter, from a
 * paging promise of stripe lists. The constructor builds a UI callback and subscribes it. Each
 * delivered list goes through setStripes, which drops the cached sub-adapters and scroll states,
 * swaps the list, recomputes the loading flag and dispatches a DiffUtil update. Below the stripes,
 * one extra row shows a loading indicator or a no-results message. Binding creates sub-adapters
 * lazily per position, restores saved scroll state and reports each row to mDataListener, which
 * must be set before the first bind.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.holders.stripe.RegularStripeViewHolder;
import com.vallenex.android.itvfusion.devices.shared.adapters.holders.stripe.StripeViewHolder;
import com.vallenex.android.itvfusion.devices.shared.adapters.holders.stripe.SuperheroStripeViewHolder;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StripeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "StripeAdapter";
    private final Context context;
    /**
     * Sub-adapters cached by adapter position, so a rebound row keeps its adapter; setStripes and
     * clearAdapterList empty it.
     */
    private final SparseArray<RecyclerAdapter<CommonInfo>> stripeAdapterList = new SparseArray<>();
    private final Promise.Holder hopes;

    private final String noResultsString;
    /**
     * The caller's array is kept by reference, so the clears done here also empty the caller's
     * copy of the saved scroll states.
     */
    private final SparseArray<Parcelable> stripeParcelableList;
    private ManagerHolder managers;

    private List<Stripe> stripes = Collections.emptyList();

    private PagerPromise<List<Stripe>> stripesPromise;

    /**
     * Starts true so the first item count includes one loading row before any stripes arrive.
     */
    private boolean isLoading = true;

    private RecyclerAdapter.OnDataPresentedListener mDataListener;
    private OnSeeAllClickListener mSeeAllClickListener;
    private ItvFragmentType fragmentType;

    /**
     * Given to non-app-library item adapters; it passes the selected in-window position to that
     * adapter's own paging promise through itemHit.
     */
    private RecyclerAdapter.OnDataPresentedListener onDataPresentedListener =
            (ras, inWidowSelectedPosition, totalItems) -> ras.getPagingPromise().itemHit(inWidowSelectedPosition);

    private final Promise.Callback<List<Stripe>> mStripesCallback;

    private AdapterView.OnItemClickListener onAssetItemClickListener;



    public StripeAdapter(PagerPromise<List<Stripe>> promise,
                         Context c,
                         Promise.Holder hopes,
                         ItvFragmentType type,
                         AdapterView.OnItemClickListener onItemClickListener,
                         int noResultsResId,
                         SparseArray<Parcelable> mStripeParcelableList,
                         ManagerHolder managers) {
        context = c;
        this.hopes = hopes;
        this.onAssetItemClickListener = onItemClickListener;
        noResultsString = context.getString(noResultsResId);
        stripeParcelableList = mStripeParcelableList;
        this.managers = managers;
        fragmentType = type;
        // Every delivered list replaces the stripes wholesale; errors are only logged, so the
        // current rows stay as they are.
        mStripesCallback = new Promise.UICallback<List<Stripe>>(hopes.getFragile()) {
            @Override
            protected void onArrival(List<Stripe> result) {
                setStripes(result);
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.d(TAG, "error getting stripes", error);
            }
        };

        // Ids come from getItemId: a stripe's hashCode, or a resource id for the trailing
        // placeholder row.
        setHasStableIds(true);

        // Must run after mStripesCallback is assigned, because subscribing registers that
        // callback.
        subscribeStripes(promise);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Placeholder rows use their resource id as view type; stripe rows use the style's stripe
        // mask.
        switch (viewType) {
            case R.id.loading_indicator:
                return new DummyViewHolder(inflateLayoutResource(parent, R.layout.pulse_indicator));
            case R.id.stripe_no_results:
                final TextView textView = (TextView) inflateLayoutResource(parent, R.layout.comm_error);
                // The recordings fragment gets its own empty-content message; every other fragment
                // type shares one.
                textView.setText(fragmentType.equals(ItvFragmentType.RECORDINGS) ?
                        R.string.stripe_message_no_content_recordings :
                        R.string.stripe_message_no_content);
                return new DummyViewHolder(textView);
            default: {
                // The same mask chooses the holder layout, so superhero and regular stripes never
                // share a recycled holder.
                if (StripeStyle.isSuperhero(viewType)) {
                    return new SuperheroStripeViewHolder(inflateLayoutResource(parent,R.layout.superhero_stripe), viewType, noResultsString, hopes);
                }else {
                    return new RegularStripeViewHolder(inflateLayoutResource(parent, R.layout.vod_storefront_single_view), viewType, noResultsString, hopes, mSeeAllClickListener,false);
                }
            }
        }
    }

    public void subscribeStripes(PagerPromise<List<Stripe>> promise) {
        // Passing the current promise again does nothing. The old callback is unsubscribed first
        // so the old promise can no longer deliver into this adapter.
        if (stripesPromise != promise) {
            // Unsubscribe the old one
            if (stripesPromise != null) {
                stripesPromise.unsubscribe(mStripesCallback);
            }

            // Assigned before setStripes, because setStripes reads stripesPromise to recompute the
            // loading flag.
            stripesPromise = promise;

            setStripes(Collections.emptyList());

            stripesPromise.subscribeRecurring(mStripesCallback);
        }
    }

    private View inflateLayoutResource(ViewGroup parent, int resId) {
        return LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
    }

    @Override
    public int getItemViewType(int position) {
        final int id = (int) getItemId(position);
        // For example, with 2 stripes while loading, position 2 has id loading_indicator and that
        // id is also returned as its view type.
        return (id == R.id.loading_indicator || id == R.id.stripe_no_results) ? id : stripes.get(position).style.getStripeMask();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Positions past the stripes are the placeholder row, whose DummyViewHolder has nothing to
        // bind.
        if (position >= stripes.size()) {
            return;
        }

        final Stripe stripe = stripes.get(position);
        final ItvParentObject root = stripe.category;

        final StripeViewHolder holder = (StripeViewHolder)viewHolder;

        RecyclerAdapter<CommonInfo> subAdapter = stripeAdapterList.get(position);

        // A cached StripeItemAdapter is subscribed again when its row comes back, while other
        // cached kinds are reused as they are.
        if (subAdapter == null) {
            subAdapter = makeAdapter(stripe);
            stripeAdapterList.put(position, subAdapter);
        } else if (subAdapter instanceof StripeItemAdapter) {
            ((StripeItemAdapter)subAdapter).subscribe();
        }

        // Scroll state is restored before bind, so the row reopens at its saved horizontal offset.
        Parcelable state = stripeParcelableList.get(position, null);
        if (state != null) {
            holder.recyclerView.getLayoutManager().onRestoreInstanceState(state);
        }
        holder.bind(stripe, subAdapter, position);
        // Called without a null check, so setOnDataPresentedListener must be called before any row
        // is bound.
        mDataListener.onDataPresented(root, position, stripes.size());
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof StripeViewHolder) {
            StripeViewHolder h = (StripeViewHolder) holder;
            // State is saved under the holder's current adapter position before unbind detaches
            // the row.
            saveLayoutManagerState(h.recyclerView, h.getAdapterPosition());
            h.unbind();
        }

        super.onViewRecycled(holder);
    }

    private RecyclerAdapter<CommonInfo> makeAdapter(Stripe stripe) {
        final ItvParentObject root = stripe.category;

        RecyclerAdapter<CommonInfo> adapter;
        final ArrayList<CommonInfo> list = new ArrayList<>();

        // App library roots get an adapter without stable ids and without the paging listener. All
        // other roots report presented positions to their paging promise.
        if (root instanceof AppLibraryItem.AppLibraryRoot) {
            adapter = new AppLibraryAdapter(context, hopes, stripe, list, managers);
            adapter.setHasStableIds(false);
        } else {
            if (stripe.style.isSuperhero()){
                adapter = new SuperheroItemAdapter(context, hopes, stripe, list, managers);
            } else {
                adapter = new StripeItemAdapter(context, hopes, stripe, list, managers);
            }
            adapter.setOnDataPresentedListener(onDataPresentedListener);
        }

        adapter.setRootObject(root);
        adapter.setOnItemClickListener(onAssetItemClickListener);
        return adapter;
    }

    private void saveLayoutManagerState(RecyclerView recyclerView, int position) {
        stripeParcelableList.put(position, recyclerView.getLayoutManager().onSaveInstanceState());
    }

    public void saveLayoutManagersStates(@Nullable RecyclerView recyclerView) {
        if (recyclerView == null) return;
        // Expects a LinearLayoutManager and saves state only for the rows that are currently
        // visible, keyed by layout position.
        final LinearLayoutManager mgr = (LinearLayoutManager) recyclerView.getLayoutManager();
        int minVisible = mgr.findFirstVisibleItemPosition();
        int maxVisible = mgr.findLastVisibleItemPosition();

        for (int index = minVisible; index <= maxVisible; index++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(index);
            if (holder instanceof StripeViewHolder) {
                saveLayoutManagerState(((StripeViewHolder) holder).recyclerView, index);
            }
        }
    }

    @Override
    public int getItemCount() {
        return getItemCount(stripes, isLoading);
    }

    /**
     * For 3 stripes it returns 4 while loading and 3 when done; for 0 stripes it returns 1 either
     * way, for the loading or no-results row.
     */
    private static int getItemCount(List<?> stripes, boolean isLoading) {
        int n = stripes.size();
        if (isLoading || (n == 0)) {
            n++;
        }
        return n;
    }

    public void refresh() {
        // Re-report the bound stripes, or hit the first page when none is bound yet.
        int count = stripeAdapterList.size();
        stripesPromise.refresh(Pipeline.Priority.CRITICAL);

        if (count > 0) {
            for (int index = 0, n = count; index < n; index++) {
                // The keys are the adapter positions of the bound stripes, visited in ascending
                // order.
                int position = stripeAdapterList.keyAt(index);
                mDataListener.onDataPresented(stripes.get(position).category, position, stripes.size());
            }
        } else {
            // With no row bound yet, hitting item 0 asks the promise to load from its first page.
            stripesPromise.itemHit(0);
        }
    }

    public final void setOnDataPresentedListener(RecyclerAdapter.OnDataPresentedListener listener) {
        mDataListener = listener;
    }

    public final void setOnSeeAllClickListener(OnSeeAllClickListener listener) {
        mSeeAllClickListener = listener;
    }


    @Override
    public long getItemId(int i) {
        if (i < stripes.size()) {
            return stripes.get(i).hashCode();
        } else if (isLoading) {
            return R.id.loading_indicator;
        } else {
            return R.id.stripe_no_results;
        }
    }


    public interface OnSeeAllClickListener {
        void onSeeAll(Stripe stripe);
    }

    /**
     * Clears both caches without notifying observers; rows already shown keep their current
     * adapters until they are rebound.
     */
    public void clearAdapterList() {
        stripeAdapterList.clear();
        stripeParcelableList.clear();
    }

    public void setStripes(List<Stripe> newList) {
        ItvLog.d(TAG, "setStripes() called with: list = [" + newList + "]");

        // Clearing saved adapter and view states for stripes
        stripeAdapterList.clear();
        stripeParcelableList.clear();

        // The old list and flag are copied before setStripesList overwrites them, so DiffUtil can
        // compare old against new.
        final List<Stripe> oldList = new ArrayList<>(stripes);
        final boolean oldIsLoading = isLoading;
        setStripesList(newList);
        final boolean newIsLoading = isLoading;

        DiffUtil.Callback diffCallback = new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return getItemCount(oldList, oldIsLoading);
            }

            @Override
            public int getNewListSize() {
                return getItemCount(newList, newIsLoading);
            }

            @Override
            public boolean areItemsTheSame(int oldId, int newId) {
                // The placeholder row never matches any item, so going from loading to done shows
                // as a removal plus an insertion.
                if (oldId >= oldList.size() || newId >= newList.size()) {
                    return false;
                }
                final Stripe oldStripe = oldList.get(oldId);
                final Stripe newStripe = newList.get(newId);

                return oldStripe.id.equals(newStripe.id);
            }

            @Override
            public boolean areContentsTheSame(int oldId, int newId) {
                // Equal ids count as equal contents, so a stripe that keeps its id is never
                // rebound through a change event.
                return areItemsTheSame(oldId, newId);
            }
        };

        // Runs on the calling thread; deliveries come through the UI callback, and the
        // constructor's initial call passes an empty list.
        DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this);
    }

    /** REQUIRES: newList != null */
    private void setStripesList(List<Stripe> newList) {
        stripes = new ArrayList<>(newList);
        isLoading = isLoading();
    }

    private boolean isLoading() {
        // An unfinished promise means loading. A finished one counts as loading only while more
        // pages remain and the next page has not failed: a finished promise with the end page
        // reached gives false.
        if (stripesPromise.getStatus() != Promise.Status.FINISHED) {
            return true;
        }else {
            return !stripesPromise.isEndPageReached() && !stripesPromise.isNextPageFailed();
        }
    }
 }
