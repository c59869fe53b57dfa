/*
 * Keeps an HTTP link to the MSCS service for multiscreen commands, held as a single static
 * instance. The constructor must run on the main thread and picks the login mode. In header login
 * the constructor registers at once; otherwise it waits for the session token first. The promise
 * callbacks then chain register, device listing and the start of both threads. The read thread
 * posts read requests in a loop and hands each received payload to the listener. The write thread
 * sends queued outgoing messages. release() stops both loops, and its interrupt makes the write
 * thread post an unregister request.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Looper;
import android.text.TextUtils;

import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Threads and callbacks reach the live object through mInstance and getInstance(). After release()
 * they get null or an InstantiationException, and they use that to stop.
 */
public class MscsHttpCommunicator extends AbsMseCommunicator {

    /**
     * Assigned by instantiate() and set back to null in the finally block of release(). The list
     * and token callbacks check it for null, so they do nothing once the instance has been
     * released.
     */
    private static MscsHttpCommunicator mInstance;
    private static final String TAG = MscsHttpCommunicator.class.getSimpleName();
    /**
     * Loop condition of the write thread. It is volatile because release() and the read thread
     * clear it from other threads.
     */
    private volatile boolean mRunning;
    private final ReadThread mReadThread;
    private final WriteThread mWriteThread;
    /**
     * Reads and writes each post through their own communicator. The register, list and unregister
     * requests also use the write communicator.
     */
    private final MscsCommunicator mReadCommunicator;
    private final MscsCommunicator mWriteCommunicator;
    /**
     * Both promise fields are kept only so that unsubscribe() can detach the callbacks when the
     * instance is released.
     */
    private Promise<Void> registerTokenPromise;
    private Promise<Void> listDevicePromise;
    private static final String TOKEN_KEY = "token";
    private final boolean isHeaderLogin;
    /**
     * Null in header login mode, because no token is fetched; every use of it checks for null
     * first.
     */
    private final Promise<String> getTokenPromise;
    private final SessionDataManager sessionDataManager;
    private final ItvEdgeManager edgeManager;
    /**
     * Holds multiScreenAddress and either a token or an Authorization value. It is filled by
     * setMscsData() before registering, and startThreads() hands the same object to both threads.
     */
    private JSONObject mscsData;
    /**
     * Static, so the count survives reinstantiation. instantiate() resets it only when http is
     * true. With MAX_RETRIES 1, the first rejected read raises it to 1 and reinstantiates; a
     * second one raises it to 2 and does not.
     */
    private static int retriesCounter = 0;
    private static final int MAX_RETRIES = 1;

    private MscsHttpCommunicator(Context context, int timeout, SessionDataManager sessionDataManager, ItvEdgeManager edgeManager) throws InstantiationException {
        // Keeps the application context in place of the caller's context whenever one is
        // available.
        if (context.getApplicationContext() != null) context = context.getApplicationContext();
        // Checked before any field is set, so a call from another thread throws and no threads or
        // communicators are created.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new InstantiationException(MscsHttpCommunicator.class.getSimpleName() + " must be instantiated on the main thread");

        this.sessionDataManager = sessionDataManager;
        this.edgeManager = edgeManager;
        mReadCommunicator = MscsCommunicator.Builder.newInstance(context, timeout);
        mWriteCommunicator = MscsCommunicator.Builder.newInstance(context, timeout);
        // Set before either thread exists, so the write thread's loop sees true from its first
        // check.
        mRunning = true;
        mReadThread = new ReadThread("MSCS Read Thread");
        mWriteThread = new WriteThread("MSCS Write Thread");

        // The mscs endpoint's token-login flag decides the mode for the whole life of this
        // instance. It also decides what release() does when the session is cleared.
        isHeaderLogin = edgeManager.getSessionResult().getEndPoint(EndPoint.Id.mscs).isTokenLogin();

        // Header login already has its credentials from the session result, so registration starts
        // here. The token path starts it later, from getTokenCallback.
        if (isHeaderLogin) {
            getTokenPromise = null;
            startRegister();

        } else {
            getTokenPromise = sessionDataManager.getToken();
            getTokenPromise.subscribe(getTokenCallback);
        }
    }

    public static boolean isInstantiated() {
        return mInstance != null;
    }

