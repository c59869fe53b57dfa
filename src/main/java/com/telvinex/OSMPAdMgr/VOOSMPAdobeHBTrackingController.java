/*
 * Reports playback and ad state to the Heartbeat video tracking library and passes app pause and
 * resume to the mobile Config class, which is looked up by reflection. Setup reads two URLs from a
 * Parcel and applies a configuration map that fills fields, metadata maps and the context. It then
 * builds the video player, analytics and heartbeat plugins and the Heartbeat that holds them. The
 * public getters build info objects from inherited position and ad queries inside a
 * lockAdsMgr/unlockAdsMgr pair. The track methods send events to the built plugins, so setup must
 * run before any of them.
 */
package com.telvinex.OSMPAdMgr;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.va.Heartbeat;
import com.adobe.primetime.va.HeartbeatConfig;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPlugin;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPluginConfig;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPlugin;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginConfig;
import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.ChapterInfo;
import com.adobe.primetime.va.plugins.videoplayer.QoSInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPlugin;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginConfig;
import com.telvinex.OSMPUtils.voLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VOOSMPAdobeHBTrackingController extends VOOSMPTrackingAdaptorBase {

	private static final String TAG = "@@@VOOSMPAdobeHBTrackingController";
	private static final String TAG1 = "HBTEST";
	private static final String mAdobeMobileConfigClassName = "com.adobe.mobile.Config";
	/**
	 * Set only once Class.forName succeeds in setContext; while it is null, pauseAction and
	 * resumeAction skip the reflective calls.
	 */
	private Class mAdobeMobileConfigClass = null;

	private Heartbeat _heartbeat = null;
	private VideoPlayerPlugin _playerPlugin = null;
	private AdobeAnalyticsPlugin _aaPlugin = null;
	private AdobeHeartbeatPlugin _ahPlugin = null;

	private VideoInfo _videoInfo = null;
	private AdBreakInfo _adBreakInfo = null;
	private AdInfo _adInfo = null;
	private ChapterInfo _chapterInfo = null;
	private QoSInfo _qosInfo = null;
	/**
	 * Stored by setContext even when the later reflection fails, so the null checks in pauseAction
	 * and resumeAction pass after any non-null context.
	 */
	private Object _playerContext = null;

	/**
	 * Read from the Parcel during setup; they serve as fallbacks for the video id when no
	 * configured videoID exists.
	 */
	private String _streamUrl = null;
	private String _adCallUrl = null;

	//define config
	private String _playerName = null;
	private String _videoId = null;
	private String _videoName = null;
	/**
	 * These defaults stay in effect unless a matching key in the configuration map replaces them.
	 */
	private String _trackingServer = "heartbeats.omtrdc.net";
	private String _publisher = "samplepublisher";
	private String _channel = "Sample Channel";
	private String _ovp = "Native Android Player";
	private String _sdk = "1.5.1.0";
	/**
	 * Taken whole from the tracking params and passed to the analytics plugin when video load, ad
	 * start and chapter start are tracked.
	 */
	HashMap <String,String> _videoMetadata;
	HashMap <String,String> _adMetadata;
	HashMap <String,String> _chapterMetadata;

	/**
	 * Keys are matched exactly and case-sensitively; keys not listed here are ignored.
	 */
	private static final String CONFIGSTR = "configuration";
	private static final String PLAYERNAMESTR = "playerName";
	private static final String VIDEOIDSTR = "videoID";
	private static final String VIDEONAMESTR = "videoName";
	private static final String CHANNELSTR = "channel";
	private static final String TRACKINGSERVERSTR = "trackingServer";
	private static final String PUBLISHERSTR = "publisher";
	private static final String OVPSTR = "ovp";
	private static final String SDKSTR = "sdk";
	private static final String ADMETASTR = "adMetaData";
	private static final String VIDEOMETASTR = "videoMetaData";
	private static final String CHAPTERMETASTR = "chapterMetaData";
	private static final String CONTEXT = "context";

	private String getCurrStreamType(){
		if(isLive()){
			return "live";
		}
		else{
			return "vod";
		}
	}

	/**
	 * Returns the one cached VideoInfo; only streamType and playhead are refreshed on each call.
	 */
	public VideoInfo getVideoInfo() {
		try {
			voLog.i(GetHBTrackTag(),"start getVideoInfo");
			// The unlock sits in finally, so it runs even when a getter below throws.
			lockAdsMgr();
			initVideoInfo();

			_videoInfo.streamType = getCurrStreamType();

			// Converts milliseconds to seconds, e.g. 65000 gives 65.0.
			_videoInfo.playhead = (double)getCurrContentPos()/1000;

			voLog.i(GetHBTrackTag(), "getVideoInfo: streamType = " + _videoInfo.streamType + " playerName = " + _videoInfo.playerName + " getPlayingTime = " + getCurrAdOrContentPos() + " playhead = " + _videoInfo.playhead + " id = " + _videoInfo.id);

			return _videoInfo;
		}
		finally {
			unlockAdsMgr();
			voLog.i(GetHBTrackTag(),"end getVideoInfo");
		}
	}

	/**
	 * Builds a new AdBreakInfo on each call, so results from earlier calls are not changed later.
	 */
	public AdBreakInfo getAdBreakInfo() {
		try {
			voLog.i(GetHBTrackTag(),"start getAdBreakInfo");

			lockAdsMgr();
			_adBreakInfo = new AdBreakInfo();
			_adBreakInfo.playerName = _playerName;
			// During content the index is shifted up, so index 2 gives position 3, while inside an
			// ad it is used as is.
			_adBreakInfo.position = getCurrAdBreakIdx();

			boolean isAd_Break = currPeriodIsAd();

			if(isAd_Break)
			{
				_adBreakInfo.name = getCurrAdTitle();
			}
			else
				_adBreakInfo.position++;	//content position is starting from 1

			voLog.i(GetHBTrackTag(), "getAdBreakInfo: position = " + _adBreakInfo.position + " _adBreakInfo.name = " + ((isAd_Break)? _adBreakInfo.name: "N/A (Content)"));

			return _adBreakInfo;
		}
		finally {
			unlockAdsMgr();
			voLog.i(GetHBTrackTag(),"end getAdBreakInfo");
		}
	}


	/**
	 * Returns null whenever the current period is not an ad; no AdInfo is built then.
	 */
	public AdInfo getAdInfo() {

		try

		{

			voLog.i(GetHBTrackTag(),"start getAdInfo");

			lockAdsMgr();

			if ( currPeriodIsAd()) {
				_adInfo = new AdInfo();

				_adInfo.id = getCurrAdID();
				// An empty id or title is reported as the literal "N/A" instead of an empty
				// string.
				if ( _adInfo.id.isEmpty())
					_adInfo.id = "N/A";

				_adInfo.length = (double)getCurrAdDuration()/1000;

				_adInfo.position = getCurrAdPosInPod();

				_adInfo.name = getCurrAdTitle();
				if(_adInfo.name.isEmpty())
					_adInfo.name = "N/A";

				voLog.i(GetHBTrackTag(), "getAdInfo: length = " + _adInfo.length + " position = " + _adInfo.position + " period title = " + _adInfo.name);

				return _adInfo;
			}
			else
			{
				return null;
			}
		}
		finally {
			unlockAdsMgr();
			voLog.i(GetHBTrackTag(),"end getAdInfo");
		}

	}

	/**
	 * Returns null during an ad; during content it describes the current content part, with times
	 * converted from milliseconds to seconds.
	 */
	public ChapterInfo getChapterInfo() {
		try {
			voLog.i(GetHBTrackTag(),"start getChapterInfo");

			lockAdsMgr();
			//if it is an ad, then skip it
			if(currPeriodIsAd())
				return null;

			_chapterInfo = new ChapterInfo();
			_chapterInfo.length = (double)getCurrContentPeriodDuration()/1000;
			_chapterInfo.position = getCurrPartNumber();
			_chapterInfo.startTime = (double)getCurrContentPeriodStartPos()/1000;

			voLog.i(GetHBTrackTag(), "getChapterInfo: length = " + _chapterInfo.length + " position = " + _chapterInfo.position + " startTime = " + _chapterInfo.startTime);

			return _chapterInfo;
		}
		finally {
			unlockAdsMgr();
			voLog.i(GetHBTrackTag(),"end getChapterInfo");
		}
	}

	/**
	 * No QoS data is supplied; this always returns null.
	 */
	public QoSInfo getQosInfo() {
		voLog.i(GetHBTrackTag(),"getQosInfo");
		return null;
	}

	/**
	 * Copies known string values into the config fields; when a key repeats across calls, the last
	 * value set wins.
	 */
	private void setConfiguration(HashMap<String,String> configMetadata) {

		if(configMetadata == null)
			return;
		Iterator it = configMetadata.entrySet().iterator();
		String key_Str;
		String data_Str;

		while (it != null && it.hasNext()) {
			HashMap.Entry pairs = ((HashMap.Entry) it.next());
			Object data_Obj = pairs.getValue();
			Object key_Obj = pairs.getKey();

			// Entries with a null key or value are skipped, so they cannot clear a field or a
			// default.
			if(key_Obj == null || data_Obj == null)
				continue;

			try {
				key_Str = key_Obj.toString();
				data_Str = data_Obj.toString();

				// parse the key and set data to member variable
				if (key_Str.compareTo(PLAYERNAMESTR) == 0) {
					_playerName = data_Str;
				} else if (key_Str.compareTo(VIDEOIDSTR) == 0) {
					_videoId = data_Str;
				} else if (key_Str.compareTo(VIDEONAMESTR) == 0) {
					_videoName = data_Str;
				} else if (key_Str.compareTo(TRACKINGSERVERSTR) == 0) {
					_trackingServer = data_Str;
				} else if (key_Str.compareTo(PUBLISHERSTR) == 0) {
					_publisher = data_Str;
				} else if (key_Str.compareTo(CHANNELSTR) == 0) {
					_channel = data_Str;
				} else if (key_Str.compareTo(OVPSTR) == 0) {
					_ovp = data_Str;
				} else if (key_Str.compareTo(SDKSTR) == 0) {
					_sdk = data_Str;
				}
			}
			catch(ClassCastException e)
			{
				voLog.i(GetTagString(), "Type of key or value is not correct");
			}
		}
	}

	/**
	 * Only the exact strings "onPause" and "onResume" succeed; null, empty or other names return
	 * VO_OSMP_AD_ERR_UNKNOWN without any other effect.
	 */
	@Override
	public VOOSMPAdType.VO_OSMP_AD_RETURN_CODE execSDKAction(String actionName){

		if(actionName == null || actionName.isEmpty()){
			voLog.e(TAG, "Action is null or empty");
			return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNKNOWN;
		}
		else if(actionName.compareTo("onPause") == 0){
			pauseAction();
		}
		else if(actionName.compareTo("onResume") == 0){
			resumeAction();
		}
		else
		{
			voLog.e(TAG, "Unknown action '" + actionName + "'");
			return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNKNOWN;
		}

		return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
	}

	/**
	 * Does nothing until setContext has stored a context and found the Config class; each
	 * reflection failure is logged, not thrown.
	 */
	private void resumeAction(){
		if(_playerContext == null){
			voLog.e(TAG, "Player context is not set");
			return;
		}
		if(mAdobeMobileConfigClass != null)
		{
			try {
				// collectLifecycleData is looked up with an Activity parameter, so the stored
				// context must be an Activity or invoke throws IllegalArgumentException, which is
				// logged below.
				Method m = mAdobeMobileConfigClass.getMethod("collectLifecycleData", Activity.class);
				m.invoke(null, _playerContext);
			}

			catch (NoSuchMethodException e){
				voLog.e(TAG, "Cannot get Method " + "collectLifecycleData");
			}
			catch (InvocationTargetException e) {
				voLog.e(TAG, "Invoke " + "collectLifecycleData" + " fails");
			} catch (IllegalAccessException e) {
				voLog.e(TAG, "Access " + "collectLifecycleData" + " fails");
			} catch (IllegalArgumentException e) {
				voLog.e(TAG, "Invalid context for " + "collectLifecycleData");
			}
		}
	}

	/**
	 * Needs a stored context even though the reflective call passes no argument.
	 */
	private void pauseAction(){
		if(_playerContext == null){
			voLog.e(TAG, "Player context is not set");
			return;
		}
		if(mAdobeMobileConfigClass != null)
		{
			try {
				Method m = mAdobeMobileConfigClass.getMethod("pauseCollectingLifecycleData");
				m.invoke(null);
			}

			catch (NoSuchMethodException e){
				voLog.e(TAG, "Cannot get Method " + "pauseCollectingLifecycleData");
			}
			catch (InvocationTargetException e) {
				voLog.e(TAG, "Invoke " + "pauseCollectingLifecycleData" + " fails");
			} catch (IllegalAccessException e) {
				voLog.e(TAG, "Access " + "pauseCollectingLifecycleData" + " fails");
			}
		}
	}

	/**
	 * Stores the context first, then loads the Config class and calls its static
	 * setContext(Context); a failure at any step is only logged.
	 */
	private void setContext(Object context){
		if(context == null) {
			voLog.e(TAG, "Player context is null");
			return;
		}

		_playerContext = context;

		try {
			// The Class is kept even when getMethod or invoke fails afterwards, so pause and
			// resume still try their own methods.
			mAdobeMobileConfigClass = Class.forName(mAdobeMobileConfigClassName);
			Method m = mAdobeMobileConfigClass.getMethod("setContext", Context.class);
			m.invoke(null, _playerContext);
		}
		catch (ClassNotFoundException e)
		{
			voLog.e(TAG, "Could not find class " + mAdobeMobileConfigClassName);
		}
		catch (NoSuchMethodException e){
			voLog.e(TAG, "Cannot get Method " + "setContext");
		}
		catch (InvocationTargetException e) {
			voLog.e(TAG, "Invoke " + "setContext" + " fails");
		} catch (IllegalAccessException e) {
			voLog.e(TAG, "Access " + "setContext" + " fails");
		}
	}

	/**
	 * Sends the "context" entry to setContext before any cast, because its value is not a map;
	 * every other value is treated as a string map.
	 */
	private void setConfigurationMetaData(HashMap<String, Object> configMetaData) {

		if(configMetaData == null)
			return;

		Iterator it = configMetaData.entrySet().iterator();
		String key_Str;
		while (it != null && it.hasNext()) {
			HashMap.Entry pairs = ((HashMap.Entry) it.next());
			Object data_Obj = pairs.getValue();
			key_Str = (String) pairs.getKey();

			if(key_Str == null || data_Obj == null)
				continue;

			if(key_Str.compareTo(CONTEXT) == 0){
				setContext(data_Obj);
				continue;
			}

			try{
				voLog.i(GetTagString(),"setConfigurationMetaData key: " + key_Str);

				// An unchecked generic cast: it throws ClassCastException, caught below, only when
				// the value is not a HashMap, and the contents are not checked.
				HashMap<String, String> data = (HashMap<String, String>) data_Obj;

				if (key_Str.compareTo(CONFIGSTR) == 0) {
					setConfiguration(data);
				} else if (key_Str.compareTo(VIDEOMETASTR) == 0) {
					_videoMetadata = data;
				} else if (key_Str.compareTo(ADMETASTR) == 0) {
					_adMetadata = data;
				} else if (key_Str.compareTo(CHAPTERMETASTR) == 0) {
					_chapterMetadata = data;
				}
			}
			catch(ClassCastException e)
			{
				voLog.i(GetTagString(), "Type of key or value is not correct");
			}
		}
	}

	/**
	 * Called once for each plugin config and for the Heartbeat config, so the state is logged four
	 * times during setup.
	 */
	private boolean isDebug(){
		boolean isDebugOpen = voLog.enablePrintLog();
		String stat = "off";

		if(isDebugOpen)
			stat = "on";
		voLog.i(GetTagString(), "Heartbeats debug is " + stat);
		return isDebugOpen;
	}

	/**
	 * Picks the first non-null source in this order: configured videoID, stream URL, then ad call
	 * URL; if all are null the id is left unset.
	 */
	private void setVideoId(){
		if(_videoId != null){
			_videoInfo.id = _videoId;
			voLog.i(GetTagString(), "Configuration video id is taken: " + _videoId);
		}
		else if(_streamUrl != null){
			_videoInfo.id = _streamUrl;
			voLog.i(GetTagString(), "Content url is taken: " + _streamUrl);
		}
		else if(_adCallUrl != null) {
			_videoInfo.id = _adCallUrl;
			voLog.i(GetTagString(), "Ad url is taken: " + _adCallUrl);
		}
		else{
			voLog.i(GetTagString(), "Video Id is not available");
		}
	}

	private void setVideoName(){
		_videoInfo.name = _videoName;
	}

	/**
	 * Builds the VideoInfo only on the first call, so id, name, player name and length are fixed
	 * from then on.
	 */
	private void initVideoInfo(){
		voLog.i(GetTagString(), "start initVideoInfo");

		if(_videoInfo == null)
		{
			_videoInfo = new VideoInfo();
			setVideoId();
			setVideoName();
			_videoInfo.playerName = _playerName;
			_videoInfo.length =(double)getContentDuration()/1000;
			// Placeholder values; getVideoInfo overwrites streamType and playhead right after this
			// method returns.
			_videoInfo.streamType = "live";
			_videoInfo.playhead = 0.0;
		}

		voLog.i(GetTagString(), "end initVideoInfo");
	}

	/**
	 * Uses the inherited getParams() map as the configuration source.
	 */
	private void setAdobeHBTrackingData(android.os.Parcel p) {
		setAdobeHBTrackingDataWithHashMap(p, getParams());
	}

	private void setAdobeHBTrackingDataWithHashMap(android.os.Parcel p, HashMap<String, Object> trackingParams) {
		voLog.i(GetHBTrackTag(),"start setAdobeHBTrackingData");
		// Rewinds the Parcel so the two reads start at the beginning no matter where an earlier
		// read stopped.
		p.setDataPosition(0);

		// Read order matters: the first string is the stream URL and the second the ad call URL.
		_streamUrl = p.readString();
		_adCallUrl = p.readString();

		// Configuration is applied before the plugins are built so the channel, tracking server,
		// publisher, ovp and sdk values below reflect it.
		setConfigurationMetaData(trackingParams);

		List Plugins = new ArrayList();

		// The player plugin's delegate is given this controller.
		_playerPlugin = new VideoPlayerPlugin(new VOOSMPVideoPlayerPluginDelegate(this));
		VideoPlayerPluginConfig playerPluginConfig = new VideoPlayerPluginConfig();
		playerPluginConfig.debugLogging = isDebug();
		_playerPlugin.configure(playerPluginConfig);
		Plugins.add(_playerPlugin);

		_aaPlugin = new AdobeAnalyticsPlugin(new VOOSMPAdobeAnalyticsPluginDelegate());
		AdobeAnalyticsPluginConfig aaPluginConfig = new AdobeAnalyticsPluginConfig();
		aaPluginConfig.channel = _channel;
		aaPluginConfig.debugLogging = isDebug();
		_aaPlugin.configure(aaPluginConfig);
		Plugins.add(_aaPlugin);

		_ahPlugin = new AdobeHeartbeatPlugin(new VOOSMPAdobeHeartbeatPluginDelegate());
		// Server and publisher come from the configuration or from the field defaults.
		AdobeHeartbeatPluginConfig ahPluginConfig = new AdobeHeartbeatPluginConfig(_trackingServer,_publisher);
		ahPluginConfig.ovp = _ovp;
		ahPluginConfig.sdk = _sdk;
		ahPluginConfig.debugLogging = isDebug();
		_ahPlugin.configure(ahPluginConfig);
		Plugins.add(_ahPlugin);

		// Created last, after all three plugins are configured and added to the list.
		_heartbeat = new Heartbeat(new VOOSMPHeartbeatDelegate(),Plugins);
		HeartbeatConfig HBConfig = new HeartbeatConfig();
		HBConfig.debugLogging = isDebug();
		_heartbeat.configure(HBConfig);

		voLog.i(GetHBTrackTag(),"end setAdobeHBTrackingData");
	}

	/**
	 * The track methods dereference plugins created during setup and throw NullPointerException if
	 * setup has not run.
	 */
	private void trackPlay(){
		voLog.i(GetHBTrackTag(),"start trackPlay");
		_playerPlugin.trackPlay();
		voLog.i(GetHBTrackTag(),"end trackPlay");
	}

	/**
	 * Chapter metadata is set before the chapter start event so that event carries it; the same
	 * order holds for ads and video load.
	 */
	private void trackChapterStart() {
		voLog.i(GetHBTrackTag(),"start trackChapterStart");
		_aaPlugin.setChapterMetadata(_chapterMetadata);
		_playerPlugin.trackChapterStart();
		voLog.i(GetHBTrackTag(),"end trackChapterStart");
	}

	private void trackAdStart(){
		voLog.i(GetHBTrackTag(),"start trackAdStart");
		_aaPlugin.setAdMetadata(_adMetadata);
		_playerPlugin.trackAdStart();
		voLog.i(GetHBTrackTag(),"end trackAdStart");
	}

	private void trackPause() {
		voLog.i(GetHBTrackTag(),"start trackPause");
		_playerPlugin.trackPause();
		voLog.i(GetHBTrackTag(),"end trackPause");
	}

	private void trackComplete() {
		voLog.i(GetHBTrackTag(),"start trackComplete");
		// A callback that does nothing, passed because trackComplete takes one.
		ICallback cb = new ICallback() {
			@Override
			public Object call(Object o) {
				return null;
			}};
		_playerPlugin.trackComplete(cb);
		voLog.i(GetHBTrackTag(),"end trackComplete");
	}

	private void trackAdComplete() {
		voLog.i(GetHBTrackTag(),"start trackAdComplete");
		_playerPlugin.trackAdComplete();
		voLog.i(GetHBTrackTag(),"end trackAdComplete");
	}
	private void trackChapterComplete() {
		voLog.i(GetHBTrackTag(),"start trackChapterComplete");
		_playerPlugin.trackChapterComplete();
		voLog.i(GetHBTrackTag(),"end trackChapterComplete");
	}

    private void trackSeekStart()
    {
		voLog.i(GetHBTrackTag(),"start trackSeekStart");
		_playerPlugin.trackSeekStart();
		voLog.i(GetHBTrackTag(),"end trackSeekStart");
    }

    private void trackSeekComplete()
    {
		voLog.i(GetHBTrackTag(),"start trackSeekComplete");
		_playerPlugin.trackSeekComplete();
		voLog.i(GetHBTrackTag(),"end trackSeekComplete");
    }

    private void trackBufferStart()
    {
		voLog.i(GetHBTrackTag(),"start trackBufferStart");
		_playerPlugin.trackBufferStart();
		voLog.i(GetHBTrackTag(),"end trackBufferStart");
    }

    private void trackBufferComplete()
    {
		voLog.i(GetHBTrackTag(),"start trackBufferComplete");
		_playerPlugin.trackBufferComplete();
		voLog.i(GetHBTrackTag(),"end trackBufferComplete");
    }

	/**
	 * Passes the stored video metadata map, or null if none was configured, to the analytics
	 * plugin before the load event.
	 */
	private void trackVideoLoad() {
		voLog.i(GetHBTrackTag(),"start trackVideoLoad()");
		_aaPlugin.setVideoMetadata(_videoMetadata);
		_playerPlugin.trackVideoLoad();
		voLog.i(GetHBTrackTag(),"end trackVideoLoad()");
	}

	private void trackVideoUnload() {
		voLog.i(GetHBTrackTag(),"start trackVideoUnload()");
		_playerPlugin.trackVideoUnload();
		voLog.i(GetHBTrackTag(),"end trackVideoUnload()");
    }

	/**
	 * The tag for general logs, while GetHBTrackTag gives the separate tag for heartbeat event
	 * logs.
	 */
	protected String GetTagString(){
		return TAG;
	}

	private String GetHBTrackTag(){
		return TAG1;
	}

}
