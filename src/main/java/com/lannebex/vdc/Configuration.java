/*
 * Holds a client's runtime configuration: a set of identity fields plus a string-to-string
 * settings map whose keys come from ConfigFields and whose starting values come from
 * DefaultValues. Callers read settings through get, getInt, getLong and is, which all start from
 * get and fall back to "", 0 or false. Callers write through set, which stores anything including
 * null, or through update, which skips null and empty values. init fills the map with defaults and
 * queues a background host-to-IP lookup, while parseConfig merges an XML document into a private
 * copy of the map and swaps the copy in only when the whole document parses. get, set, update,
 * init and parseConfig lock on the map itself, and the copy constructor or setConfiguration clones
 * another instance.
 */
package com.lannebex.vdc;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Identity fields are plain fields with no locking, while the settings map is guarded by its own
 * monitor. A copy made from another instance keeps its own HashMap, so later writes to either map
 * stay separate.
 */
final class Configuration {
    /**
     * Log tag for every Log call here, including the ones made from IpUpdateTask.
     */
    public static final String TAG = Configuration.class.getSimpleName();

    /**
     * Plain user id. setUserId blanks it to "" while encodeUserId is true, and getUserId returns
     * it only while that flag is false.
     */
    private String userId;
    /**
     * Encoded user id, set independently of the plain one and returned by getUserId whenever
     * encodeUserId is true.
     */
    private String userIdEncoded;
    /**
     * Boxed flag that getUserId and setUserId unbox, so it must be non-null when they run.
     * resetIdentifiers and the default constructor set it to false.
     */
    private Boolean encodeUserId;
    /**
     * Plain subscriber id, handled by the same rules as userId but driven by encodeSubscriberId.
     */
    private String subscriberId;
    private String subscriberIdEncoded;
    /**
     * Boxed flag unboxed by getSubscriberId and setSubscriberId, so a null value makes them throw
     * NullPointerException.
     */
    private Boolean encodeSubscriberId;
    private String appId;
    private String meId;
    private String appVersion;
    private String loginProtocol;
    /**
     * Final so it can serve as the lock object. Its values are always Strings or null, with
     * numbers and booleans kept as their String.valueOf text.
     */
    private final Map<String, String> settings;

    /**
     * resetIdentifiers touches only the identity fields, so it can run before the map exists. init
     * has to come after the map is allocated because it locks on and clears settings, and this is
     * also the path that queues the asynchronous monitor-host lookup.
     */
    public Configuration() {
        resetIdentifiers();
        settings = new HashMap<String, String>();
        init();
    }

    /**
     * Does not call init, so no lookup task is queued. The identifiers and all settings entries,
     * including null-valued ones and any MONITOR_SERVER_IP already resolved in the source, are
     * taken over as they are.
     */
    public Configuration(Configuration configurationSrc) {
        settings = new HashMap<String, String>();
        setConfiguration(configurationSrc);
    }

    /**
     * Copies the identity fields first, outside the lock. It then clears and refills this map in
     * one locked step, so a reader of this instance through get sees either the old entries or the
     * new ones, not a mix.
     */
    void setConfiguration(Configuration configurationSrc) {
        setIdentifiers(configurationSrc);
        synchronized (settings) {
            settings.clear();
            settings.putAll(configurationSrc.settings);
        }
    }

    // Configuration.ConfigFields.* keys
    final class ConfigFields {
        /**
         * Keys of the settings map. parseConfig maps XML tags and attributes onto them, and init
         * writes every key here except MONITOR_SERVER_IP, which the queued lookup fills later.
         */
        static final String CONFIGURATION_VERSION = "configuration_version";
        static final String SETTINGS_CONFIGURATION_VERSION = "settings_configuration_version";
        /**
         * Filled from the text of a <register> element, stored as it appears.
         */
        static final String REGISTER = "register";
        /**
         * Filled from the text of a <slowstart> element.
         */
        static final String SLOW_START = "delay_slow_start";
        /**
         * Filled from the text of a <comms> element.
         */
        static final String COMMUNICATIONS_TIMEOUT = "delay_communication";
        /**
         * Filled from the text of <holdoff>; HOLDOFF_LIMIT comes from the text of <holdoff_limit>.
         */
        static final String HOLDOFF = "holdoff";
        static final String HOLDOFF_LIMIT = "holdoff_limit";
        static final String ATTEMPTS_MAX_CONFIG = "attempts_max_login";
        static final String ATTEMPTS_MAX_LOGIN = "attempts_max_login";

        /**
         * The four delay keys below are filled from the text of <errorentry>, <errorexit>,
         * <playbacksettle> and <errorcontinue>.
         */
        static final String ERROR_ENTRY = "delay_error_entry";
        static final String ERROR_EXIT = "delay_error_exit";
        static final String PLAYBACK_SETTLE = "delay_playback_settle";
        static final String ERROR_CONTINUE = "delay_error_continue";

        /**
         * KEY_ID comes from the id attribute of a top-level <key> and KEY_VALUE from that
         * element's text. A <key> inside <encryption> feeds ENCRYPT_KEY instead.
         */
        static final String KEY_ID = "key_id";
        static final String KEY_VALUE = "key_value";

        /**
         * LIMIT_ID comes from the id attribute of <limit> and LIMIT_VALUE from its text.
         */
        static final String LIMIT_ID = "limit_id";
        static final String LIMIT_VALUE = "limit_value";