    /**
     * Replaces mInstance with a new object. When http is true, the retry budget for rejected reads
     * is restored first.
     */
    public static void instantiate(Context context, int timeout, boolean http, SessionDataManager sessionDataManager, ItvEdgeManager edgeManager) throws InstantiationException {
        if (http) retriesCounter = 0;
        mInstance = new MscsHttpCommunicator(context, timeout, sessionDataManager, edgeManager);
    }

    /**
     * setMscsData() must come first, because the register request reads both its URL and its token
     * from mscsData.
     */
    private void startRegister() {
        setMscsData();
        registerTokenPromise = registerMscsTokenPromise();
        registerTokenPromise.subscribe(registerToken);
    }

    /**
     * Both threads share one mscsData reference. They are started only from the list-devices
     * callback, so they run only after registration has succeeded.
     */
    private void startThreads() {
        mInstance.mReadThread.setMscsData(mscsData);
        mInstance.mWriteThread.setMscsData(mscsData);
        mInstance.mReadThread.start();
        mInstance.mWriteThread.start();
    }


    public static MscsHttpCommunicator getInstance() throws InstantiationException {
        if (mInstance != null) return mInstance;
        throw new InstantiationException(MscsHttpCommunicator.class.getSimpleName() + " not instantiated");
    }

    /**
     * appendPath can throw IllegalArgumentException, and the thread loops catch it and log it.
     */
    private String getReadAddress(String baseUrl) throws IllegalArgumentException {
        return ItvEdgeManager.appendPath(baseUrl, "read/");
    }

    private String getWriteAddress(String baseUrl) throws IllegalArgumentException {
        return ItvEdgeManager.appendPath(baseUrl, "write/");
    }

    /**
     * Reacts only when the requester is the read thread; anything else is just logged.
     * registerToken passes mReadThread, so an expired token on register also uses up the retry
     * budget. StbManager.getInstance() can throw InstantiationException, which goes to the caller.
     */
    private void notifyRequestRejected(int responseCode, Thread requester, boolean alreadyLoggedIn) throws InstantiationException {
        if (requester == mReadThread) {  // a rejected MSCS read re-establishes the MSCS session
            ItvLog.d(TAG, "Request returned " + responseCode + ". Handle it!");
            if (++retriesCounter <= MAX_RETRIES) StbManager.getInstance().reInstantiate(getClass(), alreadyLoggedIn);
        } else {
            ItvLog.d(TAG, "Request returned " + responseCode + ". Not my read, do not care!");
        }
    }

    @Override
    public void cleanup() {
    }

    /**
     * Clears both loop flags before interrupting, so each thread exits once it wakes. When the
     * write thread is interrupted during its wait, it posts the unregister request. Any exception
     * is swallowed, and mInstance still ends up null.
     */
    public static void release(boolean clearSession) {
        try {
            if (mInstance != null) {
                mInstance.mRunning = false;
                mInstance.mReadThread.running = false;
                mInstance.mReadThread.interrupt();
                mInstance.mWriteThread.interrupt();  // this thread will unregister from MSCS
                mInstance.unsubscribe();  // unsubscribe from currently running promises

                // Clearing the session triggers a new automatic login in header mode. In token
                // mode it resets the stored MSCS data.
                if (clearSession) {
                    if (mInstance.isHeaderLogin) {
                        mInstance.edgeManager.doAutoLogin();  // re login
                    } else {
                        mInstance.sessionDataManager.setMscsData(null); // reset MSCS data
                    }
                }

                if (mInstance.getTokenPromise != null) {
                    // Passes FULL when the session is cleared and FAILURES_ONLY otherwise.
                    mInstance.getTokenPromise.forgetResult(clearSession ? Promise.Amnesia.FULL : Promise.Amnesia.FAILURES_ONLY);
                }
            }
        } catch (Exception e) {
        } finally {
            mInstance = null; // also in finally to always be null
        }
    }

    @Override
    public void sendCommandDelayed(final ItvScreenDevice device, final String command, final boolean blueTooth, int delayInMillis) {
        // Wraps the device and command in an MSEMessage and adds it to the write thread's queue;
        // send() wakes that thread.
        if (mWriteThread != null) {
            MSEMessage message = new MSEMessage(device, command);
            mWriteThread.send(message);
        }
    }

