package com.vallenex.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Helpers shared by the application and its screens.
 */
public final class SharedUtils {

    private SharedUtils() {
    }

    /**
     * @return true when the device has, or is bringing up, a network connection
     */
    public static boolean isConnectedOrConnectingToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is reported as no connection.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which counts as offline.
        return info != null && info.isConnectedOrConnecting();
    }
}
