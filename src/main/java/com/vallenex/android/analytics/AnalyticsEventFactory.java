/*
 * Builds analytics events as JSON objects whose keys are short numeric strings. Param maps each
 * field to its key and to the Java type its value must have, and Event pairs a numeric type id
 * with the Params that event requires. createEvent always writes the type id, a timestamp and the
 * application id. It then copies each required Param from the caller's map after checking that the
 * value is present and of the right type. Timestamps are device seconds shifted by a static offset
 * that setServerTime stores, so events built after a server time update follow the server's clock.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.utils.ItvLog;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory class to create data analytics events
 * Use one of createEvent() methods to create single event JSON object
 *
 * @see Event For possible events list
 * @see Param Master param list
 */
public class AnalyticsEventFactory {

    private static final String TAG = AnalyticsEventFactory.class.getSimpleName();
    /**
     * Seconds added to the device clock to match the server clock; it is read by every createEvent
     * call and replaced as a whole by setServerTime.
     */
    private static long mServerTimeOffset = 0;

    private static final SimpleDateFormat sDateFormatter = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
    private static final StringBuilder sDebugEventBuilder = new StringBuilder();

    private static final String APPLICATION_ID = "1";

    /**
     * Marker value for a parameter that should be skipped instead of being reported as missing.
     */
    public static final Object NULL = new Object();

    /**
     * Stores and returns server time minus device time in whole seconds; a server time of 1000
     * with the device at 990 gives 10, so later events are stamped 10 seconds ahead.
     */
    public static long setServerTime( long time ) {
        return mServerTimeOffset = time - (System.currentTimeMillis() / 1000l);
    }

    /**
     * Encapsulate filed names and requested types for all possible analytics fields.
     */
    public enum Param {

        // CORE, FOR ALL ANALYTICS EVENTS
        EVENT_TYPE_ID		    ("10",	Integer.class),
        EVENT_TIME				("11", 	Long.class),
        APPLICATION_ID 		    ("12", 	String.class),


        // ASSET RELATED STATISTICS
        OBJECT_TYPE_ID 			("13", 	Integer.class),
        OBJECT_ID				("14", 	String.class),
        PROTOCOL_TYPE_ID 		("15", 	Integer.class),
        SYSTEM_STATUS_ID		("16", 	Integer.class),
        PLAYER_STATUS_ID		("17", 	Integer.class),
        TRICKPLAY_TYPE			("18", 	Integer.class),


        // LOG, ERROR HANDLING & BOOT IDS
        LOG_LEVEL_ID 			("19", 	Integer.class),
        LOG_VALUE				("20", 	String.class),
        DURATION 				("21", 	Integer.class),
        SUB_OBJECT_ID           ("22",  String.class),


        // SEARCH PARAMETERS
        EVENT_VLAUE 			(SYSTEM_STATUS_ID.getKey(), Object.class),
    ;

        private final String mKey;
        private final Class<?> mType;

        Param(String key, Class<?> type) {
            mKey = key;
            mType = type;
        }

        /**
         * Linear scan returning the first constant whose key matches; an unknown key throws
         * IllegalArgumentException rather than returning null.
         */
        public static Param getByKey(String key) {
            for (Param param : Param.values()) {
                if (param.mKey.equals(key)) {
                    return param;
                }
            }

            throw new IllegalArgumentException("Unknown Param key: " + key);
        }

        public String getKey() {
            return mKey;
        }

    }

    /**
     * Extends Throwable directly, so callers must catch or declare it, and only this class can
     * construct it through the private constructors.
     */
    public static class WrongParameterException extends Throwable {

        private WrongParameterException(String s) {
            super(s);
        }

        private WrongParameterException(Throwable e) {
            super(e);
        }
    }

    public enum Event {

        ENTER_EPG(1),
        EXIT_EPG(2),

        ENTER_WEB_VOD(3),
        EXIT_WEB_VOD(4),

        PURCHASE_VOD(41, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.EVENT_VLAUE ),
        PURCHASE_VOD_BUNDLE(44, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.SUB_OBJECT_ID, Param.EVENT_VLAUE ),
        START_PLAYING(31, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.SUB_OBJECT_ID, Param.DURATION ),
        ASSET_TRICKPLAY(35, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.TRICKPLAY_TYPE, Param.SUB_OBJECT_ID, Param.DURATION ),
        STOP_PLAYING(36, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.PLAYER_STATUS_ID, Param.SUB_OBJECT_ID, Param.DURATION ),

