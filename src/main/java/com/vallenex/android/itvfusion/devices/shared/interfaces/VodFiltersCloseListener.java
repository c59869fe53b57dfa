package com.vallenex.android.itvfusion.devices.shared.interfaces;

/**
 * Told when the VOD filters dialog closes, so the filtered list can reload.
 */
public interface VodFiltersCloseListener {

    /**
     * There are no arguments, so the listener must read the chosen filters from its own state.
     */
    void onVodFiltersClose();
}
