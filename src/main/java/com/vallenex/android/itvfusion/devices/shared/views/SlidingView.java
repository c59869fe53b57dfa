package com.vallenex.android.itvfusion.devices.shared.views;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

/**
 * View is flipped between two state - showing only top element, and showing both elements, by sliding.
 * Top (thumb) element part of the view could start sliding content view.
 */
public class SlidingView extends LinearLayout {
    private static final String TAG = SlidingView.class.getSimpleName();

    private View mContentView;

    private View mThumbView;

    private int mContentRes = -1;

    private float mContentWidth;

    private int mThumbRes = -1;

    private boolean mOpened;

    private OnStateChangedListener mStateListener;

    private boolean mThumbLocked;

    private GestureDetector mDetector;

    private float mThumbWidth;

    private float mThumbHeight;

    private boolean mThumbBottom;

    private final Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            ItvLog.d(TAG, "animation started " + animator);
            // Taps on the thumb are swallowed while locked, so a second toggle cannot start
            // mid-animation and push the offset past the two valid positions.
            mThumbLocked = true;
            if (mStateListener != null) {
                mStateListener.onStateChanging(getView());
            }
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            ItvLog.d(TAG, "animation ended " + animator);
            mThumbLocked = false;
            // The state flips only when the animation ends, so isOpen() reports the old state for
            // the whole slide. A cancelled animation ends here too, releasing the lock.
            mOpened = !mOpened;
            if (mStateListener != null) {
                mStateListener.onStateChanged(getView(), mOpened);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    private final OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            ItvLog.d(TAG, "Thumb touched, locked " + mThumbLocked);
            // Returning true while locked consumes the touch without passing it to the detector,
            // so no tap is recognised during a slide.
            return mThumbLocked || mDetector.onTouchEvent(event);
        }
    };

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is what lets the detector receive the rest of the gesture
            // and report onSingleTapUp.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            switchStates();
            return true;
        }
    };

    public SlidingView(Context context) {
        super(context);

        initializeSlidingView(context);
    }

    public SlidingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // get attributes
        Resources.Theme theme = context.getTheme();
        TypedArray attributesArray = theme.obtainStyledAttributes(attrs, R.styleable.SlidingView, 0, 0);
        try {
            // -1 means "no layout", which skips inflating that child. Fallback sizes are in
            // pixels: thumb 100x48, content 800.
            mThumbRes = attributesArray.getResourceId(R.styleable.SlidingView_thumbLayout, -1);
            mThumbWidth = attributesArray.getDimension(R.styleable.SlidingView_thumbLayoutWidth, 100);
            mThumbHeight = attributesArray.getDimension(R.styleable.SlidingView_thumbLayoutHeight, 48);
            mContentRes = attributesArray.getResourceId(R.styleable.SlidingView_contentLayout, -1);
            mContentWidth = attributesArray.getDimension(R.styleable.SlidingView_contentWidth, 800);
            // Only the enum value 2 puts the thumb at the bottom; a missing attribute defaults to
            // 1 (top).
            mThumbBottom = (attributesArray.getInt(R.styleable.SlidingView_thumbPosition, 1) == 2);
        } finally {
            attributesArray.recycle();
        }

        initializeSlidingView(context);
    }

    public SlidingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // This constructor reads no attributes, so both resources keep their -1 default and no
        // child is inflated, and mContentWidth is 0, so there
        // is no closed offset.
        initializeSlidingView(context);
    }

    private void initializeSlidingView(Context context) {
        if (mThumbBottom)
            setGravity(Gravity.BOTTOM);

        mDetector = new GestureDetector(context, mGestureListener);
        mDetector.setIsLongpressEnabled(false);

        if (mThumbRes != -1) {
            mThumbView = LayoutInflater.from(context).inflate(mThumbRes, null);
            mThumbView.setBackgroundColor(0xD0000000);
            mThumbView.setOnTouchListener(mTouchListener);
            ItvLog.d(TAG, "Adding thumb " + mThumbWidth + "x" + mThumbHeight);
            addView(mThumbView, new LinearLayout.LayoutParams((int) mThumbWidth, (int) mThumbHeight));
        }
        if (mContentRes != -1) {
            mContentView = LayoutInflater.from(context).inflate(mContentRes, null);
            mContentView.setBackgroundColor(0xD0000000);
            mContentView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Consumes every touch on the content so it never reaches views behind the
                    // translucent panel.
                    return true;
                }
            });
            addView(mContentView, new LinearLayout.LayoutParams((int) mContentWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        mOpened = false;
        mThumbLocked = false;
        // Starts closed: for example, with the default width of 800 the strip sits 800px to the
        // right, leaving only the thumb visible.
        setTranslationX(mContentWidth);
    }

    public boolean isOpen() {
        return mOpened;
    }

    public void open() {
        if (!mOpened && !mThumbLocked)
            switchStates();
    }

    public void close() {
        if (mOpened && !mThumbLocked)
            switchStates();
    }

    public void setOnStateChangedListener(OnStateChangedListener stateListener) {
        mStateListener = stateListener;
    }

    private void switchStates() {
        // Dimensions are logged only when both children exist.
        if (getChildCount() == 2) {
            ItvLog.d(TAG, "Thumb dimension: " + getChildAt(0).getWidth() + "x" + getChildAt(0).getHeight());
            ItvLog.d(TAG, "Content dimension: " + getChildAt(1).getWidth() + "x" + getChildAt(1).getHeight());
        }
        // The translation is relative to the current position, so correctness depends on strictly
        // alternating calls. mOpened changes only at animation end, so the lock is set here and
        // open() and close() ignore calls made while a slide is in progress.
        mThumbLocked = true;
        animate().translationXBy(mOpened ? mContentWidth : -mContentWidth).setListener(mAnimatorListener);
    }

    public View getThumbView() {
        return mThumbView;
    }

    public View getContentView() {
        return mContentView;
    }

    private SlidingView getView() {
        return this;
    }

    public interface OnStateChangedListener {
        /**
         * Toggling between open/close started
         *
         * @param slidingView
         */
        void onStateChanging(SlidingView slidingView);

        /**
         * Toggling between open/close finished, view is in opposite state now
         *
         * @param slidingView
         * @param isOpened    - if true, it is now opened
         */
        void onStateChanged(SlidingView slidingView, boolean isOpened);
    }
}
