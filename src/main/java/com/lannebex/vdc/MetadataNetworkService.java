/*
 * Handles queued intents on a worker thread and sends content metadata to a server. onHandleIntent
 * only acts on FLAG_SEND_METADATA. It unpacks the map, media type, identified type, report id,
 * user id, cId and monitor id from numbered extras and passes them to sendMetadata. The
 * configuration is fetched from the MonitorAgent singleton at handling time rather than carried in
 * the intent. sendMetadata builds the target URL from the configuration, turns the data into an
 * XML body, posts it, and on success records the cId in that monitor's shared sent-metadata map.
 */
package com.lannebex.vdc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public final class MetadataNetworkService extends IntentService
{
    public static final String TAG = MetadataNetworkService.class.getSimpleName();

    public static final int FLAG_SEND_METADATA = 6;

    public static final String EVENT_TYPE = "event_type";
    public static final String EVENT_PARAM_1 = "event_param_1";
    public static final String EVENT_PARAM_2 = "event_param_2";
    public static final String EVENT_PARAM_3 = "event_param_3";
    public static final String EVENT_PARAM_4 = "event_param_4";
    public static final String EVENT_PARAM_5 = "event_param_5";
    public static final String EVENT_PARAM_6 = "event_param_6";
    public static final String EVENT_PARAM_7 = "event_param_7";

    public MetadataNetworkService()
    {
        super(MetadataNetworkService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A missing type yields -1 and reaches the default branch, which only logs.
        int event = intent.getIntExtra(EVENT_TYPE, -1);
        switch (event)
        {
            case FLAG_SEND_METADATA:
                Map<String, String> mdData = JsonUtils.jsonToMap(intent.getStringExtra(EVENT_PARAM_1));
                Monitor.MediaType mediaType = (Monitor.MediaType) intent.getSerializableExtra(EVENT_PARAM_2);
                Monitor.IdentifiedType identifiedType = (Monitor.IdentifiedType) intent.getSerializableExtra(EVENT_PARAM_3);
                // Missing extras fall back to 0 for reportId and cId and to -1 for monitorId.
                long reportId = intent.getLongExtra(EVENT_PARAM_4, 0);
                String userId = intent.getStringExtra(EVENT_PARAM_5);
                long cId = intent.getLongExtra(EVENT_PARAM_6, 0);
                int monitorId = intent.getIntExtra(EVENT_PARAM_7, -1);

                Context context = getBaseContext();

                sendMetadata(context, monitorId, MonitorAgent.getInstance().getCurrentConfig(), mdData, mediaType,
                        identifiedType, reportId, userId, cId);
                break;
            default:
                Log.e(TAG, "Unsupported event type " + event);
        }
    }

    boolean sendMetadata(Context context, int monitorId, Configuration config, Map<String, String> mdData,
                         Monitor.MediaType mediaType, Monitor.IdentifiedType identifiedType, long reportId, String userId, long cId) {
        // Stays false unless a POST returns RESPONSE_SUCCESS, so it is also false when
        // metadata_active is off or no server is configured.
        boolean isSuccess = false;
        boolean active = config.is("metadata_active");
        if (active)
        {
            Log.d(TAG, "sendMetadata request (size=" + mdData.size() + ")");

            StringBuilder address = new StringBuilder();
            String srv_url = config.get("metadata_server");
            if (!TextUtils.isEmpty(srv_url))
            {
                if (!NetworkUtils.containsProtocol(srv_url))
                {
                    if (config.hasLoginProtocol())
                    {
                        srv_url = config.getLoginProtocol() + "://" + srv_url;
                    }
                    else
                    {
                        srv_url = "http://" + srv_url;
                    }
                }
                address.append(srv_url);
                if (!srv_url.endsWith("/"))
                {
                    address.append("/");
                }
            }
            else
            {
                // active is reused as a flag for whether a server was found. It goes false until
                // the mds_server fallback proves non-empty, otherwise the "not active" branch
                // runs.
                active = false;
                String s = config.get("mds_server");
                if (!s.isEmpty())
                {
                    if (!NetworkUtils.containsProtocol(s))
                    {
                        if (config.hasLoginProtocol())
                        {
                            s = config.getLoginProtocol() + "://" + s;
                        }
                        else
                        {
                            s = "http://" + s;
                        }
                    }
                    address.append(s);
                    if (!s.endsWith("/"))
                    {
                        address.append("/");
                    }
                    // Only the fallback server gets the extra "put/" path segment.
                    address.append("put/");
                    active = true;
                }
            }

            if (active)
            {
                // An empty userId adds no path segment. If encoding fails the segment is dropped
                // and the request is still sent.
                if (!TextUtils.isEmpty(userId))
                {
                    try
                    {
                        address.append(MonitorUtils.urlEncode(userId));
                        address.append("/");
                    }
                    catch (UnsupportedEncodingException e1)
                    {
                        Log.e(TAG, "Error while encoding param 'user_id'", e1);
                    }
                }

                // For example, ON_DEMAND with cId 42 appends "vods-42.xml". Media types not listed
                // here, including null, append no file name, so the URL ends with the slash.
                if (mediaType == Monitor.MediaType.ON_DEMAND)
                {
                    address.append("vods-");
                    address.append(cId);
                    address.append(".xml");
                }
                else if (mediaType == Monitor.MediaType.LINEAR_CHANNEL || mediaType == Monitor.MediaType.BROADCAST_CHANNEL)
                {
                    address.append("channels-");
                    address.append(cId);
                    address.append(".xml");
                }

                String xmlParam = "";
                try
                {
                    // If conversion throws, the body posted is the empty string.
                    xmlParam = XmlHelper.hashtableToXmlString(config, mdData, mediaType, identifiedType);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error in sendEvent method. hashtableToXmlString error", e);
                }

                int commDelay = config.getInt("delay_communication");

                NetworkUtils.Response response = NetworkUtils.doPostRequest(
                        address.toString(),
                        commDelay,
                        xmlParam,
                        "application/xml;charset=UTF-8");

                switch (response.code)
                {
                    case NetworkUtils.RESPONSE_SUCCESS:
                    {
                        // A null map means nothing is recorded for this monitorId, yet the send
                        // still counts as a success.
                        Map<Long, Boolean> metadataSentForCid = MonitorAgent.getInstance().getSentMetadataMap(monitorId);
                        if(metadataSentForCid != null)
                        {
                            // remember this cid
                            metadataSentForCid.put(cId, true);
                        }

                        // Log send
                        MonitorLog.communications(context, config, "SendMetadata successful", new String[] {xmlParam});
                        isSuccess = true;
                        break;
                    }
                    // Neither an internal error nor any other status code is retried, and both
                    // leave isSuccess false.
                    case NetworkUtils.RESPONSE_INTERNAL_ERROR:
                    {
                        Log.d(TAG, "send metadata to server error");
                        break;
                    }
                    default:
                    {
                        Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
                    }
                }
            }
            else
            {
                Log.d(TAG, "Metadata Server not active");
            }
        }

        return isSuccess;
    }
}
