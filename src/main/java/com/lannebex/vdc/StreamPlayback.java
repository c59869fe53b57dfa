package com.lannebex.vdc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.lannebex.vdc.Monitor.DeliveryType;
import com.lannebex.vdc.Monitor.EndCause;
import com.lannebex.vdc.Monitor.GenericAttributeKey;
import com.lannebex.vdc.Monitor.IdentifiedType;
import com.lannebex.vdc.Monitor.MediaType;
import com.lannebex.vdc.Monitor.PlaybackErrorType;
import com.lannebex.vdc.Monitor.StartCause;
import com.lannebex.vdc.Monitor.Status;
import com.lannebex.vdc.Monitor.StreamType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Map;

/**
 * Class for holding the state of a given stream. Used to hold variables collected from the playbackXXX methods
 * where they are needed to send events at a later time, e.g. the startTime of the audio track is needed for the
 * playback_started event but may be reported before the data to populate the event is known
 *
 */
final class StreamPlayback {
    /**
     * Content id sentinels, with PENDING before any id is known and UNKNOWN set when a pending PVR
     * event is released without one.
     */
    static final long CONTENT_ID_PENDING = -2;
    static final long CONTENT_ID_UNKNOWN = -1;

    private static final String UNKNOWN = "UNKNOWN";
    private static final String TAG = StreamPlayback.class.getSimpleName();

    /**
     * Are we playing
     */
    boolean playing = false;

    private Context context;
    private Stream stream;

    /**
     * Are we currently stalled?
     */
    private boolean isStalled = false;

    /**
     * Are we currently paused?
     */
    private boolean isPause = false;

    /**
     * true if playback_started sent and no playback_stopped yet
     */
    boolean playbackWasStarted = false;

    /**
     * True if we should be collection data
     */
    private boolean assetisedSessionActive = false;

    private long lastPauseTimeMills = 0;
    private long timeInPause = 0;
    private long lastKnownProgressPlayingTime = 0;
    private long audioStartedTime = 0;
    private long videoStartedTime = 0;
    private long playbackStartedTime = 0;
    private long startRequestTime = 0;
    private long lastPlaybackTime = 0;

    /**
     * Client timestamp of the last call that updated the playback state
     */
    long lastTime = 0;

    /**
     * Client timestamp of the last known call to playbackProgress
     */
    private long lastPlaybackProgressCall = 0;

    /**
     * Last reported media offset
     */
    private long lastMediaOffset = 0;


    private long playbackResumedTime = 0;
    /**
     * Current Media Url
     */
    String mediaUrl = UNKNOWN;
    /**
     * The type of media we are playing
     */
    MediaType mediaType = MediaType.UNKNOWN;
    /**
     * Start cause enum value
     */
    private StartCause startCause = StartCause.UNKNOWN;
    /**
     * Method of stream transmission
     */
    DeliveryType method = DeliveryType.UNKNOWN;
    /**
     * Original asset identification
     */
    String identifier = UNKNOWN;
    /**
     * Type of asset identification
     */
    IdentifiedType identifiedType = IdentifiedType.UNKNOWN;
    /**
     * Stream type: audio, video or audio and video
     */
    StreamType streamType = StreamType.AUDIO;
    /**
     * Asset reference code used for the playback_request
     */
    String referenceCode = null;
    // ---------------------------------------------------------------------------------------------
    //                                          EXTERNAL METADATA
    // ---------------------------------------------------------------------------------------------

    private long contentId = CONTENT_ID_PENDING;

    /**
     * Is an audio stream expected for the current stream type
     */
    boolean audioExpected=true;
    /**
     * Is a video stream expected for the current stream type
     */
    boolean videoExpected=true;
    /**
     * Has the audio stream started (used to generate playback_started)
     */
    private boolean audioStarted = false;
    /**
     * Has the video stream started (used to generate playback_started)
     */
    private boolean videoStarted = false;
    private boolean audioResumed = false;
    private boolean videoResumed = false;
    private long[] audioLanguage = new long[] {0, 0};
    boolean playbackSettleTimerStarted = false;
    private Handler settleHandler;
    private SettleTimerRunnable settleTimerRunnable;

    /**
     * Last indicated time index of the media for any stream
     */
    int indicated = 0;
    /**
     * Last observed time index of the media for any stream
     */
    int observed = 0;
    /*
     * Exponential moving averages of the input playbackProgress arguments
     */
    Rate indicatedAudioBitAverageRate = new Rate();
    Rate observedAudioBitAverageRate = new Rate();
    Rate indicatedVideoBitAverageRate = new Rate();
    Rate observedVideoBitAverageRate = new Rate();
    Rate indicatedFrameAverageRate = new Rate();
    Rate observedFrameAverageRate = new Rate();

    long lastMediaOffsetCheckTime = 0;
    /**
     * The last media rate from the playbackAccelerated call
     */
    float lastReplayRate = 1.0f;
    /**
     * Pending PVR start event (sent when contentId will be received)
     */
    SendEvent pendingPvrStartEvent = null;
    /**
     * Last active stream type (AUDIO, VIDEO or AUDIO_VIDEO).
     */
    StreamType lastStreamType = null;
    long expectedPlayTime = -1;

    /**
     * Class constructor.
     *
     * @param context Context object
     * @param stream  Stream this playback state belongs to
     */

    StreamPlayback(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;

        // The settle timer runs on its own HandlerThread
        HandlerThread handlerThread = new HandlerThread("SettleHandlerThread");
        handlerThread.start();
        settleHandler = new Handler(handlerThread.getLooper());
    }

    // ---------------------------------------------------------------------------------------------
    // JNP plugin local
    // ---------------------------------------------------------------------------------------------

