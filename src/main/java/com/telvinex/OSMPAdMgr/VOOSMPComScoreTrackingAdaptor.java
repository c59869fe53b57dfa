package com.telvinex.OSMPAdMgr;

import android.os.Parcel;

import com.comscore.streaming.StreamingAnalytics;
import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_AD_RETURN_CODE;
import com.telvinex.OSMPUtils.voLog;

import java.util.HashMap;

/**
 * Bridges named SDK actions and tracking parameters onto one ComScore StreamingAnalytics object;
 * every call* method assumes initializeJavaSDK() succeeded first, since most dereference
 * streamingAnalytics without a null check.
 */
public class VOOSMPComScoreTrackingAdaptor extends VOOSMPTrackingAdaptorBase {
    private static final String TAG = "@@@VOOSMPComScoreTrackingAdaptor";
    /**
     * Static, so all adaptor instances share one ComScore object; initializing a second adaptor
     * replaces the first one's object and uninitializing either clears it for both.
     */
    private static StreamingAnalytics streamingAnalytics;
	private boolean mIsAd = false;                                       // save flag so an 'asset' object is created for the correct type of session (content or ad)

    /**
     * Constructor. Verifies that ComScore SDK is available
     */
    public VOOSMPComScoreTrackingAdaptor() {
        if (!isComScoreAvailable()) {// check if ComScore libary is available
            // nothing is done here when the SDK is unavailable
        }
    }

    @Override
    public boolean isSDKAvailable() {
        return isComScoreAvailable();
    }

    @Override
    public boolean initializeJavaSDK() {
        // A non-null value here means a previous initialize was not matched by
        // unInitializeJavaSDK(); the old object is simply replaced.
        if (streamingAnalytics != null) {              // shouldn't happen, but we'd still like to know
            voLog.w(TAG, "streamingAnalytics is not null!");
        }
        voLog.i(TAG, "calling new StreamingAnalytics()");
        streamingAnalytics = new StreamingAnalytics();                              // create the ComScore streamingAnalytics

        if (streamingAnalytics == null) {              // shouldn't happen, but we'd still like to know
            voLog.e(TAG, "Failed to create StreamingAnalytics object");
            return false;
        }

        // Put the newly-created streamingAnalytics in the param map.
        setParam("streamingAnalytics", streamingAnalytics);

        // Apply streamingAnalyticsLabels, if they are set
        HashMap<String, String> hashStrStrParam;
        hashStrStrParam = getHashStrStrParam("streamingAnalyticsLabels");
        if (null != hashStrStrParam) {
            voLog.i(TAG, "calling StreamingAnalytics.setLabels() with:");
            dumpLabels("[StreamingAnalytics.setLabels]", hashStrStrParam);
            streamingAnalytics.setLabels(hashStrStrParam);
        } //endif hashStr, so streamingAnalytics.setLabels() overridden

        return true;
    }

    @Override
    public boolean unInitializeJavaSDK() {
        // Clean up any resources allocated in initializeJavaSDK().
        // Note that these are merely Java VM resources (local Java variables which can be
        // reclaimed by the Java garbage collector), and it is ok to just reset the object to null.
        streamingAnalytics = null;
        return true;
    }

