package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.vallenex.android.itvfusion.devices.shared.interfaces.VisibilitySwitcher;

/**
 * An overlay over the tablet main screen (the multi-screen flipper, the remote control). It starts
 * hidden; {@link #hold(int)} names the child it shows and hides together with itself.
 */
public class OverlayHolder extends FrameLayout {

    private View held;

    public OverlayHolder(Context context) {
        this(context, null);
    }

    public OverlayHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hidden from the start, so isHidden is true until show is called.
        setVisibility(GONE);
    }

    /**
     * @param childId id of the view, inside this holder, to show and hide with it
     */
    public void hold(int childId) {
        // The id is looked up among this holder's children, so call this after they are inflated.
        // An unknown id leaves held null, and then only the holder itself shows and hides.
        held = findViewById(childId);
    }

    public void show() {
        setVisibility(VISIBLE);
        if (held instanceof VisibilitySwitcher) {
            ((VisibilitySwitcher) held).show();
        } else if (held != null) {
            held.setVisibility(VISIBLE);
        }
    }

    public void hide() {
        if (held instanceof VisibilitySwitcher) {
            ((VisibilitySwitcher) held).hide();
        } else if (held != null) {
            held.setVisibility(GONE);
        }
        setVisibility(GONE);
    }

    public boolean isHidden() {
        // INVISIBLE also counts as hidden.
        return getVisibility() != VISIBLE;
    }
}
