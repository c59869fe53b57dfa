/*
 * Stand-in for the Cast host: the CastContext implementation ships inside the Play services app (a
 * dynamite module that no machine here has), so CastContext.getSharedInstance throws under
 * Robolectric. This Robolectric shadow of CastContext, registered for the start and all tests in
 * robolectric.properties, hands out one shared context: its options come from the app's own
 * OptionsProvider (named in the manifest), its route selector holds the receiver's cast category,
 * its session manager is the CastSessionManager stand-in, which records what the app sends, and
 * the one receiver it finds is published to MediaRouter by the ReceiverRouteProvider stand-in.
 * The Cast widgets reach the context through the obfuscated CastContext.zza(Context) of
 * play-services-cast-framework 21.0.1.
 */
package standin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.AppVisibilityListener;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(CastContext.class)
public class ShadowCastContext {

    private static CastContext shared;
    private static Context sharedFor;
    private static CastOptions options;
    private static CastSessionManager sessionManager;
    private static ReceiverRouteProvider routeProvider;

    /** The real constructor connects to the host; the shadow keeps its state in static fields. */
    @Implementation
    protected void __constructor__(Context context, CastOptions castOptions, List<SessionProvider> providers,
                                   com.google.android.gms.internal.cast.zzaj router) {
    }

    /**
     * Unlike the real method, which throws IllegalStateException when called off the main thread,
     * this shadow answers on any thread.
     */
    @Implementation
    protected static CastContext getSharedInstance(Context context) {
        return shared();
    }

    @Implementation
    protected static CastContext getSharedInstance() {
        return shared;
    }

    @Implementation
    protected static CastContext zza(Context context) {
        return shared();
    }

    /**
     * The shared context of the running application; a new application (the next test) gets a new
     * context, and the session to the receiver ends.
     */
    private static synchronized CastContext shared() {
        // the running application's: a screen left over from an earlier application doesn't bring that one back
        Context app = RuntimeEnvironment.getApplication();
        if (shared == null || sharedFor != app) {
            options = readOptions(app);
            if (sessionManager == null) {
                sessionManager = new CastSessionManager(app, options);
            }
            sharedFor = app;
            String category = CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId());
            if (routeProvider == null) {
                routeProvider = new ReceiverRouteProvider(app, category, sessionManager);
            }
            // AndroidX's router outlives an application under Robolectric, which resets the
            // platform router's state with each test: the new application's router sets it again.
            app.getSystemService(Context.MEDIA_ROUTER_SERVICE);
            MediaRouter router = MediaRouter.getInstance(app);
            router.addProvider(routeProvider);
            if (!router.getSelectedRoute().isDefault()) {
                router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
            }
            sessionManager.endCurrentSession(true);
            shared = ReflectionHelpers.callConstructor(CastContext.class,
                    ClassParameter.from(Context.class, app),
                    ClassParameter.from(CastOptions.class, options),
                    ClassParameter.from(List.class, Collections.emptyList()),
                    ClassParameter.from(com.google.android.gms.internal.cast.zzaj.class, null));
        }
        return shared;
    }

    /** Asks the OptionsProvider that the manifest names, as the framework does. */
    private static CastOptions readOptions(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            String name = info.metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
            OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
            return provider.getCastOptions(context);
        } catch (Exception e) {
            throw new IllegalStateException("no OptionsProvider in the manifest", e);
        }
    }

    /** The session manager of the application's shared context (for a test's own calls). */
    public static CastSessionManager sessionManager() {
        return (CastSessionManager) CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager();
    }

    @Implementation
    protected SessionManager getSessionManager() {
        return sessionManager;
    }

    @Implementation
    protected CastOptions getCastOptions() {
        return options;
    }

    @Implementation
    protected MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId()))
                .build();
    }

    @Implementation
    protected int getCastState() {
        return sessionManager.getCastState();
    }

    @Implementation
    protected void addCastStateListener(CastStateListener listener) {
        sessionManager.addCastStateListener(listener);
    }

    @Implementation
    protected void removeCastStateListener(CastStateListener listener) {
        sessionManager.removeCastStateListener(listener);
    }

    /**
     * The listener is dropped, so it never hears of the app going to the background or foreground,
     * unlike with the real context.
     */
    @Implementation
    protected void addAppVisibilityListener(AppVisibilityListener listener) {
    }

    @Implementation
    protected void removeAppVisibilityListener(AppVisibilityListener listener) {
    }

    /**
     * Always true in this shadow, while the real context reports false when the app is in the
     * background.
     */
    @Implementation
    protected boolean isAppVisible() {
        return true;
    }
}