    @Override
    public VO_OSMP_AD_RETURN_CODE execSDKAction(String action) {
        // Explicit cases come before the default so these "notify..." actions, which need an extra
        // integer or string argument, are not routed to the generic actionNotify().
        switch (action) {
            case "notifyChangeBitrate":
	            actionNotifyInteger(action);
				break;
            case "notifyChangeVolume":
	            actionNotifyInteger(action);
				break;
            case "notifyChangePlaybackRate":
	            actionNotifyInteger(action);
				break;
            case "notifyChangeWindowState":
	            actionNotifyString(action);
				break;
            case "notifyChangeAudioTrack":
	            actionNotifyString(action);
				break;
            case "notifyChangeVideoTrack":
	            actionNotifyString(action);
				break;
            case "notifyChangeSubtitleTrack":
	            actionNotifyString(action);
				break;
            case "notifyChangeCDN":
	            actionNotifyString(action);
				break;
            case "notifyCustomEvent":
	            callNotifyCustomEvent();
				break;
            case "streamingAnalyticsSetLabels":
	            callStreamingAnalyticsSetLabels();
				break;
            case "playbackSessionSetLabels":
	            callPlaybackSessionSetLabels();
				break;
            case "assetSetLabels":
	            callAssetSetLabels();
				break;
            default:
	            // any other "notify..." action goes to the generic notify handler
	            if (action.startsWith("notify")) {
		            return (actionNotify(action));
	            } // endif it is "notify..."
				// It's not a valid ComScore action name. Return an error.
	            voLog.e(TAG, "Unknown action '"+action+"'");
	            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNKNOWN;
        }
        // Returned even when a sub-handler only logged an error, so callers of these cases cannot
        // detect a missing parameter.
        return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
    }

    private boolean isDebug() {
        boolean debug = voLog.enablePrintLog();
        voLog.i(TAG, "debug is "+((debug) ? "on" : "off"));
        return debug;
    }

    /**
     * ComScore library is available only if the class com.comscore.Analytics can be loaded.
     * @return true if ComScore SDK is available, false if not
     */
    private static boolean isComScoreAvailable() {
        // Probes by class name so the adaptor can be built when the ComScore library is absent;
        // callers must check isSDKAvailable() before using other methods.
        boolean comScoreAvailable = isClassAvailable("comScore", "com.comscore.Analytics");
	    voLog.i(TAG,"returning "+comScoreAvailable);
	    return comScoreAvailable;
    }

    /**
     * Call StreamingAnalytics.createPlaybackSession(labelsHashMap).
     * The playbackSessionLabels can be derived from a tracking configuration hashMap and/or the
     * tracking parcel. The tracking configuration provides a set, and the parcel can override or
     * supplement this by adding keys and values.
     * @param parcel tracking parcel
     */
    @SuppressWarnings("unused")
    public void callCreatePlaybackSession(Parcel parcel) {
        voLog.i(TAG, "In callCreatePlaybackSession");
        // Reset to content so a later callAssetSetLabels() picks contentAssetLabels until
        // callSetAsset() says otherwise.
        mIsAd = false;	    // content session
        HashMap<String, String> labels =
                getLabelsFromParamAndParcel("playbackSessionLabels", parcel, false);
	    if (labels == null) {
		    voLog.i(TAG, "Calling StreamingAnalytics.createPlaybackSession(null)");
	    } else {
		    voLog.i(TAG, "Calling StreamingAnalytics.createPlaybackSession(playbackSessionLabels) with:");
		    dumpLabels("[StreamingAnalytics.createPlaybackSession]", labels);
	    }
	    // Receives null when neither the config nor the parcel supplied labels, since the lookup
	    // is made with its last argument false.
	    streamingAnalytics.createPlaybackSession(labels);
    }

