/*
 * Runs the monitoring agent's network requests on the IntentService worker thread. Each incoming
 * Intent carries an integer event type under EVENT_TYPE plus positional extras, and onHandleIntent
 * unpacks them and dispatches to one request method. Every request reads the current Configuration
 * from the MonitorAgent singleton, builds a URL from a server setting, adds a scheme and trailing
 * slash when missing, and sends it through NetworkUtils with the timeout held in
 * communicationTimeout. Login and config calls run inside a HoldOffStrategy retry loop. Results go
 * back to the caller as Message.obj through the Messenger passed in EVENT_MESSENGER, while profile
 * sets and content sends report nothing back.
 */
package com.lannebex.vdc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * IntentService handles one Intent at a time on a single worker thread, so the shared
 * communicationTimeout field is only ever written and read by one request at a time.
 */
final public class ProfileNetworkService extends IntentService {

    /**
     * Log tag; it is static so the static sendCallbackMessage can use it too.
     */
    public static final String TAG = ProfileNetworkService.class.getSimpleName();
    /**
     * Set from the 'delay_communication' setting at the start of every onHandleIntent call and
     * passed as the timeout to every NetworkUtils request. A request method called directly,
     * without going through onHandleIntent, sees whatever value the last intent left, or 0 before
     * the first one.
     */
    private int communicationTimeout;

    /**
     * Passes the simple class name to IntentService, which uses it as the name of its worker
     * thread.
     */
    public ProfileNetworkService() {
        super(ProfileNetworkService.class.getSimpleName());
    }

    /**
     * Values for the EVENT_TYPE extra. Any value not listed here reaches the default branch and is
     * only logged, and that includes the -1 default used when the extra is missing.
     */
    static final int FLAG_LOGIN = 0;
    static final int FLAG_LOGOUT = 1;
    static final int FLAG_INIT_CONFIG = 3;
    static final int FLAG_PROFILE_SET = 7;
    static final int FLAG_PROFILE_GET = 8;
    static final int FLAG_MULTIPLE_PROFILE_SET = 9;
    static final int FLAG_LOAD_IP_ADDRESS = 10;
    static final int FLAG_SEND_CONTENT = 11;
    static final int FLAG_BIND_DEVICE = 12;

    /**
     * Key under which callers put a Messenger. The login, logout, config, profile get, IP lookup
     * and device binding handlers read it and reply through it.
     */
    static final String EVENT_MESSENGER = "com.lannebex.vdc.EXTRA_MESSENGER";
    static final String EVENT_TYPE = "event_type";
    static final String EVENT_PARAM_SERVER_URL = "event_param_server_url";
    static final String EVENT_PARAM_SERVER_IP = "event_param_server_ip";
    /**
     * Positional parameter keys whose meaning depends on the event type. For example,
     * EVENT_PARAM_1 is the subscriber id for login, the config path for config, the key for
     * profile set and the domain for IP lookup. onHandleIntent is the only place that maps them to
     * names.
     */
    static final String EVENT_PARAM_1 = "event_param_1";
    static final String EVENT_PARAM_2 = "event_param_2";
    static final String EVENT_PARAM_3 = "event_param_3";
    static final String EVENT_PARAM_4 = "event_param_4";
    static final String EVENT_PARAM_5 = "event_param_5";
    static final String EVENT_PARAM_6 = "event_param_6";
    static final String EVENT_PARAM_7 = "event_param_7";
    static final String EVENT_PARAM_8 = "event_param_8";
    static final String EVENT_PARAM_9 = "event_param_9";
    static final String EVENT_PARAM_10 = "event_param_10";
    static final String EVENT_PARAM_11 = "event_param_11";
    static final String EVENT_PARAM_12 = "event_param_12";
    static final String EVENT_PARAM_13 = "event_param_13";

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The config is fetched again for every intent, so settings changed between requests take
        // effect on the next one.
        final Configuration config = MonitorAgent.getInstance().getCurrentConfig();
        communicationTimeout = config.getInt("delay_communication");

        // -1 matches no flag, so an intent without EVENT_TYPE falls through to the default branch.
        final int eventType = intent.getIntExtra(EVENT_TYPE, -1);

