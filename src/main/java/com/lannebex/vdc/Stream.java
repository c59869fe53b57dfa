/*
 * Holds the monitoring state for one media stream and routes the agent's calls to five helper
 * modules: playback, data load, metadata, error handling and heartbeat. Each helper is built with
 * a back-reference to this stream. Most methods only delegate to a helper. The methods that act
 * here validate input, convert values with MonitorUtils.toUnsignedInteger and push events built by
 * EventsFactory onto the shared EventQueue singleton. Those events carry the register array from
 * getRegisters, which is derived from the playback module's session flag, media type and content
 * id. heartbeatUpdate drives periodic reporting and flushes accumulated rate averages into events,
 * while setAgentDefaultValues resets the modules, the stream function and the offset.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

/**
 * Each instance is identified by streamHandle, which freeStream hands back to the MonitorAgent
 * singleton.
 */
final class Stream {
    private static final String TAG = Stream.class.getSimpleName();

    /**
     * Cleared to null by setAgentDefaultValues; nothing else in this class reads or writes it.
     */
    protected Monitor.StreamFunction streamFunction;
    protected Configuration configuration;
    /**
     * Fixed at construction. The values -1 and 0 make heartbeatUpdate run the heartbeat for all
     * streams. Any other value is written as the fourth register of events while an assetised
     * session is active; with no session that slot is -1.
     */
    final protected int streamHandle;
    private Context context;
    /**
     * Passed as the trailing argument of each generic-attribute event; within this class only
     * setAgentDefaultValues writes it, setting it back to 0.
     */
    long offset = 0;
    private String deviceId;

    protected Profile profile;
    protected StreamPlayback playback;
    protected StreamDataLoad dataLoad;
    protected StreamMetadata metadata;
    protected StreamErrorHandler errorHandler;
    protected Heartbeat heartbeat;

    /**
     * Boxed flag that the constructor sets to false, so it is not null once construction finishes.
     */
    protected Boolean downloading;

    public Stream(Context context, int streamHandle, Monitor.StreamFunction streamFunction,
                  Configuration configuration, Profile profile) {
        this.context = context;
        this.streamHandle = streamHandle;
        downloading = false;

        this.streamFunction = streamFunction;
        this.configuration = configuration;
        this.profile = profile;

        // The helpers are built after the fields above are assigned, so any helper constructor
        // that reads them through this back-reference sees set values.
        playback = new StreamPlayback(context, this);
        dataLoad = new  StreamDataLoad(context, this);
        metadata = new StreamMetadata(context, this );
        errorHandler = new StreamErrorHandler(context, this);
        heartbeat = new Heartbeat(context, this);
    }

    /**
     * Returns false, sending nothing, only when a specific handle has no active assetised session.
     * Handles -1 and 0 call the heartbeat with callAll true, other handles with false, and both
     * paths return true.
     */
    boolean heartbeatUpdate() {
        // handles -1 and 0 run the heartbeat for all streams
        if(streamHandle != -1 && streamHandle != 0) {
            // A specific handle reaches the heartbeat only after contentReadyToPlay has set the
            // assetised session active on the playback module.
            if(!playback.isAssetisedSessionActive()){
                return false;
            } else {
                callHeartbeat(false);
            }
        } else {
            callHeartbeat(true);
        }

        return true;
    }