    /**
     * Call StreamingAnalytics.getPlaybackSession().setAsset() or getPlaybackSession().setAsset(true).
     * Use the allAssetLabels and contentAssetLabels or adAssetLabels to construct the assetLabels HashMap.
     * @param isAd Source Ad or Program
     * @param parcel tracking parcel
     * @param doEndAndRestart true to call getPlaybackSession().setAsset(true), false to call getPlaybackSession().setAsset()
     */
    @SuppressWarnings("unused")
    public void callSetAsset(boolean isAd, Parcel parcel, boolean doEndAndRestart) {
        // Stored before the call so callAssetSetLabels() later rebuilds labels for the same asset
        // type.
        mIsAd = isAd;                   // remember content or ad for later asset label updates
	    voLog.i(TAG, "In callSetAsset");
	    // construct the params for the specific type of asset (content or ad)
        HashMap<String, String> assetLabels =
                getLabelsFromParamsAndParcel("allAssetLabels",
                        isAd ? "adAssetLabels" : "contentAssetLabels", parcel, true);
	    if (doEndAndRestart) {              // do the setAsset(true) version?
	        voLog.i(TAG, "Calling StreamingAnalytics.setAsset(assetLabels, true)");
		    dumpLabels("[StreamingAnalytics.setAsset]", assetLabels);
		    // The true flag asks the SDK to end and restart around the asset change rather than
		    // just replacing it.
		    streamingAnalytics.getPlaybackSession().setAsset(assetLabels, true);
	    } else {
		    voLog.i(TAG, "Calling StreamingAnalytics.setAsset(assetLabels)");
		    dumpLabels("[StreamingAnalytics.setAsset]", assetLabels);
	        streamingAnalytics.getPlaybackSession().setAsset(assetLabels);
		} //endif doEndAndRestart
    }

    /**
     * Call StreamingAnalytics.notify(position, eventLabels).
     * @param notifyType Play, Pause, SeekStart, BufferStart, etc. (see ComScore SDK docs)
     * @param parcel tracking parcel
     * @param startupTime position passed to the notify call
     */
    @SuppressWarnings("unused")
    public void callNotify(String notifyType, Parcel parcel, long startupTime) {
	    voLog.i(TAG, "In callNotify");
	    // read the eventLabels and then edit the data from the parcel
        HashMap<String, String> labels =
                getLabelsFromParamAndParcel("eventLabels", parcel, true);

	    // find and call the StreamingAnalytics.notify... for this type
        callSDKNotify(notifyType, (labels.isEmpty()) ? null : labels, startupTime);
    }

	/**
     * Calls notify*() for the specified notifyType, on the streamingAnalytics object.
     * The notifyType (Play, Pause, etc.) selects which of the StreamingAnalytics.notify... to call.
     * @param notifyType "Play", "Pause", etc. (see StreamingAnalytics doc)
     * @param eventLabels may be null
     * @param startupTime position passed to the notify call
     * @return OK or ERR_UNKNOWN if do not understand the notifyType string
     */
	public VO_OSMP_AD_RETURN_CODE callSDKNotify(String notifyType, HashMap<String, String> eventLabels, long startupTime) {
        // The log and dump run before the type is validated, so an unsupported type is still
        // logged as if called.
        voLog.i(TAG, "Calling StreamingAnalytics.notify"+notifyType+"(" + startupTime + ", eventLabels) with:");
        dumpLabels("[StreamingAnalytics.notify"+notifyType+"]", eventLabels);
        switch(notifyType) {
            case "Play":
                streamingAnalytics.notifyPlay(startupTime, eventLabels);
                break;
            case "Pause":
                streamingAnalytics.notifyPause(startupTime, eventLabels);
                break;
            case "SeekStart":
                streamingAnalytics.notifySeekStart(startupTime, eventLabels);
                break;
            case "BufferStart":
                streamingAnalytics.notifyBufferStart(startupTime, eventLabels);
                break;
            case "BufferStop":
                streamingAnalytics.notifyBufferStop(startupTime, eventLabels);
                break;
            case "End":
                streamingAnalytics.notifyEnd(startupTime, eventLabels);
                break;
            case "Load":
                streamingAnalytics.notifyLoad(startupTime, eventLabels);
                break;
            case "Engage":
                streamingAnalytics.notifyEngage(startupTime, eventLabels);
                break;
            case "SkipAd":
                streamingAnalytics.notifySkipAd(startupTime, eventLabels);
                break;
            case "Error":
				streamingAnalytics.notifyError(startupTime, eventLabels);
				break;
            case "CallToAction":
                streamingAnalytics.notifyCallToAction(startupTime, eventLabels);
                break;
            case "TransferPlayback":
                streamingAnalytics.notifyTransferPlayback(startupTime, eventLabels);
                break;
            case "DRMFail":
                streamingAnalytics.notifyDRMFail(startupTime, eventLabels);
                break;
            case "DRMApprove":
                streamingAnalytics.notifyDRMApprove(startupTime, eventLabels);
                break;
            case "DRMDeny":
                streamingAnalytics.notifyDRMDeny(startupTime, eventLabels);
                break;
            case "CustomEvent":
                streamingAnalytics.notifyCustomEvent(startupTime, eventLabels);
                break;
            default:
                // unknown notify type
                voLog.e(TAG, "notify"+notifyType+" is not supported");
                return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNKNOWN;
        }
		return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
	} //end callSDKNotify()

