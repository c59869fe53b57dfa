package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view that opens scrolled to a given position, once its content is laid
 * out (a scroll before layout would be clamped to zero).
 */
public class ExtendedHorizontalScrollView extends HorizontalScrollView {

    /** -1 means no initial position is pending. */
    private int initialScrollPosition = -1;

    public ExtendedHorizontalScrollView(Context context) {
        super(context);
    }

    public ExtendedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param x the horizontal scroll offset in pixels to show first
     */
    public void setInitialScrollPosition(int x) {
        // Stored first, so a call made before layout is applied by the next onLayout.
        initialScrollPosition = x;
        if (isLaidOut()) {
            applyInitialScrollPosition();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // This runs after super.onLayout, so the content width is known and scrollTo is not
        // clamped to zero.
        applyInitialScrollPosition();
    }

    private void applyInitialScrollPosition() {
        if (initialScrollPosition >= 0) {
            scrollTo(initialScrollPosition, 0);
            // Cleared, so later layouts leave the user's own scrolling alone and the position
            // applies only once.
            initialScrollPosition = -1;
        }
    }
}