    /**
     * Runs the Heartbeat module first. Then, only while playback is marked playing, it queues up
     * to three events: an error count, the bitrate averages and the frame-rate averages.
     */
    private void callHeartbeat(boolean callAll) {

        heartbeat.heartbeatUpdate(context, callAll);

        if(playback.playing) {
            // The error event needs a nonzero total and a known media type. Its code depends on
            // the type: 402 for PVR, 256 for ON_DEMAND and NETWORK_PVR, and 165 for
            // LINEAR_CHANNEL, BROADCAST_CHANNEL and any other type.
            if(errorHandler.totalErrorCount > 0 && null !=playback.mediaType) {
                switch (playback.mediaType) {
                    case PVR:
                        EventQueue.getInstance().add(EventsFactory.create(context, configuration, 402,
                                System.currentTimeMillis(), new long[]{errorHandler.totalErrorCount}, getRegisters()));
                        break;
                    case ON_DEMAND:
                        EventQueue.getInstance().add(EventsFactory.create(context, configuration, 256,
                                System.currentTimeMillis(), new long[]{errorHandler.totalErrorCount}, getRegisters()));
                        break;
                    case NETWORK_PVR:
                        EventQueue.getInstance().add(EventsFactory.create(context, configuration, 256,
                                System.currentTimeMillis(), new long[]{errorHandler.totalErrorCount}, getRegisters()));
                        break;
                    case LINEAR_CHANNEL:
                        EventQueue.getInstance().add(EventsFactory.create(context, configuration, 165,
                                System.currentTimeMillis(), new long[]{errorHandler.totalErrorCount}, getRegisters()));
                        break;
                    case BROADCAST_CHANNEL:
                        EventQueue.getInstance().add(EventsFactory.create(context, configuration, 165,
                                System.currentTimeMillis(), new long[]{errorHandler.totalErrorCount}, getRegisters()));
                        break;
                    default:
                        EventQueue.getInstance().add(EventsFactory.create(context, configuration, 165,
                                System.currentTimeMillis(), new long[]{errorHandler.totalErrorCount}, getRegisters()));
                        break;
                }
            }
            // All four bitrate accumulators are passed to Rate.isEmpty together, and the event is
            // skipped when it reports empty. Bitrates use getAverageTimesThou, while the frame
            // rates below use getAverage.
            if( !Rate.isEmpty(playback.indicatedAudioBitAverageRate,
                    playback.observedAudioBitAverageRate,
                    playback.indicatedVideoBitAverageRate,
                    playback.observedVideoBitAverageRate ) ) {
                long indicatedAudioBitAverageRate = playback.indicatedAudioBitAverageRate.getAverageTimesThou();
                long observedAudioBitAverageRate = playback.observedAudioBitAverageRate.getAverageTimesThou();
                long indicatedVideoBitAverageRate = playback.indicatedVideoBitAverageRate.getAverageTimesThou();
                long observedVideoBitAverageRate = playback.observedVideoBitAverageRate.getAverageTimesThou();

                // The averages were copied into locals above before the accumulators are cleared,
                // so the event carries this window's values and the next heartbeat starts from
                // fresh accumulators.
                playback.indicatedAudioBitAverageRate.clear();
                playback.observedAudioBitAverageRate.clear();
                playback.indicatedVideoBitAverageRate.clear();
                playback.observedVideoBitAverageRate.clear();

                EventQueue.getInstance().add(EventsFactory.create(context, configuration, 326,
                        System.currentTimeMillis(), new long[]{indicatedAudioBitAverageRate, observedAudioBitAverageRate,
                                indicatedVideoBitAverageRate, observedVideoBitAverageRate}, getRegisters()));
            }

            if( !Rate.isEmpty(playback.indicatedFrameAverageRate, playback.observedFrameAverageRate) ) {
                long indicatedFrameAverageRate = playback.indicatedFrameAverageRate.getAverage();
                long observedFrameAverageRate = playback.observedFrameAverageRate.getAverage();

                playback.indicatedFrameAverageRate.clear();
                playback.observedFrameAverageRate.clear();

                // Data order here is observed frame rate first, then indicated. The bitrate event
                // above puts indicated before observed in each audio and video pair.
                EventQueue.getInstance().add(EventsFactory.create(context, configuration, 327,
                        System.currentTimeMillis(), new long[]{observedFrameAverageRate, indicatedFrameAverageRate},
                        getRegisters()));
            }
        }
    }

    /**
     * Fills the content id and delivery type from the URL and method the playback module currently
     * holds.
     */
    @Deprecated
    Monitor.Status dataLoadStarting(long segmentId) {
        return dataLoad.dataLoadStarting(playback.mediaUrl, playback.method, segmentId);
    }