        /**
         * Only init writes this key in this class; parseConfig has no tag for it.
         */
        static final String MDS_SERVER = "mds_server";
        static final String MONITOR_SERVER = "monitor_server";
        static final String MONITOR_SERVER_ACTIVE = "monitor_server_active";
        /**
         * Written by the IpUpdateTask that init queues and by parseConfig through
         * NetworkUtils.getIp. get returns "" until one of them has stored a value.
         */
        static final String MONITOR_SERVER_IP = "monitor_server_ip";
        static final String METADATA_SERVER = "metadata_server";
        static final String METADATA_ACTIVE = "metadata_active";
        static final String DEBUG_SERVER = "debug_server";
        static final String DEBUG_ACTIVE = "debug_active";
        static final String SET_GET_SERVER = "set_get_server";
        static final String SET_GET_SERVER_ACTIVE = "set_get_active";
        /**
         * Each *_ACTIVE key holds "true" or "false". parseConfig turns an active attribute of
         * "yes" into "true" and any other value it accepts into "false".
         */
        static final String HEARTBEAT_ACTIVE = "heartbeat_active";
        static final String HEARTBEAT_INTERVAL = "heartbeat_interval";
        /**
         * Each *_SEVERITY key holds, as decimal text, the id that Monitor.Severity gives for the
         * attribute's name.
         */
        static final String HEARTBEAT_SEVERITY = "heartbeat_severity";
        static final String LOCATION_ACTIVE = "location_active";
        /**
         * A location interval attribute of "once" is stored as "0".
         */
        static final String LOCATION_INTERVAL = "location_interval";
        static final String LOCATION_SEVERITY = "location_severity";
        static final String IP_ADDRESS_ACTIVE = "ip_address_active";
        static final String IP_ADDRESS_SEVERITY = "ip_address_severity";
        static final String MAC_ADDRESS_ACTIVE = "mac_address_active";
        static final String MAC_ADDRESS_SEVERITY = "mac_address_severity";
        static final String CPU_ACTIVE = "cpu_active";
        static final String CPU_SEVERITY = "cpu_severity";
        static final String MEMORY_ACTIVE = "memory_active";
        static final String MEMORY_SEVERITY = "memory_severity";
        static final String NETWORK_ACTIVE = "network_active";
        static final String NETWORK_SEVERITY = "network_severity";
        static final String SESSION_ACTIVE = "session_active";
        static final String SESSION_SEVERITY = "session_severity";
        static final String DATA_ACTIVE = "data_active";
        static final String DATA_SEVERITY = "data_severity";
        static final String APP_ACTIVE = "app_active";
        static final String APP_SEVERITY = "app_severity";
        static final String QOS_ACTIVE = "qos_active";
        static final String QOS_SEVERITY = "qos_severity";
        static final String NONE_ACTIVE = "none_active";
        static final String NONE_SEVERITY = "none_severity";
        static final String DIRECT_ACTIVE = "direct_active";
        static final String DIRECT_SEVERITY = "direct_severity";
        /**
         * Text of a <direct> element, stored verbatim without splitting.
         */
        static final String DIRECT_EVENT_CODE_LIST = "direct_event_code_list";
        /**
         * Filled from the text of an <offsetdrift> element.
         */
        static final String OFFSETDRIFT = "offsetdrift";

        /**
         * Filled from the text of a <stall_sampling_period> element.
         */
        static final String STALL_SAMPLING_PERIOD = "stall_sampling_period";

        /**
         * ENCRYPT_KEY and ENCRYPT_IV come only from the <key> and <iv> children of an <encryption>
         * element.
         */
        static final String ENCRYPT_KEY = "encrypt_key";
        static final String ENCRYPT_IV = "encrypt_iv";

        /**
         * Null after init, so get returns "" until an <asset-identification> block supplies a
         * non-empty user_id.
         */
        static final String ASSETS_USER_ID = "assets_user_id";
    }

    // Configuration's default values
    final class DefaultValues {
        /**
         * Starting values written by init. set stores numbers and booleans as their String.valueOf
         * text, so HOLDOFF becomes "5000" and MONITOR_SERVER_ACTIVE becomes "true".
         */
        static final String CONFIGURATION_VERSION = "0";
        static final String SETTINGS_CONFIGURATION_VERSION = "0";
        static final String REGISTER = "999999999960000";
        /**
         * Several of these also act as the second argument to XmlParser.parseLong in parseConfig
         * for the matching element.
         */
        static final long SLOW_START = 10000L;
        static final long COMMUNICATIONS_TIMEOUT = 60000L;
        static final long HOLDOFF = 5000L;
        static final long HOLDOFF_LIMIT = 600000L;
        static final int ATTEMPTS_MAX_CONFIG = 5;
        static final int ATTEMPTS_MAX_LOGIN = 5;

        static final long ERROR_ENTRY = 5000L;
        static final long ERROR_EXIT = 5000L;
        static final long PLAYBACK_SETTLE = 2000L;
        static final long ERROR_CONTINUE = 60000L;

        /**
         * Stored as "0" through set(String, Long).
         */
        static final long SECURITY_KEY_ID = 0;
        static final String SECURITY_KEY_VALUE = "0000000000000000";

        static final String LIMIT_ID = "cache";
        static final long LIMIT_VALUE = 512L;

