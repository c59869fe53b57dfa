package com.vallenex.android.itvfusion.devices.shared.interfaces;

/**
 * A view that shows and hides itself as one overlay.
 */
public interface VisibilitySwitcher {

    /**
     * These act on the whole overlay at once.
     */
    void show();

    void hide();
}
