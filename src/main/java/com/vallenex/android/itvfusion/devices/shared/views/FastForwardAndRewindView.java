package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The full-width overlay the fast forward and rewind animation is drawn on. The animator is
 * attached at construction, so the controller can configure and play it at once.
 */
public class FastForwardAndRewindView extends View {

    private final FastForwardAndRewindAnimator animator = new FastForwardAndRewindAnimator();

    public FastForwardAndRewindView(Context context) {
        // Chains to the two-argument constructor, so the animator is attached whichever
        // constructor is used.
        this(context, null);
    }

    public FastForwardAndRewindView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animator.attach(context, this);
    }

    public FastForwardAndRewindAnimator getAnimator() {
        return animator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super, so the animation sits on top of the view's background.
        animator.renderToCanvas(canvas);
    }
}
