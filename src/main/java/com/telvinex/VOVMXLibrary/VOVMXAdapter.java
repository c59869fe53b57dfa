/*
 * Turns the player's analytics export into calls on the shared MonitorAgent singleton.
 * enableVOVMXAdapter checks a license-type player parameter, logs in with the configuration
 * attributes and registers a listener. Each export notification queues a runner on a one-thread
 * pool; under the static mLock, the runner fetches the packet, a JSON array of event objects, and
 * parseAnalyticsExport acts on each one by its "t" tag. Events that arrive before the first
 * "playing" are held in a queue and sent once playback starts. A Timer then reports progress every
 * REPORT_INTERVAL, and a wall-clock position estimator fills in whenever the player returns a
 * negative position. disableVOVMXAdapter holds mLock while destroy parses the last packet, waits
 * for pending runners and frees the stream handle.
 */
package com.telvinex.VOVMXLibrary;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Pair;

import com.lannebex.vdc.Monitor;
import com.lannebex.vdc.MonitorAgent;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPUtils.voLog;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the player's analytics export to the Lannebex MonitorAgent: each exported packet is
 * parsed on a single worker thread and turned into monitor calls for the current stream handle.
 */
public class VOVMXAdapter {
    private static final String TAG = "@@@VOVMXAdapter";

    /**
     * Set by enableVOVMXAdapter and cleared by disableVOVMXAdapter; disable calls methods on it
     * only while isEnabled is true.
     */
    private VOCommonPlayer mPlayer = null;
    /**
     * VOVMXConfiguration keeps its values in static fields, so this instance and any other one
     * read and write the same login values.
     */
    public static VOVMXConfiguration configuration = new VOVMXConfiguration();
    /**
     * Integer.MIN_VALUE means no stream is open. A new handle is taken on "open" and again on each
     * live resume. The value goes back to MIN_VALUE on "stop" and in destroy. The public report
     * methods pass whatever value it holds at the time, including MIN_VALUE.
     */
    private int streamHandle = Integer.MIN_VALUE;
    /**
     * With a single thread, runners run one at a time and in submission order, so export packets
     * are parsed in the order the player signalled them.
     */
    private final ExecutorService pool;
    /**
     * End cause reported on a "stop" event whose "cat" is not "end". It is set by stop() or by an
     * "end" event, and reset to TERMINATED_BY_USER after every stop.
     */
    private Monitor.EndCause mEndCause = Monitor.EndCause.TERMINATED_BY_USER;
    /**
     * Maps the "cat" value of a "playing" event to a stream type. Any other value yields null,
     * which matches none of the video or audio checks, so no started or resumed media reports are
     * sent for it.
     */
    private static Map<String, Monitor.StreamType> streamTypeMap = new HashMap<String, Monitor.StreamType>();
    /**
     * Static, so it is shared by all adapter instances. It serialises enable, disable and every
     * runner's parse, and destroy relies on being entered with it held.
     */
    private static ReentrantLock mLock = new ReentrantLock();

    static {
        streamTypeMap.put("aud", Monitor.StreamType.AUDIO);
        streamTypeMap.put("vid", Monitor.StreamType.VIDEO);
        streamTypeMap.put("av", Monitor.StreamType.AUDIO_VIDEO);
    }

    /**
     * Static, so MonitorAgent.init runs only on the first adapter construction in the process.
     */
    private static boolean isInited = false;
    /**
     * Static flag that lets disableVOVMXAdapter tear down only after a successful enable.
     */
    private static boolean isEnabled = false;

    /**
     * The pool is created per instance even when the agent was already initialised by an earlier
     * instance.
     */
    public VOVMXAdapter(Application application) {
        if (!isInited) {
            MonitorAgent.getInstance().init(application);
            isInited = true;
        }

        pool = Executors.newFixedThreadPool(1);
    }

    public void enableVOVMXAdapter(VOCommonPlayer m_player) {
        // The parameter is read only when a player is given, and the result is cast to Integer.
        Integer typeValue = (m_player == null) ? null : (Integer) m_player.getParameter(65608);
        // Enabling goes on only if the value equals one of the two license constants at the bottom
        // of the class. A null player or any other value, including null, is logged and returns
        // without changing any state.
        if ((m_player == null)
                || !(ANALYTICSEXPORT_TYPE_VERSPECTIVE_WITH_VOAE.equals(typeValue) || ANALYTICSEXPORT_TYPE_VERSPECTIVE_ONLY.equals(typeValue))) {

            voLog.e("VOVMXAdapter", "License check failed.");
            return;
        }

        // The lock is held during setup so that a runner started by the newly registered listener
        // blocks until the player, login and listener are all in place.
        mLock.lock();
        isEnabled = true;

        mPlayer = m_player;
        Map<Monitor.LoginAttribute, Object> attributes = configuration.getAttributes();
        MonitorAgent.getInstance().login(attributes);
        mPlayer.enableAnalyticsExport(true);
        // The listener gets the player before it is registered, so the first runner already sees a
        // non-null commonPlayer.
        mAnalyticsExportListener.setPlayer(m_player);
        mPlayer.setAnalyticsVoExportListener(mAnalyticsExportListener);

        voLog.i(TAG, "Generated Uid is %s", MonitorAgent.getInstance().getGeneratedUid());
        mLock.unlock();
    }

    /**
     * mLock is held across destroy, which lets it go briefly while waiting for runners and takes
     * it back before the listener is detached and the agent logs out.
     */
    public void disableVOVMXAdapter() {
        mLock.lock();
        if (isEnabled) {
            // destroy runs while analytics export is still on, so the packet the player has
            // buffered can still be read and reported.
            mAnalyticsExportListener.destroy();
            mPlayer.enableAnalyticsExport(false);
            mPlayer.setAnalyticsVoExportListener(null);
            mPlayer = null;

            MonitorAgent.getInstance().logout();
            isEnabled = false;
        }
        mLock.unlock();
    }

