// Stand-in for the player SDK's logger (com.telvinex.OSMPUtils.voLog), written from its callers in
// com.telvinex.OSMPAdMgr and VOVMXLibrary: it writes to android.util.Log.
package com.telvinex.OSMPUtils;

import android.util.Log;

import java.util.Locale;

public class voLog {
    private static boolean sPrintLog = true;

    public static boolean enablePrintLog() {
        return sPrintLog;
    }

    /** The SDK loads its native log library from this path; the stand-in logs through android.util.Log only. */
    public static void initLogLib(String libPath) {
    }

    public static void v(String tag, String msg) {
        if (sPrintLog) Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sPrintLog) Log.i(tag, msg);
    }

    public static void i(String tag, String format, Object... args) {
        if (sPrintLog) Log.i(tag, String.format(Locale.ROOT, format, args));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }
}
