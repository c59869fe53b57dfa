/*
 * Manages a stripe row whose items come from a paging promise: bind subscribes a recurring
 * callback to the stripe category's promise and installs the adapter, and each result or error
 * then switches between the list and the no-results text. While the promise is running the list is
 * hidden, and the loading indicator appears only if loading lasts past one second, through the
 * holder posting itself as a Runnable. bind calls unbind first, so the holder listens to one
 * promise at a time.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters.holders.stripe;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class StripeViewHolder extends RecyclerView.ViewHolder implements Runnable {
    private final static String TAG = StripeViewHolder.class.getSimpleName();

    /**
     * Waiting before showing the indicator keeps quick loads from flashing it.
     */
    private static final long LOADING_INDICATOR_DELAY = TimeUnit.SECONDS.toMillis(1);

    private final Promise.Holder hopes;
    public final RecyclerView recyclerView;
    final TextView errorTextView;
    private final View loading;
    private Promise<List<CommonInfo>> visibilityPromise;
    /**
     * Built once in the constructor so unbind can pass the same instance to unsubscribe.
     */
    private final Promise.Callback<List<CommonInfo>> visibilityCallback;
    final Context context;

    /**
     * The stripe currently bound; null until the first bind.
     */
    Stripe stripe;

    public StripeViewHolder(View itemView, int type, String noResults, Promise.Holder hopes) {
        super(itemView);

        this.hopes = hopes;
        context = itemView.getContext();

        FrameLayout container = itemView.findViewById(R.id.stripe_container);

        recyclerView = itemView.findViewById(R.id.stripe_recycler_view);

        errorTextView = itemView.findViewById(R.id.stripe_no_results);
        errorTextView.setText(noResults);

        loading = itemView.findViewById(R.id.stripe_loading_indicator);

        visibilityCallback = makeCallback();

        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = AppUtils.getStripeHeight(context, type);
        container.setLayoutParams(params);
    }

    public void bind(final Stripe stripe, RecyclerAdapter<CommonInfo> recyclerAdapter, int position) {
        // Drops the previous subscription and any pending indicator before subscribing to the new
        // stripe's promise.
        unbind();
        ItvParentObject category = stripe.category;
        this.stripe = stripe;
        subscribe(category.getPagingPromise());
        // Tags, adapter and margin are reset only when a different adapter arrives, so rebinding
        // with the same adapter leaves the list alone. Superhero stripes after position 0 get the
        // see-all top margin, and all others get 0.
        if (recyclerView.getAdapter() != recyclerAdapter) {
            recyclerView.setTag(R.id.vod_subcategory, category);
            recyclerView.setTag(R.id.index, position);
            recyclerView.setAdapter(recyclerAdapter);
            int topMargin = stripe.style.isSuperhero() && position > 0 ? (int) recyclerView.getResources().getDimension(R.dimen.stripe_see_all_margin_top) : 0;
            ((FrameLayout.LayoutParams) recyclerView.getLayoutParams()).setMargins(0, topMargin, 0, 0);
        }
    }

    public void unbind() {
        if (visibilityPromise != null) {
            visibilityPromise.unsubscribe(visibilityCallback);
            visibilityPromise = null;
        }
        stopLoading();
    }

    private void subscribe(PagerPromise<List<CommonInfo>> category) {
        visibilityPromise = category;

        category.subscribeRecurring(visibilityCallback);

        // While the promise runs, the indicator, error text and list are all hidden; run shows the
        // indicator after the delay if loading is still going on.
        if (category.isRunning()) {
            loading.setVisibility(RecyclerView.GONE);
            errorTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.INVISIBLE);

            loading.postDelayed(this, LOADING_INDICATOR_DELAY);
        }
    }

    private void stopLoading() {
        // Removing the posted runnable keeps a pending delayed show from appearing after data has
        // arrived.
        loading.removeCallbacks(this);
        loading.setVisibility(View.GONE);
    }

    private Promise.Callback<List<CommonInfo>> makeCallback() {
        return new Promise.UICallback<List<CommonInfo>>(hopes.getFragile()) {

            @Override
            protected void onArrival(List<CommonInfo> data) {
                updateVisibility(data);
            }

            @Override
            protected void onError(Exception e) {
                // An error is shown the same way as an empty result: the no-results text.
                updateVisibility(Collections.emptyList());
            }

            private void updateVisibility(List<CommonInfo> data) {
                StripeViewHolder.this.updateVisibility(data);
            }
        };
    }

    /**
     * Empty data hides the list but keeps its space (INVISIBLE) and shows the no-results text; any
     * data does the reverse.
     */
    void updateVisibility(List<CommonInfo> data) {
        stopLoading();
        if (data.isEmpty()) {
            recyclerView.setVisibility(View.INVISIBLE);
            errorTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            errorTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void run() {
        // Checks again because the promise may have finished, or been dropped by unbind, during
        // the delay.
        if (visibilityPromise != null && visibilityPromise.isRunning()) {
            loading.setVisibility(RecyclerView.VISIBLE);
        }
    }
}
