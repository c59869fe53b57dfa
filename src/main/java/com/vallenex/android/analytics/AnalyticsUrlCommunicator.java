/*
 * Analytics URL communicator built on AbsUrlCommunicator with a cache TTL, reporting
 * AnalyticsCommunicator as its Singleton hash class.
 */
package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.interfaces.Singleton;

class AnalyticsUrlCommunicator extends AbsUrlCommunicator implements AnalyticsCommunicator {
    /**
     * Same as calling the constructor directly.
     */
    public static AnalyticsUrlCommunicator instantiate(Context context, int cacheTTL) {
        return new AnalyticsUrlCommunicator(context, cacheTTL);
    }

    AnalyticsUrlCommunicator(Context context, int cacheTTL) {
        super(context, cacheTTL);
    }

    @Override
    public void cleanup() {}

    @Override
    public Class<? extends Singleton> hashClass() {
        // Returns the interface, not this class, as its hash class.
        return AnalyticsCommunicator.class;
    }
}
