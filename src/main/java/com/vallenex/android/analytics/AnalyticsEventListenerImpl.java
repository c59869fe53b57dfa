/*
 * Turns session and playback callbacks into analytics events. Each handler maps the played
 * object's type to an event kind and a numeric object type, fills a parameter map, builds a JSON
 * event through AnalyticsEventFactory and hands it to the AnalyticsDataManager. Playback messages
 * can reach the listener through the static handler, which delays live-channel starts by 30
 * seconds and debounces non-pause trick play by 3 seconds before calling onStartPlayback,
 * onStopPlayback or onTrickplay. Those three share the mPlaybackStarted flag: a start sets it and
 * a stop clears it, and stop and trick play do nothing while it is clear. When the factory rejects
 * parameters, the event is dropped and a warning is logged.
 */
package com.vallenex.android.analytics;

import android.os.Handler;
import android.os.Message;

import com.vallenex.android.ItvSession;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Abstract, so only subclasses are instantiated, and each one, when constructed, replaces the
 * shared static handler with one pointing at itself.
 */
public abstract class AnalyticsEventListenerImpl implements AnalyticsEventListener {

    /**
     * Shared by every instance, and each constructor overwrites it, so messages posted here reach
     * only the most recently constructed listener. Callers put an AnalyticsBundle in obj and one
     * of the codes below in what. Stop messages use arg1 (0 means the end was reached) and arg2
     * (the stop position). Trick-play messages use arg1 (the type) and arg2 (the offset).
     */
    public static PlaybackAnalyticsHandler ANALYTICS_HANDLER;

    /**
     * These are the message what codes for ANALYTICS_HANDLER. ANALYTICS_EVENT_PAUSE is compared
     * only against arg1 of a trick-play message, not against what, so sharing the value 4 with
     * PLAYBACK_EVENT_START_DELAYED does not mix the two.
     */
    public static final int PLAYBACK_EVENT_START = 1;
    public static final int PLAYBACK_EVENT_STOP = 2;
    public static final int PLAYBACK_EVENT_TRICK_PLAY = 3;
    public static final int ANALYTICS_EVENT_PAUSE = 4;

    /**
     * Live tv playback start is postponed. It is put in the queue and removed
     * when the next PLAYBACK_EVENT_STOP comes up.
     * If the time passes and no PLAYBACK_EVENT_STOP arrives, then PLAYBACK_EVENT_START is sent to 
     * the analytics platform.
     */
    private static final int PLAYBACK_EVENT_START_DELAYED = 4;

    /**
     * Trick play events other than pause are postponed; only the latest one
     * within the timeout is processed.
     */
    private static final int PLAYBACK_EVENT_TRICK_PLAY_DELAYED = 5;
    
    /**
     * True between a reported start and the next stop. While it is set, start-playing events still
     * pass but a second tune-in is blocked. While it is false, stop and trick play send nothing,
     * so a live channel left within the 30-second delay yields neither tune-in nor tune-out.
     */
    private boolean mPlaybackStarted = false;

    /**
     * Every event built by this class ends up here through addEvent, except the static boot event.
     */
    private final AnalyticsDataManager mAnalytics;

    private static final String TAG = AnalyticsEventListenerImpl.class.getSimpleName();

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so instances must
     * be created on a thread that has one. The handler holds only a weak reference back to this
     * listener.
     */
    public AnalyticsEventListenerImpl(AnalyticsDataManager analytics) {
        mAnalytics = analytics;
        ANALYTICS_HANDLER = new PlaybackAnalyticsHandler(this);
    }

    /**
     * Logs the full JSON at debug level, then queues it with the data manager. Every instance
     * method below sends through here.
     */
    protected void addEvent(JSONObject e) {
        ItvLog.d(TAG, e.toString());
        mAnalytics.addEvent(e);
    }

