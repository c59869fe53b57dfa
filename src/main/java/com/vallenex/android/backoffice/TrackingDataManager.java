/*
 * Reports playback to the backend on a background thread and passes concurrent-stream rejections
 * to a listener on the main thread. A single instance is created by instantiate() on the main
 * thread, which restores the persisted play time and count and starts the worker. requestStream()
 * and releaseStream() update the shared TrackingInfoProvider and wake the worker for an immediate
 * report. Otherwise reports repeat every playReportTimeInterval seconds. Each report goes either
 * to the edge tracking endpoint or through the PRM concurrency check, chosen once by
 * hasOldStreamManagement. release() persists the counters, detaches the listener and ends the
 * worker loop.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.vallenex.android.ItvSession;
import com.vallenex.android.PRMManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingDataManager implements Singleton {
    private static final String TAG = TrackingDataManager.class.getSimpleName();
    /**
     * Response code given to the listener when the PRM concurrency check ends in an error instead
     * of a response.
     */
    public static final int CONCURRENCY_CHECK_FAILED = 0;

    private static TrackingDataManager mInstance;
    /**
     * Held weakly, so the manager does not keep the listener alive. Once the listener is
     * collected, notifications are dropped.
     */
    private WeakReference<StreamStatusListener> mListener;
    /**
     * Pref keys are these prefixes plus device id and customer id, e.g. "PLAY_TIME_d1_c7", so the
     * counters are kept per device and customer pair.
     */
    private static final String PLAY_TIME_KEY = "PLAY_TIME_";
    private static final String PLAY_COUNT_KEY = "PLAY_COUNT_";

    private final TrackingInfoProvider mProvider;
    private final TrackingThread mWorkerThread;
    /**
     * Written by release() on the caller's thread and read by the worker loop, hence volatile.
     */
    private volatile boolean mRunning;

    private final String mDeviceId;
    private final String mCustomerId;
    private final boolean mHasOldStreamManagement;
    private final SharedPreferences mPrefs;
    /**
     * Milliseconds between periodic reports. When the session has no interval this is 0, and
     * wait(0) blocks until notified, so reports then happen only on requestStream, releaseStream
     * or release.
     */
    private int mTimeout;
    private final ItvEdgeManager edgeManager;

    private TrackingDataManager(Context context,
                                TrackingInfoProvider provider,
                                SessionDataManager sessionDataManager,
                                ItvEdgeManager edgeManager,
                                boolean hasOldStreamManagement)
            throws InstantiationException {
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }

        ItvLog.d(TAG, "Instantiating " + TAG);
        // Throws unless called on the main thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new InstantiationException(TAG + " should be instantiated on main thread");
        }

        this.edgeManager = edgeManager;
        mProvider = provider;
        mHasOldStreamManagement = hasOldStreamManagement;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mDeviceId = sessionDataManager.getDeviceId();
        mCustomerId = sessionDataManager.getCustomerId();
        SessionResult sessionResult = edgeManager.getSessionResult();
        // A 30 second interval gives 30000 ms.
        mTimeout = (int) TimeUnit.SECONDS.toMillis(sessionResult.getPlayReportTimeIntervalSec());
        // Counters are restored into the provider before the worker starts, so the first report
        // carries the persisted totals.
        mProvider.mPlayCount = mPrefs.getInt(PLAY_COUNT_KEY + mDeviceId + "_" + mCustomerId, 0);
        mProvider.mPlayTime = mPrefs.getInt(PLAY_TIME_KEY + mDeviceId + "_" + mCustomerId, 0);
        mRunning = true;
        mWorkerThread = new TrackingThread();
        mWorkerThread.start();
        ItvLog.d(TAG, "TrackingDataManager instantiated");
    }

    /**
     * Instantiate the TrackingDataManager singleton
     *
     * @param context app context
     * @param provider data source
     * @param sessionDataManager SessionDataManager instance
     * @param edgeManager edge manager used to send tracking info
     * @param hasOldStreamManagement true to report via tracking info instead of PRM
     * @throws InstantiationException if already instantiated
     */
    public static void instantiate(Context context,
                                   TrackingInfoProvider provider,
                                   SessionDataManager sessionDataManager,
                                   ItvEdgeManager edgeManager, boolean hasOldStreamManagement)
            throws InstantiationException {
        // A second call throws until release() has cleared the instance.
        if (mInstance != null) {
            throw new InstantiationException(TAG + " already instantiated");
        }

        mInstance = new TrackingDataManager(context, provider, sessionDataManager, edgeManager, hasOldStreamManagement);
    }

    /**
     * Get the instance of TrackingDataManager
     *
     * @return TrackingDataManager instance
     * @throws InstantiationException if not yet instantiated
     */
    public static TrackingDataManager getInstance()
            throws InstantiationException {
        if (mInstance == null) {
            throw new InstantiationException(TAG + " is not instantiated");
        }

        return mInstance;
    }

    /**
     * Check if TrackingDataManager singleton is instantiated
     *
     * @return true if instantiated
     */
    public static boolean isInstantiated() {
        return mInstance != null;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    private void saveData() {
        saveInfo(mProvider.getTrackingInfo());
    }

    /**
     * info[0] is play time and info[1] is play count. apply() writes the prefs asynchronously.
     */
    private void saveInfo(int[] info) {
        ItvLog.d(TAG, "Saving seconds: " + info[0] + " count: " + info[1]);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(PLAY_TIME_KEY + mDeviceId + "_" + mCustomerId, info[0]);
        editor.putInt(PLAY_COUNT_KEY + mDeviceId + "_" + mCustomerId, info[1]);
        editor.apply();
    }

    /**
     * Release underlying resources: stop tracking data manager execution and save data to prefs.
     */
    public static void release() {
        ItvLog.d(TAG, "Releasing...");
        // Order matters. Counters are saved first, and mRunning is cleared before notify so the
        // woken worker leaves its loop instead of waiting again. notify must be called while
        // holding the thread's monitor, or it throws IllegalMonitorStateException. A sendData
        // already in progress still finishes.
        if (mInstance != null) {
            mInstance.detachListener();
            mInstance.saveData();
            mInstance.mRunning = false;
            synchronized (mInstance.mWorkerThread) {
                mInstance.mWorkerThread.notify();
            }
            mInstance = null;
        }
    }

    /**
     * Should be called when stream is requested
     */
    public void requestStream(PlayableResource playableResource) {
        ItvLog.d(TAG, "Requesting stream: " + playableResource);
        // The resource is set before the status. Setting a different resource clears the old
        // playback session id and token, so the next report starts a new session.
        mProvider.setPlayableResource(playableResource);
        mProvider.setStreamStatus(StreamStatus.streaming);
        mWorkerThread.runOnce();
    }

    /**
     * Should be called when stream is released
     */
    public void releaseStream() {
        ItvLog.d(TAG, "Releasing stream: " + mProvider.mPlayableResource);
        // The worker sends a stop report, then clears the resource and session because the status
        // is stopped.
        mProvider.setStreamStatus(StreamStatus.stopped);
        mWorkerThread.runOnce();
    }

    /**
     * Stream status listener to notify in case if other device wanna watch tv
     *
     * We need this to shut down our stream that we actually are watching
     */
    public interface StreamStatusListener {
        /**
         * Reports stream forbidden statement
         *
         * @param responseCode e.g.: 200, or 0 if the concurrency check failed
         * @param maxNumberOfStream number of allowed concurrent streams
         * @param deviceCurrentlyPlaying things {id, name} on devices that are making concurrent streams
         */
        void onStreamForbidden(int responseCode, int maxNumberOfStream, List<IdTitle> deviceCurrentlyPlaying);
    }

    /**
     * Attach listener that should be notified in case if other device is watching tv
     * i.e. case if concurrency limitation is violate by other device
     *
     * @param listener listener to notify
     */
    public void attachListener(StreamStatusListener listener) {
        // Replaces any listener attached earlier.
        mListener = new WeakReference<StreamStatusListener>(listener);
    }

    /**
     * Detach listener. It will no longer be notified.
     */
    public void detachListener() {
        mListener = null;
    }

    /**
     * Detach listener. It will no longer be notified.
     *
     * @param listener previously attached
     *
     * @deprecated doesn't make any sense due to impossibility of get original instance back when calling this method
     */
    @Deprecated
    public void detachListener(StreamStatusListener listener) {
        WeakReference<StreamStatusListener> listenerRef = mListener;
        if (listenerRef != null && listenerRef.get() == listener) {
            listenerRef.clear();
        }
    }

    private StreamStatusListener getStreamStatusListener() {
        WeakReference<StreamStatusListener> listenerRef = mListener;
        return listenerRef != null ? listenerRef.get() : null;
    }

    /**
     * Runs on the main thread, because it is only reached through fireNotifyListener's posted
     * Runnable.
     */
    private void notifyListener(int responseCode, int maxStreams, List<IdTitle> devices) {
        StreamStatusListener listener = getStreamStatusListener();
        if (listener != null) {
            listener.onStreamForbidden(responseCode, maxStreams, devices);
        }
    }

    /**
     * Get requested stream status
     *
     * @return true if stream is really requested
     */
    public boolean isStreamRequested() {
        // Always false when reporting goes through PRM.
        return mHasOldStreamManagement
                && mProvider != null
                && mProvider.getStreamStatus() == StreamStatus.streaming;
    }

    /**
     * Worker loop that reports once per pass, then waits for mTimeout or for a runOnce()/release()
     * notify.
     */
    private class TrackingThread extends Thread {
        private volatile boolean runOnce = false;
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            // Tags this thread's socket traffic with tag 1 for TrafficStats accounting.
            TrafficStats.setThreadStatsTag(1);
            while (mRunning) {
                // The flag is cleared before sending, so a runOnce() arriving during sendData
                // makes the loop skip the wait and report again at once.
                runOnce = false;
                sendData();
                if (mRunning && !runOnce) {
                    try {
                        synchronized (this) {
                            // The check is repeated under the lock. runOnce() notifies under the
                            // same lock, so its wake-up either comes after wait starts or was
                            // already seen here, and is never lost.
                            if (mRunning && !runOnce) {
                                wait(mTimeout);
                            }
                        }
                    } catch (InterruptedException e) {
                        // On interrupt a report is sent at once and the loop continues.
                        sendData();
                    }
                }
            }
            ItvLog.d(TAG, "Exiting...");
        }

        void runOnce() {
            // The flag is set before notify, so a call made while the worker is busy sending still
            // causes one more pass.
            runOnce = true;
            synchronized (this) {
                notify();
            }
        }

        private void sendData() {
            if (mHasOldStreamManagement) {
                sendDataViaTracking();
            } else {
                sendDataViaPrm();
            }

            // After a stop report the resource and session are dropped, so the next requestStream
            // begins a fresh session.
            if (mProvider.streamStatus.get() == StreamStatus.stopped) {
                // If stream close is requested we no longer need the playable resource
                mProvider.setPlayableResource(null);
                mProvider.setPlaybackSessionId(null);
                mProvider.setPlaybackSessionToken(null);
            }
        }

        private void sendDataViaPrm() {
            PRMManager prm = ItvSession.getInstance().getPRM();
            PlayableResource playableResource = mProvider.mPlayableResource;
            // Without PRM, or when the resource is not a PRM content source, no report is made for
            // this pass.
            if (prm == null || !(playableResource instanceof PRMManager.PRMContentSource)) {
                return; // nothing to check without PRM or a PRM content source
            }

            // The status is captured at send time, so the callbacks below judge by the status that
            // was reported, not by later changes.
            final StreamStatus streamStatus = mProvider.streamStatus.get();
            final PRMManager.PRMContentSource contentSource = (PRMManager.PRMContentSource) playableResource;
            Promise<PRMManager.ConcurrencyCheckResponse> concurrencyPromise = prm.concurrencyCheck(
                    contentSource,
                    streamStatus.statusString,
                    mProvider.mPlaybackSessionId,
                    mProvider.mPlaybackSessionToken);
            if (concurrencyPromise == null) {
                return; // no concurrency check available
            }

            concurrencyPromise.poke();
            concurrencyPromise.subscribe(new Promise.AbstractCallback<PRMManager.ConcurrencyCheckResponse>() {
                @Override
                protected void onArrival(PRMManager.ConcurrencyCheckResponse response) {
                    ItvLog.d(TAG, "ConcurrencyCheckResponse : [" + response + "]");
                    // Session id and token are kept only from play responses. For a stop response
                    // nothing but the log happens.
                    if (isPlaying()) {
                        mProvider.setPlaybackSessionId(response.playbackSessionId);
                        mProvider.setPlaybackSessionToken(response.playbackSessionToken);
                        if (response.isNotifyForStop()) {
                            fireNotifyListener(response.responseCode, response.streamLimit, response.devicesCurrentlyPlaying);
                        }
                    }
                }

                @Override
                protected void onError(Exception error) {
                    ItvLog.w(TAG, "concurrencyPromise " + error);
                    // On error the listener is told to stop only if the content source asks for
                    // that.
                    if (isPlaying() && contentSource.stopPlaybackOnConcurrencyError) {
                        fireNotifyListener(CONCURRENCY_CHECK_FAILED, -1, Collections. <IdTitle>emptyList());
                    }
                }

                private boolean isPlaying() {
                    return streamStatus == StreamStatus.streaming;
                }
            });
        }

        private void sendDataViaTracking() {
            // Counters are saved to prefs before the network call, so they survive a failed send.
            int[] info = mProvider.getTrackingInfo();
            StreamStatus statusToSend = mProvider.getStreamStatus();
            saveInfo(info);
            boolean shouldProcessResponse = mHasOldStreamManagement && statusToSend == StreamStatus.streaming;

            try {

                JSONObject deviceRecordRequestData = new JSONObject();
                deviceRecordRequestData.put("playTime", info[0]);
                deviceRecordRequestData.put("counter", info[1]);
                deviceRecordRequestData.put("deviceID", mDeviceId);
                deviceRecordRequestData.put("playbackStatus", statusToSend);

                JSONObject data = new JSONObject();
                data.put("DeviceRecordRequestData", deviceRecordRequestData);

                ItvLog.d(TAG, "Trying to send " + data.toString(4));
                String response = edgeManager.sendTrackingInfo(data);
                // The response is parsed only for a streaming report. A missing playbackSession or
                // a missing allowed key both count as allowed.
                if (shouldProcessResponse) {
                    JSONObject playbackSession = new JSONObject(response)
                            .optJSONObject("playbackSession");
                    boolean allowed = playbackSession == null
                            || playbackSession.optBoolean("allowed", true);
                    if (!allowed) {
                        // getInt, getJSONObject and getJSONArray throw when a key is missing. The
                        // JSONException below is then logged and the listener is not notified.
                        int maxStreams = playbackSession.getInt("maxStreams");
                        JSONObject deviceList = playbackSession.getJSONObject("deviceList");
                        JSONArray stopDevicies = deviceList.getJSONArray("device");
                        int stopDeviceNumber = stopDevicies.length();
                        List<IdTitle> list = new ArrayList<>(stopDeviceNumber);
                        for (int i = 0; i < stopDeviceNumber; i++) {
                            JSONObject stopDevice = stopDevicies.getJSONObject(i);
                            list.add(new IdTitle(stopDevice.getString("id")
                                    , stopDevice.optString("name")
                            ));
                        }

                        // This path always reports 200 as the response code.
                        fireNotifyListener(HttpURLConnection.HTTP_OK, maxStreams, list);
                    }
                }
            } catch (EdgeCommException e) {
                ItvLog.d(TAG, "Error sending data", e);
            } catch (IOException e) {
                ItvLog.d(TAG, "Error sending data", e);
            } catch (JSONException e) {
                ItvLog.e(TAG, "JSON error in sendData()", e);
            }
        }

        private void fireNotifyListener(final int responseCode, final int streamLimit, final List<IdTitle> devicesCurrentlyPlaying) {
            // Posted to the main looper after 100 ms, so the listener always runs on the main
            // thread.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyListener(responseCode, streamLimit, devicesCurrentlyPlaying);
                }
            }, 100);
        }
    }

    private enum StreamStatus {
        /**
         * statusString ("play" or "stop") is the value passed to the PRM concurrency check.
         */
        streaming("play"), stopped("stop");
        String statusString;

        StreamStatus(String statusString) {
            this.statusString = statusString;
        }
    }

    /**
     * Optional DataSource for TrackingDataManager to retrieve needed info out of it
     */
    public static class TrackingInfoProvider {
        /**
         * Read by the worker and persisted by saveInfo. The manager fills these from prefs at
         * startup.
         */
        volatile int mPlayCount;
        volatile int mPlayTime;
        final String mDeviceId;
        /**
         * Shared between callers and the worker. It starts as stopped.
         */
        final AtomicReference<StreamStatus> streamStatus;
        private PlayableResource mPlayableResource;
        private String mPlaybackSessionId;
        private String mPlaybackSessionToken;

        /**
         * 0 - time (secs)
         * 1 - count
         *
         * @return play time and play count
         */
        public int[] getTrackingInfo() {
            return new int[]{ mPlayTime, mPlayCount };
        }

        /**
         * Builds the same DeviceRecordRequestData shape as the tracking report, but without
         * playbackStatus.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject dataInnerInnerObject = new JSONObject();
            dataInnerInnerObject.put("counter", mPlayCount);
            dataInnerInnerObject.put("playTime", mPlayTime);
            dataInnerInnerObject.put("deviceID", mDeviceId);
            JSONObject dataInnerObj = new JSONObject();
            dataInnerObj.put("DeviceRecordRequestData", dataInnerInnerObject);
            return dataInnerObj;
        }

        public void addPlayTime(int seconds) {
            mPlayTime += seconds;
        }

        public void addPlayCount(int count) {
            mPlayCount += count;
            mPlayTime += count;
        }

        StreamStatus getStreamStatus() {
            return streamStatus.get();
        }

        void setStreamStatus(StreamStatus status) {
            this.streamStatus.set(status);
        }

        /**
         * @param playableResource resource being played; the playback session is reset when it differs from the current one
         */
        public void setPlayableResource(PlayableResource playableResource) {
            // A null resource never resets the session, and passing the same resource again keeps
            // it. Switching from resource A to B clears the id and token.
            if (playableResource != null && !playableResource.equals(this.mPlayableResource)) {
                this.mPlaybackSessionId = null;
                this.mPlaybackSessionToken = null;
            }
            this.mPlayableResource = playableResource;

        }

        public void setPlaybackSessionId(String playbackSessionId) {
            this.mPlaybackSessionId = playbackSessionId;
        }

        public void setPlaybackSessionToken(String mPlaybackSessionToken) {
            this.mPlaybackSessionToken = mPlaybackSessionToken;
        }

        public TrackingInfoProvider(String deviceId, PlayerType playerType) {
            mDeviceId = deviceId;
            streamStatus = new AtomicReference<TrackingDataManager.StreamStatus>(StreamStatus.stopped);
        }
    }
}
