/*
 * Shows a vertical list of stripes in a RecyclerView, fed by the fragment's PagerPromise of
 * stripes, with an adapter that is built once and kept when the view is recreated. As each
 * stripe's data is presented, the fragment subscribes to that category's paging promise. After
 * every arrival or error it posts a per-category RefreshRunnable on the root view, so the category
 * is checked again when its refresh interval runs out. Pending refreshes are cancelled on pause
 * and when full-screen playback starts; refresh() brings them back. Scroll states of the stripes'
 * layout managers are carried between instances through the saved-state bundle.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.configurables.GroupPager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeButton;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.StripeAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.holders.stripe.SuperheroStripeViewHolder;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.itvfusion.devices.shared.views.FragmentLayout;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Base shared fragment for showing stripe content.
 */
public class StripeFragment extends SharedFragment<PagerPromise<List<Stripe>>> {

    private static final String TAG = "StripeFragment";

    /**
     * saveState writes under this key and onCreateView reads it, so changing the key drops any
     * states saved by an earlier instance.
     */
    private static final String STRIPE_LAYOUT_MANAGERS_STATES_KEY = "stripe_adapters_positions_key";

    /**
     * Extra delay added to an auto refresh when the previous response time is known; see
     * scheduleAutoRefresh.
     */
    private static final long ONE_SECOND = TimeUnit.SECONDS.toMillis(1);

    protected ItvFragmentType fragmentType;

    protected StripeAdapter adapter;

    /**
     * Set only by newInstance and returned by isRootFragment.
     */
    private boolean isRootFragment;

    /**
     * Holds one RefreshRunnable per category, created on demand by getRunnable and kept for the
     * fragment's life, so cancelLoadCategories can remove every runnable that may be posted.
     */
    private final List<RefreshRunnable> refreshSchedule = new ArrayList<>();

    /**
     * Per-stripe layout manager states keyed by int. They are given to the adapter when it is
     * created and written to the saved-state bundle in saveState.
     */
    private SparseArray<Parcelable> stripeLayoutManagerStateList = new SparseArray<>();

