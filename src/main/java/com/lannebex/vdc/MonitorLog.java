/*
 * Builds tagged log entries at info, event, communications and API-call levels and writes each one
 * to Android's log. When a generated device id exists, it also stores the entry through
 * DatabaseManager and forwards it as debug text. The info, event, communications and methodCall
 * overloads all pass into the private log method, which notes the background state and strips
 * excluded properties from API-call entries. It then sends the text through NetworkManager when
 * the user is logged in and debug is active, or queues it in RequestQueue while login is in
 * progress. methodErrorCall writes straight to the error log, and the other helpers format
 * send-event fields, the caller's name and attribute maps.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Provides logging for different verbosity levels.
 */
final class MonitorLog {

    private static final String TAG = MonitorLog.class.getSimpleName();
    private static final String UNDERSCORE_SYMBOL = "_";
    private static final String PROPERTY_FORMAT = "%s:%s";
    /**
     * Prefix that marks API-call entries; log checks event names for it to decide whether
     * properties are filtered, so changing it changes which entries get filtered.
     */
    static final String VDC_API_CALL_TAG = "VDC_API CALL: ";
    private static final String MONITOR_ERROR_DESCRIPTION = " Method call with wrong params(Null object or empty string on required params):";
    private static final String MONITOR_ERROR_TAG = "MonitorAgent";
    private static final String MONITOR_ERROR_DIVIDER ="\n_____________________________________________________________________________";

    private MonitorLog() {
    }

    /**
     * Overloads without properties pass an empty array, so the logged text ends with "[]".
     */
    static void info(Context context, Configuration conf, String message) {
        info(context, conf, message, new String[] {});
    }

    static void info(Context context, Configuration conf, String message, String... properties) {
        // Each level prepends its own tag and stamps the entry with the current time before
        // handing it to log.
        log(context, conf, new LogEvent("[info] " + message, System.currentTimeMillis(), properties));
    }

    static void event(Context context, Configuration conf, String message) {
        event(context, conf, message, new String[]{});
    }

    static void event(Context context, Configuration conf, String message, String... properties) {
        log(context, conf, new LogEvent("[EVENT] " + message, System.currentTimeMillis(), properties));
    }

    static void communications(Context context, Configuration conf, String message) {
        communications(context, conf, message, new String[]{});
    }

    static void communications(Context context, Configuration conf, String message, String... properties) {
        log(context, conf, new LogEvent("[comms] " + message, System.currentTimeMillis(), properties));
    }

    static void methodCall(Context context, Configuration conf, String message) {
        methodCall(context, conf, message, new String[] {});
    }

    static void methodCall(Context context, Configuration conf, String message, String... properties) {
        // An explicit null array is replaced with an empty one, so the entry prints "[]" instead
        // of "null".
        properties = properties != null ? properties : new String[] {};
        log(context, conf, new LogEvent(VDC_API_CALL_TAG + message, System.currentTimeMillis(), properties));
    }

    static void methodErrorCall(String methodName, String... params){
        StringBuilder messageBuilder = new StringBuilder();

        messageBuilder.append(MONITOR_ERROR_DESCRIPTION);
        messageBuilder.append("\n Method: ");
        messageBuilder.append(methodName);
        if (params != null && params.length != 0) {
            // The two replacements mark empty values after a colon with quotes. For example,
            // "[id:, name:x]" becomes "[id:\"\", name:x]", and a trailing "[name:x, id:]" becomes
            // "[name:x, id:\"\"]".
            String paramsString = Arrays.toString(params).replaceAll(":\\s*,", ":\"\",").replaceAll(":\\s*]", ":\"\"]");
            messageBuilder.append(", params:");
            messageBuilder.append(paramsString);
        }

        messageBuilder.append(MONITOR_ERROR_DIVIDER);

        Log.e(MONITOR_ERROR_TAG, messageBuilder.toString());
    }