    /**
     * Generic function to call notify*() given a ComScore notify action (e.g., "notifyPlay")
     * Call streamingAnalytics.notify[notifyType](startupTime, eventLabels).
     * @param action "notifyPlay", "notifyPause", etc. (see StreamingAnalytics doc)
     * @return OK or ERR_UNKNOWN if do not understand the notifyType string
     */
    public VO_OSMP_AD_RETURN_CODE actionNotify(String action) {
	    voLog.i(TAG, "In actionNotify, action="+action);

        // assume parameter eventPosition as a Long or Integer; if it isn't, then use default of -1
	    Long lParam = getLongOrIntegerParam("eventPosition");
		// -1 marks "position unknown" when eventPosition is absent or not a Long/Integer.
		long startupTime = (lParam != null) ? lParam : -1;

        HashMap<String, String> labels = getLabelsFromParamAndParcel("eventLabels", null, true);
        HashMap<String, String> eventLabels = (labels.isEmpty()) ? null : labels;

        // Strips the 6-character "notify" prefix; e.g. "notifyPause" becomes "Pause".
        return callSDKNotify(action.substring(6), eventLabels, startupTime);
    }

    /**
     * Generic function to call notify*() that takes an integer value.
     * Call notify[notifyType](integer, startupTime, eventLabels). Parameters are accepted
     * for the integer, startup time, and event labels map.
     * @param action for the native call - e.g., "notifyChangeBitrate", "notifyChangeVolume"
     */

    public void actionNotifyInteger(String action) {
	    voLog.i(TAG, "In actionNotifyInteger, action="+action);

        // get the desired integer - e.g., the new bitrate or volume
	    Integer iParam = getIntegerParam("eventInteger");
	    // Without a numeric eventInteger nothing is sent; execSDKAction() still reports success.
	    if (null == iParam) {                       // was the param set to a number?
	        voLog.w(TAG, "eventInteger is not set to a number");
		    return;
	    }
	    int intParam = (int)iParam;

        // assume parameter eventPosition as a Long or Integer; if it isn't, then use default of -1
	    Long lParam = getLongOrIntegerParam("eventPosition");
		long startupTime = (lParam != null) ? lParam : -1;

        HashMap<String, String> labels = getLabelsFromParamAndParcel("eventLabels", null, true);
        HashMap<String, String> eventLabels = (labels.isEmpty()) ? null : labels;

		// print what is about to be called
	    voLog.i(TAG, "Calling StreamingAnalytics."+action+"(" + intParam + ", " + startupTime + ", eventLabels) with:");
	    dumpLabels("[StreamingAnalytics."+action+"]", eventLabels);

		// call the notify___() that corresponds to action
        switch (action) {
            case "notifyChangeBitrate":
                streamingAnalytics.notifyChangeBitrate(intParam, startupTime, eventLabels);
                break;
            case "notifyChangeVolume":
	            // Volume outside 0..100 is dropped rather than clamped; e.g. 150 is logged and not
	            // reported.
	            if ((intParam < 0) || (intParam > 100)) {       // is the volume outside the expected range?
		            voLog.e(TAG, "new volume value ("+intParam+") is outside the range 0..100");
	            } else {
		            streamingAnalytics.notifyChangeVolume(intParam, startupTime, eventLabels);
	            }
                break;
            case "notifyChangePlaybackRate":
                streamingAnalytics.notifyChangePlaybackRate(intParam, startupTime, eventLabels);
                break;
            default:
                // unknown notify type
                voLog.e(TAG, "action "+action+" is not supported");
        }
    } //end actionNotifyInteger()