    @Deprecated
    Monitor.Status dataLoadStarting(String contentId, Monitor.DeliveryType type, long segmentId) {
        return dataLoad.dataLoadStarting(contentId, type, segmentId);
    }

    /**
     * Current form of the data-load start. Every data call below forwards to StreamDataLoad, which
     * alone decides the returned status.
     */
    Monitor.Status dataLoadStarting(Monitor.IdentifiedType idType, String contentId, Monitor.MediaType type, String deliveryType, Map<Monitor.GenericAttributeKey, String> tags, long segmentId) {
        return dataLoad.dataLoadStarting(idType, contentId, type, deliveryType, tags, segmentId);
    }

    @Deprecated
    public Monitor.Status dataUnderrun(Monitor.DeliveryType type, long segmentId) {
        return dataLoad.dataUnderrun(type, segmentId);
    }

    Monitor.Status dataLoadComplete(long segmentId) {
        return dataLoad.dataLoadComplete(segmentId);
    }

    @Deprecated
    Monitor.Status dataComplete(Monitor.DeliveryType type) {
        return dataLoad.dataComplete(type);
    }

    @Deprecated
    public Monitor.Status dataOverrun(Monitor.DeliveryType type, long segmentId) {
        return dataLoad.dataOverrun(type, segmentId);
    }

    Monitor.Status dataLoadServer(String cdnId, String httpStatus, long segmentId) {
        return dataLoad.dataLoadServer(cdnId, httpStatus, segmentId);
    }

    Monitor.Status dataLoadError(Monitor.LoadErrorType type, long segmentId, long instanceId) {
        return dataLoad.dataLoadError(type, segmentId, instanceId);
    }

    @Deprecated
    public Monitor.Status dataError(int error) {
        return dataLoad.dataError(error);
    }

    /**
     * Maps onto the full form, filling the extra arguments with zeros and with the stream type and
     * observed value the playback module already holds.
     */
    @Deprecated
    Monitor.Status playbackProgress(long timeMs, long deviation, long stallDoration) {
        return playback.playbackProgress(timeMs, deviation, stallDoration, 0, 0, 0, 0,
                playback.streamType, 0, playback.observed, 0);
    }

    Monitor.Status playbackProgress(long timeMs, long deviation, long stallDoration,
                                    long observedAudioBitRate, long indicatedAudioBitRate,
                                    long observedVideoBitRate, long indicatedVideoBitRate,
                                    Monitor.StreamType streamType, long videoFrameRate,
                                    long observedFrameRate, long indicatedFrameRate) {
        return playback.playbackProgress(timeMs, deviation, stallDoration, observedAudioBitRate, indicatedAudioBitRate,
                observedVideoBitRate, indicatedVideoBitRate, streamType, videoFrameRate, observedFrameRate,
                indicatedFrameRate);
    }

    /**
     * The playback calls from here on add no checks of their own; StreamPlayback handles them and
     * its status is returned unchanged.
     */
    Monitor.Status playbackRequest(long sessionId, Monitor.IdentifiedType idType, String contentId,
                                   Monitor.DeliveryType deliveryMethod, Monitor.MediaType type, Monitor.StreamType streamType,
                                   Monitor.StartCause reason, String recordingId, String assetId,
                                   Map<Monitor.GenericAttributeKey, String> tags, Map<String, String> metaData,
                                   long segmentId ) {
        return playback.playbackRequest(sessionId, idType, contentId, deliveryMethod, type,
                streamType, reason, recordingId, assetId, tags, metaData, segmentId);
    }

    public Monitor.Status playbackStartRequested(long timeStamp) {
        return playback.playbackStartRequested(timeStamp);
    }

    public Monitor.Status playbackConsumptionMethodChange(long timeStamp, String consumptionMethod, long type_ver) {
        return playback.playbackConsumptionMethodChange(timeStamp, consumptionMethod, type_ver);
    }