        /**
         * Empty server defaults are stored as "" because set, unlike update, does not skip empty
         * values.
         */
        static final String MDS_SERVER = "";
        static final String MONITOR_SERVER = "monitor-host.example";
        static final boolean MONITOR_SERVER_ACTIVE = true;
        static final String METADATA_SERVER = "";
        static final boolean METADATA_ACTIVE = true;
        static final String DEBUG_SERVER = "";
        static final boolean DEBUG_ACTIVE = true;
        static final String SET_GET_SERVER = "";
        static final boolean SET_GET_SERVER_ACTIVE = true;
        static final boolean HEARTBEAT_ACTIVE = true;
        static final long HEARTBEAT_INTERVAL = 600000L;
        /**
         * Stored as "2147483647". Every *_SEVERITY default in this class uses the same value.
         */
        static final int HEARTBEAT_SEVERITY = Integer.MAX_VALUE;
        static final boolean LOCATION_ACTIVE = true;
        /**
         * Matches the 0 that parseConfig stores when the location interval is "once".
         */
        static final long LOCATION_INTERVAL = 0;
        static final int LOCATION_SEVERITY = Integer.MAX_VALUE;
        static final boolean IP_ADDRESS_ACTIVE = false;
        static final int IP_ADDRESS_SEVERITY = Integer.MAX_VALUE;
        static final boolean MAC_ADDRESS_ACTIVE = false;
        static final int MAC_ADDRESS_SEVERITY = Integer.MAX_VALUE;
        static final boolean CPU_ACTIVE = true;
        static final int CPU_SEVERITY = Integer.MAX_VALUE;
        static final boolean MEMORY_ACTIVE = true;
        static final int MEMORY_SEVERITY = Integer.MAX_VALUE;
        static final boolean NETWORK_ACTIVE = true;
        static final int NETWORK_SEVERITY = Integer.MAX_VALUE;
        static final boolean SESSION_ACTIVE = true;
        static final int SESSION_SEVERITY = Integer.MAX_VALUE;
        static final boolean DATA_ACTIVE = true;
        static final int DATA_SEVERITY = Integer.MAX_VALUE;
        static final boolean APP_ACTIVE = true;
        static final int APP_SEVERITY = Integer.MAX_VALUE;
        static final boolean QOS_ACTIVE = true;
        static final int QOS_SEVERITY = Integer.MAX_VALUE;
        static final boolean NONE_ACTIVE = true;
        static final int NONE_SEVERITY = Integer.MAX_VALUE;
        static final boolean DIRECT_ACTIVE = true;
        static final int DIRECT_SEVERITY = Integer.MAX_VALUE;
        static final String DIRECT_EVENT_CODE_LIST = "";
        static final long OFFSETDRIFT = 1000L;

        static final long STALL_SAMPLING_PERIOD = 500L;

        static final String ENCRYPT_KEY_VALUE = "0000000000000000";
        static final String ENCRYPT_IV_VALUE = "0000000000000000";
    }

    /**
     * Picks the encoded id while encodeUserId is true and the plain id otherwise. Unboxing the
     * flag throws NullPointerException if setEncodeUserId was given null.
     */
    public String getUserId() {
        if (encodeUserId) {
            return userIdEncoded;
        }
        return userId;
    }

    /**
     * With encoding on, the argument is discarded and the plain id is blanked to "".
     * setEncodeUserId therefore has to run first for a plain id to be kept, and switching encoding
     * off later does not bring a discarded id back.
     */
    public void setUserId(String userId) {
        if (!encodeUserId) {
            this.userId = userId;
        } else {
            this.userId = "";
        }
    }

    /**
     * Returns the encoded field whatever the flag says, unlike getUserId.
     */
    public String getUserIdEncoded() {
        return userIdEncoded;
    }

    public void setUserIdEncoded(String userId) {
        userIdEncoded = userId;
    }

    /**
     * Affects later setUserId calls and every getUserId call, but rewrites neither stored id.
     */
    public void setEncodeUserId(Boolean encodeUserId) {
        this.encodeUserId = encodeUserId;
    }

    public Boolean getEncodeUserId() {
        return encodeUserId;
    }

    /**
     * Same choice as getUserId, driven by encodeSubscriberId. The comparison with true still
     * unboxes, so a null flag throws NullPointerException.
     */
    public String getSubscriberId() {
        if (encodeSubscriberId == true) {
            return subscriberIdEncoded;
        }
        return subscriberId;
    }

    /**
     * Blanks the plain subscriber id to "" when encoding is on, mirroring setUserId, so the order
     * of setEncodeSubscriberId and this call matters.
     */
    public void setSubscriberId(String subscriberId) {
        if (!encodeSubscriberId) {
            this.subscriberId = subscriberId;
        } else {
            this.subscriberId = "";
        }
    }

    public String getSubscriberIdEncoded() {
        return subscriberIdEncoded;
    }

    /**
     * Stores the encoded subscriber id whatever encodeSubscriberId says.
     */
    public void setSubscriberIdEncoded(String subscriberId) {
        subscriberIdEncoded = subscriberId;
    }

    public void setEncodeSubscriberId(Boolean encodeSubscriberId) {
        this.encodeSubscriberId = encodeSubscriberId;
    }

