/*
 * Draws a row of page-indicator dots for a horizontally scrolling RecyclerView and animates the
 * selected dot between items as the list scrolls. attachToRecyclerView must run first: it keeps
 * the list's LinearLayoutManager and adapter and adds a scroll listener that invalidates this view
 * on every scroll step. onDraw then reads the first and last visible positions each frame. Until
 * an adapter is attached, or while there are fewer than two items, nothing is drawn.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.SuperheroItemAdapter;
import com.vallenex.android.utils.LayoutUtils;

public class RecyclerDotsView extends View {

    private int dotDefaultColor;

    private int dotSelectedColor;

    private int dotRadius;

    private int dotItemOffset;

    private Paint paint;

    private LinearLayoutManager layoutManager;

    private RecyclerView.Adapter adapter;

    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    public RecyclerDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context c) {
        Resources res = c.getResources();
        dotDefaultColor = ResourcesCompat.getColor(res, R.color.superhero_stripe_dot_unselected_color, null);
        dotSelectedColor = ResourcesCompat.getColor(res, R.color.superhero_stripe_dot_selected_color, null);

        dotRadius = LayoutUtils.dpToPixels(5);
        dotItemOffset = LayoutUtils.dpToPixels(12);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(dotDefaultColor);

    }


    /**
     * The list's layout manager must be a LinearLayoutManager, or the cast throws; the adapter
     * reference is taken once, here.
     */
    public void attachToRecyclerView(RecyclerView recView) {
        layoutManager = (LinearLayoutManager) recView.getLayoutManager();
        adapter = recView.getAdapter();
        recView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (adapter == null) {
            return;
        }

        int count;

        // For SuperheroItemAdapter the dot count comes from getRealCount instead of getItemCount;
        // positions are later wrapped modulo this count so any adapter position maps onto a dot.
        if (adapter instanceof SuperheroItemAdapter) {
            count = ((SuperheroItemAdapter)adapter).getRealCount();
        } else {
            count = adapter.getItemCount();
        }

        if (count <= 1) {
            return;
        }

        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        View first = layoutManager.findViewByPosition(firstVisible);
        if (first == null) {
            return;
        }

        int currentItem = firstVisible % count;
        int target = lastVisible % count;
        // The eased share of the first visible item already scrolled off the left edge: with left
        // -150 and width 600 the raw value is 0.25. The selected dot shrinks by this share while
        // the dot for the last visible item grows by it.
        float itemOffsetPercent = mInterpolator.getInterpolation((first.getLeft() * -1) / (float)first.getWidth());


        // The row is count diameters plus count-1 gaps wide, and half the leftover width becomes
        // the first dot's centre x. With width 300, radius 10 and gap 24, three dots span 108, so
        // x is 96.
        int startPointX = (getWidth() - (count * (2*dotRadius) + (count - 1)*dotItemOffset))/2;
        int startPointY = dotRadius + dotItemOffset;

        // Colour and alpha are reset to opaque before the unselected dots are drawn.
        paint.setColor(dotDefaultColor);
        paint.setAlpha(255);

        for(int i = 0; i < count; i++) {
            canvas.drawCircle(startPointX + i*(2*dotRadius+dotItemOffset), startPointY, dotRadius, paint);
        }

        float movingPointX = startPointX + currentItem*(2*dotRadius+dotItemOffset);
        float movingPointY = startPointY;

        paint.setColor(dotSelectedColor);
        canvas.drawCircle(movingPointX, movingPointY, (float)dotRadius * (1f - itemOffsetPercent), paint);

        // When the first and last visible positions wrap to the same dot, only the shrinking
        // selected dot is drawn.
        if (currentItem != target) {
            movingPointX = startPointX + target*(2*dotRadius+dotItemOffset);
            canvas.drawCircle(movingPointX, movingPointY, (float)dotRadius * itemOffsetPercent, paint);
        }

    }
}
