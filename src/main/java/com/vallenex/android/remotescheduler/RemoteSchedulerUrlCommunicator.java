/*
 * Implements RemoteSchedulerCommunicator on top of AbsUrlCommunicator, adding only construction
 * and a Singleton key. Instances come from instantiate, since the constructor is private.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.interfaces.Singleton;

public class RemoteSchedulerUrlCommunicator extends AbsUrlCommunicator implements RemoteSchedulerCommunicator {

    private static final String TAG = RemoteSchedulerUrlCommunicator.class.getSimpleName();

    // Prefers the application context when one is available
    public static RemoteSchedulerUrlCommunicator instantiate(Context appContext, int priority) {
        // The application context outlives activities; the passed context is kept only when it
        // returns no application context.
        appContext = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        return new RemoteSchedulerUrlCommunicator(appContext, priority);
    }

    private RemoteSchedulerUrlCommunicator(Context context, int priority) {
        super(context, priority);
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        // Reports the interface rather than this class as the Singleton key.
        return RemoteSchedulerCommunicator.class;
    }

    @Override
    public void cleanup() {

    }

}