    /**
     * Detaches every callback whose promise was created, so a result that arrives after release()
     * does not go on with the chain.
     */
    private void unsubscribe() {
        if (getTokenPromise != null) getTokenPromise.unsubscribe(getTokenCallback);
        if (registerTokenPromise != null) registerTokenPromise.unsubscribe(registerToken);
        if (listDevicePromise != null) listDevicePromise.unsubscribe(listDevicesToken);
    }

    /**
     * On success, registration goes on to device listing. An expired token (403) is handled like a
     * rejected read with alreadyLoggedIn set to true. If StbManager is not available, everything
     * is released and the session cleared. Any other failure releases the instance but keeps the
     * session.
     */
    private Promise.Callback<Void> registerToken = new Promise.AbstractCallback<Void>() {
        @Override
        protected void onArrival(Void obj) {
            ItvLog.d(TAG, "registerToken onArrival()");
            listDevicePromise = MscsHttpCommunicator.this.listDevicesPromise();
            listDevicePromise.subscribe(listDevicesToken);
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.d(TAG, "registerToken error()", e);
            if (e instanceof EdgeCommException.TokenExpired) {
                try {
                    mInstance.notifyRequestRejected(403, mReadThread, true);
                } catch (InstantiationException ie) {
                    MscsHttpCommunicator.release(true); //cleanup
                }
            } else {
                MscsHttpCommunicator.release(false);  // if register fails for another reason, we need to cleanup but keep the session.
            }
        }
    };

    /**
     * The threads start whether the listing succeeds or fails. The mInstance check skips this if
     * release() has already run.
     */
    private Promise.Callback<Void> listDevicesToken = new Promise.AbstractCallback<Void>() {
        @Override
        protected void onArrival(Void obj) {
            ItvLog.d(TAG, "listDevicesToken onArrival()");
            if (mInstance != null) {
                startThreads();
            }
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.d(TAG, "listDevicesToken error()", e);
            if (mInstance != null) {
                startThreads(); // Do not care
            }
        }
    };

    /**
     * A token that arrives starts registration. A token failure releases the instance and clears
     * the session.
     */
    private Promise.Callback<String> getTokenCallback = new Promise.AbstractCallback<String>() {
        @Override
        protected void onArrival(String obj) {
            ItvLog.d(TAG, "getTokenCallback onArrival()");
            startRegister();
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.d(TAG, "getTokenCallback error()", e);
            MscsHttpCommunicator.release(true); // kill everything and clear the session
        }

    };

