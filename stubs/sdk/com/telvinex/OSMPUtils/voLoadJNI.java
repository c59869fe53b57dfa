// Stand-in for the player SDK's native library loader (com.telvinex.OSMPUtils.voLoadJNI), written from
// its caller VOOSMPAdMgrImpl.loadJNI: it loads lib<name>.so from the given path when it is there,
// else by name from java.library.path.
package com.telvinex.OSMPUtils;

import java.io.File;

public class voLoadJNI {
    public static boolean loadProductLib(String path, String name) {
        try {
            File lib = new File(path == null ? "" : path, "lib" + name + ".so");
            if (path != null && lib.isFile()) {
                System.load(lib.getAbsolutePath());
            } else {
                System.loadLibrary(name);
            }
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            voLog.e("voLoadJNI", "cannot load lib" + name + ": " + e.getMessage());
            return false;
        }
    }
}
