package com.vallenex.android;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.InAppNavigation;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.playback.PlayerFeaturesBase;
import com.vallenex.android.playback.Track;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.SharedUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base application class holding the session, the singletons and activity lifecycle tracking.
 * Extend this class from your Application class and implement {@link #createSession()};
 * optionally override {@link #onSepuko()}.
 * Then use your application class in the manifest file:
 * {@code <application android:name=".<MyFusionApp>" ... >}
 */
public abstract class ItvFusionApp extends MultiDexApplication implements ActivityLifecycleCallbacks {
	private static final String TAG = ItvFusionApp.class.getSimpleName();
	protected static ItvFusionApp INSTANCE;

	// Lifetime management
	private static final long SEPUKO_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(30);
	private PowerManager.WakeLock wakeLock;
	private final AtomicInteger clientLifetimeCount = new AtomicInteger(0);
	private Sepuko sepuko;
	// API
	protected ItvSession mSession;

	// singleton management
	private static final HashMap<Class<? extends Singleton>, Singleton> singletons = new HashMap<Class<? extends Singleton>, Singleton>();
	private static final List<Class<? extends Singleton>> protectedSingletonClasses = Arrays.<Class<? extends Singleton>> asList(AnalyticsDataManager.class);

	// shared instance holding selected movie for future use
	private CommonInfo mSelectedMovie;

	protected int activityLifetimeCountVisible = 0;

	private static WeakReference<SessionExpireListener> mActivityReference = new WeakReference<SessionExpireListener>(null);
	private static WeakReference<DataUpdateListener> mDataUpdaterReference = new WeakReference<DataUpdateListener>(null);
	protected Activity currentActivity;
	private boolean isConnectivityReceiverRegistered;

    public static Map<String, Track> languageStreamsMap;

	protected @Override
	void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Tags this thread's network traffic for TrafficStats attribution. It is set again in
		// onCreate.
		TrafficStats.setThreadStatsTag(1);
		// The session is created before onCreate so that it is available as early as possible in
		// startup.
		mSession = createSession();
		ItvSession.setInstance(mSession);
	}

	@Override
	public void onCreate() {
		TrafficStats.setThreadStatsTag(1);
		super.onCreate();
		INSTANCE = this;

		registerActivityLifecycleCallbacks(this);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "com.vallenex.android");

		// Drops singletons left registered from earlier; this map is static and is not tied to
		// this instance.
		singletons.clear();
		getLanguageStreams(getResources());


		filter  = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    }

    private void getLanguageStreams(Resources resources) {

        languageStreamsMap = new HashMap<>();

        String[] tracksLanguageCodes = resources.getStringArray(R.array.audio_track_language_codes);
        TypedArray tracksLanguageNames = resources.obtainTypedArray(R.array.audio_track_language_names);

        // Codes and names are paired by index, so mismatched arrays are rejected at startup.
        if(tracksLanguageCodes.length != tracksLanguageNames.length()) {
            throw new RuntimeException("audio_track_language_codes and audio_track_language_names" +
                    " should be with the same length");
        }

        for (int i = 0; i < tracksLanguageCodes.length; i++) {
            languageStreamsMap.put(tracksLanguageCodes[i], new Track(
                    tracksLanguageCodes[i],
                    tracksLanguageCodes[i],
                    tracksLanguageNames.getResourceId(i, -1),
                    (byte) (tracksLanguageNames.length() - i)
            ));
        }

        //recycles the TypedArray, to be re-used by a later caller.
        tracksLanguageNames.recycle();
    }



	public boolean acquireWakeLock() {
		// The wake lock is acquired at most once and is not reference counted. Returns true only
		// when this call acquired it.
		boolean ret = !wakeLock.isHeld();
		if (ret) {
			wakeLock.acquire();
		}
		return ret;
	}

	public boolean releaseWakeLock() {
		boolean ret = wakeLock.isHeld();
		if (ret) {
			wakeLock.release();
		}
		return ret;
	}

	/**
	 * all singletons should report being created. consequently. destroyed singletons should be handled
	 */
	public static void onSingletonInstantiated(Singleton singleton) {
		onSingletonInstantiated(singleton.hashClass(), singleton);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Singleton> void onSingletonInstantiated(final Class<T> clazz, Singleton singleton) {
		// Checks that the instance really belongs to its declared key class, so getInstance can
		// cast safely.
		if (!clazz.isInstance(singleton)) {
			throw new ClassCastException(singleton.getClass().getSimpleName() + " does not extend " + clazz.getName());
		}
		ItvLog.d(TAG, "instantiated " + singleton.toString());
		// Registering a second instance for the same class replaces the first and calls cleanup on
		// the old one.
		Singleton old = singletons.put(clazz, singleton);
		if (old != null) {
			ItvLog.d(TAG, "clearing " + old.toString());
			old.cleanup();
		}
	}

	/**
	 * the value is removed and the singleton object's cleanup() method is called
	 *
	 * @return true if there was a value to remove and release
	 */
	public static <T extends Singleton> boolean release(final Class<T> clazz) {
		Singleton prev = singletons.remove(clazz);
		if (prev != null) {
			prev.cleanup();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * return true if there already is an instance, doesn't check if there is a single/multiple instances of the requested class T
	 * a class should only have a single instance in the singeltons map. multiple instances aren't allowed
	 */
	public static <T extends Singleton> boolean isInstantiated(Class<T> classType) {
		return singletons.containsKey(classType);
	}

	/**
	 * get an instance of the selected type
	 *
	 * @return an instance of the same type as passed in the class signature
	 * @throws an
	 *           InstantiationException is thrown when - an object doesn't exists - the object exists but is of the wrong type a class should only be put in the singeltons map as itself not as superclass!
	 *           i.e. if SomeCaller extends Caller (implements Singleton) then singletons.put(SomeCaller.class, <some instance of SomeCaller>) not Caller.class!
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Singleton> T getInstance(Class<T> clazz) throws InstantiationException {

		try {
			// A stored value of the wrong type surfaces as InstantiationException, not
			// ClassCastException.
			Singleton ret = clazz.cast(singletons.get(clazz));
			if (ret == null) {
				throw new InstantiationException(clazz.getSimpleName() + " is not instantiated");
			} else {
				return (T) ret;
			}

		} catch (ClassCastException e) {
			throw new InstantiationException(e.toString() + " attempting to get " + clazz.getSimpleName());
		}
	}

	public static ItvFusionApp getInstance() {
		return INSTANCE;
	}

	/**
	 * clean up all of the singletons, except of those that are protectedSingleton
	 */
	public static void cleanup() {
		// Iterates over a copy because release removes entries from the map.
		for (Class<? extends Singleton> singletonClass : new HashSet<Class<? extends Singleton>>(singletons.keySet())) {
			if (!protectedSingletonClasses.contains(singletonClass)) {
				release(singletonClass);
			}
		}
	}

	static protected Handler mHandler = new Handler(Looper.getMainLooper());

	public static void emergencyRelease() {
		SessionExpireListener actRef = mActivityReference.get();
		if (actRef != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Re-reads the reference on the main thread, since the listener may have been
					// cleared or collected after posting.
					SessionExpireListener actRef = mActivityReference.get();
					if (actRef != null) {
						ItvLog.d(TAG, "Calling release() of " + actRef);
						actRef.release();
						mActivityReference.clear();
					}
				}
			});
		}
	}    
		protected IntentFilter filter;

	protected final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			boolean connected = SharedUtils.isConnectedOrConnectingToInternet(context);
			if (currentActivity != null && currentActivity instanceof ConnectionListener) {
				((ConnectionListener) currentActivity).onConnectionChanged(connected);
			}
		}
	};

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onActivityStarted(Activity activity) {
		ItvLog.d(TAG, activity.getLocalClassName() + " started");
		currentActivity = activity;
		// The count is raised only in onActivityResumed. A receiver registered while it is still 0
		// is tracked by the flag so it is never registered twice.
		if (activityLifetimeCountVisible == 0) {
            registerReceiver(connectivityReceiver, filter);
            isConnectivityReceiverRegistered = true;
		}
	}

    /**
     * Set on pause and on stopping an InAppNavigation activity; the next resumed MinervaActivity
     * reads it and it is then reset.
     */
    private boolean navigatingBackToMain = false;
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onActivityResumed(Activity activity) {
		++activityLifetimeCountVisible;
		ItvLog.d(TAG, activity.getLocalClassName() + " resumed");

		if (activity instanceof DataUpdateListener) {
			@SuppressWarnings("UnnecessaryLocalVariable")
			DataUpdateListener duActivity = (DataUpdateListener) activity;
			mDataUpdaterReference = new WeakReference<DataUpdateListener>(duActivity);
			AbsDataManager.setDataUpdateListener(duActivity);
		}

		if (activity instanceof SessionExpireListener) {
			setSessionExpireListener((SessionExpireListener)activity);
		}

        if (activity instanceof MinervaActivity) {
            ((MinervaActivity)activity).setResumingFromInAppActivity(navigatingBackToMain);
        }

        navigatingBackToMain = false;
	}

	@Override
	public void onActivityPaused(Activity activity) {

		// Visible count goes up on resume and down on pause. Once it reaches 0, the connectivity
		// receiver is unregistered in onActivityStopped.
		--activityLifetimeCountVisible;
		ItvLog.d(TAG, activity.getLocalClassName() + " paused");
        navigatingBackToMain = true;
		// Only clears the listener if the paused activity is the one registered.
		if (activity == mActivityReference.get()) {
			mActivityReference.clear();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		ItvLog.d(TAG, activity.getLocalClassName() + " stopped");
        if (activity instanceof InAppNavigation ) {

            navigatingBackToMain = true;
		}else{
            navigatingBackToMain = false;
        }

		if (activityLifetimeCountVisible == 0 && isConnectivityReceiverRegistered) {
			unregisterReceiver(connectivityReceiver);
			isConnectivityReceiverRegistered = false;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		ItvLog.d(TAG, activity.getLocalClassName() + " saveInstance");
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		onClientCreated(activity);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (activity instanceof DataUpdateListener) {
			mDataUpdaterReference.clear();
		}
		onClientDestroyed(activity);
	}

	public void onClientCreated(Context context) {
		ItvLog.d(TAG, context.getClass().getSimpleName() + " created");
		// The first client cancels any pending shutdown.
		if (clientLifetimeCount.incrementAndGet() == 1) {
			keepAlive();
		}
	}
	
	public void onClientDestroyed(Context context) {
		ItvLog.d(TAG, context.getClass().getSimpleName() + " destroyed");
		// The last client schedules onSepuko after SEPUKO_DELAY_MILLIS.
		if (clientLifetimeCount.decrementAndGet() == 0) {
			getSuicidal();
		}
		ItvLog.d(TAG, "clientsCount: " + clientLifetimeCount.get());
	}

	/**
	 * Creates the session instance; called once from attachBaseContext().
	 */
	protected abstract ItvSession createSession();

	/**
	 * Initializes the player feature flags and preference settings from resources.
	 */
	public void initPlayerFeatures(){
		final Resources resources = this.getResources();
		PlayableImpl.SUPPORT_ENCRYPTED_MULTICAST = resources.getBoolean(R.bool.setting_player_support_multicast_encrypted);

		// Encrypted multicast support turns plain multicast support on as well.
		PlayableImpl.SUPPORT_MULTICAST = resources.getBoolean(R.bool.setting_player_support_multicast) || PlayableImpl.SUPPORT_ENCRYPTED_MULTICAST;

		PlayableImpl.SUPPORT_DASH = resources.getBoolean(R.bool.setting_player_support_dash);

		PlayableImpl.SUPPORT_ENCRYPTED_HLS_PLAYER_LIBRARY = resources.getBoolean(R.bool.setting_player_library_support_encrypted_hls);
		PlayableImpl.SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE = resources.getBoolean(R.bool.setting_player_native_support_encrypted_hls);

		PlayerFeaturesBase.CONFIG_AGAMA_OPERATOR_ID = resources.getString(R.string.agama_operator_id);
		PlayerFeaturesBase.CONFIG_AGAMA_SERVER_IP = resources.getString(R.string.agama_server_url);

		PlayerFeaturesBase.CONFIG_BUILD_DATE_TIME = "2021-01-15 01:35:04";

		PreferenceSetting.AGAMA_SERVER.isEnabled = !TextUtils.isEmpty(PlayerFeaturesBase.CONFIG_AGAMA_SERVER_IP);

		PreferenceSetting.PLAYER_INITIAL_BITRATE.isEnabled = resources.getBoolean(R.bool.setting_player_initial_bitrate);
		PreferenceSetting.PLAYER_INITIAL_BUFFERING_TIME.isEnabled = resources.getBoolean(R.bool.setting_player_initial_buffering_time);
		PreferenceSetting.PLAYER_PLAYBACK_BUFFERING_TIME.isEnabled = resources.getBoolean(R.bool.setting_player_playback_buffering_time);
		PreferenceSetting.PLAYER_MAX_BUFFER_TIME.isEnabled = resources.getBoolean(R.bool.setting_player_max_buffer_time);
		// Needs both the resource flag and the session's decoder preference; ItvSession must
		// already be set, which attachBaseContext does.
		PreferenceSetting.PLAYER_DECODER_TYPE.isEnabled = resources.getBoolean(R.bool.setting_player_support_sw_decoder) && ItvSession.getInstance().isDecoderPreferenceEnabled();

	}

	/**
	 * Set the session expire listener.
	 * @param login the {@link SessionExpireListener} interface used as callback interface on session expiration event.
	 */
	public void setSessionExpireListener(SessionExpireListener login) {
		mActivityReference = new WeakReference<SessionExpireListener>(login);
	}

	/**
	 * Clears the session expire listener.
	 *
	 * @param listener the {@link SessionExpireListener} interface to be removed.
	 */
	public void removeSessionExpireListener(SessionExpireListener listener) {
		if (mActivityReference.get() == listener) {
			mActivityReference.clear();
		}
	}

	/**
	 * Set CommonInfo of movie so it will be available in other screens
	 * 
	 * @param o CommonInfo
	 */
	public void setSelectedMovie(CommonInfo o) {
		mSelectedMovie = o;
	}

	/**
	 * Get CommonInfo of movie set by setSelectedMovie method
	 * 
	 * @return CommonInfo
	 */
	public CommonInfo getSelectedMovie() {
		return mSelectedMovie;
	}

	// synchronized since two callers in the same process may schedule the shutdown at the same time
	protected synchronized void getSuicidal() {
		ItvLog.d(TAG, "getSuicidal()");
		// At most one shutdown is pending at a time.
		if (sepuko == null) {
			sepuko = new Sepuko();
			mSession.postOnUIThread(sepuko, SEPUKO_DELAY_MILLIS);
		}
	}

	protected synchronized void keepAlive() {
		ItvLog.d(TAG, "keepAlive()");
		if (sepuko != null) {
			// The runnable stays posted; the cancelled flag makes its run a no-op.
			sepuko.cancel();
			sepuko = null;
		}
	}

	/**
	 * Called when no clients have remained for SEPUKO_DELAY_MILLIS; override to release resources.
	 */
	protected void onSepuko() {
	}

	private class Sepuko implements Runnable {
		private final AtomicBoolean cancelled = new AtomicBoolean(false);

		@Override
		public void run() {
			if (!cancelled.get()) {
				ItvLog.d(TAG, "onSepuko");
				onSepuko();
			}
		}

		public void cancel() {
			cancelled.set(true);
		}
	}

}