    /**
     * Static because it uses the session's own analytics manager rather than an instance, and it
     * skips addEvent, so the JSON is not logged. Sends a BOOT event with log level 3 and system
     * status 1.
     */
    public static void applicationStarted(ItvSession itvSession) {
        try {
            EnumMap<AnalyticsEventFactory.Param, Object> params = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);
            params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, 3);
            params.put(AnalyticsEventFactory.Param.LOG_VALUE, "Application started");
            params.put(AnalyticsEventFactory.Param.SYSTEM_STATUS_ID, 1);
            itvSession.getAnalytics().addEvent(AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.BOOT, params));
        } catch (AnalyticsEventFactory.WrongParameterException ex) {
            ItvLog.w(TAG, ex.toString());
        }
    }

    /**
     * Login and logout events carry no parameters, so only the event kind distinguishes them; a
     * factory failure only produces a warning.
     */
    @Override
    public void onLogin() {
        try {
            ItvLog.d(TAG, "Adding analytics event LOGIN");
            addEvent(AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.LOGIN));
        } catch (AnalyticsEventFactory.WrongParameterException ex) {
            ItvLog.w(TAG, ex.toString());
        }
    }

    @Override
    public void onLogout() {
        try {
            ItvLog.d(TAG, "Adding analytics event LOGOUT");
            addEvent(AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.LOG_OFF));
        } catch (AnalyticsEventFactory.WrongParameterException ex) {
            ItvLog.w(TAG, ex.toString());
        }
    }

    /**
     * Picks the event from the object type: a channel yields TUNE_IN, and schedule, asset,
     * recording and trailer yield START_PLAYING. Any other type leaves e null and nothing is sent.
     * playModeOrdinal must be a valid PlayMode index, because a schedule looks it up with
     * values().
     */
    @Override
    public void onStartPlayback(PlayableCopy playable, CommonInfo info, int playModeOrdinal) {
        AnalyticsEventFactory.Event e = null;
        int objectType = -1;
        String objectId = null;
        // Stays the factory's NULL marker unless the info object supplies a sub-object id;
        // trailers never take one.
        Object subObjectId = AnalyticsEventFactory.NULL;

        ItvObjectType type = playable.getType();
        switch (type) {
            case TV_CHANNEL:
                e = AnalyticsEventFactory.Event.TUNE_IN;
                objectType = 1;
                objectId = playable.getAnalyticsObjectId();
                if (info != null && info.getAnalyticsSubObjectId() != null) {
                    subObjectId = info.getAnalyticsSubObjectId();
                }
                break;
            case TV_SCHEDULE:
                e = AnalyticsEventFactory.Event.START_PLAYING;
                // Restart-TV playback of a schedule is object type 12, and any other play mode is
                // 3.
                objectType = PlayMode.values()[playModeOrdinal] == PlayMode.RESTART_TV ? 12 : 3;                
                objectId = playable.getAnalyticsObjectId();
                if (info != null && info.getAnalyticsSubObjectId() != null) {
                    subObjectId = info.getAnalyticsSubObjectId();
                }
                break;
            case ASSET:
                e = AnalyticsEventFactory.Event.START_PLAYING;
                objectType = 7;
                objectId = playable.getAnalyticsObjectId();
                if (info != null && info.getAnalyticsSubObjectId() != null) {
                    subObjectId = info.getAnalyticsSubObjectId();
                }
                break;
            case SINGLE_RECORDING:
                e = AnalyticsEventFactory.Event.START_PLAYING;
                // Network recordings are type 8, and every other external source type, including
                // null, is 9.
                objectType = playable.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING ? 8 : 9;
                objectId = playable.getAnalyticsObjectId();
                if (info != null && info.getAnalyticsSubObjectId() != null) {
                    subObjectId = info.getAnalyticsSubObjectId();
                }
                break;
            case TRAILER:
                e = AnalyticsEventFactory.Event.START_PLAYING;
                objectType = 13;
                objectId = playable.getAnalyticsObjectId();
                break;
        }

        // Example: a channel start while mPlaybackStarted is already true is skipped, while an
        // asset start is still sent and leaves the flag true. The first start of any kind sets the
        // flag, even when building the event failed.
        if ((e != null) && (!mPlaybackStarted || e == AnalyticsEventFactory.Event.START_PLAYING)) {
            ItvLog.d(TAG, "adding " + e.name());
            
            try {
                EnumMap<AnalyticsEventFactory.Param, Object> params = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);
                params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, 3);
                params.put(AnalyticsEventFactory.Param.OBJECT_TYPE_ID, objectType);
                params.put(AnalyticsEventFactory.Param.OBJECT_ID, objectId);
                params.put(AnalyticsEventFactory.Param.SUB_OBJECT_ID, subObjectId);
                params.put(AnalyticsEventFactory.Param.PROTOCOL_TYPE_ID, 2);
                if (e == AnalyticsEventFactory.Event.START_PLAYING) {
                    // Start-playing events report the current position as duration, so resuming
                    // mid-asset sends the resume point; tune-in carries no duration.
                    params.put(AnalyticsEventFactory.Param.DURATION, playable.getPosition());
                }
                JSONObject event = AnalyticsEventFactory.createEvent(e, params);
                addEvent(event);
            } catch (AnalyticsEventFactory.WrongParameterException ex) {
                ItvLog.w(TAG, ex.toString());
            }

            mPlaybackStarted = true;
        }

    }

    /**
     * Does nothing when playable is null or no start was reported, so a stop without a prior start
     * sends nothing. Duration defaults to stopPosition when the end was reached, and to the
     * current position otherwise.
     */
    @Override
    public void onStopPlayback(PlayableCopy playable, CommonInfo info, int playModeOrdinal, boolean stopReached, int stopPosition) {
        if (playable != null && mPlaybackStarted) { 
            AnalyticsEventFactory.Event e = null;
    
            int objectType = -1;
            String objectId = null;
            int protocolType = 2;
            int duration = stopReached ? stopPosition : playable.getPosition();
            Object subObjectId = AnalyticsEventFactory.NULL;
            Object playerStatus = AnalyticsEventFactory.NULL;
    
            ItvObjectType type = playable.getType();
            switch (type) {
                case TV_CHANNEL:
                    e = AnalyticsEventFactory.Event.TUNE_OUT;
                    objectType = 1;
                    objectId = playable.getAnalyticsObjectId();
                    if (info != null && info.getAnalyticsSubObjectId() != null) {
                        subObjectId = info.getAnalyticsSubObjectId();
                    }
                    // Channels report how long they were watched instead, and keep the NULL player
                    // status because they never reach an end.
                    duration = playable.getPlaybackDuration();
                    break;
                case TV_SCHEDULE:
                    e = AnalyticsEventFactory.Event.STOP_PLAYING;
                    objectType = PlayMode.values()[playModeOrdinal] == PlayMode.RESTART_TV ? 12 : 3;                    
                    // Player status 1 marks a stop at the end of content, and 2 marks any other
                    // stop.
                    playerStatus = stopReached ? 1 : 2;
                    objectId = playable.getAnalyticsObjectId();
                    if (info != null && info.getAnalyticsSubObjectId() != null) {
                        subObjectId = info.getAnalyticsSubObjectId();
                    }
                    break;
                case ASSET:
                    e = AnalyticsEventFactory.Event.STOP_PLAYING;
                    objectType = 7;
                    playerStatus = stopReached ? 1 : 2;
                    objectId = playable.getAnalyticsObjectId();
                    if (info != null && info.getAnalyticsSubObjectId() != null) {
                        subObjectId = info.getAnalyticsSubObjectId();
                    }
                    break;
                case SINGLE_RECORDING:
                    e = AnalyticsEventFactory.Event.STOP_PLAYING;
                    objectType = playable.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING ? 8 : 9;
                    playerStatus = stopReached ? 1 : 2;
                    objectId = playable.getAnalyticsObjectId();
                    if (info != null && info.getAnalyticsSubObjectId() != null) {
                        subObjectId = info.getAnalyticsSubObjectId();
                    }
                    break;
                case TRAILER:
                    e = AnalyticsEventFactory.Event.STOP_PLAYING;
                    objectType = 13;
                    playerStatus = stopReached ? 1 : 2;
                    objectId = playable.getAnalyticsObjectId();
                    break;
            }
    
            if (e != null) {
                ItvLog.d(TAG, "onStopPlayback() adding " + e.name());            
                try {
                    EnumMap<AnalyticsEventFactory.Param, Object> params = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);
                    params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, 3);
                    params.put(AnalyticsEventFactory.Param.OBJECT_TYPE_ID, objectType);
                    params.put(AnalyticsEventFactory.Param.OBJECT_ID, objectId);
                    params.put(AnalyticsEventFactory.Param.PROTOCOL_TYPE_ID, protocolType);
                    params.put(AnalyticsEventFactory.Param.SUB_OBJECT_ID, subObjectId);
                    params.put(AnalyticsEventFactory.Param.PLAYER_STATUS_ID, playerStatus);
                    params.put(AnalyticsEventFactory.Param.DURATION, duration);
                    JSONObject event = AnalyticsEventFactory.createEvent(e, params);
                    addEvent(event);
                } catch (AnalyticsEventFactory.WrongParameterException ex) {
                    ItvLog.w(TAG, ex.toString());
                }
            }
    
            // Cleared even when the type matched no case or the event failed to build, so the next
            // start is reported afresh.
            mPlaybackStarted = false;
        }
    }

    /**
     * Uses the same type mapping as start and stop, but channels report LIVE_TRICKPLAY with the
     * caller's offset as duration. The other types report ASSET_TRICKPLAY with the current
     * position. Nothing is sent when playback has not started or playable is null.
     */
    @Override
    public void onTrickplay(Playable playable, CommonInfo info, int playModeOrdinal, int trickPlayType, int trickPlayOffset) {
        AnalyticsEventFactory.Event e = null;
        if (playable != null && mPlaybackStarted) {
            
            int objectType = -1;
            String objectId = null;
            Object subObjectId = AnalyticsEventFactory.NULL;
    
            int duration = trickPlayOffset;
            ItvObjectType type = playable.getType();
            switch (type) {
                case TV_CHANNEL:
                    e = AnalyticsEventFactory.Event.LIVE_TRICKPLAY;
                    objectType = 1;
                    objectId = playable.getAnalyticsObjectId();
                    if (info != null && info.getAnalyticsSubObjectId() != null) {
                        subObjectId = info.getAnalyticsSubObjectId();
                    }
                    break;
                case TV_SCHEDULE:
                    e = AnalyticsEventFactory.Event.ASSET_TRICKPLAY;
                    objectType = PlayMode.values()[playModeOrdinal] == PlayMode.RESTART_TV ? 12 : 3;
                    objectId = playable.getAnalyticsObjectId();
                    duration = playable.getPosition();
                    if (info != null && info.getAnalyticsSubObjectId() != null) {
                        subObjectId = info.getAnalyticsSubObjectId();
                    }
                    break;
                case ASSET:
                    e = AnalyticsEventFactory.Event.ASSET_TRICKPLAY;
                    objectType = 7;
                    objectId = playable.getAnalyticsObjectId();
                    duration = playable.getPosition();
                    if (info != null && info.getAnalyticsSubObjectId() != null) {
                        subObjectId = info.getAnalyticsSubObjectId();
                    }
                    break;
                case SINGLE_RECORDING:
                    e = AnalyticsEventFactory.Event.ASSET_TRICKPLAY;
                    objectType = playable.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING ? 8 : 9;
                    objectId = playable.getAnalyticsObjectId();
                    duration = playable.getPosition();
                    if (info != null && info.getAnalyticsSubObjectId() != null) {
                        subObjectId = info.getAnalyticsSubObjectId();
                    }
                    break;
                case TRAILER:
                    e = AnalyticsEventFactory.Event.ASSET_TRICKPLAY;
                    objectType = 13;
                    objectId = playable.getAnalyticsObjectId();
                    duration = playable.getPosition();
                    break;
            }
            if (e != null) {
                ItvLog.d(TAG, "adding " + e.name());
                try {
                    EnumMap<AnalyticsEventFactory.Param, Object> params = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);
                    params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, 3);
                    params.put(AnalyticsEventFactory.Param.OBJECT_TYPE_ID, objectType);
                    params.put(AnalyticsEventFactory.Param.OBJECT_ID, objectId);
                    params.put(AnalyticsEventFactory.Param.PROTOCOL_TYPE_ID, 2);
                    params.put(AnalyticsEventFactory.Param.SUB_OBJECT_ID, subObjectId);
                    params.put(AnalyticsEventFactory.Param.DURATION, duration);
                    // trickPlayType is the raw code from the message's arg1, where a pause is
                    // ANALYTICS_EVENT_PAUSE.
                    params.put(AnalyticsEventFactory.Param.TRICKPLAY_TYPE, trickPlayType);
                    JSONObject event = AnalyticsEventFactory.createEvent(e, params);
                    addEvent(event);
                } catch (AnalyticsEventFactory.WrongParameterException ex) {
                    ItvLog.w(TAG, ex.toString());
                }
            }
        }
    }

    /**
     * Runs playback callbacks one at a time on its Looper and applies the timing rules. Live
     * starts wait 30 seconds and are cancelled by a later start or stop. Non-pause trick play
     * waits 3 seconds, and each new one replaces the pending one.
     */
    public static class PlaybackAnalyticsHandler extends Handler {
        private final WeakReference<AnalyticsEventListener> analyticsEventListener;

        private PlaybackAnalyticsHandler(AnalyticsEventListener analyticsEventListener) {
            this.analyticsEventListener = new WeakReference<AnalyticsEventListener>(analyticsEventListener);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the listener has been garbage collected, every message is discarded.
            final AnalyticsEventListener analyticsListener = analyticsEventListener.get();
            if (analyticsListener == null) {
                return;
            }
            AnalyticsBundle analyticsBundle = (AnalyticsBundle) msg.obj;
            switch (msg.what) {
                case PLAYBACK_EVENT_START:
                    // Cancels a pending live start so that only the last channel of a quick zap
                    // sequence can be reported. Example: channels A then B 10 seconds apart leave
                    // only B's delayed start, which fires 30 seconds after B unless a stop comes
                    // first. Non-channel starts are forwarded at once.
                    removeMessages(PLAYBACK_EVENT_START_DELAYED);
                    if (analyticsBundle.getPlayable().getType() == ItvObjectType.TV_CHANNEL) {
                        sendMessageDelayed(Message.obtain(this, PLAYBACK_EVENT_START_DELAYED, analyticsBundle), TimeUnit.SECONDS.toMillis(30));
                    } else {
                        analyticsListener.onStartPlayback(analyticsBundle.getPlayable(), analyticsBundle.getSubObject(), analyticsBundle.getPlayMode());
                    }
                    break;
                case PLAYBACK_EVENT_START_DELAYED:
                    analyticsListener.onStartPlayback(analyticsBundle.getPlayable(), analyticsBundle.getSubObject(), analyticsBundle.getPlayMode());
                    break;
                case PLAYBACK_EVENT_STOP:
                    // A stop within 30 seconds of a live start removes the pending start. Because
                    // mPlaybackStarted then stays false, onStopPlayback sends nothing for that
                    // channel.
                    removeMessages(PLAYBACK_EVENT_START_DELAYED);
                    analyticsListener.onStopPlayback(analyticsBundle.getPlayable(), analyticsBundle.getSubObject(), analyticsBundle.getPlayMode(),
                            msg.arg1 == 0, msg.arg2);
                    break;
                case PLAYBACK_EVENT_TRICK_PLAY:
                    // A pause is reported at once and does not cancel a pending delayed trick
                    // play, so the pending one can still fire after the pause.
                    if (msg.arg1 == ANALYTICS_EVENT_PAUSE) {
                        analyticsListener.onTrickplay(analyticsBundle.getPlayable(), analyticsBundle.getSubObject(), analyticsBundle.getPlayMode(), msg.arg1, msg.arg2);
                    } else {
                        // Debounce example: with seeks at 0 s and 1 s, the first pending message
                        // is removed and only the second fires, at 4 s, carrying its own type and
                        // offset.
                        removeMessages(PLAYBACK_EVENT_TRICK_PLAY_DELAYED);
                        sendMessageDelayed(Message.obtain(this, PLAYBACK_EVENT_TRICK_PLAY_DELAYED, msg.arg1, msg.arg2, analyticsBundle), TimeUnit.SECONDS.toMillis(3));
                    }
                    break;
                case PLAYBACK_EVENT_TRICK_PLAY_DELAYED:
                    analyticsListener.onTrickplay(analyticsBundle.getPlayable(), analyticsBundle.getSubObject(), analyticsBundle.getPlayMode(), msg.arg1, msg.arg2);
                    break;
            }
        }
    }

    /**
     * VodBundle is tested first, so an object that is both a bundle and an asset is reported as a
     * bundle. Either branch casts to Purchasable for the price, which throws ClassCastException if
     * the object does not implement it. Any other playable sends nothing.
     */
    @Override
    public void onVodPurchase(Playable playable) {
        if (playable != null) {
            try {
                if (playable instanceof VodBundle) {
                    ItvLog.d(TAG, "Adding analytics event PURCHASE VOD BUNDLE");
                    EnumMap<AnalyticsEventFactory.Param, Object> params = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);
                    params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, 3);
                    // Bundles carry object type 14 and a sub-object id but no protocol type.
                    params.put(AnalyticsEventFactory.Param.OBJECT_TYPE_ID, 14);
                    params.put(AnalyticsEventFactory.Param.OBJECT_ID, playable.getAnalyticsObjectId());
                    params.put(AnalyticsEventFactory.Param.SUB_OBJECT_ID, playable.getAnalyticsSubObjectId());
                    params.put(AnalyticsEventFactory.Param.EVENT_VLAUE, ((Purchasable) playable).getPrice());
                    addEvent(AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.PURCHASE_VOD_BUNDLE, params));
                } else if (playable instanceof VodAsset) {
                    ItvLog.d(TAG, "Adding analytics event PURCHASE VOD ASSET");
                    EnumMap<AnalyticsEventFactory.Param, Object> params = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);
                    params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, 3);
                    params.put(AnalyticsEventFactory.Param.OBJECT_TYPE_ID, 7);
                    params.put(AnalyticsEventFactory.Param.OBJECT_ID, playable.getAnalyticsObjectId());
                    // Protocol type is 2 when isTechnicallyPlayable is true, and 3 otherwise.
                    params.put(AnalyticsEventFactory.Param.PROTOCOL_TYPE_ID, playable.isTechnicallyPlayable() ? 2 : 3);
                    params.put(AnalyticsEventFactory.Param.EVENT_VLAUE, ((Purchasable) playable).getPrice());
                    addEvent(AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.PURCHASE_VOD, params));
                }
            } catch (AnalyticsEventFactory.WrongParameterException ex) {
                ItvLog.w(TAG, ex.toString());
            }
        }
    }
    
    /**
     * Sends a SEARCH_FEDERATED event whose event value is the raw query text, with no object type
     * parameter in the event.
     */
    @Override
    public void onSearch(int objectType, String query) {
        final AnalyticsEventFactory.Event e = AnalyticsEventFactory.Event.SEARCH_FEDERATED;
        ItvLog.d(TAG, "adding " + e.name());
        
        try {
            EnumMap<AnalyticsEventFactory.Param, Object> params = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);
            params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, 3);
            params.put(AnalyticsEventFactory.Param.EVENT_VLAUE, query);
            JSONObject event = AnalyticsEventFactory.createEvent(e, params);
            addEvent(event);
        } catch (AnalyticsEventFactory.WrongParameterException ex) {
            ItvLog.w(TAG, ex.toString());
        }        
    }    
}
