/*
 * Drains stored monitoring events to the server on the service's worker thread. An intent whose
 * EVENT_TYPE is FLAG_SEND_EVENTS starts sendCollectedData. That method reads the pending events
 * from DatabaseManager and sends each one through sendEvent, with a fixed holdoff between retries.
 * It deletes every event the server accepts, then reads again until the store is empty or one
 * event uses up its retry budget. sendEvent puts the event fields into the query string and POSTs
 * the event properties as JSON. The end of sendCollectedData and onDestroy both clear the shared
 * sending-in-progress preference.
 */
package com.lannebex.vdc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * helper for handle sending collected data to server.
 */
public final class EventNetworkService extends IntentService {
    public static final String TAG = EventNetworkService.class.getSimpleName();

    public static final String EVENT_TYPE = "event_type";

    public static final int FLAG_SEND_EVENTS = 0x002;

    /**
     * A constructor is required, and must call the super {@link IntentService#IntentService(String)}
     * constructor with a name for the worker thread.
     */
    public EventNetworkService() {
        super(EventNetworkService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra yields -1, which falls through to the default branch and is only logged.
        int eventType = intent.getIntExtra(EVENT_TYPE, -1);
        switch (eventType) {
            case FLAG_SEND_EVENTS:
                // The configuration is read from the MonitorAgent singleton when the intent is
                // handled, not taken from the intent.
                sendCollectedData(getBaseContext(), MonitorAgent.getInstance().getCurrentConfig());
                break;
            default:
                Log.e(TAG, "Unsupported event type " + eventType);
        }
    }

    void sendCollectedData(Context context, Configuration configuration) {
        boolean failed = false;
        // Starts as an empty list. If the first read throws because the library is not
        // initialised, the send loop below never runs and the method only clears the in-progress
        // flag.
        List<SendEvent> eventList = new ArrayList<>();
        try {
            eventList = DatabaseManager.getInstance().getEvents(context, configuration);
            for (SendEvent eventItem : eventList) {
                Log.i(TAG + " retrieve : ", String.valueOf(eventItem.getEventId()));
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
        }
        // Each pass sends the current snapshot, then re-reads the store so events added in the
        // meantime are also sent. It ends when a read returns nothing or an event's retry budget
        // runs out.
        while (!failed && !eventList.isEmpty()) {

            for (SendEvent event : eventList) {
                // Once one event times out, the rest of this snapshot is skipped without any send
                // attempt, and those events stay stored.
                if (failed) {
                    continue;
                }
                boolean sent = false;
                int retryCount = 0;

                while (!sent && !failed) {
                    sent = sendEvent(context, event, configuration);
                    if (!sent) {
                        retryCount = retryCount + 1;

                        long holdoff = configuration.getLong("holdoff");
                        long timeout = configuration.getLong("holdoff_limit");
                        // Elapsed time is computed as retries times holdoff, not measured, so time
                        // spent inside the request is not counted. Example: holdoff 1000,
                        // holdoff_limit 5000 and delay_communication 30000 give four sleeps of
                        // 1000 ms. The fifth failure makes timeElapsed 5000, which reaches the
                        // limit and ends the whole run.
                        long timeElapsed = retryCount * configuration.getLong("holdoff");
                        long communicationTimeout = configuration.getLong("delay_communication");

                        // Whichever of holdoff_limit and delay_communication is smaller acts as
                        // the cap.
                        if ((timeElapsed >= timeout) || (timeElapsed >= communicationTimeout)) {
                            failed = true;
                            MonitorLog.communications(context, configuration, "EVENT TIMEOUT: " + timeElapsed + " ms");
                        } else {
                            MonitorLog.communications(context, configuration, "EVENT HOLDOFF: " + timeElapsed + " ms");
                            SystemClock.sleep(holdoff);
                            MonitorLog.communications(context, configuration, "EVENT RETRIED: " + retryCount + ": name=" + event.getName());
                        }
                    }
                }
                // Only accepted events are deleted, so a failed event stays in the store for a
                // later run.
                if (sent) {
                    try {
                        DatabaseManager.getInstance().deleteEvent(event);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
                    }
                }

            }
            if (!failed) {
                try {
                    eventList = DatabaseManager.getInstance().getEvents(context, configuration);
                    for (SendEvent eventItem : eventList) {
                        Log.i(TAG + " retrieve : ", String.valueOf(eventItem.getEventId()));
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
                }
            }
        }
        // Reached on both loop exits, the empty store and the timeout.
        Preferences.getInstance(context).setSendingInProgress(false);
    }

    /**
     * Returns true only for RESPONSE_SUCCESS whose parsed status is exactly "success". A transport
     * error (RESPONSE_INTERNAL_ERROR), any other status code, or any other parsed status returns
     * false and triggers a retry.
     */
    boolean sendEvent(Context context, SendEvent event, Configuration configuration) {
        String serverUrl;

        Log.d(TAG, "SendEvent request (" + event.getName() + " ts=" + event.getTimestamp() + ")");
        StringBuilder uri = new StringBuilder();

        // A bare host gets the configured login protocol, or http when none is set. A value that
        // already carries a protocol is used as is.
        serverUrl = configuration.get("monitor_server_ip");
        if (!NetworkUtils.containsProtocol(serverUrl)) {
            if (configuration.hasLoginProtocol()) {
                serverUrl = configuration.getLoginProtocol() + "://" + serverUrl;
            } else {
                serverUrl = "http://" + serverUrl;
            }
        }
        uri.append(serverUrl);
        // The separator is added only when missing, so the script path is joined with exactly one
        // slash.
        if (!serverUrl.endsWith("/")) {
            uri.append("/");
        }
        uri.append("mirimon/cgi-bin/sigevent.pl");

        uri.append("?a=").append("se");
        uri.append("&m=").append(configuration.getMeId());
        uri.append("&di=").append(event.getEventId());

        // The addition is summed into the flags only when it is positive. Example: flags 0x10 plus
        // addition 0x1 sends df=11, while an addition of 0 or less sends the flags alone.
        if (event.getFlagsAddition() > 0) {
            uri.append("&df=").append(Long.toHexString(event.getFlags() + event.getFlagsAddition()));
        } else {
            uri.append("&df=").append(Long.toHexString(event.getFlags()));
        }
        uri.append("&dt=").append(event.getDt());
        uri.append("&dms=").append(event.getDms());

        uri.append("&d0=").append(formatDValue(event.getD0()));
        uri.append("&d1=").append(formatDValue(event.getD1()));
        uri.append("&d2=").append(formatDValue(event.getD2()));
        uri.append("&d3=").append(formatDValue(event.getD3()));
        uri.append("&r0=").append(formatRValue(event.getR0()));
        uri.append("&r1=").append(formatRValue(event.getR1()));
        uri.append("&r2=").append(formatRValue(event.getR2()));
        uri.append("&r3=").append(formatRValue(event.getR3()));

        String body;
        // This is the event's age in ms at send time. It is clamped to 0 when the clock reads
        // earlier than the stored timestamp, so dlt is never negative.
        long delta = System.currentTimeMillis() - event.getTimestamp();

        if (delta < 0) {
            delta = 0;
        }
        uri.append("&dlt=").append(delta);

        try {
            body = JsonUtils.mapToJson(event.getProperties()).toString();
        } catch (Exception e) {
            // A property map that cannot be converted still gets sent, with an empty body.
            body = "";
            Log.e(TAG, "Error in sendEvent method. mapToJson error", e);
        }
        String urlString = uri.toString();
        Log.d(TAG, "sendEvent url: " + urlString);

        int communicationTimeout = configuration.getInt("delay_communication");
        // The same delay_communication value bounds each request here and the total retry time in
        // sendCollectedData.
        NetworkUtils.Response httpResponse = NetworkUtils.doPostRequest(urlString, communicationTimeout, body, "application/x-www-form-urlencoded");
        if (httpResponse.code == NetworkUtils.RESPONSE_INTERNAL_ERROR) {

            Log.d(TAG, "send event to server error (" + event.getName() + ")");
            return false;
        } else if (httpResponse.code != NetworkUtils.RESPONSE_SUCCESS) {
            Log.e(TAG, "Bad HTTP answer: statusCode=" + httpResponse.code);
            Log.d(TAG, "send event to server error (" + event.getName() + ")");
            return false;
        }
        XmlParser.EventSendResponse response = XmlParser.parseEventSendResponse(httpResponse.responseString);
        // Any other status, including an empty one, counts as failure, so the caller retries.
        if (!TextUtils.isEmpty(response.status) && "success".equals(response.status)) {
            Log.d(TAG, "send event to server success (" + event.getName() + ")");

            // Pattern letter k renders the hour as 1 to 24. The formatted date only appears in the
            // communications log.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd:kk:mm:ss.SSS z", Locale.ENGLISH);

            MonitorLog.communications(context, configuration, "Event sent: " + event.getName() + " [timestamp: " + event.getTimestamp() + ", date: " + formatter.format(new Date(event.getTimestamp())) + ", severity: " + event.getFlags() + ",id:" + event.getEventId() + ", f:" + event.getFlagName() + "] [" + MonitorLog.formatDataArray(event) + "][" + MonitorLog.formatRegisterArray(event) + "]",
                    new String[]{"d:[" + MonitorLog.formatDataArray(event) + "]", "r:[" + MonitorLog.formatRegisterArray(event) + "]"});
            return true;
        } else {
            Log.d(TAG, "send event to server error (" + event.getName() + ")");
            return false;
        }
    }

    /**
     * Renders the value as exactly 8 lowercase hex digits. Shorter values are zero-padded, so 0xAB
     * gives 000000ab. Longer values keep only their low 8 digits, because substring(len) drops len
     * leading characters from the 8+len string. A negative value, whose hex form has 16 digits,
     * therefore sends its low 32 bits.
     */
    static String formatDValue(long D) {
        String dVal = Long.toHexString(D);
        return ("00000000" + dVal).substring(dVal.length());
    }

    /**
     * Uses the same padding and truncation as formatDValue, here for the r0 to r3 fields.
     */
    static String formatRValue(long R) {
        String dVal = Long.toHexString(R);
        return ("00000000" + dVal).substring(dVal.length());
    }

    @Override
    public void onDestroy() {
        // Clears the in-progress flag again when the service is destroyed, whether or not
        // sendCollectedData reached its own reset.
        Preferences pref = Preferences.getInstance(getApplicationContext());
        pref.setSendingInProgress(false);
        super.onDestroy();
    }
}
