/*
 * Declares the remote-scheduler communicator type. Its Builder returns a
 * RemoteSchedulerUrlCommunicator created with the given context and priority.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;

import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;

public interface RemoteSchedulerCommunicator extends Communicator, Singleton {
    String TAG = RemoteSchedulerCommunicator.class.getSimpleName();

    class Builder {
        public static RemoteSchedulerCommunicator initialize(Context context, int priority) {

            return RemoteSchedulerUrlCommunicator.instantiate(context, priority);
        }
    }
}
