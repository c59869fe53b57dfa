/*
 * Callback contract for touch gestures on the player. Taps and touch-down report which horizontal
 * third they hit, while flings and long clicks carry no position.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

public interface OnPlayerGestureListener {
    void onTouchDown(GestureLocation location);

    void onSingleTap(GestureLocation location);

    void onDoubleTap(GestureLocation location);

    void onGestureUp();

    void onGestureDown();

    void onGestureLeft();

    void onGestureRight();

    void onLongClick();

    void onSingleTapUp(GestureLocation location);

    enum GestureLocation {
        LEFT_AREA,
        RIGHT_AREA,
        MIDDLE_AREA
    }
}
