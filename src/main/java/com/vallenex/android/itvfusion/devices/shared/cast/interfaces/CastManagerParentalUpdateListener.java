package com.vallenex.android.itvfusion.devices.shared.cast.interfaces;

import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;

/**
 * Told when the parental state of the content being cast changes.
 */
public interface CastManagerParentalUpdateListener {

    /**
     * Only the new status is passed, so a listener that needs the previous one must keep it
     * itself.
     */
    void onParentalUpdate(CastManager.CastParentalStatus status);
}
