package com.vallenex.android.itvfusion.devices.shared.interfaces;

import com.vallenex.android.backoffice.vod.VodFilterItem;

/**
 * Told when the user taps a VOD filter chip.
 */
public interface OnFilterClickListener {

    /**
     * The tapped item itself is passed, and the listener decides what a tap does to the filters.
     */
    void onFilterClicked(VodFilterItem item);
}