    Monitor.Status playbackStartedAudio(long timeStamp, long encoding, String SBR, long id) {
        return playback.playbackStartedAudio(timeStamp, encoding, SBR, id);
    }

    Monitor.Status playbackStartedVideo(long timeStamp, long tunneling, int width, int height, long id) {
        return playback.playbackStartedVideo(timeStamp, tunneling, width, height, id);
    }

    @Deprecated
    Monitor.Status playbackStarted(long timeStamp, long sessionInitTime, Monitor.StartCause reason,
                                   int screenWidth, int screenHeight, String cpuVersion) {
        return playback.playbackStarted(timeStamp, sessionInitTime, reason, screenWidth, screenHeight,
                cpuVersion);
    }

    Monitor.Status playbackMetadataChange(long timeMs, Map<String, String> metaData) {
        return playback.playbackMetadataChange(timeMs, metaData);
    }

    Monitor.Status playbackStopRequested(long timeMs) {
        return playback.playbackStopRequested(timeMs);
    }

    Monitor.Status playbackStopped(long timeStamp, long timeMs, Monitor.EndCause cause, long id) {
        return playback.playbackStopped(timeStamp, timeMs, cause, id);
    }

    Monitor.Status playbackErrorReport(int code, Monitor.StreamType streamType,
                                       Monitor.PlaybackErrorType side, int errorType,
                                       long id) {
        return playback.playbackErrorReport(code, streamType, side, errorType, id);
    }

    Monitor.Status playbackAccelerated(long timeMs, long level, float speed, long id) {
        return playback.playbackAccelerated(timeMs, level, speed, id);
    }

    Monitor.Status playbackPaused(long timeMs, long realTimeMs, long id) {
        return playback.playbackPaused(timeMs, realTimeMs, id);
    }

    Monitor.Status playbackResumed(long realTimeMs, long resumeTimeMs, long id) {
        return playback.playbackResumed(realTimeMs, resumeTimeMs, id);
    }

    Monitor.Status playbackResumedAudio(long realTimeMs, long programTimeMs, long id) {
        return playback.playbackResumedAudio(realTimeMs, programTimeMs, id);
    }

    Monitor.Status playbackResumedVideo(long realTimeMs, long programTimeMs, long id) {
        return playback.playbackResumedVideo(realTimeMs, programTimeMs, id);
    }

    Monitor.Status playbackSeek(long realTimeMs, long resumeTimeMs, long id) {
        return playback.playbackSeek(realTimeMs, resumeTimeMs, id);
    }

    Monitor.Status playbackResolutionChange(long timeMs, int horizontal, int vertical, long id) {
        return playback.playbackResolutionChange(timeMs, horizontal, vertical, id);
    }

    Monitor.Status playbackLanguageChange(long level, String language, long id) {
        return playback.playbackLanguageChange(level, language, id);
    }

    /**
     * Returns ERROR when InputValidator rejects the expiry time, before any state changes.
     * Otherwise it returns OK whether or not an event is queued.
     */
    Monitor.Status contentReadyToPlay(long expiryTimeSec, long sessionHash) {
        if(!InputValidator.contentReadyToPlay(expiryTimeSec)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "expiryTimeSecs:" + expiryTimeSec);
            return Monitor.Status.ERROR;
        }

        // The validated value is converted once, so the log line and the event show the same
        // number.
        long expiryTimeSecsTmp = MonitorUtils.toUnsignedInteger(expiryTimeSec);
        // Set before the event is built, so getRegisters below returns the session's content
        // registers rather than the idle set of -1 values.
        playback.setAssetisedSessionActive(true);
        // The ready-to-play event, code 480, is queued only when playback is not already playing.
        // It carries the last playback time, the expiry and the recording-id hash, with
        // sessionHash passed as an extra argument.
        if(!playback.playing) {
            MonitorLog.info(context, configuration, "Event add: content_ready_to_play",
                    new String[]{"expiry_time_secs=" + expiryTimeSecsTmp});
            EventQueue.getInstance().add(EventsFactory.create(context, configuration,
                    480,
                    System.currentTimeMillis(), new long[] {playback.getLastPlaybackTime(),
                            expiryTimeSecsTmp, dataLoad.getRecordingIdHash()}, getRegisters(),
                            sessionHash));
        }

