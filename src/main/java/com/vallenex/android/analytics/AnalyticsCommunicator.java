package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;

/**
 * The HTTP client the analytics manager sends its events with.
 */
interface AnalyticsCommunicator extends Communicator, Singleton {
}
