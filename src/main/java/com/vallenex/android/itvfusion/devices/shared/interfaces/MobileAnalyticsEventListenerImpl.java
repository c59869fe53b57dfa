package com.vallenex.android.itvfusion.devices.shared.interfaces;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.analytics.AnalyticsEventFactory;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.utils.ItvLog;

/**
 * The phone and tablet analytics listener: the shared playback, purchase and search events, plus
 * entering and leaving the EPG and VOD tabs.
 */
public class MobileAnalyticsEventListenerImpl extends AnalyticsEventListenerImpl {

    private static final String TAG = MobileAnalyticsEventListenerImpl.class.getSimpleName();

    public MobileAnalyticsEventListenerImpl(AnalyticsDataManager analytics) {
        super(analytics);
    }

    /**
     * @param fragmentType the ordinal of the {@link ItvFragmentType} entered
     */
    @Override
    public void onTabEnter(int fragmentType) {
        addTabEvent(fragmentType, AnalyticsEventFactory.Event.ENTER_EPG, AnalyticsEventFactory.Event.ENTER_WEB_VOD);
    }

    /**
     * @param fragmentType the ordinal of the {@link ItvFragmentType} left
     */
    public void onTabExit(int fragmentType) {
        addTabEvent(fragmentType, AnalyticsEventFactory.Event.EXIT_EPG, AnalyticsEventFactory.Event.EXIT_WEB_VOD);
    }

    /**
     * Live TV counts as the EPG tab; the storefront, home and filtered pages as the VOD tab. Other
     * screens send nothing.
     */
    private void addTabEvent(int fragmentType, AnalyticsEventFactory.Event epg, AnalyticsEventFactory.Event vod) {
        // An out-of-range ordinal is ignored instead of indexing past values().
        if (fragmentType < 0 || fragmentType >= ItvFragmentType.values().length) {
            return;
        }
        AnalyticsEventFactory.Event e;
        // The int is an ordinal, so reordering ItvFragmentType changes which tab a given number
        // means.
        switch (ItvFragmentType.values()[fragmentType]) {
            // For example, LIVE_TV's ordinal sends ENTER_EPG from onTabEnter and EXIT_EPG from
            // onTabExit.
            case LIVE_TV:
                e = epg;
                break;
            case VOD:
            case VOD_FILTERS:
            case VOD_STOREFRONT:
            case RECOMMENDATIONS:
                e = vod;
                break;
            default:
                return;
        }
        try {
            ItvLog.d(TAG, "Adding analytics event " + e.name());
            addEvent(AnalyticsEventFactory.createEvent(e));
        } catch (AnalyticsEventFactory.WrongParameterException ex) {
            ItvLog.w(TAG, ex.toString());
        }
    }
}
