/*
 * Drives a monitoring agent's login session as a table-driven state machine: each request or
 * server reply becomes a stimulus, and requestStatus looks up the next state and an action in two
 * tables, then logs in, logs out, falls back or starts monitoring. Public login and logout post
 * their work to a private HandlerThread, and the login and config reply handlers are built on that
 * thread, so state changes run there. A stack of servers records each server that answered a login
 * successfully. The fallback and server-change branches pop or peek that stack to return to the
 * server used before. A successful login is followed by a config reply, which may redirect to
 * another server, ask for a retry with encoded ids, or complete the login.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MonitorLogin {
    /**
     * Separate log tag that traces each step of the login flow, while TAG is used for state dumps
     * and errors.
     */
    private static final String TAG_STEPS = MonitorLogin.class.getSimpleName() + "Steps";
    private Context context;
    private MonitorAgent agent;
    private static final String TAG = MonitorLogin.class.getSimpleName();

    /**
     * getValue is the row index into transition and action. Only the first three values have rows,
     * and transition never yields ATTEMPTING_LOGOUT, so currentState stays within those rows.
     */
    private enum LoginState {
        LOGGED_OUT(0),
        ATTEMPTING_LOGON(1),
        LOGGED_IN(2),
        ATTEMPTING_LOGOUT(3);

        private final int value;

        LoginState(final int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * getValue is the column index into both tables, so the order 0 to 6 must match the column
     * order.
     */
    private enum LoginStimuli {
        LOGIN_REQ(0),
        LOGOUT_REQ(1),
        LOGIN_SUCCESS(2),
        LOGIN_FAILURE(3),
        RELOGIN_REQ(4),
        CHANGE_SERVER_REQ(5),
        FALLBACK_SERVER_REQ(6);

        private final int value;

        LoginStimuli(final int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }

    private enum LoginAction {
        LOGIN(0),
        LOGOUT(1),
        NONE(2),
        ERROR(3),
        DELAY(4),
        DONE(5),
        RELOGIN(6),
        FALLBACK(7);

        private final int value;

        LoginAction(final int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Next state, indexed [current state][stimulus], with rows LOGGED_OUT, ATTEMPTING_LOGON,
     * LOGGED_IN and columns in LoginStimuli order. Example: LOGGED_IN (row 2) with LOGIN_FAILURE
     * (column 3) moves to LOGGED_OUT, while ATTEMPTING_LOGON (row 1) with LOGIN_FAILURE stays
     * ATTEMPTING_LOGON.
     */
    private static final LoginState[][] transition =
            {{LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT,         LoginState.LOGGED_IN, LoginState.LOGGED_OUT,         LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON},
                            {LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT,         LoginState.LOGGED_IN, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON},
                            {LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT,         LoginState.LOGGED_IN, LoginState.LOGGED_OUT,         LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON}};

    /**
     * Action for the same [state][stimulus] pair. Example: ATTEMPTING_LOGON with LOGIN_SUCCESS
     * gives DONE, which starts monitoring, and LOGGED_IN with LOGIN_SUCCESS gives ERROR, which
     * only logs. From LOGGED_OUT, LOGIN_SUCCESS moves to LOGGED_IN with NONE, so monitoring is not
     * started on that path.
     */
    private static final LoginAction[][] action =
            {{LoginAction.LOGIN, LoginAction.NONE,   LoginAction.NONE, LoginAction.NONE,  LoginAction.RELOGIN, LoginAction.LOGIN, LoginAction.FALLBACK},
                            {LoginAction.DELAY, LoginAction.LOGOUT, LoginAction.DONE, LoginAction.DELAY, LoginAction.RELOGIN, LoginAction.RELOGIN, LoginAction.FALLBACK},
                            {LoginAction.RELOGIN, LoginAction.LOGOUT, LoginAction.ERROR,  LoginAction.NONE,  LoginAction.RELOGIN, LoginAction.RELOGIN, LoginAction.FALLBACK}};

    /**
     * The read and write halves of lock guard servers, which login reads on the caller's thread
     * and the handler thread changes.
     */
    private Lock readLock;
    private Lock writeLock;
    ReentrantReadWriteLock lock;

    /**
     * Set by logout and cleared by login. While it is true, requestStatus replaces every stimulus
     * with LOGOUT_REQ, so replies still in flight cannot restart a login.
     */
    private boolean logoutRequestedByUser = false;

    /**
     * Base for the reply handlers: the weak reference lets each handleMessage return early once
     * this MonitorLogin has been collected. The no-argument Handler constructor binds it to the
     * looper of the thread that builds it, which is the handler thread when loginAction builds it.
     */
    private static class ResponseHandler extends Handler {
        final WeakReference<MonitorLogin> reference;

        public ResponseHandler(MonitorLogin obj) {
            reference = new WeakReference<>(obj);
        }
    }

    /**
     * Changed only in getAction; login and isLoggedIn read it on the caller's thread without a
     * lock.
     */
    private LoginState currentState = LoginState.LOGGED_OUT;
    /**
     * Runs posted login and logout requests in posting order on the thread started in the
     * constructor.
     */
    private Handler handler;

    /**
     * Stack of servers with the top at the end. addCurrentServer pushes a server after a
     * successful login, the requestStatus branches pop or peek it, and each login clears it.
     */
    private List<Server> servers;

    /**
     * Login parameters stored by login and reused by every loginAction, including relogins and
     * fallbacks, until the next login call.
     */
    private String mUserId;
    private String mAppVersion;
    private String mUserType;
    private String mGdprConsent;
    private Boolean mEncodeSubscriberId;
    private String mAppId;
    private String mDeviceId;
    private String mPlayerType;
    private String mPlayerVersion;
    private String mSubscriberId;
    private Long mOperatorCode;
    private Boolean mEncodeUserId;

    /**
     * The thread must be started before its looper is taken, which is why start comes before the
     * Handler is built.
     */
    public MonitorLogin(final MonitorAgent monitorAgent) {
        lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
        agent = monitorAgent;
        try {
            writeLock.lock();
            servers = new ArrayList<>();
        } finally {
            writeLock.unlock();
        }
        HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Looks up the action from the old state first and only then advances currentState; swapping
     * the two lines would index action with the new state. Example: LOGGED_OUT with LOGIN_REQ
     * returns LOGIN and moves to ATTEMPTING_LOGON.
     */
    private LoginAction getAction(LoginStimuli stimuli) {
        Log.d(TAG, "STATE was " + currentState + " LoginStimuli " + stimuli);
        LoginAction acAction = MonitorLogin.action[currentState.getValue()][stimuli.getValue()];
        currentState = transition[currentState.getValue()][stimuli.getValue()];
        Log.d(TAG, "STATE is " + currentState + " LoginAction " + acAction);
        return acAction;
    }

    /**
     * context stays null until this is called, and it is passed to every network, preference, log
     * and event call.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Single entry point for every stimulus: it advances the state machine and then carries out
     * the resulting action against the server stack.
     */
    private void requestStatus(LoginStimuli stimuli, Server server) {
        LoginAction action;
        // After a user logout every stimulus counts as LOGOUT_REQ, and from LOGGED_OUT that yields
        // NONE, so late replies are dropped.
        if (logoutRequestedByUser) {
            action = getAction(LoginStimuli.LOGOUT_REQ);
            Log.d(TAG_STEPS, "requestStatus(stimuli=" + stimuli + ", state=" + currentState + ", action=" + action + ") ignored because user calls logout");
        } else {
            action = getAction(stimuli);
            Log.d(TAG_STEPS, "requestStatus(stimuli=" + stimuli + ", state=" + currentState + ", action=" + action + ")");
        }

        switch (action) {
            // LOGIN and DELAY both send a login to the given server; DELAY comes from a new
            // LOGIN_REQ or a LOGIN_FAILURE while a logon is already in progress.
            case LOGIN:
            case DELAY:
                Log.d(TAG_STEPS, "start login " + server.toString());
                loginAction(action, server);
                break;

            // The top of the stack is the server being left, and it is logged out if it differs
            // from the target. Example for a config error: with stack [A, B] and target A, B is
            // popped and logged out. A is now on top and equals the target, so it is popped too,
            // and the later successful login pushes A back, leaving [A] with no duplicate.
            case FALLBACK:

                Server current = removeCurrentServer();
                if (!current.equals(server)) {
                    Log.d(TAG_STEPS, "logout " + current.toString());
                    logoutAction(current.url, current.ip);
                }

                // An empty target means no earlier server is known, so the login goes back to the
                // server just popped.
                if (server.isEmpty()) {
                    Log.d(TAG_STEPS, "start login " + current.toString());
                    loginAction(action, current);
                } else {
                    if (server.equals(getCurrentServer())) {
                        removeCurrentServer();
                    }
                    Log.d(TAG_STEPS, "start login " + server.toString());
                    loginAction(action, server);
                }
                break;

            // A server change keeps the current server on the stack. Once the new server is pushed
            // on success, the kept one sits second from the top, where getPreviousServer finds it
            // if the config fails. Other stimuli pop the current server because the coming login
            // pushes it again.
            case RELOGIN:

                current = LoginStimuli.CHANGE_SERVER_REQ == stimuli ? getCurrentServer() : removeCurrentServer();
                if (!current.isEmpty()) {
                    Log.d(TAG_STEPS, "logout " + current.toString());
                    logoutAction(current.url, current.ip);
                }

                Log.d(TAG_STEPS, "start login " + server.toString());
                loginAction(action, server);
                break;

            // Pops and logs out only the top server; the rest of the stack stays until the next
            // login clears it.
            case LOGOUT:
                current = removeCurrentServer();
                if (!current.isEmpty()) {
                    Log.d(TAG_STEPS, "logout " + current.toString());
                    logoutAction(current.url, current.ip);
                }
                break;

            case ERROR:
                Log.d(TAG_STEPS, "error");
                Log.e(TAG, "Invalid state/action in login processing: State = " + currentState + "LoginStimuli = " + stimuli);
                break;

            // DONE comes only from ATTEMPTING_LOGON with LOGIN_SUCCESS, so monitoring starts when
            // a logon in progress completes.
            case DONE:
                Log.d(TAG_STEPS, "startMonitoringServices");
                agent.startMonitoringServices(context);
                break;

            case NONE:
                Log.d(TAG_STEPS, "none");
                break;
        }
    }

    /**
     * Ends any current session, stores the parameters, then posts the actual request to the
     * handler thread.
     */
    public void login(Configuration configuration, final String subscriberId, final String playerType, final String playerVersion,
                      final String appVersion, final String userId, final Boolean encodeUserId, final Boolean encodeSubscriberId,
                      final String appId, final String userType, final String gdprConsent, final String deviceId, final Long operatorCode) {
        // When logged in, the logout goes to the server on top of the stack, through a
        // configuration built from the given one with monitor_server and monitor_server_ip
        // replaced. If that top has no URL, the given configuration is used as it is.
        if(isLoggedIn()) {
            if (TextUtils.isEmpty(getCurrentServer().url)) {
                logout(configuration);
            } else {
                final Configuration configuration1 = new Configuration(configuration);
                configuration1.set("monitor_server", getCurrentServer().url);
                configuration1.set("monitor_server_ip", getCurrentServer().ip);
                logout(configuration1);
            }
        } else {
            // logout also cleans the request queue, so pending requests are dropped on both
            // branches.
            RequestQueue.getInstance().clean();
        }

        // This clears the flag that the logout call just set. The posted LOGOUT_REQ still runs
        // before the login runnable because the handler executes runnables in posting order.
        logoutRequestedByUser = false;
        mSubscriberId = subscriberId;
        mPlayerType = playerType;
        mPlayerVersion = playerVersion;
        mAppVersion = appVersion;
        mUserId = userId;
        mEncodeUserId = encodeUserId;
        mEncodeSubscriberId = encodeSubscriberId;
        mAppId = appId;
        mUserType = userType;
        mGdprConsent = gdprConsent;
        mDeviceId = deviceId;
        mOperatorCode = operatorCode;

        Log.d(TAG_STEPS, "*********************** Login request ***********************");
        // Clearing the stack on the handler thread, right before requestLogin, means a new login
        // starts with no earlier server to fall back to.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    writeLock.lock();
                    servers.clear();
                } finally {
                    writeLock.unlock();
                }
                requestLogin(new Server(configuration.get("monitor_server"), configuration.get("monitor_server_ip")));
            }
        });
    }

    /**
     * Sends one login request and handles its reply on the handler thread. aNotEmptyServer is
     * taken before the request and tells NetworkManager.login whether a server was already on the
     * stack.
     */
    private void loginAction(final LoginAction loginAction, final Server server) {
        final boolean aNotEmptyServer = !getCurrentServer().isEmpty();

        final Messenger messenger = new Messenger(new ResponseHandler(MonitorLogin.this) {
            @Override
            public void handleMessage(Message msg) {
                if (reference.get() == null) return;

                if (msg.obj != null && msg.obj instanceof XmlParser.LoginResponse) {
                    XmlParser.LoginResponse loginConfig = (XmlParser.LoginResponse) msg.obj;
                    // Only a successful reply with a config pushes the server, so a failed login
                    // never leaves its server on the stack.
                    if (loginConfig.success && loginConfig.config != null) {
                        final Server currentServer = new Server(server.url, server.ip);
                        addCurrentServer(currentServer);

                        //  setup config response handler
                        boolean isNewLogin =!loginAction.equals(LoginAction.RELOGIN);
                        // isNewLogin is false only when this login came from a RELOGIN action.
                        final Configuration currentConfig = getConfig();
                        // Built before initConfig runs; handleConfigResponse restores the old
                        // monitor server from it and compares configuration_version against it.
                        final Configuration previousConfig = new Configuration(currentConfig);
                        NetworkManager.initConfig(context, currentServer.url, currentServer.ip, loginConfig.config, isNewLogin,
                                new Messenger(new ResponseHandler(MonitorLogin.this) {
                                    @Override public void handleMessage(Message msg) {
                                        if (reference.get() == null) return;

                                        // A config reply is used only while the state is still
                                        // ATTEMPTING_LOGON; after a logout the state has moved on
                                        // and the reply is dropped.
                                        if (isLoginInProgress()) {
                                            handleConfigResponse(msg, currentServer, previousConfig);
                                        } else {
                                            Log.d(TAG_STEPS, "'config response ignored because logout was requested: skip'");
                                        }
                                    }
                                }));
                        // Records that the previous run ended in a crash, then clears the flag so
                        // the event is not sent again on the next login.
                        if(Preferences.getInstance(context).isFinishedWithCrash()) {
                            String[] stringArgs = new String[] {"finished_with_crash=true"};
                            MonitorLog.info(context, currentConfig, "crash_reset", stringArgs);
                            EventQueue.getInstance().add(EventsFactory.create(context, currentConfig, 25,
                                    System.currentTimeMillis(), null, null));
                            Preferences.getInstance(context).setFinishedWithCrash(false);
                        }
                    } else {
                        // After a failed login the stack top is still the server used before this
                        // attempt, since nothing was pushed, and fallback returns to it.
                        if (isLoginInProgress()) {
                            Log.d(TAG_STEPS, "login request error, back to the previous server " + getCurrentServer().toString());
                            requestFallbackServer(getCurrentServer());
                        } else {
                            Log.d(TAG_STEPS, "'login response ignored because logout was requested: skip'");
                        }
                    }
                } else {
                    Log.e(TAG_STEPS, "Login messenger receive incorrect message");
                }
            }
        });

        NetworkManager.login(context, server.url, server.ip, mSubscriberId, mPlayerType, mPlayerVersion, mAppVersion,
                mUserId, mEncodeUserId, mEncodeSubscriberId, mAppId, mUserType, mGdprConsent, mDeviceId,
                mOperatorCode, aNotEmptyServer, messenger);
    }

    /**
     * Decides the outcome of a login from its config reply: fall back, retry with encoded ids,
     * complete, or switch to the server the config names.
     */
    private void handleConfigResponse(Message msg, Server server, Configuration previousConfig) {
        int configResponseResult = getConfigResponseCode(msg);
        // Any result other than RESPONSE_SUCCESS, including RESPONSE_INTERNAL_ERROR for a malformed
        // message, falls back to the server below the top of the stack. That is the one used
        // before this login.
        if (configResponseResult != NetworkUtils.RESPONSE_SUCCESS) {
            Log.d(TAG_STEPS, "config error " + configResponseResult + ", back to the previous server " + getPreviousServer().toString());
            requestFallbackServer(getPreviousServer());
        } else {
            Configuration config = getConfig();
            Log.d("MonitorLoginSteps", "config set " + server.toString() + ", new monitor server " + config.get("monitor_server"));
            // If the monitor server is active but the new config gives no address, the previous
            // config's server and IP are kept.
            if (config.is("monitor_server_active") && TextUtils.isEmpty(config.get("monitor_server")))
            {
                config.set("monitor_server", previousConfig.get("monitor_server"));
                config.set("monitor_server_ip", previousConfig.get("monitor_server_ip"));
            }

            // The scheme comes from the URL the login used, or from its IP form if the URL has
            // none, and it is stored even when empty.
            String validProtocol = NetworkUtils.getProtocol(server.url);
            if (TextUtils.isEmpty(validProtocol)) {
                validProtocol = NetworkUtils.getProtocol(server.ip);
            }

            config.setLoginProtocol(validProtocol);
            if (!TextUtils.isEmpty(validProtocol)) {
                String monitorServerUrl = config.get("monitor_server");
                if (!NetworkUtils.containsProtocol(monitorServerUrl)) {
                    config.set("monitor_server", validProtocol + "://" + monitorServerUrl);
                }

                String monitorServerIp = config.get("monitor_server_ip");
                if (!NetworkUtils.containsProtocol(monitorServerIp)) {
                    config.set("monitor_server_ip", validProtocol + "://" + monitorServerIp);
                }
            }

            // A config that names the server just logged into completes the login; a config naming
            // any other server leads to a server change.
            if(NetworkUtils.sameAddress(server.url, server.ip,
                    config.get("monitor_server"), config.get("monitor_server_ip")))
            {
                // Stored events are dropped only when the version changes between two known
                // versions. A previous "3" and a new "4" drops them, while a previous "0" or an
                // empty new version keeps them.
                boolean needDropAllEvents = !TextUtils.isEmpty(config.get("configuration_version")) &&
                        !previousConfig.get("configuration_version").equals("0") &&
                        !previousConfig.get("configuration_version").equals(config.get("configuration_version"));

                if(needDropAllEvents)
                {
                    try {
                        DatabaseManager.getInstance().deleteAllEvents();
                    } catch (IllegalStateException ex) {
                        Log.e(TAG, "Call MonitorAgent.init() method before use library", ex);
                    }
                }

                // A retry is needed when the agent was asked to encode an id and the config has no
                // encoded value for it yet.
                boolean needRetryLoginForUserId = mEncodeUserId && TextUtils.isEmpty(config.getUserIdEncoded());
                boolean needRetryLoginForSubscriberId = mEncodeSubscriberId && TextUtils.isEmpty(config.getSubscriberIdEncoded());

                if (needRetryLoginForUserId || needRetryLoginForSubscriberId) {

                    if (needRetryLoginForUserId) {
                        // If the id is empty or encryption fails, this stays "". An empty encoded
                        // value is stored, and no retry is made for it.
                        String encoded = "";
                        if (!TextUtils.isEmpty(mUserId)) {
                            // Key and IV come from the config as hex strings.
                            byte[] encryptKey = AESCryptoUtils.hexStringToByteArray(config.get("encrypt_key"));
                            byte[] encryptIV = AESCryptoUtils.hexStringToByteArray(config.get("encrypt_iv"));
                            try {
                                final AESCryptoUtils crypto = new AESCryptoUtils(encryptKey, encryptIV);
                                encoded = crypto.encode(mUserId);
                            } catch (Exception ex) {
                                Log.d(TAG_STEPS, "Error constructing AESCryptoUtils");
                            }
                        }

                        // replace removes every newline in the string, not only the trailing one.
                        if (encoded.endsWith("\n")) {
                            encoded = encoded.replace("\n", "");
                        }

                        config.setUserIdEncoded(encoded);
                        // A retry only makes sense if encoding produced a value. Otherwise the
                        // stored value stays empty and the login goes on.
                        needRetryLoginForUserId = !TextUtils.isEmpty(encoded);
                        Log.d(TAG_STEPS, "'relogin with encoded user id'");
                    }

                    if (needRetryLoginForSubscriberId) {
                        String encoded = "";
                        if (!TextUtils.isEmpty(mSubscriberId)) {
                            byte[] encryptKey = AESCryptoUtils.hexStringToByteArray(config.get("encrypt_key"));
                            byte[] encryptIV = AESCryptoUtils.hexStringToByteArray(config.get("encrypt_iv"));
                            try {
                                final AESCryptoUtils crypto = new AESCryptoUtils(encryptKey, encryptIV);
                                encoded = crypto.encode(mSubscriberId);
                            } catch (Exception ex) {
                                Log.d(TAG_STEPS, "Error constructing AESCryptoUtils");
                            }
                        }

                        if (encoded.endsWith("\n")) {
                            encoded = encoded.replace("\n", "");
                        }

                        config.setSubscriberIdEncoded(encoded);
                        needRetryLoginForSubscriberId = !TextUtils.isEmpty(encoded);
                        Log.d(TAG_STEPS, "'relogin with encoded subscriber id'");
                    }

                    // If either id was encoded, the login is repeated on the same server through
                    // RELOGIN_REQ. The relogin branch pops that server and logs out from it first,
                    // and the next success pushes it again.
                    if (needRetryLoginForUserId || needRetryLoginForSubscriberId) {
                        requestRetryLogin(getCurrentServer());
                    } else {
                        // With nothing to retry, this completes the login and reports the loaded
                        // versions.
                        requestLoginSuccess(server);
                        sendConfigLoadedEvent(config.get("configuration_version"), config.get("settings_configuration_version"));
                    }
                } else {
                    requestLoginSuccess(server);
                    sendConfigLoadedEvent(config.get("configuration_version"), config.get("settings_configuration_version"));
                }
            }
            else
            {
                // The config points elsewhere. The versions are still reported, then
                // CHANGE_SERVER_REQ moves the session to the named server, and the current one
                // stays on the stack as the fallback.
                Log.d(TAG, "No Server Match : Relogin RESP " + config.get("monitor_server") + " PREF : " + config.get("monitor_server_ip"));
                sendConfigLoadedEvent(config.get("configuration_version"), config.get("settings_configuration_version"));
                Log.d(TAG_STEPS, "'relogin with new server from config'");
                requestChangeServer(new Server(config.get("monitor_server"), config.get("monitor_server_ip")));
            }
        }
    }

    /**
     * Returns RESPONSE_INTERNAL_ERROR when the message is null or carries no Integer, so callers
     * treat it as a failure.
     */
    private int getConfigResponseCode(Message msg) {
        if (msg != null && msg.obj != null && msg.obj instanceof Integer) {
            return (int) msg.obj;
        }
        return NetworkUtils.RESPONSE_INTERNAL_ERROR;
    }

    /**
     * A server given only by URL gets its IP filled in by initServerIp before the login.
     */
    private void requestLogin(Server server) {
        server = initServerIp(server);
        requestStatus(LoginStimuli.LOGIN_REQ, server);
    }

    /**
     * Passes the stack top, which loginAction pushed on the successful reply. The NONE, DONE and
     * ERROR actions that LOGIN_SUCCESS can give do not use a server.
     */
    private void requestLoginSuccess(Server server) {
        requestStatus(LoginStimuli.LOGIN_SUCCESS, getCurrentServer());
    }

    private void requestRetryLogin(Server server) {
        requestStatus(LoginStimuli.RELOGIN_REQ, server);
    }

    /**
     * Fills a missing IP from the URL before the server is used for the relogin.
     */
    private void requestChangeServer(Server server) {
        server = initServerIp(server);
        requestStatus(LoginStimuli.CHANGE_SERVER_REQ, server);
    }

    private void requestFallbackServer(Server server) {
        requestStatus(LoginStimuli.FALLBACK_SERVER_REQ, server);
    }

    /**
     * Feeds LOGIN_FAILURE with the stack top. During a logon that gives DELAY and a new login to
     * that server; when logged in it moves to LOGGED_OUT with no action.
     */
    private void requestLoginFailure() {
        requestStatus(LoginStimuli.LOGIN_FAILURE, getCurrentServer());
    }

    /**
     * Changes the passed Server in place and returns it. A server whose IP is already set, or
     * whose URL is empty, is left unchanged.
     */
    private Server initServerIp(Server server) {
        if (!TextUtils.isEmpty(server.url) && TextUtils.isEmpty(server.ip)) {
            server.ip = NetworkUtils.convertUrlToIp(server.url);
        }
        return server;
    }

    public boolean isLoggedIn() {
        return currentState != null && currentState == LoginState.LOGGED_IN;
    }

    /**
     * The reply handlers use this to drop replies that arrive after the state has left
     * ATTEMPTING_LOGON.
     */
    boolean isLoginInProgress() {
        return currentState != null && currentState == LoginState.ATTEMPTING_LOGON;
    }

    /**
     * A server address as a URL plus an IP. A Server with both fields "" means no server, and the
     * stack getters return one when there is nothing to give.
     */
    private class Server {
        String url;
        String ip;

        public Server(String url, String ip) {
            this.url = url;
            this.ip = ip;
        }

        public boolean isEmpty() {
            return TextUtils.isEmpty(url) && TextUtils.isEmpty(ip);
        }

        /**
         * Takes a Server rather than an Object, so it overloads Object.equals instead of
         * overriding it, and collections do not call it.
         */
        public boolean equals(Server v) {
            return TextUtils.equals(this.url, v.url) && TextUtils.equals(this.ip, v.ip);
        }

        @Override
        public String toString() {
            return url + "(" + ip + ")";
        }
    }

    /**
     * Reports the loaded versions both as a log line and as an event of type 83 carrying four
     * numbers.
     */
    private void sendConfigLoadedEvent(final String configVersion, final String settingsConfigurationVersion) {
        String confVersion = settingsConfigurationVersion;
        // The settings version falls back to the config version when it is empty or "0": with
        // settings "0" and config "5", both fields report "5".
        if (TextUtils.isEmpty(settingsConfigurationVersion) || settingsConfigurationVersion.equals("0")) {
            confVersion = configVersion;
        }
        final Configuration configuration = getConfig();
        MonitorLog.info(context, configuration,"config_loaded",
                new String[]{"configurationVersion=" + configVersion,
                        "settingsConfigurationVersion=" + confVersion,
                        "agentVersion=" + MonitorUtils.getAgentVersion(),
                        "operatorCode=" + mOperatorCode});
        final long[] values = new long[]{MonitorUtils.configurationVersionToLong(configVersion),
                MonitorUtils.configurationVersionToLong(confVersion),
                MonitorUtils.getAgentVersionLong(),
                mOperatorCode};
        EventQueue.getInstance().add(EventsFactory.create(context, configuration, 83,
                System.currentTimeMillis(), values, null));
    }

    /**
     * Returns at once: the flag, the queue cleaning and the protocol reset happen on the calling
     * thread, while the logout to the server is sent later from the handler thread.
     */
    public Monitor.Status logout(Configuration configuration1) {
        Log.d(TAG_STEPS, "*********************** Logout request **********************");
        MonitorLog.info(context, configuration1,"Logout");
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestStatus(LoginStimuli.LOGOUT_REQ, getCurrentServer());
            }
        });
        // Set after the post; any stimulus handled from now until the next login is turned into
        // LOGOUT_REQ.
        logoutRequestedByUser = true;
        RequestQueue.getInstance().clean();
        configuration1.setLoginProtocol(null);
        return Monitor.Status.OK;
    }

    private void logoutAction(final String url, final String ip) {
        NetworkManager.logout(context, url, ip);
    }

    /**
     * Pushes under the write lock, and recreates the list first if it is null.
     */
    private void addCurrentServer(Server server) {
        try {
            writeLock.lock();
            if (servers == null) {
                servers = new ArrayList<>();
            }
            servers.add(server);
            Log.d(TAG_STEPS, "add server to stack: " + server.toString() + " (size=" + servers.size() + ")");
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Peeks at the top under the read lock. It returns an empty Server rather than null when the
     * stack is empty, so callers can test isEmpty.
     */
    private Server getCurrentServer() {
        try {
            readLock.lock();
            if (servers.size() > 0) {
                return servers.get(servers.size() - 1);
            }
            return new Server("", "");
        } finally {
            readLock.unlock();
        }
    }

    private Server removeCurrentServer() {
        try {
            writeLock.lock();
            if (servers.size() > 0) {
                Server server = servers.get(servers.size() - 1);
                // ArrayList.remove matches by identity here, and each pushed Server is a new
                // object, so this removes exactly the top entry.
                servers.remove(server);
                Log.d(TAG_STEPS, "remove server from stack: " + server.toString() + " (size=" + servers.size() + ")");
                return server;
            }
            return new Server("", "");
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The entry below the top is the server used before the latest successful login; with fewer
     * than two entries an empty Server is returned.
     */
    private Server getPreviousServer() {
        try {
            readLock.lock();
            if (servers.size() >= 2) {
                return servers.get(servers.size() - 2);
            }
            return new Server("", "");
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Each call asks the MonitorAgent singleton for its current configuration.
     */
    private Configuration getConfig() {
        return MonitorAgent.getInstance().getCurrentConfig();
    }
}
