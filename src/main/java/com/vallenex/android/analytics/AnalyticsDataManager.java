package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.ItvSession;
import com.vallenex.android.MultithreadedExecutor;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data manager for collecting analytics data.
 * The session is maintained by {@link #startSession(String, JSONObject, String, String, String)} and
 * {@link #stopSession()}
 */

public class AnalyticsDataManager extends MultithreadedExecutor {

    private static final String TAG = AnalyticsDataManager.class.getSimpleName();
    private final Context mContext;
    private final int mCertificateRes;
    private final DeviceFollowData.DeviceType mDeviceType;
    /**
     * -1 means no limit is known yet. setServerData replaces it with the server's event count.
     */
    private int mMaxQueueSize = -1;
    private AnalyticsManager mSession;
    private final ArrayList<JSONObject> mEventQueue;


    /**
     * Analytics data manager constructor
     * @param context the context passed to the analytics session
     * @param certificateRes the appropriate certificate file resource id
     * @param deviceType the type of the device
     */
    public AnalyticsDataManager(Context context, int certificateRes, DeviceFollowData.DeviceType deviceType) {

        // The factory's clock offset starts at zero against local time until the server time is
        // reported.
        AnalyticsEventFactory.setServerTime( System.currentTimeMillis() / 1000l );

        mContext = context;
        mCertificateRes = certificateRes;
        mDeviceType = deviceType;
        mEventQueue = new ArrayList<>();
    }



    @Override
    public void cleanup() {
    }

    /**
     * Start a new analytics session.
     *
     * @param streamID identifier of the stream
     * @param deviceParameters devices JSON configuration
     * @param mqttUrl MQTT messaging url to which messages are sent
     * @param mqttTopic MQTT topic for messages
     */
    public void startSession(String streamID,
                             JSONObject deviceParameters,
                             String mqttUrl,
                             String mqttTopic,
                             String applicationID) {

        try {
            mSession = new AnalyticsManager(mContext, this, streamID, deviceParameters, mCertificateRes,
                    mDeviceType, mqttUrl, mqttTopic, applicationID);
        } catch (JSONException | InstantiationException e) {
            ItvLog.d(TAG, "Unable to start Analytics session!", e);
        }
    }

    /**
     * Stop the current analytics session.
     * If a session was not started the call is ignored.
     *
     */
    public void stopSession() {

        if (null != mSession){
            try {
                mSession.stop();
            } catch (InstantiationException | CalledFromWrongThreadException e) {
                ItvLog.d(TAG, "Unable to stop Analytics session!", e);
            }
            // The session is cleared even when stop throws, so a failed stop cannot be retried on
            // the same instance.
            mSession = null;
        }
    }

    public void pause(){
        if( null != mSession ){
            try {
                mSession.sendNow(); // send pending queued events
                AnalyticsManager.pause();
            } catch (InstantiationException e) {}
        }
    }

    public void resume(){
        if( null != mSession ) {
            try {
                mSession.resume();
            } catch (InstantiationException e) {}
        }
    }

    /**
     * @return current session
     */
    AnalyticsManager getSession() {
        return mSession;
    }

    /**
     * Return list of analytics events that are pending for sending to server and
     * clears the pending list.
     *
     * @return the latest list of pending analytics events.
     */
    public synchronized ArrayList<JSONObject> flush() {
        // The copy is returned and the queue emptied inside one synchronized block, so events are
        // handed over once.
        ArrayList<JSONObject> clonedList = (ArrayList<JSONObject>)mEventQueue.clone();
        mEventQueue.clear();


        ItvLog.d(TAG, "flushed queue size: " + clonedList.size() + " eventQueue cleared: " + (clonedList.size() == 0));

        return clonedList;
    }

    /**
     *  Add an event to the pending list
     *
     * @param event the analytics event to queue
     */
    public void addEvent(JSONObject event) {

        // This add is synchronized, like flush.
        synchronized (this) {
            mEventQueue.add(event);
        }

        // Reaching the limit asks the session to send. If no session exists the events stay queued
        // and only a warning is logged.
        if (mMaxQueueSize != -1 && mEventQueue.size() >= mMaxQueueSize) {
            // Send the events immediately
            ItvLog.i(TAG, "Events reached the maximum allowed number of " + mMaxQueueSize + ", forcing send to server");
            if (mSession != null){
                mSession.sendNow();
                return;
            }
            ItvLog.w(TAG, "Analytics session is not started");
        }
    }

    long onUpdateServerTime(final long serverTime) {
        ItvLog.d(TAG, "Updating server time to " + serverTime);
        // The delta is the change in offset. Queued events already carry times based on the old
        // offset, so they are shifted by that amount.
        final long timeDelta = AnalyticsEventFactory.setServerTime( serverTime );

        if( mEventQueue.size() > 0 && timeDelta != 0) {
            ItvLog.d(TAG, "changing timestamps of " + mEventQueue.size() + " events");

            // The rewrite is posted to the UI thread, so events queued or flushed before it runs
            // are handled by whatever state the queue has at that point.
            ItvSession.getInstance().postOnUIThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (AnalyticsDataManager.this) {
                    for (JSONObject event : mEventQueue) {

                        try {
                            ItvLog.d(TAG, "Old event: " + event.toString());
                            event.put(AnalyticsEventFactory.Param.EVENT_TIME.getKey(),
                                        event.getLong(AnalyticsEventFactory.Param.EVENT_TIME.getKey()) + timeDelta );
                            ItvLog.d(TAG, "New event: " + event.toString());

                        } catch (JSONException e) {
                            ItvLog.d(TAG, "onUpdateServerTime failed", e);
                        }
                    }
                    }
                }
            });


        }
        return timeDelta;
    }

    void setServerData(JSONObject data) throws JSONException {
        mMaxQueueSize = data.getInt("numEvent");
    }

}
