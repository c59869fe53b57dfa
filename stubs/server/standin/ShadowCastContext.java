/*
 * Stand-in for the Google Cast host: the CastContext implementation ships inside the Play services
 * app, which no machine here has, and a cast receiver is a device. This Robolectric shadow of
 * CastContext (registered in robolectric.properties) hands out the real framework's result until
 * a test connects a stand-in session with connect(); then it hands out a context whose session
 * manager has one connected session, and that session's RemoteMediaClient records each load the
 * app sends (loads()) and reports the last one as its media. A test may also say what the
 * receiver already plays (receiverPlays). A test that connects calls reset() when it ends.
 */
package standin;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.vallenex.android.itvfusion.devices.shared.cast.CastOptionsProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(CastContext.class)
public class ShadowCastContext {

    private static CastContext host;
    private static MediaInfo playing;
    private static final List<MediaLoadRequestData> loads = new CopyOnWriteArrayList<>();

    @Implementation
    protected static CastContext getSharedInstance(Context context) {
        return host != null ? host : reflector(CastContextReflector.class).getSharedInstance(context);
    }

    /** What the framework's own widgets (cast button, mini controller) call. */
    @Implementation
    protected static CastContext zza(Context context) {
        return host != null ? host : reflector(CastContextReflector.class).zza(context);
    }

    public static void reset() {
        host = null;
        playing = null;
        loads.clear();
    }

    /**
     * Connects a cast session: from now on the app finds a connected receiver.
     */
    public static void connect(Context context) {
        CastContext castContext = mock(CastContext.class);
        SessionManager sessionManager = mock(SessionManager.class);
        CastSession session = mock(CastSession.class);
        RemoteMediaClient client = mock(RemoteMediaClient.class);

        when(castContext.getSessionManager()).thenReturn(sessionManager);
        when(castContext.getCastOptions()).thenReturn(new CastOptionsProvider().getCastOptions(context));
        when(castContext.getCastState()).thenReturn(CastState.CONNECTED);
        String appId = new CastOptionsProvider().getCastOptions(context).getReceiverApplicationId();
        when(castContext.getMergedSelector()).thenReturn(new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(appId)).build());
        when(sessionManager.getCurrentCastSession()).thenReturn(session);
        when(session.isConnected()).thenReturn(true);
        when(session.getRemoteMediaClient()).thenReturn(client);
        when(client.getMediaInfo()).thenAnswer(invocation -> playing);
        doAnswer(invocation -> {
            MediaLoadRequestData request = invocation.getArgument(0);
            loads.add(request);
            playing = request.getMediaInfo();
            return null;
        }).when(client).load(any(MediaLoadRequestData.class));
        host = castContext;
    }

    /** The receiver plays this before the app asks it anything (started from another sender). */
    public static void receiverPlays(MediaInfo media) {
        playing = media;
    }

    public static List<MediaLoadRequestData> loads() {
        return loads;
    }

    @ForType(CastContext.class)
    interface CastContextReflector {
        @Static
        @Direct
        CastContext getSharedInstance(Context context);

        @Static
        @Direct
        CastContext zza(Context context);
    }
}
