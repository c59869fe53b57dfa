package com.vallenex.android.itvfusion.devices.shared.interfaces;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * Selects an episode in the details screen and starts playing it.
 */
public interface AutoPlayListener {

    /**
     * The episode is selected and played in one call, so callers need not select it first.
     */
    void selectAndPlay(CommonInfo episode);
}
