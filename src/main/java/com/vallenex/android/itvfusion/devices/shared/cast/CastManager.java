package com.vallenex.android.itvfusion.devices.shared.cast;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.vallenex.android.ItvSession;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerDataListener;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerMessageListener;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerParentalUpdateListener;
import com.vallenex.android.itvfusion.devices.shared.cast.notification.VideoCastNotificationService;
import com.vallenex.android.itvfusion.devices.shared.utils.MediaMetadataFactory;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.Triple;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's side of a cast session: loads the item chosen on this device onto the receiver, keeps
 * the item being cast with its parental state (checked by ParentalCheckThread, or by the screen
 * listening through {@link #setCastListener}), tells the parental consumers (mini controller,
 * expanded controller, route dialog) and sends the bookmark and concurrency data the receiver
 * reports.
 */
public class CastManager implements CastManagerDataListener {

    private static final String TAG = CastManager.class.getSimpleName();

    /** Custom data keys of the loaded media; CastControllerActivity reads "uri". */
    public static final String CUSTOM_DATA_URI = "uri";
    public static final String CUSTOM_DATA_SOURCE_TYPE = "sourceType";

    public enum CastParentalStatus {
        LOADING, LOCKED, UNLOCKED
    }

    private static CastManager instance;

    /** The screen in front that handles cast messages; never null, its referent may be. */
    public WeakReference<CastManagerMessageListener> mListener = new WeakReference<>(null);

    private final List<CastManagerParentalUpdateListener> parentalConsumers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CastParentalStatus castParentalStatus = CastParentalStatus.LOADING;
    private CommonInfo commonInfo;
    private boolean contentParentalRestricted;
    private boolean deviceParentalRestricted;
    private boolean showCastActivity;
    private ParentalCheckThread parentalCheckThread;
    private Pair<String, String> bookmarkData;
    private Triple<String, String, JSONObject> concurrencyCheckData;

    private Context context;
    private CastContext castContext;
    private CastSession castSession;
    private volatile String lastCheckedUri;

    /** Runs the parental check again when the restriction window of the cast item ends. */
    private final Runnable recheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkParental(getCurrentUri(), getCurrentSourceType());
        }
    };

    private final RemoteMediaClient.Callback remoteMediaCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onMetadataUpdated() {
            // An item started from another sender, or by the receiver itself, is checked too.
            String uri = getCurrentUri();
            if (!TextUtils.isEmpty(uri) && !uri.equals(lastCheckedUri)) {
                checkParental(uri, getCurrentSourceType());
            }
        }

        @Override
        public void onStatusUpdated() {
            RemoteMediaClient client = getRemoteMediaClient();
            if (client == null || client.getMediaStatus() == null) {
                return;
            }
            int state = client.getMediaStatus().getPlayerState();
            if (state == MediaStatus.PLAYER_STATE_PAUSED) {
                sendBookmark(false);
            } else if (state == MediaStatus.PLAYER_STATE_IDLE
                    && client.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                sendBookmark(true);
            }
        }
    };

    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            onSessionAvailable(session);
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
            sendBookmark(false);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            onSessionGone();
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            onSessionAvailable(session);
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };

    public static synchronized CastManager getInstance() {
        if (instance == null) {
            instance = new CastManager();
        }
        return instance;
    }

    /**
     * @return whether the item being cast is a live channel, which is never shown as restricted
     */
    public static boolean isChannel() {
        CommonInfo info = getInstance().commonInfo;
        return info != null && info.getType() == ItvObjectType.TV_CHANNEL;
    }

    /**
     * Follows the sessions of the shared cast context. Returns false when the cast framework is
     * not available on this device.
     */
    public synchronized boolean attach(Context context) {
        try {
            CastContext shared = CastContext.getSharedInstance(context);
            this.context = context.getApplicationContext();
            if (shared != castContext) {
                castContext = shared;
                shared.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
            }
            CastSession current = shared.getSessionManager().getCurrentCastSession();
            if (current != null && current.isConnected() && current != castSession) {
                onSessionAvailable(current);
            }
            return true;
        } catch (RuntimeException e) {
            ItvLog.w(TAG, "Cast is not available: " + e);
            castContext = null;
            castSession = null;
            return false;
        }
    }

    public boolean isConnected() {
        return currentSession() != null;
    }

    /**
     * The session is asked of the cast context each time, so a session that ended elsewhere is
     * not taken for a live one.
     */
    private CastSession currentSession() {
        if (castContext == null) {
            return null;
        }
        try {
            CastSession session = castContext.getSessionManager().getCurrentCastSession();
            return session != null && session.isConnected() ? session : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Loads an item on the receiver: its resource URL, its metadata and its URI as custom data.
     * The parental check of the cast item follows; a channel is checked again when its
     * restriction window ends (castParentalSessionTimeoutMillis, ms since the epoch, or -1).
     *
     * @return false when no session is connected
     */
    public boolean load(CommonInfo details, Playable playable, PlayableResource resource, long positionMillis,
                        long castParentalSessionTimeoutMillis) {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client == null || resource == null || !resource.hasPlaybackUrl()) {
            return false;
        }
        CommonInfo shown = details != null ? details : playable;
        boolean live = playable.getType() == ItvObjectType.TV_CHANNEL;

        JSONObject customData = new JSONObject();
        try {
            customData.put(CUSTOM_DATA_URI, playable.getUri());
            if (playable.getExternalSourceType() != null) {
                customData.put(CUSTOM_DATA_SOURCE_TYPE, playable.getExternalSourceType().name());
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        PlayableResource.Protocol protocol = resource.getPlayableProtocol();
        MediaInfo mediaInfo = new MediaInfo.Builder(resource.getPlaybackUrl())
                .setContentType(protocol != null ? protocol.getMimeType() : PlayableResource.Protocol.HLS.getMimeType())
                .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(MediaMetadataFactory.from(shown))
                .setCustomData(customData)
                .build();
        MediaLoadRequestData request = new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true)
                .setCurrentTime(live ? 0 : Math.max(0, positionMillis))
                .build();

        setCommonInfo(playable);
        onParentalStatusUpdated(CastParentalStatus.LOADING);
        client.load(request);
        startNotification(mediaInfo.getMetadata());

        checkParental(playable.getUri(), playable.getExternalSourceType());
        handler.removeCallbacks(recheckRunnable);
        if (castParentalSessionTimeoutMillis > 0) {
            handler.postDelayed(recheckRunnable, Math.max(0, castParentalSessionTimeoutMillis - System.currentTimeMillis()));
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------//
    // Parental state
    // ---------------------------------------------------------------------------------------//

    public CastParentalStatus getCastParentalStatus() {
        return castParentalStatus;
    }

    public void onParentalStatusUpdated(CastParentalStatus status) {
        castParentalStatus = status;
        for (CastManagerParentalUpdateListener consumer : parentalConsumers) {
            consumer.onParentalUpdate(status);
        }
    }

    public void addParentalConsumers(CastManagerParentalUpdateListener consumer) {
        if (consumer != null && !parentalConsumers.contains(consumer)) {
            parentalConsumers.add(consumer);
        }
    }

    public void removeParentalConsumers(CastManagerParentalUpdateListener consumer) {
        parentalConsumers.remove(consumer);
    }

    public boolean isContentParentalRestricted() {
        return contentParentalRestricted;
    }

    public void setContentParentalRestricted(boolean restricted) {
        contentParentalRestricted = restricted;
    }

    public boolean isDeviceParentalRestricted() {
        return deviceParentalRestricted;
    }

    public void setDeviceParentalRestricted(boolean restricted) {
        deviceParentalRestricted = restricted;
    }

    /** Called by the check thread as it ends; a newer check that replaced it is kept. */
    public synchronized void clearParentalCheckThread() {
        if (parentalCheckThread == Thread.currentThread()) {
            parentalCheckThread = null;
        }
    }

    /** True while uri is the item last asked to be checked; the result of an earlier item's check is dropped. */
    boolean isLastChecked(String uri) {
        return uri.equals(lastCheckedUri);
    }

    /**
     * The listening screen checks the item itself (it answers through {@link #receivedData});
     * without one a ParentalCheckThread does, unless one is already running for the same item.
     */
    private void checkParental(String uri, ExternalSourceType sourceType) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        lastCheckedUri = uri;
        CastManagerMessageListener listener = mListener.get();
        if (listener != null) {
            listener.onUpdateReceived(uri, sourceType != null ? sourceType : ExternalSourceType.BACKOFFICE, this);
            return;
        }
        synchronized (this) {
            if (parentalCheckThread == null || !uri.equals(parentalCheckThread.uri)) {
                parentalCheckThread = new ParentalCheckThread(uri, sourceType);
                parentalCheckThread.start();
            }
        }
    }

    @Override
    public void receivedData(CommonInfo info, Boolean adult, Long restrictedUntil, boolean restricted, String deviceId,
                             CastSession castSession) {
        if (info != null) {
            setCommonInfo(info);
        }
        boolean locked = ItvSession.getInstance().getParental() != null && ItvSession.getInstance().getParental().isLocked();
        // unlocked, the check counts every item as unrestricted: what the item is stays as last known
        if (locked) {
            contentParentalRestricted = restricted;
        }
        deviceParentalRestricted = locked && restricted;
        onParentalStatusUpdated(deviceParentalRestricted ? CastParentalStatus.LOCKED : CastParentalStatus.UNLOCKED);

        // A channel's restriction can change with the next programme: check again then.
        handler.removeCallbacks(recheckRunnable);
        if (restrictedUntil != null && restrictedUntil > System.currentTimeMillis()) {
            handler.postDelayed(recheckRunnable, restrictedUntil - System.currentTimeMillis());
        }
    }

    // ---------------------------------------------------------------------------------------//
    // Receiver data and listeners
    // ---------------------------------------------------------------------------------------//

    public CommonInfo getCommonInfo() {
        return commonInfo;
    }

    private void setCommonInfo(CommonInfo info) {
        commonInfo = info;
    }

    public void setCastListener(CastManagerMessageListener listener) {
        mListener = new WeakReference<>(listener);
        // a screen that starts listening checks what plays now: after an unlock it may be shown
        if (listener != null) {
            checkParental(getCurrentUri(), getCurrentSourceType());
        }
    }

    /**
     * @param data the receiver's bookmark address and token, used for the bookmarks of cast items
     */
    public void setBookmarkData(Pair<String, String> data) {
        bookmarkData = data;
    }

    /**
     * @param data the receiver's concurrency check (URL, authorization, body), run at once
     */
    public void setConcurrencyCheckData(Triple<String, String, JSONObject> data) {
        concurrencyCheckData = data;
        if (data != null && ItvSession.getInstance().getPRM() != null) {
            ItvSession.getInstance().getPRM().concurrencyCheckChromecast(data);
        }
    }

    public void setShowCastActivity(boolean show) {
        showCastActivity = show;
    }

    public boolean isShowCastActivity() {
        return showCastActivity;
    }

    // ---------------------------------------------------------------------------------------//
    // Session
    // ---------------------------------------------------------------------------------------//

    private void onSessionAvailable(CastSession session) {
        castSession = session;
        RemoteMediaClient client = getRemoteMediaClient();
        if (client != null) {
            client.unregisterCallback(remoteMediaCallback);
            client.registerCallback(remoteMediaCallback);
        }
        String uri = getCurrentUri();
        if (!TextUtils.isEmpty(uri)) {
            // The item the receiver plays is unknown until checked.
            onParentalStatusUpdated(CastParentalStatus.LOADING);
            checkParental(uri, getCurrentSourceType());
        }
    }

    private void onSessionGone() {
        RemoteMediaClient client = castSession != null ? castSession.getRemoteMediaClient() : null;
        if (client != null) {
            client.unregisterCallback(remoteMediaCallback);
        }
        castSession = null;
        commonInfo = null;
        lastCheckedUri = null;
        showCastActivity = false;
        handler.removeCallbacks(recheckRunnable);
        onParentalStatusUpdated(CastParentalStatus.LOADING);
        if (context != null) {
            context.stopService(new Intent(context, VideoCastNotificationService.class));
        }
    }

    private RemoteMediaClient getRemoteMediaClient() {
        CastSession session = currentSession();
        return session != null ? session.getRemoteMediaClient() : null;
    }

    private String getCurrentUri() {
        RemoteMediaClient client = getRemoteMediaClient();
        MediaInfo info = client != null ? client.getMediaInfo() : null;
        return info != null && info.getCustomData() != null ? info.getCustomData().optString(CUSTOM_DATA_URI, null) : null;
    }

    private ExternalSourceType getCurrentSourceType() {
        RemoteMediaClient client = getRemoteMediaClient();
        MediaInfo info = client != null ? client.getMediaInfo() : null;
        String type = info != null && info.getCustomData() != null ? info.getCustomData().optString(CUSTOM_DATA_SOURCE_TYPE, null) : null;
        if (type != null) {
            try {
                return ExternalSourceType.valueOf(type);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return ExternalSourceType.BACKOFFICE;
    }

    /**
     * Bookmarks the cast VOD item at the receiver's position, through the receiver's bookmark
     * address when it gave one. Channels have no bookmark.
     */
    private void sendBookmark(boolean watched) {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client == null || commonInfo == null || commonInfo.getType() == ItvObjectType.TV_CHANNEL
                || ItvSession.getInstance().getEdgeManager() == null) {
            return;
        }
        int positionSeconds = (int) (client.getApproximateStreamPosition() / 1000);
        ItvSession.getInstance().getEdgeManager().setChromeCastBookmark(bookmarkData, commonInfo.getType(),
                commonInfo.getContentId(), positionSeconds, watched);
    }

    private void startNotification(MediaMetadata metadata) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, VideoCastNotificationService.class);
        if (metadata != null) {
            intent.putExtra(VideoCastNotificationService.EXTRA_TITLE, metadata.getString(MediaMetadata.KEY_TITLE));
            intent.putExtra(VideoCastNotificationService.EXTRA_SUBTITLE, metadata.getString(MediaMetadata.KEY_SUBTITLE));
        }
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            // Starting a service from the background is refused on newer systems.
            ItvLog.w(TAG, e.toString());
        }
    }
}