        switch (eventType) {
            case FLAG_LOGIN: {
                final String serverUrl = intent.getStringExtra(EVENT_PARAM_SERVER_URL);
                final String serverIp = intent.getStringExtra(EVENT_PARAM_SERVER_IP);
                final String subscriberId = intent.getStringExtra(EVENT_PARAM_1);
                final String playerType = intent.getStringExtra(EVENT_PARAM_2);
                final String playerVersion = intent.getStringExtra(EVENT_PARAM_3);
                final String appVersion = intent.getStringExtra(EVENT_PARAM_4);
                final String userId = intent.getStringExtra(EVENT_PARAM_5);
                // Missing boolean extras default to false, so loginRequest then sends the raw ids
                // rather than the encoded ones stored in config.
                final Boolean encodeUserId = intent.getBooleanExtra(EVENT_PARAM_6, false);
                final Boolean encodeSubscriberId = intent.getBooleanExtra(EVENT_PARAM_7, false);
                final String appId = intent.getStringExtra(EVENT_PARAM_8);
                final String userType = intent.getStringExtra(EVENT_PARAM_9);
                final String deviceId = intent.getStringExtra(EVENT_PARAM_10);
                final String gdprConsent = intent.getStringExtra(EVENT_PARAM_13);
                final long gdOperatorCode = intent.getLongExtra(EVENT_PARAM_11,0);
                // When true, login caps its attempts at 'attempts_max_login'; otherwise it passes
                // -1 as the cap.
                final boolean limitAttempts = intent.getBooleanExtra(
                        EVENT_PARAM_12, false);
                // If the Messenger entry is absent the cast yields null, and sendCallbackMessage
                // then logs instead of replying.
                final Messenger incomingMessenger = (Messenger)
                        intent.getExtras().get(EVENT_MESSENGER);
                login(serverUrl, serverIp, config, subscriberId, playerType, playerVersion,
                        appVersion, userId, encodeUserId, encodeSubscriberId, appId, userType,
                        gdprConsent, deviceId, gdOperatorCode, limitAttempts, incomingMessenger);
                break;
            }
            case FLAG_LOGOUT: {
                final String serverUrl = intent.getStringExtra(EVENT_PARAM_SERVER_URL);
                final String serverIp = intent.getStringExtra(EVENT_PARAM_SERVER_IP);
                final Messenger incomingMessenger = (Messenger)
                        intent.getExtras().get(EVENT_MESSENGER);
                logout(serverUrl, serverIp, config, incomingMessenger);
                break;
            }
            case FLAG_INIT_CONFIG: {
                final String serverUrl = intent.getStringExtra(EVENT_PARAM_SERVER_URL);
                final String serverIp = intent.getStringExtra(EVENT_PARAM_SERVER_IP);
                final String configUrl = intent.getStringExtra(EVENT_PARAM_1);
                // Defaults to true when absent and is passed through to Configuration.parseConfig.
                final boolean isFirstLogin = intent.getBooleanExtra(EVENT_PARAM_2, true);
                final Messenger incomingMessenger = (Messenger)
                        intent.getExtras().get(EVENT_MESSENGER);
                config(serverUrl, serverIp, config, configUrl, isFirstLogin, incomingMessenger);
                break;
            }
            // A single key/value set. Its outcome is only logged, so no Messenger is read for this
            // event.
            case FLAG_PROFILE_SET: {
                final String key = intent.getStringExtra(EVENT_PARAM_1);
                final String value = intent.getStringExtra(EVENT_PARAM_2);
                final String setType = intent.getStringExtra(EVENT_PARAM_3);
                final String valueType = intent.getStringExtra(EVENT_PARAM_4);
                final String privacyType = intent.getStringExtra(EVENT_PARAM_5);
                final String userId = intent.getStringExtra(EVENT_PARAM_6);
                final String appId = intent.getStringExtra(EVENT_PARAM_7);
                profileSet(getBaseContext(), config, key, value, setType, valueType,
                        privacyType, userId, appId);
                break;
            }
            case FLAG_PROFILE_GET: {
                final String setType = intent.getStringExtra(EVENT_PARAM_1);
                final String userId = intent.getStringExtra(EVENT_PARAM_2);
                final String appId = intent.getStringExtra(EVENT_PARAM_3);
                final Messenger incomingMessenger = (Messenger)
                        intent.getExtras().get(EVENT_MESSENGER);
                profileGet(getBaseContext(), config, setType, userId, appId, incomingMessenger);
                break;
            }
            // The JSON body arrives as a finished string and is posted unchanged by the
            // seven-argument profileSet overload.
            case FLAG_MULTIPLE_PROFILE_SET: {
                final String json = intent.getStringExtra(EVENT_PARAM_1);
                final String setType = intent.getStringExtra(EVENT_PARAM_2);
                final String privacyType = intent.getStringExtra(EVENT_PARAM_3);
                final String userId = intent.getStringExtra(EVENT_PARAM_4);
                final String appId = intent.getStringExtra(EVENT_PARAM_5);
                profileSet(getBaseContext(), config, json, setType, privacyType, userId, appId);
                break;
            }
            case FLAG_LOAD_IP_ADDRESS: {
                final String domain = intent.getStringExtra(EVENT_PARAM_1);
                final Messenger incomingMessenger = (Messenger)
                        intent.getExtras().get(EVENT_MESSENGER);
                loadIpAddressFromDomain(domain, incomingMessenger);
                break;
            }
            case FLAG_SEND_CONTENT: {
                // A type of 0 means no type: sendContent leaves the type parameter out when it is
                // 0.
                final int type = intent.getIntExtra(EVENT_PARAM_1, 0);
                final long hash = intent.getLongExtra(EVENT_PARAM_2, 0);
                final String content = intent.getStringExtra(EVENT_PARAM_3);
                sendContent(getBaseContext(), config, type, hash, content);
                break;
            }
            case FLAG_BIND_DEVICE: {
                final Messenger incomingMessenger = (Messenger)
                        intent.getExtras().get(EVENT_MESSENGER);
                final String guid = intent.getStringExtra(EVENT_PARAM_1);
                final String authToken = intent.getStringExtra(EVENT_PARAM_2);
                // The bind URL is the base from EVENT_PARAM_3 with the guid appended directly, so
                // the base must already end with its separator. In Java string concatenation a
                // null part appears as the text "null".
                final String url = intent.getStringExtra(EVENT_PARAM_3) + guid;
                bindDevice(url, guid, authToken, incomingMessenger);
                break;
            }
            default:
                // Unknown event types are logged and no reply is sent, so a caller waiting on a
                // Messenger gets no answer.
                Log.e(TAG, "Unsupported event type " + eventType);
                break;
        }
    }

    /**
     * Wraps loginRequest in a HoldOffStrategy named "login" and always sends the final
     * LoginResponse to the messenger, whether the login succeeded or not.
     */
    void login(
            final String serverUrl,
            final String serverIp,
            final Configuration config,
            final String subscriberId,
            final String playerType,
            final String playerVersion,
            final String appVersion,
            final String userId,
            final boolean encodeUserId,
            final boolean encodeSubscriberId,
            final String appId,
            final String userType,
            final String gdprConsent,
            final String deviceId,
            final long gdOperatorCode,
            final boolean useLoginLimit,
            final Messenger incomingMessenger) {
        // For example, with the flag set and attempts_max_login = 5 the strategy receives 5; with
        // the flag off it receives -1.
        int maxAttempts = useLoginLimit ? config
                .getInt("attempts_max_login") : -1;

        // The application context, the name "login" and the 'holdoff' and 'holdoff_limit' delay
        // settings all go to the strategy, which controls the spacing and count of attempts.
        HoldOffStrategy<XmlParser.LoginResponse> strategy = new HoldOffStrategy<>(
                getApplicationContext(), config, "login",
                config.getLong("holdoff"),
                config.getLong("holdoff_limit"),
                maxAttempts
        );
        // Whatever performAction returns is forwarded to the messenger unchanged.
        XmlParser.LoginResponse response = strategy.performAction(
                new HoldOffStrategy.RetryAction<XmlParser.LoginResponse>() {
                    @Override
                    public XmlParser.LoginResponse perform() {
                        return loginRequest(getBaseContext(),
                                serverUrl, serverIp, config, subscriberId,
                                playerType, playerVersion, appVersion, userId,
                                encodeUserId, encodeSubscriberId, appId,
                                userType, gdprConsent, deviceId, gdOperatorCode);
                    }

                    @Override
                    public boolean shouldRetry(final int attemptNumber,
                                               final XmlParser.LoginResponse response) {
                        // Retrying continues only while the last attempt failed and the login
                        // manager still reports a login in progress. Once the login is no longer
                        // in progress, no further attempts follow the current one.
                        return !response.success && MonitorAgent.getInstance()
                                .getLoginManager().isLoginInProgress();
                    }
                });
        sendCallbackMessage(incomingMessenger, response);
    }

    /**
     * Builds the login GET URL one parameter at a time, sends it, and turns the reply into a
     * LoginResponse. Network failures are reported through httpCode and success rather than
     * thrown. Each optional parameter is URL-encoded on its own and left out if encoding fails, so
     * one bad value does not stop the request. If the privacy key cannot be read, the method
     * returns early and nothing is sent.
     */
    XmlParser.LoginResponse loginRequest(
            final Context context,
            final String serverUrl,
            final String serverIp,
            final Configuration config,
            final String subscriberId,
            final String playerType,
            final String playerVersion,
            final String appVersion,
            final String userId,
            final boolean encodeUserId,
            final boolean encodeSubscriberId,
            final String appId,
            final String userType,
            final String gdprConsent,
            final String deviceId,
            final long gdOperatorCode) {

        Log.d(TAG, "Login request");
        // Starts as a default LoginResponse, and is returned as is if the privacy key cannot be
        // read.
        XmlParser.LoginResponse reponse = new XmlParser.LoginResponse();
        StringBuilder getUrl = new StringBuilder();
        // serverUrl wins when given. A serverIp on its own is no longer used: it falls back to
        // 'monitor_server' exactly like the case with no server at all, only with an extra error
        // log.
        if (!TextUtils.isEmpty(serverUrl)) {
            getUrl.append(serverUrl);
        } else if (!TextUtils.isEmpty(serverIp)) {
            Log.e(TAG, "Error MIRIMON_SERVER is deprecated : Use MIRIMON_URL - setting to default");
            getUrl.append(config.get("monitor_server"));
        } else {
            getUrl.append(config.get("monitor_server"));
        }
        if (!NetworkUtils.containsProtocol(getUrl.toString())) {
            getUrl = new StringBuilder("http://").append(getUrl);
        }
        if (!getUrl.toString().endsWith("/")) {
            getUrl.append("/");
        }
        getUrl.append("mirimon/cgi-bin/me.pl");
        getUrl.append("?a=").append("login");
        getUrl.append("&type=").append("multiscreen");

        // With encodeSubscriberId, the encoded id stored in config is sent instead of the raw
        // subscriberId, and no sid is sent if none is stored. Without it, the stored encoded id is
        // cleared first and the raw id is sent.
        if (!TextUtils.isEmpty(subscriberId)) {
            if (encodeSubscriberId) {
                String encodeIdTemp = config.getSubscriberIdEncoded();
                if (!TextUtils.isEmpty(encodeIdTemp)) {
                    try {
                        encodeIdTemp = MonitorUtils.urlEncode(encodeIdTemp);
                        getUrl.append("&sid=").append(encodeIdTemp);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error while encoding param 'sid'", e);
                    }
                }
            } else {
                config.setSubscriberIdEncoded("");
                try {
                    String encodeIdTemp = MonitorUtils.urlEncode(subscriberId);
                    getUrl.append("&sid=").append(encodeIdTemp);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'sid'", e);
                }
            }
        }
        // The device id is sent encrypted as "serial". The privacy key is read from the store file
        // and Base64-decoded, then used with the fixed IV to build an AESCryptoUtils, and the
        // encrypted value is URL-encoded.
        try {

            StringBuilder deviceId_key_built = new StringBuilder();

            StoreFile storeFile = new StoreFile(MonitorAgent.storeFilePath);
            StoreFile.StoreFileErrorCode storeFileErrorCode = storeFile.readPrivacyKey(deviceId_key_built);
            String my_s_k = Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP);
            // Logs "s" when the stored key text equals the Base64 form of the built-in key, and
            // "r" otherwise; the result has no effect on the request.
            String txt1 = deviceId_key_built.toString().equals(my_s_k) ? "s" : "r";
            Log.d("pk", txt1);
            // A failed key read ends the whole login without a network call, and the caller
            // receives the default response.
            if (StoreFile.StoreFileErrorCode.Success != storeFileErrorCode) {
                Log.e("pk ", "retrieval failed");
                return reponse;
            } else {
                byte[] decoded_dev_key_in_byes_to_be_deleted;
                decoded_dev_key_in_byes_to_be_deleted = Base64.decode(deviceId_key_built.toString().getBytes(), Base64.NO_WRAP);
                // The Base64 text is cleared and the decoded bytes are zeroed as soon as the
                // cipher object exists, so the raw key does not linger in these buffers.
                deviceId_key_built.setLength(0);
                AESCryptoUtils aesCryptoUtils = new AESCryptoUtils(decoded_dev_key_in_byes_to_be_deleted,
                        AESCryptoUtils.getIV().getBytes());
                Arrays.fill(decoded_dev_key_in_byes_to_be_deleted, (byte)0);
                String serial = MonitorUtils.urlEncode(aesCryptoUtils.encode(MonitorUtils.getDeviceId(context)));
                getUrl.append("&serial=").append(serial);
            }

        }catch(Exception exc){
            // Any other failure here, such as a decode or cipher error, only drops the serial
            // parameter, and the login carries on.
            String exception_occured =  exc instanceof UnsupportedEncodingException ? "UnsupportedEncodingException" :
                    "GenericException";
            Log.e(TAG, "Error while encoding param 'serial', " + "exception was: " +
                    exception_occured, exc);
        }

        try {
            String agentVersion = MonitorUtils.urlEncode(MonitorUtils.getAgentVersion());
            getUrl.append("&agent_version=").append(agentVersion);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'agent_version'", e);
        }

        // softwarevsn carries the OS version turned into a number by versionToLong; the raw string
        // is sent again later as os_version.
        String osVersion = MonitorUtils.getOsVersion();
        getUrl.append("&softwarevsn=").append(MonitorUtils
                .versionToLong(osVersion));

        try {
            String manufacturer = MonitorUtils.urlEncode(MonitorUtils.getDeviceManufacturer());
            getUrl.append("&manufacturer=").append(manufacturer);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'manufacturer'", e);
        }

        try {
            String model = MonitorUtils.urlEncode(MonitorUtils.getDeviceModel());
            getUrl.append("&model=").append(model);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'model'", e);
        }

        // ME is the caller's deviceId when one is given, otherwise the agent's IUID. If encoding
        // fails, the unencoded deviceId is used instead, which in the first branch is the empty or
        // null value that was tested.
        String me;
        if (TextUtils.isEmpty(deviceId)) {
            try {
                me = MonitorUtils.urlEncode(MonitorAgent.getInstance().getIUID());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'ME'", e);
                me = deviceId;
            }
        } else {
            try {
                me = MonitorUtils.urlEncode(deviceId);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'ME'", e);
                me = deviceId;
            }
        }
        getUrl.append("&ME=").append(me);

        /**             MAC address               **/
        try {

            String mac_address ;
            // With 'mac_address_active' off, a fixed placeholder address is encrypted and sent, so
            // the MAC parameter is present either way.
            if (config.is("mac_address_active")) {
                 mac_address = MonitorUtils.getMacAddress(context);
            } else {
                mac_address = "00:00:00:00:00:00";
            }
            Log.d(TAG+" Mac address : ",mac_address);

            // The key is read and applied again, with the same steps as for serial. A failed read
            // here also returns the default response, so the login is abandoned even though serial
            // was already appended.
            StringBuilder deviceId_key_built = new StringBuilder();

            StoreFile storeFile = new StoreFile(MonitorAgent.storeFilePath);
            StoreFile.StoreFileErrorCode storeFileErrorCode = storeFile.readPrivacyKey(deviceId_key_built);
            String my_s_k = Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP);
            String txt1 = deviceId_key_built.toString().equals(my_s_k) ? "s" : "r";
            Log.d("pk", txt1);
            if (StoreFile.StoreFileErrorCode.Success != storeFileErrorCode) {
                Log.e("pk ", "retrieval failed");
                return reponse;
            } else {
                byte[] decoded_dev_key_in_byes_to_be_deleted;
                decoded_dev_key_in_byes_to_be_deleted = Base64.decode(deviceId_key_built.toString().getBytes(), Base64.NO_WRAP);
                deviceId_key_built.setLength(0);
                byte[] ivBytes = AESCryptoUtils.getIV().getBytes();
                AESCryptoUtils aesCryptoUtils = new AESCryptoUtils(decoded_dev_key_in_byes_to_be_deleted, ivBytes);
                Arrays.fill(decoded_dev_key_in_byes_to_be_deleted, (byte) 0);
                // The address is encrypted with the same key and IV as the serial, then
                // URL-encoded for the query string.
                String mac = MonitorUtils.urlEncode((aesCryptoUtils.encode(mac_address)));
                getUrl.append("&MAC=").append(mac);
            }

        }catch(Exception exc){
            // An exception here only leaves out the MAC parameter, and the login continues.
            String exception_occured =  exc instanceof UnsupportedEncodingException ? "UnsupportedEncodingException" :
                    "GenericException";
            Log.e(TAG, "Error while encoding param 'serial', " + "exception was: " +
                    exception_occured, exc);
        }

        try {
            String encodedOsVersion = MonitorUtils.urlEncode(osVersion);
            getUrl.append("&os_version=").append(encodedOsVersion);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'os_version'", e);
        }

        // Add player_type if it exists
        if (!TextUtils.isEmpty(playerType)) {
            try {
                String encoded = MonitorUtils.urlEncode(playerType);
                getUrl.append("&player_type=").append(encoded);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'player_type'", e);
            }
        }

        // Add player_version if it exists
        if (!TextUtils.isEmpty(playerVersion)) {
            try {
                String encoded = MonitorUtils.urlEncode(playerVersion);
                getUrl.append("&player_version=").append(encoded);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'player_version'", e);
            }
        }

        // Add app_version if it exists
        if (!TextUtils.isEmpty(appVersion)) {
            try {
                String encoded = MonitorUtils.urlEncode(appVersion);
                getUrl.append("&app_version=").append(encoded);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'app_version'", e);
            }
        }

        // Add user_id if it exists
        if (!TextUtils.isEmpty(userId)) {
            // Same rule as sid: with encodeUserId, the stored encoded user id from config is sent,
            // or nothing if none is stored; otherwise the stored encoded id is cleared and the raw
            // userId is sent.
            if (encodeUserId) {
                String encodeIdTemp = config.getUserIdEncoded();
                if (!TextUtils.isEmpty(encodeIdTemp)) {
                    try {
                        encodeIdTemp = MonitorUtils.urlEncode(encodeIdTemp);
                        getUrl.append("&user_id=").append(encodeIdTemp);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error while encoding param 'user_id'", e);
                    }
                }
            } else {
                config.setUserIdEncoded("");
                try {
                    String encodeIdTemp = MonitorUtils.urlEncode(userId);
                    getUrl.append("&user_id=").append(encodeIdTemp);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'user_id'", e);
                }
            }
        }

        // Add app_id if it exists
        if (!TextUtils.isEmpty(appId)) {
            try {
                String encoded = MonitorUtils.urlEncode(appId);
                getUrl.append("&app_id=").append(encoded);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'app_id'", e);
            }
        }

        // Add user_type if it exists
        if (!TextUtils.isEmpty(userType)) {
            try {
                String encoded = MonitorUtils.urlEncode(userType);
                getUrl.append("&user_type=").append(encoded);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'user_type'", e);
            }
        }

        // Add gdpr_consent if it exists
        if (!TextUtils.isEmpty(gdprConsent)) {
            try {
                String encoded = MonitorUtils.urlEncode(gdprConsent);
                getUrl.append("&gdpr_consent=").append(encoded);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'gdpr_consent'", e);
            }
        }

        // The os parameter is always the fixed value "Android".
        try {
            String market = MonitorUtils.urlEncode("Android");
            getUrl.append("&os=").append(market);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param OS " + "Android", e);
        }
            // The full request URL, including the encrypted serial and MAC, is written to the
            // communications log before sending.
            MonitorLog.communications(context, config, "Logging in to " +
                    config.get("monitor_server") + " (" + config
                    .get("monitor_server_ip") + ")", new String[]
                    {getUrl.toString()});


            // Sent as a GET with a form content type and the current communicationTimeout.
            NetworkUtils.Response response = NetworkUtils.doGetRequest(getUrl.toString(),
                    communicationTimeout, "application/x-www-form-urlencoded");
            // httpCode first takes the raw HTTP status, or NetworkUtils' internal error code when
            // the request did not complete.
            reponse.httpCode = response.code;

            // Any answer other than 200 keeps the default response with success set to false.
            if (response.code != HttpURLConnection.HTTP_OK) {
                reponse.success = false;
            } else {
                // On a 200 the parsed response replaces the default object, so httpCode has to be
                // set again in both branches below.
                reponse = XmlParser.parseLoginResponse(response.responseString);
                // Success needs both a non-empty result and the parsed success flag. The
                // server-assigned id is then stored as the ME id, which logout and sendContent
                // later send back.
                if (!TextUtils.isEmpty(reponse.result) && reponse.success) {
                    reponse.httpCode = HttpURLConnection.HTTP_OK;
                    config.setMeId(reponse.id);
                    String ip = MonitorUtils.getIpAddress();
                    MonitorLog.communications(context, config, "Log in successful",
                            new String[] {"meid=" + reponse.id, "ip=" + ip});
                    Log.d(TAG, "login done: result=" + reponse.result + ", " +
                            "success=" + reponse.success + ", , meId=" + reponse.id
                            + ", conf=" + reponse.config);
                } else {
                    // A 200 answer that parses as a failure is reported with
                    // RESPONSE_INTERNAL_ERROR, the same code the caller sees for a transport
                    // failure.
                    reponse.httpCode = NetworkUtils.RESPONSE_INTERNAL_ERROR;
                    reponse.success=false;
                    Log.d(TAG, "login error, server answer result=" + reponse.result);
                }
            }

        return reponse;
    }

    /**
     * Sends a logout for the stored ME id and, on a confirmed success, clears the stored user and
     * subscriber ids. The messenger always receives an empty string, so callers learn only that
     * logout finished, not how.
     */
    void logout(final String serverUrl, final String serverIp,
                final Configuration config,
                final Messenger incomingMessenger) {
        Log.d(TAG, "Logout request");
        StringBuilder getUrl = new StringBuilder();
        // Unlike login, this ignores serverIp: an empty serverUrl means 'monitor_server' is used.
        getUrl.append(TextUtils.isEmpty(serverUrl) ? config.get("monitor_server") : serverUrl);
        if (!NetworkUtils.containsProtocol(getUrl.toString())) {
            getUrl = new StringBuilder("http://").append(getUrl);
        }
        if (!getUrl.toString().endsWith("/")) {
            getUrl.append("/");
        }
        getUrl.append("mirimon/cgi-bin/me.pl");
        getUrl.append("?a=").append("logout");
        try {
            // The ME id obtained at login identifies the session being ended.
            String serverId = MonitorUtils.urlEncode(config.getMeId());
            getUrl.append("&m=").append(serverId);

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'serverId'", e);
        }
        NetworkUtils.Response response = NetworkUtils.doGetRequest(getUrl.toString(),
                communicationTimeout, "application/x-www-form-urlencoded");

        // Internal errors end silently, while any other non-200 code is logged.
        switch (response.code) {
            case NetworkUtils.RESPONSE_INTERNAL_ERROR:
                break;
            case HttpURLConnection.HTTP_OK:
                XmlParser.LogoutResponse reponse = XmlParser.parseLogoutResponse
                        (response.responseString);
                if (!TextUtils.isEmpty(reponse.result) && reponse.success) {
                    Log.d(TAG, "logout success");
                    config.setUserId("");
                    config.setSubscriberId("");
                } else {
                    Log.d(TAG, "logout error, server answer result=" + reponse.result);
                }
                break;
            default:
                Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
                break;

        }

        sendCallbackMessage(incomingMessenger, "");
    }

    /**
     * Posts one key, value and type as a JSON object to the set endpoint of the set/get server,
     * and only logs the outcome. This overload runs whether or not 'set_get_active' is on, which
     * the other overload checks first.
     */
    void profileSet(final Context context, final Configuration config, final String key,
                    final String value, final String setType,
                    final String keyType, final String privacyType,
                    final String userId, final String appId
    ) {
        Log.d(TAG, "Profile set request");
        StringBuilder getUrl = new StringBuilder();

        // 'set_get_server' takes priority and 'mds_server' is the fallback; if neither is set,
        // nothing is sent.
        String serverUrl = config.get("set_get_server");

        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = config.get("mds_server");
        }

        if (!TextUtils.isEmpty(serverUrl)) {
            if (!NetworkUtils.containsProtocol(serverUrl)) {
                if (config.hasLoginProtocol()) {
                    serverUrl = config.getLoginProtocol() + "://" + serverUrl;
                } else {
                    serverUrl = "http://" + serverUrl;
                }
            }

            getUrl.append(serverUrl);
            if (serverUrl.substring(serverUrl.length() - 1).equals("/")) {
                getUrl.append("set/");
            } else {
                getUrl.append("/").append("set/");
            }

            if (!TextUtils.isEmpty(userId)) {
                try {
                    getUrl.append(MonitorUtils.urlEncode(userId)).append("/");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'user_id'", e);
                }
            }
            if (!TextUtils.isEmpty(appId)) {
                try {
                    getUrl.append(MonitorUtils.urlEncode(appId));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'app_id'", e);
                }
            }

            // setType and privacyType are appended without URL encoding, and a null value appears
            // as the text "null".
            getUrl.append("?set_type=").append(setType);
            getUrl.append("&privacy_type=").append(privacyType);

            JSONObject jsonRequestParams = new JSONObject();
            // If a put throws, the exception is only logged and the fields added so far are still
            // posted.
            try {
                jsonRequestParams.put("key", key);
                jsonRequestParams.put("value", value);
                jsonRequestParams.put("type", keyType);
            } catch (Exception e) {
                Log.e(TAG, "Error in profileSet method", e);
            }

            MonitorLog.communications(context, config, "Set profile request to " +
                            config.get("set_get_server"),
                    new String[]{getUrl.toString(), "JSON: " + jsonRequestParams.toString()});

            // Posted as application/json. The result only reaches the log; nothing is returned to
            // the caller.
            NetworkUtils.Response response =
                    NetworkUtils.doPostRequest(getUrl.toString(), communicationTimeout,
                            jsonRequestParams.toString(), "application/json");


            switch (response.code) {
                case NetworkUtils.RESPONSE_INTERNAL_ERROR:
                    break;
                case HttpURLConnection.HTTP_OK:
                    MonitorLog.communications(context, config, "Set profile successful",
                            null);
                    break;
                default:
                    Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
                    break;

            }

        }
    }

    /**
     * Builds a devicestring GET URL and hands it to DeviceStringQueue rather than sending it
     * directly, so delivery is left to that queue.
     */
    void sendContent(final Context context, final Configuration config, final int type,
                    final long hash, final String content) {
        Log.d(TAG, "Send content request");
        StringBuilder getUrl = new StringBuilder();

        String serverUrl = config.get("monitor_server");
        String serverIp = config.get("monitor_server_ip");

        // Here a configured 'monitor_server_ip' replaces 'monitor_server' completely.
        if (!TextUtils.isEmpty(serverIp)) {
            serverUrl = serverIp;
        }

        if (!NetworkUtils.containsProtocol(serverUrl)) {
            serverUrl = "http://" + serverUrl;
        }

        getUrl.append(serverUrl);
        if (!serverUrl.endsWith("/")) {
            getUrl.append("/");
        }
        getUrl.append("mirimon/cgi-bin/devicestring.cgi");

        // Every parameter is appended with a trailing "&", and the last character is trimmed at
        // the end.
        getUrl.append("?");

        String meId = config.getMeId();
        if (!TextUtils.isEmpty(meId)) {
            try {
                meId = MonitorUtils.urlEncode(meId);
                getUrl.append("me=").append(meId).append("&");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'meId'", e);
            }
        }

        // A type of 0 is treated as absent and left out of the URL.
        if (type != 0) {
            getUrl.append("type=").append(type).append("&");
        }


        // fnv is always sent, including when the hash is 0.
        getUrl.append("fnv=").append(hash).append("&");

        if (!TextUtils.isEmpty(content)) {
            try {
                String stringContent = MonitorUtils.urlEncode(content);
                getUrl.append("content=").append(stringContent).append("&");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'content'", e);
            }
        }

        // Removes the final "&", or the "?" if nothing followed it. For example,
        // "...?me=7&fnv=12&" ends up as "...?me=7&fnv=12".
        if (getUrl.charAt(getUrl.length() - 1) == '?' || getUrl.charAt(getUrl.length() - 1) == '&') {
            getUrl.deleteCharAt(getUrl.length() - 1);
        }

        MonitorLog.communications(context, config, "Send content request", new String[]
                {getUrl.toString()});

        // The queue receives the context, config and current timeout along with the URL.
        DeviceStringQueue.getInstance().add_request(context, config, communicationTimeout,
                getUrl.toString());
    }

    /**
     * Builds the same set URL as the key/value overload, but only when 'set_get_active' is on. The
     * caller's JSON string is posted unchanged as the body, so several entries can go in one
     * request.
     */
    void profileSet(final Context context, final Configuration config,
                    final String jsonRequestParams, final String setType,
                    final String privacyType,final String userId, final String appId
    ) {
        Log.d(TAG, "Profile set request");
        // With 'set_get_active' off, the call does nothing beyond the debug log.
        if (config.is("set_get_active")) {
            StringBuilder getUrl = new StringBuilder();
            String serverUrl = config.get("set_get_server");
            if (TextUtils.isEmpty(serverUrl)) {
                serverUrl = config.get("mds_server");
            }

            if (!TextUtils.isEmpty(serverUrl)) {
                if (!NetworkUtils.containsProtocol(serverUrl)) {
                    if (config.hasLoginProtocol()) {
                        serverUrl = config.getLoginProtocol() + "://" + serverUrl;
                    } else {
                        serverUrl = "http://" + serverUrl;
                    }
                }
                getUrl.append(serverUrl);

                // Adds "set/" directly after a trailing slash, or "/set/" otherwise, so exactly
                // one slash separates the server and the path.
                if (serverUrl.substring(serverUrl.length()-1).equals("/")) {
                    getUrl.append("set/");
                } else {
                    getUrl.append("/").append("set/");
                }
                if (!TextUtils.isEmpty(userId)) {
                    try {
                        getUrl.append(MonitorUtils.urlEncode(userId)).append("/");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error while encoding param 'user_id'", e);
                    }
                }

                if (!TextUtils.isEmpty(appId)) {
                    try {
                        getUrl.append(MonitorUtils.urlEncode(appId));
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error while encoding param 'app_id'", e);
                    }
                }

                // As in the other overload, these query values are not URL-encoded.
                getUrl.append("?set_type=").append(setType);
                getUrl.append("&privacy_type=").append(privacyType);


                MonitorLog.communications(context, config, "Set profile request to "+
                        config.get("set_get_server"), new String[] {getUrl.toString(),
                        "JSON: "+jsonRequestParams});

                NetworkUtils.Response response = NetworkUtils.doPostRequest(getUrl.toString(),
                        communicationTimeout,jsonRequestParams,"application/json");


                switch (response.code) {
                    case NetworkUtils.RESPONSE_INTERNAL_ERROR:
                        break;
                    case HttpURLConnection.HTTP_OK:
                        MonitorLog.communications(context, config,
                                "Set profile successful", null);
                        break;
                    default:
                        Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);

                }
            }

        }
    }

    /**
     * Fetches a profile entry from the get endpoint and answers the messenger once per call with a
     * ProfileGetResponse. That answer is a fresh default when set/get is off or no server is
     * configured, a failed response on error, or the parsed fields on success.
     */
    void profileGet(final Context context, final Configuration config, final String setType,
                    final String userId, final String appId, final Messenger incomingMessenger) {
        Log.d(TAG, "Profile get request");

        if (config.is("set_get_active")) {
            StringBuilder getUrl = new StringBuilder();

            String serverUrl = config.get("set_get_server");
            if (TextUtils.isEmpty(serverUrl)) {
                serverUrl = config.get("mds_server");
            }

            if (!TextUtils.isEmpty(serverUrl)) {
                if (!NetworkUtils.containsProtocol(serverUrl)) {
                    if (config.hasLoginProtocol()) {
                        serverUrl = config.getLoginProtocol() + "://" + serverUrl;
                    } else {
                        serverUrl = "http://" + serverUrl;
                    }
                }
                getUrl.append(serverUrl);

                // The path is get/<userId>/<appId>/<setType>. Unlike set, appId gets a trailing
                // slash and setType is URL-encoded into the path instead of the query.
                if (serverUrl.substring(serverUrl.length()-1).equals("/")) {
                    getUrl.append("get/");
                } else {
                    getUrl.append("/").append("get/");
                }

                if (!TextUtils.isEmpty(userId)) {
                    try {
                        getUrl.append(MonitorUtils.urlEncode(userId)).append("/");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error while encoding param 'user_id'", e);
                    }
                }

                if (!TextUtils.isEmpty(appId)) {
                    try {
                        getUrl.append(MonitorUtils.urlEncode(appId)).append("/");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error while encoding param 'app_id'", e);
                    }
                }

                if (!TextUtils.isEmpty(setType)) {
                    try {
                        getUrl.append(MonitorUtils.urlEncode(setType));
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error while encoding param 'setType'", e);
                    }
                }

                MonitorLog.communications(context, config, "Get profile request to "+
                                config.get("set_get_server"),
                        new String[] {getUrl.toString()});

                NetworkUtils.Response response = NetworkUtils.doGetRequest(getUrl.toString(),
                        communicationTimeout,"application/json");


                // A single response object is created before the switch, and every branch below
                // sends it.
                Monitor.ProfileGetResponse profileGetResponce =
                        new Monitor.ProfileGetResponse();

                switch (response.code) {
                    case NetworkUtils.RESPONSE_INTERNAL_ERROR:
                        sendCallbackMessage(incomingMessenger, profileGetResponce);
                        break;
                    case HttpURLConnection.HTTP_OK:
                        Log.d(TAG, "HttpGet response: " + response.responseString);
                        // try parse the string to a JSON object
                        try {
                            // optString returns an empty string and optLong returns 0 for a
                            // missing key, so a reply that lacks fields still parses without an
                            // exception.
                            JSONObject jsonResponse = new JSONObject(response.responseString);
                            profileGetResponce.setAppId(jsonResponse.optString("appId"));
                            profileGetResponce.setKey(jsonResponse.optString("key"));
                            profileGetResponce.setValue(jsonResponse.optString("value"));
                            profileGetResponce.setType(jsonResponse.optString("type"));
                            profileGetResponce.setLastModified(jsonResponse.optLong("lastModified"));
                            // success depends on the stored value being non-null, not only on the
                            // HTTP code.
                            profileGetResponce.success = profileGetResponce.getValue() != null;
                        } catch (Exception e) {
                            // Text that is not a JSON object ends up here and is reported as a
                            // failed response.
                            Log.e(TAG, "Error parse Get profile response json", e);
                            profileGetResponce.success = false;
                        }

                        if (profileGetResponce.success) {
                            MonitorLog.communications(context, config, "Profile get successful",
                                    new String[]{("key=" + profileGetResponce.getKey()),
                                            ("value=" + profileGetResponce.getValue())});
                            sendCallbackMessage(incomingMessenger, profileGetResponce);

                        } else {
                            Log.d(TAG, "Profile get error, server answer result="
                                    + response.responseString);
                            sendCallbackMessage(incomingMessenger, profileGetResponce);
                        }
                        break;
                    default:
                        // Any other status is logged and answered with success false.
                        Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
                        profileGetResponce.success = false;
                        sendCallbackMessage(incomingMessenger, profileGetResponce);
                }
            } else {
                sendCallbackMessage(incomingMessenger, new Monitor.ProfileGetResponse());
            }

        } else {
            sendCallbackMessage(incomingMessenger, new Monitor.ProfileGetResponse());
        }
    }

    /**
     * Resolves the domain through MonitorUtils and replies with the Long result exactly as
     * returned, null included.
     */
    void loadIpAddressFromDomain (final String domain, final Messenger incomingMessenger) {
        Long result = MonitorUtils.getIpAddress(domain);
        sendCallbackMessage(incomingMessenger, result);
    }

    /**
     * Fetches the remote configuration with the same HoldOffStrategy retry as login, under the
     * name "config" and always capped by 'attempts_max_login', then replies with the final result
     * code as an Integer.
     */
    void config(final String serverUrl, final String serverIp, final Configuration config,
                final String configUrl, final boolean firstLogin,
                final Messenger incomingMessenger) {

        HoldOffStrategy<Integer> strategy = new HoldOffStrategy<>(
                getApplicationContext(), config, "config",
                config.getLong("holdoff"),
                config.getLong("holdoff_limit"),
                config.getInt("attempts_max_login")
        );
        Integer httpCode = strategy.performAction(
                new HoldOffStrategy.RetryAction<Integer>() {
                    @Override
                    public Integer perform() {
                        return configRequest(getBaseContext(), serverUrl, serverIp, config,
                                configUrl, firstLogin);
                    }

                    @Override
                    public boolean shouldRetry(final int attemptNumber, final Integer httpCode) {
                        // Retries while the code is not 200 and a login is still running. A
                        // RESPONSE_PARSER_ERROR from a rejected config counts as a failure here
                        // too, so it is retried as well.
                        return httpCode != HttpURLConnection.HTTP_OK && MonitorAgent.getInstance()
                                .getLoginManager().isLoginInProgress();
                    }
                });
        sendCallbackMessage(incomingMessenger, httpCode);
    }

    /**
     * Returns 200 only when the config was downloaded and Configuration.parseConfig accepted it.
     * Otherwise it returns RESPONSE_INTERNAL_ERROR for transport failures, RESPONSE_PARSER_ERROR
     * for rejected content, or the raw HTTP status.
     */
    int configRequest(final Context context, final String serverUrl, final String serverIp,
                      final Configuration config,
                      final String configUrl, final boolean firstLogin) {
        Log.d(TAG, "GetConfig request");
        StringBuilder getUrl = new StringBuilder();

        // Chooses the server the same way as loginRequest: serverUrl first, then 'monitor_server',
        // with serverIp only causing an error log.
        String baseUrl = serverUrl;
        if (TextUtils.isEmpty(baseUrl)) {
            if (!TextUtils.isEmpty(serverIp)) {
                Log.e(TAG,"Error MIRIMON_SERVER is deprecated : Use MIRIMON_URL - "+
                        "setting to default");
                baseUrl = config.get("monitor_server");
            } else {
                baseUrl = config.get("monitor_server");
            }
        }
        if (!NetworkUtils.containsProtocol(baseUrl)) {
            baseUrl = "http://" + baseUrl;
        }
        getUrl.append(baseUrl);
        if (!baseUrl.endsWith("/")) {
            getUrl.append("/");
        }
        getUrl.append("mirimon").append(configUrl);

        MonitorLog.communications(context, config, "Config url", new String[]
                {getUrl.toString()});

        NetworkUtils.Response response = NetworkUtils.doGetRequest(getUrl.toString(),
                communicationTimeout, "application/x-www-form-urlencoded");

        switch (response.code) {
            case NetworkUtils.RESPONSE_INTERNAL_ERROR:
                return NetworkUtils.RESPONSE_INTERNAL_ERROR;
            case HttpURLConnection.HTTP_OK:
                // The raw config text is written to the info log before it is parsed.
                MonitorLog.info(context, config,"responseString",
                        new String[] {"responseString="+response.responseString});
                // baseUrl, now including its scheme, is passed to parseConfig together with the
                // first-login flag.
                if (config.parseConfig(response.responseString, firstLogin,
                        baseUrl)) {
                    return HttpURLConnection.HTTP_OK;
                } else {
                    return NetworkUtils.RESPONSE_PARSER_ERROR;
                }

            default:
                Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
                return response.code;

        }
    }

    /**
     * Static so that every handler can reply. The payload type depends on the request
     * (LoginResponse, String, Integer, Long, ProfileGetResponse or JSONObject), and the receiver
     * must know which one it asked for.
     */
    static void sendCallbackMessage(Messenger incomingMessenger,
                                    Object responseObject) {
        if (incomingMessenger != null) {
            // The Message comes from Android's shared pool, and its obj field carries the payload
            // to the receiving Handler.
            Message msg = Message.obtain();
            msg.obj = responseObject;
            try {
                // send throws RemoteException when the receiving side is gone. That case is only
                // logged and the reply is lost.
                incomingMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Exception sending callback message from network "
                        + "service", e);
            }
        } else {
            // A null messenger is logged and nothing is sent.
            Log.e(TAG,"Messenger is null");
        }
    }

    /**
     * Posts the auth token and guid to url through doPostInHeaderRequest and replies with a
     * JSONObject. On a 200 that is the parsed body; otherwise it holds statusCode "HTTP ERROR
     * <code>", so for example a 401 gives "HTTP ERROR 401".
     */
    void bindDevice(final String url,
                    final String guid,
                    final String authToken,
                    final Messenger incomingMessenger) {

        JSONObject ans = new JSONObject();
        try {
            ans.put("authToken", authToken);
            ans.put("guid", guid);
            // The JSON object passed to doPostInHeaderRequest holds all three entries, including
            // the Content-Type.
            ans.put("Content-Type", "application/json");

            NetworkUtils.Response response = NetworkUtils.doPostInHeaderRequest(url, ans, communicationTimeout);
            Log.d(TAG, "Response code of HTTP bind device request" + response.code);

            // Clearing ans means that if building the reply throws, for example on a body that is
            // not JSON, the messenger receives null instead of the request object holding the
            // token.
            ans = null;
            if (response.code != HttpURLConnection.HTTP_OK) {
                ans = new JSONObject();
                ans.put("statusCode", "HTTP ERROR "+response.code);
            } else {
                ans = new JSONObject(response.responseString);
            }

        } catch (Exception e) {
            // Exceptions are only printed; the reply below is still sent with whatever ans holds
            // at that point.
            e.printStackTrace();
        }

        sendCallbackMessage(incomingMessenger, ans);
    }
}
