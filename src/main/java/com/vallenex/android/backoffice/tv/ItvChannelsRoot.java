package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvRootObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;

/**
 * The root of the channel lineup (LIVE_CHANNEL) for search: channels are searched in the EPG's
 * lineup, not on the server.
 */
public class ItvChannelsRoot extends ItvRootObject {

    public static final String CHANNELS_ROOT = "CHANNELS_ROOT";

    public ItvChannelsRoot() {
        super(ItvObjectType.LIVE_CHANNEL);
        // The constant fills both arguments of the common info, a fixed value independent of any
        // server data.
        setCommonInfo(new CommonInfoImpl(CHANNELS_ROOT, CHANNELS_ROOT));
    }

    @Override
    public boolean isSearchable() {
        return true;
    }
}