    /**
     * The fragment's parent object is a promise wrapping loadingList. The type and the root flag
     * are set on fields after the instance is created.
     */
    public static StripeFragment newInstance(ItvFragmentType fragmentType, List<Stripe> loadingList, boolean isRoot){
        StripeFragment fragment = SharedFragment.newInstance(StripeFragment.class, GroupPager.makePromise(loadingList));
        fragment.fragmentType = fragmentType;
        fragment.isRootFragment = isRoot;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        FragmentLayout fLayout = (FragmentLayout) inflater.inflate(R.layout.vod, viewGroup, false);
        fLayout.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.common_background));

        // Restored before presentView, so the field already holds the states before any adapter is
        // created.
        Bundle state = getSavedState();
        if(state.containsKey(STRIPE_LAYOUT_MANAGERS_STATES_KEY)) {
            stripeLayoutManagerStateList = state.getSparseParcelableArray(STRIPE_LAYOUT_MANAGERS_STATES_KEY);
        }

        presentView(fLayout);

        return fLayout;
    }

    @Override
    protected View getContentView(ViewGroup container) {
        // When not ready, an empty placeholder is returned. A later refresh finds no
        // vod_expanded_galleries in it and calls presentView again.
        if (!isReadyForEntrance()) {
            return new View(getActivity());
        }

        View view = LayoutInflater.from(getContext()).inflate(R.layout.vod_storefront, container, false);

        final RecyclerView recyclerGalleries = (RecyclerView) view.findViewById(R.id.vod_expanded_galleries);
        // Only the recordings fragment fills the quota section of the storefront layout.
        if (fragmentType.equals(ItvFragmentType.RECORDINGS)) {
            DetailsInfoUtils.initQuota((ConstraintLayout) view.findViewById(R.id.details_info_quota_section), recordingsDataManager, this, false);
        }

        setUpAdapter(recyclerGalleries);
        return view;
    }

    @Override
    protected View getTitleView(ViewGroup viewGroup) {
        return null;
    }

    protected String getTitle() {
        return null;
    }

    @Override
    public void refresh() {
        // These steps run only while a view exists; the recordings cache is invalidated even
        // without one.
        View thisView = getView();
        if (thisView != null) {
            StripeAdapter theAdapter = adapter;
            if (theAdapter != null) {
                theAdapter.refresh();
            }
            RecyclerView recyclerGalleries = (RecyclerView) thisView.findViewById(R.id.vod_expanded_galleries);
            // A missing recycler means the placeholder is showing, so the view is presented again.
            // Otherwise, if the adapter field is empty, it is taken back from the recycler.
            if (recyclerGalleries == null) {
                presentView(getView());
            }
            else if(adapter == null){
                adapter = (StripeAdapter)recyclerGalleries.getAdapter();
            }
        }

        if (fragmentType == ItvFragmentType.RECORDINGS) {
            invalidateRecordingCache();
        }
    }

    private void invalidateRecordingCache() {
        ItvSession.getInstance().getRecordings_v3().invalidateCache();
    }

    private void subscribe(final ItvParentObject category) {
        // Listens to every delivery of the category's paging promise. Success and error both end
        // in finished, so an auto refresh is scheduled even after a failed load.
        hope(category.getPagingPromise()).subscribeRecurring(new Promise.UICallback<List<CommonInfo>>(this){
            @Override
            protected void onArrival(List<CommonInfo> result) {
                finished(result);
            }

            @Override
            protected void onError(Exception e) {
                finished(new ArrayList<CommonInfo>());
            }

            private void finished(List<CommonInfo> result) {
                scheduleAutoRefresh(category);
                setTitleViewTitle();
            }
        });
    }

    /**
     * Hook for subclasses, called after each delivery for a presented category; it does nothing
     * here.
     */
    void setTitleViewTitle() {
        //needs override
    }

    /**
     * Subclasses return false to get an empty placeholder instead of the stripe list.
     */
    protected boolean isReadyForEntrance() {
        return true;
    }

    @Override public ItvFragmentType getType() {
        return fragmentType;
    }

    private void setUpAdapter(final RecyclerView recyclerGalleries) {
        // The adapter is created only once and reused when the view is recreated. In that case the
        // stripe promise is asked to check for a refresh on the recycler's next message-loop pass.
        if (adapter == null) {
            adapter = new StripeAdapter(getStripes(), getContext(), hopes, fragmentType, onAssetItemClickListener, getNoResultsMsg(), stripeLayoutManagerStateList, getManagers());
            adapter.setOnSeeAllClickListener(seeAllClickListener);
            adapter.setOnDataPresentedListener(onDataPresentedListener);
        }
        else {
            // The method reference binds to the promise that getStripes() returns now, not when
            // the posted task runs.
            recyclerGalleries.post(getStripes()::checkRefresh);
        }

        // A recreated recycler starts with no adapter, so the kept adapter is attached again; an
        // adapter already set is not replaced.
        if(recyclerGalleries.getAdapter() == null){
            recyclerGalleries.setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // AUTO_ADVANCE_HANDLER is a static field shared by every SuperheroStripeViewHolder. It
        // follows this fragment's resume and pause and is cleared when the view is destroyed.
        SuperheroStripeViewHolder.AUTO_ADVANCE_HANDLER.resume();
    }

    @Override
    public void onPause() {
        SuperheroStripeViewHolder.AUTO_ADVANCE_HANDLER.pause();
        // Pending category refreshes are posted on the view, so they are removed here while the
        // view still exists.
        cancelLoadCategories();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        SuperheroStripeViewHolder.AUTO_ADVANCE_HANDLER.clear();
        super.onDestroyView();
    }

    protected void forceRefresh() {
        // Drops the cached stripe result fully and empties the adapter, so old items are not shown
        // while refresh loads them again.
        forgetResult();
        final StripeAdapter x = adapter;
        if (x != null) {
            x.clearAdapterList();
            x.notifyDataSetChanged();
        }
        refresh();
    }
    @Override
    public void notifyParentalLockChanged() {
        // A parental lock change alters what may be shown, so cached stripes are discarded instead
        // of reused.
        forceRefresh();
    }

    @Override
    public void onFullScreenPlaybackStarted() {
        super.onFullScreenPlaybackStarted();
        // No auto refresh runs during full-screen playback, and scheduleAutoRefresh also refuses
        // to post while isFullScreenPlayback is set. When playback stops, refresh loads again.
        cancelLoadCategories();
    }

    @Override
    public void onFullScreenPlaybackStopped() {
        super.onFullScreenPlaybackStopped();
        refresh();
    }

    /**
     * @return the container for our stripes
     */
    protected PagerPromise<List<Stripe>> getStripes() {
        return getParentObject();
    }

    /**
     * Removes the cached data of the promise that is used to load this fragment's contents.
     */
    private void forgetResult() {
        if (getStripes() != null) {
            getStripes().forgetResult(Promise.Amnesia.FULL);
        }
    }

    void scheduleAutoRefresh(final ItvParentObject category) {
        // An interval of -1 means the category has no auto refresh. With a response timestamp, the
        // delay is the time left in the interval plus one second; without one, it is the whole
        // interval. Example: interval 60000 ms and response 45000 ms ago gives realInterval 15000
        // and delay 16000. A response 90000 ms ago clamps realInterval to 0, giving delay 1000.
        final long interval = category.getRefreshIntervalMillis();
        if(interval != -1){
            final View view = getView();
            final boolean canRefresh = !isFullScreenPlayback && view != null;
            if(canRefresh){
                long delay = interval;
                long timeStamp = category.getPagingPromise().getResponseTimestamp();
                if(timeStamp > 0){
                    delay = ONE_SECOND;
                    final long realInterval = Math.max(0, (timeStamp + interval) - System.currentTimeMillis());
                    delay += realInterval;
                }
                final RefreshRunnable refreshRunnable = getRunnable(category);
                // Removing first keeps at most one pending post of this category's runnable on
                // this view, so repeated deliveries restart the timer instead of stacking.
                view.removeCallbacks(refreshRunnable);
                view.postDelayed(refreshRunnable, delay);
            }
        }
    }

    /**
     * Cancels all pending level down refresh calls.
     */
    private void cancelLoadCategories() {
        // Without a view there is nothing posted on it to remove.
        final View view = getView();
        if(view == null) {
            return;
        }

        ItvLog.d(TAG, "cancelLoadCategories()");
        for(RefreshRunnable r : refreshSchedule) {
            view.removeCallbacks(r);
        }
    }

    /**
     * Looks up an existing scheduled reload for the given category will return it if it exists.
     * If none exists, it will create a new one, record it in the list, and return that instead.
     * @param category - the category that needs reloading
     * @return the runnable that will do the reload
     */
    private RefreshRunnable getRunnable(ItvParentObject category) {
        for(RefreshRunnable r : refreshSchedule) {
            // Compared by identity, so two distinct category objects always get separate
            // runnables, even if they are equal.
            if(r.subCategory == category) {
                return r;
            }
        }
        final RefreshRunnable r = new RefreshRunnable(category);
        refreshSchedule.add(r);
        return r;
    }

    /**
     * Refreshing is driven by Handler based timers like this.
     */
    private static class RefreshRunnable implements Runnable {

        final ItvParentObject subCategory;

        RefreshRunnable(ItvParentObject category) {
            subCategory = category;
        }

        @Override
        public void run() {
            // Runs on the main thread through the view's postDelayed; deciding whether to reload
            // is left to the category's paging promise.
            subCategory.getPagingPromise().checkRefresh();
        }
    }

    @Override
    public boolean isRootFragment(){
        return isRootFragment;
    }

    @Override
    protected void saveState(Bundle into) {
        super.saveState(into);

        // The adapter records the stripes' layout manager states from the current recycler before
        // the array goes into the bundle. Without a view or adapter, the states already held are
        // saved as they are.
        if(getView() != null) {
            final RecyclerView galleries = (RecyclerView) getView().findViewById(R.id.vod_expanded_galleries);
            if (adapter != null) {
                adapter.saveLayoutManagersStates(galleries);
            }
        }

        into.putSparseParcelableArray(STRIPE_LAYOUT_MANAGERS_STATES_KEY, stripeLayoutManagerStateList);
    }

    /**
     * Called as stripe data is shown. It subscribes to that category so it gets auto refresh, and
     * reports the first visible position to the parent stripe promise.
     */
    private RecyclerAdapter.OnDataPresentedListener onDataPresentedListener = (ch, first, count) -> {
        subscribe(ch);
        getParentObject().itemHit(first);
    };

    /**
     * Subclasses override this to change the message the adapter shows for empty content.
     */
    protected int getNoResultsMsg() {
        return R.string.stripe_message_no_content;
    }

    /**
     * Carries out the stripe button's target. If the fragment is detached it has no main activity,
     * and the click is dropped.
     */
    private StripeAdapter.OnSeeAllClickListener seeAllClickListener = stripe -> {
        try {
            // Target types other than NAVIGATE_TO_GRID_OF_POSTERS, NAVIGATE_TO_PAGE and NAVIGATE_TO_EPG
            // do nothing.
            switch (stripe.button.targetType) {
                case StripeButton.NAVIGATE_TO_GRID_OF_POSTERS:
                    getMainActivity().onAssetClick(stripe.category, null, stripe);
                    break;
                case StripeButton.NAVIGATE_TO_EPG:
                    getMainActivity().getDrawerController().selectItemByContentType(Stripe.ContentType.EPG);
                    break;
                case StripeButton.NAVIGATE_TO_PAGE:
                    getMainActivity().goToPage(stripe.button.targetPageId, stripe);
                    break;
            }
        } catch (FragmentDetachedException ignored) {}
    };

    private final AdapterView.OnItemClickListener onAssetItemClickListener = (parent, view, position, id) -> {
        // Item views carry their CommonInfo as the default tag and their Stripe under
        // R.id.stripe_tag.
        final CommonInfo info = (CommonInfo) view.getTag();
        final Stripe stripe = (Stripe) view.getTag(R.id.stripe_tag);
        // Marks the clicked view activated as feedback; it is cleared 200 ms after the click is
        // handed to the main activity.
        view.setActivated(true);

        try {
            getMainActivity().onAssetClick(info, view, stripe);
        }
        catch(FragmentDetachedException e){
            return;
        }

        //Revert the activated state after a short delay.
        view.postDelayed(() -> view.setActivated(false), 200);

    };
}
