package com.vallenex.android;

/**
 * An activity told by {@link ItvFusionApp} when the network connectivity changes.
 */
public interface ConnectionListener {
    /**
     * The flag is the state after the change.
     */
    void onConnectionChanged(boolean isConnectedToInternet);
}