    /**
     * Runs on the edge manager's network promise. It appends "register/" by plain string
     * concatenation. The body is read before the switch, so both exception types carry the
     * server's response text: 200 resolves, 403 becomes TokenExpired, and any other code becomes
     * an EdgeCommException with that code.
     */
    private Promise<Void> registerMscsTokenPromise() {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                String payload = getRegisterPayload();
                URL url = new URL(getMscsServiceAddress() + "register/");
                Communicator.HttpResponse postResponse = mWriteCommunicator.post(url, getAuthHeader(mscsData), payload);
                String responseData = postResponse.read();
                switch (postResponse.code) {
                    case 200:
                        ItvLog.d(TAG, "MSCS register successful");
                        return null;
                    case 403:
                        throw new EdgeCommException.TokenExpired(responseData);
                    default:
                        throw new EdgeCommException(new EdgeCommError(postResponse.code, responseData));
                }
            }
        });
    }

    /**
     * Takes the communicator and data as arguments because the write thread calls it with its own
     * mscsData reference. The response code is only logged, and the promise resolves whatever the
     * code is.
     */
    private Promise<Void> unregisterMscsTokenPromise(final MscsCommunicator mscsCommunicator, final JSONObject mscsData) {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                ItvLog.d(TAG, "Unregister from MSCS");
                String payload = getUnregisterPayload(getToken(mscsData));
                ItvLog.d(TAG, withoutToken(payload));
                URL url = new URL(ItvEdgeManager.appendPath(getMscsServiceAddress(mscsData), "unregister/"));
                Communicator.HttpResponse postResponse = mscsCommunicator.post(url, getAuthHeader(mscsData), payload);
                postResponse.read();
                ItvLog.d(TAG, "MSCS Unregister returned " + postResponse.code);
                return null;
            }
        });
    }

    /**
     * Compares the server's device list with the devices StbManager holds for this communicator.
     * Devices the server no longer lists are reported as ByeBye, and devices it newly lists as
     * Hello. Example: known A and B, server lists B and C: ByeBye for A, Hello for C, nothing for
     * B. A response other than 200 resolves without doing anything.
     */
    private Promise<Void> listDevicesPromise() {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                URL url = new URL(getMscsServiceAddress() + "list/");
                String payload = getRegisterPayload();
                Communicator.HttpResponse postResponse = mWriteCommunicator.post(url, getAuthHeader(mscsData), payload);
                String responseString = postResponse.read();
                int responseCode = postResponse.code;
                switch (responseCode) {
                    case 200:
                        //Parse result
                        ItvLog.d(TAG, responseString);
                        try {
                            JSONObject responseList = new JSONObject(responseString);
                            JSONArray deviceIdList;
                            // A response without deviceIDList counts as an empty list, so every
                            // known device gets a ByeBye.
                            if (responseList.has("deviceIDList")) {
                                deviceIdList = responseList.getJSONArray("deviceIDList");
                            } else {
                                deviceIdList = new JSONArray();
                            }
                            ArrayList<JSONObject> newDevices = new ArrayList<>();
                            boolean isNew;
                            ArrayList<ItvScreenDevice> devicesKnown = new ArrayList<>();
                            StbManager stbManager = StbManager.getInstance();
                            ArrayList<ItvScreenDevice> devices = stbManager.getAllDevicesFrom(MscsHttpCommunicator.class);

                            for (int i = 0; i < deviceIdList.length(); i++) {
                                isNew = true;
                                // A JSONException here, or in the payload builders, jumps to the
                                // catch below and skips all of the remaining ByeBye and Hello
                                // notifications.
                                JSONObject deviceJson = (JSONObject) deviceIdList.get(i);
                                for (ItvScreenDevice device : devices) {
                                    if (deviceJson.getString("deviceID").equals(device.getIdentifier())) {
                                        devicesKnown.add(device);
                                        isNew = false;
                                        break;
                                    }
                                }
                                if (isNew) {
                                    newDevices.add(deviceJson);
                                }
                            }
                            // After this removal, devices holds only the known devices that the
                            // server did not list.
                            devices.removeAll(devicesKnown);
                            for (ItvScreenDevice device : devices) {
                                // process device List and send the DeviceIds to be removed from UI
                                String byebye = getByeByePayload(device);
                                if (mListenerRef != null) {
                                    OnCommandReceivedListener listener = mListenerRef.get();
                                    if (listener != null) {
                                        listener.onCommandReceived(null, byebye, MscsHttpCommunicator.class);
                                    }
                                }
                            }
                            for (JSONObject jsonObject : newDevices) {
                                // announce the newly listed devices
                                String hello = getHelloPayload(jsonObject);
                                ItvLog.d(TAG, "Device received from MSCS: " + hello);
                                if (mListenerRef != null) {
                                    OnCommandReceivedListener listener = mListenerRef.get();
                                    if (listener != null) {
                                        listener.onCommandReceived(null, hello, MscsHttpCommunicator.class);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                }
                return null;
            }
        });
    }

    /**
     * getToken() returns "" when mscsData has no token key, as in header login mode, so the token
     * is left out of the payload. The device fields always come from the session manager and
     * StbManager.
     */
    private String getRegisterPayload() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        String token = getToken();
        if (!TextUtils.isEmpty(token)) {
            jsonObject.put(TOKEN_KEY, token);
        }

        jsonObject.put("deviceID", sessionDataManager.getDeviceId());
        jsonObject.put("customerID", sessionDataManager.getCustomerId());
        jsonObject.put("deviceName", StbManager.deviceName);
        jsonObject.put("deviceType", StbManager.deviceType.name());
        return jsonObject.toString();
    }

    /**
     * Same token rule as the register payload, but only the sender's device id is sent with it.
     */
    private String getUnregisterPayload(String token) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (!TextUtils.isEmpty(token)) {
            jsonObject.put(TOKEN_KEY, token);
        }
        jsonObject.put("deviceID", sessionDataManager.getDeviceId());
        return jsonObject.toString();
    }

    /**
     * Built in the same command shape that the listener receives from MSCS, so a removed device is
     * handled like one that said goodbye itself.
     */
    private String getByeByePayload(ItvScreenDevice device) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Command", "ByeBye");
        jsonObject.put("CustomerID", sessionDataManager.getCustomerId());
        jsonObject.put("DeviceID", device.getIdentifier());
        jsonObject.put("ProtocolVersion", "2.0");
        return jsonObject.toString();
    }

    /**
     * getString throws JSONException if the listed device lacks deviceType, deviceID or
     * deviceName. That ends the whole listing pass in its catch.
     */
    private String getHelloPayload(JSONObject deviceJson) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Command", "Hello");
        jsonObject.put("CustomerID", sessionDataManager.getCustomerId());
        jsonObject.put("Type", deviceJson.getString("deviceType"));
        jsonObject.put("DeviceID", deviceJson.getString("deviceID"));
        jsonObject.put("DeviceName", deviceJson.getString("deviceName"));
        jsonObject.put("ProtocolVersion", "2.0");
        return jsonObject.toString();
    }

    // Copy of a request payload without the token, safe for logging
    private static String withoutToken(String payload) throws JSONException {
        // Parses the payload again and serializes it, so the logged key order can differ from the
        // payload that was sent.
        JSONObject copy = new JSONObject(payload);
        copy.remove(TOKEN_KEY);
        return copy.toString();
    }

    private String getMscsServiceAddress() throws JSONException {
        return getMscsServiceAddress(mscsData);
    }

    /**
     * getString throws JSONException when multiScreenAddress is missing. Surrounding whitespace is
     * trimmed before the path is appended.
     */
    private static String getMscsServiceAddress(JSONObject mscsData) throws JSONException {
        return mscsData.getString("multiScreenAddress").trim();
    }

    private String getToken() {
        return getToken(mscsData);
    }

    private static String getToken(JSONObject mscsData) {
        return mscsData.optString(TOKEN_KEY);
    }

    private void setMscsData() {
        // Header login builds the data from the endpoint base URL and the session's Authorization
        // header and carries no token. Token mode uses the data stored in the session manager.
        if (isHeaderLogin) {
            EndPoint mscsEndPoint = edgeManager.getSessionResult().getEndPoint(EndPoint.Id.mscs);
            try {
                mscsData = new JSONObject()
                        .put("multiScreenAddress", mscsEndPoint.getBaseUrl())
                        .put("Authorization", edgeManager.getSessionResult().getAuthorizationHeader().get("Authorization"));
            } catch (JSONException e) {
            } // won't happen
        } else {
            mscsData = sessionDataManager.getMscsData();
        }
    }

    /**
     * Returns an empty map when mscsData has no Authorization key, so the request is sent without
     * that header.
     */
    private static Map<String, String> getAuthHeader(JSONObject mscsData) {
        Map<String, String> headers = new HashMap<>();
        if (mscsData.has("Authorization")) {
            headers.put("Authorization", mscsData.optString("Authorization"));
        }
        return headers;
    }

    /**
     * Posts read requests one after another until running is cleared. Each 200 response is split
     * into payload entries that go to the listener.
     */
    private class ReadThread extends Thread {
        /**
         * Kept apart from the outer mRunning; release() and a rejected read clear both flags.
         */
        private volatile boolean running = false;
        /**
         * Zero means the last request succeeded. The value grows only on IOException and goes back
         * to zero after each 200.
         */
        private long backOffSleepSeconds = 0;
        /**
         * Set by startThreads() before start(); until then it is null.
         */
        JSONObject mscsData = null;
        private static final long MAX_BACK_OFF_SLEEP_SECONDS = 100;

        private ReadThread(String name) {
            super(name);
        }

        private void setMscsData(JSONObject mscsData) {
            this.mscsData = mscsData;
        }

        @Override
        public synchronized void start() {
            // Set before super.start(), so the first check in run() already sees true.
            running = true;
            super.start();
        }

        private void backOff() {
            // The delay runs 2, 4, 8, 16, 32, 64 seconds and then stays at 100. An interrupt from
            // release() ends the sleep early, and the loop then sees running cleared.
            backOffSleepSeconds = (backOffSleepSeconds == 0) ? 2 : Math.min(MAX_BACK_OFF_SLEEP_SECONDS, backOffSleepSeconds * 2);
            long millis = backOffSleepSeconds * 1000;
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ignored) { }
        }

        @Override
        public void run() {
            // Tags this thread's sockets with TrafficStats tag 1, so its traffic is counted
            // separately.
            TrafficStats.setThreadStatsTag(1);
            while (running) {
                try {
                    ItvLog.d(TAG, "Opening MSCS read request");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(TOKEN_KEY, getToken(mscsData));
                    jsonObject.put("deviceID", sessionDataManager.getDeviceId());

                    // getInstance() throws InstantiationException once release() has run. The
                    // catch below turns that into the end of the thread.
                    URL url = new URL(getInstance().getReadAddress(getMscsServiceAddress(mscsData)));
                    String payload = jsonObject.toString();
                    ItvLog.d(TAG, "Read payload: " + withoutToken(payload));

                    Communicator.HttpResponse response = getInstance().mReadCommunicator.post(url, getAuthHeader(mscsData), payload);
                    String responseData = response.read();

                    ItvLog.d(TAG, "MSCS read returned " + response.code);
                    switch (response.code) {
                        case 200:
                            // An empty 200 body means there are no messages. The thread still
                            // resets the back-off and opens the next read right away.
                            if (!responseData.isEmpty()) { // parse payload
                                ItvLog.d(TAG, "MSCS read request payload " + responseData);
                                // Even when one response holds several 350 entries, the device
                                // list is fetched only once.
                                boolean listCalled = false;
                                JSONObject message = new JSONObject(responseData);
                                JSONArray payloadList = message.getJSONArray("payloadList");
                                int payloadCount = payloadList.length(); // process list of messages one by one
                                ItvLog.d(TAG, "MSCS read request payload | payloadList count = " + payloadCount);
                                for (int j = 0; j < payloadCount; j++) {
                                    JSONObject payloadObj = (JSONObject) payloadList.get(j);
                                    int code = payloadObj.getInt("code");
                                    String type = payloadObj.optString("type");
                                    String inPayload;
                                    ItvLog.d(TAG, "MSCS read request payload | code = " + code);
                                    // Order matters here. Resync and EAS are only taken when the
                                    // code is not 350, and a voice-gateway command is taken
                                    // whatever its code. Every other entry, including a 350 that
                                    // carries any type, goes to the code switch.
                                    if (code != 350 && "Resync".equals(type)) {
                                        inPayload = payloadObj.optString("payload");
                                        if (TextUtils.isEmpty(inPayload)) {
                                            // A Resync entry without a payload is passed on as
                                            // resyncType 0.
                                            inPayload = "{\"resyncType\":0}";
                                        }
                                        if (mListenerRef != null) {
                                            OnCommandReceivedListener listener = mListenerRef.get();
                                            if (listener != null) {
                                                listener.onResyncCommandReceived(inPayload);
                                            }
                                        }
                                    } else if (code != 350 && "EAS".equals(type)) {
                                        // getString throws if the payload is missing. The
                                        // JSONException catch then drops the rest of this
                                        // response, and the next read starts without back-off.
                                        inPayload = payloadObj.getString("payload");
                                        if (mListenerRef != null) {
                                            OnCommandReceivedListener listener = mListenerRef.get();
                                            if (listener != null) {
                                                listener.onEASCommandReceived(inPayload);
                                            }
                                        }
                                    } else if ("command".equals(type) && "VOICEGATEWAY".equals(payloadObj.optString("serviceId"))) {
                                        inPayload = payloadObj.getString("payload");
                                        if (mListenerRef != null) {
                                            OnCommandReceivedListener listener = mListenerRef.get();
                                            if (listener != null) {
                                                listener.onVoiceCommandReceived(inPayload);
                                            }
                                        }
                                    } else {
                                        switch (code) {
                                            case 200: // regular command
                                                inPayload = payloadObj.getString("payload");
                                                if (mListenerRef != null) {
                                                    OnCommandReceivedListener listener = mListenerRef.get();
                                                    if (listener != null) {
                                                        listener.onCommandReceived(null, inPayload, MscsHttpCommunicator.class);
                                                    }
                                                }
                                                break;
                                            case 350:
                                                // re list should be triggered
                                                if (!listCalled) {
                                                    // A new listing promise is started. It sends ByeBye
                                                    // and Hello to the listener for devices that were
                                                    // removed or added.
                                                    MscsHttpCommunicator.getInstance().listDevicesPromise().poke();
                                                    listCalled = true;
                                                }
                                                break;
                                            default:
                                                ItvLog.w(TAG, "MSCS returned unknown code " + code);
                                                break;
                                        }
                                    }
                                }
                            } else ItvLog.i(TAG, "read returned empty, pretty normal for no messages");
                            backOffSleepSeconds = 0;
                            break;
                        // Any code other than 200, including 403, stops both loops and ends this
                        // thread. alreadyLoggedIn is true only for 403. The write thread checks
                        // mRunning only when its wait returns.
                        case 403:
                        default:
                            ItvLog.w(TAG, "MSCS returned " + response.code);
                            running = false;
                            MscsHttpCommunicator.getInstance().mRunning = false;
                            mInstance.notifyRequestRejected(response.code, this, response.code == 403);
                            return;
                    }
                } catch (IOException e) {
                    // A network failure backs off before the next read. JSON, argument and state
                    // errors retry at once.
                    backOff();
                    ItvLog.w(TAG, e.toString());
                } catch (JSONException | IllegalArgumentException | IllegalStateException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                    return;
                }
            }
        }
    }

    /**
     * Sends the messages queued by sendCommandDelayed one at a time, in queue order, while
     * mRunning is set. When interrupted during its wait, it posts the unregister request.
     */
    private class WriteThread extends Thread {
        JSONObject mscsData = null;

        private WriteThread(String name) {
            super(name);
        }

        private void setMscsData(JSONObject mscsData) {
            this.mscsData = mscsData;
        }

        /**
         * Guarded by its own monitor. send() and the wait in run() both synchronize on it, so
         * notifyAll() reaches the waiting thread.
         */
        private final Queue<MSEMessage> messageQueue = new ArrayDeque<>();

        public void send(MSEMessage message) {
            synchronized (messageQueue) {
                messageQueue.offer(message);
                messageQueue.notifyAll();
            }
        }

        private boolean isQueueEmpty() {
            synchronized (messageQueue) {
                return messageQueue.isEmpty();
            }
        }

        @Override
        public void run() {
            while (mRunning) {
                // The emptiness check is repeated under the lock before wait(), so a message queued
                // after the first check is not missed.
                if (isQueueEmpty()) {
                    try {
                        synchronized (messageQueue) {
                            // An interrupt ends the wait, usually from release(). By then mRunning
                            // is already false, so the thread posts the unregister request and
                            // then leaves the loop.
                            if (messageQueue.isEmpty()) messageQueue.wait();
                        }
                    } catch (InterruptedException e) {
                        // unregister from MSCS
                        try {
                            // Uses this thread's own mscsData reference, so the unregister request
                            // still has the address and token after release() has cleared
                            // mInstance.
                            unregisterMscsTokenPromise(mWriteCommunicator, mscsData).poke();
                        } catch (IllegalArgumentException ex) {
                            ItvLog.w(TAG, ex.toString());
                        }
                    }
                }
                // Checked again, because the wait may have ended through an interrupt with the
                // queue still empty.
                if (!isQueueEmpty()) {
                    try {
                        MSEMessage recipient;
                        synchronized (messageQueue) {
                            // Only this thread removes messages, so the queue cannot have become
                            // empty since the check above.
                            recipient = messageQueue.poll();
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(TOKEN_KEY, getToken(mscsData));
                        jsonObject.put("payload", recipient.mPayload); // payload from ui
                        jsonObject.put("deviceID", sessionDataManager.getDeviceId()); // current device id
                        jsonObject.put("receiverDeviceID", recipient.mRecipient.getIdentifier()); // receiver device id

                        URL url = new URL(getWriteAddress(getMscsServiceAddress(mscsData)));
                        String payload = jsonObject.toString();
                        ItvLog.d(TAG, "Sending " + withoutToken(payload));
                        Communicator.HttpResponse rawResponse = mWriteCommunicator.post(url, getAuthHeader(mscsData), payload);
                        rawResponse.read();
                    } catch (JSONException | IOException | IllegalArgumentException | IllegalStateException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
            }
        }
    }

    /**
     * Pairs the receiving device with the payload from the UI. The write thread turns it into one
     * write request.
     */
    private class MSEMessage {
        final ItvScreenDevice mRecipient;
        final String mPayload;

        private MSEMessage(ItvScreenDevice recipient, String payload) {
            mRecipient = recipient;
            mPayload = payload;
        }
    }
}
