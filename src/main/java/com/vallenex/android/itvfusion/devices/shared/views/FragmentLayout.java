package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of a fragment page: the fragment controller (with its {@code title} container) stacked
 * above the {@code content} container that SharedFragment.presentView fills.
 */
public class FragmentLayout extends LinearLayout {

    public FragmentLayout(Context context) {
        this(context, null);
    }

    public FragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so an inflated FragmentLayout is vertical whatever orientation its XML
        // gives.
        setOrientation(VERTICAL);
    }
}
