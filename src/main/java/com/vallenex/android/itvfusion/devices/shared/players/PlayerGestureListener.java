/*
 * Converts Android GestureDetector callbacks into OnPlayerGestureListener events. Each tap's x
 * position is mapped to a third of the display's longer side. Flings starting near the top or
 * bottom edge are ignored, and the rest are classed as up, down, left or right using a speed
 * threshold read from resources. Display metrics are read once when the object is built, and the
 * geometry assumes landscape: x is measured against the longer side and y against the shorter
 * side. Every listener call is skipped when the listener is null.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.content.Context;
import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.vallenex.android.itvfusion.R;

public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final OnPlayerGestureListener mListener;

    private final float width;
    private final float height;
    private final float longerSide;
    private final float shorterSide;

    private final float flingOffset;

    public PlayerGestureListener(OnPlayerGestureListener listener, Context context) {
        this.mListener = listener;

        Resources res = context.getResources();

        width = res.getDisplayMetrics().widthPixels;
        height = res.getDisplayMetrics().heightPixels;
        longerSide = Math.max(width, height);
        shorterSide = Math.min(width, height);

        // This dimension, in pixels, is compared with fling velocities in pixels per second as the
        // minimum speed that counts as a fling.
        flingOffset = res.getDimension(R.dimen.itv_screen_size);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (mListener != null) {
            mListener.onTouchDown(determineGesturePosition(e));
        }
        // Returns true even with no listener. GestureDetector.onTouchEvent returns this value for
        // the down event, so a caller that forwards it keeps getting the rest of the gesture.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

        if (event1 != null) {
            // Accepts only starts between 10% and 90% of the shorter side. With 1080 that is y
            // from 108 to 972, inclusive.
            if ((event1.getY() < (shorterSide - shorterSide * (0.9)) || event1.getY() > (shorterSide * (0.9)))) {
                // we're on the edge of the screen
                return false;
            }

            // are we going up/down?
            if (mListener != null && Math.abs(velocityY) > flingOffset && Math.abs(velocityY) > Math.abs(velocityX)) {
                // Screen y grows downward, so negative velocityY is an upward fling. For example,
                // vx=500 and vy=−2000 with a threshold of 1000 gives onGestureUp.
                if (velocityY < 0) {
                    mListener.onGestureUp();
                } else {
                    mListener.onGestureDown();
                }
                return true;
            } else if (mListener != null && Math.abs(velocityX) > flingOffset && Math.abs(velocityX) > Math.abs(velocityY)) {
                // Reached only when the vertical test fails. Horizontal must also beat both the
                // threshold and the vertical speed, so a diagonal with equal speeds matches
                // neither.
                if (velocityX < 0) {
                    mListener.onGestureLeft();
                } else {
                    mListener.onGestureRight();
                }
                return true;
            }
        }
        // Also reached when GestureDetector passes a null first event, or when neither speed
        // passes its test.
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (mListener != null) {
            mListener.onSingleTap(determineGesturePosition(event));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mListener != null) {
            mListener.onSingleTapUp(determineGesturePosition(e));
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mListener != null) {
            mListener.onLongClick();
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        if (mListener != null) {
            mListener.onDoubleTap(determineGesturePosition(event));
        }

        return true;
    }

    private OnPlayerGestureListener.GestureLocation determineGesturePosition(MotionEvent event) {
        // With a longer side of 1920, x below 633.6 is left, x above 1286.4 is right, and x
        // exactly on either boundary counts as middle.
        if (event.getX() < (longerSide * 0.33f)) {
            return OnPlayerGestureListener.GestureLocation.LEFT_AREA;
        } else if (event.getX() > (longerSide * 0.67f)) {
            return OnPlayerGestureListener.GestureLocation.RIGHT_AREA;
        } else {
            return OnPlayerGestureListener.GestureLocation.MIDDLE_AREA;
        }
    }

}
