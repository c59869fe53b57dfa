package com.vallenex.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

    /**
     * Copies an asset into the user path under the given name; a missing asset is only logged.
     */
    public static void copyFile(Context context, String assetName, String fileName) {
        // Both streams are closed even when the copy fails.
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(new File(getUserPath(context), fileName))) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream. A full buffer never yields 0, so the loop
            // stops only at the end.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            ItvLog.w("CommonFunc", "copyFile(" + assetName + ") failed: " + e);
        }
    }
}