    /**
     * Generic function to call notify*() that takes a string value.
     * Call notify[notifyType](newState, startupTime, eventLabels). Parameters are accepted
     * for the new state (String), startup time, and event labels map.
     * @param action for the native call - e.g., "notifyChangeWindowState", "notifyChangeAudioTrack"
     */

    public void actionNotifyString(String action) {
	    voLog.i(TAG, "In actionNotifyString, action="+action);
        // get the desired string - e.g., the new window state or track
	    String sParam = getStringParam("eventString");
	    if (null == sParam) {                       // was the param set to a string?
	        voLog.e(TAG, "eventString is not set");
		    return;
	    }

        // assume parameter eventPosition as a Long or Integer; if it isn't, then use default -1
	    Long lParam = getLongOrIntegerParam("eventPosition");
		long startupTime = (lParam != null) ? lParam : -1;

        // Unlike the other notify handlers this asks for a possibly null result, so the null check
        // on the next line is needed.
        HashMap<String, String> labels = getLabelsFromParamAndParcel("eventLabels", null, false);
        HashMap<String, String> eventLabels = ((labels != null) && labels.isEmpty()) ? null : labels;

		// print what will be launched
	    voLog.i(TAG, "Calling StreamingAnalytics."+action+"(" + sParam + ", " + startupTime + ", eventLabels) with:");
        dumpLabels("[StreamingAnalytics."+action+"]", eventLabels);

		// Call the notify___() that corresponds to action
        switch (action) {
            case "notifyChangeWindowState":
		        // Unrecognized states only warn; the value is still forwarded to ComScore
		        // unchanged.
		        switch (sParam) {       // window state should be full, norm, min, or max
			        case "full":
			        case "norm":
			        case "min":
			        case "max":
				        break;
					default:
						voLog.w(TAG, "New window state ("+sParam+"must be full, norm, min or max");
				}
                streamingAnalytics.notifyChangeWindowState(sParam, startupTime, eventLabels);
                break;
            case "notifyChangeAudioTrack":
                streamingAnalytics.notifyChangeAudioTrack(sParam, startupTime, eventLabels);
                break;
            case "notifyChangeVideoTrack":
                streamingAnalytics.notifyChangeVideoTrack(sParam, startupTime, eventLabels);
                break;
            case "notifyChangeSubtitleTrack":
                streamingAnalytics.notifyChangeSubtitleTrack(sParam, startupTime, eventLabels);
                break;
            case "notifyChangeCDN":
                streamingAnalytics.notifyChangeCDN(sParam, startupTime, eventLabels);
                break;
            default:
                // unknown notify type
                voLog.e(TAG, "action "+action+" is not supported");
        }
    } //end actionNotifyString()