        TUNE_IN(51, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID,
                Param.PROTOCOL_TYPE_ID, Param.SUB_OBJECT_ID),
        TUNE_OUT(52, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID,
                Param.PROTOCOL_TYPE_ID, Param.DURATION, Param.SUB_OBJECT_ID),
        LIVE_TRICKPLAY(53, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID,
                        Param.PROTOCOL_TYPE_ID, Param.TRICKPLAY_TYPE, Param.DURATION, Param.SUB_OBJECT_ID),


        SEARCH_FEDERATED(81, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE ),
        SEARCH_VOD(82, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE ),
        SEARCH_EPG(84, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE ),

        LOGIN(101),
        LOG_OFF(102),
        BOOT(104, Param.LOG_LEVEL_ID, Param.LOG_VALUE, Param.SYSTEM_STATUS_ID )

        ;

        private final int mKey;
        private final Param[] mParams;

        /**
         * Events built with this constructor have null params, so createEvent adds only the three
         * core fields for them.
         */
        Event(int key) {
            mKey = key;
            mParams = null;
        }

        Event(int key, Param ... params) {
            mKey = key;
            mParams = params;
        }

        /**
         * The same first-match lookup as Param.getByKey, keyed by the numeric type id; for example
         * 31 yields START_PLAYING.
         */
        public static Event getByTypeID(int type) {
            for (Event event : Event.values()) {
                if (event.mKey == type) {
                    return event;
                }
            }

            throw new IllegalArgumentException("Unknown Event Type ID: " + type);
        }
    }

    /**
     *  Create JSONObject as an analytics event according to event type.
     * Pick up last mandatory params for all events
     *
     * @param event from predefined list
     * @return JSONObject representing the analytics event
     * @throws WrongParameterException if a mandatory parameter is missing or has the wrong type
     */
    public static JSONObject createEvent(Event event) throws WrongParameterException {
        return createEvent(event, null);
    }

    public static JSONObject createEvent(Event event, Map<Param, Object> params) throws WrongParameterException {
        // Both counts are only logged; a mismatch does not fail by itself, because only the
        // event's own params are checked below and extra map entries are ignored.
        int expected = event.mParams != null? event.mParams.length : 0;
        int actual = params != null? params.keySet().size() : 0;

        ItvLog.d(TAG, "expected " + expected + " params, received " + actual + " params");

        JSONObject jsonEvent = new JSONObject();
        try {
            jsonEvent.put(Param.EVENT_TYPE_ID.getKey(), event.mKey);

            // TUNE_IN events are backdated: 30000 ms converts to 30 seconds, so with device time
            // 1000 s and an offset of 10 the event time is 1000 + 10 - 30 = 980.
            final long offset = event.equals( Event.TUNE_IN ) ? TimeUnit.MILLISECONDS.toSeconds( 30000l ) : 0;
            final long timeToSend = ((System.currentTimeMillis() / 1000l) + mServerTimeOffset - offset);

            jsonEvent.put(Param.EVENT_TIME.getKey(), timeToSend );
            jsonEvent.put(Param.APPLICATION_ID.getKey(), APPLICATION_ID);

            // When the caller passes no map, required params are not checked at all and the event
            // carries only the core fields.
            if (event.mParams != null && params != null) {
                for (Param paramKey : event.mParams) {
                    Object paramValue = params.get(paramKey);

                    // A missing entry fails the whole event, while the NULL marker, compared by
                    // identity, lets a caller deliberately omit a field.
                    if (paramValue == null) {
                        throw new WrongParameterException("Event " + event.name() + " is missing parameter " + paramKey.name());
                    } else if (paramValue == NULL) {
                        ItvLog.d(TAG, "Event " + event.name() + " skips parameter " + paramKey.name());
                        continue;
                    }

                    // Boxed types must match exactly: an Integer passes for DURATION but a Long
                    // fails, and EVENT_VLAUE accepts any value.
                    if (!paramKey.mType.isInstance(paramValue)) {
                        throw new WrongParameterException("Parameter " + paramKey.name()
                                + " expects " + paramKey.mType.getSimpleName()
                                + " value but received " + paramValue.getClass().toString());
                    }

                    jsonEvent.put(paramKey.getKey(), paramValue);
                }
            }
        } catch (JSONException e) {
            throw new WrongParameterException(e);
        }

        return jsonEvent;
    }

    static String debugEvent( JSONObject event ) {
        return "";
    }

    private static Object toHumanValue(Param param, Object value) {
        return value;
    }

}