    private static void log(Context context, Configuration conf, LogEvent event) {
        boolean inForeground;

        try {
            // If the foreground state can't be read, the entry is treated as foreground and gets
            // no background suffix.
            inForeground = Foreground.get().isForeground();
        } catch (IllegalStateException | NullPointerException e) {
            Log.d(TAG, "Can't detect parent application foreground state");
            inForeground = true;
        }

        String properties = event.getName() + " " + Arrays.toString(event.getProperties());

        if (!inForeground) {
            properties = properties + " (application in background)";
        }

        // The full, unfiltered text always reaches the Android log, whatever the device id or
        // login state.
        Log.i(TAG, properties);
        if (event.getName() != null && event.getName().startsWith(VDC_API_CALL_TAG)) {
            // API call properties are filtered before being sent as debug data
            List<String> safeArrayList = new ArrayList<>();
            if (event.getProperties() != null && event.getProperties().length > 0) {
                for (String value: event.getProperties()) {
                    boolean contains = false;
                    for (String exclude :  DebugNetworkService.EXCLUDED_DEBUG_PROPERTIES) {
                        // The match is a case-insensitive prefix test. Since properties have the
                        // form "key:value", a value is dropped when its start matches any excluded
                        // entry.
                        if (value.toLowerCase().startsWith(exclude.toLowerCase())) {
                            contains = true;
                        }
                    }
                    if (!contains) {
                        safeArrayList.add(value);
                    }
                }

            }

            String safeProperties =
                    event.getName() + " " + Arrays.toString(safeArrayList.toArray());
            // With an empty device id, nothing is stored or sent, and only the Log.i line above
            // remains.
            String deviceId = MonitorAgent.getInstance().getGeneratedUid();
            if (!TextUtils.isEmpty(deviceId)) {
                try {
                    // The whole event, including any excluded properties, is stored with the limit
                    // read from "limit_value"; only the network text is filtered.
                    DatabaseManager.getInstance().addLogEvent(event, conf.getInt("limit_value"));
                } catch (IllegalStateException e) {
                    // An IllegalStateException here is logged, and control still goes on to the
                    // login checks below.
                    Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
                }

                // If logged in, the text is sent only when "debug_active" is set. If login is in
                // progress, it is queued. In any other case it is not sent.
                if (MonitorAgent.getInstance().getLoginManager().isLoggedIn()) {
                    if (conf.is("debug_active")) {
                        NetworkManager.sendDebug(context, deviceId, safeProperties, conf);
                    }
                } else if (MonitorAgent.getInstance().getLoginManager().isLoginInProgress()) {
                    RequestQueue.getInstance().add(new RequestQueue.DebugRequest(deviceId, safeProperties));
                }
            }
        } else {
            // Entries without the API-call prefix are stored and sent with every property
            // unfiltered.
            String strProperties = event.getName() + " " + Arrays.toString(event.getProperties());
            String deviceId = MonitorAgent.getInstance().getGeneratedUid();
            if (!TextUtils.isEmpty(deviceId)) {
                try {
                    DatabaseManager.getInstance().addLogEvent(event, conf.getInt("limit_value"));
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
                }

                if (MonitorAgent.getInstance().getLoginManager().isLoggedIn()) {
                    if (conf.is("debug_active")) {
                        NetworkManager.sendDebug(context, deviceId, strProperties, conf);
                    }
                } else if (MonitorAgent.getInstance().getLoginManager().isLoginInProgress()) {
                    RequestQueue.getInstance().add(new RequestQueue.DebugRequest(deviceId, strProperties));
                }
            }
        }
    }

    /**
     * Joins the four data fields with colons; values 1, 2, 3 and 4 give "1:2:3:4".
     */
    static String formatDataArray(SendEvent event) {
        StringBuilder stringBuilder = new StringBuilder();
        return stringBuilder
                .append(event.getD0())
                .append(":")
                .append(event.getD1())
                .append(":")
                .append(event.getD2())
                .append(":")
                .append(event.getD3())
                .toString();
    }

    /**
     * Uses the same colon-joined layout as formatDataArray, but for the four register fields.
     */
    static String formatRegisterArray(SendEvent event) {
        StringBuilder stringBuilder = new StringBuilder();
        return stringBuilder
                .append(event.getR0())
                .append(":")
                .append(event.getR1())
                .append(":")
                .append(event.getR2())
                .append(":")
                .append(event.getR3())
                .toString();
    }

    public static String getMethodName() {
        String methodName = "";
        final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Index 3 is taken as the frame to name, so calling this through an extra wrapper method
        // shifts which name is returned; a stack of three or fewer frames gives "".
        if(stackTraceElements.length > 3) {
            methodName = stackTraceElements[3].getMethodName();
            if(!TextUtils.isEmpty(methodName)) {
                methodName = getFormattedMethodName(methodName);
            }
        }
        return methodName;
    }

    private static String getFormattedMethodName(String methodName) {
        // The lookahead splits before each uppercase letter without dropping it. "startSession"
        // becomes "start" and "Session", then "start_session"; "getURL" becomes "get_u_r_l".
        String[] words = methodName.split("(?=\\p{Upper})");

        StringBuilder builder = new StringBuilder();
        for(String word:words) {
            if (builder.length() != 0) {
                builder.append(UNDERSCORE_SYMBOL);
            }
            builder.append(word.toLowerCase());
        }
        return builder.toString();
    }


    /**
     * Each entry becomes "NAME:value", using the enum constant's name. Order follows the map's
     * iteration order, and a null value prints as "null".
     */
    public static String[] getLoginProperties(Map<Monitor.LoginAttribute, Object> attributes) {

        if(attributes == null || attributes.isEmpty()) {
            return new String[] {};
        } else {

            int index = 0;
            String[] properties = new String[attributes.size()];
            for(Map.Entry<Monitor.LoginAttribute, Object> attribute : attributes.entrySet()) {
                properties[index++] = String.format(PROPERTY_FORMAT, attribute.getKey().name(), attribute.getValue());
            }
            return properties;
        }
    }

    /**
     * Keys of any type are formatted with %s. A null or empty map gives an empty array, never
     * null.
     */
    public static String[] getProperties(Map<?, String> attributes) {
        if(attributes == null || attributes.isEmpty()) {
            return new String[] {};
        }

        int index = 0;
        String[] properties = new String[attributes.size()];

        for(Map.Entry<?, String> attribute : attributes.entrySet()) {
            properties[index++] = String.format(PROPERTY_FORMAT, attribute.getKey(), attribute.getValue());
        }
        return properties;
    }
}
