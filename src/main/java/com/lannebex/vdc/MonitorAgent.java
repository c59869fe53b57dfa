/*
 * Acts as the process-wide entry point of a playback monitoring library. It wires login,
 * registration, profile and heartbeat helpers to one shared Configuration, and routes each player
 * event to a per-stream Stream object that builds and queues the report. init must run first with
 * an Application: it supplies the Context that the helpers and streams hold, prepares the store
 * file, and decides the legacy-server flag. login then sets identifiers, and logout frees every
 * stream. Events either carry a handle from getStreamHandle or go to one lazily created default
 * stream, and getStream keeps the two modes apart.
 */
package com.lannebex.vdc;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

public final class MonitorAgent implements Monitor {
    /**
     * Handle of the single default stream, used for events that are sent without
     * a stream handle. The primary stream (playback and download) uses handle 0,
     * secondary streams (download only) use handles starting from 1.
     */
    static final int DEFAULT_STREAM_HANDLE = -1;

    /**
     * Value given to the first DOWNLOAD_AND_PLAYBACK handle. The lazily built default stream also
     * carries this number internally, although callers reach it through DEFAULT_STREAM_HANDLE.
     * heartbeatUpdate treats a handled stream stored under this key as the primary one.
     */
    static final int PRIMARY_STREAM_HANDLE = 0;

    /**
     * Minimal value for secondary streams.
     */
    static final int MIN_SECONDARY_STREAM_HANDLE = 1;

    private static final String TAG = MonitorAgent.class.getSimpleName();

    /**
     * One Configuration instance is passed by reference to every Stream, Profile and Heartbeat
     * built here and to each loginManager call. Changes made by login, such as server overrides or
     * identifiers, are therefore read by all of them.
     */
    private Configuration configuration = new Configuration();

    /**
     * Default handler that was in place before init installed its own. It is captured only while
     * this field is null, so a second init chains to this original handler and not to the wrapper
     * installed the first time.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    /**
     * Null until init receives a non-null Application. Logging calls and Stream constructors that
     * run before init receive this null value.
     */
    private Context context;

    /**
     * Monitor taken only by getBindDeviceStatus, setBindDeviceStatus and resetBindDeviceStatus.
     */
    private final Object lock = new Object();

    // An available stream IDs can be calculated from a set of used IDs.
    // It consists of the numbers between 0 (for a primary stream) and largest value from used values.
    // It is needed to reuse smallest available values.
    Set<Integer> usedHandleStreamIds = new TreeSet<>();

    /**
     * Streams created through getStreamHandle, keyed by their handle. An entry is added only when
     * its handle is not yet a key. It is removed by freeStreamHandle, and freeAllStreamHandles
     * replaces the whole map.
     */
    HashMap<Integer, Stream> streams = new HashMap<>();

    // This field is used for singleton client with DEFAULT_STREAM_HANDLE
    Stream defaultStream = null;

    /**
     * Written only by the callback registered in setNetworkCallback. It therefore stays false
     * before init, on devices below API 21, and until the first onAvailable arrives.
     */
    private boolean mIsNetworkAvailable = false;

    /**
     * Both managers receive this agent at construction and the Application later in init. login,
     * logout, the profile calls, SetGuid and register all go through them.
     */
    private MonitorLogin loginManager;
    private MonitorRegistration regManager;

    private Profile profile;
    private Heartbeat heartbeat;

    public static final String EXTERNAL_CHANNEL_REF = "external_channel_ref";
    public static final String EXTERNAL_PROGRAMME_REF = "external_programme_ref";

    /**
     * Set by init to 1 when the store file holds a consentLevel field and to 0 otherwise.
     * Afterwards the synchronized accessors at the end of the class read and change it.
     */
    static int bindDeviceStatus = 0;

    /**
     * Value returned by getGeneratedUid in legacy-server mode. init stores the platform device ID
     * here. A legacy login replaces it with the platform ID or with an MD5 hash of an app-supplied
     * DEVICE_ID.
     */
    private String deviceId;

    /**
     * Absolute path of the app's private files directory, filled by init. getIUID builds a new
     * StoreFile from it on every call, so it must be set before the IUID can be read.
     */
    public static String storeFilePath = "";

    /**
     * Profile and Heartbeat receive the context field here while it is still null. That is why
     * init later hands the Application to each helper through setContext.
     */
    private MonitorAgent() {
        loginManager = new MonitorLogin(this);
        regManager = new MonitorRegistration(this);
        profile = new Profile(context, configuration);
        heartbeat = new Heartbeat(context, configuration);
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call. JVM class initialisation runs
     * that construction once, even when several threads call getInstance at the same time.
     */
    private static final class MonitorHolder {
        private static final MonitorAgent INSTANCE = new MonitorAgent();
    }

    public static MonitorAgent getInstance() {
        return MonitorHolder.INSTANCE;
    }

    public MonitorLogin getLoginManager() {
        return loginManager;
    }

    /**
     * Registers a NetworkRequest built with no capabilities or transports set, so callbacks arrive
     * for any network. The flag follows whichever onAvailable or onLost callback came last.
     */
    private void setNetworkCallback(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest request = new NetworkRequest.Builder().build();

        cm.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "Network is available");
                mIsNetworkAvailable = true;
            }

