/*
 * Collects analytics event batches from the data manager and posts them as JSON to an ingest
 * endpoint, signing each request with a server-corrected timestamp and an MD5 checksum. The
 * constructor must run off the main thread. It builds the endpoint URLs, reads the config, arms
 * the first SEND on a main-looper handler, and then fetches server time to compute a clock offset.
 * Each SEND runs sendNow on the main thread, which hands the flushed batch to the static worker
 * thread and re-arms itself after mTimeout. The worker runs mQueuedSend, which gets the manager
 * through ItvSession rather than a captured instance. The handler and worker are static, so all
 * instances share them.
 */
package com.vallenex.android.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.QueuedThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager implements Singleton {

    private static final String TAG = AnalyticsManager.class.getSimpleName();
    private static final String SERVICE = "/AnalyticsWS/eventApp/rest/processEvent";

    private static final String GET_UUID = "/getUUID";
    private static final String INGEST = "/ingest";

    private static final int ANALYTICS_10 = 1;
    private static final int ANALYTICS_20 = 2;
    
    /**
     * Maps each header field to the numeric-string key it is written under in the JSON header.
     */
    private enum EventHeader {
        SYSTEM_TYPE_ID("1", Integer.class),
        SUBSYSTEM_TYPE_ID("2", Integer.class),
        SUBSYSTEM_ID("3", String.class),
        CUSTOMER_ID("4", String.class),
        ACCOUNT_ID("5", Integer.class),
        ;
        private final String mKey;

        EventHeader(String key, Class<?> clazz) {
            mKey = key;
        }
    }
    
    private static class Builder {
        /**
         * Puts the events, in list order, under "event" inside the header, and wraps everything in
         * "eventHeader", giving {"eventHeader":{"1":1,"2":..,"3":..,"4":..,"5":..,"event":[...]}}.
         */
        public static JSONObject create(AnalyticsManager manager, ArrayList<JSONObject> data) throws JSONException {
            final JSONObject json = new JSONObject();
            final JSONObject header = new JSONObject();

            //system type is always 1
            header.put(EventHeader.SYSTEM_TYPE_ID.mKey, 1);
            header.put(EventHeader.SUBSYSTEM_TYPE_ID.mKey, manager.mSubsystemTypeId);

            header.put(EventHeader.SUBSYSTEM_ID.mKey, manager.mSubsystemId);
            header.put(EventHeader.CUSTOMER_ID.mKey, manager.mCustomerId);
            header.put(EventHeader.ACCOUNT_ID.mKey, manager.mAccountId);

            ItvLog.d(TAG, "Analytics header: " + header.toString());

            JSONArray eventArray = new JSONArray();
            for (JSONObject event : data) {
                eventArray.put(event);
            }

            header.put("event", eventArray);
            json.put("eventHeader", header);

            return json;
        }
    }

    /**
     * Runs on the worker thread once per queued batch. It returns without sending when there is no
     * current manager or the batch is empty. URI, IO and JSON failures are logged and not
     * rethrown.
     */
    private static final QueuedThread.Runnable<ArrayList<JSONObject>> mQueuedSend = new QueuedThread.Runnable<ArrayList<JSONObject>>() {
        @Override
        public void run(ArrayList<JSONObject> events) {

            final AnalyticsDataManager dataManager = ItvSession.getInstance().getAnalytics();
            final AnalyticsManager self = dataManager.getSession();

            if(self == null) return;

            if (events.size() == 0) {
                return;
            }

            try {
                final JSONObject json = Builder.create(self, events);

                ItvLog.d(TAG, "Sending to: " + self.mIngestURL.toURI().toString());

                final Map<String, String> headers = new HashMap<>(3);
                headers.put("Content-Type", "application/json");

                // The token is server-corrected epoch seconds, and chk ties that same string to
                // the private key, so both headers must be built from one value.
                final String serverTime = String.valueOf(self.getCurrentServerTimeStamp());
                ItvLog.d(TAG, "Setting server timestamp to " + serverTime);

                headers.put("token", serverTime);
                headers.put("chk", self.getChkMD5(serverTime));

                // Sent only when the server config carried a serviceProviderId.
                if (self.mServiceProviderId != null) {
                    headers.put("puid", self.mServiceProviderId);
                }


                final String data = json.toString();
                final Communicator.HttpResponse response = self.getCommunicator().post(self.mIngestURL, headers, data);

                final String body = response.read();

                // A 200 response body is read as the new server time in seconds; a non-numeric
                // body is only logged.
                if(response.code == 200) {
                    try {
                         dataManager.onUpdateServerTime(Long.parseLong(body));
                    }
                    catch(final NumberFormatException e) {
                        ItvLog.w(TAG, String.format("Error on update server time. Body: %s", body));
                    }
                }
                else {
                    ItvLog.w(TAG, String.format("Error sending events to Analytics. Response: %s", response.toString()));
                }


            } catch (URISyntaxException | IOException | JSONException e) {
                ItvLog.w(TAG, e.toString());
            }
            ItvLog.d(TAG, "sendNow() finished");
        }
    };

    /**
     * Null if the platform lacks MD5; getChkMD5 uses it directly.
     */
    final static MessageDigest MD5Generator;
    static {
        MessageDigest result;
        try {
            result = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            result = null;
        }
        MD5Generator = result;
    }

    static private AnalyticsHandler mHandler;
    static private QueuedThread<ArrayList<JSONObject>> mWorkerThread = null;

    private URL mIngestURL;
    private final String mServiceProviderId;
    private final String mKey;

    final int apiLevel;
    private final int mSubsystemTypeId;
    private final String mSubsystemId, mCustomerId, mAccountId;
    private int mTimeout;
    private long mServerTimeOffset;
    private URL mGetUuidURL;
    private final AnalyticsDataManager mDataManager;
    private final AnalyticsUrlCommunicator mCommunicator;

    /**
     * Throws InstantiationException on the main thread or for an unparsable address. It throws
     * JSONException when "frequency" or "privateKey" is absent from the config.
     */
    AnalyticsManager(final Context context, final AnalyticsDataManager dataManager, final String serverAddress, JSONObject data, int cacheTTL, DeviceFollowData.DeviceType deviceType, String subSystemId, String customerId, String accountId) throws JSONException, InstantiationException {
        Context appContext = context;
        if(context.getApplicationContext() != null) {
            appContext = context.getApplicationContext();
        }

        if(Looper.myLooper() == Looper.getMainLooper()) {
            throw new InstantiationException(TAG + " cannot be initialized on the main thread");
        }
        try {
            mIngestURL = getIngestURL(serverAddress);
            mGetUuidURL = getUuidURL(serverAddress);
        } catch (MalformedURLException e) {
            throw new InstantiationException(TAG + " address not a valid URL");
        }

        //API version defaults to 1.0 when missing
        String apiVersion = data.optString("version", "1.0");
        mServiceProviderId = data.optString("serviceProviderId", null);

        if(apiVersion.compareTo("2.0") >= 0) {
            apiLevel = ANALYTICS_20;
        }
        else {
            apiLevel = ANALYTICS_10;
        }

        // Frequency is in minutes, so 5 becomes 5 * 60 * 1000 = 300000 ms between sends.
        mTimeout = data.getInt("frequency") * 60 * 1000;

        mKey = data.getString("privateKey");

        mSubsystemTypeId = deviceType.getAnalyticsSubsystemType();

        mDataManager = dataManager;
        mCommunicator = new AnalyticsUrlCommunicator(appContext, cacheTTL);
        mSubsystemId = subSystemId;
        mCustomerId = customerId;
        mAccountId = accountId;

        // The handler uses the main looper, so sendNow always runs there; the first send comes one
        // full interval after construction.
        mHandler = new AnalyticsHandler(Looper.getMainLooper(), this);
        mHandler.sendEmptyMessageDelayed(AnalyticsHandler.SEND, mTimeout);

        // Runs last, after every field is set, because it does network IO and may throw when the
        // server does not answer 200.
        initializeDataManager(data);
    }

    private AnalyticsCommunicator getCommunicator() {
        return mCommunicator;
    }

    /**
     * Stores the config first, then fetches server time: GET for API level 2, POST with an empty
     * body for level 1. On IOException the offset stays 0. A non-numeric body throws
     * NumberFormatException out of the constructor.
     */
    private void initializeDataManager(JSONObject data) throws JSONException, InstantiationException {
        Communicator.HttpResponse response;
        try {
            mDataManager.setServerData(data);
            final AnalyticsCommunicator communicator = getCommunicator();
            if(apiLevel >= ANALYTICS_20) {
                response = communicator.get(mGetUuidURL, null);
            }
            else {
                response = communicator.post(mGetUuidURL, null, "");
            }

            final String body = response.read();

            if(response.code != 200) {
                throw new InstantiationException("No server connection");
            }

            mServerTimeOffset = mDataManager.onUpdateServerTime(Long.parseLong(body));

        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public void cleanup() {}

    @Override
    public Class<? extends Singleton> hashClass() {
        return this.getClass();
    }

    /**
     * Cancels the pending SEND, so periodic sending stops until resume re-arms it; queued batches
     * are untouched.
     */
    static void pause() throws InstantiationException {
        if(mHandler == null) {
            throw new InstantiationException(TAG + " is not instantiated");
        }
        ItvLog.d(TAG, "pausing...");
        mHandler.removeMessages(AnalyticsHandler.SEND);
    }

    /**
     * Needs both the handler and the worker and the main thread; releases the worker with unlock,
     * then cancels the periodic SEND.
     */
    void stop() throws InstantiationException, CalledFromWrongThreadException {
        if(mHandler == null || mWorkerThread == null) {
            throw new InstantiationException(TAG + " not instantiated");
        }

        if(Looper.myLooper() != Looper.getMainLooper()) {
            throw new CalledFromWrongThreadException(TAG + ".stop() must be called from main thread");
        }

        mWorkerThread.unlock();
        mHandler.removeMessages(AnalyticsHandler.SEND);
    }


    /**
     * Clearing first avoids a duplicate SEND; the immediate SEND runs sendNow, which re-arms the
     * interval.
     */
    void resume() throws InstantiationException {
        if(mHandler == null) {
            throw new InstantiationException(TAG + " not instantiated");
        }
        ItvLog.d(TAG, "resuming...");
        mHandler.removeMessages(AnalyticsHandler.SEND);
        mHandler.sendEmptyMessage(AnalyticsHandler.SEND);
    }



    private URL getUuidURL(String server) throws MalformedURLException {
        return new URL(ItvEdgeManager.appendPath(server, SERVICE + GET_UUID));
    }

    private URL getIngestURL(String server) throws MalformedURLException {
        return new URL(ItvEdgeManager.appendPath(server, SERVICE + INGEST));
    }

    /**
     * Always re-arms the next SEND, so the cycle continues even with no worker. In that case flush
     * is not called, and events stay in the data manager for a later send.
     */
    void sendNow() {
        mHandler.removeMessages(AnalyticsHandler.SEND);
        if(mWorkerThread != null) {
            mWorkerThread.add(mDataManager.flush());
        }
        else {
            ItvLog.d(TAG, "worker thread not initialized, reschedule send after " + mTimeout);
        }


        mHandler.sendEmptyMessageDelayed(AnalyticsHandler.SEND, mTimeout);
    }

    /**
     * Stops any previous worker before replacing it, so one worker consumes the shared queue; a
     * wrong-thread exception is logged, not thrown.
     */
    public static void startWorkerThread() {
        ItvLog.d(TAG, "startWorkerThread()");
        try {
            if(mWorkerThread != null) {
                mWorkerThread.stopRunning();
            }
            mWorkerThread = new QueuedThread<>(mQueuedSend);
            mWorkerThread.start();
        } catch (CalledFromWrongThreadException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Local epoch seconds plus the server offset: 5,000,500 ms gives 5000 s, and with an offset of
     * 12 the result is 5012.
     */
    private long getCurrentServerTimeStamp() {
         return mServerTimeOffset + (System.currentTimeMillis()/1000);
    }

    //checksum of the private key followed by the timestamp
    private String getChkMD5(String timeStamp) throws UnsupportedEncodingException {
        // ASCII bytes of key then timestamp are digested into 16 bytes, returned as 32 lowercase
        // hex characters.
        final String md5string = mKey + timeStamp;
        ItvLog.d(TAG, "Calculating md5 for timestamp " + timeStamp);
        return bytesToHex(MD5Generator.digest(md5string.getBytes("US-ASCII")));
    }

    /**
     * Writes two characters per byte, high nibble first. Masking with 0xFF makes byte -81 become
     * 175, which maps to 'A' and 'F' and then "af" after lowercasing.
     */
    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            final int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars).toLowerCase(Locale.US);
    }

    /**
     * Handles only SEND, delegating to the manager it was built with; other message codes are
     * ignored.
     */
    private static class AnalyticsHandler extends Handler {
        final static private int SEND = 0;

        final private AnalyticsManager mManager;

        private AnalyticsHandler(Looper looper, AnalyticsManager self) {
            super(looper);
            mManager = self;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND:
                    if (mManager != null) {
                        mManager.sendNow();
                    }
                    break;
            }
        }
    }

}
