/*
 * Base adapter for RecyclerView lists of CommonInfo items. Subclasses supply the backing list, the
 * item lookup and the view holder; this class handles inflation, binding, click dispatch, list
 * updates and once-per-position presentation callbacks. onBindViewHolder tags each item view with
 * its object and position, then asks the holder to present it, and onClick later reads that
 * position tag to report clicks. Holders use the adapter's promise holder for image callbacks and
 * cancel their pending image request whenever they load a new one. A divider decoration and the
 * presentation listener interface are nested here too.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class RecyclerAdapter<T extends CommonInfo> extends RecyclerView.Adapter<RecyclerAdapter.RecyclerVH> implements View.OnClickListener {

    private static final String TAG = RecyclerAdapter.class.getSimpleName();

    /**
     * Shared by every adapter instance; only the first constructor call in the process decodes it
     * from the resource and reduces it to its alpha channel.
     */
    private static Bitmap mask;

    private AdapterView.OnItemClickListener mClickListener;
    private OnDataPresentedListener mDataListener;
    private ItvParentObject rootObject;

    /**
     * Highest position already reported to mDataListener; -1 means none, so position 0 is reported
     * the first time it is bound.
     */
    private int lastNotifiedPresentedItem = -1;

    final String mRestricted;
    protected final Promise.Holder hopes;

    protected RecyclerAdapter(final Context context, final Promise.Holder hopes) {
        mRestricted = context.getResources().getString(R.string.restricted);
        this.hopes = hopes;
        // Stable ids come from getItemId, which uses the item's hashCode.
        setHasStableIds(true);

        if (mask == null) {
            Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.alpha_mask2);
            this.mask = mask.extractAlpha();
        }
    }

    @Override
    public RecyclerVH onCreateViewHolder(final ViewGroup parent, int viewType) {
        // viewType is used as a layout resource id, so subclasses must return layout ids from
        // getItemViewType.
        final View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        return createViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerVH holder, final int position) {
        final T obj = getItem(position);

        // Tags are set before presenting, so onClick can read the position even if presentItem
        // throws.
        holder.setTag(obj, position);

        try {
            holder.presentItem(obj);
            // Each position is reported at most once until the counter is reset: binding 0, 1 and
            // 2 reports all three, while binding 1 again after scrolling back reports nothing.
            if (mDataListener != null && position > lastNotifiedPresentedItem) {
                lastNotifiedPresentedItem = position;
                mDataListener.onDataPresented(rootObject, position, getItemCount());
            }
        } catch (final InstantiationException | Resources.NotFoundException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public long getItemId(final int position) {
        return getItem(position).hashCode();
    }

    public final List<T> asList() {
        return Collections.unmodifiableList(getData());
    }

    /**
     * New items go after the existing ones: with 5 items and 3 added, the adapter signals an
     * insertion of 3 starting at position 5.
     */
    public final void addAll(final List<T> newData) {
        final int posStart = getData().size();
        final int range = newData.size();

        getData().addAll(newData);

        notifyItemRangeInserted(posStart, range);
    }

    public void replaceAll(final List<T> newData) {
        replaceAll(newData, false);
    }

    public void replaceAll(@NonNull final List<T> newData, final boolean isItemContentChanged) {
        resetPresentedItemsCounter();
        // A copy is taken because the subclass list is cleared and refilled below, while the diff
        // still needs the old contents.
        final List<T> oldData = new ArrayList<>(getData());

        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldData.size();
            }

            @Override
            public int getNewListSize() {
                return newData.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Items count as the same entry when their content ids are equal.
                return oldData.get(oldItemPosition).getContentId().equals(newData.get(newItemPosition).getContentId());
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                // When isItemContentChanged is true, every matched pair is reported as changed, so
                // all surviving rows are bound again.
                return !isItemContentChanged && areItemsTheSame(oldItemPosition, newItemPosition);
            }
        });

        // The data is swapped before dispatching, so the notifications from the diff match what
        // getItemCount and getItem now return.
        getData().clear();
        getData().addAll(newData);
        diffResult.dispatchUpdatesTo(this);
    }

    public final void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        mClickListener = listener;
    }

    public final void setOnDataPresentedListener(final OnDataPresentedListener listener) {
        mDataListener = listener;
    }

    public final void resetPresentedItemsCounter() {
        lastNotifiedPresentedItem = -1;
    }

    @Override
    public final void onClick(final View view) {
        if (mClickListener != null) {
            // Reads the position that setTag stored during binding; the parent view passed on is
            // null and the id is 0.
            final int position = (Integer) view.getTag(R.id.index);
            mClickListener.onItemClick(null, view, position, 0);
        }
    }

    @Override
    public int getItemCount() {
        return getData().size();
    }

    protected abstract T getItem(int position);

    protected abstract List<T> getData();

    protected abstract RecyclerVH createViewHolder(final View item, final int viewType);

    public void setRootObject(final ItvParentObject rootObject) {
        this.rootObject = rootObject;
    }

    private Bitmap getMask() {
        return mask;
    }


    public abstract class RecyclerVH<U> extends RecyclerView.ViewHolder {
        protected ImagePromise imagePromise;
        protected final ImageView poster;
        protected final Drawable initial;
        protected CommonInfo item;
        /**
         * One callback serves both subscribe paths and is built against the adapter's promise
         * holder. Its error path calls onImage with null, so subclasses can tell a failure from a
         * result.
         */
        protected Promise.UICallback<ImagePromise.Result> imageCallback = new Promise.UICallback<ImagePromise.Result>(hopes.getFragile()) {
            @Override
            protected void onArrival(final ImagePromise.Result result) {
                if (poster != null) {
                    // A poster that was made invisible is shown again once an image arrives; a
                    // drawable takes precedence over a bitmap, and if the result has neither, the
                    // current image stays.
                    if (poster.getVisibility() == View.INVISIBLE)
                        poster.setVisibility(View.VISIBLE);


                    if (result.drawable != null)
                        poster.setImageDrawable(result.drawable);
                    else if (result.bitmap != null)
                        poster.setImageBitmap(result.bitmap);

                }

                onImage(result);
            }

            @Override
            protected void onError(Exception e) {
                onImage(null);
            }
        };

        public RecyclerVH(final View item) {
            this(item, -1);
        }

        public RecyclerVH(final View item, final int posterId) {
            super(item);
            item.setOnClickListener(RecyclerAdapter.this);

            // A posterId of -1 means the layout has no poster, which leaves both poster and
            // initial null.
            poster = posterId == -1 ? null : (ImageView) item.findViewById(posterId);

            // The layout's own drawable is kept so presentImage can restore it while a new image
            // loads.
            initial = poster != null ? poster.getDrawable() : null;
        }

        /**
         * Hook run after each arrival, or with null after an error; subclasses override it for
         * fallbacks such as text labels.
         */
        protected void onImage(final ImagePromise.Result imageResult) {
            // do nothing here
        }

        protected void setTag(final T obj, final int position) {
            itemView.setTag(obj);
            itemView.setTag(R.id.index, position);
        }

        public abstract void presentItem(U obj) throws InstantiationException;

        public void presentImage(final CommonInfo item, final ImageUsage usage) {
            presentImage(item, usage, Collections.<String>emptyList(), Collections.<String>emptyList());
        }

        void presentImage(final CommonInfo item, final ImageUsage usage,
                          final Collection<String> ordinaryLabels, final Collection<String> importantLabels) {

            // Whether posters are cached defaults to whether the item's type is a stack of
            // posters.
            presentImage(item, usage, ordinaryLabels, importantLabels, item.getType().isStackOfPosters());
        }

        void presentImage(final CommonInfo item, final ImageUsage usage,
                          final Collection<String> ordinaryLabels, final Collection<String> importantLabels,
                          final boolean cachePosters) {

            // Any earlier request is cancelled before the new item is recorded, so only the latest
            // binding receives images.
            recycle();
            this.item = item;

            if (poster != null) {
                poster.setImageDrawable(initial);
            }

            final ViewGroup.LayoutParams lp = poster.getLayoutParams();
            // The request is sized from the poster's current layout width and height.
            imagePromise = UIUtils.makeImagePromise(item, usage, lp.width, lp.height, true, ordinaryLabels, importantLabels, cachePosters);

            imagePromise.subscribeRecurring(imageCallback);
        }

        /**
         * Cancels and unsubscribes the pending request, then forgets the item; the promise steps
         * are skipped when no request is pending.
         */
        protected void recycle() {
            if (imagePromise != null) {
                imagePromise.cancel();
                imagePromise.unsubscribe(imageCallback);
                imagePromise = null;
            }

            item = null;
        }
    }

    public static class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {
        private final Drawable divider;

        public HorizontalDividerItemDecoration(final Drawable divider) {
            // mutate gives this decoration its own drawable state instead of sharing it with other
            // drawables loaded from the same resource.
            this.divider = divider.mutate();
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int height = divider.getIntrinsicHeight();

            // The last attached child gets no divider: with 4 children on screen, 3 dividers are
            // drawn.
            final int dataCount = parent.getChildCount() - 1;
            for (int i = 0; i < dataCount; i++) {
                final View current = parent.getChildAt(i);
                final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) current.getLayoutParams();
                // Each divider starts just below the child's bottom margin, spans the parent's
                // width minus its left and right padding, and is as tall as the drawable's
                // intrinsic height.
                final int top = current.getBottom() + lp.bottomMargin;

                divider.setBounds(left, top, right, top + height);
                divider.draw(c);
            }
        }
    }

    /**
     * Called from onBindViewHolder with the object given to setRootObject (null until one is set),
     * the bound position and the current item count.
     */
    public interface OnDataPresentedListener {
        void onDataPresented(@Nullable final ItvParentObject source, final int position, final int count);
    }
}