        return Monitor.Status.OK;
    }

    /**
     * Only stores both values on the playback module and returns OK; nothing is queued.
     */
    @Deprecated
    Monitor.Status statisticsBitrate(int indicatedBits, int observedBits) {
        playback.indicated = indicatedBits;
        playback.observed = observedBits;

        return Monitor.Status.OK;
    }

    /**
     * The count is added to errorHandler.frameErrorCount only while playing; otherwise ERROR is
     * returned and the count is dropped. For example, calls with 3 and then 5 during playback
     * raise the total by 8.
     */
    @Deprecated
    Monitor.Status statisticsFrameErrors(int count) {

        Monitor.Status result = Monitor.Status.ERROR;

        if(playback.playing) {
            MonitorLog.info(context, configuration, "statistics_frame_errors (local)",
                    new String[]{"number_of_frames=" + count});
            errorHandler.frameErrorCount += count;
            result = Monitor.Status.OK;
        }
        return result;
    }

    /**
     * The deprecated metadata calls from here on forward unchanged to StreamMetadata.
     */
    @Deprecated
    Monitor.Status metadataDetails(String supplier, String recordingUrl, String deviceConnected,
                                   String captureCard, String resolution, String noiseLevel,
                                   String expectedContentId, String checkDate) {
        return metadata.metadataDetails(supplier, recordingUrl, deviceConnected, captureCard,
                resolution, noiseLevel, expectedContentId, checkDate);
    }

    @Deprecated
    Monitor.Status metadataDimensions(int displayWidth, int displayHeight) {
        return metadata.metadataDimensions(displayWidth, displayHeight);
    }

    @Deprecated
    Monitor.Status metadataDuration(long durationMs) {
        return metadata.metadataDuration(durationMs);
    }

    @Deprecated
    void metadataInitialise() {
        metadata.metadataInitialise();
    }

    @Deprecated
    Monitor.Status metadataIdentity(String serialId, Monitor.MediaType transportType, boolean timeShiftedContent, boolean heartbeatSuppressed) {
        return metadata.metadataIdentity(serialId, transportType, timeShiftedContent, heartbeatSuppressed);
    }

    /**
     * Validates all arguments together. On failure it logs every value and returns ERROR without
     * queuing anything. Otherwise the four data words go through toUnsignedInteger, and the event
     * is built with the caller's id.
     */
    Monitor.Status directEvent(int eventCode, long data0, long data1, long data2, long data3,
                               Monitor.Severity severity, long id) {
        if (!InputValidator.directEvent(eventCode, data0, data1, data2, data3, severity)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "code:" + eventCode,
                    "data0:" + data0, "data1:" + data1, "data2:" + data2, "data3:" + data3,
                    "severity:" + severity);
            return Monitor.Status.ERROR;
        }

        long data0Temp = MonitorUtils.toUnsignedInteger(data0);
        long data1Temp = MonitorUtils.toUnsignedInteger(data1);
        long data2Temp = MonitorUtils.toUnsignedInteger(data2);
        long data3Temp = MonitorUtils.toUnsignedInteger(data3);

        // A null severity that passes validation is sent as UNKNOWN, so the event always has a
        // severity value.
        if (severity == null) {
            severity = Monitor.Severity.UNKNOWN;
        }
        EventQueue.getInstance().add(EventsFactory.create(context, configuration, eventCode,
                System.currentTimeMillis(), new long[]{data0Temp, data1Temp, data2Temp, data3Temp},
                getRegisters(), severity, id));
        return Monitor.Status.OK;
    }

    /**
     * Walks every GenericAttributeKey constant and looks each one up in the map by the enum key
     * and by its string form. A map keyed either way is therefore accepted, and the enum key wins
     * when both are present. Returns OK even if some keys are skipped.
     */
    Monitor.Status genericAttributesChange(Map<Monitor.GenericAttributeKey, String> genericAttributes) {
        if(!InputValidator.genericAttributesChange(genericAttributes)){
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(),
                    "genericAttributes: " + "null or has wrong key");
            return Monitor.Status.ERROR;
        }

        for(Monitor.GenericAttributeKey attr : Monitor.GenericAttributeKey.values())  {
            String strAttr = String.valueOf(attr);
            String detail = null;
            if(genericAttributes.containsKey(attr) || genericAttributes.containsKey(strAttr)){
                if(genericAttributes.containsKey(attr)){
                    // String.valueOf turns a null value into the text "null", so a key present
                    // with a null value still produces an event.
                    detail = String.valueOf(genericAttributes.get(attr));
                } else {
                    detail = String.valueOf(genericAttributes.get(strAttr));
                }

                try {
                    // strAttr comes from the constant's toString, so valueOf can throw when that
                    // differs from the constant's name. The catch then skips only this key, and
                    // the loop continues with the next one.
                    int id = Monitor.GenericAttributeKey.valueOf(String.valueOf(strAttr)).getValue();
                    // The value is hashed once. Event 420 carries that hash with the key's numeric
                    // id, and NetworkManager.sendContent receives the same hash together with the
                    // raw text.
                    long hashHalf = MonitorUtils.getFNVHashByModule(detail);
                    EventQueue.getInstance().add(EventsFactory.create(context, configuration,
                            420, System.currentTimeMillis(),
                            new long[]{hashHalf, id}, getRegisters(), offset));
                    NetworkManager.sendContent(context, 1, hashHalf, detail);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG , "genericAttribute has unsupported key");
                }
            }
        }

        return Monitor.Status.OK;
    }

    /**
     * Returns an empty string for null or empty input, and also when building the cipher or
     * encoding throws. The key and IV are read from the configuration as hex strings on every
     * call.
     */
    String encode(String string) {
        String encodedString = "";
        if(!TextUtils.isEmpty(string)) {
            byte[] key = AESCryptoUtils.hexStringToByteArray(configuration.get("encrypt_key"));
            byte[] iv = AESCryptoUtils.hexStringToByteArray(configuration.get("encrypt_iv"));
            try {
                AESCryptoUtils aesCryptoUtils = new AESCryptoUtils(key, iv);
                encodedString = aesCryptoUtils.encode(string);
            } catch (Exception e) {
                Log.e(TAG, "Error constructing AESCryptoUtils");
            }
            MonitorLog.info(context, configuration, "encode", new String[]{"input=" + string, "encoded_string=" + encodedString});
        }

        return encodedString;
    }

    private String getDeviceId() {
        return MonitorUtils.getDeviceId(context);
    }

    /**
     * Reset the included stream modules back to original stage.
     */
    void setAgentDefaultValues() {
        // Each module resets its own state. The helper objects, configuration, profile, context
        // and streamHandle are left in place.
        playback.resetVariables();
        errorHandler.resetVariables();
        metadata.resetVariables();
        dataLoad.resetVariables();
        streamFunction = null;
        offset = 0;
        deviceId = null;
    }

    Map<Long, Boolean> getSentMetadataMap() {
        return metadata.getSentMetadataMap();
    }

    /**
     * Builds the four registers every event carries: two content slots, a media type value and the
     * handle. With no active assetised session every slot is -1 except the IDLE type value.
     * Otherwise playback.getContentId() fills the first slot for PVR, NETWORK_PVR and
     * LINEAR_CHANNEL, and the second slot for ON_DEMAND. It fills both slots for BROADCAST_CHANNEL
     * and for a null type, and neither slot for IDLE or any other type. For example, ON_DEMAND on
     * handle 3 gives {-1, contentId, ON_DEMAND value, 3}.
     */
    long[] getRegisters() {
        long[] registers;
        if(!playback.isAssetisedSessionActive()){
            registers = new long[]{-1, -1, Monitor.MediaType.IDLE.getValue(), -1};
        }else {
            if (null != playback.mediaType) {
                switch (playback.mediaType) {
                    case PVR:
                        registers = new long[]{playback.getContentId(), -1, playback.mediaType.getValue(), streamHandle};
                        break;
                    case ON_DEMAND:
                        registers = new long[]{-1, playback.getContentId(), playback.mediaType.getValue(), streamHandle};
                        break;
                    case NETWORK_PVR:
                        registers = new long[]{playback.getContentId(), -1, playback.mediaType.getValue(), streamHandle};
                        break;
                    case LINEAR_CHANNEL:
                        registers = new long[]{playback.getContentId(), -1, playback.mediaType.getValue(), streamHandle};
                        break;
                    case BROADCAST_CHANNEL:
                        registers = new long[]{playback.getContentId(), playback.getContentId(), playback.mediaType.getValue(), streamHandle};
                        break;
                    case IDLE:
                        registers = new long[]{-1, -1, playback.mediaType.getValue(), streamHandle};
                        break;
                    default:
                        // An unlisted type reports the IDLE type value with empty content slots,
                        // though the handle is still sent.
                        registers = new long[]{-1, -1, Monitor.MediaType.IDLE.getValue(), streamHandle};
                        break;
                }
            } else {
                registers = new long[]{playback.getContentId(), playback.getContentId(), Monitor.MediaType.IDLE.getValue(), streamHandle};
            }
        }
        return registers;
    }

    /**
     * Registers four listeners, for battery level, wired headset, Bluetooth headset and volume.
     * Each listener reacts to a change by asking MonitorAgent for a device-status event with
     * false. The first three registrations also pass isSticky as false.
     */
    void addBatteryHeadsetAndVolumeListeners() {
        boolean isSticky = false;
        BatteryUtils.getInstance().getBatteryLevelChanges(context, new BatteryUtils.OnChangeBatteryLevelListener() {
            @Override
            public void onLevelChanged(int level) {
                MonitorAgent.getInstance().addDeviceStatusEvent(context, false);
            }
        }, isSticky);
        HeadsetUtils.getInstance().getHeadsetStatusChanges(context, new HeadsetUtils.OnChangeHeadsetStatusListener() {
            @Override
            public void onStatusChanged(boolean connected) {
                MonitorAgent.getInstance().addDeviceStatusEvent(context, false);
            }
        }, isSticky);
        HeadsetUtils.getInstance().getHeadsetBluetoothStatusChanges(context, new HeadsetUtils.OnChangeHeadsetStatusListener() {
            @Override
            public void onStatusChanged(boolean connected) {
                MonitorAgent.getInstance().addDeviceStatusEvent(context, false);
            }
        }, isSticky);
        VolumeUtils.getInstance().getVolumeLevelChanges(context, new VolumeUtils.OnChangeVolumeLevelListener() {
            @Override
            public void onLevelChanged(int level) {
                MonitorAgent.getInstance().addDeviceStatusEvent(context, false);
            }
        });
    }

    /**
     * Undoes addBatteryHeadsetAndVolumeListeners with one call per utility singleton, using a
     * plural call for the headset utility that received two listeners.
     */
    void removeBatteryAndVolumeListeners() {
        BatteryUtils.getInstance().unregisterListener(context);
        HeadsetUtils.getInstance().unregisterListeners(context);
        VolumeUtils.getInstance().unregisterListener(context);
    }

    /**
     * Returns this stream's handle to MonitorAgent; nothing in this object is reset here, so
     * setAgentDefaultValues is a separate call.
     */
    void freeStream() {
        MonitorAgent.getInstance().freeStreamHandle(streamHandle);
    }
}