    public Boolean getEncodeSubscriberId() {
        return encodeSubscriberId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Starts at "0" after resetIdentifiers; appVersion starts the same way.
     */
    public String getMeId() {
        return meId;
    }

    public void setMeId(String meId) {
        this.meId = meId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * May return null, which is its value after resetIdentifiers.
     */
    public String getLoginProtocol() {
        return loginProtocol;
    }

    /**
     * False for both null and "", so it stays false after resetIdentifiers until setLoginProtocol
     * receives a non-empty value.
     */
    public boolean hasLoginProtocol() {
        return !TextUtils.isEmpty(loginProtocol);
    }

    public void setLoginProtocol(String loginProtocol) {
        this.loginProtocol = loginProtocol;
    }

    /**
     * Returns "" both for a key never stored and for one stored as null, so callers cannot tell
     * these apart. For example, get(ASSETS_USER_ID) right after init returns "".
     */
    String get(String name) {
        String value;

        synchronized (settings) {
            value = settings.get(name);
            if (value == null) {
                value = "";
            }
        }

        return value;
    }

    /**
     * Parses the text from get. A missing, null or non-numeric value makes Integer.valueOf throw
     * NumberFormatException, which is logged and gives 0. For example, "5" gives 5, "" gives 0
     * with an error log, and "3000000000" is beyond int range and also gives 0.
     */
    Integer getInt(String name) {
        int value = 0;

        try {
            value = Integer.valueOf(get(name));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Can't convert value " + name, e);
        }

        return value;
    }

    /**
     * Same fallback as getInt, but with long range. For example, HEARTBEAT_INTERVAL after init is
     * "600000" and gives 600000L, while a missing key gives 0L and an error log.
     */
    Long getLong(String name) {
        long value = 0;

        try {
            value = Long.valueOf(get(name));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Can't convert value " + name, e);
        }

        return value;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case and false for anything else,
     * including "" and "yes". It works for the active flags because parseConfig stores them as
     * "true" or "false", not as the raw attribute.
     */
    Boolean is(String name) {
        boolean value = false;

        try {
            value = Boolean.valueOf(get(name));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Can't convert value " + name, e);
        }

        return value;
    }

    /**
     * Writes into the shared map only for a non-empty value. Null or "" leaves any existing entry
     * untouched, so this can never clear a key; set or setNull does that.
     */
    void update(String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            synchronized (settings) {
                settings.put(name, value);
            }
        }
    }

    /**
     * Writes into the caller's map without locking. parseConfig uses this on its private copy, so
     * the shared map changes only when that copy is swapped in.
     */
    void update(Map<String, String> map, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(name, value);
        }
    }

    /**
     * Null leaves the key alone; otherwise the decimal text is stored, so 30 becomes "30" and then
     * passes the non-empty check.
     */
    void update(String name, Integer value) {
        if (value != null) {
            update(name, String.valueOf(value));
        }
    }

    void update(Map<String, String> map, String name, Integer value) {
        if (value != null) {
            update(map, name, String.valueOf(value));
        }
    }

    /**
     * Same as the Integer form, with 600000L stored as "600000".
     */
    void update(String name, Long value) {
        if (value != null) {
            update(name, String.valueOf(value));
        }
    }

    void update(Map<String, String> map, String name, Long value) {
        if (value != null) {
            update(map, name, String.valueOf(value));
        }
    }

    /**
     * Stores "true" or "false", which is what is() reads back. Null is skipped.
     */
    void update(String name, Boolean value) {
        if (value != null) {
            update(name, String.valueOf(value));
        }
    }

    void update(Map<String, String> map, String name, Boolean value) {
        if (value != null) {
            update(map, name, String.valueOf(value));
        }
    }

    /**
     * Stores the value whatever it is, including "" and null. A null read back through get comes
     * out as "".
     */
    void set(String name, String value) {
        synchronized (settings) {
            settings.put(name, value);
        }
    }

    /**
     * Keeps the key in the map with a null value instead of removing it; get treats both cases
     * alike.
     */
    void setNull(String name) {
        synchronized (settings) {
            settings.put(name, null);
        }
    }

    /**
     * Unlike update, a null number clears the stored value through setNull instead of keeping the
     * old one. The Long and Boolean forms below follow the same rule.
     */
    void set(String name, Integer value) {
        if (value != null) {
            set(name, String.valueOf(value));
        } else {
            setNull(name);
        }
    }

    void set(String name, Long value) {
        if (value != null) {
            set(name, String.valueOf(value));
        } else {
            setNull(name);
        }
    }

    void set(String name, Boolean value) {
        if (value != null) {
            set(name, String.valueOf(value));
        } else {
            setNull(name);
        }
    }

    /**
     * Queues the lookup on AsyncTask.SERIAL_EXECUTOR, which runs queued tasks one at a time in
     * submission order, and returns at once. The resolved address is written to valueName later,
     * and only if originalValueName still holds value at that point.
     */
    void convertToIp(String originalValueName, String valueName, String value) {
        IpUpdateTask ipUpdateTask = new IpUpdateTask(this, originalValueName, valueName, value);
        ipUpdateTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Non-static inner class, so set in onPostExecute writes to the enclosing instance while the
     * freshness check reads through the configuration field. convertToIp passes this, which makes
     * both the same object.
     */
    private class IpUpdateTask extends AsyncTask<String, Void, String> {
        private Configuration configuration;
        private String originalValueKey;
        private String key;
        /**
         * The host text that is resolved in the background and later compared with the current
         * setting.
         */
        private String server;

        public IpUpdateTask(Configuration configuration, String originalValueName, String key, String server) {
            this.configuration = configuration;
            originalValueKey = originalValueName;
            this.key = key;
            this.server = server;
        }

        /**
         * Runs on the executor's worker thread and hands NetworkUtils.convertUrlToIp's result to
         * onPostExecute.
         */
        @Override
        protected String doInBackground(String... params) {
            return NetworkUtils.convertUrlToIp(server);
        }

        /**
         * For example, init stores the default monitor host and queues this task. If parseConfig
         * then stores a different url under MONITOR_SERVER, the equals check fails and the older
         * address is dropped, so a late result cannot replace the IP that parseConfig resolved.
         */
        @Override
        protected void onPostExecute(String ip) {
            //run execute in background may not be mean that execute will complete running in same order of calling
            //here check that calling original update is completed
            if (server.equals(configuration.get(originalValueKey))) {
                set(key, ip);
            } else {
                // Nothing is written here, so MONITOR_SERVER_IP keeps whatever parseConfig or an
                // earlier task stored.
                Log.d(TAG, "original value was changed, set ip skipped - not actual");
            }
        }
    }

    /**
     * Returns every identity field to its starting value and leaves the settings map alone. The
     * encode flags become false, so the getters return the plain ids afterwards.
     */
    void resetIdentifiers() {
        Log.d(TAG, "resetIdentifiers called");
        userId = "";
        userIdEncoded = "";
        encodeUserId = false;
        subscriberId = "";
        subscriberIdEncoded = "";
        encodeSubscriberId = false;
        appId = "";
        meId = "0";
        appVersion = "0";
        loginProtocol = null;
    }

    /**
     * Copies all ten identity fields by reference. Strings and Boolean objects are immutable, so a
     * later setter call on either instance does not affect the other.
     */
    private void setIdentifiers(Configuration configurationSrc) {
        userId = configurationSrc.userId;
        userIdEncoded = configurationSrc.userIdEncoded;
        encodeUserId = configurationSrc.encodeUserId;
        subscriberId = configurationSrc.subscriberId;
        subscriberIdEncoded = configurationSrc.subscriberIdEncoded;
        encodeSubscriberId = configurationSrc.encodeSubscriberId;
        appId = configurationSrc.appId;
        meId = configurationSrc.meId;
        appVersion = configurationSrc.appVersion;
        loginProtocol = configurationSrc.loginProtocol;
    }

    /**
     * Clears and reseeds the map under its lock. Each nested set call takes the same lock again,
     * which Java monitors allow because they are reentrant.
     */
    void init() {
        Log.d(TAG, "init called");
        synchronized (settings) {
            // Anything stored before, including a resolved MONITOR_SERVER_IP, is gone until the
            // queued lookup finishes. The ASSETS_USER_ID entry below needs its (String) cast
            // because a bare null would match the String, Integer, Long and Boolean overloads of
            // set and would not compile.
            settings.clear();
            set(ConfigFields.CONFIGURATION_VERSION, DefaultValues.CONFIGURATION_VERSION);
            set(ConfigFields.SETTINGS_CONFIGURATION_VERSION, DefaultValues.SETTINGS_CONFIGURATION_VERSION);

            set(ConfigFields.REGISTER, DefaultValues.REGISTER);
            set(ConfigFields.COMMUNICATIONS_TIMEOUT, DefaultValues.COMMUNICATIONS_TIMEOUT);
            set(ConfigFields.SLOW_START, DefaultValues.SLOW_START);
            set(ConfigFields.HOLDOFF, DefaultValues.HOLDOFF);
            set(ConfigFields.HOLDOFF_LIMIT, DefaultValues.HOLDOFF_LIMIT);
            set(ConfigFields.ATTEMPTS_MAX_LOGIN, DefaultValues.ATTEMPTS_MAX_LOGIN);
            set(ConfigFields.ATTEMPTS_MAX_LOGIN, DefaultValues.ATTEMPTS_MAX_CONFIG);

            set(ConfigFields.ERROR_ENTRY, DefaultValues.ERROR_ENTRY);
            set(ConfigFields.ERROR_EXIT, DefaultValues.ERROR_EXIT);
            set(ConfigFields.PLAYBACK_SETTLE, DefaultValues.PLAYBACK_SETTLE);
            set(ConfigFields.ERROR_CONTINUE, DefaultValues.ERROR_CONTINUE);

            set(ConfigFields.STALL_SAMPLING_PERIOD, DefaultValues.STALL_SAMPLING_PERIOD);
            set(ConfigFields.OFFSETDRIFT, DefaultValues.OFFSETDRIFT);

            set(ConfigFields.MDS_SERVER, DefaultValues.MDS_SERVER);
            set(ConfigFields.MONITOR_SERVER, DefaultValues.MONITOR_SERVER);
            // MONITOR_SERVER must already hold the default when this runs, because the task's
            // onPostExecute compares that key with the same string before writing
            // MONITOR_SERVER_IP.
            convertToIp(ConfigFields.MONITOR_SERVER, ConfigFields.MONITOR_SERVER_IP, DefaultValues.MONITOR_SERVER);
            set(ConfigFields.MONITOR_SERVER_ACTIVE, DefaultValues.MONITOR_SERVER_ACTIVE);
            set(ConfigFields.METADATA_SERVER, DefaultValues.METADATA_SERVER);
            set(ConfigFields.METADATA_ACTIVE, DefaultValues.METADATA_ACTIVE);
            set(ConfigFields.DEBUG_SERVER, DefaultValues.DEBUG_SERVER);
            set(ConfigFields.DEBUG_ACTIVE, DefaultValues.DEBUG_ACTIVE);
            set(ConfigFields.SET_GET_SERVER, DefaultValues.SET_GET_SERVER);
            set(ConfigFields.SET_GET_SERVER_ACTIVE, DefaultValues.SET_GET_SERVER_ACTIVE);

            set(ConfigFields.HEARTBEAT_INTERVAL, DefaultValues.HEARTBEAT_INTERVAL);
            set(ConfigFields.HEARTBEAT_ACTIVE, DefaultValues.HEARTBEAT_ACTIVE);
            set(ConfigFields.HEARTBEAT_SEVERITY, DefaultValues.HEARTBEAT_SEVERITY);
            set(ConfigFields.LOCATION_INTERVAL, DefaultValues.LOCATION_INTERVAL);
            set(ConfigFields.LOCATION_ACTIVE, DefaultValues.LOCATION_ACTIVE);
            set(ConfigFields.LOCATION_SEVERITY, DefaultValues.LOCATION_SEVERITY);
            set(ConfigFields.IP_ADDRESS_ACTIVE, DefaultValues.IP_ADDRESS_ACTIVE);
            set(ConfigFields.IP_ADDRESS_SEVERITY, DefaultValues.IP_ADDRESS_SEVERITY);
            set(ConfigFields.MAC_ADDRESS_ACTIVE, DefaultValues.MAC_ADDRESS_ACTIVE);
            set(ConfigFields.MAC_ADDRESS_SEVERITY, DefaultValues.MAC_ADDRESS_SEVERITY);
            set(ConfigFields.CPU_ACTIVE, DefaultValues.CPU_ACTIVE);
            set(ConfigFields.CPU_SEVERITY, DefaultValues.CPU_SEVERITY);
            set(ConfigFields.MEMORY_ACTIVE, DefaultValues.MEMORY_ACTIVE);
            set(ConfigFields.MEMORY_SEVERITY, DefaultValues.MEMORY_SEVERITY);
            set(ConfigFields.NETWORK_ACTIVE, DefaultValues.NETWORK_ACTIVE);
            set(ConfigFields.NETWORK_SEVERITY, DefaultValues.NETWORK_SEVERITY);
            set(ConfigFields.SESSION_ACTIVE, DefaultValues.SESSION_ACTIVE);
            set(ConfigFields.SESSION_SEVERITY, DefaultValues.SESSION_SEVERITY);
            set(ConfigFields.DATA_ACTIVE, DefaultValues.DATA_ACTIVE);
            set(ConfigFields.DATA_SEVERITY, DefaultValues.DATA_SEVERITY);
            set(ConfigFields.APP_ACTIVE, DefaultValues.APP_ACTIVE);
            set(ConfigFields.APP_SEVERITY, DefaultValues.APP_SEVERITY);
            set(ConfigFields.QOS_ACTIVE, DefaultValues.QOS_ACTIVE);
            set(ConfigFields.QOS_SEVERITY, DefaultValues.QOS_SEVERITY);
            set(ConfigFields.NONE_ACTIVE, DefaultValues.NONE_ACTIVE);
            set(ConfigFields.NONE_SEVERITY, DefaultValues.NONE_SEVERITY);
            set(ConfigFields.DIRECT_ACTIVE, DefaultValues.DIRECT_ACTIVE);
            set(ConfigFields.DIRECT_SEVERITY, DefaultValues.DIRECT_SEVERITY);
            set(ConfigFields.DIRECT_EVENT_CODE_LIST, DefaultValues.DIRECT_EVENT_CODE_LIST);

            set(ConfigFields.ENCRYPT_KEY, DefaultValues.ENCRYPT_KEY_VALUE);
            set(ConfigFields.ENCRYPT_IV, DefaultValues.ENCRYPT_IV_VALUE);

            set(ConfigFields.KEY_ID, DefaultValues.SECURITY_KEY_ID);
            set(ConfigFields.KEY_VALUE, DefaultValues.SECURITY_KEY_VALUE);

            set(ConfigFields.LIMIT_ID, DefaultValues.LIMIT_ID);
            set(ConfigFields.LIMIT_VALUE, DefaultValues.LIMIT_VALUE);

            // assume default value as missing
            set(ConfigFields.ASSETS_USER_ID, (String) null);
        }
    }

    /**
     * Merges the XML into a copy of the map and replaces the shared map only after the whole
     * document is read. On any exception it logs, returns false and leaves the map as it stood
     * when parsing began. With markAsInvalid, init runs first, so a failed parse then leaves the
     * defaults instead of the earlier settings.
     */
    boolean parseConfig(String xml, boolean markAsInvalid, String defaultServer) {
        boolean result = true;

        // the XML carries encryption keys, so its content is not logged
        Log.d(TAG, "parse called");

        // The lock is held for the whole parse, including the NetworkUtils.getIp calls, so get,
        // set and update from other threads wait until it returns.
        synchronized (settings) {
            if (markAsInvalid) {
                // init also queues another monitor-host lookup, and its result is dropped later if
                // this parse changes MONITOR_SERVER.
                init();
            }
            // Starting from a copy keeps every key the XML does not mention. With markAsInvalid,
            // those kept keys hold the defaults.
            HashMap<String, String> updatedSettings = new HashMap<String, String>(settings);

            // Latest text node seen since the last start tag; the END_TAG case reads it.
            String text = null;
            try {
                XmlPullParser parser = XmlParser.createParser(xml);

                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName is null for TEXT events, and equalsIgnoreCase(null) returns false,
                    // so no tag branch runs for them.
                    String name = parser.getName();

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            text = null;
                            // Only the version and settings attributes are read, and empty values
                            // are skipped. For example, <configuration version="12" settings="3">
                            // stores "12" and "3".
                            if ("configuration".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("version".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.CONFIGURATION_VERSION, parser.getAttributeValue(i));
                                        } else if ("settings".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.SETTINGS_CONFIGURATION_VERSION, parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            } else if ("monitor".equalsIgnoreCase(name)) {
                                // Host choice: a non-empty url attribute wins, then server, then
                                // defaultServer. For example, server="hostA" with no url stores
                                // "hostA", and a tag with neither attribute stores defaultServer.
                                String monitorUrl = null;
                                String monitorServer = null;
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            // Only "yes" in any letter case counts as active, so
                                            // active="true" or active="1" stores "false". Every
                                            // active attribute below follows the same rule.
                                            update(updatedSettings, ConfigFields.MONITOR_SERVER_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("url".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            monitorUrl = parser.getAttributeValue(i);
                                        } else if ("server".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            monitorServer = parser.getAttributeValue(i);
                                        }
                                    }
                                }
                                if (TextUtils.isEmpty(monitorUrl)) {
                                    if (TextUtils.isEmpty(monitorServer)) {
                                        monitorUrl = defaultServer;
                                    } else {
                                        monitorUrl = monitorServer;
                                    }
                                }
                                // If all three sources are empty, update skips the write, so the
                                // previous MONITOR_SERVER stays and its IP is not refreshed
                                // either.
                                update(updatedSettings, ConfigFields.MONITOR_SERVER, monitorUrl);
                                if (!TextUtils.isEmpty(monitorUrl)) {
                                    // Resolved here synchronously, unlike init's background
                                    // convertToIp. An empty result is skipped by update and leaves
                                    // the prior IP in the copy.
                                    update(updatedSettings, ConfigFields.MONITOR_SERVER_IP, NetworkUtils.getIp(monitorUrl));
                                }
                            } else if ("heartbeat".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.HEARTBEAT_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("interval".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            // XmlParser.parseLong receives the heartbeat default
                                            // as its second argument.
                                            update(updatedSettings, ConfigFields.HEARTBEAT_INTERVAL, XmlParser.parseLong(parser.getAttributeValue(i), DefaultValues.HEARTBEAT_INTERVAL));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            // Any exception from the severity lookup reaches the
                                            // outer catch, which discards all changes from this
                                            // parse and returns false.
                                            update(updatedSettings, ConfigFields.HEARTBEAT_SEVERITY, Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            } else if ("location".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.LOCATION_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("interval".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            // "once" is matched before any number parsing and
                                            // stored as 0, the same value as the default.
                                            if ("once".equalsIgnoreCase(parser.getAttributeValue(i))) {
                                                update(updatedSettings, ConfigFields.LOCATION_INTERVAL, 0L);
                                            } else {
                                                update(updatedSettings, ConfigFields.LOCATION_INTERVAL, XmlParser.parseLong(parser.getAttributeValue(i), DefaultValues.LOCATION_INTERVAL));
                                            }
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.LOCATION_SEVERITY, Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            } else if ("ipaddress".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.IP_ADDRESS_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.IP_ADDRESS_SEVERITY, Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            } else if ("mac".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.MAC_ADDRESS_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.MAC_ADDRESS_SEVERITY, Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            } else if ("cpu".equalsIgnoreCase(name)) {
                                // Unlike most tags, cpu and memory do not skip empty attribute
                                // values: active="" stores "false", and severity="" is passed to
                                // Monitor.Severity.valueOf.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                        update(updatedSettings, ConfigFields.CPU_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                    } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                        update(updatedSettings, ConfigFields.CPU_SEVERITY, Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                    }
                                }
                            } else if ("memory".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                        update(updatedSettings, ConfigFields.MEMORY_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                    } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                        update(updatedSettings, ConfigFields.MEMORY_SEVERITY, Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                    }
                                }
                            } else if ("network".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.NETWORK_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.NETWORK_SEVERITY, Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            } else if ("session".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.SESSION_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.SESSION_SEVERITY, Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            } else if ("data".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.DATA_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.DATA_SEVERITY, Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            } else if ("app".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.APP_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.APP_SEVERITY, Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            } else if ("qos".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.QOS_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.QOS_SEVERITY, Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            } else if ("none".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.NONE_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.NONE_SEVERITY, Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            } else if ("direct".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.DIRECT_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("severity".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.DIRECT_SEVERITY, Monitor.Severity.valueOf(parser.getAttributeValue(i)).getId());
                                        }
                                    }
                                }
                            } else if ("metadata".equalsIgnoreCase(name)) {
                                // The metadata url is stored as written, with no IP lookup. The
                                // debug and set-get branches below work the same way.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.METADATA_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("url".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.METADATA_SERVER, parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            } else if ("debug".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.DEBUG_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("url".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.DEBUG_SERVER, parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            } else if ("set-get".equalsIgnoreCase(name)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("active".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.SET_GET_SERVER_ACTIVE, "yes".equalsIgnoreCase(parser.getAttributeValue(i)));
                                        } else if ("url".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.SET_GET_SERVER, parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            } else if ("key".equalsIgnoreCase(name)) {
                                // Only the id attribute is read here; the element's text is taken
                                // at its end tag below as KEY_VALUE.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("id".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.KEY_ID, XmlParser.parseLong(parser.getAttributeValue(i), DefaultValues.SECURITY_KEY_ID));
                                        }
                                    }
                                }
                            } else if ("limit".equalsIgnoreCase(name)) {
                                // Only the id attribute is read here; the element's text becomes
                                // LIMIT_VALUE at its end tag.
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if (!TextUtils.isEmpty(parser.getAttributeValue(i))) {
                                        if ("id".equalsIgnoreCase(parser.getAttributeName(i))) {
                                            update(updatedSettings, ConfigFields.LIMIT_ID, parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            } else if ("encryption".equalsIgnoreCase(name)) {
                                // Consumes events itself until </encryption>, so tags inside it
                                // never reach the outer switch. A <key> here sets ENCRYPT_KEY, not
                                // KEY_ID or KEY_VALUE.
                                eventType = parser.next();
                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                    name = parser.getName();

                                    switch (eventType) {
                                        case XmlPullParser.START_TAG:
                                            if ("key".equalsIgnoreCase(name)) {
                                                // Steps to the event after <key>. For an empty
                                                // element that event is the END_TAG, whose getText
                                                // is null, so nothing is stored.
                                                eventType = parser.next();
                                                if (!TextUtils.isEmpty(parser.getText())) {
                                                    update(updatedSettings, ConfigFields.ENCRYPT_KEY, parser.getText());
                                                }
                                            } else if ("iv".equalsIgnoreCase(name)) {
                                                // Same handling for the IV text; an empty <iv/>
                                                // stores nothing and the default stays.
                                                eventType = parser.next();
                                                if (!TextUtils.isEmpty(parser.getText())) {
                                                    update(updatedSettings, ConfigFields.ENCRYPT_IV, parser.getText());
                                                }
                                            }
                                            break;

                                        case XmlPullParser.END_TAG:
                                            if ("encryption".equalsIgnoreCase(name)) {
                                                // END_DOCUMENT serves as a loop-exit marker here.
                                                // The outer loop's parser.next() after the switch
                                                // replaces it with the real next event, so parsing
                                                // continues past </encryption>.
                                                eventType = XmlPullParser.END_DOCUMENT;
                                            }
                                            break;
                                    }

                                    // Skips next() once the marker is set, so the outer loop's own
                                    // next() is the one that moves past the end tag.
                                    if (eventType != XmlPullParser.END_DOCUMENT) {
                                        eventType = parser.next();
                                    }
                                }
                            } else if ("asset-identification".equalsIgnoreCase(name)) {
                                // Reads events inside asset-identification until its end tag or the
                                // end of the document; the user_id text is taken from the event right after its start tag.
                                do {
                                    eventType = parser.next();
                                    name = parser.getName();

                                    // After this loop stops at </asset-identification>, the outer
                                    // parser.next() moves past that end tag.
                                    if (eventType == XmlPullParser.START_TAG && "user_id".equalsIgnoreCase(name)) {
                                        eventType = parser.next();
                                        if (!TextUtils.isEmpty(parser.getText())) {
                                            // A later non-empty user_id in the same block
                                            // overwrites an earlier one in the copy.
                                            update(updatedSettings, ConfigFields.ASSETS_USER_ID, parser.getText());
                                        }
                                    }
                                } while (eventType != XmlPullParser.END_DOCUMENT
                                        && (eventType != XmlPullParser.END_TAG || !"asset-identification".equalsIgnoreCase(name)));
                            }
                            break;

                        // Only the most recent text node is kept, and it is cleared at each start
                        // tag; an end tag takes whatever text came last after the latest start tag.
                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;

                        case XmlPullParser.END_TAG:
                            // For example, <comms>30000</comms> leaves text "30000" at the end
                            // tag, which is stored under COMMUNICATIONS_TIMEOUT through parseLong.
                            // An element with empty or no text changes nothing.
                            if (!TextUtils.isEmpty(text)) {
                                // The register text is stored verbatim, with no number parsing.
                                if ("register".equalsIgnoreCase(name)) {
                                    update(updatedSettings, ConfigFields.REGISTER, text);
                                } else if ("comms".equalsIgnoreCase(name)) {
                                    update(updatedSettings, ConfigFields.COMMUNICATIONS_TIMEOUT, XmlParser.parseLong(text, DefaultValues.COMMUNICATIONS_TIMEOUT));
                                } else if ("slowstart".equalsIgnoreCase(name)) {
                                    update(updatedSettings, ConfigFields.SLOW_START, XmlParser.parseLong(text, DefaultValues.SLOW_START));
                                } else if ("holdoff".equalsIgnoreCase(name)) {
                                    update(updatedSettings, ConfigFields.HOLDOFF, XmlParser.parseLong(text, DefaultValues.HOLDOFF));
                                } else if ("holdoff_limit".equalsIgnoreCase(name)) {
                                    update(updatedSettings, ConfigFields.HOLDOFF_LIMIT, XmlParser.parseLong(text, DefaultValues.HOLDOFF_LIMIT));
                                } else if ("errorentry".equalsIgnoreCase(name)) {
                                    update(updatedSettings, ConfigFields.ERROR_ENTRY, XmlParser.parseLong(text, DefaultValues.ERROR_ENTRY));
                                } else if ("errorexit".equalsIgnoreCase(name)) {
                                    update(updatedSettings, ConfigFields.ERROR_EXIT, XmlParser.parseLong(text, DefaultValues.ERROR_EXIT));
                                } else if ("playbacksettle".equalsIgnoreCase(name)) {
                                    update(updatedSettings, ConfigFields.PLAYBACK_SETTLE, XmlParser.parseLong(text, DefaultValues.PLAYBACK_SETTLE));
                                } else if ("errorcontinue".equalsIgnoreCase(name)) {
                                    update(updatedSettings, ConfigFields.ERROR_CONTINUE, XmlParser.parseLong(text, DefaultValues.ERROR_CONTINUE));
                                } else if ("key".equalsIgnoreCase(name)) {
                                    // Text of a top-level <key>; one nested in <encryption> never
                                    // reaches this point.
                                    update(updatedSettings, ConfigFields.KEY_VALUE, text);
                                } else if ("limit".equalsIgnoreCase(name)) {
                                    // For example, <limit id="cache">1024</limit> stores LIMIT_ID
                                    // at the start tag and LIMIT_VALUE "1024" here.
                                    update(updatedSettings, ConfigFields.LIMIT_VALUE, XmlParser.parseLong(text, DefaultValues.LIMIT_VALUE));
                                } else if ("direct".equalsIgnoreCase(name)) {
                                    // The direct event code list is kept as one string, exactly as
                                    // written.
                                    update(updatedSettings, ConfigFields.DIRECT_EVENT_CODE_LIST, text);
                                } else if ("stall_sampling_period".equalsIgnoreCase(name)) {
                                    update(updatedSettings, ConfigFields.STALL_SAMPLING_PERIOD, XmlParser.parseLong(text, DefaultValues.STALL_SAMPLING_PERIOD));
                                } else if ("offsetdrift".equalsIgnoreCase(name)) {
                                    update(updatedSettings, ConfigFields.OFFSETDRIFT, XmlParser.parseLong(text, DefaultValues.OFFSETDRIFT));
                                }
                            }
                        // The END_TAG case falls through to here, which only breaks.
                        default:
                            break;
                    }

                    // Every branch above leaves the parser on an event that has been handled, so
                    // advancing here never skips an unread tag at this level.
                    eventType = parser.next();
                }

                // Reached only when the loop hit END_DOCUMENT without an exception. Doing clear
                // and putAll under the lock means get callers see either the old map or the new
                // one, never a partial state.
                settings.clear();
                settings.putAll(updatedSettings);
            } catch (Exception e) {
                // Catches every exception, including runtime ones from the severity lookup, and
                // updatedSettings is discarded.
                Log.e(TAG, "parseConfig: Error while parsing XML", e);
                result = false;
            }
        }

        // True only when the swap ran.
        return result;
    }
}
