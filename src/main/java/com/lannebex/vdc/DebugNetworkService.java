/*
 * Sends one debug message to a logging server as an HTTP GET, on the background thread that
 * IntentService provides. onHandleIntent reads the event type extra and, for FLAG_DEBUG_TO_SERVER
 * only, passes six extras to sendDebug. sendDebug picks the debug server URL, or else the MDS
 * server URL with "log/" added, and prefixes a scheme from the current configuration's login
 * protocol, or http, when none is present. It then appends the URL-encoded component as a path
 * segment and a timestamped, URL-encoded message as a query parameter. The response code is only
 * logged; nothing is retried or returned.
 */
package com.lannebex.vdc;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug to Server Network service which runs network operation in background thread of the app.
 */
public final class DebugNetworkService extends IntentService {

    public static final String TAG = DebugNetworkService.class.getSimpleName();

    public static final int FLAG_DEBUG_TO_SERVER = 9;

    public static final String EVENT_TYPE = "event_type";

    public static final String EVENT_PARAM_1 = "event_param_1";
    public static final String EVENT_PARAM_2 = "event_param_2";
    public static final String EVENT_PARAM_3 = "event_param_3";
    public static final String EVENT_PARAM_4 = "event_param_4";
    public static final String EVENT_PARAM_5 = "event_param_5";
    public static final String EVENT_PARAM_6 = "event_param_6";

    /**
     * Property names excluded from debug to server requests.
     */
    static final String[] EXCLUDED_DEBUG_PROPERTIES = new String[] {
        "consumptionMethod",
        "genericAttributes"
    };

    /**
     * Constructor for creating the debug network service.
     */
    public DebugNetworkService() {
        super(DebugNetworkService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The -1 default means an intent without this extra falls to the default branch and is
        // logged as unsupported.
        final int eventType = intent.getIntExtra(EVENT_TYPE, -1);
        switch (eventType) {
            case FLAG_DEBUG_TO_SERVER:
                // Extras map as: 1 component, 2 message, 3 debug server URL, 4 MDS server URL, 5
                // timeout (default 60000), 6 timestamp (default 0, which makes sendDebug use the
                // current time).
                sendDebug(intent.getStringExtra(EVENT_PARAM_1),
                        intent.getStringExtra(EVENT_PARAM_2), intent.getStringExtra(EVENT_PARAM_3),
                        intent.getStringExtra(EVENT_PARAM_4), intent.getIntExtra(EVENT_PARAM_5,
                                60000),
                                intent.getLongExtra(EVENT_PARAM_6, 0l));
                break;
            default:
                Log.e(TAG, "Unsupported event type " + eventType);
                break;
        }
    }

    /**
     * deviceOK records whether either URL was non-empty; when both are set, the debug server URL
     * wins and the MDS URL is ignored.
     */
    void sendDebug(final String component, final String message, final String debugServerUrl,
            final String mdsServerUrl, final int connTimeout, final Long timestamp) {
        boolean deviceOK = false;
        final StringBuilder uri = new StringBuilder();

        if (!TextUtils.isEmpty(debugServerUrl)) {
            deviceOK = true;
            Log.d(TAG, "Debug original server url: " + debugServerUrl);
            String baseUrl = debugServerUrl;
            if (!NetworkUtils.containsProtocol(baseUrl)) {
                if (getConfig().hasLoginProtocol()) {
                    baseUrl = getConfig().getLoginProtocol() + "://" + baseUrl;
                } else {
                    baseUrl = "http://" + baseUrl;
                }
            }
            uri.append(baseUrl);
            // Ensures exactly one slash before the component; baseUrl cannot be empty here because
            // the isEmpty check above rules that out.
            if (!baseUrl.substring(baseUrl.length() - 1).equals("/")) {
                uri.append("/");
            }
        } else {
            if (!TextUtils.isEmpty(mdsServerUrl)) {
                deviceOK = true;
                Log.d(TAG, "MDS original server url: " + mdsServerUrl);
                String dbgsrv = mdsServerUrl;
                if (!NetworkUtils.containsProtocol(dbgsrv)) {
                    if (getConfig().hasLoginProtocol()) {
                        dbgsrv = getConfig().getLoginProtocol() + "://" + dbgsrv;
                    } else {
                        dbgsrv = "http://" + dbgsrv;
                    }
                }
                uri.append(dbgsrv);
                // Check for URL ending with slash
                if (dbgsrv.substring(dbgsrv.length() - 1).equals("/")) {
                    uri.append("log/");
                } else {
                    uri.append("/log/");
                }
            }
        }

        if (deviceOK) {
            Log.d(TAG, "Send DEBUG TO SERVER. Message: " + message);
            if (!TextUtils.isEmpty(component)) {
                try {
                    // If encoding fails, the component is left out and the URL still ends with the
                    // slash added above.
                    final String sent_componentname = MonitorUtils.urlEncode(component);
                    uri.append(sent_componentname);
                } catch (UnsupportedEncodingException e1) {
                    Log.e(TAG, "Error while encoding param 'device_id'", e1);
                }
            }
            if (!TextUtils.isEmpty(message)) {
                try {
                    // "kk" is hour of day in the range 1 to 24 and "z" appends the time zone name.
                    final SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd:kk:mm:ss.SSS z", Locale.ENGLISH);
                    Date dateToTime = null;
                    // A null or non-positive timestamp falls back to the current time;
                    // onHandleIntent always supplies a non-null value, so null only comes from
                    // other callers of this package-visible method.
                    if (timestamp != null && (timestamp.longValue() > 0)) {
                        dateToTime = new Date(timestamp.longValue());
                    } else {
                        final long tnow = System.currentTimeMillis();
                        dateToTime = new Date(tnow);
                    }

                    final String timeStr = sdf.format(dateToTime);
                    uri.append("?message=");

                    // Time and message are encoded together, so the space between them is encoded
                    // as well.
                    final String sent_message = MonitorUtils.urlEncode(timeStr + " " + message);
                    uri.append(sent_message);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'message'", e);
                }
            }

            Log.d(TAG, "sendDebug url: " + uri.toString());
            // The timeout from the intent is passed straight through.
            final NetworkUtils.Response response = NetworkUtils.doGetRequest(uri.toString(), connTimeout,
                    "application/json");
            // RESPONSE_INTERNAL_ERROR is ignored silently, while any code other than RESPONSE_SUCCESS
            // is logged.
            switch (response.code) {
                case NetworkUtils.RESPONSE_INTERNAL_ERROR:
                    break;
                case NetworkUtils.RESPONSE_SUCCESS:
                    // Request was successful!!
                    break;
                default:
                    Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
                    break;
            }
        } else {
            Log.d(TAG, "No debug logging server configured");
        }
    }

    /**
     * Reads the agent's configuration on every call instead of caching it, so a changed login
     * protocol applies to the next URL built.
     */
    private Configuration getConfig() {
        return MonitorAgent.getInstance().getCurrentConfig();
    }
}