    /**
     * Executes the playback request when playbackRequest method was called or playbackStartRequest was called
     *
     * @param APICallTimeMs Timestamp of the JNP API call
     * @param offset        First request offset in media time
     * @param type          Original identified type
     * @param identifier    Original identifier
     * @param recordingId   The recording id from a PVR asset
     * @param consMethod    The consumption method as provided by the agent. Must include event_name.rndr_id.client_id.xxx
     * @param attributes    Generic attributes
     * @return OK if all is well
     */
    private Status getPlaybackRequest(long APICallTimeMs, long offset,
                              IdentifiedType type, String identifier, String recordingId, String consMethod,
                              Map<GenericAttributeKey, String> attributes) {
        setAssetisedSessionActive(true);
        // PVR with a recording id queues its start request at once, keyed by the recording id
        // hash. Without one it falls through to NETWORK_PVR, which only holds the event in
        // pendingPvrStartEvent until sendPendingPvrEvent queues it. The held event carries the
        // contentId value as it stood when it was built.
        switch (mediaType) {
            case PVR:
                if (recordingId != null) {
                    long[] values = { MonitorUtils.getFNVHashByModule(recordingId), 0, 0, 0 };
                    EventQueue.getInstance().add(EventsFactory.create(
                            context, stream.configuration, 304, APICallTimeMs, values, stream.getRegisters(), offset));
                    break;
                }
                // Without a recording id the PVR start is handled like a network PVR start
            case NETWORK_PVR:
                long[] values = new long[] { contentId, 0, 0, 0 };
                pendingPvrStartEvent = EventsFactory.create(context, stream.configuration,
                        304, APICallTimeMs, values, stream.getRegisters(), offset);
                break;
            case ON_DEMAND:
                sendVideoOnDemandEvent(APICallTimeMs, offset, type, identifier);
                break;
            case LINEAR_CHANNEL:
            // Channel types queue their request event and then fall into default, which adds
            // nothing further.
            case BROADCAST_CHANNEL:
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                        160, APICallTimeMs, null, stream.getRegisters(), offset));
            default:
                // Nothing to do
                break;
        }

        // The consumption method event is optional. An empty or null method sends nothing.
        if (!TextUtils.isEmpty(consMethod)) {
            addConsumptionMethodEventToQueue(consMethod, offset);
        }

        if (attributes != null) {
            stream.genericAttributesChange(attributes);
        }
        return Status.OK;
    }

    // ---------------------------------------------------------------------------------------------
    //
    // JNP plugin interface
    //
    // ---------------------------------------------------------------------------------------------

    /**
     * The player has completed part of a progress update. All values correspond to the media stream that was most
     * recently returned via playbackPrepared. This API should be called only when (a) the device is not paused and (b)
     * the media is not buffering. This ensures that all frame errors will be correctly logged
     *
     * @param APICallTimeMs   stall_sampling_period event batch segments the events sent by this API into a stall
     *                        sampling period segment based on a fixed time increment starting from tm 0. The timestamp
             *                        value (in milliseconds since some arbitrary starting point) where a particular stall
             *                        sampling period ends is summarized in stall_sampling_period_end_time.
     * @param valueAtMediaTime Zero-based, request-relative, media time value for the current position of the player
     * @param expectedPlayTime Monotonic clock on the device, this time is needed for checking frame rate outliers on
     *                         the device. This time is expected to have a granularity ~1ms
     * @return Status.OK if success and Status.Error if error
     * @deprecated Use {@link #playbackProgress(long, long, long, long, long, long, long, StreamType, long, long, long)} instead
     */
    @Deprecated
    Status playbackProgress(long APICallTimeMs, long valueAtMediaTime, long expectedPlayTime) {
        // The deprecated form sends zero bitrates and frame counts, offset 0 and the current
        // stream type. It passes the last observed index as the observed frame count.
        return playbackProgress(APICallTimeMs, valueAtMediaTime, expectedPlayTime, 0, 0, 0, 0, streamType, 0, observed, 0);
    }

    /**
     * The player has completed part of a progress update. All values correspond to the media stream that was most
     * recently returned via playbackPrepared. This API should be called only when (a) the device is not paused and (b)
     * the media is not buffering. This ensures that all frame errors will be correctly logged
     *
     * @param APICallTimeMs   stall_sampling_period event batch segments the events sent by this API into a stall
     *                                      sampling period segment based on a fixed time increment starting from tm 0. The timestamp
     *                                      value (in milliseconds since some arbitrary starting point) where a particular stall
     *                                      sampling period ends is summarized in stall_sampling_period_end_time.
     * @param valueAtMediaTime              Zero-based, request-relative, media time value for the current position of the
     *                                      player
     * @param expectedPlayTime              Monotonic clock on the device, this time is needed for checking frame rate outliers
     *                                      on the device. This time is expected to have a granularity ~1ms
     * @param indicatedAudioBitRate         Indicated BitRate of the audio stream
     * @param observedAudioBitRate          Observed BitRate of the audio stream
     * @param indicatedVideoBitRate         Indicated BitRate of the video stream
     * @param observedVideoBitRate          Observed BitRate of the video stream
     * @param typeOfStream                  Type of stream for the indicated, observed and frame information
     * @param indicatedNumberFramesObserved Indicated number of frames in the specified time interval for
     *                                      observedNumberFramesObserved
     * @param observedNumberFramesObserved  Observed number of frames in the specified time interval
     * @param offset                        Second and next requests offset in media time
     * @return Status.OK if success and Status.Error if error
     */
    Status playbackProgress(long APICallTimeMs, long valueAtMediaTime, long expectedPlayTime,
                            long indicatedAudioBitRate, long observedAudioBitRate,
                            long indicatedVideoBitRate, long observedVideoBitRate, StreamType typeOfStream,
                            long indicatedNumberFramesObserved, long observedNumberFramesObserved, long offset) {

        if (!InputValidator.playbackProgress(valueAtMediaTime, expectedPlayTime, indicatedAudioBitRate,
                observedAudioBitRate, indicatedVideoBitRate, observedVideoBitRate, typeOfStream,
                indicatedNumberFramesObserved, observedNumberFramesObserved)) {

            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "timeMs:" + valueAtMediaTime, "expectedPlayTime:" + expectedPlayTime,
                    "indicatedAudioRate:" + indicatedAudioBitRate,
                    "observedAudioRate:" + observedAudioBitRate,
                    "indicatedVideoRate:" + indicatedVideoBitRate,
                    "observedVideoRate:" + observedVideoBitRate,
                    "streamType:" + typeOfStream, "nominal:" + indicatedNumberFramesObserved,
                    "observed:" + observedNumberFramesObserved, "offset:" + offset);
            return Status.ERROR;
        }

        // Progress calls closer together than stall_sampling_period to the last processed call are
        // dropped and still return OK. For example, with a period of 1000 and a last processed
        // call at 5000, a call at 5600 is skipped and one at 6000 goes through.
        // lastPlaybackProgressCall only advances while playing, so calls made while not playing
        // are never throttled.
        if (APICallTimeMs - lastPlaybackProgressCall < stream.configuration.getLong("stall_sampling_period")) {
            MonitorLog.info(context, stream.configuration, "Event playback_progress skipped: by STALL_SAMPLING_PERIOD");
            return Status.OK;
        }

        long expectedPlayTimeInt = MonitorUtils.toUnsignedInteger(expectedPlayTime);
        long indicatedAudioBitRateInt = MonitorUtils.toUnsignedInteger(indicatedAudioBitRate);
        long observedAudioBitRateInt = MonitorUtils.toUnsignedInteger(observedAudioBitRate);
        long indicatedVideoBitRateInt = MonitorUtils.toUnsignedInteger(indicatedVideoBitRate);
        long observedVideoBitRateInt = MonitorUtils.toUnsignedInteger(observedVideoBitRate);
        long indicatedNumberFramesObservedInt = MonitorUtils.toUnsignedInteger(indicatedNumberFramesObserved);
        long observedNumberFramesObservedInt = MonitorUtils.toUnsignedInteger(observedNumberFramesObserved);

        if (playing) {
            this.expectedPlayTime = expectedPlayTimeInt;

            // Check for stall state changes
            boolean isStallState = lastPauseTimeMills == 0
                    && getLastPlaybackTime() == valueAtMediaTime;
            // Stall transitions are ignored while the settle timer runs. Seeks, resumes, rate
            // changes and starts restart that timer, so the position jumps they cause do not count
            // as stalls.
            if (isStallState && !isStalled && !playbackSettleTimerStarted) {
                isStalled = true;
                stream.errorHandler.stallTime = APICallTimeMs;
                MonitorLog.info(context, stream.configuration, "Event add: playback_progress [stalled]",
                        new String[]{"time_ms="+valueAtMediaTime, "expected_play_time="+expectedPlayTimeInt});

                long[] values = { valueAtMediaTime };
                SendEvent playbackStalledEvent = EventsFactory.create(
                        context, stream.configuration, 187, System.currentTimeMillis(), values, stream.getRegisters(), offset);
                EventQueue.getInstance().add(playbackStalledEvent);

            } else if (!isStallState && isStalled && !playbackSettleTimerStarted) {
                isStalled = false;
                // The stall length is added to timeInPause so that playbackStopped leaves it out
                // of the played time. For example, a stall starting at 20000 and resolved at 23500
                // adds 3500.
                timeInPause += APICallTimeMs - stream.errorHandler.stallTime;
                Log.d(TAG, "[pause] added to timeInPause " + (APICallTimeMs - stream.errorHandler.stallTime));

                long[] values = { valueAtMediaTime, APICallTimeMs - stream.errorHandler.stallTime };
                SendEvent playbackStallResolvedEvent = EventsFactory.create(
                        context, stream.configuration, 188, System.currentTimeMillis(), values, stream.getRegisters(), offset);
                EventQueue.getInstance().add(playbackStallResolvedEvent);

                stream.errorHandler.stallTime = 0;
                // Reset so that playbackStopped does not add this stall a second time through its
                // isStalled branch.
                lastKnownProgressPlayingTime = 0;
            } else if (!isStallState && !isStalled) {
                // Remembers the last call at which the position was seen moving. playbackStopped
                // uses it to charge a stall that is still open at stop time.
                lastKnownProgressPlayingTime = APICallTimeMs;
            }

            indicatedAudioBitAverageRate.addNewRate(indicatedAudioBitRateInt);
            observedAudioBitAverageRate.addNewRate(observedAudioBitRateInt);
            indicatedVideoBitAverageRate.addNewRate(indicatedVideoBitRateInt);
            observedVideoBitAverageRate.addNewRate(observedVideoBitRateInt);
            indicatedFrameAverageRate.addNewRate(indicatedNumberFramesObservedInt);
            observedFrameAverageRate.addNewRate(observedNumberFramesObservedInt);

            // The drift check must run before setLastPlaybackTime. sendMediaOffsetEventIfDrift
            // returns early when the new position equals the recorded one, so swapping the two
            // lines would suppress every drift event.
            sendMediaOffsetEventIfDrift(APICallTimeMs, valueAtMediaTime);
            setLastPlaybackTime(valueAtMediaTime);
            lastPlaybackProgressCall = APICallTimeMs;
            lastTime = APICallTimeMs;
        }

        return Status.OK;
    }


    /**
     * Notifies that the user has requested a playback start. For Video Channel - the defined web service which
     * provides the URL reference of the channel
     * programme has been called. For Video On Demand - the defined web service which provides the video stream URL
     * reference for the selected asset has been called. For Network PVR - the defined web service which provides the
     * video stream URL reference for the selected asset has been called. Note: This request can be called at the same
     * time of playback request If this been done using the parameter Scenario when the high level web service returns
     * the URL to communicate with the CDN This can be an HTTP, a Content ID (CID) or other identifier.
     *
     * @param APICallTimeMs       Timestamp of when the JNP API called by the UE
     * @param identifiedType      Identification type
     * @param identifier          Asset identification (valid ISO Latin 1 String)
     * @param method              Method of stream transmission
     * @param mediaType           The media type of the asset (e.g., ON_DEMAND, NETWORK_PVR, LINEAR_CHANNEL, BROADCAST_CHANNEL, PVR
     * @param streamType          Type of stream that will be delivered
     * @param startCause          The associated start cause
     * @param recordingId         An optional field for providing the recording id from a PVR asset. This should be the
     *                            recording id that is normally used in a delete recording request.
     * @param consumptionMethod   The consumption method as provided by the agent. Must include:
     *                            event_name.rndr_i d .client_id.xxx
     *                            event_name includes next types: redirect, cachehit, cachemiss, defaultcdn, p2p.
     *                            The name part after the period can be anything, typically like this:
     *                            default.4142.monitor_agent.offsite
     * @param generic_attributes: Map of generic attributes to add to the asset
     * @param metadata:           Map of metadata values (key/value pairs)
     * @param offset              Request offset in media time
     * @return Status.OK if success and Status.Error if error
     */
    Status playbackRequest(long APICallTimeMs, IdentifiedType identifiedType,
                           String identifier, DeliveryType method, MediaType mediaType, StreamType streamType,
                           StartCause startCause, String recordingId, String consumptionMethod,
                           Map<GenericAttributeKey, String> generic_attributes, Map<String, String> metadata, long offset) {

        if (!InputValidator.playbackRequest(identifiedType, identifier, method, mediaType, streamType, startCause,
                recordingId, consumptionMethod, generic_attributes, metadata)) {

            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "identifiedType:" + identifiedType,
                    "identifier:" + identifier, "method:" + method, "mediaType:" + mediaType,
                    "streamType:" + streamType, "startCause:" + startCause);
            return Status.ERROR;
        }

        // A new request while a session is open closes the previous one first, using
        // TERMINATED_BY_START and the last known position. This keeps every start paired with a
        // stop.
        if (isAssetisedSessionActive()) {
            playbackStopped(APICallTimeMs, getLastPlaybackTime(), EndCause.TERMINATED_BY_START, offset);
        }
        setAssetisedSessionActive(true);

        // The start request time is moved back by the offset. For example, a call at 10000 with
        // offset 200 gives 9800. All later time-to-start values are measured from this point.
        startRequestTime = APICallTimeMs - offset;
        // The slow-start timer only arms when nothing is playing. Its state later decides whether
        // a start is reported as a first start or as a restore.
        if (!playing) {
            stream.errorHandler.startSlowStartTimer();
        }

        mediaUrl = UNKNOWN;
        stream.dataLoad.recordingId = recordingId;
        stream.errorHandler.noServiceErrorSent = false;

        // Per-request counters and metadata are reset here so that nothing from the previous asset
        // leaks into this one.
        expectedPlayTime = -1;
        stream.errorHandler.frameErrorCount = 0;
        stream.errorHandler.totalErrorCount = 0;
        stream.errorHandler.totalSecondsInError = 0;
        stream.errorHandler.continueErrorCount = 0;
        stream.errorHandler.continueSecondsInError = 0;
        stream.metadata.localMetadata = new Hashtable<>();
        stream.metadata.serverMetadata = new Hashtable<>();

        MonitorLog.info(context, stream.configuration, "Event add: playback_request", new String[]{""});

        stream.offset = offset;
        this.startCause = startCause;
        this.streamType = streamType;
        this.mediaType = mediaType;
        this.method = method;
        // setIdentifier reads this.method, so method must be assigned before this call.
        setIdentifier(identifier, identifiedType);
        // There is no default branch. A stream type outside these three leaves the expected flags
        // as they were.
        switch (streamType) {
            case AUDIO:
                audioExpected = true;
                videoExpected = false;
                break;
            case VIDEO:
                audioExpected = false;
                videoExpected = true;
                break;
            case AUDIO_VIDEO:
                audioExpected = true;
                videoExpected = true;
                break;
        }

        // Cleared before getPlaybackRequest, which may build a new pending PVR event for this
        // request.
        pendingPvrStartEvent = null;

        stream.metadata.updateMetadataRequest(metadata, mediaType);

        return getPlaybackRequest(APICallTimeMs, offset, identifiedType, identifier, recordingId,
                consumptionMethod, generic_attributes);
    }

    /**
     * Common setter used by other components to set the identifier/identifiedType for a given stream
     *
     * @param identifier
     * @param identifiedType
     */
    void setIdentifier(String identifier, IdentifiedType identifiedType) {
        this.identifier = identifier;
        this.identifiedType = identifiedType;

        // Allow a reference to be used to link the playback request to the stalling & media playing streams
        referenceCode = identifier;
        // The same identifier hash serves as the profile key and, for URL and REFERENCE
        // identifiers, as the content id.
        long fnvHash = MonitorUtils.getFNVHashByModule(identifier);

        String userId = stream.configuration.get("assets_user_id");
        // The identifier is written to the profile only when assets_user_id is configured.
        if (!TextUtils.isEmpty(userId)) {
            stream.profile.set(String.valueOf(fnvHash), identifier, Monitor.ProfileSetType.WRITE_ONCE,
                    Monitor.ProfileDataType.STRING, Monitor.ProfilePrivacyType.PRIVATE, userId);
        }

        if (identifiedType == IdentifiedType.URL) {
            mediaUrl = identifier;
            // For FILE delivery the content id comes from the URL, with a fallback to the hash for
            // empty or local-file URLs. Every other delivery type takes the identifier hash
            // directly. Other identified types leave contentId unchanged.
            if (DeliveryType.FILE == method) {
                detectIdByUrl(mediaUrl, fnvHash);
            } else {
                // if URL, we send a content_id based on the hash
                setContentId(fnvHash);
            }
        } else if (identifiedType == IdentifiedType.REFERENCE) {
            // If a reference is provided, use the reference to generate the content_id
            setContentId(fnvHash);
        }
    }

    /**
     * This method is used to inform the analytics service that a playback stream start has been requested and there
     * is an indication the player has the necessary codecs and resources to start. - Either this method or the
     * playbackStartRequest method has to be called prior to the playbackPrepared method.
     *
     * @param APICallTimeMs Indicates where a call to playbackStartRequest is placed
     */
    Status playbackStartRequested(long APICallTimeMs) {
        startRequestTime = APICallTimeMs;
        if (!playing) {
            stream.errorHandler.startSlowStartTimer();
        }

        // This entry point has no asset details, so it passes offset 0, an empty REFERENCE
        // identifier and no recording id, consumption method or attributes. A PVR media type
        // therefore always takes the pending-event path.
        return getPlaybackRequest(APICallTimeMs, 0, IdentifiedType.REFERENCE, "", null, null, null);
    }

    /**
     * ONLY FOR MULTI STREAMS Examples: Whenever a consumption method (method) changes. Adding a consumption_method.
     *
     * @param APICallTimeMs       Time Stamp when a given action is generated and is provided when the next event is collected
     * @param consumptionMethod The consumption method as provided by the agent. Must include:
     *                          event_name.rndr_i d .client_id.xxx
     *                          event_name includes next types: redirect, cachehit, cachemiss, defaultcdn, p2p.
     *                          The name part after the period can be anything, typically like this:
     *                          default.4142.monitor_agent.offsite
     * @return Status.OK if success and Status.Error if error
     */
    Status playbackConsumptionMethodChange(long APICallTimeMs, String consumptionMethod, long offset) {

        if (!InputValidator.playbackConsumptionMethodChange(APICallTimeMs, consumptionMethod)) {

            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "timeMs:" + APICallTimeMs, "consumptionMethod:" + consumptionMethod);
            return Status.ERROR;
        }

        setLastPlaybackTime(APICallTimeMs);
        addConsumptionMethodEventToQueue(consumptionMethod, offset);
        return Status.OK;
    }

    /**
     * Notifies the analytics service that the player has prepared the audio data to a point where it can start
     * playback. Supports audio and more concurrent streams (Multistreams scenario) playbackPrepared method is used to
     * trigger the Playback Started event
     *
     * @param APICallTimeMs Indicates where a call to playbackPrepared is placed
     * @param audioStartedTime        MediaTime time where the audio playback is from
     * @param audioLanguage Audio language on the audio content in ISO 639-2/T format
     * @param offset        offset form the audio race condition
     * @return Status.OK if success and Status.Error if error
     */
    Status playbackStartedAudio(long APICallTimeMs, long audioStartedTime, String audioLanguage, long offset) {
        long[] values;
        SendEvent event;
        Status result = Status.OK;

        // The start is logged before the session checks, so a rejected call still shows up in the
        // log.
        MonitorLog.info(context, stream.configuration, "Event add: playback_started_audio",
                new String[]{"time_ms="+audioStartedTime, "start_cause="+startCause, "language="+audioLanguage});

        // Rejected when no request opened a session, or when playback is already running. This
        // stops repeated starts from re-sending started events.
        if (!isAssetisedSessionActive() || playing) {
            return Status.ERROR;
        }

        // The stored start time is the call time minus the offset, not the media-time argument.
        // The argument is only passed on as the media position to playbackStarted.
        this.audioStartedTime = APICallTimeMs - offset;
        this.audioLanguage = MonitorUtils.parseLanguage(audioLanguage);
        // The first value is the time since the start request. For example, a start request at
        // 9800 and an audio start at 11000 with offset 0 give 1200.
        values = new long[]{this.audioStartedTime - startRequestTime, this.audioLanguage[0], this.audioLanguage[1]};
        event = EventsFactory.create(context, stream.configuration, 128, APICallTimeMs, values, stream.getRegisters(), offset);
        EventQueue.getInstance().add(event);
        audioStarted = true;

        // For AUDIO_VIDEO this returns true only after both audio and video have reported.
        // Whichever arrives second triggers playbackStarted.
        if (needSendPlaybackStarted(false)) {
            result = playbackStarted(APICallTimeMs, audioStartedTime, offset);
        }

        return result;
    }

    /**
     * Notifies the analytics service that the player has prepared the video data to a point where it can start
     * playback. Supports audio and more concurrent streams (Multistreams scenario) Either playbackPrepared method or
     * playbackStartedVideo method is used to trigger the Playback Started event. In more concurrent streams scenario,
     * call this method for video stream.
     *
     * @param APICallTimeMs Indicates where a call to playbackStartedVideo is placed
     * @param videoStartedTime        MediaTime time where the video playback is from
     * @param playbackWidth Frame width in pixels
     * @param playbackHeight Frame height in pixels
     * @param offset        offset form the video race condition
     * @return Status.OK if success and Status.Error if error
     */
    Status playbackStartedVideo(long APICallTimeMs, long videoStartedTime, long playbackWidth, long playbackHeight,
                                long offset) {
        long[] values;
        SendEvent event;
        Status result = Status.OK;

        if (!InputValidator.playbackStartedVideo(videoStartedTime, playbackWidth, playbackHeight)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "timeMs:" + videoStartedTime, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight);
            return Status.ERROR;
        }

        long playbackWidthInt = MonitorUtils.toUnsignedInteger(playbackWidth);
        long playbackHeightInt = MonitorUtils.toUnsignedInteger(playbackHeight);

        MonitorLog.info(context, stream.configuration, "Event add: playback_started_video",
                new String[]{"time_ms="+videoStartedTime, "start_cause="+startCause, "playback_width="+playbackWidthInt,
                "playback_height="+playbackHeightInt});

        if (!isAssetisedSessionActive() || playing) {
            return Status.ERROR;
        }

        this.videoStartedTime = APICallTimeMs - offset;
        // Same shape as the audio case, with the delay from the start request followed by width
        // and height.
        values = new long[]{APICallTimeMs - startRequestTime - offset, playbackWidthInt, playbackHeightInt};
        event = EventsFactory.create(context, stream.configuration, 127, APICallTimeMs, values, stream.getRegisters(), offset);
        EventQueue.getInstance().add(event);
        videoStarted = true;

        if (needSendPlaybackStarted(true)) {
            result = playbackStarted(APICallTimeMs, videoStartedTime, offset);
        }

        return result;
    }

    /**
     * Called when playback starts from the user perspective. This call is useful for analytics from the rendered stream
     * Note: This call can include the identifier parameter used in playbackRequest but it is required where that
     * parameter was not used Note: The stream has to be prepared (playbackPrepared) before calling the
     * playbackStarted
     *
     * @param APICallTimeMs   Indicates where a call to playbackStarted is placed
     * @param timeMs          Media time position where playback started
     * @param startCause      The associated start cause
     * @param playbackWidth   The width where the video would have been rendered (to the view) on screen
     * @param playbackHeight  The height where the video would have been rendered (to the view) on screen
     * @param audioLanguage   Audio language code in ISO 639-2/T format of the audio content start streaming from
     * @return OK if success and Status.Error if error
     * @deprecated
     */
    @Deprecated
    Status playbackStarted(long APICallTimeMs, long timeMs, StartCause startCause, int playbackWidth,
                           int playbackHeight, String audioLanguage) {

        if (!InputValidator.playbackStarted(timeMs, startCause, playbackWidth, playbackHeight, audioLanguage)) {

            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "timeMs:" + timeMs, "startCause:" + startCause,
                    "playbackHeight:" + playbackHeight,
                    "playbackWidth:" + playbackWidth, "audioLanguage:" + audioLanguage);
            return Status.ERROR;
        }

        // This deprecated path emits audio, video and media-type start events in one call. It does
        // not check the audio and video started flags and does not start the settle timer.
        setAssetisedSessionActive(true);
        this.audioLanguage = MonitorUtils.parseLanguage(audioLanguage);
        MonitorLog.info(context, stream.configuration, "Event add: playback_started",
                new String[]{"time_ms="+timeMs, "start_cause="+startCause, "playback_width="+playbackWidth,
                "playback_height="+playbackHeight, "language="+audioLanguage});

        stream.errorHandler.stopSlowStartTimer();

        long[] values = {APICallTimeMs - startRequestTime, this.audioLanguage[0],
                this.audioLanguage[1]};
        SendEvent event = EventsFactory.create(context, stream.configuration, 128, APICallTimeMs, values, stream.getRegisters());
        EventQueue.getInstance().add(event);

        values = new long[] { APICallTimeMs - startRequestTime, playbackWidth, playbackHeight };
        event = EventsFactory.create(context, stream.configuration, 127, APICallTimeMs, values, stream.getRegisters());
        EventQueue.getInstance().add(event);

        // PVR, NETWORK_PVR and ON_DEMAND each have their own start event. Every other media type,
        // including default, uses the channel event.
        switch (mediaType) {
            case PVR:
                values = new long[] { APICallTimeMs - startRequestTime, 0, 0, startCause.getValue() };
                event = EventsFactory.create(context, stream.configuration, 307, APICallTimeMs,
                        values, stream.getRegisters());
                EventQueue.getInstance().add(event);
                break;
            case NETWORK_PVR:
                values = new long[] { APICallTimeMs - startRequestTime, 0, 0, startCause.getValue() };
                event = EventsFactory.create(context, stream.configuration, 307, APICallTimeMs, values, stream.getRegisters());
                EventQueue.getInstance().add(event);
                break;
            case ON_DEMAND:
                values = new long[] { APICallTimeMs - startRequestTime, 0, 0, startCause.getValue() };
                event = EventsFactory.create(context, stream.configuration, 254, APICallTimeMs, values, stream.getRegisters());
                EventQueue.getInstance().add(event);
                break;
            case LINEAR_CHANNEL:
                values = new long[] { APICallTimeMs - startRequestTime, 0, 0, startCause.getValue() };
                event = EventsFactory.create(context, stream.configuration, 162, APICallTimeMs, values, stream.getRegisters());
                EventQueue.getInstance().add(event);
                break;
            case BROADCAST_CHANNEL:
                // the same as LINEAR_CHANNEL
                values = new long[] { APICallTimeMs - startRequestTime, 0, 0, startCause.getValue() };
                event = EventsFactory.create(context, stream.configuration, 162, APICallTimeMs, values, stream.getRegisters());
                EventQueue.getInstance().add(event);
                break;
            default:
                values = new long[] { APICallTimeMs - startRequestTime, 0, 0, startCause.getValue() };
                event = EventsFactory.create(context, stream.configuration, 162, APICallTimeMs, values, stream.getRegisters());
                EventQueue.getInstance().add(event);
                break;
        }

        playbackWasStarted = true;
        stream.errorHandler.stallTime = 0;
        setLastPlaybackTime(timeMs);
        lastTime = APICallTimeMs;
        playbackStartedTime = APICallTimeMs;
        timeInPause = 0;

        playing = true;

        return Status.OK;
    }

    /**
     * An indication of the metadata updated for an active stream Supports anciliary call with metadata for streams
     * that didn't send unicast metadata
     *
     * @param APICallTimeMs Indicates where a call to playbackProgress is placed
     * @param metadata      The activity type
     * @return Status of execution
     */
    Status playbackMetadataChange(long APICallTimeMs, Map<String, String> metadata) {

        if (!InputValidator.playbackMetadataChange(APICallTimeMs, metadata)) {

            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "timeMs:" + APICallTimeMs, "metadata: null");

            return Status.ERROR;
        }

        return stream.metadata.updateMetadataRequest(metadata, mediaType);
    }

    /**
     * Sets the current playback position and generates the Playback Started event. This method should be called when
     * either an Audio or a Video Stream starts rendering to allow for the delay between a relay client and a render
     * client on a single device
     *
     * @param APICallTimeMs   Indicates where a call to playbackStarted is placed
     * @param valueAtMediaTime      The position value corresponding to the media stream
     * @param offset          Media file offset
     * @return OK if success and Status.Error if error
     */
    private Status playbackStarted(long APICallTimeMs, long valueAtMediaTime, long offset) {

        setAssetisedSessionActive(true);
        startPlaybackSettleTimer();
        stream.addBatteryHeadsetAndVolumeListeners();
        MonitorLog.info(context, stream.configuration, "Event add: playback_started",
                new String[]{"time_ms="+valueAtMediaTime, "start_cause="+startCause});

        // Process start or restore scenario
        if (stream.errorHandler.slowStartTimersStarted) {
            stream.errorHandler.stopSlowStartTimer();
            sendStartedEvent();
        } else {
            sendPlaybackRestoredEvent(APICallTimeMs, Math.max(audioStartedTime - stream.errorHandler.noServiceTime, videoStartedTime - stream.errorHandler.noServiceTime));
            stream.errorHandler.noServiceErrorSent = false;
            stream.errorHandler.noServiceTime = 0;
        }

        // This forces a media offset event, as long as the position differs from the last one
        // sent.
        sendMediaOffsetEvent(APICallTimeMs, valueAtMediaTime);
        setLastPlaybackTime(valueAtMediaTime);

        playbackWasStarted = true;
        stream.errorHandler.stallTime = 0;
        lastTime = APICallTimeMs;
        // playbackStartedTime is the base for the played time computed in playbackStopped and for
        // getCurrentPlaybackPosition.
        playbackStartedTime = APICallTimeMs - offset;
        timeInPause = 0;

        playing = true;
        // Cleared so that a later start of an AUDIO_VIDEO stream again waits for both halves.
        audioStarted = false;
        videoStarted = false;

        return Status.OK;
    }

    /**
     * Called when the user has requested a stream stop. Stop is triggered immediately, although the stream does not
     * stop instantaneously. The playbackStopped method invocation is trigered after that, once the stream has stopped.
     *
     * @param APICallTimeMs Indicates where a call to playbackStopRequested is placed
     * @return Status.OK
     */
    Status playbackStopRequested(long APICallTimeMs) {
        MonitorLog.info(context, stream.configuration,
                "playback_stop_requested (not currently supported)", new String[]{""});
        return Status.OK;
    }

    /**
     * Indicates that a stream has stopped. Must be called on every stop request. Called when any media stream stops.
     *
     * @param APICallTimeMs Timestamp when the playback_stopped API is called
     * @param timeMs        Timestamp of the latest known Client's timestamp from a playback_progress call.
     * @param cause         The cause of a given termination of the playback
     * @param offset        Media offset
     * @return OK if success and Status.Error if error
     */
    Status playbackStopped(long APICallTimeMs, long timeMs, EndCause cause, long offset) {
        if (!InputValidator.playbackStopped(timeMs, cause)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "timeMs:" + timeMs, "endCause:" + cause);
            return Status.ERROR;
        }

        SendEvent event;
        long timeInPlayback = 0;
        // Stop time on the same offset-adjusted scale as playbackStartedTime.
        long adjustedTimeMs = APICallTimeMs - offset;
        int lastErrorCount;
        int lastSecondError;

        playing = false;
        isPause = false;

        // Set error persist parameters and stop all error timers
        stream.errorHandler.checkTotalAndContinueCounters();
        lastErrorCount = stream.errorHandler.totalErrorCount;
        lastSecondError = stream.errorHandler.totalSecondsInError;
        if (stream.errorHandler.isInErrorPersist) {
            stream.errorHandler.cancelExitErrorTimer();
            stream.errorHandler.stopErrorPersist();
        }
        // The settle timer is restarted on stop, so error and stall reports stay suppressed for
        // the settle delay afterwards.
        startPlaybackSettleTimer();
        stream.errorHandler.stopSlowStartTimer();
        stream.removeBatteryAndVolumeListeners();

        // Without an open session there is nothing to summarise. The timers and listeners above
        // are still stopped, and the reset below still runs.
        if (!isAssetisedSessionActive() || mediaType == null) {
            MonitorLog.info(context, stream.configuration, "Event playback_stopped skipped:"
                    + " playback request was not called");
        } else {
            MonitorLog.info(context, stream.configuration, "Event add: playback_stopped",
                    new String[]{"time_ms="+timeMs, "end_cause="+cause});

            // Played time is the elapsed time since start minus pauses and stalls, counting any
            // pause or stall still open at stop. For example, a start at 1000, a stop at 61000 and
            // 10000 in pause give 50000 ms, sent as seconds.
            if (playbackWasStarted) {
                if (0 < lastPauseTimeMills) {
                    timeInPause += adjustedTimeMs - lastPauseTimeMills;
                }
                if (isStalled && lastKnownProgressPlayingTime != 0) {
                    timeInPause += adjustedTimeMs - lastKnownProgressPlayingTime;
                }
                timeInPlayback = adjustedTimeMs - playbackStartedTime - timeInPause;
            }

            lastPauseTimeMills = 0;
            Log.d(TAG, "[pause/seek] " + "Time in pause = " + timeInPause);

            // include summary event
            switch (mediaType) {
                case PVR:
                case NETWORK_PVR:
                    event = EventsFactory.create(context, stream.configuration, 400, APICallTimeMs, new long[] {
                            MonitorUtils.millisecondsToSeconds(timeInPlayback), 0, 0, cause.getValue()
                    }, stream.getRegisters(), offset);
                    EventQueue.getInstance().add(event);

                    // The error summary events only go out when playback really started. Their
                    // timestamps are 1 and 2 ms after the summary, so they sort after it.
                    if (playbackWasStarted) {
                        event = EventsFactory.create(context, stream.configuration,
                                401, APICallTimeMs + 1, new long[] { lastSecondError }, stream.getRegisters(), offset);
                        EventQueue.getInstance().add(event);
                        event = EventsFactory.create(context, stream.configuration,
                                402, APICallTimeMs + 2, new long[] { lastErrorCount }, stream.getRegisters(), offset);
                        EventQueue.getInstance().add(event);
                    }
                    break;

                case ON_DEMAND:
                    event = EventsFactory.create(context, stream.configuration, 252, APICallTimeMs, new long[] {
                            MonitorUtils.millisecondsToSeconds(timeInPlayback), 0, 0, cause.getValue()
                    }, stream.getRegisters(), offset);
                    EventQueue.getInstance().add(event);

                    if (playbackWasStarted) {
                        event = EventsFactory.create(context, stream.configuration,
                                255, APICallTimeMs + 1, new long[] { lastSecondError }, stream.getRegisters(), offset);
                        EventQueue.getInstance().add(event);
                        event = EventsFactory.create(context, stream.configuration,
                                256, APICallTimeMs + 2, new long[] { lastErrorCount }, stream.getRegisters(), offset);
                        EventQueue.getInstance().add(event);
                    }
                    break;

                case LINEAR_CHANNEL:
                case BROADCAST_CHANNEL:
                default:
                    event = EventsFactory.create(
                            context, stream.configuration, 161, APICallTimeMs,
                            new long[] { MonitorUtils.millisecondsToSeconds(timeInPlayback), 0, 0, cause.getValue() },
                            stream.getRegisters(), offset);
                    EventQueue.getInstance().add(event);

                    if (playbackWasStarted) {
                        event = EventsFactory.create(context, stream.configuration,
                                164, APICallTimeMs + 1, new long[] { lastSecondError }, stream.getRegisters(), offset);
                        EventQueue.getInstance().add(event);
                        event = EventsFactory.create(context, stream.configuration,
                                165, APICallTimeMs + 2, new long[] { lastErrorCount }, stream.getRegisters(), offset);
                        EventQueue.getInstance().add(event);
                    }
                    break;
            }

            // A final offset event goes out only if the stop position drifted from the expected
            // one.
            sendMediaOffsetEventIfDrift(APICallTimeMs, timeMs);

            setLastPlaybackTime(timeMs);
        }

        isStalled = false;
        playbackWasStarted = false;
        stream.errorHandler.stallTime = 0;
        lastReplayRate = 1.0f;
        lastTime = APICallTimeMs;
        setAssetisedSessionActive(false);
        stream.errorHandler.lastErrorStart = 0;
        stream.errorHandler.totalSecondsInError = 0;
        stream.errorHandler.totalErrorCount = 0;
        lastKnownProgressPlayingTime = 0;

        // mediaUrl becomes null here rather than UNKNOWN as in playbackRequest and resetVariables.
        mediaUrl = null;

        lastMediaOffsetCheckTime = 0;
        indicatedAudioBitAverageRate.clear();
        observedAudioBitAverageRate.clear();
        indicatedVideoBitAverageRate.clear();
        observedVideoBitAverageRate.clear();
        indicatedFrameAverageRate.clear();
        observedFrameAverageRate.clear();

        // The stream is freed only after every field of this session has been reset.
        stream.freeStream();
        return Status.OK;
    }

    /**
     * ONLY USE FOR VIDEO STREAM Indicates a streaming playback error. Aggregates over the error per aggregation
     * period. Note: For ECO Observations are sent as one summary per aggregation period as long as there is at least
     * one observation to log. The erroneous media state is monitored. Only report what happened to the user. If the
     * Agent is playing media one frame at a time it reports that one (dropped) frame at a time. Dropped Frames: for at
     * least one frame, the platform does not decode or render a frame. The collection system receives the dropped frame
     * count for the event.
     *
     * @param type          The error reason
     * @param streamType    Type of stream this event error relates to
     * @param playbackErrorType Type of playback error.
     * @param count         Number of consecutive playbackErrorReport reports that have the same reason (consecutive errors)
     * @param offset        Media file offset
     * @return Status of execution
     */
    Status playbackErrorReport(int type, StreamType streamType,
                                PlaybackErrorType playbackErrorType, int count, long offset) {
        if (!InputValidator.playbackErrorReport(type, streamType, playbackErrorType, count)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "reason:" + type, "streamType:" + streamType,
                                        "playbackErrorType:" + playbackErrorType, "count:" + count, "offset:" + offset);
            return Status.ERROR;
        }

        // Errors are ignored while paused or while the playback is settling
        boolean shouldReport = lastPauseTimeMills == 0 && !playbackSettleTimerStarted;
        if (shouldReport) {
            stream.errorHandler.playbackError(type, streamType, playbackErrorType, count, offset);
        }
        return Status.OK;
    }

    /**
     * Notifies that the playbackRate has changed. this does not reflect the same as the playbackProgress playback Rate
     * indicator, this method is exclusively for rates other than 1. Also if the stream is paused or forwarded this
     * method might not be useful for rate changes
     *
     * @param APICallTimeMs   Time Stamp when a given action is generated and is provided when the next event is collected
     * @param timeMs          NULL is allowed for this parameter, if the Agent has no access to the media clock
     * @param rate            Value of the playback speed
     * @param offset          Media file offset
     * @return OK if success and Status.Error if error
     */
    Status playbackAccelerated(long APICallTimeMs, long timeMs, float rate, long offset) {

        // A repeated rate is ignored. lastReplayRate starts at 1.0 and returns to it on stop, so
        // reporting 1.0 from that state sends nothing.
        if (lastReplayRate == rate) {
            MonitorLog.methodCall(context, stream.configuration, MonitorLog.getMethodName(), new String[]{"skip duplicated call"});
            return Status.OK;
        }

        // A rate of 0 is rejected
        if (rate != 0.0f) {
            long eventRate;
            SendEvent event;
            startPlaybackSettleTimer();
            // The rate is sent as a positive percentage, truncated. For example, -2.5 becomes 250
            // and 0.333 becomes 33. The sign only picks which of the two event ids is used.
            eventRate = Math.abs((long)(100 * rate));

            if (rate > 0) {
                event = EventsFactory.create(context, stream.configuration, 374,
                        APICallTimeMs, new long[]{eventRate}, stream.getRegisters(), offset);
                EventQueue.getInstance().add(event);
            } else {
                event = EventsFactory.create(context, stream.configuration, 375,
                        APICallTimeMs, new long[]{eventRate}, stream.getRegisters(), offset);
                EventQueue.getInstance().add(event);
            }

            sendMediaOffsetEventIfDrift(APICallTimeMs, timeMs);

            // The new rate is stored after the drift check, so that check still scales by the
            // previous rate.
            setLastPlaybackTime(timeMs);
            lastReplayRate = rate;
        }

        return rate == 0.0f ? Status.ERROR: Status.OK;
    }

    /**
     * Indicates a stream has paused
     * Call only when playing
     *
     * @param APICallTimeMs   Timestamp when audio or video paused Android receive event from player
     * @param timeMs Time position where the stream is paused
     * @return Status.OK
     */
    Status playbackPaused(long APICallTimeMs, long timeMs, long offset) {
        // Only a playing, unpaused stream can pause. Repeated pause calls are ignored and still
        // return OK.
        if (!playing || isPause) {
            return Status.OK;
        }

        MonitorLog.info(context, stream.configuration, "Event add: playback_paused",
                new String[]{"time_ms=" + timeMs});
        SendEvent event = EventsFactory.create(context, stream.configuration, 369,
                APICallTimeMs, new long[]{0, timeMs}, stream.getRegisters(), offset);
        EventQueue.getInstance().add(event);
        sendMediaOffsetEventIfDrift(APICallTimeMs, timeMs);

        setLastPlaybackTime(timeMs);
        isPause = true;
        // A nonzero value marks the pause as open. Stall detection, error reporting and the played
        // time in playbackStopped all read it.
        lastPauseTimeMills = APICallTimeMs;

        return Status.OK;
    }

    /**
     * Indicates a stream has resumed
     *
     * @param APICallTimeMs   Timestamp when audio or video resumed Android receive event from player
     * @param timeMs Time position where where the stream is resumed (afetr device unlock)
     * @param offset        Media file offset
     * @return Status.OK
     */

    Status playbackResumed(long APICallTimeMs, long timeMs, long offset) {
        SendEvent event;
        if (playing && isPause) {
            // The pause length is added to timeInPause. For example, a pause at 30000 resumed at
            // 34000 adds 4000.
            if (0 < lastPauseTimeMills) {
                timeInPause += APICallTimeMs - lastPauseTimeMills;
                Log.d(TAG, "[pause/seek] " + "added to timeInPause " + (APICallTimeMs - lastPauseTimeMills));
            }

            lastPauseTimeMills = 0;
            lastTime = APICallTimeMs;
            isPause = false;
            playbackResumedTime = APICallTimeMs;
            // Cleared so that an AUDIO_VIDEO restore waits for both per-track resume calls that
            // follow this resume.
            audioResumed = false;
            videoResumed = false;
            startPlaybackSettleTimer();

            MonitorLog.info(context, stream.configuration, "Event add: playback_resumed",
                    new String[]{"time_ms="+timeMs});

            event = EventsFactory.create(context, stream.configuration, 373,
                    APICallTimeMs, new long[]{0, timeMs}, stream.getRegisters(), offset);
            EventQueue.getInstance().add(event);
            sendMediaOffsetEvent(APICallTimeMs, timeMs);
            setLastPlaybackTime(timeMs);
        }

        return Status.OK;
    }


    /**
     * ONLY FOR MULTI STREAMS (STREAM_AUDIO + STREAM_VIDEO)
     * Indicates Audio stream (STREAM_AUDIO) has resumed
     *
     * @param APICallTimeMs   Timestamp when audio stream resumed Android receive event
     * @param mediaTime Time position where where the audio stream is resumed (after device unlock)
     * @param offset        Media file offset
     * @return Status.OK
     */
    Status playbackResumedAudio(long APICallTimeMs, long mediaTime, long offset) {
        if (playing) {
            audioResumed = true;
            // Clamped at zero in case the track resume is stamped before playbackResumed.
            long timeAfterResume = APICallTimeMs - playbackResumedTime;
            if (timeAfterResume < 0) {
                timeAfterResume = 0;
            }
            // For AUDIO_VIDEO the shared restore event goes out only once both tracks have
            // resumed. A VIDEO stream type ignores this call.
            if (streamType != null) {
                switch (streamType) {
                    case AUDIO:
                        sendRestoredAudioEvent(timeAfterResume, offset);
                        sendPlaybackRestoredEvent(APICallTimeMs, timeAfterResume);
                        sendMediaOffsetEvent(APICallTimeMs, mediaTime);
                        setLastPlaybackTime(mediaTime);
                        break;
                    case AUDIO_VIDEO:
                        sendRestoredAudioEvent(timeAfterResume, offset);
                        if (videoResumed) {
                            sendPlaybackRestoredEvent(APICallTimeMs, timeAfterResume);
                            sendMediaOffsetEvent(APICallTimeMs, mediaTime);
                            setLastPlaybackTime(mediaTime);
                        }
                        break;
                }
            }
        }

        return Status.OK;
    }

    /**
     * ONLY FOR MULTI STREAMS (STREAM_AUDIO + STREAM_VIDEO)
     * Indicates Video stream (STREAM_VIDEO) has resumed
     *
     * @param APICallTimeMs   Timestamp when video stream resumed Android receive event
     * @param mediaTime Time position where where the video stream is resumed (after device unlock)
     * @param offset        Media file offset
     * @return Status.OK
     */
    Status playbackResumedVideo(long APICallTimeMs, long mediaTime, long offset) {
        if (playing) {
            videoResumed = true;
            long timeAfterResume = APICallTimeMs - playbackResumedTime;
            if (timeAfterResume < 0) {
                timeAfterResume = 0;
            }
            // Mirrors the audio case. An AUDIO stream type ignores this call.
            if (streamType != null) {
                switch (streamType) {
                    case VIDEO:
                        sendRestoredVideoEvent(timeAfterResume, offset);
                        sendPlaybackRestoredEvent(APICallTimeMs, timeAfterResume);
                        sendMediaOffsetEvent(APICallTimeMs, mediaTime);
                        setLastPlaybackTime(mediaTime);
                        break;
                    case AUDIO_VIDEO:
                        sendRestoredVideoEvent(timeAfterResume, offset);
                        if (audioResumed) {
                            sendPlaybackRestoredEvent(APICallTimeMs, timeAfterResume);
                            sendMediaOffsetEvent(APICallTimeMs, mediaTime);
                            setLastPlaybackTime(mediaTime);
                        }
                        break;
                }
            }
        }

        return Status.OK;
    }

    /**
     * Notifies that the position has changed in terms of media time
     * Call only before seek event
     *
     * @param APICallTimeMs  Timestamp when the player finished a seek.
     * @param timeMs Position seek value
     * @param offset       Media file offset
     * @return Status.OK
     */
    Status playbackSeek(long APICallTimeMs, long timeMs, long offset) {
        // A seek to the position already recorded is treated as a duplicate and sends nothing.
        if (getLastPlaybackTime() == timeMs) {
            MonitorLog.methodCall(context, stream.configuration, MonitorLog.getMethodName(), new String[]{"skip duplicated call"});
            return Status.OK;
        }

        Log.i(TAG, "[pause/seek] seek " + timeMs);

        lastTime = APICallTimeMs;
        startPlaybackSettleTimer();
        MonitorLog.info(context, stream.configuration, "Event add: playback_seek", new String[]{"time_ms="+ timeMs});
        // The seek event is stamped with the device clock, not with the call time.
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 376,
                System.currentTimeMillis(), new long[]{0, timeMs}, stream.getRegisters(), offset));
        sendMediaOffsetEvent(APICallTimeMs, timeMs);
        setLastPlaybackTime(timeMs);

        return Status.OK;

    }

    /**
     * Notifies that the playback resolution has changed.
     *
     * @param timeMs        Time Stamp when a given action is generated
     * @param playbackWidth  The width where the video would have been rendered (to the view) on screen
     * @param playbackHeight The height where the video would have been rendered (to the view) on screen
     * @param offset         Media file offset
     * @return OK if playing, Status.ERROR otherwise
     */
    Status playbackResolutionChange(long timeMs, long playbackWidth,
                                    long playbackHeight, long offset) {
        if (!InputValidator.playbackResolutionChange(timeMs, playbackWidth, playbackHeight)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "timeMs:" + timeMs, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight);
            return Status.ERROR;
        }

        long playbackWidthInt = MonitorUtils.toUnsignedInteger(playbackWidth);
        long playbackHeightInt = MonitorUtils.toUnsignedInteger(playbackHeight);

        SendEvent event;
        Status result = Status.ERROR;
        // Resolution changes are only reported while playing. Otherwise ERROR is returned with no
        // event.
        if (playing) {
            event = EventsFactory.create(context, stream.configuration, 129,
                    System.currentTimeMillis(), new long[]{0, playbackWidthInt, playbackHeightInt}, stream.getRegisters(), offset);
            EventQueue.getInstance().add(event);
            setLastPlaybackTime(timeMs);
            result = Status.OK;
        }

        return result;
    }

    /**
     * Notifies that the audio language has changed.
     *
     * @param APICallTimeMs    Indicates where a call to audio language change is placed
     * @param audioLanguage    Audio language on the audio content in ISO 639-2/T format
     * @param offset           Media file offset
     * @return OK if playing, Status.ERROR otherwise
     */
    Status playbackLanguageChange(long APICallTimeMs, String audioLanguage, long offset) {
        SendEvent event;
        Status result = Status.ERROR;
        if (playing) {
            setLastPlaybackTime(APICallTimeMs);
            this.audioLanguage = MonitorUtils.parseLanguage(audioLanguage);
            long[] values = new long[] { 0, this.audioLanguage[0], this.audioLanguage[1] };
            event = EventsFactory.create(context, stream.configuration, 130,
                    System.currentTimeMillis(), values, stream.getRegisters(), offset);
            EventQueue.getInstance().add(event);
            result = Status.OK;
        }

        return result;
    }

    private void sendRestoredAudioEvent(long timeAfterResume, long offset) {
        MonitorLog.info(context, stream.configuration, "Event add: audio_restored",
                new String[]{"time_after_resume=" + timeAfterResume});

        SendEvent event;
        event = EventsFactory.create(context, stream.configuration, 292,
                System.currentTimeMillis(), new long[]{timeAfterResume}, stream.getRegisters(), offset);
        EventQueue.getInstance().add(event);
    }

    private void sendRestoredVideoEvent(long timeAfterResume, long offset) {
        MonitorLog.info(context, stream.configuration, "Event add: video_restored",
                new String[]{"time_after_resume=" + timeAfterResume});

        SendEvent event;
        event = EventsFactory.create(context, stream.configuration, 291,
                System.currentTimeMillis(), new long[]{timeAfterResume}, stream.getRegisters(), offset);
        EventQueue.getInstance().add(event);
    }

    /**
     * Restore events need an open session. The media type picks the event id, and channel types
     * share the default.
     */
    private void sendPlaybackRestoredEvent(long APICallTimeMs, long timeAfterResume) {
        if (!isAssetisedSessionActive() || mediaType == null) {
            return;
        }

        SendEvent event;
        switch (mediaType) {
            case PVR:
            case NETWORK_PVR:
                event = EventsFactory.create(context, stream.configuration, 308,
                        APICallTimeMs, new long[]{timeAfterResume}, stream.getRegisters());
                EventQueue.getInstance().add(event);
                break;
            case ON_DEMAND:
                event = EventsFactory.create(context, stream.configuration, 295,
                        APICallTimeMs, new long[]{timeAfterResume}, stream.getRegisters());
                EventQueue.getInstance().add(event);
                break;
            case LINEAR_CHANNEL:
            case BROADCAST_CHANNEL:
            default:
                event = EventsFactory.create(context, stream.configuration, 293,
                        APICallTimeMs, new long[]{timeAfterResume}, stream.getRegisters());
                EventQueue.getInstance().add(event);
                break;
        }
    }

    private void sendStartedEvent() {
        SendEvent event;
        long values[];
        // Stamped 1 ms after the later of the audio and video start times, so it sorts after both
        // per-track events. Time to first frame is measured from the start request to the same
        // point.
        long eventTime = Math.max(audioStartedTime, videoStartedTime) + 1;
        long timeToFirstFrame = Math.max(audioStartedTime, videoStartedTime) - startRequestTime;

        if (mediaType == null) {
            return;
        }
        switch (mediaType) {
            case PVR:
            case NETWORK_PVR:
                values = new long[] { timeToFirstFrame, 0, 0, startCause.getValue() };
                event = EventsFactory.create(context, stream.configuration, 307, eventTime, values, stream.getRegisters(), 0);
                EventQueue.getInstance().add(event);
                break;
            case ON_DEMAND:
                values = new long[] { timeToFirstFrame, 0, 0, startCause.getValue() };
                event = EventsFactory.create(context, stream.configuration, 254, eventTime, values, stream.getRegisters(), 0);
                EventQueue.getInstance().add(event);
                break;
            case LINEAR_CHANNEL:
                values = new long[]{timeToFirstFrame, 0, 0, startCause.getValue()};
                event = EventsFactory.create(context, stream.configuration, 162, eventTime, values, stream.getRegisters(), 0);
                EventQueue.getInstance().add(event);
                break;
            case BROADCAST_CHANNEL:
                // the same as LINEAR_CHANNEL
                values = new long[]{timeToFirstFrame, 0, 0, startCause.getValue()};
                event = EventsFactory.create(context, stream.configuration, 162, eventTime, values, stream.getRegisters(), 0);
                EventQueue.getInstance().add(event);
                break;
            default:
                values = new long[]{timeToFirstFrame, 0, 0, startCause.getValue()};
                event = EventsFactory.create(context, stream.configuration, 162, eventTime, values, stream.getRegisters(), 0);
                EventQueue.getInstance().add(event);
                break;
        }
    }

    /**
     * AUDIO needs only the audio call and VIDEO only the video call. AUDIO_VIDEO needs both flags
     * set. Any other or null type never triggers a start.
     */
    private boolean needSendPlaybackStarted(boolean isVideo) {
        if (streamType != null) {
            switch (streamType) {
                case AUDIO:
                    return !isVideo;
                case VIDEO:
                    return isVideo;
                case AUDIO_VIDEO:
                    return audioStarted && videoStarted;
            }
        }
        return false;
    }

    /**
     * Any running settle timer is replaced. A delay_playback_settle of zero or less leaves the
     * flag false, so nothing is suppressed.
     */
    private void startPlaybackSettleTimer() {
        cancelPlaybackSettleTimer();
        playbackSettleTimerStarted = false;

        long delayPlaybackSettle = stream.configuration.getLong("delay_playback_settle");
        Log.d(TAG, "PlaybackSettleTimer: startPlaybackSettleTimer() called (" + delayPlaybackSettle + ")");

        if (0 < delayPlaybackSettle) {
            playbackSettleTimerStarted = true;
            settleTimerRunnable = new SettleTimerRunnable();
            settleHandler.postDelayed(settleTimerRunnable, delayPlaybackSettle);
        } else {
            Log.d(TAG, "PlaybackSettleTimer: PlaybackSettleTimer does not started: error delay");
        }
    }

    private void cancelPlaybackSettleTimer() {
        Log.d(TAG, "PlaybackSettleTimer: cancelPlaybackSettleTimer() called (cancel)");
        // Removes only the most recently posted runnable. The flag is cleared whether or not one
        // was pending.
        if (settleTimerRunnable != null) {
            settleHandler.removeCallbacks(settleTimerRunnable);
        }
        playbackSettleTimerStarted = false;
    }

    long getLastPlaybackTime() {
        return lastPlaybackTime;
    }

    void setLastPlaybackTime(long timeMs) {
        lastPlaybackTime = timeMs;
    }


    void setAssetisedSessionActive(boolean isActive) {

        if (assetisedSessionActive != isActive) {
            assetisedSessionActive = isActive;
        }

    }

    boolean isAssetisedSessionActive() {
        return assetisedSessionActive;
    }

    private void addConsumptionMethodEventToQueue(String consumptionMethod, long offset) {
        long fnvHash;
        SendEvent event;

        // The same hash keys both the queued event and the content sent through NetworkManager.
        fnvHash = MonitorUtils.getFNVHashByModule(consumptionMethod);
        event = EventsFactory.create(context, stream.configuration, 125, System.currentTimeMillis(),
                new long[]{fnvHash}, stream.getRegisters(), offset);
        EventQueue.getInstance().add(event);
        NetworkManager.sendContent(context, 2, fnvHash, consumptionMethod);
    }

    private void sendVideoOnDemandEvent(long APICallTimeMs, long offset, IdentifiedType type, String identifier) {
        // Non-URL identifiers always send the plain on-demand request. URL identifiers send it
        // only when the helper returns true.
        Boolean sendEvent = true;

        if (IdentifiedType.URL == type) {
            sendEvent = sendVideoOnDemandEventWithIpAddress(APICallTimeMs, offset, identifier);
        }

        if (sendEvent) {
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                    251, APICallTimeMs, null, stream.getRegisters(), offset));
        }
    }


    /**
     * Sends the on-demand start request with the server address when the url host is an IP address, or looks the
     * host up and sends the server address once it is resolved.
     *
     * @return true if the caller still has to send the plain on-demand start request
     */
    private boolean sendVideoOnDemandEventWithIpAddress(final long APICallTimeMs, final long offset, String url) {
        boolean waitForDNSResponse;

        try {
            waitForDNSResponse = true;
            final URI uri = new URI(url);
            String domain = uri.getHost();
            if (domain == null) {
                // A URL without a host falls back to the plain request.
                return true;
            }

            // URI.getPort returns -1 when the URL has no explicit port, and that value is sent as
            // is.
            final long port = uri.getPort();

            if (MonitorUtils.isIpAddress(domain)) {
                waitForDNSResponse = false;
                long ipAddress = MonitorUtils.ipAddressToLong(domain);
                long[] values = null;
                // An address that converts to 0 sends the event with no values.
                if (ipAddress != 0) {
                    values = new long[]{-1, ipAddress, port};
                }
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                        251, APICallTimeMs, values, stream.getRegisters(), offset));

            } else {
                // The no-argument Handler binds to the looper of the calling thread, so this must
                // run on a thread that has one. The resolved address arrives later as a separate
                // event, and only when the reply is a Long.
                NetworkManager.loadIpAddressFromDomain(context, domain, new Messenger(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.obj != null && msg.obj instanceof Long) {
                            long[] values = null;
                            long ipAddress = (Long) msg.obj;
                            if (ipAddress != 0) {
                                values = new long[]{0, 0, ipAddress, port};
                            }
                            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                                    258, APICallTimeMs, values, stream.getRegisters(), offset));
                        }
                    }
                }));
            }

        } catch (URISyntaxException e) {
            waitForDNSResponse = false;
            Log.e(TAG, "Can not get domain from url", e);
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                    251, APICallTimeMs, null, stream.getRegisters(), offset));
        }

        // True for the DNS branch as well, so the caller also sends the plain request before the
        // resolved-address event arrives.
        return waitForDNSResponse;
    }

    long getContentId() {
        return contentId;
    }

    /**
     * Automatic content_id detection by url
     *
     * @param url
     * @param defaultContentId
     */
    void detectIdByUrl(String url, long defaultContentId) {
        long fnvHash;

        // An empty or local-file URL keeps the supplied default id instead of a URL hash.
        if (TextUtils.isEmpty(url) || MonitorUtils.isLocalFile(url)) {
            setContentId(defaultContentId);
            return;
        }

        fnvHash = MonitorUtils.getFNVHashByModule(url);

        Log.d(TAG, "ContentId: " + fnvHash);

        // set content id
        setContentId(fnvHash);
    }

    void setContentId(long contentId) {
        Log.d(TAG, "[content_id] setContentId(long) called with value " + contentId);
        this.contentId = contentId;
    }

    private void sendMediaOffsetEvent(long APICallTimeMs, long mediaOffset) {
        // Sent only when the position changed since the last offset event. For example, 12345 ms
        // is sent as 12 s and 345 ms.
        if (lastMediaOffset != mediaOffset) {
            long offsetSec = mediaOffset / 1000;
            long offsetMs = mediaOffset % 1000;
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                    551, System.currentTimeMillis(),
                    new long[]{offsetSec, offsetMs}, stream.getRegisters()));
            lastMediaOffset = mediaOffset;
            // Resets the reference point for the next drift check.
            lastMediaOffsetCheckTime = APICallTimeMs;
        }
    }

    private void sendMediaOffsetEventIfDrift(long APICallTimeMs, long mediaOffset) {
        // No drift check while stopped or paused, or when the position matches the recorded one.
        if (getLastPlaybackTime() == mediaOffset || !playing || isPause) {
            return;
        }

        // video media offset by time drift
        long timeDelta = APICallTimeMs - lastMediaOffsetCheckTime;
        long offsetDelta = mediaOffset - lastMediaOffset;

        // Wall time is scaled by the replay rate to get the expected media advance. For example,
        // 2000 ms at rate 1.5 expects 3000 ms. The threshold from offsetdrift is scaled by the
        // same rate.
        timeDelta = timeDelta * (long)(lastReplayRate * 100)/100;

        long drift = Math.abs(timeDelta - offsetDelta);

        if (drift >= (long) Math.abs(stream.configuration.getLong("offsetdrift").floatValue() * lastReplayRate)) {
            sendMediaOffsetEvent(APICallTimeMs, mediaOffset);
        }
    }

    void sendPendingPvrEvent() {
        if (stream.playback.pendingPvrStartEvent != null) {
            // The held event was built earlier with the content id of that moment. contentId is
            // set to UNKNOWN as the event is released.
            stream.playback.setContentId(CONTENT_ID_UNKNOWN);
            EventQueue.getInstance().add(stream.playback.pendingPvrStartEvent);
            stream.playback.pendingPvrStartEvent = null;
        }
    }

    long getCurrentPlaybackPosition(long APICallTime) {
        // Measured from the offset-adjusted start and ignoring pauses.
        return APICallTime - playbackStartedTime;
    }

    void resetVariables() {
        mediaType = MediaType.UNKNOWN;
        startCause = StartCause.UNKNOWN;
        streamType = StreamType.AUDIO;
        contentId = CONTENT_ID_PENDING;
        identifier = UNKNOWN;
        identifiedType = IdentifiedType.UNKNOWN;
        mediaUrl = UNKNOWN;
        method = DeliveryType.UNKNOWN;
        startRequestTime = 0;
        // -1 rather than 0, so a first position of 0 still counts as a change in the seek and
        // drift checks.
        lastPlaybackTime = -1;
        playbackResumedTime = 0;
        lastReplayRate = 1.0f;
        lastTime = 0;
        lastPlaybackProgressCall = 0;
        lastPauseTimeMills = 0;
        timeInPause = 0;
        audioLanguage = new long[] {0, 0};

        playing = false;
        isStalled = false;
        isPause = false;
        audioExpected = true;
        videoExpected = true;
        audioStarted = false;
        videoStarted = false;
        audioResumed = false;
        videoResumed = false;
        audioStartedTime = 0;
        videoStartedTime = 0;
        playbackStartedTime = 0;
        indicated = 0;
        lastKnownProgressPlayingTime = 0;
        observed = 0;

        // Fresh Rate objects replace the old ones instead of clearing them.
        indicatedAudioBitAverageRate = new Rate();
        observedAudioBitAverageRate = new Rate();
        indicatedVideoBitAverageRate = new Rate();
        observedVideoBitAverageRate = new Rate();
        indicatedFrameAverageRate = new Rate();
        observedFrameAverageRate = new Rate();
        referenceCode = null;
        pendingPvrStartEvent = null;

        playbackWasStarted = false;
        setAssetisedSessionActive(false);

        playbackSettleTimerStarted = false;
        // Also removes any pending settle callback, so it cannot fire into the reset state.
        cancelPlaybackSettleTimer();

        expectedPlayTime = -1;
        lastStreamType = null;
    }

    // ---------------------------------------------------------------------------------------------
    //
    // JNP Interface helpers
    //
    // ---------------------------------------------------------------------------------------------

    /**
     * Clears the settle flag once the playback settle delay has passed
     */
    private class SettleTimerRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "PlaybackSettleTimer: settle time finished");
            // Runs on the settle HandlerThread and only clears the flag.
            playbackSettleTimerStarted = false;
        }
    }
}
