package com.vallenex.android.utils;

import android.content.Context;

/**
 * Paths of the application's own storage.
 */
public final class CommonFunc {

    private CommonFunc() {
    }

    /**
     * @return the application's private data directory
     */
    public static String getUserPath(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    /**
     * @return the directory the application's native libraries are installed in
     */
    public static String getUserNativeLibPath(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }
}
