package com.vallenex.android.utils;

import android.os.Bundle;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.Set;

/**
 * Log proxy
 */
public class ItvLog {

    /**
     * Severity codes taken by log(); any other value is logged as verbose.
     */
    public static final int SEVERITY_ERROR = 0;
    public static final int SEVERITY_WARNING = 1;
    public static final int SEVERITY_INFO = 2;
    public static final int SEVERITY_DEBUG = 3;
    public static final int SEVERITY_VERBOSE = 4;

    /**
     * Compile-time switch. While false, every v, d, dJson and dFull call does nothing, including
     * building its format string.
     */
    public static final boolean DEBUG = false;

    private static final boolean ERROR = true;
    private static final boolean WARNING = true;
    private static final boolean INFO = true;

    private static final boolean WTF = true;
    /**
     * Partner logging stays off while this is false, so p() never writes anything.
     */
    private static final boolean PARTNER = false;

    /**
     * Chunk size used by dJson and dFull when they split a long body across several log lines.
     */
    private static final int LOGCAT_MAX_LENGTH = 3950;

    /**
     * Severity of logs
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogSeverity {
    }

    /**
     * Entry point to log
     */
    public static void log(@LogSeverity int severity, String tag, String msg, Throwable throwable){
        // Unknown severities fall through to verbose, so they are dropped whenever DEBUG is off.
        switch(severity) {
            case SEVERITY_ERROR:
                e(tag, msg, throwable);
                break;
            case SEVERITY_WARNING:
                w(tag, msg, throwable);
                break;
            case SEVERITY_INFO:
                i(tag, msg, throwable);
                break;
            case SEVERITY_DEBUG:
                d(tag, msg, throwable);
                break;
            case SEVERITY_VERBOSE:
            default:
                v(tag, msg, throwable);
                break;
        }
    }

    // Internal logging
    public static void v(String tag, String msg) {
        if (DEBUG) Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable throwable) {
        if (DEBUG) Log.v(tag, msg, throwable);
    }

    public static void v(String tag, String msg, Object ... args) {
        // Locale.ROOT keeps number and date formatting the same on every device locale.
        if (DEBUG) Log.v(tag, String.format(Locale.ROOT, msg, args));
    }

    public static void d(String tag, String msg) {
        if (DEBUG) Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        if (DEBUG) Log.d(tag, msg, throwable);
    }

    public static void d(String tag, String msg, Object ... args) {
        if (DEBUG) Log.d(tag, String.format(Locale.ROOT, msg, args));
    }

    // Partner logging
    public static void p(String tag, String msg) {
        if (PARTNER) {
            Log.d(tag, msg);
        }
    }

    // Info logging
    public static void i(String tag, String msg) {
        if (INFO) Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable throwable) {
        if (INFO) Log.i(tag, msg, throwable);
    }

    public static void i(String tag, String msg, Object ... args) {
        if (INFO) Log.i(tag, String.format(Locale.ROOT, msg, args));
    }

    // Warnings
    public static void w(String tag, String msg) {
        if (WARNING) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        if (WARNING) Log.w(tag, msg, throwable);
    }

    public static void w(String tag, String msg, Object ... args) {
        if (WARNING) Log.w(tag, String.format(Locale.ROOT, msg, args));
    }

    // Errors
    public static void e(String tag, String msg) {
        if (ERROR) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (ERROR) Log.e(tag, msg, throwable);
    }

    public static void e(String tag, String msg, Object ... args) {
        if (ERROR) Log.e(tag, String.format(Locale.ROOT, msg, args));
    }

    public static void wtf(String tag, String msg) {
        if (WTF) Log.wtf(tag, msg);
    }

    public static void wtf(String tag, String msg, Throwable throwable) {
        if (WTF) Log.wtf(tag, msg, throwable);
    }

    /**
     * Truncates & prints json log, prints each part separately
     */
    public static void dJson(String tag, String desc, String body) {
        // body must not be null, or length() throws.
        if (DEBUG) {
            int length = body.length();

            //Print entire json if it is short enough
            if (length < 4000) {
                // Bodies under 4000 characters are printed whole under the caller's tag. Longer
                // ones are split into LOGCAT_MAX_LENGTH chunks logged under the fixed tag "JSON".
                d(tag, desc + body);
                return;
            }

            // Rounds up so the last partial chunk is printed. For example, 8000 characters / 3950
            // gives 3 parts: 0-3950, 3950-7900 and 7900-8000.
            int parts = (int) Math.ceil(length / (float) LOGCAT_MAX_LENGTH);
            String subStr = null;
            for (int i = 0; i < parts; i++) {
                int start = LOGCAT_MAX_LENGTH * i;
                int end = LOGCAT_MAX_LENGTH * (i + 1);
                // Clamps the last chunk to the string length so substring does not throw.
                subStr = body.substring(start, end > length ? length : end);
                // Every chunk repeats desc, so each log line can be identified on its own.
                d("JSON", desc + subStr);
            }
        }
    }

    /**
     * Truncates big logs into multiple lines and prints them
     */
    public static void dFull(String tag, String desc, String body) {
        if (DEBUG) {
            int length = body.length();
            // An empty body gives 0 parts, so nothing is logged, not even desc.
            int parts = (int) Math.ceil(length / (float) LOGCAT_MAX_LENGTH);

            String subStr = null;
            for (int i = 0; i < parts; i++) {
                int start = LOGCAT_MAX_LENGTH * i;
                int end = LOGCAT_MAX_LENGTH * (i + 1);
                subStr = body.substring(start, end > length ? length : end);
                d(tag, desc + subStr);
            }
        }
    }

    // Describing objects
    public static String describe(Object obj) {
        StringBuilder sb = new StringBuilder();
        return append(obj, sb).toString();
    }

    /**
     * Bundles and Object arrays are expanded recursively. Anything else uses toString(), and null
     * is written as "null".
     */
    private static StringBuilder append(Object obj, StringBuilder sb) {
        if (obj instanceof Bundle) {
            return append((Bundle) obj, sb);
        } else if (obj instanceof Object[]) {
            return append((Object[]) obj, sb);
        } else {
            return sb.append(obj == null ? "null" : obj.toString());
        }
    }

    private static StringBuilder append(Bundle b, StringBuilder sb) {
        sb.append(" (Bundle: ");
        Set<String> set = b.keySet();
        for(String key: set){
            sb.append('(');
            sb.append(key);
            sb.append(" ");
            // Values are described recursively, so nested Bundles and arrays appear inline.
            append(b.get(key),sb);
            sb.append(')');
        }
        sb.append(')');
        return sb;
    }

    private static StringBuilder append(Object[] oArray, StringBuilder sb) {
        sb.append('[');
        if(oArray.length > 0) {
            for (Object o : oArray) {
                append(o, sb).append(", ");
            }
            // Removes the trailing ", " after the last element. The length check above keeps this
            // from cutting into "[" when the array is empty.
            sb.setLength(sb.length()-2);
        }
        sb.append(']');
        return sb;
    }
}
