/*
 * Draws an animated fast-forward or rewind indicator onto a host view's canvas: an arc that grows
 * and then retracts, three chevrons that light up in turn, a sliding seconds label and a side
 * gradient. attach binds the view weakly, copies the Config values into fields, and builds the
 * paints, the gradients and a ValueAnimator that runs progress from 0 to 2. Each animation update
 * stores progress and invalidates the view. renderToCanvas then draws the frame for that progress
 * onto whatever canvas the host passes in. setConfig and setAnimationCallback take effect at the
 * next attach, and play, stop and isAnimationRunning use the animator that attach creates.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vallenex.android.itvfusion.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class FastForwardAndRewindAnimator {
    /**
     * Time in milliseconds for the whole 0-to-2 progress run, so the arc grows for 500 ms and then
     * retracts for 500 ms.
     */
    private static final int ANIMATION_DURATION = 1000;
    private static final int FADE_IN_FADE_OUT_DURATION = 500;
    /**
     * Same grey as the second colour but with a zero alpha byte, so each gradient fades from
     * transparent to opaque grey.
     */
    private static final int BACKGROUND_GRADIENT_COLOR1 = 0x181818;
    private static final int BACKGROUND_GRADIENT_COLOR2 = 0xFF181818;

    /**
     * Holds the sizes and the label format that attach copies into the animator. Setters return
     * this so calls can be chained. Most values are read only at attach, so changing them later
     * has no effect until the next attach. fadeInFadeOutDuration is the exception, because
     * showView and hideView read it on every call.
     */
    public static class Config {
        private float artStrokeWidth;
        private float triangleStrokeWidth;
        private float triangleSize;
        private float triangleSpacing;
        private float textFontSize;
        private float textMovement;
        private float textTopPadding;
        private float horizontalPadding;
        private String secondsTranslation;
        private float totalWidth;

        private int animationDuration;
        private int fadeInFadeOutDuration;

        /**
         * Fills every size from dimension resources and the label format from a string resource,
         * so a Config built this way is complete without calling any setters.
         */
        public Config(Context context) {
            Resources resources = context.getResources();
            setArtStrokeWidth(resources.getDimension(R.dimen.fast_forward_and_rewind_arc_stroke_width));
            setTriangleStrokeWidth(resources.getDimension(R.dimen.fast_forward_and_rewind_triangle_stroke_width));
            setTextFontSize(resources.getDimension(R.dimen.fast_forward_and_rewind_text_font_size));
            setTextMovement(resources.getDimension(R.dimen.fast_forward_and_rewind_text_movement));
            setTriangleSize(resources.getDimension(R.dimen.fast_forward_and_rewind_triangle_size));
            setTriangleSpacing(resources.getDimension(R.dimen.fast_forward_and_rewind_triangle_spacing));
            setTextTopPadding(resources.getDimension(R.dimen.fast_forward_and_rewind_text_top_padding));
            setHorizontalPadding(resources.getDimension(R.dimen.fast_forward_and_rewind_horizontal_padding));
            setTotalWidth(resources.getDimension(R.dimen.fast_forward_and_rewind_total_width));
            setSecondsTranslation(resources.getString(R.string.fast_forward_and_rewind_seconds));

            // The durations come from the class constants rather than from resources.
            animationDuration = ANIMATION_DURATION;
            fadeInFadeOutDuration = FADE_IN_FADE_OUT_DURATION;
        }

        private Config setSecondsTranslation(String secondsTranslation) {
            this.secondsTranslation = secondsTranslation;
            return this;
        }

        public Config setTextMovement(float textMovement) {
            this.textMovement = textMovement;
            return this;
        }

        public Config setTriangleSize(float triangleSize) {
            this.triangleSize = triangleSize;
            return this;
        }

        public Config setTriangleSpacing(float triangleSpacing) {
            this.triangleSpacing = triangleSpacing;
            return this;
        }

        public Config setTextTopPadding(float textTopPadding) {
            this.textTopPadding = textTopPadding;
            return this;
        }

        public Config setHorizontalPadding(float horizontalPadding) {
            this.horizontalPadding = horizontalPadding;
            return this;
        }

        public Config setTotalWidth(float totalWidth) {
            this.totalWidth = totalWidth;
            return this;
        }

        public Config setAnimationDuration(int animationDuration) {
            this.animationDuration = animationDuration;
            return this;
        }

        public Config setTextFontSize(float textFontSize) {
            this.textFontSize = textFontSize;
            return this;
        }

        public Config setArtStrokeWidth(float artStrokeWidth) {
            this.artStrokeWidth = artStrokeWidth;
            return this;
        }

        public Config setTriangleStrokeWidth(float triangleStrokeWidth) {
            this.triangleStrokeWidth = triangleStrokeWidth;
            return this;
        }

        public Config setFadeInFadeOutDuration(int fadeInFadeOutDuration) {
            this.fadeInFadeOutDuration = fadeInFadeOutDuration;
            return this;
        }
    }

    /**
     * onPreInit runs only on the first attach of this instance, onPreAttach runs on every attach
     * before the view is bound, and onAnimationFinished runs after the animator ends.
     */
    public interface Callback {
        void onPreInit(FastForwardAndRewindAnimator animator);
        void onPreAttach(FastForwardAndRewindAnimator animator);
        void onAnimationFinished();
    }

    private Config config;
    /**
     * Starts out empty, so calculateWorkingArea, showView, hideView and invalidateView do nothing
     * until attach supplies a view.
     */
    private WeakReference<View> viewRef = new WeakReference<>(null);

    private float triangleHalfSize;
    private float horizontalPadding;
    private float totalWidth;
    private float textMovement;
    private String secondsTranslation;

    private String displayText;
    private float textHeight;
    private float textTopPadding;
    private float triangleSpacing;

    private ValueAnimator animator;
    /**
     * Animated value from 0 to 2; the first half grows the arc and the second half shrinks it, and
     * the triangle and text fades are keyed to this same value.
     */
    private float progress;

    private boolean forwardFlag;
    /**
     * Set by play and cleared by stop; when it is false only the gradient is drawn.
     */
    private boolean renderingAllowed;

    private boolean preInitCallbackCalled;

    private Paint paint;
    private Paint textPaint;
    private Paint trianglePaint;
    private Path path;

    private int topPadding;
    private int bottomPadding;
    private boolean verticalPaddingsEnabled;

    /**
     * Square of side totalWidth that bounds the arc and also serves as the centre for the
     * triangles and the text.
     */
    private RectF workingRect = new RectF();

    private Callback animationCallback;

    private GradientDrawable forwardGradient;
    private GradientDrawable backwardGradient;
    private Rect gradientRect = new Rect();

    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * Rebuilds the paints, gradients and animator on every call. The view argument is dereferenced
     * at once, so it must not be null.
     */
    public void attach(Context context, View view) {
        // if no config provided, creating a default one
        if (this.config == null) {
            this.config = new Config(context);
        }

        if (animationCallback != null) {
            if (!preInitCallbackCalled) {
                preInitCallbackCalled = true;
                animationCallback.onPreInit(this);
            }
            animationCallback.onPreAttach(this);
        }

        viewRef = new WeakReference<>(view);
        // Alpha 0 together with VISIBLE lets showView fade the view in, rather than having it pop
        // into view.
        viewRef.get().setAlpha(0);
        viewRef.get().setVisibility(View.VISIBLE);

        // copying all user defined configuration values
        textMovement = config.textMovement;
        // Kept as a half size because the triangle drawers extend hw on each side of their anchor
        // point.
        triangleHalfSize = config.triangleSize / 2;
        triangleSpacing = config.triangleSpacing;
        textTopPadding = config.textTopPadding;
        horizontalPadding = config.horizontalPadding;
        totalWidth = config.totalWidth;
        secondsTranslation = config.secondsTranslation;

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(config.artStrokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);

        trianglePaint = new Paint();
        trianglePaint.setStyle(Paint.Style.STROKE);
        trianglePaint.setStrokeWidth(config.triangleStrokeWidth);
        trianglePaint.setStrokeCap(Paint.Cap.ROUND);
        trianglePaint.setStrokeJoin(Paint.Join.ROUND);
        trianglePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setTextSize(config.textFontSize);
        textPaint.setAntiAlias(true);
        textHeight = config.textFontSize;

        path = new Path();

        // The 0 to 2 range gives two equal phases, and renderToCanvas splits them at 1.0.
        animator = ValueAnimator.ofFloat(0, 2);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(config.animationDuration);
        animator.addUpdateListener((updatedAnimator) -> {
            progress = (float) updatedAnimator.getAnimatedValue();
            invalidateView();
        });
        // Android's Animator.cancel also dispatches onAnimationEnd, so this listener runs on a
        // natural finish and also when stop cancels the animator.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                stop();
                if (animationCallback != null) {
                    animationCallback.onAnimationFinished();
                }
            }
        });

        int[] colors = new int[2];
        colors[0] = BACKGROUND_GRADIENT_COLOR1;
        colors[1] = BACKGROUND_GRADIENT_COLOR2;

        // The forward gradient runs from transparent on the left to opaque on the right, where the
        // forward arc sits; the backward gradient is its mirror.
        forwardGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        forwardGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        forwardGradient.setDither(true);

        backwardGradient = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        backwardGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        backwardGradient.setDither(true);

        calculateWorkingArea();
    }

    /**
     * Uses measured sizes, so a result computed before layout is provisional, and playForward and
     * playBackward recompute it. Example: view 1000x400, totalWidth 200, horizontalPadding 40,
     * paddings off: center 200, radius 100, forward rect (760,100,960,300). With top 50 and bottom
     * 30 enabled: center 160, top 110, bottom 310.
     */
    private void calculateWorkingArea() {
        View view = viewRef.get();

        if (view == null) {
            return;
        }

        // The stored paddings are kept even while disabled, so toggling enableVerticalPaddings
        // restores them without setting them again.
        int topPadding = verticalPaddingsEnabled ? this.topPadding : 0;
        int bottomPadding = verticalPaddingsEnabled ? this.bottomPadding : 0;

        float center = (view.getMeasuredHeight() - (topPadding + bottomPadding)) / 2f;
        float radius = totalWidth / 2;
        if (forwardFlag) {
            workingRect.set(
                    view.getMeasuredWidth() - totalWidth - horizontalPadding, center + topPadding - radius,
                    view.getMeasuredWidth() - horizontalPadding, center + topPadding + radius
            );
        } else {
            workingRect.set(
                    horizontalPadding, center + topPadding - radius,
                    totalWidth + horizontalPadding, center + topPadding + radius
            );
        }

        float viewHeight = view.getMeasuredHeight();

        // Both gradients span the full view height and ignore the vertical paddings. The forward
        // gradient reaches from the arc's left edge to the view's right edge, while the backward
        // one covers x from 0 to totalWidth.
        gradientRect.set(
                (int) (view.getMeasuredWidth() - totalWidth - horizontalPadding),
                0,
                view.getMeasuredWidth(),
                (int) viewHeight
        );
        forwardGradient.setBounds(gradientRect);

        gradientRect.set(
                0,
                0,
                (int) totalWidth,
                (int) viewHeight
        );
        backwardGradient.setBounds(gradientRect);
    }

    private void showView() {
        View view = viewRef.get();

        if (view != null) {
            view.animate()
                    .alpha(1.0f)
                    .setDuration(config.fadeInFadeOutDuration)
                    .setListener(null);
        }
    }

    private void hideView() {
        View view = viewRef.get();

        if (view != null) {
            view.animate()
                    .alpha(0.0f)
                    .setDuration(config.fadeInFadeOutDuration)
                    .setListener(null).start();
        }
    }
    
    private void invalidateView() {
        View view = viewRef.get();

        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * The fade-in runs only when the animator is idle, so a repeated press while it is running
     * just starts the animator again without repeating the fade.
     */
    private void play() {
        if (!animator.isRunning()) {
            showView();
        }

        renderingAllowed = true;
        animator.start();
    }

    /**
     * Always fades the view out, even when nothing was running.
     */
    public void stop() {
        if (animator.isRunning()) {
            animator.cancel();
        }

        renderingAllowed = false;
        hideView();
    }
    
    /**
     * The arc's side depends on forwardFlag, so the rectangle must be recomputed before playing.
     */
    public void playForward() {
        forwardFlag = true;
        calculateWorkingArea();
        play();
    }
    
    public void playBackward() {
        forwardFlag = false;
        calculateWorkingArea();
        play();
    }

    public boolean isAnimationRunning() {
        return animator.isRunning();
    }

    /**
     * The gradient is drawn before the renderingAllowed check, so it stays visible while hideView
     * fades the view out.
     */
    public void renderToCanvas(Canvas canvas) {
        drawGradientArea(canvas);

        if (!renderingAllowed) {
            return;
        }

        float sweep, rotation;

        // Angles follow Canvas.drawArc, measured clockwise from 3 o'clock, so -90 is the top. For
        // forward at progress 0.5, sweep is 90, giving a quarter arc from the top to the right.
        // Backward uses negative sweeps, which trace the left side instead.
        if (progress <= 1.0f) {
            rotation = -90f;
            sweep = forwardFlag ? mapTo(progress, 0.0f, 1.0f, 0.0f, 180.0f) : mapTo(progress, 0.0f, 1.0f, 0.0f, -180.0f);
            canvas.drawArc(workingRect, rotation, sweep, false, paint);
        } else {
            // The second phase keeps the far end fixed and moves the start. Forward at 1.5 gives
            // sweep 90 and rotation 0, so the arc now covers the right side through to the bottom.
            sweep = mapTo(progress, 1.0f, 2.0f, 0.0f, 180.0f);
            rotation = -90f + sweep;
            if (forwardFlag) {
                canvas.drawArc(workingRect, rotation, 180 - sweep, false, paint);
            } else {
                canvas.drawArc(workingRect, -90f - sweep, -(180 - sweep), false, paint);
            }
        }

        // The three triangles peak at progress 0.3, 1.0 and 1.7 respectively. Example at 0.65:
        // alpha1 = 255 - 0.35*255/0.7 = 127.5, which becomes 127; alpha2 = 0.15*255/0.5 = 76.5,
        // which becomes 76; alpha3 = 0.
        int alpha1, alpha2, alpha3;

        if (progress < 0.3f) {
            alpha1 = (int) mapTo(progress, 0.0f, 0.3f, 0.0f, 255.0f);
        } else if (inRange(progress, 0.3f, 1.0f)) {
            alpha1 = (int) mapTo(progress, 0.3f, 1.0f, 255.0f, 0.0f);
        } else {
            alpha1 = 0;
        }

        // inRange includes both ends, so at exactly 1.0 the first branch wins and gives 255,
        // matching the start of the fade-out.
        if (inRange(progress, 0.5f, 1.0f)) {
            alpha2 = (int) mapTo(progress, 0.5f, 1.0f, 0.0f, 255.0f);
        } else if (inRange(progress, 1.0f, 1.5f)) {
            alpha2 = (int) mapTo(progress, 1.0f, 1.5f, 255.0f, 0.0f);
        } else {
            alpha2 = 0;
        }

        if (inRange(progress, 1.0f, 1.7f)) {
            alpha3 = (int) mapTo(progress, 1.0f, 1.7f, 0.0f, 255.0f);
        } else if (inRange(progress, 1.7f, 2.0f)) {
            alpha3 = (int) mapTo(progress, 1.7f, 2.0f, 255f, 0.0f);
        } else {
            alpha3 = 0;
        }

        int textAlpha;

        // The text fades in over the first quarter of the run, stays fully opaque through the
        // middle half, and fades out over the last quarter.
        if (inRange(progress, 0.0f, 0.5f)) {
            textAlpha = (int) mapTo(progress, 0.0f, 0.5f, 0.0f, 255.0f);
        } else if (inRange(progress, 1.5f, 2.0f)) {
            textAlpha = (int) mapTo(progress, 1.5f, 2.0f, 255.0f, 0.0f);
        } else {
            textAlpha = 255;
        }

        // hw2 is the height of the stacked block of triangle, padding and text. Triangles are
        // centred at cy - hw2/2 + triangleHalfSize, and the text baseline sits at cy + hw2/2, so
        // the block is vertically centred on the arc.
        float hw1 = triangleHalfSize * 2 + textHeight;
        float hw2 = hw1 + textTopPadding;
        float cx = workingRect.centerX();
        float cy = workingRect.centerY();
        float textMovement;

        // alpha1 goes to the leftmost triangle when moving forward and to the rightmost when
        // moving backward, so the light always travels in the playback direction. The text slides
        // from -textMovement to +textMovement forward (the reverse backward) and is centred at
        // progress 1.
        if (forwardFlag) {
            textMovement = mapTo(progress, 0.0f, 2.0f, -this.textMovement, this.textMovement);
            drawTriangleOrientedRight(canvas, cx - triangleHalfSize - triangleSpacing, cy - hw2 / 2 + triangleHalfSize, triangleHalfSize, alpha1);
            drawTriangleOrientedRight(canvas, cx, cy - hw2 / 2 + triangleHalfSize, triangleHalfSize, alpha2);
            drawTriangleOrientedRight(canvas, cx + triangleHalfSize + triangleSpacing, cy - hw2 / 2 + triangleHalfSize, triangleHalfSize, alpha3);
        } else {
            textMovement = mapTo(progress, 0.0f, 2.0f, this.textMovement, -this.textMovement);
            drawTriangleOrientedLeft(canvas, cx - triangleHalfSize - triangleSpacing, cy - hw2 / 2 + triangleHalfSize, triangleHalfSize, alpha3);
            drawTriangleOrientedLeft(canvas, cx, cy - hw2 / 2 + triangleHalfSize, triangleHalfSize, alpha2);
            drawTriangleOrientedLeft(canvas, cx + triangleHalfSize + triangleSpacing, cy - hw2 / 2 + triangleHalfSize, triangleHalfSize, alpha1);
        }

        // setDisplayText or setDisplayInterval must have supplied text before the first frame that
        // is drawn with renderingAllowed set.
        float textWidth = textPaint.measureText(displayText);
        textPaint.setColor(Color.argb(textAlpha, 255, 255, 255));
        canvas.drawText(displayText, workingRect.centerX() - textWidth / 2 + textMovement, workingRect.centerY() + hw2 / 2, textPaint);
    }

    private void drawGradientArea(Canvas canvas) {
        if (forwardFlag) {
            forwardGradient.draw(canvas);
        } else {
            backwardGradient.draw(canvas);
        }
    }

    /**
     * Draws an open chevron of two strokes with its apex at x0 + hw, so x0 is the back edge rather
     * than the centre. The shared path is reset on each call.
     */
    private void drawTriangleOrientedRight(Canvas canvas, float x0, float y0, float hw, int alpha) {
        path.reset();
        path.moveTo(x0, y0 - hw);
        path.lineTo(x0 + hw, y0);
        path.lineTo(x0, y0 + hw);
        trianglePaint.setColor(Color.argb(alpha, 255, 255, 255));
        canvas.drawPath(path, trianglePaint);
    }

    /**
     * Mirror of drawTriangleOrientedRight, with the apex at x0 - hw.
     */
    private void drawTriangleOrientedLeft(Canvas canvas, float x0, float y0, float hw, int alpha) {
        path.reset();
        path.moveTo(x0, y0 - hw);
        path.lineTo(x0 - hw, y0);
        path.lineTo(x0, y0 + hw);
        trianglePaint.setColor(Color.argb(alpha, 255, 255, 255));
        canvas.drawPath(path, trianglePaint);
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    /**
     * secondsTranslation is copied in attach, so this must be called after attach. The interval is
     * formatted into that pattern using the default locale.
     */
    public void setDisplayInterval(int displayInterval) {
        setDisplayText(String.format(Locale.getDefault(), secondsTranslation, displayInterval));
    }

    /**
     * The rectangle is recomputed immediately, but the paddings affect it only while
     * enableVerticalPaddings is on.
     */
    public void setVerticalPaddings(int topPadding, int bottomPadding) {
        this.topPadding = topPadding;
        this.bottomPadding = bottomPadding;
        calculateWorkingArea();
    }

    public void enableVerticalPaddings(boolean verticalPaddingsEnabled) {
        this.verticalPaddingsEnabled = verticalPaddingsEnabled;
        calculateWorkingArea();
    }

    public void setAnimationCallback(Callback animationCallback) {
        this.animationCallback = animationCallback;
    }

    /**
     * Both bounds are inclusive, so values on a shared boundary match the earlier branch in
     * renderToCanvas.
     */
    private boolean inRange(float src, float start, float stop) {
        return src >= start && src <= stop;
    }

    /**
     * Linear interpolation without clamping; for example, mapTo(0.25, 0, 1, 0, 180) gives 45.
     * Results stay in range only because the callers first check that progress lies within the
     * source range.
     */
    private float mapTo(float src, float srcStart, float srcStop, float targetStart, float targetStop) {
        return targetStart + (src - srcStart) * (targetStop - targetStart) / (srcStop - srcStart);
    }
}
