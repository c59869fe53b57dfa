package com.vallenex.android.interfaces;

import android.content.Context;

import com.vallenex.android.backoffice.session.DeviceFollowData;

/**
 * Gives the device id used for CAS (conditional access) when the device is provisioned.
 */
public interface ICasIdProvider {

    /**
     * The id is derived from the device's provisioning data in deviceFollowData.
     */
    String getCasId(Context context, DeviceFollowData deviceFollowData);
}
