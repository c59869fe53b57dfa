/*
 * Connects the Google Interactive Media Ads SDK's stream ad insertion API to a native ads manager.
 * The public calls init, unInit, setAdUiContainer and callSendID3 pass work through
 * sendMessageToMainThread, and handleMessageOnMainThread runs the matching private step on the
 * main thread. initInt reads params such as context, isLive, apiKey and the stream keys, then
 * builds the SDK factory, display container, AdsLoader and a live or VOD StreamRequest. When the
 * stream loads, the SDK calls onAdsManagerLoaded, which keeps the StreamManager and registers this
 * object for ad events and errors. The SDK then drives the anonymous VideoStreamPlayer, while ad
 * events, errors and stream metadata go to native code as JSON strings; unInitInt releases
 * everything and clears mIsInitialized.
 */
package com.telvinex.OSMPAdMgr;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;
import com.telvinex.OSMPUtils.voLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three SDK listener interfaces; initInt registers it on the AdsLoader and
 * onAdsManagerLoaded registers it on the StreamManager, so the same instance receives loader,
 * event and error callbacks.
 */
public class VOOSMPIMADAITrackingAdaptor
	extends VOOSMPTrackingAdaptorBase
	implements 
		AdEvent.AdEventListener,
		AdErrorEvent.AdErrorListener,
		AdsLoader.AdsLoadedListener
{

	private static final String TAG = "@@@VOOSMPIMADAITrackingAdaptor";

	/**
	 * Set true only as the last step of initInt, after requestStream, and false in unInitInt;
	 * while false the player reports time not ready and volume 0.
	 */
	private boolean mIsInitialized = false;
	private Context mContext = null;
	/**
	 * Read from the "isLive" param in initInt with default false; buildStreamRequest uses it to
	 * choose between a live and a VOD request.
	 */
	private boolean mIsLive = false;

	/**
	 * Created in initInt before the player exists, filled and emptied by the SDK through
	 * addCallback and removeCallback, read by sendID3Int, and set to null by unInitInt.
	 */
	private List<VideoStreamPlayer.VideoStreamPlayerCallback> mPlayerCallbacks;

	// Container with references to video player and ad UI ViewGroup.
	private StreamDisplayContainer mDisplayContainer;

	// The SDK factory providing all the enabled features of the SDK.
	private ImaSdkFactory mSdkFactory;

	// The AdsLoader instance requests the stream from the SDK.
	private AdsLoader mAdsLoader;

	/**
	 * Read in buildStreamRequest and used for both live and VOD requests.
	 */
	private String mApiKey = null;
	private String mAssetKey = null;

	/**
	 * Only filled for VOD requests; live requests use mAssetKey instead.
	 */
	private String mContentSourceId = null;
	private String mVideoId = null;

	private ViewGroup mAdUiContainer = null;

	/**
	 * Null until onAdsManagerLoaded and again after unInitInt, which is why the cue point code
	 * checks it first.
	 */
	private StreamManager mStreamManager = null;

	/**
	 * Holds the first non-null cue point list seen; later CUEPOINTS_CHANGED lists are only logged
	 * while this is set, and unInitInt clears it.
	 */
	private List<CuePoint> mCuePointList = null;

	/**
	 * Grows by one per ad event so each event is stored under its own param name, e.g.
	 * "extraObj#0", then "extraObj#1".
	 */
	private long mExtraObjCnt = 0;

	/**
	 * Raised when the stream manager loads and after each live AD_BREAK_ENDED; the next live
	 * STARTED sends IMADAI_AD_BREAK_START and lowers it, so only the first ad of a break announces
	 * the break.
	 */
	private boolean mSendAdBreakStartEvent = false;

	////

    private final VOOSMPIMADAITrackingAdaptor mAdaptor;

	/**
	 * Field initializers run in order, so the ids come out as msgInit 1, msgUnInit 2,
	 * msgSetAdUiContainer 3 and msgSendID3 4; reordering these lines changes the values.
	 */
	int nextMsg = 0;
	private final int msgInit = ++nextMsg;
	private final int msgUnInit = ++nextMsg;
	private final int msgSetAdUiContainer = ++nextMsg;
	private final int msgSendID3 = ++nextMsg;

	////

	public VOOSMPIMADAITrackingAdaptor()
	{
		voLog.i(TAG, "Constructing VOOSMPIMADAITrackingAdaptor");
		mAdaptor = this;

		if (mAdaptor != this) {
			voLog.e(TAG, "mAdaptor != this");
		}

		// When the SDK classes are missing, the main-thread event handler is never set up.
		if (!isIMADAISDKAvailable()) {
			return;
		}
		initEventHandlerOnMainThread();
	}
	
	@Override
	public boolean isSDKAvailable() {
		return isIMADAISDKAvailable();
	}

	@Override
	public boolean initializeJavaSDK() {
		// Returns true at once because initInt runs later from the queue; a failure there, such as
		// a null context, is only logged.
		init();
		return true;
	}

	@Override
	public boolean unInitializeJavaSDK() {
		unInit();
		return true;
	}
	
	@Override
	public VOOSMPAdType.VO_OSMP_AD_RETURN_CODE execSDKAction(String s) {
		// s must be non-null, since equals is called on it; "setAdUiContainer" is the only
		// recognized action.
		if (s.equals("setAdUiContainer")) {
			setAdUiContainer();
			return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
		}
		else {
			voLog.e(TAG, "Unknown action '" + s + "'");
			return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNKNOWN ;
		}
	}
	
	public void init() {
		voLog.i(TAG, "msgInit");
		// Always queued, even on the main thread, so initInt runs after the current call returns.
		sendMessageToMainThread(msgInit, 0, 0, mAdaptor);
	}

	public void unInit() {
		// On the main thread the teardown happens before unInit returns; running unInitInt twice
		// does no harm because each release step is guarded by a null check.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			unInitInt();
			// Also queued, so that an init posted earlier cannot leave the adaptor initialized.
			sendMessageToMainThread(msgUnInit, 0, 0, mAdaptor);
		} else {
			voLog.i(TAG, "msgUnInit");
			sendMessageToMainThread(msgUnInit, 0, 0, mAdaptor);
		}
	}

	/**
	 * The text reaches the SDK later, when sendID3Int runs on the main thread.
	 */
	public void callSendID3(String id3) {
		voLog.i(TAG, "msgSendID3");
		sendMessageToMainThread(msgSendID3, 0, 0, id3);
	}
	
	public void setAdUiContainer() {
		voLog.i(TAG, "setAdUiContainer");
		sendMessageToMainThread(msgSetAdUiContainer, 0, 0, mAdaptor);
	}
	
	@Override
	public void handleMessageOnMainThread(Message msg) {
		// Dispatches on msg.what; a message id matching none of the four is ignored.
		if (msgInit == msg.what) {
			initInt();
		}
		else if (msgUnInit == msg.what) {
			unInitInt();
		}
		else if (msgSendID3 == msg.what) {
			Object obj = msg.obj;
			sendID3Int(obj);
		}
		else if (msgSetAdUiContainer == msg.what) {
			voLog.i(TAG, "msgSetAdUiContainer");
			setAdUiContainerInt();
		}
	}
	
	/**
	 * Returns voLog.enablePrintLog() and logs whether it is on or off.
	 */
	private boolean isDebug() {
		final boolean isDebug = voLog.enablePrintLog();
		final String str = isDebug ? "on" : "off";
		voLog.i(TAG, "debug is " + str);
		return isDebug;
	}

	/**
	 * Static so the constructor can call it before anything is set up; it passes the class names
	 * to areClassesAvailable under the label "IMADAI" and logs the result.
	 */
	private static boolean isIMADAISDKAvailable() {
		boolean ret = areClassesAvailable("IMADAI", Arrays.asList(
			"com.google.ads.interactivemedia.v3.api.AdError",
			"com.google.ads.interactivemedia.v3.api.AdErrorEvent",
			"com.google.ads.interactivemedia.v3.api.AdEvent",
			"com.google.ads.interactivemedia.v3.api.AdsLoader",
			"com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent",
			"com.google.ads.interactivemedia.v3.api.CuePoint",
			"com.google.ads.interactivemedia.v3.api.ImaSdkFactory",
			"com.google.ads.interactivemedia.v3.api.ImaSdkSettings",
			"com.google.ads.interactivemedia.v3.api.StreamDisplayContainer",
			"com.google.ads.interactivemedia.v3.api.StreamManager",
			"com.google.ads.interactivemedia.v3.api.StreamRequest",
			"com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate",
			"com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer"
		));
		final String str = "returning " + ret;
		voLog.i(TAG, str);
		return ret;
	}

	String getCuePointJSONStr(CuePoint cuePoint) {
		JSONObject o = getCuePointJSONObject(cuePoint);
		return o.toString();
	}

	/**
	 * The SDK times are multiplied by 1e3 to turn seconds into milliseconds, so a start of 12.5
	 * becomes 12500.0.
	 */
	JSONObject getCuePointJSONObject(CuePoint cuePoint) {
		final double start = cuePoint.getStartTime()*1e3;
		final double end = cuePoint.getEndTime()*1e3;
		final boolean isPlayed = cuePoint.isPlayed();

		JSONObject o = new JSONObject();
        JSONObjectPutDouble(o, "startTime", start);
        JSONObjectPutDouble(o, "endTime", end);
		JSONObjectPutBoolean(o, "isPlayed", isPlayed);

		return o;
	}

	/**
	 * Every SDK event starts with exactly the two keys eventSource and eventType; callers then add
	 * their own fields.
	 */
	private JSONObject newSDKEvent(String sdkId, String eventName) {
        JSONObject sdkEvent = new JSONObject();
        JSONObjectPutString(sdkEvent, "eventSource", sdkId);
        JSONObjectPutString(sdkEvent, "eventType", eventName);
        return sdkEvent;
    }

	/**
	 * Sends the serialized JSON together with the native context from getNativeContext.
	 */
	private void logAndSendSDKEvent(JSONObject obj) {
		final String str = obj.toString();
		voLog.i(TAG, "SDK Event: " + str);
		nativeSendSDKEventToAdsMgr(getNativeContext(), str);
	}

	/**
	 * Builds an "onAdError" event with the error type, the code name, the code number and the
	 * message.
	 */
	public void onAdError(AdErrorEvent adErrorEvent) {
		final AdError err = adErrorEvent.getError();
		final String str = "[IMADAI: got AdErrorEvent: " + err.toString() + "]";
		voLog.i(TAG, str);

		JSONObject obj = newSDKEvent("IMADAI", "onAdError");

		final String errTypeStr = String.valueOf(err.getErrorType());
		if (errTypeStr != null) {
        	JSONObjectPutString(obj, "adErrorType", errTypeStr);
		}
		JSONObjectPutString(obj, "adErrorCodeName", String.valueOf(err.getErrorCode().name()));
		JSONObjectPutInteger(obj, "adErrorCodeNumber", err.getErrorCodeNumber());
		JSONObjectPutString(obj, "adErrorMessage", err.getMessage());

		logAndSendSDKEvent(obj);
	}

	/**
	 * The AdEvent itself is not serialized; it is placed in the ad manager's param store under a
	 * unique name, and only that name goes to native code in extraObjParName. This forwarding
	 * happens for every event type, AD_PROGRESS included.
	 */
	public void onAdEvent(AdEvent adEvent) {
		final AdEvent.AdEventType eventType = adEvent.getType();

		JSONObject obj = newSDKEvent("IMADAI", "onAdEvent");

		final String extraObjName = "extraObj#" + mExtraObjCnt++;
		VOOSMPAdType.VO_OSMP_SDK_ID sdkId = VOOSMPAdType.VO_OSMP_SDK_ID.VO_OSMP_SDK_IMADAI;

		getAdMgr().setSDKParam(sdkId, extraObjName, adEvent);

		JSONObjectPutString(obj, "extraObjParName", extraObjName);

		logAndSendSDKEvent(obj);

		// setSDKParam/getSDKParam may create a strong reference to the extra
		// object we are passing, so let's release that reference now
		getAdMgr().setSDKParam(sdkId, extraObjName, null);

		// Progress events return here after forwarding, so they skip both the log line and the
		// switch.
		if (eventType == AdEvent.AdEventType.AD_PROGRESS) {
			// no need to print these
			return;
		}

		final String str = "Received IMA-DAI Ad event " + String.valueOf(adEvent.getType());
		voLog.i(TAG, str);

		// Only four event types trigger extra work; every other type has already been forwarded
		// above.
		switch (adEvent.getType()) {

			// The stream manager may not exist yet, and a null list falls through to the log line.
			case CUEPOINTS_CHANGED:
				if (mStreamManager != null) {
					voLog.i(TAG, "[IMADAI: calling mStreamManager.getCuePoints()]");
					List<CuePoint> cuePointList = mStreamManager.getCuePoints();
					if (cuePointList != null) {
						dumpCuePointList(cuePointList);
						if (mCuePointList == null) {
							mCuePointList = cuePointList;
						}
						break;
					} else {
						voLog.i(TAG, "[IMADAI: mStreamManager.getCuePoints() == null]");
					}
				}
				break;
			// On live streams this sends an empty break-end event and arms the flag, so the next
			// STARTED also sends a break start.
			case AD_BREAK_ENDED: {
					if (isLive()) {
						mSendAdBreakStartEvent = true;
						JSONObject jsonObj = new JSONObject();
						sendAdEvent("IMADAI_AD_BREAK_END", jsonObj);
					}
				break;
			}
			// Live ads send JSON start events, while VOD ads pass their details to
			// nativeSetAdDetails.
			case STARTED: {
					if (isLive()) {
						sendAdStartEvent(adEvent);
					} else {
						setAdDetails(adEvent);
					}
					break;
				}
			case COMPLETED: {
					if (isLive()) {
						JSONObject jsonObj = new JSONObject();
						sendAdEvent("IMADAI_AD_END", jsonObj);
					}
					break;
				}
			// Click-through is reported to the ad manager for live and VOD alike.
			case CLICKED: {
				getAdMgr().onAppNotify(VOOSMPAdType.VO_OSMP_APP_NOTIFICATION_ID.VO_OSMP_APP_NOTIFICATION_CLICK_THROUGH, null, null);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Sends up to two events: a break start when mSendAdBreakStartEvent is set, then the ad start.
	 * Fields are added only when the Ad or its pod info is present, so a null Ad yields empty JSON
	 * objects.
	 */
	private void sendAdStartEvent(AdEvent event) {
		Ad ad = event.getAd();
		AdPodInfo adPodInfo = null;
		if (ad != null) {
			adPodInfo = ad.getAdPodInfo();
		}

		if (mSendAdBreakStartEvent) {
			JSONObject jsonObj = new JSONObject();
			if (adPodInfo != null) {
				jsonObjectPut(jsonObj, "startTime", adPodInfo.getTimeOffset());
				jsonObjectPut(jsonObj, "podsCount", adPodInfo.getTotalAds());
			}
			sendAdEvent("IMADAI_AD_BREAK_START", jsonObj);
			mSendAdBreakStartEvent = false;
		}

		JSONObject jsonObj = new JSONObject();
		if (adPodInfo != null) {
			jsonObjectPut(jsonObj, "podsCount", adPodInfo.getTotalAds());
			jsonObjectPut(jsonObj, "adPosition", adPodInfo.getAdPosition());
		}
		if (ad != null) {
			jsonObjectPut(jsonObj, "duration", ad.getDuration());
			jsonObjectPut(jsonObj, "adID", ad.getAdId());
			jsonObjectPut(jsonObj, "adTitle", ad.getTitle());
			jsonObjectPut(jsonObj, "adSystem", ad.getAdSystem());
			jsonObjectPut(jsonObj, "creativeAdId", ad.getCreativeAdId());
		}
		sendAdEvent("IMADAI_AD_START", jsonObj);
	}

	/**
	 * The data object is sent as its toString() text with the native context.
	 */
	private void sendAdEvent(String event, JSONObject data) {
		final long nativeContext = getNativeContext();
		nativeSendAdEventToAdsMgr(nativeContext, event, data.toString());
	}

    private native void nativeSendAdEventToAdsMgr(long ctx, String event, String data);

	/**
	 * Unlike sendAdStartEvent, this reads the Ad and its pod info without null checks. The skip
	 * offset is 5000 when the ad is skippable and -1 otherwise.
	 */
	private void setAdDetails(AdEvent adEvent) {
		Ad ad = adEvent.getAd();
		AdPodInfo adPodInfo = ad.getAdPodInfo();
		String adId = ad.getAdId();
		String creativeId = ad.getCreativeId();
		final boolean skip = ad.isSkippable();
		final int skipOffset = skip ? 5000 : -1;
		String title = ad.getTitle();
		final int pos = adPodInfo.getAdPosition();
		final int index = adPodInfo.getPodIndex();

		long nc = getNativeContext();

		nativeSetAdDetails(nc, index, pos, skip, skipOffset, adId, creativeId, title);
	}

	private native void nativeSetAdDetails(long ctx, int index, int pos, boolean skip, int skipOffset, String adId, String creativeId, String title);

	/**
	 * Returns null when the param is unset or is not a Set; because generics are erased, the cast
	 * checks only for Set, not the element type.
	 */
	public Set<UiElement> getUiElementsFromParam() {
		if (!isParamSet("uiElements")) {
			return null;
		}
		try {
			Object ret = getParam("uiElements");
			return (Set<UiElement>) ret;
		} catch (ClassCastException e) {
			voLog.e(TAG, "Type of uiElements is not Set<UiElement>");
		}
		return null;
	}


	// Called once the stream requested through mAdsLoader has loaded.
	// Registers the listeners and initializes the stream manager.
	public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {

		final String str = "[IMADAI: AdsManagerLoadedEvent: " + adsManagerLoadedEvent.toString() + "]";
		voLog.i(TAG, str);

		mStreamManager = adsManagerLoadedEvent.getStreamManager();
		mStreamManager.addAdErrorListener(this);
		mStreamManager.addAdEventListener(this);

		// Rendering settings are created only when the uiElements param is present; otherwise the
		// stream manager is initialized with its defaults.
		Set<UiElement> uiElements = getUiElementsFromParam();

		if (uiElements != null) {
			AdsRenderingSettings adsRenderingSettings = mSdkFactory.createAdsRenderingSettings();
			adsRenderingSettings.setUiElements(uiElements);

			voLog.i(TAG, "[IMADAI: calling mStreamManager.init(settings)]");
			mStreamManager.init(adsRenderingSettings);
		} else {
			voLog.i(TAG, "[IMADAI: calling mStreamManager.init()]");
			mStreamManager.init();
		}

		// Arms the flag so the first live ad after loading sends a break start.
		mSendAdBreakStartEvent = true;
	}

	/**
	 * mSdkFactory and mContext must already be set by initInt; playerType and debugMode are
	 * applied only when their params are present.
	 */
	private void createAdsLoader() {
		voLog.i(TAG, "[IMADAI: calling new ImaSdkSettings()]");
		ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();
		String playerType = getStringParam("playerType");
		if (playerType != null) {
			voLog.i(TAG, "[IMADAI: calling settings.setPlayerType(" + playerType + ")]");
			settings.setPlayerType(playerType);
		}
		Boolean debugMode = getBooleanParamObj("debugMode");
		if (debugMode != null) {
			voLog.i(TAG, "[IMADAI: calling settings.setDebugMode(" + debugMode + ")]");
			settings.setDebugMode(debugMode);
		}
		voLog.i(TAG, "[IMADAI: calling mSdkFactory.createAdsLoader(" + mContext + ")]");
		mAdsLoader = mSdkFactory.createAdsLoader(mContext);
	}

	/**
	 * Attaches the player and the ad UI container to the display container before the request is
	 * built from it, and reads the key params at that moment; missing params are passed on as
	 * null.
	 */
	private StreamRequest buildStreamRequest() {
		VideoStreamPlayer player = createVideoStreamPlayer();

		voLog.i(TAG, "[IMADAI: calling mDisplayContainer.setVideoStreamPlayer(" + player + ")]");
		mDisplayContainer.setVideoStreamPlayer(player);

		setAdUiContainerInt();

		mApiKey = getStringParam("apiKey");

		StreamRequest request;

		if (mIsLive) {

			mAssetKey = getStringParam("assetKey");
			// Create a stream request for a live stream.
			// The request has three params: assetKey, apiKey, displayContainer
			voLog.i(TAG, "[IMADAI: calling createLiveStreamRequest(" + mAssetKey + ", <apiKey>, " + mDisplayContainer + "]");
			request = mSdkFactory.createLiveStreamRequest(mAssetKey, mApiKey, mDisplayContainer);

		} else {

			mContentSourceId = getStringParam("contentSourceId");
			mVideoId = getStringParam("videoId");
			// Create a stream request for VOD.
			// The request has four params: contentSourceId, videoId, apiKey,
			// displayContainer
			voLog.i(TAG, "[IMADAI: calling createVodStreamRequest(" + mContentSourceId + ", " + mVideoId + ", <apiKey>, " + mDisplayContainer + "]");
			request = mSdkFactory.createVodStreamRequest(mContentSourceId, mVideoId, mApiKey, mDisplayContainer);

		}

		return request;

	}

	/**
	 * Every method below is called by the SDK; they share state with this adaptor, not with one
	 * another.
	 */
	private VideoStreamPlayer createVideoStreamPlayer() {
		return new VideoStreamPlayer() {
			@Override
			public void loadUrl(String url, List<HashMap<String, String>> subtitles) {
				// subtitles must be non-null because toString() is called on it; a failed send is
				// only logged.
				final String str = "[IMADAI: Stream loaded, URL: " + url + ", subtitles: " + subtitles.toString() + " ]";
				voLog.i(TAG, str);
				if (!sendMetadataToAdsMgr(url, subtitles)) {
					final String str_err = "[IMADAI: failed to send stream data to app]";
					voLog.i(TAG, str_err);
				}
			}

			@Override
			public void addCallback(VideoStreamPlayerCallback callback) {
				voLog.i(TAG, "[IMADAI: adding stream player Callback]");
				mPlayerCallbacks.add(callback);
			}

			@Override
			public void removeCallback(VideoStreamPlayerCallback callback) {
				voLog.i(TAG, "[IMADAI: removing stream player Callback]");
				mPlayerCallbacks.remove(callback);
			}

			@Override
			public void onAdBreakStarted() {
				voLog.i(TAG, "[IMADAI: ad break started]");
			}

			@Override
			public void onAdBreakEnded() {
				voLog.i(TAG, "[IMADAI: ad break ended]");
			}

			@Override
			public void onAdPeriodStarted() {
				voLog.i(TAG, "[IMADAI: ad period started]");
			}

			@Override
			public void onAdPeriodEnded() {
				voLog.i(TAG, "[IMADAI: ad period ended]");
			}

			@Override
			public VideoProgressUpdate getContentProgress() {

				// getCurrPos returning -1 means not ready; otherwise, for example, pos 5000 and
				// duration 60000 give VideoProgressUpdate(5000, 60000).
				if (!mIsInitialized) {
					voLog.i(TAG, "[IMADAI: not initialized, return VIDEO_TIME_NOT_READY (this: " + this + "]");
					return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
				}

				long pos = getCurrPos();
				long durMs = getMainStreamDuration();

				if (pos == -1) {
					voLog.i(TAG, "[IMADAI: pos is -1, return VIDEO_TIME_NOT_READY]");
					return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
				}

				voLog.i(TAG, "[IMADAI: return VideoProgressUpdate(" + pos + ", " + durMs + ")]");
				return new VideoProgressUpdate(pos, durMs);
			}

			@Override
			public int getVolume() {
				// Reports a fixed volume of 100 once initialized and 0 before.
				if (!mIsInitialized) {
					return 0;
				}
				return 100;
			}

			@Override
			public void seek(long seekMs) {
				// Seeking is not handled here.
				if (!mIsInitialized) {
					return;
				}
			}

		};
	}

	/**
	 * A null context stops the setup here with mIsInitialized still false. Listeners go on the
	 * loader before requestStream, so the loaded callback cannot be missed.
	 */
	void initInt() {
		mContext = getContextParam("context");
		if (mContext == null) {
			final String str = "context is null";
			voLog.e(TAG, str);
			return;
		}

		mIsLive = getBooleanParam("isLive", false);

		voLog.i(TAG, "[IMADAI: calling ImaSdkFactory.getInstance()]");

		mSdkFactory = ImaSdkFactory.getInstance();

		mPlayerCallbacks = new ArrayList<VideoStreamPlayer.VideoStreamPlayerCallback>();

		voLog.i(TAG, "[IMADAI: calling mSdkFactory.createStreamDisplayContainer()]");

		mDisplayContainer = mSdkFactory.createStreamDisplayContainer();

		// Create an AdsLoader.
		createAdsLoader();

		voLog.i(TAG, "[IMADAI: calling mAdsLoader.addAdErrorListener()]");
		mAdsLoader.addAdErrorListener(this);
		voLog.i(TAG, "[IMADAI: calling mAdsLoader.addAdsLoadedListener()]");
		mAdsLoader.addAdsLoadedListener(this);

		StreamRequest request = buildStreamRequest();

		voLog.i(TAG, "[IMADAI: calling mAdsLoader.requestStream()]");
		mAdsLoader.requestStream(request);

		mIsInitialized = true;
	}

	/**
	 * Releases the loader, the stream manager and the player link on the display container,
	 * setting each to null so a repeat call skips it.
	 */
	void unInitInt() {
		if (mAdsLoader != null) {
			voLog.i(TAG, "[IMADAI: calling mAdsLoader.contentComplete()]");
			mAdsLoader.contentComplete();
			mAdsLoader = null;
		}
		if (mStreamManager != null) {
			voLog.i(TAG, "[IMADAI: calling mStreamManager.destroy()]");
			mStreamManager.destroy();
			mStreamManager = null;
		}
		if (mDisplayContainer != null) {
			voLog.i(TAG, "[IMADAI: calling mDisplayContainer.setVideoStreamPlayer(null)]");
			mDisplayContainer.setVideoStreamPlayer(null);
			mDisplayContainer = null;
		}
		// The remaining references and the flag are reset, so getContentProgress reports not ready
		// again.
		mPlayerCallbacks = null;
		mSdkFactory = null;
		mCuePointList = null;
		mIsInitialized = false;
	}

	native private void nativeSendSDKEventToAdsMgr(long nativeContext, String data);

	/**
	 * Each entry is copied as a string; an entry that throws is logged and left out.
	 */
	private JSONObject hashStrStrToJson(HashMap<String, String> map) {
		JSONObject obj = new JSONObject();
		for (String key : map.keySet()) {
			String value = map.get(key);
			try {
				obj.put(key, value);
			} catch (JSONException e) {
				voLog.w(TAG, "failed to set key " + key + " = " + value + " : " + e.getMessage());
			}
		}
		return obj;
	}

	/**
	 * Generic wrapper around put; on JSONException the key is left out and the error is logged.
	 */
	private <T> void jsonObjectPut(JSONObject jsonObj, String name, T value) {
		try {
			jsonObj.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
			voLog.e(TAG, "JSONException while putting value to JSONObject");
		}
	}

	/**
	 * Returns false, and sends nothing, when there is no stream manager or no cue point list. The
	 * list is fetched here if no CUEPOINTS_CHANGED event has stored one yet.
	 */
	private boolean sendMetadataToAdsMgr(String urlStr, List<HashMap<String, String>> subtitles) {

		if (mStreamManager == null) {
			voLog.w(TAG, "mStreamManager is null");
			return false;
		}

		if (mCuePointList == null) {
			mCuePointList = mStreamManager.getCuePoints();
		}
		if (mCuePointList == null) {
			voLog.w(TAG, "mStreamManager.getCuePoints() == null");
			return false;
		}

		JSONObject sdkEvent = newSDKEvent("IMADAI", "streamLoaded");
		if (urlStr != null) {
			voLog.i(TAG, "contentURL: " + urlStr);
			JSONObjectPutString(sdkEvent, "contentURL", urlStr);
		}

		JSONArray jsonSubtitles = new JSONArray();
		// subtitles must be non-null; each map becomes one JSON object in the array.
		for (HashMap<String, String> subtitle : subtitles) {
			jsonSubtitles.put(hashStrStrToJson(subtitle));
		}
		JSONObjectPutJSONArray(sdkEvent, "subtitles", jsonSubtitles);

		dumpCuePointList(mCuePointList);
		JSONArray jsonCuePointList = new JSONArray();
		for (CuePoint cuePoint : mCuePointList) {
			JSONObject o = getCuePointJSONObject(cuePoint);
			jsonCuePointList.put(o);
		}
		JSONObjectPutJSONArray(sdkEvent, "cuePoints", jsonCuePointList);

		if (sdkEvent.length() <= 2) {
			voLog.w(TAG, "No metadata was received.");
		}

		logAndSendSDKEvent(sdkEvent);

		return true;
	}

	/**
	 * Can run before initInt, in which case it only stores the view; buildStreamRequest calls it
	 * again once mDisplayContainer exists.
	 */
	private void setAdUiContainerInt() {
		Object obj = getParam("adUiContainer", null);
		if (obj == null) {
			voLog.w(TAG, "adUiContainer is null");
			return;
		}
		try {
			mAdUiContainer = (ViewGroup)obj;
			if (mDisplayContainer != null) {
				voLog.i(TAG, "[IMADAI: calling mDisplayContainer.setAdContainer(" + mAdUiContainer + ")]");
				mDisplayContainer.setAdContainer(mAdUiContainer);
			}
		} catch (ClassCastException e) {
			voLog.e(TAG, "adUiContainer is not a ViewGroup: " + obj);
		}
	}

	/**
	 * Passes the text to every registered player callback; it is dropped when the list is null,
	 * which happens before initInt and after unInitInt.
	 */
	private void sendID3Int(Object obj) {
		if (!(obj instanceof String)) {
			voLog.e(TAG, "obj is not a String");
			return;
		}

		try {
			if (mPlayerCallbacks != null) {
				String userText = (String)obj;
				if (mPlayerCallbacks.isEmpty()) {
					voLog.w(TAG, "There is no player callback to receive ID3: " + userText);
				}
				for (VideoStreamPlayer.VideoStreamPlayerCallback player : mPlayerCallbacks) {
					voLog.i(TAG, "[IMADAI: calling onUserTextReceived(" + userText + ") on player callback " + player);
					player.onUserTextReceived(userText);
				}
			}
		} catch (ClassCastException e) {
			voLog.e(TAG, "obj is not a String");
		}

	}

	private void dumpCuePoint(CuePoint cuePoint) {
		if (cuePoint == null) {
			voLog.w(TAG, "CuePoint: <null>");
			return;
		}
		final String str = "CuePoint: start: " + cuePoint.getStartTime() + ", end: " + cuePoint.getEndTime() + ", played: " + cuePoint.isPlayed();
		voLog.i(TAG, str);
	}

	/**
	 * Logs each cue point's start, end and played flag; a null list or null entry is logged
	 * instead of being dereferenced.
	 */
	private void dumpCuePointList(List<CuePoint> cuePoints) {

		if (cuePoints == null) {
			final String s = "Got null cuePointList";
			voLog.e(TAG, s);
			return;
		}

		voLog.i(TAG, "CuePointList:");

		for (CuePoint cuePoint : cuePoints) {
			dumpCuePoint(cuePoint);
		}
	}

}