    /**
     * Reports against the current streamHandle, so before an "open" event or after a "stop" this
     * passes Integer.MIN_VALUE.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE genericAttributesChange(final Map<Monitor.GenericAttributeKey, String> appData) {
        Monitor.Status status = MonitorAgent.getInstance().genericAttributesChangeWithStreamHandle(streamHandle, appData);

        return translateReturnCode(status);
    }

    /**
     * Reports a playback consumption method change for the current stream.
     *
     * @param timestamp time at which the change occurred
     * @param method    consumption method name
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE playbackConsumptionMethodChange(long timestamp, String method) {
        Monitor.Status status = MonitorAgent.getInstance().playbackConsumptionMethodChangeWithStreamHandle(streamHandle, timestamp, method);

        return translateReturnCode(status);
    }

    /**
     * Reports a change of the metadata of the content currently being played back.
     *
     * @param timestamp time at which the change occurred
     * @param metaData  changed metadata attributes
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE playbackMetadataChange(long timestamp, Map<String, String> metaData) {
        Monitor.Status status = MonitorAgent.getInstance().playbackMetadataChangeWithStreamHandle(streamHandle, timestamp, metaData);

        return translateReturnCode(status);
    }

    /**
     * Unlike the other reports, this one is not tied to a stream handle.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE applicationStatus(Monitor.AreaType areaType, Monitor.AppStatus appStatus, int httpStatusCode) {
        Monitor.Status status = MonitorAgent.getInstance().applicationStatus(areaType, appStatus, httpStatusCode);

        return translateReturnCode(status);
    }

    public String encode(final String username) {
        return MonitorAgent.getInstance().encode(username);
    }

    /**
     * Only records the end cause and sends the stop request. The stopped report itself is sent
     * when the player's "stop" event arrives; that event then skips its own stop request and uses
     * the recorded cause unless its "cat" is "end".
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE stop(Monitor.EndCause endCause) {
        Monitor.Status status = mAnalyticsExportListener.stop(endCause);

        return translateReturnCode(status);
    }

    /**
     * OK maps to VO_OSMP_ERR_NONE, NO_COMMS to VO_OSMP_ERR_STATUS, and every other status to
     * VO_OSMP_ERR_UNKNOWN.
     */
    private VOOSMPType.VO_OSMP_RETURN_CODE translateReturnCode(Monitor.Status status) {
        switch (status) {
            case OK: return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
            case NO_COMMS: return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
            default: return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN;
        }
    }

    /**
     * The with* setters write static fields and return this for chaining. The values take effect
     * only when enableVOVMXAdapter next calls getAttributes for login.
     */
    public static class VOVMXConfiguration {
        private static Object APP_ID = "DefaultAppID";
        private static Object USER_TYPE;
        private static Object VMX_OPERATOR_CODE = "12345";
        private static Object MIRIMON_URL = "http://analytics-server.example";
        private static Object SUBSCRIBER_ID = "DefaultSubsID";
        private static Object USER_ID = "DefaultUser";
        /**
         * Heartbeat period in milliseconds. It is read when the heartbeat timer is scheduled at a
         * stream's first "playing", so a change applies to the next stream. The heartbeat also
         * divides it by 1000 when computing rendered frames.
         */
        public static long REPORT_INTERVAL = 1000;

        public VOVMXConfiguration withAppID(Object obj) {
            APP_ID = obj;
            return this;
        }

        public VOVMXConfiguration withGDOperatorCode(Object obj) {
            VMX_OPERATOR_CODE = obj;
            return this;
        }

        public VOVMXConfiguration withMirimonUrl(Object obj) {
            MIRIMON_URL = obj;
            return this;
        }

        public VOVMXConfiguration withSubscriberID(Object obj) {
            SUBSCRIBER_ID = obj;
            return this;
        }

        public VOVMXConfiguration withUserID(Object obj) {
            USER_ID = obj;
            return this;
        }

        public VOVMXConfiguration withUserType(Object obj) {
            USER_TYPE = obj;
            return this;
        }

        public void setReportInterval(long millis) {
            // Clamps to at least 1000 ms: 500 becomes 1000, and 2500 stays 2500.
            REPORT_INTERVAL = Math.max(1000, millis);
        }

        /**
         * Builds a new map on each call from the current static values.
         */
        Map<Monitor.LoginAttribute, Object> getAttributes() {
            Map<Monitor.LoginAttribute, Object> attributes = new HashMap<Monitor.LoginAttribute, Object>();
            attributes.put(Monitor.LoginAttribute.APP_ID, APP_ID);
            attributes.put(Monitor.LoginAttribute.GD_OPERATOR_CODE, VMX_OPERATOR_CODE);
            attributes.put(Monitor.LoginAttribute.MIRIMON_URL, MIRIMON_URL);
            attributes.put(Monitor.LoginAttribute.SUBSCRIBER_ID, SUBSCRIBER_ID);
            attributes.put(Monitor.LoginAttribute.USER_ID, USER_ID);
            if (APP_ID != null) {
                attributes.put(Monitor.LoginAttribute.USER_TYPE, USER_TYPE);
            }

            return attributes;
        }
    }

    /**
     * Kinds of events recorded before playback starts. handleQueuingEvent replays them in arrival
     * order, each with a delay measured from its own timestamp.
     */
    private enum DELAY_EVENT {
        PLAYBACK_REQUESTED,
        DATA_LOAD_STARTED,
        DATA_LOAD_COMPLETE,
        DATA_LOAD_BUFFER,
        DATA_LOAD_ERROR
    }

