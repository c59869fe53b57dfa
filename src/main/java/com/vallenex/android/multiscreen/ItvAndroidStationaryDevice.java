/*
 * Dummy device that reports the Android stationary screen type; ItvDummyDevice supplies the rest.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.constants.ItvScreenType;

public class ItvAndroidStationaryDevice extends ItvDummyDevice {
    @Override
    public ItvScreenType getType() {
        return ItvScreenType.ANDROID_STATIONARY;
    }
}
