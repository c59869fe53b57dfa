package com.vallenex.android.multiscreen;

import com.vallenex.android.constants.ItvScreenType;

/**
 * Reuses ItvAndroidPhoneDevice behaviour and only reports its own screen type.
 */
public class ItvPhoneDevice extends ItvAndroidPhoneDevice {
    @Override
    public ItvScreenType getType() {
        return ItvScreenType.PHONE;
    }
}