    /**
     * Holds the per-stream state built up from the event sequence. parseAnalyticsExport changes it
     * inside runners under mLock, or in destroy while mLock is held. The heartbeat task reads it
     * from the Timer thread.
     */
    private class voVMXAnalyticsExportListener implements VOOSMPAnalyticsExportListener {
        private static final String TAG = "@@@VOVMXAnalyticsExport";
        private VOCommonPlayer commonPlayer = null;
        /**
         * Created at a stream's first "playing", and cancelled and cleared on "stop" and in
         * destroy.
         */
        private Timer m_heartbeatTimer;
        /**
         * Created lazily on the first "open" and reset, not replaced, for later streams.
         */
        private voVMXAnalyticsLiveStreamingTimer streamingTimer = null;
        /**
         * Set by pause, suspend and a first seek. The next "playing" reads it to report a resume
         * instead of a fresh start, and the heartbeat reads it to report zero audio and video
         * bitrates.
         */
        private boolean isPaused = false;
        /**
         * Set by stop() so the following "stop" event does not send a second stop request; cleared
         * when that event is handled.
         */
        private boolean stopRequested = false;
        private boolean isLiveStreaming = false;
        /**
         * Only the first "start" of a stream records offset, launches the IP lookup and queues the
         * data load start. Reset to 0 on "stop".
         */
        private int startCnt = 0;
        /**
         * Zero means playback has not started. While it is zero, buffer and segment events are
         * queued instead of reported, and the heartbeat sends nothing.
         */
        private int playingCnt = 0;
        private String openUri = "";
        /**
         * vbr, abr and ibr come from "sbr", "pbr" and "hlsmedia" events and are divided by 1000
         * when the heartbeat reports them.
         */
        private int vbr = 0;
        private int abr = 0;
        private int ibr = 0;
        private int fr = 0;
        /**
         * Frame drops counted since the last heartbeat, which reports them and sets this back to
         * zero.
         */
        private int frDrp = 0;
        /**
         * How far the position was behind the maximum at the first "start". A live resume compares
         * against it to choose linear channel or network PVR.
         */
        private long offset = 0;
        private int width = 0;
        private int height = 0;
        private String audioLang = "en";
        private long playbackRequestedTs = 0;
        /**
         * Concurrent queue, but in the shown code it is only added to and drained under mLock.
         */
        private ConcurrentLinkedQueue<Pair<DELAY_EVENT, Long>> delayedEventQueue = new ConcurrentLinkedQueue<Pair<DELAY_EVENT, Long>>();
        private Monitor.StreamType streamType = Monitor.StreamType.AUDIO_VIDEO;
        private Monitor.MediaType mediaType = Monitor.MediaType.UNKNOWN;

        /**
         * Sent with every playback request and data load start.
         */
        final Map<Monitor.GenericAttributeKey, String> genericAttributes = new HashMap<Monitor.GenericAttributeKey, String>();
        final Monitor.IdentifiedType identifiedType = Monitor.IdentifiedType.URL;

        /**
         * destroy waits on the runners submitted before it starts waiting; runners submitted while
         * it waits are not waited on. The list is never trimmed, so it grows by one per analytics
         * event.
         */
        private ArrayList<Future<?>> runners = new ArrayList<Future<?>>();

        voVMXAnalyticsExportListener() {
            genericAttributes.put(Monitor.GenericAttributeKey.KEY_0, "GENERIC_ATTRIBUTE_1");
        }

        void setPlayer(VOCommonPlayer m_player) {
            this.commonPlayer = m_player;
        }

        /**
         * Only queues the work; fetching and parsing the packet happen on the pool thread. The
         * future is kept so destroy can wait for it.
         */
        @Override
        public void onVOAnalyticsEvent() {
            synchronized (runners) {
                runners.add(pool.submit(new voVMXAnalyticsRunner()));
            }
        }

