/*
 * Stand-in for the Cast host's route discovery (the Play services app finds cast receivers on the
 * network and publishes them to MediaRouter): it publishes one stand-in receiver route with the cast
 * category of the app's receiver app id. Choosing the route (the chooser dialog selects it) starts
 * a session to that receiver in the CastSessionManager stand-in; leaving it ends the session.
 */
package standin;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

public class ReceiverRouteProvider extends MediaRouteProvider {

    public static final String ROUTE_ID = "standin-receiver";
    public static final String RECEIVER_NAME = "Stand-in receiver";

    private final CastSessionManager sessions;

    ReceiverRouteProvider(Context context, String castCategory, CastSessionManager sessions) {
        super(context);
        this.sessions = sessions;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(castCategory);
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(ROUTE_ID, RECEIVER_NAME)
                .setDescription("Cast receiver")
                .addControlFilter(filter)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                .setEnabled(true)
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        if (!ROUTE_ID.equals(routeId)) {
            return null;
        }
        return new RouteController() {
            @Override
            public void onSelect() {
                sessions.startSession(RECEIVER_NAME);
            }

            @Override
            public void onUnselect(int reason) {
                sessions.endCurrentSession(true);
            }
        };
    }
}
