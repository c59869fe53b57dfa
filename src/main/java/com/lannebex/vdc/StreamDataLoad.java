/*
 * Reports the data-loading life of one stream as events on the shared EventQueue singleton: load
 * start, server addresses, errors, underrun, overrun and completion. Each method builds a long[]
 * payload through EventsFactory with the stream's configuration, registers and usually a media
 * offset, then returns a Monitor.Status. State is shared through the Stream object:
 * stream.downloading is set by a successful start and gates dataLoadComplete and dataLoadError,
 * which return ERROR until a start has run. The recordingId kept here fills the recording_id slot
 * of the load events until completion or reset clears it. The identifier-based start hands off to
 * the URL-based start, so one start passes through two validations.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

final class StreamDataLoad {

    private static final String TAG = StreamDataLoad.class.getSimpleName();

    /**
     * Application context passed to EventsFactory and MonitorLog on every event and log call.
     */
    private Context context;
    /**
     * Shared per-stream state; every method here reads or writes its playback, downloading,
     * configuration and registers.
     */
    private Stream stream = null;

    // Data loading last values
    String recordingId = null;

    StreamDataLoad(Context applicationContext, Stream mStream) {
        this.context = applicationContext;
        stream = mStream;
    }

    /**
     * Fails with ERROR, and changes nothing, unless an assetised playback session is active and
     * the URL and method pass validation.
     */
    @Deprecated
    Monitor.Status dataLoadStarting(String url, Monitor.DeliveryType method,
                                    long mediaOffset) {

        //if playback session is not active or the input is not valid
        if (!stream.playback.isAssetisedSessionActive()
                || !InputValidator.dataStarting(url, method)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "url:" + url
                    , "method:" + method);
            return Monitor.Status.ERROR;
        }

        // The stored URL and method are what the identifier-based start passes back in here on its
        // next call.
        stream.playback.mediaUrl = url;
        stream.playback.sendPendingPvrEvent();
        // Playback counters restart for the new load: last playback time, stall time and media
        // offset check time go to 0, replay rate to 1, and lastTime to now.
        stream.playback.setLastPlaybackTime(0);

        stream.playback.method = method;
        stream.errorHandler.stallTime = 0;
        stream.playback.lastReplayRate = 1;
        stream.playback.lastTime = System.currentTimeMillis();
        stream.playback.lastMediaOffsetCheckTime = 0;

        // The content id comes from the FNV hash of referenceCode when one is set, otherwise from
        // the URL; PVR media always gets -1.
        if (stream.playback.mediaType != Monitor.MediaType.PVR) {
            if (!TextUtils.isEmpty(stream.playback.referenceCode)) {
                long hash = MonitorUtils.getFNVHashByModule(stream.playback.referenceCode);
                stream.playback.setContentId(hash);
            } else {
                stream.playback.detectIdByUrl(url, -1);
            }
        } else {
            stream.playback.setContentId(-1);
        }

        // Event 141 payload: delivery method value, status 0, and the recording-id hash, which is
        // 0 when no recordingId is held.
        long methodValue = method.getValue();
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration
                , 141, System.currentTimeMillis(), new long[]{
                        methodValue//method
                        , 0L//status
                        , getRecordingIdHash()//recording_id
                }, stream.getRegisters(), mediaOffset));
        // Set only on the success path, so a rejected start leaves dataLoadComplete and
        // dataLoadError returning ERROR.
        stream.downloading = true;
        return Monitor.Status.OK;
    }

    //with identifier
    Monitor.Status dataLoadStarting(Monitor.IdentifiedType identifiedType, String identifier,
                                    Monitor.MediaType mediaType, String recordingId,
                                    Map<Monitor.GenericAttributeKey, String> genericAttributes,
                                    long mediaOffset) {

        // A failed check returns ERROR before any state changes, so mediaType, identifier and
        // recordingId keep their previous values.
        if (!InputValidator.dataLoadStarting(identifiedType, identifier, mediaType, recordingId
                , genericAttributes)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "identifiedType:" + identifiedType
                    , "identifier:" + identifier, "mediaType:" + mediaType
                    , "recordingId:" + recordingId, "offset:" + mediaOffset);
            return Monitor.Status.ERROR;
        }

        // mediaType must be stored before the hand-off below, because the URL-based start reads it
        // to choose between a hashed content id and -1 for PVR.
        stream.playback.mediaType = mediaType;
        stream.metadata.updateMetadataRequest(mediaType);

        //set content id
        stream.playback.setIdentifier(identifier, identifiedType);

        // Replaces any earlier value, so a null here also drops the recording id from later
        // events.
        this.recordingId = recordingId;

        // BROADCAST_CHANNEL queues events 392 then 393, LINEAR_CHANNEL queues 309 then 310, each
        // with the hashed recording id and the stream handle; PVR and other media types queue
        // nothing here.
        if (recordingId != null) {
            switch (mediaType) {
                case PVR:
                    break;

                case BROADCAST_CHANNEL: {


                    EventQueue.getInstance().add(
                            EventsFactory.create(context, stream.configuration
                                    , 392, System.currentTimeMillis()
                                    , new long[]{
                                            MonitorUtils.getFNVHashByModule(recordingId)//recording_id
                                            , stream.streamHandle//stream
                                            , 0L
                                            , 0L
                                    }, stream.getRegisters(), mediaOffset)
                    );

                    EventQueue.getInstance().add(
                            EventsFactory.create(context, stream.configuration
                                    , 393, System.currentTimeMillis()
                                    , new long[]{
                                            MonitorUtils.getFNVHashByModule(recordingId) //recording_id
                                            , stream.streamHandle //stream
                                            , 0L
                                            , 0L
                                    }, stream.getRegisters(), mediaOffset)
                    );

                }
                break;

                case LINEAR_CHANNEL: {

                    EventQueue.getInstance().add(
                            EventsFactory.create(context, stream.configuration
                                    , 309, System.currentTimeMillis()
                                    , new long[]{
                                            MonitorUtils.getFNVHashByModule(recordingId)//recording_id
                                            , stream.streamHandle//stream
                                            , 0L
                                            , 0L
                                    }, stream.getRegisters(), mediaOffset)
                    );

                    EventQueue.getInstance().add(
                            EventsFactory.create(context, stream.configuration
                                    , 310, System.currentTimeMillis()
                                    , new long[]{
                                            MonitorUtils.getFNVHashByModule(recordingId)//recording_id
                                            , stream.streamHandle//stream
                                            , 0L
                                            , 0L
                                    }, stream.getRegisters(), mediaOffset)
                    );

                }
                break;
            }
        }

        // Generic attributes are applied only when a map is given; null leaves the current ones
        // alone.
        if (genericAttributes != null) {
            stream.genericAttributesChange(genericAttributes);
        }

        // downloading is set before the hand-off, so it stays true even if the URL-based start
        // returns ERROR for an inactive session or a stored URL or method that fails validation.
        stream.downloading = true;
        // The result is the URL-based start's result, which revalidates the URL and method stored
        // by an earlier start.
        return dataLoadStarting(stream.playback.mediaUrl, stream.playback.method, mediaOffset);
    }

    /**
     * Queues nothing while the playback settle timer is running, yet still returns OK; a null
     * method is sent as 0.
     */
    @Deprecated
    Monitor.Status dataUnderrun(Monitor.DeliveryType method, long mediaOffset) {

        if (!stream.playback.playbackSettleTimerStarted) {
            MonitorLog.info(context, stream.configuration, "Event add: "
                    + "data_underrun", new String[]{"method=" + method});

            long methodValue;
            if (method == null) {
                methodValue = 0L;
            } else {
                methodValue = method.getValue();
            }
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration
                    , 143, System.currentTimeMillis(), new long[]{
                            methodValue//method
                            , 0L//status
                            , getRecordingIdHash()//recording_id
                    }, stream.getRegisters(), mediaOffset));
        }
        return Monitor.Status.OK;
    }

    /**
     * Returns ERROR unless a start set downloading; a second call after a success also returns
     * ERROR because downloading is cleared below.
     */
    Monitor.Status dataLoadComplete(long mediaOffset) {

        if (!stream.downloading) {
            return Monitor.Status.ERROR;
        }

        MonitorLog.info(context, stream.configuration, "data_complete"
                , new String[]{"method=" + stream.playback.method});

        long methodValue;
        if (stream.playback.method == null) {
            methodValue = 0L;
        } else {
            methodValue = stream.playback.method.getValue();
        }

        // Media-specific completion events go out before the generic event 142: 311 for
        // LINEAR_CHANNEL, 394 for BROADCAST_CHANNEL, none for PVR or other types.
        if (recordingId != null) {
            switch (stream.playback.mediaType) {
                case PVR:

                    break;

                case LINEAR_CHANNEL:{

                    EventQueue.getInstance().add(
                            EventsFactory.create(context, stream.configuration
                                    , 311, System.currentTimeMillis()
                                    , new long[]{
                                            MonitorUtils.getFNVHashByModule(recordingId)//recording_id
                                            , stream.streamHandle//stream
                                            , 0L
                                            , 0L
                                    }, stream.getRegisters(), mediaOffset)
                    );

                    break;
                }
                case BROADCAST_CHANNEL: {

                    EventQueue.getInstance().add(
                            EventsFactory.create(context, stream.configuration
                                    , 394, System.currentTimeMillis()
                                    , new long[]{
                                            MonitorUtils.getFNVHashByModule(recordingId)//recording_id
                                            , stream.streamHandle//stream
                                            , 0L
                                            , 0L
                                    }, stream.getRegisters(), mediaOffset)
                    );

                    break;
                }
            }
        }

        // getRecordingIdHash is read here, before recordingId is cleared below; with the two steps
        // swapped, event 142 would carry 0 as its recording id.
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration
                , 142, System.currentTimeMillis(), new long[]{
                        methodValue//method
                        , 0L//status
                        , getRecordingIdHash()//recording_id
                }, stream.getRegisters(), mediaOffset));

        // Clearing both ends the load, so a new start is needed before completion or load errors
        // are accepted again.
        recordingId = null;
        stream.downloading = false;
        return Monitor.Status.OK;
    }

    /**
     * Unlike dataLoadComplete, this needs no active load, sends no media offset, and keeps
     * recordingId, so later events still carry its hash.
     */
    @Deprecated
    Monitor.Status dataComplete(Monitor.DeliveryType method) {

        long methodValue;
        if (method == null) {
            methodValue = 0L;
        } else {
            methodValue = method.getValue();
        }
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration
                , 142, System.currentTimeMillis(), new long[]{
                        methodValue//method
                        , 0L//status
                        , getRecordingIdHash()//recording_id
                }, stream.getRegisters()));

        stream.downloading = false;
        return Monitor.Status.OK;
    }

    /**
     * Always queues event 144 and returns OK; it is not held back by the settle timer or by
     * downloading.
     */
    @Deprecated
    Monitor.Status dataOverrun(Monitor.DeliveryType method, long mediaOffset) {

        long methodValue;
        if (method == null) {
            methodValue = 0L;
        } else {
            methodValue = method.getValue();
        }
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration,
                144, System.currentTimeMillis(), new long[]{
                        methodValue//method
                        , 0L//status
                        , getRecordingIdHash()//recording_id
                }, stream.getRegisters(), mediaOffset));

        return Monitor.Status.OK;
    }

    /**
     * Converts two addresses into event 258: vdcAddress fills the source ip and port, cdnAddress
     * the destination pair, and a missing part stays 0.
     */
    Monitor.Status dataLoadServer(String vdcAddress, String cdnAddress, long mediaOffset) {

        long srcIp = 0;
        long srcPort = 0;
        long dstIp = 0;
        long dstPort = 0;
        String[] addressItems;
        if (!TextUtils.isEmpty(vdcAddress)) {
            // The address is expected as "ip:port"; a value without a colon leaves the port at 0.
            // An empty or null address leaves ip and port at 0.
            addressItems = vdcAddress.split(":");
            String vdcIpAddress = addressItems[0];
            srcIp = MonitorUtils.ipAddressToLong(vdcIpAddress);
            if (addressItems.length > 1) {
                String vdcPort = addressItems[1];
                srcPort = MonitorUtils.portToLong(vdcPort);
            }
        }
        if (!TextUtils.isEmpty(cdnAddress)) {
            addressItems = cdnAddress.split(":");
            String cdnIpAddress = addressItems[0];
            dstIp = MonitorUtils.ipAddressToLong(cdnIpAddress);
            if (addressItems.length > 1) {
                String cdnPort = addressItems[1];
                dstPort = MonitorUtils.portToLong(cdnPort);
            }
        }

        // Queued without checking downloading, so server details can be reported at any time, and
        // the call always returns OK.
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration
                , 258, System.currentTimeMillis(), new long[]{
                        srcIp//ip
                        , srcPort//port
                        , dstIp//ip
                        , dstPort//port
                }, stream.getRegisters(), mediaOffset));

        return Monitor.Status.OK;
    }

    /**
     * Needs an active load and a valid type and reason; either failure returns ERROR and queues
     * nothing.
     */
    Monitor.Status dataLoadError(Monitor.LoadErrorType type, long reason, long mediaOffset) {

        if (!stream.downloading) {
            return Monitor.Status.ERROR;
        }

        if (!InputValidator.dataLoadError(type, reason)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "type:" + type
                    , "reason:" + reason);
            return Monitor.Status.ERROR;
        }

        //unsigned integer
        final long unsignedReason = MonitorUtils.toUnsignedInteger(reason);
        // These five types share event 145 with the reason, the type value and the recording-id
        // hash; it is skipped while the settle timer runs, but OK is still returned.
        if (type == Monitor.LoadErrorType.SERVER_RESPONSE ||
                type == Monitor.LoadErrorType.NO_CONNECTION ||
                type == Monitor.LoadErrorType.USER_ABORT ||
                type == Monitor.LoadErrorType.SYSTEM_RESOURCE ||
                type == Monitor.LoadErrorType.OTHER) {

            if (!stream.playback.playbackSettleTimerStarted) {
                MonitorLog.info(context, stream.configuration, "Event add: "
                        + "data_load_error", new String[]{"type=" + type + "reason=" + unsignedReason});
                EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration
                        , 145, System.currentTimeMillis(), new long[]{
                                unsignedReason//reason
                                , type.getValue()//type
                                , getRecordingIdHash()//recording_id
                        }, stream.getRegisters(), mediaOffset));
            }
        } else if (type == Monitor.LoadErrorType.DATA_OVERRUN) {
            // Overrun and underrun are passed on with the stored delivery method, not a caller
            // value; underrun is still held back by the settle timer, overrun is not.
            dataOverrun(stream.playback.method, mediaOffset);
        } else if (type == Monitor.LoadErrorType.DATA_UNDERRUN) {
            dataUnderrun(stream.playback.method, mediaOffset);
        }

        // Types that match no branch queue nothing and still return OK.
        return Monitor.Status.OK;
    }

    /**
     * The int reason is widened to long as is, without the unsigned conversion used in
     * dataLoadError, and the type slot is always 0.
     */
    @Deprecated
    Monitor.Status dataError(int reason) {
        if (!stream.playback.playbackSettleTimerStarted) {
            MonitorLog.info(context, stream.configuration, "Event add: "
                    + "data_error", new String[]{"reason=" + reason});

            // Built without a media offset, unlike event 145 from dataLoadError.
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration
                    , 145, System.currentTimeMillis(), new long[]{
                            reason//reason
                            , 0L//type
                            , getRecordingIdHash()//recording_id
                    }, stream.getRegisters()));
        }
        return Monitor.Status.OK;
    }

    /**
     * Hashes the held recordingId with the FNV hash, or gives 0 when none is held, for the third
     * slot of events 141 to 145.
     */
    long getRecordingIdHash() {
        return recordingId != null
                ? MonitorUtils.getFNVHashByModule(recordingId) : 0L;
    }

    /**
     * Clears only recordingId; downloading and playback state are left as they are.
     */
    void resetVariables() {
        // Data loading last values
        recordingId = null;
    }

}
