/*
 * Hosts an on-screen TV remote, where every button, keypad digit and touch-pad gesture becomes one
 * RCListener.Keys value passed to the listener set through setRCLister. onFinishInflate looks up
 * the child views and sends their clicks to one shared click listener. onAttachedToWindow builds
 * the gesture detector and waits for the first pre-draw with a non-zero width to square the touch
 * pad and spread the three button rows to its width. The touch pad maps taps to a 3x3 grid, drags
 * to scroll keys and centre double taps to DOUBLE_TAP, and the keyboard button swaps it for the
 * numeric keypad.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.interfaces.VisibilitySwitcher;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.utils.ItvLog;

import java.util.Arrays;

public class RemoteControlLayout extends RelativeLayout implements VisibilitySwitcher {

    private static final String TAG = RemoteControlLayout.class.getSimpleName();

    /**
     * Receiver of the keys this layout emits; buttons, keypad digits and touch-pad gestures all
     * end in onRCKeyPressed.
     */
    public interface RCListener {
        public enum Keys {
            UP, DOWN, LEFT, RIGHT,
            VOLUME_UP, VOLUME_DOWN, PG_UP, PG_DOWN,
            GREEN, YELLOW, RED, BLUE,
            CH_SWITCH, MUTE, REC, STOP,
            MENU, EPG, EXIT,
            KEYBOARD, // show keypad instead of swipe pad
            SCROLL_UP, SCROLL_DOWN, SCROLL_LEFT, SCROLL_RIGHT,
            LONG_PRESS, DOUBLE_TAP, PINCH_OUT, PINCH_IN,
            CENTER,
            KEY_ZERO, KEY_ONE, KEY_TWO, KEY_THREE, KEY_FOUR,
            KEY_FIVE, KEY_SIX, KEY_SEVEN, KEY_EIGHT, KEY_NINE,
            KEY_ENTER, KEY_DELETE
        }
        void onRCKeyPressed(RCListener.Keys key);
    }

    /**
     * Called without a null check by the click and gesture handlers, so setRCLister must run
     * before the user can touch the remote.
     */
    private RCListener listener;

    private View touchPad;
    private View keypad;
    private View interfaceControls;
    private View colorControls;
    private View playbackControls;
    private View closeRemoteButton;

    /**
     * Created in onAttachedToWindow, not at inflation, yet used by the touch pad listener set in
     * onFinishInflate; touches arrive only once the view is attached.
     */
    private GestureDetector navigationDetector;

    /**
     * Set on each finger-down and cleared once a swipe fires, so a single drag produces at most
     * one scroll key.
     */
    private boolean isNewAction = false;

    private boolean isTablet;

    public RemoteControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        isTablet = getResources().getBoolean(R.bool.tablet);
    }

    /**
     * Runs on every attach, so each attach builds a fresh detector and registers a new one-shot
     * alignment listener.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initRemoteControlLayout(getContext());
    }

    private void initRemoteControlLayout(Context c) {
        navigationDetector = new GestureDetector(c, this.navigationListener);
        navigationDetector.setIsLongpressEnabled(false);

        // adding layout listener to align content depending on measured width of the layout
        final ViewTreeObserver vto = getViewTreeObserver();
        ItvLog.d(TAG, "************** adding listener to " + vto.hashCode());
        final ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Child sizes are known only after a layout pass, so the listener waits for a
                // width, removes itself so alignment happens once, and returns false to cancel
                // this frame's draw; the next frame uses the new layout params.
                if (getWidth() > 0) {
                    ViewTreeObserver vto = getViewTreeObserver();
                    ItvLog.d(TAG, "************** removing listener from " + vto.hashCode());
                    vto.removeOnPreDrawListener(this);

                    alignRemoteControls();

                    return false;
                }
                return true;
            }
        };
        vto.addOnPreDrawListener(listener);
    }

    /**
     * Squares the touch pad to the shorter side of its measured size and centres it horizontally
     * above the colour row. A 600x800 pad becomes 600x600 with a bottom margin of 100, half the
     * 200-pixel excess. That side length is then given to each button row as its width.
     */
    private void alignRemoteControls() {
        int layoutW = touchPad.getWidth();
        int layoutH = touchPad.getHeight();

        ItvLog.d(TAG, "touchPad dimensions: " + touchPad.getWidth() + "x" + touchPad.getHeight());

        LayoutParams params;

        ItvLog.d(TAG, "keypad dimensions: " + keypad.getWidth() + "x" + keypad.getHeight());

        int w = Math.min(layoutW, layoutH);
        int h = w;
        params = new LayoutParams(w, h);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ABOVE, R.id.color_controls);
        if (layoutH > layoutW) {
            params.bottomMargin = (layoutH - layoutW)/2;
        }
        touchPad.setLayoutParams(params);

        setButtonLayoutParams(w, (ViewGroup)colorControls);
        setButtonLayoutParams(w, (ViewGroup)playbackControls);
        setButtonLayoutParams(w, (ViewGroup)interfaceControls);
    }

    /**
     * Gives every button in a row one size and spreads them across maxWidth. Width keeps the
     * aspect ratio of the first child's drawable at the row's height, capped at an equal share of
     * maxWidth, and the leftover goes into the gaps. Example: maxWidth 600, four children, height
     * 80 and a square drawable give width 80 and gaps of (600-320)/3 = 93. The row needs at least
     * two children with an ImageView holding a drawable first, and its children take LinearLayout
     * params.
     */
    private void setButtonLayoutParams(int maxWidth, ViewGroup layout) {
        int cH = layout.getHeight();
        ImageView imageView = (ImageView) layout.getChildAt(0);
        float ar = (float)imageView.getDrawable().getIntrinsicWidth()/(float)imageView.getDrawable().getIntrinsicHeight();
        int cW = (int)(cH * ar);

        int childCount = layout.getChildCount();
        int c = Math.min(cW, maxWidth/childCount);
        int margin = (maxWidth - childCount*c) / (childCount - 1);

        // Each child but the last gets the gap as its right margin; the last gets none, so the row
        // ends at maxWidth less integer rounding.
        for (int i = 0; i < childCount-1; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(c, cH);
            params.rightMargin = margin;
            layout.getChildAt(i).setLayoutParams(params);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(c, cH);
        params.rightMargin = 0;
        layout.getChildAt(childCount-1).setLayoutParams(params);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void hide() {
        // GONE also frees the layout space the remote took.
        setVisibility(GONE);
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Wiring happens here because the child views exist only after inflation; an id below that is
     * absent from the layout makes findViewById return null and the next call throw.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ImageView cR = (ImageView) findViewById(R.id.color_red);
        ImageView cB = (ImageView) findViewById(R.id.color_blue);
        ImageView cG = (ImageView) findViewById(R.id.color_green);
        ImageView cY = (ImageView) findViewById(R.id.color_yellow);
        cR.setOnClickListener(this.clickListener);
        cB.setOnClickListener(this.clickListener);
        cG.setOnClickListener(this.clickListener);
        cY.setOnClickListener(this.clickListener);


        View interfaceMenu = findViewById(R.id.control_menu);
        View interfaceEpg = findViewById(R.id.control_epg);
        View interfaceExit = findViewById(R.id.control_exit);
        View interfaceKeyboard = findViewById(R.id.control_keyboard);
        interfaceMenu.setOnClickListener(this.clickListener);
        interfaceEpg.setOnClickListener(this.clickListener);
        interfaceExit.setOnClickListener(this.clickListener);
        interfaceKeyboard.setOnClickListener(this.clickListener);

        View pChSwitch = findViewById(R.id.control_channel_switch);
        View pMute = findViewById(R.id.control_mute);
        View pRec = findViewById(R.id.control_rec);
        View pStop = findViewById(R.id.control_stop);
        pChSwitch.setOnClickListener(this.clickListener);
        pMute.setOnClickListener(this.clickListener);
        pRec.setOnClickListener(this.clickListener);
        pStop.setOnClickListener(this.clickListener);

        View padOne = findViewById(R.id.pad_one);
        View padTwo = findViewById(R.id.pad_two);
        View padThree = findViewById(R.id.pad_three);
        View padFour = findViewById(R.id.pad_four);
        View padFive = findViewById(R.id.pad_five);
        View padSix = findViewById(R.id.pad_six);
        View padSeven = findViewById(R.id.pad_seven);
        View padEight = findViewById(R.id.pad_eight);
        View padNine = findViewById(R.id.pad_nine);
        View padOk = findViewById(R.id.pad_ok);
        View padZero = findViewById(R.id.pad_zero);
        View padDelete = findViewById(R.id.pad_delete);
        padOne.setOnClickListener(this.clickListener);
        padTwo.setOnClickListener(this.clickListener);
        padThree.setOnClickListener(this.clickListener);
        padFour.setOnClickListener(this.clickListener);
        padFive.setOnClickListener(this.clickListener);
        padSix.setOnClickListener(this.clickListener);
        padSeven.setOnClickListener(this.clickListener);
        padEight.setOnClickListener(this.clickListener);
        padNine.setOnClickListener(this.clickListener);
        padOk.setOnClickListener(this.clickListener);
        padZero.setOnClickListener(this.clickListener);
        padDelete.setOnClickListener(this.clickListener);

        // The keyboard toggle starts deactivated; each press flips the state and swaps the two
        // pads.
        interfaceKeyboard.setActivated(false);

        keypad = findViewById(R.id.keyboard);
        // Being clickable, the keypad consumes touches that land between its keys instead of
        // letting them reach views behind it.
        keypad.setClickable(true);


        touchPad = findViewById(R.id.navigation);
        touchPad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch goes to the detector, and because onDown returns true the down event
                // is consumed, which keeps the rest of the gesture coming to this listener.
                return RemoteControlLayout.this.navigationDetector.onTouchEvent(event);
            }
        });

        colorControls = findViewById(R.id.color_controls);

        playbackControls = findViewById(R.id.playback_controls);
        interfaceControls = findViewById(R.id.interface_controls);


        closeRemoteButton = findViewById(R.id.close_remote_button);
        closeRemoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoteControlLayout.this.closeRemoteController(v.getContext());
            }
        });

        // do not allow touch  event dispatching to views beneath RC
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Closing depends on the host: the tablet MainActivity hides the remote itself, otherwise the
     * context is cast to SharedMain and a back press is triggered, so the button's context must be
     * one of these two activities.
     */
    private void closeRemoteController(Context context) {
        if (context instanceof MainActivity) {
            ((MainActivity) context).hideRemoteController();
        } else {
            ((SharedMain) context).onBackPressed();
        }
    }

    public void setRCLister(RCListener listener) {
        this.listener = listener;
    }

    /**
     * Maps each button id to its key. The keyboard button is handled here instead of being
     * forwarded: it flips its activated state and swaps touch pad and keypad. Ids not listed do
     * nothing.
     */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            if (vId == R.id.color_red) {
                listener.onRCKeyPressed(RCListener.Keys.RED);
            } else if (vId == R.id.color_blue) {
                listener.onRCKeyPressed(RCListener.Keys.BLUE);
            } else if (vId == R.id.color_green) {
                listener.onRCKeyPressed(RCListener.Keys.GREEN);
            } else if (vId == R.id.color_yellow) {
                listener.onRCKeyPressed(RCListener.Keys.YELLOW);
            } else if (vId == R.id.control_channel_switch) {
                listener.onRCKeyPressed(RCListener.Keys.CH_SWITCH);
            } else if (vId == R.id.control_mute) {
                listener.onRCKeyPressed(RCListener.Keys.MUTE);
            } else if (vId == R.id.control_rec) {
                listener.onRCKeyPressed(RCListener.Keys.REC);
            } else if (vId == R.id.control_stop) {
                listener.onRCKeyPressed(RCListener.Keys.STOP);
            } else if (vId == R.id.control_menu) {
                listener.onRCKeyPressed(RCListener.Keys.MENU);
            } else if (vId == R.id.control_epg) {
                listener.onRCKeyPressed(RCListener.Keys.EPG);
            } else if (vId == R.id.control_exit) {
                listener.onRCKeyPressed(RCListener.Keys.EXIT);
            } else if (vId == R.id.control_keyboard) {
                v.setActivated(!v.isActivated());
                showNext();
            } else if (vId == R.id.pad_one) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_ONE);
            } else if (vId == R.id.pad_two) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_TWO);
            } else if (vId == R.id.pad_three) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_THREE);
            } else if (vId == R.id.pad_four) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_FOUR);
            } else if (vId == R.id.pad_five) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_FIVE);
            } else if (vId == R.id.pad_six) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_SIX);
            } else if (vId == R.id.pad_seven) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_SEVEN);
            } else if (vId == R.id.pad_eight) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_EIGHT);
            } else if (vId == R.id.pad_nine) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_NINE);
            } else if (vId == R.id.pad_ok) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_ENTER);
            } else if (vId == R.id.pad_zero) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_ZERO);
            } else if (vId == R.id.pad_delete) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_DELETE);
            }
        }
    };

    /**
     * Turns touch-pad gestures into keys: single and double taps by the 3x3 grid cell they land
     * in, drags by their direction.
     */
    private final SimpleOnGestureListener navigationListener
            = new SimpleOnGestureListener() {


        // Distances in pixels: a swipe must move at least 50 along its axis and drift less than
        // 100 across it.
        private static final int SWIPE_MIN_Y_DISTANCE = 50;
        private static final int SWIPE_MIN_X_DISTANCE = 50;
        private static final int SWIPE_MAX_OFF_PATH = 100;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A null target list lets any grid cell fire; the detector confirms a single tap only
            // when no second tap follows, so a double tap does not also send a single-tap key.
            return tap(e, (int[]) null);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // dx grows to the right, while dy is flipped to grow upward because screen y grows
            // downward. The horizontal test runs first, so a drag of 60 right and 60 up, inside
            // both limits, sends SCROLL_RIGHT.
            float dx = e2.getX() - e1.getX();
            float dy = e1.getY() - e2.getY();

            if (Math.abs(dy) < SWIPE_MAX_OFF_PATH && Math.abs(dx) >= SWIPE_MIN_Y_DISTANCE && isNewAction) {
                if (dx > 0) {
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_RIGHT);
                } else {
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_LEFT);
                }
                isNewAction = false;
                return true;
            } else if (Math.abs(dx) < SWIPE_MAX_OFF_PATH
                    && Math.abs(dy) >= SWIPE_MIN_X_DISTANCE && isNewAction) {
                if (dy > 0) {
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_UP);
                } else {
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_DOWN);
                }
                isNewAction = false;
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Only the two volume cells, 0 and 2, are accepted; other cells send nothing.
            tap(e, 0, 2);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();

            // A double tap on a volume cell sends one volume key through tap; elsewhere only the
            // centre cell, index 4, sends DOUBLE_TAP, and the event is consumed either way.
            if (!tap(e, 0, 2)) {
                int layoutW = touchPad.getWidth();
                int layoutH = touchPad.getHeight();

                int tabW = layoutW / 3;
                int tabH = layoutH / 3;

                if ((x / tabW) * 3 + (y / tabH) == 4) {
                    listener.onRCKeyPressed(RCListener.Keys.DOUBLE_TAP);
                }
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true keeps the detector receiving the gesture; this is also where each
            // gesture's one swipe is re-armed.
            isNewAction = true;
            return true;
        }

        // Cell index is column*3 + row over thirds of the pad. On a 300x300 pad a tap at (250,150)
        // is column 2, row 1, index 7, which sends RIGHT. targets, when given, must be sorted for
        // binarySearch, and a cell outside it returns false without sending.
        private boolean tap(MotionEvent e, int... targets) {
            int x = (int) e.getX();
            int y = (int) e.getY();

            int layoutW = touchPad.getWidth();
            int layoutH = touchPad.getHeight();

            int tabW = layoutW / 3;
            int tabH = layoutH / 3;

            // When the width is not a multiple of 3, the rightmost pixels give column 3 and an
            // index of 9 or more that matches no case, so nothing is sent yet true is returned.
            int i = (x / tabW) * 3 + (y / tabH);

            if (targets != null && Arrays.binarySearch(targets, i) < 0) {
                return false;
            }

            // From top to bottom, the left column is volume up, left and volume down, the middle
            // column is up, centre and down, and the right column is scroll up, right and scroll
            // down.
            switch (i) {
                case 3:
                    listener.onRCKeyPressed(RCListener.Keys.UP);
                    break;
                case 5:
                    listener.onRCKeyPressed(RCListener.Keys.DOWN);
                    break;
                case 1:
                    listener.onRCKeyPressed(RCListener.Keys.LEFT);
                    break;
                case 7:
                    listener.onRCKeyPressed(RCListener.Keys.RIGHT);
                    break;
                case 0:
                    listener.onRCKeyPressed(RCListener.Keys.VOLUME_UP);
                    break;
                case 2:
                    listener.onRCKeyPressed(RCListener.Keys.VOLUME_DOWN);
                    break;
                case 6:
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_UP);
                    break;
                case 8:
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_DOWN);
                    break;
                case 4:
                    listener.onRCKeyPressed(RCListener.Keys.CENTER);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * INVISIBLE keeps the hidden pad's layout space, so the pads swap without the surrounding
     * layout moving.
     */
    private void showNext() {
        if (touchPad.getVisibility() == VISIBLE) {
            touchPad.setVisibility(INVISIBLE);
            keypad.setVisibility(VISIBLE);
        } else {
            keypad.setVisibility(INVISIBLE);
            touchPad.setVisibility(VISIBLE);
        }

        ItvLog.d(TAG, "touchPad dimensions: " + touchPad.getWidth() + "x" + touchPad.getHeight());

        ItvLog.d(TAG, "keypad dimensions: " + keypad.getWidth() + "x" + keypad.getHeight());
    }

}