            @Override
            public void onLost(Network network) {
                Log.d(TAG, "Network is not available");
                mIsNetworkAvailable = false;
            }
        });
    }

    /**
     * Returns the value left by the last network callback. It is false before init and on devices
     * where no callback was registered.
     */
    public boolean isNetworkAvailable() {
        return mIsNetworkAvailable;
    }

    /**
     * Order matters here. The Context goes to the helpers first. Then the store file is prepared,
     * so the legacy flag and the bind status are known before crash handling, preferences,
     * database and core services start. A null Application only logs a warning, and the agent
     * stays unusable until init is called again with a valid one.
     */
    @Override
    public void init(final Application application) {
        if (application != null) {

            context = application;
            loginManager.setContext(application);
            regManager.setContext(application);
            profile.setContext(application);
            heartbeat.setContext(application);

            if (uncaughtExceptionHandler == null) {
                uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            }

            // Kept in a static field so that getIUID, which has no Context, can reopen the same
            // store later.
            storeFilePath = context.getFilesDir().getAbsolutePath();

            StoreFile storeFile = new StoreFile(storeFilePath);

            storeFile.createStore();

            // readPrivacyKey fills this buffer on success. It is then reused as the output buffer
            // for the consentLevel read, whose content is never examined.
            StringBuilder privkey = new StringBuilder();
            StoreFile.StoreFileErrorCode status = storeFile.readPrivacyKey(privkey);

            // Three outcomes. If no key can be read, the store is treated as new: legacy mode is
            // switched on and the current AESCryptoUtils key is saved in Base64. A stored key
            // equal to that same encoding also means legacy mode. Any other stored key turns
            // legacy mode off. login and getGeneratedUid use this flag to choose between device-ID
            // handling and IUID handling.
            if (StoreFile.StoreFileErrorCode.Success != status) {
                DynamicConfiguration.LEGACY_VRT_SERVER_FLAG = true;
                // A failed write is only logged, and init continues with legacy mode already
                // switched on.
                status = storeFile.writeField("key", Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP));
                if (status != StoreFile.StoreFileErrorCode.Success) {
                    Log.e(TAG, "Error in storing spk in store file" + status);
                }
            } else {
                if (privkey.toString().equals(Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP))) {
                    DynamicConfiguration.LEGACY_VRT_SERVER_FLAG = true;
                } else {
                    DynamicConfiguration.LEGACY_VRT_SERVER_FLAG = false;
                }
            }

            // Only the status of this read matters: success sets the bind status to 1, and any
            // other result sets it to 0.
            StoreFile.StoreFileErrorCode result1 = storeFile.readField("consentLevel", privkey);

            if (result1 == StoreFile.StoreFileErrorCode.Success) {
                bindDeviceStatus = 1;
            } else {
                bindDeviceStatus = 0;
            }

            Foreground.init(application);

            // Wraps the saved handler. A crash first records setFinishedWithCrash(true) in
            // Preferences and then reaches the previous handler, so the platform's usual crash
            // handling still runs afterwards.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Preferences.getInstance(application).setFinishedWithCrash(true);
                    uncaughtExceptionHandler.uncaughtException(thread, ex);
                }
            });

            // Resets the persisted sending flag at start-up, so a value left from an earlier run
            // does not carry into this one.
            Preferences.getInstance(application).setSendingInProgress(false);

            DatabaseManager.init(application);
            MonitorCore.init(application);
            // Gives getGeneratedUid a value in legacy mode even before any login has run.
            deviceId = MonitorUtils.getDeviceId(application);

            MonitorLog.methodCall(application, configuration, MonitorLog.getMethodName());

            // registerNetworkCallback with a NetworkRequest needs API 21. On older devices the
            // network flag keeps its initial false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setNetworkCallback(application);
            }
        } else {
            Log.w(TAG, "Provided context is null, please init SDK again before use");
        }
    }

    /**
     * Same as login with a null map. Identifiers and sent-metadata records are still reset, but no
     * device ID, IUID, server override or user field is applied before loginManager is called.
     */
    @Override
    public Status login() {
        return login(null);
    }

    /**
     * Reads each known LoginAttribute from the map, stores most of them in configuration and
     * passes them all to loginManager.login. It returns ERROR without starting a login when the
     * server URL fails validation, when hashing the device ID throws, or when the required device
     * ID or IUID is empty. OK only means the request was handed to loginManager, not that the
     * login succeeded.
     */
    @Override
    public Status login(Map<LoginAttribute, Object> parameters) {

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), MonitorLog.getLoginProperties(parameters));

        String subscriberId = null;
        boolean encodeUserID = false;
        boolean encodeSubcriberID = false;
        String playerType = null;
        String playerVersion = null;
        String userId = null;
        String appId = null;
        String appVersion = null;
        String userType = null;
        String gdprCoreConsent = null;
        long operatorCode = 0;
        String deviceId = null;

        // Clears every stream's record of sent metadata before new identifiers apply, so records
        // kept under the previous login do not carry over.
        cleanAllStreamsSentMetadataMap();

        // Runs before any parameter is read, so the setters below act on a freshly reset
        // configuration.
        configuration.resetIdentifiers();

        if (parameters != null) {
            if (parameters.containsKey(LoginAttribute.ENCODE_USER_ID)) {
                // Boolean.parseBoolean returns true only for the text "true" in any letter case.
                // Any other value, including a null value turned into "null", gives false.
                encodeUserID = Boolean.parseBoolean(String.valueOf(parameters.get(LoginAttribute.ENCODE_USER_ID)));
            }
            // Applied even when the key is absent, so a login map without ENCODE_USER_ID switches
            // this encoding off. The subscriber flag below follows the same rule.
            configuration.setEncodeUserId(encodeUserID);

            if (parameters.containsKey(LoginAttribute.ENCODE_SUBSCRIBER_ID)) {
                encodeSubcriberID = Boolean.parseBoolean(String.valueOf(parameters.get(LoginAttribute.ENCODE_SUBSCRIBER_ID)));
            }
            configuration.setEncodeSubscriberId(encodeSubcriberID);

            if (parameters.containsKey(LoginAttribute.SUBSCRIBER_ID)) {
                Object object = parameters.get(LoginAttribute.SUBSCRIBER_ID);
                // A key mapped to null stores null as the subscriber ID, while a missing key
                // leaves configuration untouched. USER_ID, APP_ID and APP_VERSION follow the same
                // pattern.
                subscriberId = object != null ? String.valueOf(object) : null;
                configuration.setSubscriberId(subscriberId);
            }

            if (parameters.containsKey(LoginAttribute.PLAYER_TYPE)) {
                Object object = parameters.get(LoginAttribute.PLAYER_TYPE);
                playerType = object != null ? String.valueOf(object) : null;
            }

            if (parameters.containsKey(LoginAttribute.PLAYER_VERSION)) {
                Object object = parameters.get(LoginAttribute.PLAYER_VERSION);
                playerVersion = object != null ? String.valueOf(object) : null;
            }

            if (parameters.containsKey(LoginAttribute.APP_VERSION)) {
                Object object = parameters.get(LoginAttribute.APP_VERSION);
                appVersion = object != null ? String.valueOf(object) : null;
                configuration.setAppVersion(appVersion);
            }

            if (parameters.containsKey(LoginAttribute.GD_OPERATOR_CODE)) {
                try {
                    // On a badly formatted value such as "12a", the error is logged, operatorCode
                    // stays 0, and login continues.
                    operatorCode = Long.parseLong(String.valueOf(parameters.get(LoginAttribute.GD_OPERATOR_CODE)));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Provided GD_OPERATOR_CODE has wrong format", e);
                }
            }

            // When a MIRIMON_URL value is given, login is refused unless it, turned into a string,
            // passes URL validation. This check runs before the override below.
            if(parameters.get(LoginAttribute.MIRIMON_URL) != null && !NetworkUtils.isValidUrl((String.valueOf(parameters.get(LoginAttribute.MIRIMON_URL))))){
                Log.e(TAG,"Invalid server url");
                return Status.ERROR;
            }

            //overriding configuration urls with custom urls if provided
            if (parameters.containsKey(LoginAttribute.MIRIMON_URL) && parameters.get(LoginAttribute.MIRIMON_URL) != null && !TextUtils.isEmpty(String.valueOf(parameters.get(LoginAttribute.MIRIMON_URL)))) {
                String server = String.valueOf(parameters.get(LoginAttribute.MIRIMON_URL));
                configuration.set("monitor_server", server);
                configuration.set("monitor_server_ip", "");
                configuration.convertToIp("monitor_server", "monitor_server_ip", server);
            }
            // Same non-null, non-empty rule as the server override, but with no URL validation and
            // no IP conversion.
            if (parameters.containsKey(LoginAttribute.MDS_SERVER) && parameters.get(LoginAttribute.MDS_SERVER) != null && !TextUtils.isEmpty(String.valueOf(parameters.get(LoginAttribute.MDS_SERVER)))) {
                String mdsServer = String.valueOf(parameters.get(LoginAttribute.MDS_SERVER));
                configuration.set("mds_server", mdsServer);
            }

            if (parameters.containsKey(LoginAttribute.USER_ID)) {
                Object object = parameters.get(LoginAttribute.USER_ID);
                userId = object != null ? String.valueOf(object) : null;
                configuration.setUserId(userId);
            }

            if (parameters.containsKey(LoginAttribute.APP_ID)) {
                Object object = parameters.get(LoginAttribute.APP_ID);
                appId = object != null ? String.valueOf(object) : null;
                configuration.setAppId(appId);
            }

            // Passed only to loginManager and not stored in configuration. The GDPR consent value
            // below is handled the same way.
            if (parameters.containsKey(LoginAttribute.USER_TYPE)) {
                userType = String.valueOf(parameters.get(LoginAttribute.USER_TYPE));
            }

            if (parameters.containsKey(LoginAttribute.GDPR_CONSENT)) {
                gdprCoreConsent = String.valueOf(parameters.get(LoginAttribute.GDPR_CONSENT));
            }

            // Legacy mode identifies the device by an ID written into the deviceId field.
            // Otherwise the IUID from the store file is used, and the field keeps its earlier
            // value.
            if (DynamicConfiguration.LEGACY_VRT_SERVER_FLAG) {
                // Falls back to the platform device ID when DEVICE_ID is missing or its text is
                // empty. Otherwise the app's value is MD5-hashed by AESCryptoUtils before use, and
                // a hashing exception ends the login with ERROR.
                if (!parameters.containsKey(LoginAttribute.DEVICE_ID) || String.valueOf(parameters.get(LoginAttribute.DEVICE_ID)).isEmpty()) {
                    deviceId = String.valueOf(MonitorUtils.getDeviceId(context));
                    // An empty platform ID ends the login with ERROR before loginManager is
                    // called.
                    if (deviceId.isEmpty()) {
                        Log.e(TAG, " No device ID or IUID provided");
                        return Status.ERROR;
                    }
                    this.deviceId = deviceId;
                    Log.d(TAG, " Using platform device ID : now hashed");
                } else {
                    try {
                        deviceId = AESCryptoUtils.md5Hash(String.valueOf(parameters.get(LoginAttribute.DEVICE_ID)));
                    } catch (Exception e) {
                        Log.d(TAG, "Failed to generate Hashed device Id error = " + e.getMessage());
                        return Status.ERROR;
                    }
                    this.deviceId = deviceId;
                    Log.d(TAG, " App provided device ID : now hashed");
                }
            } else {
                // An unreadable store or a missing iuid field gives an empty string, which refuses
                // the login.
                deviceId = getIUID();

                if (deviceId.isEmpty()) {
                    Log.e(TAG, " No IUID provided");
                    return Status.ERROR;
                }
                Log.d(TAG + " IUID : ", deviceId);
            }
        }
        // When parameters is null, every local keeps its initial value. loginManager then receives
        // null identifiers, false encoding flags and operator code 0.
        Log.d(TAG, "event login(" + parameters + ")");
        MonitorLog.info(context, configuration, "Attempting login...");
        loginManager.login(configuration, subscriberId, playerType, playerVersion, appVersion, userId, encodeUserID, encodeSubcriberID, appId, userType, gdprCoreConsent, deviceId, operatorCode);
        return Status.OK;
    }

    /**
     * Services are stopped and the sending flag cleared first. Collected data is sent before
     * loginManager.logout runs. Only after that are all handled streams and the default stream
     * released, so later events start from an empty stream state.
     */
    @Override
    public Status logout() {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName());
        MonitorCore.stopMonitoringService(context);
        MonitorCore.stopLocationService(context);
        Preferences.getInstance(context).setSendingInProgress(false);
        NetworkManager.sendCollectedData(context);
        loginManager.logout(configuration);
        freeAllStreamHandles();

        return Status.OK;
    }

    /**
     * Returns a new handle, or DEFAULT_STREAM_HANDLE (-1) while the default stream is in use,
     * because the two modes cannot mix; that refusal is logged as a method error. The handle comes
     * from getStreamHandleId, so DOWNLOAD_AND_PLAYBACK starts its search at 0 and DOWNLOAD_ONLY at
     * 1.
     */
    @Override
    public int getStreamHandle(StreamFunction streamFunction) {
        int streamHandle = DEFAULT_STREAM_HANDLE;

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamFunction:" + streamFunction);

        if (hasDefaultStream()) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "streamFunction:" + streamFunction);
        } else {
            streamHandle = getStreamHandleId(streamFunction);

            // An existing Stream under this handle is kept rather than replaced.
            if (!streams.containsKey(streamHandle)) {
                Stream stream = new Stream(context, streamHandle, streamFunction, configuration, profile);
                streams.put(streamHandle, stream);
            }
            MonitorLog.info(context, configuration, "STEAM_HANDLE = " + String.valueOf(streamHandle));
        }
        Log.d(TAG, "STEAM_HANDLE = " + String.valueOf(streamHandle));
        return streamHandle;
    }

    /**
     * Unknown handles are accepted: the map step is skipped and the id is still removed from the
     * used set, so freeing twice has no further effect. DEFAULT_STREAM_HANDLE is never a key or
     * used id, so this call does not touch the default stream; only freeAllStreamHandles releases
     * it.
     */
    @Override
    public void freeStreamHandle(int streamHandle) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle);

        if (streams.containsKey(streamHandle)) {
            // The stream is reset, and its error timers' thread ended, before it is dropped from
            // the map.
            streams.get(streamHandle).setAgentDefaultValues();
            streams.get(streamHandle).errorHandler.quit();
            streams.remove(streamHandle);
        }
        // Release the id so that it can be handed out again.
        removeStreamHandleId(streamHandle);
    }

    /**
     * Frees each handled stream through freeStreamHandle, so each one is reset and its error
     * thread stopped. It then stops the default stream's error thread and clears that stream, so
     * the next handle-less event or getStreamHandle call starts fresh.
     */
    public void freeAllStreamHandles() {

        // Iterate over a copy, freeStreamHandle removes entries from streams.
        for (Map.Entry<Integer, Stream> entry : new HashMap<>(streams).entrySet()) {
            freeStreamHandle(entry.getKey());
        }

        // Replaces a map whose entries and ids freeStreamHandle has already removed.
        streams = new HashMap<>();
        if (defaultStream != null) {
            defaultStream.errorHandler.quit();
        }
        defaultStream = null;
    }

    /**
     * Covers both modes, because either the handled streams or the default stream may hold
     * sent-metadata records.
     */
    public void cleanAllStreamsSentMetadataMap() {
        for (Map.Entry<Integer, Stream> entry : streams.entrySet()) {
            Stream stream = entry.getValue();
            if (stream != null) {
                stream.metadata.cleanSentMetadataMap();
            }
        }

        if (defaultStream != null) {
            defaultStream.metadata.cleanSentMetadataMap();
        }
    }

    /**
     * Resolves a handle to a Stream or null, keeping the two modes exclusive.
     * DEFAULT_STREAM_HANDLE works only while no handled stream exists, and it creates the default
     * stream on first use. Any other handle works only while no default stream exists. For
     * example, after getStreamHandle has returned 0, getStream(-1) gives null and the caller
     * reports ERROR.
     */
    private Stream getStream(int streamHandle) {
        Stream result = null;

        if (isDefaultStreamHandle(streamHandle)) {

            // Events without a stream handle go to a single default stream,
            // created on first use, as long as no handled streams exist.
            if (streams.isEmpty()) {
                if (!hasDefaultStream()) {
                    createDefaultStream();
                }

                result = defaultStream;
            }

        } else if (!hasDefaultStream() && streams.containsKey(streamHandle)) {
            result = streams.get(streamHandle);
        }

        return result;
    }

    /**
     * Built with PRIMARY_STREAM_HANDLE and DOWNLOAD_AND_PLAYBACK, so it behaves as a primary
     * stream. It is kept out of both streams and usedHandleStreamIds.
     */
    private void createDefaultStream() {
        defaultStream = new Stream(context, PRIMARY_STREAM_HANDLE, StreamFunction.DOWNLOAD_AND_PLAYBACK, configuration, profile);
    }

    private boolean hasDefaultStream() {
        return defaultStream != null;
    }

    /**
     * heartbeatUpdate uses this to choose handle 0 for the main heartbeat when no default stream
     * exists.
     */
    private boolean hasPrimaryStream() {
        return streams.containsKey(PRIMARY_STREAM_HANDLE) && streams.get(PRIMARY_STREAM_HANDLE) != null;
    }

    /**
     * Answers for either mode: -1 asks about the default stream, and any other value asks about
     * the handle map. Unlike getStream, it creates nothing.
     */
    private boolean hasStream(int streamHandle) {
        return isDefaultStreamHandle(streamHandle) ? hasDefaultStream() : streams.containsKey(streamHandle);
    }

    private boolean hasStreams() {
        return !streams.isEmpty();
    }

    /**
     * Returns the live key view of streams, not a copy. Freeing a handle while iterating it would
     * make HashMap throw ConcurrentModificationException.
     */
    private Set<Integer> getAvailableStreamIds() {
        return streams.keySet();
    }

    /**
     * Finds the smallest free id at or above the function's start by walking the sorted used set.
     * Ids below the start are skipped, each match raises the candidate by one, and the first gap
     * stops the walk. Example: used {0,1,3} with DOWNLOAD_AND_PLAYBACK goes 0→1→2, then 3 breaks,
     * giving 2. Used {0,1,2} with DOWNLOAD_ONLY skips 0, then goes 1→2→3, giving 3.
     */
    private synchronized int getStreamHandleId(StreamFunction streamFunction) {
        int result = PRIMARY_STREAM_HANDLE;

        // A switch on a null enum throws NullPointerException, so streamFunction must not be null.
        // Any value other than DOWNLOAD_ONLY keeps the start at 0.
        switch (streamFunction) {

            case DOWNLOAD_ONLY:
                result = MIN_SECONDARY_STREAM_HANDLE;
                break;

            case DOWNLOAD_AND_PLAYBACK:
            default:
                break;
        }

        for (Integer handleId : usedHandleStreamIds) {
            if (handleId < result) {
                continue;
            }
            if (handleId == result) {
                ++result;
            } else {
                break;
            }
        }

        // The id is reserved while the method still holds the agent's monitor, so no other caller
        // can receive the same id.
        usedHandleStreamIds.add(result);

        return result;
    }

    /**
     * Synchronized on the same monitor as getStreamHandleId, so releasing and reserving ids never
     * interleave.
     */
    private synchronized void removeStreamHandleId(Integer handleId) {
        usedHandleStreamIds.remove(handleId);
    }

    private boolean isDefaultStreamHandle(int streamHandle) {
        return streamHandle == DEFAULT_STREAM_HANDLE;
    }


    /**
     * Shortcut for the overload below with a time offset of 0.
     */
    @Override
    public Status applicationStatus(AreaType areaType, AppStatus appStatus, int statusCode) {
        return applicationStatus(areaType, appStatus, statusCode, 0);
    }

    /**
     * Goes straight to EventQueue with event code 24, so it works in either stream mode and even
     * with no stream. InputValidator checks the input first. A rejected call is logged as a method
     * error and builds no event.
     */
    @Override
    public Status applicationStatus(final AreaType areaType, final AppStatus appStatus, final int statusCode, long timeOffsetMs) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "areaType:" + areaType, "appStatus:" + appStatus, "reportCode:" + statusCode);
        if (!InputValidator.applicationStatus(areaType, appStatus, statusCode)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "areaType:" + areaType, "appStatus:" + appStatus, "reportCode:" + statusCode);
            return Status.ERROR;
        }

        // Payload order is area, status, then code; each enum contributes its getValue number.
        long[] payload = new long[]{areaType.getValue(), appStatus.getValue(), statusCode};

        // getRegisters supplies the register values, since no Stream is involved.
        SendEvent event = EventsFactory.create(context, configuration, 24, System.currentTimeMillis(), payload, getRegisters(), timeOffsetMs);

        EventQueue.getInstance().add(event);

        return Status.OK;
    }

    /**
     * Deprecated path with no input validation: event code 21 carries the three codes as payload
     * and is queued directly like applicationStatus, without a time offset.
     */
    @Deprecated
    @Override
    public Status applicationLogPoint(int code1, int code2, int code3) {
        SendEvent event;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "code1:" + code1, "code2:" + code2, "code3:" + code3);
        long[] payload = new long[]{code1, code2, code3};
        event = EventsFactory.create(context, configuration, 21, System.currentTimeMillis(), payload, getRegisters());
        EventQueue.getInstance().add(event);
        return Status.OK;
    }

    /**
     * Deprecated form: only the position and the download time reach the default Stream, together
     * with the call time taken below.
     */
    @Deprecated
    @Override
    public Status playbackProgress(long positionInMs, long downloadTimeInMs, boolean searchPlayback) {
        // The call time is taken before logging and stream lookup, so it is as close as possible
        // to the moment the caller reported the progress.
        long timestamp = System.currentTimeMillis();
        Status status;

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + positionInMs, "expectedPlayTime:" + downloadTimeInMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);

        if (stream != null) {
            status = stream.playbackProgress(timestamp, positionInMs, downloadTimeInMs);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Full progress form with offset 0. The quality, resolution, stream-type and VMAF values reach
     * the default Stream unchanged. Like every handle-less overload below, it returns ERROR while
     * any handle from getStreamHandle is live, because getStream then refuses the default stream.
     */
    @Override
    public Status playbackProgress(long positionMs, long downloadTimeMs, boolean searchPlayback, long presentedQuality, long downloadQuality, long presentedResolution, long downloadResolution, StreamType streamType, long vMafPresentedQuality, long vMafDownloadQuality) {
        long timestamp = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + positionMs, "expectedPlayTime:" + downloadTimeMs, "indicatedAudioRate:" + presentedQuality, "observedAudioRate:" + downloadQuality, "indicatedVideoRate:" + presentedResolution, "observedVideoRate:" + downloadResolution, "streamType:" + streamType, "nominal:" + vMafPresentedQuality, "observed:" + vMafDownloadQuality);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {
            status = stream.playbackProgress(timestamp, positionMs, downloadTimeMs, presentedQuality, downloadQuality, presentedResolution, downloadResolution, streamType, vMafPresentedQuality, vMafDownloadQuality, 0);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Same as the overload above, except that the caller's offset replaces the 0 in the last
     * Stream argument.
     */
    @Override
    public Status playbackProgress(long positionMs, long downloadTimeMs, boolean searchPlayback, long presentedQuality, long downloadQuality, long presentedResolution, long downloadResolution, StreamType streamType, long vMafPresentedQuality, long vMafDownloadQuality, final long timeOffset) {
        long timestamp = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + positionMs, "expectedPlayTime:" + downloadTimeMs, "indicatedAudioRate:" + presentedQuality, "observedAudioRate:" + downloadQuality, "indicatedVideoRate:" + presentedResolution, "observedVideoRate:" + downloadResolution, "streamType:" + streamType, "nominal:" + vMafPresentedQuality, "observed:" + vMafDownloadQuality, "offset:" + timeOffset);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {
            status = stream.playbackProgress(timestamp, positionMs, downloadTimeMs, presentedQuality, downloadQuality, presentedResolution, downloadResolution, streamType, vMafPresentedQuality, vMafDownloadQuality, timeOffset);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form. A freed or never-issued handle, or any handle while the default stream is
     * active, yields ERROR. Passing -1 reaches the default stream, exactly as the handle-less
     * overload does.
     */
    @Override
    public Status playbackProgressWithStreamHandle(int streamHandle, long positionMs, long downloadTimeMs, boolean searchPlayback, long presentedQuality, long downloadQuality, long presentedResolution, long downloadResolution, StreamType streamType, long vMafPresentedQuality, long vMafDownloadQuality) {
        long timestamp = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + positionMs, "expectedPlayTime:" + downloadTimeMs, "indicatedAudioRate:" + presentedQuality, "observedAudioRate:" + downloadQuality, "indicatedVideoRate:" + presentedResolution, "observedVideoRate:" + downloadResolution, "streamType:" + streamType, "nominal:" + vMafPresentedQuality, "observed:" + vMafDownloadQuality);
        Stream stream = getStream(streamHandle);
        if (stream != null) {
            status = stream.playbackProgress(timestamp, positionMs, downloadTimeMs, presentedQuality, downloadQuality, presentedResolution, downloadResolution, streamType, vMafPresentedQuality, vMafDownloadQuality, 0);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form with the caller's offset; lookup follows the same getStream rules as the
     * overload above.
     */
    @Override
    public Status playbackProgressWithStreamHandle(int streamHandle, long positionMs, long downloadTimeMs, boolean searchPlayback, long presentedQuality, long downloadQuality, long presentedResolution, long downloadResolution, StreamType streamType, long vMafPresentedQuality, long vMafDownloadQuality, final long timeOffset) {
        long timestamp = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + positionMs, "expectedPlayTime:" + downloadTimeMs, "indicatedAudioRate:" + presentedQuality, "observedAudioRate:" + downloadQuality, "indicatedVideoRate:" + presentedResolution, "observedVideoRate:" + downloadResolution, "streamType:" + streamType, "nominal:" + vMafPresentedQuality, "observed:" + vMafDownloadQuality, "offset:" + timeOffset);
        Stream stream = getStream(streamHandle);
        if (stream != null) {
            status = stream.playbackProgress(timestamp, positionMs, downloadTimeMs, presentedQuality, downloadQuality, presentedResolution, downloadResolution, streamType, vMafPresentedQuality, vMafDownloadQuality, timeOffset);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Deprecated: the default Stream receives only an offset of 0 and no content identity.
     */
    @Deprecated
    @Override
    public Status dataLoadStarting() {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName());
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.dataLoadStarting(0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Deprecated: only the caller's offset reaches the default Stream.
     */
    @Deprecated
    @Override
    public Status dataLoadStarting(final long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.dataLoadStarting(timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Identity form. A null idType or id returns ERROR before anything is logged. mediaType,
     * recordingId and the attribute map are not checked here and are passed on with offset 0.
     */
    @Override
    public Status dataLoadStarting(IdentifiedType idType, String id, MediaType mediaType, String recordingId, Map<GenericAttributeKey, String> genericAttributes) {

        if (idType != null && id != null) {
            Status status;
            MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "identifiedType:" + idType, "identifier:" + id, "mediaType:" + mediaType, "recordingId:" + recordingId, "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]");
            Stream stream = getStream(DEFAULT_STREAM_HANDLE);
            if (stream != null) {
                status = stream.dataLoadStarting(idType, id, mediaType, recordingId, genericAttributes, 0);
            } else {
                status = Status.ERROR;
            }

            return status;

        } else {
            return Status.ERROR;
        }

    }

    /**
     * Same null rule for idType and id; the caller's offset replaces 0.
     */
    @Override
    public Status dataLoadStarting(IdentifiedType idType, String id, MediaType mediaType, String recordingId, Map<GenericAttributeKey, String> genericAttributes, final long timeOffsetMs) {

        if (idType != null && id != null) {
            Status status;
            MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "identifiedType:" + idType, "identifier:" + id, "mediaType:" + mediaType, "recordingId:" + recordingId, "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]", "offset:" + timeOffsetMs);
            Stream stream = getStream(DEFAULT_STREAM_HANDLE);
            if (stream != null) {
                status = stream.dataLoadStarting(idType, id, mediaType, recordingId, genericAttributes, timeOffsetMs);
            } else {
                status = Status.ERROR;
            }
            return status;
        } else {
            return Status.ERROR;
        }
    }

    /**
     * Handle form of the identity call. The null check runs before the stream lookup, so a bad
     * identity fails even for a valid handle.
     */
    @Override
    public Status dataLoadStartingWithStreamHandle(IdentifiedType idType, String id, int streamHandle, MediaType mediaType, String recordingId, Map<GenericAttributeKey, String> genericAttributes) {
        if (idType != null && id != null) {
            Status status;
            MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "identifiedType:" + idType, "identifier:" + id, "streamHandle:" + streamHandle, "mediaType:" + mediaType, "recordingId:" + recordingId, "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]");
            Stream stream = getStream(streamHandle);
            if (stream != null) {
                status = stream.dataLoadStarting(idType, id, mediaType, recordingId, genericAttributes, 0);
            } else {
                status = Status.ERROR;
            }
            return status;
        } else {
            return Status.ERROR;
        }
    }

    /**
     * Handle form with offset, using the same null rule and the same getStream lookup rules.
     */
    @Override
    public Status dataLoadStartingWithStreamHandle(IdentifiedType idType, String id, int streamHandle, MediaType mediaType, String recordingId, Map<GenericAttributeKey, String> genericAttributes, final long timeOffsetMs) {
        if (idType != null && id != null) {
            Status status;
            MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "identifiedType:" + idType, "identifier:" + id, "streamHandle:" + streamHandle, "mediaType:" + mediaType, "recordingId:" + recordingId, "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]", "offset:" + timeOffsetMs);
            Stream stream = getStream(streamHandle);
            if (stream != null) {
                status = stream.dataLoadStarting(idType, id, mediaType, recordingId, genericAttributes, timeOffsetMs);
            } else {
                status = Status.ERROR;
            }
            return status;
        } else {
            return Status.ERROR;
        }
    }

    /**
     * Deprecated URL form. It writes an extra info line, then maps to the Stream's URL-based
     * dataLoadStarting with offset 0.
     */
    @Deprecated
    @Override
    public Status dataStarting(String url, DeliveryType method) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "url:" + url, "method:" + method);
        MonitorLog.info(context, configuration, "Event add: data_starting", "url=" + url, "method=" + method);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.dataLoadStarting(url, method, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Deprecated; the delivery method reaches the default Stream with offset 0.
     */
    @Deprecated
    @Override
    public Status dataUnderrun(DeliveryType method) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "method:" + method);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.dataUnderrun(method, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Deprecated; same as the overload above with the caller's offset.
     */
    @Deprecated
    @Override
    public Status dataUnderrun(final DeliveryType method, final long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "method:" + method, "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.dataUnderrun(method, timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Signals completed loading on the default stream with offset 0; there are no arguments to
     * validate.
     */
    @Override
    public Status dataLoadComplete() {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName());
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.dataLoadComplete(0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Same as above, with the caller's offset passed unchecked.
     */
    @Override
    public Status dataLoadComplete(final long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.dataLoadComplete(timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form with offset 0. An unusable handle in the current mode gives ERROR.
     */
    @Override
    public Status dataLoadCompleteWithStreamHandle(int streamHandle) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.dataLoadComplete(0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form with the caller's offset.
     */
    @Override
    public Status dataLoadCompleteWithStreamHandle(int streamHandle, final long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "offset:" + timeOffsetMs);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.dataLoadComplete(timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Deprecated. Unlike most events here, the Stream call takes no time offset.
     */
    @Deprecated
    @Override
    public Status dataComplete(DeliveryType method) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "method:" + method);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.dataComplete(method);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Deprecated overrun report with offset 0.
     */
    @Deprecated
    @Override
    public Status dataOverrun(DeliveryType method) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "method:" + method);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.dataOverrun(method, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Deprecated overrun report with the caller's offset.
     */
    @Deprecated
    @Override
    public Status dataOverrun(DeliveryType method, final long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "method:" + method, "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.dataOverrun(method, timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Both addresses go to the default Stream unchanged and unvalidated, with offset 0. The log
     * labels them gateway and streaming.
     */
    @Override
    public Status dataLoadServer(final String primaryAddress, final String secondaryAddress) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "gateway:" + primaryAddress, "streaming:" + secondaryAddress);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.dataLoadServer(primaryAddress, secondaryAddress, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Same as above with the caller's offset.
     */
    @Override
    public Status dataLoadServer(final String primaryAddress, final String secondaryAddress, final long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "gateway:" + primaryAddress, "streaming:" + secondaryAddress, "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.dataLoadServer(primaryAddress, secondaryAddress, timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form of the server report with offset 0.
     */
    @Override
    public Status dataLoadServerWithStreamHandle(int streamHandle, final String primaryAddress, final String secondaryAddress) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "gateway:" + primaryAddress, "streaming:" + secondaryAddress);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.dataLoadServer(primaryAddress, secondaryAddress, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form of the server report with the caller's offset.
     */
    @Override
    public Status dataLoadServerWithStreamHandle(int streamHandle, final String primaryAddress, final String secondaryAddress, final long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "gateway:" + primaryAddress, "streaming:" + secondaryAddress, "offset:" + timeOffsetMs);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.dataLoadServer(primaryAddress, secondaryAddress, timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * A null type returns ERROR before logging. The numeric code is passed on unchecked with
     * offset 0.
     */
    @Override
    public Status dataLoadError(LoadErrorType type, long code) {
        if (type == null) {
            return Status.ERROR;
        }

        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "type:" + type, "reason:" + code);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {
            status = stream.dataLoadError(type, code, 0);
        } else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Same null rule, with the caller's offset.
     */
    @Override
    public Status dataLoadError(final LoadErrorType type, final long code, final long timeOffsetMs) {
        if (type == null) {
            return Status.ERROR;
        }

        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "type:" + type, "reason:" + code, "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {
            status = stream.dataLoadError(type, code, timeOffsetMs);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form. The null-type check comes before the lookup, so it fails even for a valid
     * handle.
     */
    @Override
    public Status dataLoadErrorWithStreamHandle(int streamHandle, LoadErrorType type, long code) {
        if (type == null) {
            return Status.ERROR;
        }

        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "type:" + type, "reason:" + code);
        Stream stream = getStream(streamHandle);
        if (stream != null) {
            status = stream.dataLoadError(type, code, 0);
        } else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form with offset and the same null-type rule.
     */
    @Override
    public Status dataLoadErrorWithStreamHandle(int streamHandle, final LoadErrorType type, final long code, final long timeOffsetMs) {
        if (type == null) {
            return Status.ERROR;
        }

        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "type:" + type, "reason:" + code, "offset:" + timeOffsetMs);
        Stream stream = getStream(streamHandle);
        if (stream != null) {
            status = stream.dataLoadError(type, code, timeOffsetMs);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Deprecated; the integer error type reaches the default Stream with no offset.
     */
    @Deprecated
    @Override
    public Status dataError(int errorType) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "code:" + errorType);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.dataError(errorType);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * A negative expiry returns ERROR before logging, while 0 and any larger value pass. The log
     * labels the value as seconds.
     */
    @Override
    public Status contentReadyToPlay(long expiryTimestamp) {
        if (expiryTimestamp < 0) {
            return Status.ERROR;
        }

        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "expiryTimeSecs:" + expiryTimestamp);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.contentReadyToPlay(expiryTimestamp, 0);
        }else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Same expiry rule; the caller's offset is passed unchecked.
     */
    @Override
    public Status contentReadyToPlay(long expiryTimestamp, final long timeOffsetMs) {
        if (expiryTimestamp < 0) {
            return Status.ERROR;
        }

        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "expiryTimeSecs:" + expiryTimestamp, "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.contentReadyToPlay(expiryTimestamp, timeOffsetMs);
        }else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form. The expiry check runs before the lookup.
     */
    @Override
    public Status contentReadyToPlayWithStreamHandle(int streamHandle, long expiryTimestamp) {
        if (expiryTimestamp < 0) {
            return Status.ERROR;
        }

        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "expiryTimeSecs:" + expiryTimestamp);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.contentReadyToPlay(expiryTimestamp, 0);
        }else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form with offset and the same expiry rule.
     */
    @Override
    public Status contentReadyToPlayWithStreamHandle(int streamHandle, long expiryTimestamp, final long timeOffsetMs) {
        if (expiryTimestamp < 0) {
            return Status.ERROR;
        }

        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "expiryTimeSecs:" + expiryTimestamp, "offset:" + timeOffsetMs);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.contentReadyToPlay(expiryTimestamp, timeOffsetMs);
        }else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Deprecated request form. A null idType or id returns ERROR. The Stream receives null for
     * consumption type, manifest URI and generic attributes, the call time, and offset 0.
     */
    @Deprecated
    @Override
    public Status playbackRequest(IdentifiedType idType, String id, DeliveryType method, MediaType mediaType, StreamType streamType, StartCause playRequestEvent, Map<String, String> metadata) {

        if (idType != null && id != null) {
            Status status;
            long timestamp = System.currentTimeMillis();
            MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "identifiedType:" + idType, "identifier:" + id, "method:" + method, "mediaType:" + mediaType, "streamType:" + streamType, "startCause:" + playRequestEvent, "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(metadata)) + "]");
            Stream stream = getStream(DEFAULT_STREAM_HANDLE);
            if(stream != null){
                status = stream.playbackRequest(timestamp, idType, id, method, mediaType, streamType, playRequestEvent, null, null, null, metadata,0);
            }else {
                status = Status.ERROR;
            }
            return status;
        } else {
            return Status.ERROR;
        }

    }

    /**
     * Deprecated request form with offset, filling the same three nulls.
     */
    @Deprecated
    @Override
    public Status playbackRequest(IdentifiedType idType, String id, DeliveryType method, MediaType mediaType, StreamType streamType, StartCause playRequestEvent, Map<String, String> metadata, long timeOffsetMs) {

        if (idType != null && id != null) {
            Status status;
            long timeStamp = System.currentTimeMillis();
            MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "identifiedType:" + idType, "identifier:" + id, "method:" + method, "mediaType:" + mediaType, "streamType:" + streamType, "startCause:" + playRequestEvent, "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(metadata)) + "]", "offset:" + timeOffsetMs);
            Stream stream = getStream(DEFAULT_STREAM_HANDLE);
            if(stream != null){
                status = stream.playbackRequest(timeStamp, idType, id, method, mediaType, streamType, playRequestEvent, null, null, null, metadata, timeOffsetMs);
            }else {
                status = Status.ERROR;
            }
            return status;
        } else {
            return Status.ERROR;
        }
    }

    /**
     * Full request form. After the null check on idType and id, every argument goes to the default
     * Stream with the call time and offset 0.
     */
    @Override
    public Status playbackRequest(IdentifiedType idType, String id, DeliveryType method, MediaType mediaType, StreamType streamType, StartCause playRequestEvent, String consumptionType, String manifestURI, Map<GenericAttributeKey, String> genericAttributes, Map<String, String> metadata) {

        if (idType != null && id != null) {
            Status status;
            long timestamp = System.currentTimeMillis();
            MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "identifiedType:" + idType, "identifier:" + id, "method:" + method, "mediaType:" + mediaType, "streamType:" + streamType, "startCause:" + playRequestEvent, "recordingId:" + consumptionType, "consumptionMethod:" + manifestURI, "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]", "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(metadata)) + "]");
            Stream stream = getStream(DEFAULT_STREAM_HANDLE);
            if(stream != null){
                status = stream.playbackRequest(timestamp, idType, id, method, mediaType, streamType, playRequestEvent, consumptionType, manifestURI, genericAttributes, metadata, 0);
            }else {
                status = Status.ERROR;
            }
            return status;
        } else {
            return Status.ERROR;
        }

    }

    /**
     * Full request form with the caller's offset.
     */
    @Override
    public Status playbackRequest(IdentifiedType idType, String id, DeliveryType method, MediaType mediaType, StreamType streamType, StartCause playRequestEvent, String consumptionType, String manifestURI, Map<GenericAttributeKey,String> genericAttributes, Map<String,String> metadata, long timeOffsetMs) {

        if(idType != null && id != null) {
            Status status;
            long timestamp = System.currentTimeMillis();
            MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "identifiedType:" + idType, "identifier:" + id, "method:" + method, "mediaType:" + mediaType, "streamType:" + streamType, "startCause:" + playRequestEvent, "recordingId:" + consumptionType, "consumptionMethod:" + manifestURI, "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]", "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(metadata)) + "]", "offset:" + timeOffsetMs);
            Stream stream = getStream(DEFAULT_STREAM_HANDLE);
            if (stream != null) {
                status = stream.playbackRequest(timestamp, idType, id, method, mediaType, streamType, playRequestEvent, consumptionType, manifestURI, genericAttributes, metadata, timeOffsetMs);
            } else {
                status = Status.ERROR;
            }
            return status;
        }else{
            return Status.ERROR;
        }
    }

    /**
     * Handle form of the full request. The identity check precedes the handle lookup.
     */
    @Override
    public Status playbackRequestWithStreamHandle(IdentifiedType idType, String id, int streamHandle, DeliveryType method, MediaType mediaType, StreamType streamType, StartCause playRequestEvent, String consumptionType, String manifestURI, Map<GenericAttributeKey, String> genericAttributes, Map<String, String> metadata) {

        if (idType != null && id != null) {
            Status status;
            long timestamp = System.currentTimeMillis();
            MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "identifiedType:" + idType, "identifier:" + id, "streamHandle:" + streamHandle, "method:" + method, "mediaType:" + mediaType, "streamType:" + streamType, "startCause:" + playRequestEvent, "recordingId:" + consumptionType, "consumptionMethod:" + manifestURI, "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]", "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(metadata)) + "]");
            Stream stream = getStream(streamHandle);
            if (stream != null) {
                status = stream.playbackRequest(timestamp, idType, id, method, mediaType, streamType, playRequestEvent, consumptionType, manifestURI, genericAttributes, metadata, 0);
            } else {
                status = Status.ERROR;
            }
            return status;
        } else {
            return Status.ERROR;
        }


    }

    /**
     * Handle form of the full request with offset.
     */
    @Override
    public Status playbackRequestWithStreamHandle(IdentifiedType idType, String id, int streamHandle, DeliveryType method, MediaType mediaType, StreamType streamType, StartCause playRequestEvent, String consumptionType, String manifestURI, Map<GenericAttributeKey, String> genericAttributes, Map<String, String> metadata, long timeOffsetMs) {

        if (idType != null && id != null) {
            Status status;
            long timestamp = System.currentTimeMillis();
            MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "identifiedType:" + idType, "identifier:" + id, "streamHandle:" + streamHandle, "method:" + method, "mediaType:" + mediaType, "streamType:" + streamType, "startCause:" + playRequestEvent, "recordingId:" + consumptionType, "consumptionMethod:" + manifestURI, "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]", "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(metadata)) + "]", "offset:" + timeOffsetMs);
            Stream stream = getStream(streamHandle);
            if (stream != null) {
                status = stream.playbackRequest(timestamp, idType, id, method, mediaType, streamType, playRequestEvent, consumptionType, manifestURI, genericAttributes, metadata, timeOffsetMs);
            } else {
                status = Status.ERROR;
            }
            return status;
        } else {
            return Status.ERROR;
        }


    }

    /**
     * Deprecated; the call time taken here is the only value passed to the default Stream.
     */
    @Deprecated
    @Override
    public Status playbackStartRequested() {
        long timestamp = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName());
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackStartRequested(timestamp);
        }else{
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * The caller's timestamp is passed as given; no call time is taken here. Offset is 0.
     */
    @Override
    public Status playbackConsumptionMethodChange(final long timestamp, final String consumptionMethod) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "consumptionMethod:" + consumptionMethod);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackConsumptionMethodChange(timestamp, consumptionMethod, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Same as above with the caller's offset.
     */
    @Override
    public Status playbackConsumptionMethodChange(final long timestamp, final String consumptionMethod, final long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "consumptionMethod:" + consumptionMethod, "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackConsumptionMethodChange(timestamp, consumptionMethod, timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form with offset 0.
     */
    @Override
    public Status playbackConsumptionMethodChangeWithStreamHandle(final int streamHandle, final long timestamp, final String consumptionMethod) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp, "consumptionMethod:" + consumptionMethod);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.playbackConsumptionMethodChange(timestamp, consumptionMethod, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form with the caller's offset.
     */
    @Override
    public Status playbackConsumptionMethodChangeWithStreamHandle(final int streamHandle, final long timestamp, final String consumptionMethod, final long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp, "consumptionMethod:" + consumptionMethod, "offset:" + timeOffsetMs);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.playbackConsumptionMethodChange(timestamp, consumptionMethod, timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Two times reach the Stream: the call time taken here and the caller's timestamp. The track
     * name is passed unchecked, and the offset is 0.
     */
    @Override
    public Status playbackStartedAudio(long timestamp, String trackName) {
        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "audioLanguage:" + trackName);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackStartedAudio(timeStart, timestamp, trackName, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Same two times, with the caller's offset.
     */
    @Override
    public Status playbackStartedAudio(long timestamp, String trackName, long timeOffsetMs) {
        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "audioLanguage:" + trackName, "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackStartedAudio(timeStart, timestamp, trackName, timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form; the call time is still taken before the lookup.
     */
    @Override
    public Status playbackStartedAudioWithStreamHandle(final int streamHandle, final long timestamp, final String trackName) {
        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp, "audioLanguage:" + trackName);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.playbackStartedAudio(timeStart, timestamp, trackName, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form with offset.
     */
    @Override
    public Status playbackStartedAudioWithStreamHandle(final int streamHandle, final long timestamp, final String trackName, final long timeOffsetMs) {
        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp, "audioLanguage:" + trackName, "offset:" + timeOffsetMs);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.playbackStartedAudio(timeStart, timestamp, trackName, timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Width and height are passed unchecked, together with the call time and the caller's
     * timestamp; offset is 0.
     */
    @Override
    public Status playbackStartedVideo(long timestamp, int width, int height) {
        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "playbackWidth:" + width, "playbackHeight:" + height);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackStartedVideo(timeStart, timestamp, width, height, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Same as above with the caller's offset.
     */
    @Override
    public Status playbackStartedVideo(long timestamp, int width, int height, long timeOffsetMs) {
        long timeStart = System.currentTimeMillis();
        Status satus;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "playbackWidth:" + width, "playbackHeight:" + height, "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream  != null){
            satus = stream.playbackStartedVideo(timeStart, timestamp, width, height, timeOffsetMs);
        }else {
            satus = Status.ERROR;
        }
        return satus;
    }

    /**
     * Handle form of the video start with offset 0.
     */
    @Override
    public Status playbackStartedVideoWithStreamHandle(int streamHandle, long timestamp, int width, int height) {
        long timeStart = System.currentTimeMillis();
        Status satus;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp, "playbackWidth:" + width, "playbackHeight:" + height);
        Stream stream = getStream(streamHandle);
        if(stream  != null){
            satus = stream.playbackStartedVideo(timeStart, timestamp, width, height, 0);
        }else {
            satus = Status.ERROR;
        }
        return satus;
    }

    /**
     * Handle form of the video start with offset.
     */
    @Override
    public Status playbackStartedVideoWithStreamHandle(int streamHandle, long timestamp, int width, int height, long timeOffsetMs) {
        long timeStart = System.currentTimeMillis();
        Status satus;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp, "playbackWidth:" + width, "playbackHeight:" + height, "offset:" + timeOffsetMs);
        Stream stream = getStream(streamHandle);
        if(stream  != null){
            satus = stream.playbackStartedVideo(timeStart, timestamp, width, height, timeOffsetMs);
        }else {
            satus = Status.ERROR;
        }
        return satus;
    }

    /**
     * Returns OK whenever getStream yields a stream, and that lookup may itself create the default
     * stream. The timing and size arguments are only written to the method log.
     */
    @Override
    public Status playbackStarted(long timestamp, StartCause playRequestEvent, int width, int height, String trackName) {
        long timeStart = System.currentTimeMillis();

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "startCause:" + playRequestEvent, "playbackWidth:" + width, "playbackHeight:" + height, "audioLanguage:" + trackName);

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);

        if (stream != null) {
            return Status.OK;
        } else {
            return Status.ERROR;
        }
    }

    /**
     * The metadata map is joined into the log line first, then passed with the caller's timestamp;
     * this call takes no offset.
     */
    @Override
    public Status playbackMetadataChange(long timestamp, Map<String, String> metadata) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(metadata)) + "]");
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackMetadataChange(timestamp, metadata);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form of the metadata change; the stream lookup uses the caller's handle.
     */
    @Override
    public Status playbackMetadataChangeWithStreamHandle(int streamHandle, long timestamp, Map<String, String> metadata) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(metadata)) + "]");
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.playbackMetadataChange(timestamp, metadata);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Stop request on the default stream with offset 0.
     */
    @Override
    public Status playbackStopRequested() {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName());
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackStopRequested(0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Stop request with the caller's offset.
     */
    @Override
    public Status playbackStopRequested(final long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackStopRequested(timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form of the stop request with offset 0.
     */
    @Override
    public Status playbackStopRequestedWithStreamHandle(int streamHandle) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.playbackStopRequested(0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form of the stop request with offset.
     */
    @Override
    public Status playbackStopRequestedWithStreamHandle(int streamHandle, final long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "offset:" + timeOffsetMs);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status =  stream.playbackStopRequested(timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * The call time taken here and the caller's timestamp both reach the Stream with the end
     * cause; offset is 0.
     */
    @Override
    public Status playbackStopped(long timestamp, EndCause cause) {
        Status status;
        long timeStop = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "endCause:" + cause);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackStopped(timeStop, timestamp, cause, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * The first value goes where the other overload passes its timestamp, and the last becomes the
     * Stream's offset.
     */
    @Override
    public Status playbackStopped(long timeOffsetMs, EndCause cause, long playOffsetMs) {
        Status status;
        long timeStop = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timeOffsetMs, "endCause:" + cause, "offset:" + playOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackStopped(timeStop, timeOffsetMs, cause, playOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form with offset 0.
     */
    @Override
    public Status playbackStoppedWithStreamHandle(int streamHandle, long timestamp, EndCause cause) {
        Status status;
        long timeStop = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp, "endCause:" + cause);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.playbackStopped(timeStop, timestamp, cause, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form. The two values keep the same positions as in the handle-less overload.
     */
    @Override
    public Status playbackStoppedWithStreamHandle(int streamHandle, long timeOffsetMs1, EndCause cause, long timeOffsetMs2) {
        Status status;
        long timeStop = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timeOffsetMs1, "endCause:" + cause, "offset:" + timeOffsetMs2);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.playbackStopped(timeStop, timeOffsetMs1, cause, timeOffsetMs2);
        }else {
            status =  Status.ERROR;
        }
        return status;
    }

    /**
     * Code, error count and types are passed unchecked with offset 0.
     */
    @Override
    public Status playbackErrorReport(int code, StreamType streamType, PlaybackErrorType errorType, int errorCount) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "reason:" + code, "streamType:" + streamType, "playbackErrorType:" + errorType, "count:" + errorCount);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackErrorReport(code, streamType, errorType, errorCount, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Same as above with the caller's offset.
     */
    @Override
    public Status playbackErrorReport(int code, StreamType streamType, PlaybackErrorType errorType, int errorCount, long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "reason:" + code, "streamType:" + streamType, "playbackErrorType:" + errorType, "count:" + errorCount, "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackErrorReport(code, streamType, errorType, errorCount, timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form of the error report.
     */
    @Override
    public Status playbackErrorReportWithStreamHandle(int streamHandle, int code, StreamType streamType, PlaybackErrorType errorType, int errorCount) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "reason:" + code, "streamType:" + streamType, "playbackErrorType:" + errorType, "count:" + errorCount);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.playbackErrorReport(code, streamType, errorType, errorCount, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form of the error report with offset.
     */
    @Override
    public Status playbackErrorReportWithStreamHandle(int streamHandle, int code, StreamType streamType, PlaybackErrorType errorType, int errorCount, long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "reason:" + code, "streamType:" + streamType, "playbackErrorType:" + errorType, "count:" + errorCount, "offset:" + timeOffsetMs);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.playbackErrorReport(code, streamType, errorType, errorCount, timeOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Deprecated. It maps onto playbackErrorReport with null stream and error types, a count of 0,
     * and offset 0.
     */
    @Deprecated
    @Override
    public Status playbackError(int errorCode) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "errorType:" + errorCode);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackErrorReport(errorCode, null, null, 0, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * The rate is passed as a float together with the call time and the caller's timestamp; offset
     * is 0.
     */
    @Override
    public Status playbackAccelerated(long timestamp, float rate) {
        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "replayRate:" + rate);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackAccelerated(timeStart, timestamp, rate, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * The first value takes the timestamp position and the last becomes the offset.
     */
    @Override
    public Status playbackAccelerated(long timeOffsetMs, float rate, long playOffsetMs) {
        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timeOffsetMs, "replayRate:" + rate, "offset:" + playOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackAccelerated(timeStart, timeOffsetMs, rate, playOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form with offset 0.
     */
    @Override
    public Status playbackAcceleratedWithStreamHandle(int streamHandle, long timestamp, float rate) {
        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp, "replayRate:" + rate);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.playbackAccelerated(timeStart, timestamp, rate, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form with the two values in the same positions.
     */
    @Override
    public Status playbackAcceleratedWithStreamHandle(int streamHandle, long timeOffsetMs1, float rate, long timeOffsetMs2) {
        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timeOffsetMs1, "replayRate:" + rate, "offset:" + timeOffsetMs2);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.playbackAccelerated(timeStart, timeOffsetMs1, rate, timeOffsetMs2);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * A negative timestamp returns ERROR before logging. Otherwise the call time and the timestamp
     * reach the Stream with offset 0.
     */
    @Override
    public Status playbackPaused(long timestamp) {
        if (timestamp < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {
            status = stream.playbackPaused(timeStart, timestamp, 0);
        } else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Only the first value is checked for being negative; the play offset is passed unchecked.
     */
    @Override
    public Status playbackPaused(long pauseOffsetMs, long playOffsetMs) {
        if (pauseOffsetMs < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + pauseOffsetMs, "offset:" + playOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackPaused(timeStart, pauseOffsetMs, playOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form. The range check runs before the lookup.
     */
    @Override
    public Status playbackPausedWithStreamHandle(int streamHandle, long timestamp) {
        if (timestamp < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp);
        Stream stream = getStream(streamHandle);
        if(stream != null) {
            status = stream.playbackPaused(timeStart, timestamp, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form with the same check on the first value only.
     */
    @Override
    public Status playbackPausedWithStreamHandle(int streamHandle, long pauseOffsetMs, long playOffsetMs) {
        if (pauseOffsetMs < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + pauseOffsetMs, "offset:" + playOffsetMs);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.playbackPaused(timeStart, pauseOffsetMs, playOffsetMs);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Same negative-timestamp rule as pausing; the call time is taken afterwards.
     */
    @Override
    public Status playbackResumed(long timestamp) {
        if (timestamp < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackResumed(timeStart, timestamp, 0);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Only the resume time is checked; the play offset is passed on.
     */
    @Override
    public Status playbackResumed(long resumeOffsetMs, long playOffsetMs) {
        if (resumeOffsetMs < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + resumeOffsetMs, "offset:" + playOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.playbackResumed(timeStart, resumeOffsetMs, playOffsetMs);
        } else {
            status = Status.ERROR;
        }
        return status;
    }


    /**
     * Handle form of the resume.
     */
    @Override
    public Status playbackResumedWithStreamHandle(int streamHandle, long timestamp) {
        if (timestamp < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp);
        Stream stream = getStream(streamHandle);
        if (stream != null) {
            status = stream.playbackResumed(timeStart, timestamp, 0);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form with offset; only the first value is checked.
     */
    @Override
    public Status playbackResumedWithStreamHandle(int streamHandle, long resumeOffsetMs, long playOffsetMs) {
        if (resumeOffsetMs < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + resumeOffsetMs, "offset:" + playOffsetMs);
        Stream stream = getStream(streamHandle);
        if (stream != null) {
            status = stream.playbackResumed(timeStart, resumeOffsetMs, playOffsetMs);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Audio-only resume with the same negative-timestamp rule.
     */
    @Override
    public Status playbackResumedAudio(long timestamp) {
        if (timestamp < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {
            status = stream.playbackResumedAudio(timeStart, timestamp, 0);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Only the first value is checked; the log records just that value, but both reach the Stream.
     */
    @Override
    public Status playbackResumedAudio(long resumeOffsetMs, long playOffsetMs) {
        if (resumeOffsetMs < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + resumeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {
            status = stream.playbackResumedAudio(timeStart, resumeOffsetMs, playOffsetMs);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form of the audio resume.
     */
    @Override
    public Status playbackResumedAudioWithStreamHandle(int streamHandle, long timestamp) {
        if (timestamp < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp);
        Stream stream = getStream(streamHandle);
        if (stream != null) {
            status = stream.playbackResumedAudio(timeStart, timestamp, 0);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form with offset; the log again omits the play offset.
     */
    @Override
    public Status playbackResumedAudioWithStreamHandle(int streamHandle, long resumeOffsetMs, long playOffsetMs) {
        if (resumeOffsetMs < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + resumeOffsetMs);
        Stream stream = getStream(streamHandle);
        if (stream != null) {

            status = stream.playbackResumedAudio(timeStart, resumeOffsetMs, playOffsetMs);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Video-only resume with the negative-timestamp rule and offset 0.
     */
    @Override
    public Status playbackResumedVideo(long timestamp) {
        if (timestamp < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {
            status = stream.playbackResumedVideo(timeStart, timestamp, 0);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Only the first value is checked and logged; both values reach the Stream.
     */
    @Override
    public Status playbackResumedVideo(long resumeOffsetMs, long playOffsetMs) {
        if (resumeOffsetMs < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + resumeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {

            status = stream.playbackResumedVideo(timeStart, resumeOffsetMs, playOffsetMs);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form of the video resume.
     */
    @Override
    public Status playbackResumedVideoWithStreamHandle(int streamHandle, long timestamp) {
        if (timestamp < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp);
        Stream stream = getStream(streamHandle);
        if (stream != null) {

            status = stream.playbackResumedVideo(timeStart, timestamp, 0);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form with offset.
     */
    @Override
    public Status playbackResumedVideoWithStreamHandle(int streamHandle, long resumeOffsetMs, long playOffsetMs) {
        if (resumeOffsetMs < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + resumeOffsetMs);
        Stream stream = getStream(streamHandle);
        if (stream != null) {

            status = stream.playbackResumedVideo(timeStart, resumeOffsetMs, playOffsetMs);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * A negative seek time returns ERROR before logging. The call time and seek time reach the
     * Stream with offset 0.
     */
    @Override
    public Status playbackSeek(long timestamp) {
        if (timestamp < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {

            status = stream.playbackSeek(timeStart, timestamp, 0);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Only the seek time is checked; the play offset is passed on.
     */
    @Override
    public Status playbackSeek(long seekOffsetMs, long playOffsetMs) {
        if (seekOffsetMs < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + seekOffsetMs, "offset:" + playOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {

            status = stream.playbackSeek(timeStart, seekOffsetMs, playOffsetMs);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form of the seek.
     */
    @Override
    public Status playbackSeekWithStreamHandle(int streamHandle, long timestamp) {
        if (timestamp < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp);
        Stream stream = getStream(streamHandle);
        if (stream != null) {

            status = stream.playbackSeek(timeStart, timestamp, 0);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form of the seek with offset.
     */
    @Override
    public Status playbackSeekWithStreamHandle(int streamHandle, long seekOffsetMs, long playOffsetMs) {
        if (seekOffsetMs < 0) {
            return Status.ERROR;
        }

        long timeStart = System.currentTimeMillis();
        Status status;

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + seekOffsetMs, "offset:" + playOffsetMs);
        Stream stream = getStream(streamHandle);
        if (stream != null) {

            status = stream.playbackSeek(timeStart, seekOffsetMs, playOffsetMs);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Rejects a negative timestamp. No call time is taken; the caller's timestamp and size go to
     * the Stream with offset 0.
     */
    @Override
    public Status playbackResolutionChange(long timestamp, int playbackWidth, int playbackHeight) {
        if (timestamp < 0) {
            return Status.ERROR;
        }

        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {

            status = stream.playbackResolutionChange(timestamp, playbackWidth, playbackHeight, 0);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Same rule. The offset arrives as a boxed Long and is passed on as given.
     */
    @Override
    public Status playbackResolutionChange(long timestamp, int playbackWidth, int playbackHeight, Long timeOffsetMs) {
        if (timestamp < 0) {
            return Status.ERROR;
        }

        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight, "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {

            status = stream.playbackResolutionChange(timestamp, playbackWidth, playbackHeight, timeOffsetMs);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form of the resolution change.
     */
    @Override
    public Status playbackResolutionChangeWithStreamHandle(int streamHandle, long timestamp, int playbackWidth, int playbackHeight) {
        if (timestamp < 0) {
            return Status.ERROR;
        }

        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight);
        Stream stream = getStream(streamHandle);
        if (stream != null) {

            status = stream.playbackResolutionChange(timestamp, playbackWidth, playbackHeight, 0);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form with the boxed offset.
     */
    @Override
    public Status playbackResolutionChangeWithStreamHandle(int streamHandle, long timestamp, int playbackWidth, int playbackHeight, Long timeOffsetMs) {
        if (timestamp < 0) {
            return Status.ERROR;
        }

        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight, "offset:" + timeOffsetMs);
        Stream stream = getStream(streamHandle);
        if (stream != null) {

            status = stream.playbackResolutionChange(timestamp, playbackWidth, playbackHeight, timeOffsetMs);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * A negative timestamp or a null language returns ERROR before logging.
     */
    @Override
    public Status playbackLanguageChange(long timestamp, String audioLanguage) {
        if (timestamp < 0 || audioLanguage == null) {
            return Status.ERROR;
        }

        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "audioLanguage:" + audioLanguage);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {

            status = stream.playbackLanguageChange(timestamp, audioLanguage, 0);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * This overload checks neither the timestamp nor the language and passes both to the Stream
     * with the caller's offset.
     */
    @Override
    public Status playbackLanguageChange(long timestamp, String audioLanguage, long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + timestamp, "audioLanguage:" + audioLanguage, "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {

            status = stream.playbackLanguageChange(timestamp, audioLanguage, timeOffsetMs);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form without the range and null checks; the values reach the Stream with offset 0.
     */
    @Override
    public Status playbackLanguageChangeWithStreamHandle(int streamHandle, long timestamp, String audioLanguage) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp, "audioLanguage:" + audioLanguage);
        Stream stream = getStream(streamHandle);
        if (stream != null) {
            status = stream.playbackLanguageChange(timestamp, audioLanguage, 0);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form with the same checks as the first handle-less overload.
     */
    @Override
    public Status playbackLanguageChangeWithStreamHandle(int streamHandle, long timestamp, String audioLanguage, long timeOffsetMs) {
        if (timestamp < 0 || audioLanguage == null) {
            return Status.ERROR;
        }

        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "timeMs:" + timestamp, "audioLanguage:" + audioLanguage, "offset:" + timeOffsetMs);
        Stream stream = getStream(streamHandle);
        if (stream != null) {
            status = stream.playbackLanguageChange(timestamp, audioLanguage, timeOffsetMs);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Deprecated; the two integer rates reach the default Stream with no offset.
     */
    @Override
    @Deprecated
    public Status statisticsBitrate(int indicated, int observed) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "indicated:" + indicated, "observed:" + observed);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {
            status = stream.statisticsBitrate(indicated, observed);
        } else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Deprecated; the frame error count is passed unchecked.
     */
    @Deprecated
    @Override
    public Status statisticsFrameErrors(int errorCount) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "numberOfFrames:" + errorCount);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {

            status = stream.statisticsFrameErrors(errorCount);
        } else {

            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Deprecated; all eight strings reach the default Stream in parameter order. The log gives
     * them labels of its own.
     */
    @Deprecated
    @Override
    public Status metadataDetails(String referenceDataBlock, String extendedReferenceDataBlock, String title, String category, String keywords, String format, String description, String comment) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "url:" + referenceDataBlock, "reference:" + extendedReferenceDataBlock, "description:" + title, "title:" + category, "episode:" + keywords, "season:" + format, "category:" + description, "language:" + comment);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.metadataDetails(referenceDataBlock, extendedReferenceDataBlock, title, category, keywords, format, description, comment);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Deprecated; width and height are passed unchecked.
     */
    @Deprecated
    @Override
    public Status metadataDimensions(int width, int height) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "width:" + width, "height:" + height);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {
            status = stream.metadataDimensions(width, height);
        } else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Deprecated; the duration is passed unchecked. The log labels it in milliseconds.
     */
    @Deprecated
    @Override
    public Status metadataDuration(long duration) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "timeMs:" + duration);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.metadataDuration(duration);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Deprecated and void, so nothing is reported to the caller when no default stream is
     * reachable.
     */
    @Deprecated
    @Override
    public void metadataInitialise() {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName());
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            stream.metadataInitialise();
        }
    }

    /**
     * Deprecated; the reference code, media type and both flags reach the default Stream
     * unchanged.
     */
    @Deprecated
    @Override
    public Status metadataIdentity(String referenceCode, MediaType type, boolean audioOnly, boolean radio) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "referenceCode:" + referenceCode, "type:" + type, "audioExpected:" + audioOnly, "videoExpected:" + radio);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.metadataIdentity(referenceCode, type, audioOnly, radio);
        }else {
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Deprecated form: the Stream receives a null severity and offset 0.
     */
    @Deprecated
    @Override
    public Status directEvent(int code, long data0, long data1, long data2, long data3) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "code:" + code, "data0:" + data0, "data1:" + data1, "data2:" + data2, "data3:" + data3);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.directEvent(code, data0, data1, data2, data3, null, 0);
        }else{
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Deprecated form with offset and a null severity.
     */
    @Deprecated
    @Override
    public Status directEvent(int code, long data0, long data1, long data2, long data3, long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "code:" + code, "data0:" + data0, "data1:" + data1, "data2:" + data2, "data3:" + data3, "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.directEvent(code, data0, data1, data2, data3, null, timeOffsetMs);
        }else{
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Raw event with the caller's severity and offset 0.
     */
    @Override
    public Status directEvent(int code, long data0, long data1, long data2, long data3, Severity severity) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "code:" + code, "data0:" + data0, "data1:" + data1, "data2:" + data2, "data3:" + data3, "severity:" + severity);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.directEvent(code, data0, data1, data2, data3, severity, 0);
        }else{
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Raw event with severity and offset.
     */
    @Override
    public Status directEvent(int code, long data0, long data1, long data2, long data3, Severity severity, long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "code:" + code, "data0:" + data0, "data1:" + data1, "data2:" + data2, "data3:" + data3, "severity:" + severity, "offset:" + timeOffsetMs);
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if(stream != null){
            status = stream.directEvent(code, data0, data1, data2, data3, severity, timeOffsetMs);
        }else{
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form of the raw event with offset 0.
     */
    @Override
    public Status directEventWithStreamHandle(int streamHandle, int code, long data0, long data1, long data2, long data3, Severity severity) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "code:" + code, "data0:" + data0, "data1:" + data1, "data2:" + data2, "data3:" + data3, "severity:" + severity);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.directEvent(code, data0, data1, data2, data3, severity, 0);
        }else{
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * Handle form of the raw event with offset.
     */
    @Override
    public Status directEventWithStreamHandle(int streamHandle, int code, long data0, long data1, long data2, long data3, Severity severity, long timeOffsetMs) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "code:" + code, "data0:" + data0, "data1:" + data1, "data2:" + data2, "data3:" + data3, "severity:" + severity, "offset:" + timeOffsetMs);
        Stream stream = getStream(streamHandle);
        if(stream != null){
            status = stream.directEvent(code, data0, data1, data2, data3, severity, timeOffsetMs);
        }else{
            status = Status.ERROR;
        }
        return status;
    }

    /**
     * There are three states. When logged in, the value is applied at once through Profile as a
     * history-keeping, private string. While login is in progress, a request with the same
     * settings is queued and OK is returned before its result is known. Otherwise the call returns
     * ERROR.
     */
    @Override
    public Status profileSet(String key, String value) {
        if (loginManager.isLoggedIn()) {
            return profile.set(key, value, ProfileSetType.KEEP_HISTORY, ProfileDataType.STRING, ProfilePrivacyType.PRIVATE, null);
        } else if (loginManager.isLoginInProgress()) {

            RequestQueue requestQueue = RequestQueue.getInstance();
            RequestQueue.ProfileSetRequest request = new RequestQueue.ProfileSetRequest(profile, key, value, ProfileSetType.KEEP_HISTORY, ProfileDataType.STRING, ProfilePrivacyType.PRIVATE);
            requestQueue.add(request);
            return Status.OK;
        } else {
            return Status.ERROR;
        }
    }

    /**
     * Same three-way choice as above, but with the caller's set, data and privacy types.
     */
    @Override
    public Status profileSet(String key, String value, ProfileSetType type, ProfileDataType dataType, ProfilePrivacyType privacyType) {
        if (loginManager.isLoggedIn()) {
            return profile.set(key, value, type, dataType, privacyType, null);
        } else if (loginManager.isLoginInProgress()) {
            RequestQueue requestQueue = RequestQueue.getInstance();
            RequestQueue.ProfileSetRequest request = new RequestQueue.ProfileSetRequest(profile, key, value, type, dataType, privacyType);
            requestQueue.add(request);
            return Status.OK;
        } else {
            return Status.ERROR;
        }
    }

    /**
     * While login runs, the listener is stored in the queued request, so the answer arrives later
     * through it. Before any login the call fails with ERROR.
     */
    @Override
    public Status profileGet(String key, OnProfileGetListener listener) {
        if (loginManager.isLoggedIn()) {
            return profile.get(key, listener);
        } else if (loginManager.isLoginInProgress()) {
            RequestQueue requestQueue = RequestQueue.getInstance();
            RequestQueue.ProfileGetRequest request = new RequestQueue.ProfileGetRequest(profile, key, listener);
            requestQueue.add(request);
            return Status.OK;
        } else {
            return Status.ERROR;
        }
    }

    /**
     * The attribute map goes to the default Stream unchanged.
     */
    @Override
    public Status genericAttributesChange(Map<GenericAttributeKey, String> genericAttributes) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]");

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {
            status = stream.genericAttributesChange(genericAttributes);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Handle form of the attribute change.
     */
    @Override
    public Status genericAttributesChangeWithStreamHandle(int streamHandle, Map<GenericAttributeKey, String> genericAttributes) {
        Status status;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "streamHandle:" + streamHandle, "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]");

        Stream stream = getStream(streamHandle);
        if (stream != null) {
            status = stream.genericAttributesChange(genericAttributes);
        } else {
            status = Status.ERROR;
        }

        return status;
    }

    /**
     * Returns null when no default stream is reachable, for example while handled streams exist.
     * Otherwise the default Stream produces the encoded text, and the first call may create that
     * stream.
     */
    @Override
    public String encode(String data) {
        String encodedString = null;
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "input:" + data);

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        if (stream != null) {
            encodedString = stream.encode(data);
        }

        return encodedString;
    }

    /**
     * In legacy mode this returns the deviceId field filled by init and login. Otherwise it
     * returns the IUID read fresh from the store file, or an empty string when it cannot be read.
     */
    @Override
    public String getGeneratedUid() {
        if (DynamicConfiguration.LEGACY_VRT_SERVER_FLAG == true) {
            return deviceId;
        } else {
            return getIUID();
        }
    }

    /**
     * Package-private so that login and getGeneratedUid share the same read. A new StoreFile is
     * built from storeFilePath on each call.
     */
    String getIUID() {
        StoreFile store = new StoreFile(storeFilePath);

        StringBuilder iuid = new StringBuilder("");
        StoreFile.StoreFileErrorCode res1 = store.readField("iuid", iuid);

        if (res1 != StoreFile.StoreFileErrorCode.Success) {
            Log.d(TAG, "Reading IUID from storefile failed");
            return "";
        } else {
            return iuid.toString();
        }
    }

    /**
     * Follows getStream's rules, so it may create the default stream, and it returns null for a
     * handle that is unusable in the current mode.
     */
    Map<Long, Boolean> getSentMetadataMap(int streamHandle) {
        Stream stream = getStream(streamHandle);
        if (stream != null) {
            return stream.getSentMetadataMap();
        } else {
            return null;
        }
    }

    /**
     * Sends one main heartbeat: through the default stream, else through the primary stream with
     * handle 0, else through the agent-level Heartbeat. Each other handled stream then gets its
     * own heartbeat. Example: with streams 0, 1 and 3, handle 0 beats first, then 1 and 3.
     */
    void heartbeatUpdate(Context context) {
        if (hasDefaultStream()) {
            callStreamHeartbeat(DEFAULT_STREAM_HANDLE);
        } else if (hasPrimaryStream()) {
            callStreamHeartbeat(PRIMARY_STREAM_HANDLE);
        } else {
            heartbeat.heartbeatUpdate(context, true);
        }

        if (hasStreams()) {
            // streamId is unboxed for the != comparison, so ids are compared by value. Handle 0 is
            // skipped because the first step already covered it.
            for (Integer streamId : getAvailableStreamIds()) {
                if (streamId != PRIMARY_STREAM_HANDLE) {
                    callStreamHeartbeat(streamId);
                }
            }
        }
    }

    /**
     * Returns false when getStream yields no stream; heartbeatUpdate ignores the result.
     */
    private boolean callStreamHeartbeat(int streamHandle) {
        boolean result = false;

        Stream stream = getStream(streamHandle);
        if (stream != null) {
            result = stream.heartbeatUpdate();
        }

        return result;
    }

    /**
     * Pass-through to the agent-level Heartbeat, which init gave the Application. The context used
     * for this event is the caller's argument.
     */
    void addDeviceStatusEvent(Context context, boolean forced) {
        heartbeat.addDeviceStatusEvent(context, forced);
    }

    void addNetworkInfoEvent(Context context) {
        heartbeat.addNetworkInfoEvent(context);
    }

    /**
     * Location, CPU, memory and network statistics updates below are also passed straight to the
     * shared Heartbeat with the caller's context.
     */
    void locationUpdate(Context context) {
        heartbeat.locationUpdate(context);
    }

    void cpuLoadUpdate(Context context) {
        heartbeat.cpuLoadUpdate(context);
    }

    void memoryUsageUpdate(Context context) {
        heartbeat.memoryUsageUpdate(context);
    }

    void networkStatsUpdate(Context context) {
        heartbeat.networkStatsUpdate(context);
    }

    /**
     * The location service runs only while the monitoring service is active, and both are stopped
     * when the server is marked inactive. The software-version event and queued requests are
     * handled in either case.
     */
    public void startMonitoringServices(Context context) {
        if (configuration.is("monitor_server_active")) {
            MonitorCore.startMonitoringService(context, configuration);

            if (configuration.is("location_active")) {
                MonitorCore.startLocationService(context, configuration);
            }
        } else {
            MonitorCore.stopMonitoringService(context);
            MonitorCore.stopLocationService(context);
        }

        // Queued directly, so it does not depend on any stream being open.
        sendSoftwareVersion(context);

        // Same singleton queue that profileSet and profileGet fill while a login is in progress.
        RequestQueue requestQueue = RequestQueue.getInstance();
        requestQueue.proceed(context);
    }

    /**
     * Splits the OS version on dots and parses up to three parts, using 0 for a missing or
     * non-numeric part. Example: "13.0.1" gives 13, 0, 1, and "9" gives 9, 0, 0. A fourth value
     * comes from versionToLong, and all four are queued as event code 377.
     */
    private void sendSoftwareVersion(Context context) {
        String[] version = MonitorUtils.getOsVersion().split("\\.");

        long majorVersion = 0;
        if (version.length > 0) {
            try {
                majorVersion = Long.parseLong(version[0]);
            } catch (NumberFormatException e) {
                majorVersion = 0;
            }
        }
        long minorVersion = 0;
        if (version.length > 1) {
            try {
                minorVersion = Long.parseLong(version[1]);
            } catch (NumberFormatException e) {
                minorVersion = 0;
            }
        }
        long revisionVersion = 0;
        if (version.length > 2) {
            try {
                revisionVersion = Long.parseLong(version[2]);
            } catch (NumberFormatException e) {
                revisionVersion = 0;
            }
        }
        // The full version string is converted separately, so this value does not depend on the
        // three parts parsed above.
        long compareVersion = MonitorUtils.versionToLong(MonitorUtils.getOsVersion());

        long[] codes = {majorVersion, minorVersion, revisionVersion, compareVersion};

        SendEvent event = EventsFactory.create(context, configuration, 377, System.currentTimeMillis(), codes, getRegisters());
        EventQueue.getInstance().add(event);
    }

    /**
     * Returns the live shared instance, so changes made through it reach every stream and helper.
     */
    Configuration getCurrentConfig() {
        return configuration;
    }

    /**
     * Builds a new array on each call, so no two events share one. Slots 0, 1 and 3 hold -1 and
     * slot 2 holds the IDLE media type value.
     */
    private long[] getRegisters() {
        long nullRegisterValue = -1;

        long[] registers = new long[4];
        registers[0] = nullRegisterValue;
        registers[1] = nullRegisterValue;
        registers[2] = Monitor.MediaType.IDLE.getValue();
        registers[3] = nullRegisterValue;

        return registers;
    }

    //=====================================================
    // Enterprise
    //=====================================================

    public boolean SetGuid(String guid, String mediaTypefilter) {
        // Delegates to MonitorRegistration and returns its result unchanged.
        return regManager.SetGuid(guid, mediaTypefilter);
    }


    /**
     * These three accessors synchronize on lock, while init writes the static field directly.
     */
    public int getBindDeviceStatus() {
        synchronized (lock) {
            return bindDeviceStatus;
        }
    }

    public void setBindDeviceStatus(int status) {
        synchronized (lock) {
            bindDeviceStatus = status;
        }
    }

    public void resetBindDeviceStatus() {
        synchronized (lock) {
            bindDeviceStatus = 0;
        }
    }

    /**
     * Delegates to MonitorRegistration with the chosen RSA key size and returns its JSONObject.
     */
    public JSONObject register(RSAKeyGenUtils.KeySize keySize, String jpeg_ref) {
        return regManager.registration(keySize, jpeg_ref);
    }

    /**
     * Returns the SHA-256 hash of the platform device ID as text, whereas login's legacy path
     * hashes app-supplied IDs with MD5. Any exception is logged and leaves an empty string.
     */
    public String GetDeviceIdHashedValue() {
        String HashedDeviceID = "";
        try {
            HashedDeviceID = AESCryptoUtils.sha256Hash(String.valueOf(MonitorUtils.getDeviceId(context)));
        } catch (Exception e) {
            Log.d(TAG, "Failed to generate Hashed device Id error = " + e.getMessage());
        }

        return HashedDeviceID;
    }

}