    /**
     * Calls StreamingAnalytics.notifyCustomEvent(). The application decides what value to put
     * as the ns_st_ev tracking parameter; values reserved for other notify types are rejected.
     * Notes:
     *   - If the eventLabels parameter does not have ns_st_ev set, log a message.
     *   - For ns_st_ev that correspond to a certain type of notify.., such as play, pause, end, etc.,
     *     use the corresponding callNotify() function instead of this custom function.
     */
    @SuppressWarnings("unused")
    public void callNotifyCustomEvent() {
        HashMap<String, String> eventLabels =
                getHashStrStrParam("eventLabels");
        if (eventLabels == null) {
            voLog.e(TAG, "Tracking configuration parameter eventLabels"+
                    "is not set or null! Must set at least ns_st_ev.");
            return;
        }
        String ns_st_ev = eventLabels.get("ns_st_ev");
        if (ns_st_ev == null) {
            voLog.e(TAG, "Label ns_st_ev must be set in parameter eventLabels");
            return;
        }
	    // These values belong to dedicated notify calls; a custom event reusing one is refused so
	    // it cannot be miscounted as that event type.
	    switch (ns_st_ev) {
            case "play":
            case "pause":
            case "start":
            case "end":
            case "keep-alive":
            case "hb":
            case "buffer":
            case "load":
            case "error":
            case "cta":
            case "trans":
            case "drmfa":
            case "drmap":
            case "drmde":
            case "audio":
            case "video":
            case "window":
            case "subs":
            case "cdn":
            case "bitrt":
            case "playrt":
            case "volume":
            case "custom":
		        voLog.e(TAG, "Cannot set ns_st_ev to "+ns_st_ev);
			    return;
			default:
		} // endswitch ns_st_ev
        // read the event position; -1 if it is not set
	    Long lParam = getLongOrIntegerParam("eventPosition");
	    long startupTime = (lParam != null) ? lParam : -1;
        // eventLabels is passed as read, including ns_st_ev, and never converted to null since it
        // was shown non-empty above.
        callSDKNotify("CustomEvent", eventLabels, startupTime);
    }

    public void callStreamingAnalyticsSetLabels() {
        // Silently does nothing before initialization or after unInitializeJavaSDK(); a null label
        // map is still passed through when initialized.
        if (streamingAnalytics == null) return;        // not initialized, return
        HashMap<String, String> params;
        params = getHashStrStrParam("streamingAnalyticsLabels");
        voLog.i(TAG, "calling StreamingAnalytics.setLabels() with:");
        dumpLabels("[StreamingAnalytics.setLabels]", params);
        streamingAnalytics.setLabels(params);
    }

    /**
     * If either streamingAnalytics or playbackSession are null (e.g., called too early in
     * initialization, or after uninitialize()), just return. Otherwise, set the specified labels on
     * the playback session.
     */
    @SuppressWarnings("unused")
    public void callPlaybackSessionSetLabels() {
        // Each getPlaybackSession() call is repeated below; the checks assume it returns the same
        // session each time.
        if (streamingAnalytics == null ||
                streamingAnalytics.getPlaybackSession() == null) {
            return;        // not initialized, return
        }

        HashMap<String, String> params;
        params = getHashStrStrParam("playbackSessionLabels");
        voLog.i(TAG, "calling StreamingAnalytics.getPlaybackSession().setLabels() with:");
        dumpLabels("[StreamingAnalytics.getPlaybackSession().setLabels]", params);
        streamingAnalytics.getPlaybackSession().setLabels(params);
     }

    /**
     * If either streamingAnalytics or playbackSession or Asset are null (e.g., called too early in
     * initialization, or after uninitialize() was just called, or no Asset has been created yet),
     * then just return.  mIsAd determines content or ad asset is set.
     */
    @SuppressWarnings("unused")
    public void callAssetSetLabels() {
        if (streamingAnalytics == null ||
                streamingAnalytics.getPlaybackSession() == null ||
	            streamingAnalytics.getPlaybackSession().getAsset() == null)
		{
            return;        // nothing to set labels on yet, return
        }

        // mIsAd picks the same asset-type labels as the last callSetAsset(), or content after
        // callCreatePlaybackSession().
        HashMap<String, String> assetLabels =
                getLabelsFromParamsAndParcel("allAssetLabels",
                        mIsAd ? "adAssetLabels" : "contentAssetLabels", null, true);
        voLog.i(TAG, "calling StreamingAnalytics.getPlaybackSession().getAsset().setLabels() with:");
        dumpLabels("[StreamingAnalytics.getPlaybackSession().getAsset().setLabels]", assetLabels);
	    streamingAnalytics.getPlaybackSession().getAsset().setLabels(assetLabels);
    }

} // end VOOSMPComScoreTrackingAdaptor
