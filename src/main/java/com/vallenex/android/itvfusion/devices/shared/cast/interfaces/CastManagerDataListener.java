package com.vallenex.android.itvfusion.devices.shared.cast.interfaces;

import com.google.android.gms.cast.framework.CastSession;
import com.vallenex.android.interfaces.CommonInfo;

/**
 * Receives the result of the parental check of the item being cast.
 */
public interface CastManagerDataListener {

    /**
     * @param info            the item being cast, resolved from its URI
     * @param adult           whether the item counts as adult or restricted content
     * @param restrictedUntil when the restriction window ends in ms since the epoch, or -1 when
     *                        no window applies
     * @param restricted      whether the item is restricted now
     * @param deviceId        this device's id
     * @param castSession     the session the item plays in
     */
    void receivedData(CommonInfo info, Boolean adult, Long restrictedUntil, boolean restricted, String deviceId, CastSession castSession);
}
