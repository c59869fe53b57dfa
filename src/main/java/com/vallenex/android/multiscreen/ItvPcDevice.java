package com.vallenex.android.multiscreen;

import com.vallenex.android.constants.ItvScreenType;

/**
 * Reuses ItvAndroidTabDevice behaviour and only reports its own screen type.
 */
public class ItvPcDevice extends ItvAndroidTabDevice {
    @Override
    public ItvScreenType getType() {
        return ItvScreenType.PC;
    }
}
