/*
 * Shows a stripe that snaps to one item at a time, with dots for the current page and optional
 * automatic rotation. Rotation is driven by one shared Handler that keeps weak references to
 * registered holders and posts a delayed message per holder; each message scrolls that holder one
 * item forward and schedules the next. Any touch other than a lift or cancel unregisters the
 * holder, and lifting or cancelling registers it again, so rotation pauses during a drag. For
 * wrapping stripes, the first presentation jumps near the middle of the adapter's virtual range.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters.holders.stripe;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.SuperheroItemAdapter;
import com.vallenex.android.itvfusion.devices.shared.views.RecyclerDotsView;
import com.vallenex.android.utils.async.Promise;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SuperheroStripeViewHolder extends StripeViewHolder implements RecyclerView.OnItemTouchListener, RecyclerAdapter.OnDataPresentedListener {
    private final static String TAG = SuperheroStripeViewHolder.class.getSimpleName();

    private final RecyclerDotsView dotsView;
    /**
     * A single handler for all instances; pause, resume and clear are public so that callers
     * outside the holder can control every stripe at once.
     */
    public static final AutoAdvanceHandler AUTO_ADVANCE_HANDLER = new AutoAdvanceHandler();

    public static class AutoAdvanceHandler extends Handler {
        static final int AUTO_ADVANCE = 0;
        /**
         * Weak references let a holder that was never removed be collected; cleared references are
         * pruned while messages are handled and on resume.
         */
        private final Set<WeakReference<SuperheroStripeViewHolder>> holders = new HashSet<>();

        @Override
        public void handleMessage(Message msg) {
            Object receiver = msg.obj;
            // Messages whose obj is not a holder are ignored, and a holder advances only while it
            // is still registered.
            if (receiver instanceof SuperheroStripeViewHolder) {
                SuperheroStripeViewHolder target = (SuperheroStripeViewHolder) receiver;
                Iterator<WeakReference<SuperheroStripeViewHolder>> iterator = holders.iterator();
                while (iterator.hasNext()) {
                    SuperheroStripeViewHolder holder = iterator.next().get();
                    if (holder == null)
                        iterator.remove();
                    else if (holder == target)
                        advance(holder);
                }
            }
        }

        private void advance(SuperheroStripeViewHolder holder) {
            final RecyclerView recyclerView = holder.recyclerView;
            boolean shown = recyclerView.isShown();
            if (shown) {
                // The first tick after a stripe comes back on screen only records that it is
                // visible, so it waits a full interval before moving.
                if (holder.wasShown) {
                    logStripe("Scroll ", holder);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    // With 5 items and item 4 first visible, next is 5, which is >= 5, so it
                    // returns without rescheduling, and rotation stops at the last item until the
                    // holder is registered again.
                    int next = firstVisible + 1;
                    int itemCount = recyclerView.getAdapter().getItemCount();
                    if (next >= itemCount)
                        return;
                    recyclerView.smoothScrollToPosition(next);
                } else {
                    logStripe("Scroll skipped for visible stripe ", holder);
                }
            } else {
                logStripe("Scroll skipped for hidden stripe ", holder);
            }
            // Hidden stripes keep being rescheduled so they pick up again once shown.
            holder.wasShown = shown;
            scheduleAutoAdvance(holder);
        }

        private void stopAutoAdvance(SuperheroStripeViewHolder holder) {
            logStripe("Stop auto advance for ", holder);
            removeMessages(AUTO_ADVANCE, holder);
        }

        private void scheduleAutoAdvance(SuperheroStripeViewHolder holder) {
            // Clearing this holder's pending message first leaves it with at most one pending
            // advance after each call.
            stopAutoAdvance(holder);
            int interval = 0;
            if (holder.stripe != null) {
                // rotationFrequency is in seconds, so 5 gives 5000 ms; zero, a negative value or
                // no bound stripe schedules nothing.
                interval = (int) TimeUnit.SECONDS.toMillis(holder.stripe.style.rotationFrequency);
            }
            if (interval > 0) {
                logStripe("Start auto advance for ", holder);
                Message message = obtainMessage(AUTO_ADVANCE);
                message.obj = holder;
                sendMessageDelayed(message, interval);
            }
        }

        void add(SuperheroStripeViewHolder holder) {
            // Marking the holder as shown makes the first tick after registering scroll right away
            // if it is visible.
            holder.wasShown = true;
            holders.add(new WeakReference<>(holder));
            scheduleAutoAdvance(holder);
        }

        void remove(SuperheroStripeViewHolder holder) {
            Iterator<WeakReference<SuperheroStripeViewHolder>> iterator = holders.iterator();
            while (iterator.hasNext()) {
                SuperheroStripeViewHolder item = iterator.next().get();
                if (item == holder) {
                    iterator.remove();
                    break;
                }
            }
            stopAutoAdvance(holder);
        }

        public void pause() {
            // Drops every pending advance but keeps the registrations, so resume can restart them.
            removeMessages(AUTO_ADVANCE);
        }

        public void resume() {
            Iterator<WeakReference<SuperheroStripeViewHolder>> iterator = holders.iterator();
            while (iterator.hasNext()) {
                SuperheroStripeViewHolder holder = iterator.next().get();
                if (holder == null)
                    iterator.remove();
                else
                    scheduleAutoAdvance(holder);
            }
        }

        public void clear() {
            pause();
            holders.clear();
        }
    }

    private boolean wasShown;

    public SuperheroStripeViewHolder(View itemView, int type, String noResults, Promise.Holder hopes) {
        super(itemView, type, noResults, hopes);

        dotsView = itemView.findViewById(R.id.stripe_dots_view);

        // With the padding removed and clipping off, the snap helper makes each fling settle on a
        // single item.
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setClipToPadding(false);

        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void bind(Stripe stripe, RecyclerAdapter<CommonInfo> adapter, int position) {
        super.bind(stripe, adapter, position);
        dotsView.attachToRecyclerView(recyclerView);
        adapter.setOnDataPresentedListener(this);
        // The touch listener and registration are added only when auto-advance is on; unbind
        // removes both either way.
        if (stripe.style.autoAdvance) {
            recyclerView.addOnItemTouchListener(this);
            AUTO_ADVANCE_HANDLER.add(this);
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onDataPresented(ItvParentObject parent, int requestedPosition, int presentedPosition) {
        if (stripe.style.wrap && requestedPosition == 0) {
            int realCount = getAdapter().getRealCount();
            if (realCount > 1) {
                // Start from the middle of the virtual range, aligned to the page size
                int magicIndex = Integer.MAX_VALUE / 2;
                // Steps down to a multiple of min(9, realCount). Integer.MAX_VALUE / 2 is
                // 1073741823, which is already a multiple of 3 and 9; with 2 items it becomes
                // 1073741822, and with 4 items 1073741820.
                int preload = Math.min(9, realCount);
                while (magicIndex % preload != 0)
                    magicIndex--;
                int target = magicIndex;
                // Posting runs the jump later from the view's message queue instead of inside this
                // callback.
                recyclerView.post(() -> recyclerView.scrollToPosition(target));
            }
        }
    }

    @Override
    public void unbind() {
        super.unbind();
        recyclerView.removeOnItemTouchListener(this);
        SuperheroItemAdapter adapter = getAdapter();
        // The adapter can be null if none was set on the list.
        if (adapter != null)
            adapter.setOnDataPresentedListener(null);
        AUTO_ADVANCE_HANDLER.remove(this);
    }

    private SuperheroItemAdapter getAdapter() {
        return (SuperheroItemAdapter) recyclerView.getAdapter();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returning false never consumes the touch, so scrolling works as usual; down and move
        // events stop rotation, and up or cancel restarts it with a full interval.
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
            AUTO_ADVANCE_HANDLER.add(this);
        else
            AUTO_ADVANCE_HANDLER.remove(this);
        return false;
    }

    /**
     * The body is empty, so every logStripe call above has no effect.
     */
    static void logStripe(String message, StripeViewHolder holder) {
    }
}
