/*
 * Stand-in for the session manager of the Cast host (the Play services app): it keeps the app's
 * session listeners and the session to the one stand-in receiver. A cast device is a device, not
 * rebuilt: a session starts when startSession(deviceName) is called (a test's own call), and ends
 * when the app ends it. The session is a Mockito stand-in of CastSession (its constructor needs the
 * host), connected while it lasts, handing out a ReceiverMediaClient that records what the app
 * sends. As the host does when the options enable it, a media session for the cast item is handed to
 * MediaRouter while the session lasts: its play and pause reach the receiver, its state follows it.
 */
package standin;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastSessionManager extends SessionManager {

    private static final class Registered {
        final SessionManagerListener<Session> listener;
        final Class<?> type;

        @SuppressWarnings("unchecked")
        Registered(SessionManagerListener<? extends Session> listener, Class<?> type) {
            this.listener = (SessionManagerListener<Session>) listener;
            this.type = type;
        }
    }

    private final List<Registered> listeners = new CopyOnWriteArrayList<>();
    private final List<CastStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private CastSession current;
    private ReceiverMediaClient client;
    private boolean connected;
    private int sessionCount;
    private final CastOptions options;
    private MediaSessionCompat mediaSession;

    CastSessionManager(Context context, CastOptions options) {
        super(null, context);
        this.options = options;
    }

    /**
     * Connects to the receiver called deviceName, as choosing its route does, and tells the
     * listeners; the session's media client starts empty.
     */
    public CastSession startSession(String deviceName) {
        endCurrentSession(true);
        CastSession session = mock(CastSession.class);
        CastDevice device = mock(CastDevice.class);
        when(device.getFriendlyName()).thenReturn(deviceName);
        ReceiverMediaClient mediaClient = new ReceiverMediaClient();
        when(session.getCastDevice()).thenReturn(device);
        when(session.getRemoteMediaClient()).thenReturn(mediaClient);
        when(session.isConnected()).thenAnswer(invocation -> invocation.getMock() == current && connected);
        when(session.isDisconnected()).thenAnswer(invocation -> invocation.getMock() != current || !connected);
        current = session;
        client = mediaClient;
        String sessionId = "session-" + (++sessionCount);
        for (Registered r : listeners) {
            if (r.type.isInstance(session)) {
                r.listener.onSessionStarting(session);
            }
        }
        connected = true;
        if (options.getCastMediaOptions() != null && options.getCastMediaOptions().getMediaSessionEnabled()) {
            startMediaSession(mediaClient);
        }
        for (Registered r : listeners) {
            if (r.type.isInstance(session)) {
                r.listener.onSessionStarted(session, sessionId);
            }
        }
        notifyState();
        return session;
    }

    private void startMediaSession(ReceiverMediaClient receiver) {
        mediaSession = new MediaSessionCompat(RuntimeEnvironment.getApplication(), "cast");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                receiver.play(null);
            }

            @Override
            public void onPause() {
                receiver.pause(null);
            }
        });
        receiver.registerCallback(new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setState(receiver.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                                receiver.getApproximateStreamPosition(), 1f)
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE).build());
            }
        });
        mediaSession.setActive(true);
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).setMediaSessionCompat(mediaSession);
    }

    /** The media client of the current session, or null. */
    public ReceiverMediaClient mediaClient() {
        return current != null ? client : null;
    }

    int getCastState() {
        return current != null && connected ? CastState.CONNECTED : CastState.NOT_CONNECTED;
    }

    void addCastStateListener(CastStateListener listener) {
        stateListeners.add(listener);
    }

    void removeCastStateListener(CastStateListener listener) {
        stateListeners.remove(listener);
    }

    private void notifyState() {
        for (CastStateListener listener : stateListeners) {
            listener.onCastStateChanged(getCastState());
        }
    }

    @Override
    public CastSession getCurrentCastSession() {
        return current;
    }

    @Override
    public Session getCurrentSession() {
        return current;
    }

    @Override
    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        addSessionManagerListener(listener, Session.class);
    }

    @Override
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        removeListener(listener);
        listeners.add(new Registered(listener, type));
    }

    @Override
    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        removeListener(listener);
    }

    @Override
    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class type) {
        removeListener(listener);
    }

    private void removeListener(SessionManagerListener<?> listener) {
        for (Registered r : listeners) {
            if (r.listener == listener) {
                listeners.remove(r);
            }
        }
    }

    /**
     * stopCasting is ignored in this stub: with true or false the session ends the same way,
     * unlike the Cast framework, where true also stops the receiver app and false leaves it
     * running. The ending and ended callbacks also run at once, before this returns.
     */
    @Override
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) {
            return;
        }
        for (Registered r : listeners) {
            if (r.type.isInstance(session)) {
                r.listener.onSessionEnding(session);
            }
        }
        connected = false;
        current = null;
        client = null;
        if (mediaSession != null) {
            MediaRouter.getInstance(RuntimeEnvironment.getApplication()).setMediaSessionCompat(null);
            mediaSession.release();
            mediaSession = null;
        }
        for (Registered r : listeners) {
            if (r.type.isInstance(session)) {
                r.listener.onSessionEnded(session, 0);
            }
        }
        notifyState();
    }

    @Override
    public void startSession(Intent intent) {
    }
}