        private class voVMXAnalyticsRunner implements Runnable {
            @Override
            public void run() {
                // The pool reuses its one thread, and Looper.prepare throws if that thread already
                // has a looper, so it is prepared only once.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                try {
                    mLock.lock();
                    // commonPlayer is null after destroy, so a runner that gets the lock late does
                    // nothing.
                    if (commonPlayer != null) {
                        String valueString = commonPlayer.getAnalyticsVoExportPacket();
                        JSONArray arrSegmentEvent = null;

                        try {
                            arrSegmentEvent = new JSONArray(valueString);
                            parseAnalyticsExport(arrSegmentEvent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    voLog.e(TAG, "Exception caught from Verspective.");
                    e.printStackTrace();
                } finally {
                    mLock.unlock();
                }
            }
        }

        /**
         * A packet can hold several events, and they are handled in array order. Reported delays
         * are System.currentTimeMillis() minus the event's "ts". A missing key or a wrong type
         * throws JSONException, which ends the loop. Events earlier in the packet stay reported,
         * and the later ones are dropped.
         */
        private void parseAnalyticsExport(JSONArray arrSegmentEvent) {
            try {

                for (int i = 0; i < arrSegmentEvent.length(); i++) {
                    Monitor.Status status = Monitor.Status.OK;

                    JSONObject obj = arrSegmentEvent.getJSONObject(i);
                    String tag = obj.getString("t");

                    if (tag.equals("open")) {
                        // Each open takes a new handle. The playback request for it is queued
                        // below and is only sent at the first "playing".
                        streamHandle = MonitorAgent.getInstance().getStreamHandle(Monitor.StreamFunction.DOWNLOAD_AND_PLAYBACK);
                        checkRet(MonitorAgent.getInstance().applicationStatus(Monitor.AreaType.EPG, Monitor.AppStatus.ACTIVE, 200, System.currentTimeMillis() - obj.getLong("ts")));

                        openUri = obj.getString("uri");
                        streamType = Monitor.StreamType.AUDIO_VIDEO;
                        // Media type is first guessed at open. "playing" refreshes it before the
                        // queued request is sent.
                        isLiveStreaming = commonPlayer.isLiveStreaming();
                        mediaType = isLiveStreaming ? Monitor.MediaType.LINEAR_CHANNEL : Monitor.MediaType.ON_DEMAND;
                        delayedEventQueue.add(new Pair<DELAY_EVENT, Long>(DELAY_EVENT.PLAYBACK_REQUESTED, obj.getLong("ts")));
                        vbr = 0;
                        abr = 0;
                        // reset stops the estimator and sets counter back to its reference value.
                        // start then anchors it to the current time.
                        if (streamingTimer == null) {
                            streamingTimer = new voVMXAnalyticsLiveStreamingTimer();
                        } else {
                            streamingTimer.reset();
                        }
                        streamingTimer.start();
                    } else if (tag.equals("open_fin")) {
                        // nothing to report
                    } else if (tag.equals("start")) {
                        if (startCnt == 0) {
                            // Distance from the maximum position at first start. For example, max
                            // 60000 and position 55000 give an offset of 5000.
                            offset = commonPlayer.getMaxPosition() - commonPlayer.getPosition();
                            if (mediaType == Monitor.MediaType.ON_DEMAND) {
                                // The DNS lookup runs asynchronously. Its result is reported
                                // later, using whatever streamHandle holds at that time.
                                new GetIpAddressTask().execute(openUri, obj.getLong("ts"));
                            }

                            // Data load start is queued only when an "open" has set a non-empty
                            // URI.
                            if (!openUri.equals("")) {
                                delayedEventQueue.add(new Pair<DELAY_EVENT, Long>(DELAY_EVENT.DATA_LOAD_STARTED, obj.getLong("ts")));
                            }
                        }
                        startCnt++;
                    } else if (tag.equals("playing")) {
                        streamType = streamTypeMap.get(obj.getString("cat"));
                        isLiveStreaming = commonPlayer.isLiveStreaming();
                        mediaType = isLiveStreaming ? Monitor.MediaType.LINEAR_CHANNEL : Monitor.MediaType.ON_DEMAND;
                        // A "playing" after pause, seek or suspend is reported as a resume, or for
                        // live streams as a restart.
                        if (isPaused) {
                            isPaused = false;
                            // Live resume closes the old handle with a stopped report, then opens
                            // a new handle with a fresh request and started reports.
                            if (isLiveStreaming) {
                                long ps = commonPlayer.getUTCPosition();

                                // A valid UTC position re-anchors the estimator. Otherwise the
                                // position is estimated and made earlier by the event's age: with
                                // counter 10000, anchored 2000 ms ago and an event 300 ms old, the
                                // estimate is 10000 + 2000 - 300 = 11700.
                                if (ps >= 0) {
                                    streamingTimer.setPosition(ps);
                                } else {
                                    ps = streamingTimer.getPosition(System.currentTimeMillis() - obj.getLong("ts"));
                                }

                                checkRet(MonitorAgent.getInstance().playbackStoppedWithStreamHandle(streamHandle, ps, Monitor.EndCause.TERMINATED_BY_APP, System.currentTimeMillis() - obj.getLong("ts")));
                                streamHandle = MonitorAgent.getInstance().getStreamHandle(Monitor.StreamFunction.DOWNLOAD_AND_PLAYBACK);
                                // The new request is marked as a linear channel when the distance
                                // behind the maximum is at most offset + 5000, and as network PVR
                                // otherwise. With offset 2000, a distance of 6500 gives linear and
                                // 9000 gives network PVR.
                                checkRet(MonitorAgent.getInstance().playbackRequestWithStreamHandle(Monitor.IdentifiedType.URL, openUri, streamHandle, Monitor.DeliveryType.STREAM, (commonPlayer.getMaxPosition() - commonPlayer.getPosition() <= offset + 5000) ? Monitor.MediaType.LINEAR_CHANNEL : Monitor.MediaType.NETWORK_PVR, streamType, Monitor.StartCause.APP_USER_INPUT, openUri, "", genericAttributes, new HashMap<>(), System.currentTimeMillis() - obj.getLong("ts")));
                                if ((streamType == Monitor.StreamType.AUDIO_VIDEO) || (streamType == Monitor.StreamType.VIDEO)) {
                                    checkRet(MonitorAgent.getInstance().playbackStartedVideoWithStreamHandle(streamHandle, ps, width, height, System.currentTimeMillis() - obj.getLong("ts")));
                                }

                                if ((streamType == Monitor.StreamType.AUDIO_VIDEO) || (streamType == Monitor.StreamType.AUDIO)) {
                                    checkRet(MonitorAgent.getInstance().playbackStartedAudioWithStreamHandle(streamHandle, ps, audioLang, System.currentTimeMillis() - obj.getLong("ts")));
                                }
                            } else {
                                // The general resume uses the event's "ps". The per-media resumes
                                // use the player position, or the estimate when that position is
                                // negative.
                                checkRet(MonitorAgent.getInstance().playbackResumedWithStreamHandle(streamHandle, obj.getLong("ps"), System.currentTimeMillis() - obj.getLong("ts")));
                                long ps = commonPlayer.getPosition();

                                if (ps < 0) ps = streamingTimer.getPosition(System.currentTimeMillis() - obj.getLong("ts"));

                                if ((streamType == Monitor.StreamType.AUDIO_VIDEO) || (streamType == Monitor.StreamType.VIDEO)) {
                                    checkRet(MonitorAgent.getInstance().playbackResumedVideoWithStreamHandle(streamHandle, ps, System.currentTimeMillis() - obj.getLong("ts")));
                                }

                                if ((streamType == Monitor.StreamType.AUDIO_VIDEO) || (streamType == Monitor.StreamType.AUDIO)) {
                                    checkRet(MonitorAgent.getInstance().playbackResumedAudioWithStreamHandle(streamHandle, ps, System.currentTimeMillis() - obj.getLong("ts")));
                                }
                            }
                            // start does nothing if the estimator is already running.
                            streamingTimer.start();
                        }

                        // First "playing" of a stream: the queue is flushed first so the playback
                        // request and data load events come before content ready and started. The
                        // heartbeat starts with no delay.
                        if (playingCnt == 0) {
                            handleQueuingEvent();
                            m_heartbeatTimer = new Timer();
                            m_heartbeatTimer.schedule(new heartbeatTask(), 0, VOVMXConfiguration.REPORT_INTERVAL);
                            checkRet(MonitorAgent.getInstance().contentReadyToPlayWithStreamHandle(streamHandle, 0, System.currentTimeMillis() - obj.getLong("ts")));
                            long ps = isLiveStreaming ? commonPlayer.getUTCPosition() : commonPlayer.getPosition();

                            // Only a live position that is not positive is replaced by the
                            // estimate; an on-demand position is used as the player returns it.
                            if (isLiveStreaming && ps <= 0) ps = streamingTimer.getPosition(System.currentTimeMillis() - obj.getLong("ts"));

                            if ((streamType == Monitor.StreamType.AUDIO_VIDEO) || (streamType == Monitor.StreamType.VIDEO)) {
                                checkRet(MonitorAgent.getInstance().playbackStartedVideoWithStreamHandle(streamHandle, ps, width, height, System.currentTimeMillis() - obj.getLong("ts")));
                            }

                            if ((streamType == Monitor.StreamType.AUDIO_VIDEO) || (streamType == Monitor.StreamType.AUDIO)) {
                                checkRet(MonitorAgent.getInstance().playbackStartedAudioWithStreamHandle(streamHandle, ps, audioLang, System.currentTimeMillis() - obj.getLong("ts")));
                            }
                        }

                        playingCnt++;
                    } else if (tag.equals("seek")) {
                        // The first seek from a playing state sends a pause at the pre-seek
                        // position and then the seek. A seek while already paused sends only the
                        // seek.
                        if (!isPaused) {
                            isPaused = true;

                            // For live streams, the pre-seek position is the current UTC position
                            // moved back by the jump. For example, UTC 100000, tps 70000 and ps
                            // 40000 give 100000 - 70000 + 40000 = 70000.
                            long ps = isLiveStreaming ? (commonPlayer.getUTCPosition() - obj.getLong("tps") + obj.getLong("ps")) : obj.getLong("ps");
                            if (ps < 0) {
                                ps = streamingTimer.getPosition(System.currentTimeMillis() - obj.getLong("ts"));
                            } else {
                                streamingTimer.setPosition(ps);
                            }
                            checkRet(MonitorAgent.getInstance().playbackPausedWithStreamHandle(streamHandle, ps, System.currentTimeMillis() - obj.getLong("ts")));
                            // Shifts the estimator by the jump size: tps 70000 and ps 40000 move
                            // it forward by 30000.
                            streamingTimer.seek(obj.getLong("tps") - obj.getLong("ps"));

                            // The post-seek position is the live UTC position or the event's
                            // target "tps", re-anchoring the estimator when it is not negative.
                            ps = (isLiveStreaming) ? commonPlayer.getUTCPosition() : obj.getLong("tps");
                            if (ps < 0) {
                                ps = streamingTimer.getPosition(System.currentTimeMillis() - obj.getLong("ts"));
                            } else {
                                streamingTimer.setPosition(ps);
                            }
                            checkRet(MonitorAgent.getInstance().playbackSeekWithStreamHandle(streamHandle, ps, System.currentTimeMillis() - obj.getLong("ts")));
                        } else {
                            streamingTimer.seek(obj.getLong("tps") - obj.getLong("ps"));
                            long ps = (isLiveStreaming) ? commonPlayer.getUTCPosition() : obj.getLong("tps");
                            if (ps < 0) {
                                ps = streamingTimer.getPosition(System.currentTimeMillis() - obj.getLong("ts"));
                            } else {
                                streamingTimer.setPosition(ps);
                            }
                            checkRet(MonitorAgent.getInstance().playbackSeekWithStreamHandle(streamHandle, ps, System.currentTimeMillis() - obj.getLong("ts")));
                        }
                    } else if (tag.equals("pause")) {
                        // Pausing the estimator folds the elapsed running time into its counter,
                        // so later estimates stay fixed until "playing" starts it again.
                        isPaused = true;
                        streamingTimer.pause();
                        long ps = (isLiveStreaming) ? commonPlayer.getUTCPosition() : obj.getLong("ps");
                        if (ps < 0) {
                            ps = streamingTimer.getPosition(System.currentTimeMillis() - obj.getLong("ts"));
                        }
                        checkRet(MonitorAgent.getInstance().playbackPausedWithStreamHandle(streamHandle, ps, System.currentTimeMillis() - obj.getLong("ts")));
                    } else if (tag.equals("stop")) {
                        // Queued events are flushed first so that a stream stopped before any
                        // "playing" still reports its request and load events before the stop.
                        handleQueuingEvent();
                        if (!stopRequested) {
                            checkRet(MonitorAgent.getInstance().playbackStopRequestedWithStreamHandle(streamHandle, System.currentTimeMillis() - obj.getLong("ts")));
                        }
                        long ps = (isLiveStreaming) ? commonPlayer.getUTCPosition() : obj.getLong("ps");
                        // Only a live position that is not positive is replaced by the estimate.
                        if (ps <= 0 && isLiveStreaming) {
                            ps = streamingTimer.getPosition(System.currentTimeMillis() - obj.getLong("ts"));
                        }
                        // A stop whose "cat" is "end" always reports END_OF_ASSET. Otherwise the
                        // cause set by stop() or by an earlier "end" event is used.
                        Monitor.EndCause endCause = obj.getString("cat").equals("end") ? Monitor.EndCause.END_OF_ASSET : mEndCause;
                        checkRet(MonitorAgent.getInstance().playbackStoppedWithStreamHandle(streamHandle, ps, endCause, System.currentTimeMillis() - obj.getLong("ts")));

                        if (m_heartbeatTimer != null) {
                            m_heartbeatTimer.cancel();
                            m_heartbeatTimer.purge();
                            m_heartbeatTimer = null;
                        }

                        // Clears all per-stream state so the next "open" starts counting from
                        // scratch.
                        streamingTimer.reset();
                        startCnt = 0;
                        playingCnt = 0;
                        isPaused = false;
                        stopRequested = false;
                        offset = 0;
                        mEndCause = Monitor.EndCause.TERMINATED_BY_USER;
                        streamHandle = Integer.MIN_VALUE;
                        delayedEventQueue.clear();
                        checkRet(MonitorAgent.getInstance().applicationStatus(Monitor.AreaType.EPG, Monitor.AppStatus.INACTIVE, 200, System.currentTimeMillis() - obj.getLong("ts")));
                    } else if (tag.equals("end")) {
                        // Affects only the cause reported by the next "stop" whose own "cat" is
                        // not "end".
                        mEndCause = Monitor.EndCause.END_OF_ASSET;
                    } else if (tag.equals("buffer")) {
                        // After playback has started, a buffer event is reported at once as a data
                        // underrun; before that, it is queued.
                        if (playingCnt > 0) {
                            checkRet(MonitorAgent.getInstance().dataLoadErrorWithStreamHandle(streamHandle, Monitor.LoadErrorType.DATA_UNDERRUN, 0, System.currentTimeMillis() - obj.getLong("ts")));
                        } else {
                            delayedEventQueue.add(new Pair<DELAY_EVENT, Long>(DELAY_EVENT.DATA_LOAD_BUFFER, obj.getLong("ts")));
                        }
                    } else if (tag.equals("fail")) {
                        // nothing to report
                    } else if (tag.equals("suspend")) {
                        isPaused = true;
                        streamingTimer.pause();
                        long ps = (isLiveStreaming) ? commonPlayer.getUTCPosition() : obj.getLong("ps");
                        if (ps < 0) {
                            ps = streamingTimer.getPosition(System.currentTimeMillis() - obj.getLong("ts"));
                        } else {
                            streamingTimer.setPosition(ps);
                        }

                        checkRet(MonitorAgent.getInstance().playbackPausedWithStreamHandle(streamHandle, ps, System.currentTimeMillis() - obj.getLong("ts")));
                    } else if (tag.equals("wakeup")) {
                        // nothing to report
                    } else if (tag.equals("coderr")) {
                        // Each decoder error is reported as one frame error against the current
                        // stream type.
                        checkRet(MonitorAgent.getInstance().playbackErrorReportWithStreamHandle(streamHandle, 0, streamType, Monitor.PlaybackErrorType.FRAME_ERROR, 1));
                    } else if (tag.equals("sfr")) {
                        fr = obj.getInt("fps");
                    } else if (tag.equals("frdrp")) {
                        // Each drop is reported immediately and also counted for the next
                        // heartbeat's rendered-frame figure.
                        frDrp++;
                        checkRet(MonitorAgent.getInstance().playbackErrorReportWithStreamHandle(streamHandle, 0, streamType, Monitor.PlaybackErrorType.FRAME_LOSS, 1));
                    } else if (tag.equals("pbr")) {
                        ibr = obj.getInt("br");
                    } else if (tag.equals("vidres")) {
                        // Only a real size change is handled. Before playback starts, the size is
                        // just stored for the started report; afterwards, a resolution change is
                        // sent.
                        int wTmp = obj.getInt("w");
                        int hTmp = obj.getInt("h");

                        if (wTmp != width || hTmp != height) {
                            width = wTmp;
                            height = hTmp;
                            long ps = 0;
                            if (playingCnt != 0) {
                                ps = isLiveStreaming ? commonPlayer.getUTCPosition() : commonPlayer.getPosition();

                                if (ps < 0) {
                                    ps = streamingTimer.getPosition(System.currentTimeMillis() - obj.getLong("ts"));
                                } else {
                                    streamingTimer.setPosition(ps);
                                }

                                checkRet(MonitorAgent.getInstance().playbackResolutionChangeWithStreamHandle(streamHandle, ps, width, height, System.currentTimeMillis() - obj.getLong("ts")));
                            }
                        }
                    } else if (tag.equals("audlang")) {
                        // Only the first two characters of "lang" are kept, so a value shorter
                        // than two characters makes substring throw.
                        audioLang = obj.getString("lang").substring(0, 2);

                        // Before playback starts, the language is only stored for the started
                        // report.
                        if (playingCnt != 0) {
                            long ps = isLiveStreaming ? commonPlayer.getUTCPosition() : commonPlayer.getPosition();

                            if (ps < 0) {
                                ps = streamingTimer.getPosition(System.currentTimeMillis() - obj.getLong("ts"));
                            } else {
                                streamingTimer.setPosition(ps);
                            }

                            checkRet(MonitorAgent.getInstance().playbackLanguageChangeWithStreamHandle(streamHandle, ps, audioLang, System.currentTimeMillis() - obj.getLong("ts")));
                        }
                    } else if (tag.equals("sublang")) {
                        // nothing to report
                    } else if (tag.equals("sbr")) {
                        vbr = obj.getInt("vbr");
                        abr = obj.getInt("abr");
                    } else if (tag.equals("segdle")) {
                        // A segment download completion is reported at once after playback starts,
                        // or queued before that.
                        if (playingCnt > 0) {
                            checkRet(MonitorAgent.getInstance().dataLoadCompleteWithStreamHandle(streamHandle, System.currentTimeMillis() - obj.getLong("ts")));
                        } else {
                            delayedEventQueue.add(new Pair<DELAY_EVENT, Long>(DELAY_EVENT.DATA_LOAD_COMPLETE, obj.getLong("ts")));
                        }
                    } else if (tag.equals("segdla")) {
                        // A segment download error is reported as an OTHER load error at once
                        // after playback starts, or queued before that.
                        if (playingCnt > 0) {
                            checkRet(MonitorAgent.getInstance().dataLoadErrorWithStreamHandle(streamHandle, Monitor.LoadErrorType.OTHER, 0, System.currentTimeMillis() - obj.getLong("ts")));
                        } else {
                            delayedEventQueue.add(new Pair<DELAY_EVENT, Long>(DELAY_EVENT.DATA_LOAD_ERROR, obj.getLong("ts")));

                        }
                    } else if (tag.equals("hlsmaster")) {
                        // nothing to report
                    } else if (tag.equals("hlsmedia")) {
                        ibr = obj.getInt("br");
                    } else if (tag.equals("hlskey")) {
                        // nothing to report
                    } else if (tag.equals("hlsdcn")) {
                        // nothing to report
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * params[0] is the stream URI and params[1] is the start event's timestamp. The lookup
         * runs in the background and the result is delivered in onPostExecute.
         */
        class GetIpAddressTask extends AsyncTask<Object, Void, String> {
            Long ts = 0L;

            @Override
            protected String doInBackground(Object... params) {
                ts = (Long)params[1];
                String mURLInfo;
                try {
                    URL urlSplit = new URL((String) params[0]);
                    InetAddress ipAddr = InetAddress.getByName(urlSplit.getHost());
                    // URL.getPort returns -1 when the URI has no explicit port, so 8080 is used in
                    // that case.
                    String portInfo = (urlSplit.getPort() > 0) ? Integer.toString(urlSplit.getPort()) : "8080";

                    // The result is the resolved host address and the port joined by a colon.
                    mURLInfo = ipAddr.getHostAddress() + ":" + portInfo;
                } catch (Exception e) {
                    voLog.e("@@@GetIpAddressTask", "IP Address detection error", e);
                    // A malformed URL or a failed lookup falls back to this fixed value, so a
                    // result is still reported.
                    mURLInfo = "0.0.0.0:8080";
                }

                return mURLInfo;
            }

            @Override
            protected void onPostExecute(String response) {
                sendDataLoadServerResult(response, ts);
            }
        }

        private void sendDataLoadServerResult(String response, Long ts) {
            // The same string is passed as both server arguments. The delay is measured from the
            // "start" event, so it includes the lookup time.
            checkRet(MonitorAgent.getInstance().dataLoadServerWithStreamHandle(streamHandle, response, response, (System.currentTimeMillis() - ts)));
        }

        /**
         * Drains the queue first-in first-out. Each replayed event uses the current openUri,
         * streamHandle, mediaType and streamType rather than the values at enqueue time, but its
         * delay comes from its own stored timestamp.
         */
        private void handleQueuingEvent() {
            Pair<DELAY_EVENT, Long> tmp = null;
            while (true) {
                if (delayedEventQueue.size() > 0) {
                    tmp = delayedEventQueue.poll();
                } else {
                    break;
                }

                switch (tmp.first) {
                    case PLAYBACK_REQUESTED:
                        checkRet(MonitorAgent.getInstance().playbackRequestWithStreamHandle(Monitor.IdentifiedType.URL, openUri, streamHandle, Monitor.DeliveryType.STREAM, mediaType, streamType, Monitor.StartCause.APP_USER_INPUT, openUri, "", genericAttributes, new HashMap<>(), System.currentTimeMillis() - tmp.second));
                        break;
                    case DATA_LOAD_STARTED:
                        checkRet(MonitorAgent.getInstance().dataLoadStartingWithStreamHandle(identifiedType, openUri, streamHandle, mediaType, openUri, genericAttributes, System.currentTimeMillis() - tmp.second));
                        break;
                    case DATA_LOAD_COMPLETE:
                        checkRet(MonitorAgent.getInstance().dataLoadCompleteWithStreamHandle(streamHandle, System.currentTimeMillis() - tmp.second));
                        break;
                    case DATA_LOAD_BUFFER:
                        checkRet(MonitorAgent.getInstance().dataLoadErrorWithStreamHandle(streamHandle, Monitor.LoadErrorType.DATA_UNDERRUN, 0, System.currentTimeMillis() - tmp.second));
                        break;
                    case DATA_LOAD_ERROR:
                        checkRet(MonitorAgent.getInstance().dataLoadErrorWithStreamHandle(streamHandle, Monitor.LoadErrorType.OTHER, 0, System.currentTimeMillis() - tmp.second));
                        break;
                }
            }
        }

        /**
         * A non-OK status is only logged, and event processing carries on.
         */
        private void checkRet(Monitor.Status status) {
            if (status != Monitor.Status.OK) {
                voLog.e(TAG, "Monitor.Status is wrong " + status.toString());
            }
        }

        /**
         * Runs on the caller's thread and sends the stop request without a delay argument. The
         * stopped report waits for the player's "stop" event.
         */
        private Monitor.Status stop(Monitor.EndCause endCause) {
            mEndCause = endCause;
            stopRequested = true;

            return MonitorAgent.getInstance().playbackStopRequestedWithStreamHandle(streamHandle);
        }

        /**
         * Called from disableVOVMXAdapter with mLock held, and does nothing if no player is set.
         * It stops the heartbeat, parses the remaining buffered packet on the calling thread,
         * waits for runners, frees the handle and clears the player.
         */
        void destroy() {
            if (commonPlayer == null) return;
            if (m_heartbeatTimer != null) {
                m_heartbeatTimer.cancel();
                m_heartbeatTimer.purge();
                m_heartbeatTimer = null;
            }
            // Reads whatever the export still holds so that events after the last notification are
            // reported. An empty or null packet is skipped.
            String mAnalyticsExportBuffered = commonPlayer.getAnalyticsVoExportPacket();

            JSONArray arrSegmentEvent = null;
            if (mAnalyticsExportBuffered != null && mAnalyticsExportBuffered.length() > 0) {
                try {
                    arrSegmentEvent = new JSONArray(mAnalyticsExportBuffered);
                    parseAnalyticsExport(arrSegmentEvent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The runners take mLock, which disableVOVMXAdapter holds here: it is let go while they finish.
            ArrayList<Future<?>> pending;
            synchronized (runners) {
                // Waiting works on a copy, so onVOAnalyticsEvent is not blocked on the runners
                // list while destroy waits.
                pending = new ArrayList<Future<?>>(runners);
            }
            mLock.unlock();
            for (Future<?> future : pending) {
                try {
                    // A runner's exceptions are mostly caught inside run; anything thrown out of
                    // it comes back here as an ExecutionException and is logged.
                    future.get();  // This blocks until the result is available
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            mLock.lock();

            // The handle is freed only if a stream is still open; a handle already released by a
            // "stop" event is not freed here.
            if (streamHandle != Integer.MIN_VALUE) {
                MonitorAgent.getInstance().freeStreamHandle(streamHandle);
                streamHandle = Integer.MIN_VALUE;
            }

            // Runners that run after this see a null player and return without parsing.
            commonPlayer = null;
        }

        /**
         * Runs on the Timer thread every REPORT_INTERVAL. It stays silent while no player is set,
         * no stream is open or playback has not started.
         */
        private class heartbeatTask extends TimerTask {
            @Override
            public void run() {
                if (commonPlayer == null || streamHandle == Integer.MIN_VALUE || playingCnt == 0) {
                    return;
                }

                long ps = isLiveStreaming ? commonPlayer.getUTCPosition() : commonPlayer.getPosition();

                if (ps < 0) {
                    // Unlike the event handlers, this estimate has no age correction because it is
                    // taken at the current moment.
                    ps = streamingTimer.getPosition();
                } else {
                    streamingTimer.setPosition(ps);
                }

                // Duration and the bitrates are divided by 1000, and the audio and video bitrates
                // are sent as 0 while paused. Rendered frames are fr minus the drops per second:
                // with REPORT_INTERVAL 2000, 10 drops and fr 30, that gives 30 - 10/2 = 25.
                // Integer division applies, so an interval of 2500 also divides by 2.
                MonitorAgent.getInstance().playbackProgressWithStreamHandle(streamHandle, ps, commonPlayer.getDuration() / 1000, !isPaused, 0, isPaused ? 0 : (abr / 1000), (ibr / 1000), isPaused ? 0 : (vbr / 1000), streamType, fr, fr - (frDrp / (VOVMXConfiguration.REPORT_INTERVAL / 1000)));
                frDrp = 0;
            }
        }
    }

    /**
     * Each adapter has its own listener, so per-stream state is not shared between instances.
     */
    private voVMXAnalyticsExportListener mAnalyticsExportListener = new voVMXAnalyticsExportListener();

    /**
     * Estimates playback position from the wall clock when the player reports a negative position.
     * counter is the position at lastTimeMillis, and while running the position advances one
     * millisecond per elapsed millisecond.
     */
    private class voVMXAnalyticsLiveStreamingTimer {
        /**
         * Starting value of counter, used until a real position is set.
         */
        final long REFERENCE_VALUE = 1500000000000l;
        long counter = 0;
        long lastTimeMillis = 0;
        boolean running = false;

        voVMXAnalyticsLiveStreamingTimer() {
            counter = REFERENCE_VALUE;
        }

        /**
         * Calling start while already running does not move the anchor.
         */
        void start() {
            if (running == false) {
                running = true;
                lastTimeMillis = System.currentTimeMillis();
            }
        }

        /**
         * Folds the time run since the anchor into counter. For example, counter 5000 anchored
         * 1200 ms ago becomes 6200.
         */
        void pause() {
            if (running == true) {
                running = false;
                counter += System.currentTimeMillis() - lastTimeMillis;
            }
        }

        /**
         * Re-anchors to now without changing running, so a paused estimator stays paused at the
         * new value.
         */
        void setPosition(long position) {
            counter = position;
            lastTimeMillis = System.currentTimeMillis();
        }

        /**
         * Moves counter only; the anchor time is unchanged.
         */
        void seek(long offset) {
            counter += offset;
        }

        /**
         * lastTimeMillis is left as is; start sets it again before the estimator runs.
         */
        void reset() {
            running = false;
            counter = REFERENCE_VALUE;
        }

        /**
         * While running, this returns counter plus the time since the anchor, minus millis, the
         * age of the triggering event. While stopped, it returns counter unchanged.
         */
        long getPosition(long millis) {
            return running ? counter + System.currentTimeMillis() - lastTimeMillis - millis: counter;
        }

        long getPosition() {
            return getPosition(0);
        }
    }

    /**
     * The license check in enableVOVMXAdapter compares the player's parameter value with these two
     * constants.
     */
    private static final Integer ANALYTICSEXPORT_TYPE_VERSPECTIVE_ONLY = 5;
    private static final Integer ANALYTICSEXPORT_TYPE_VERSPECTIVE_WITH_VOAE = 6;
}
