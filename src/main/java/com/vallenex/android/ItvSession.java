/*
 * Builds and holds one logged-in backend session and the data managers that depend on it. The
 * constructor reads resource flags. The first home() call then starts a promise chain: it gets
 * login data from a credentials provider, provisions device credentials, opens and follows the
 * session, lets the provider pick an account, and logs in again as that account.
 * onInitUsersComplete then builds parental, VOD, EPG, remote scheduler, configuration and
 * recommendation managers as a graph of promises that ends in a ManagerHolder. Login data,
 * provisioning results and last-used credentials are kept encrypted in default shared preferences
 * with the user manager's secret. A resync logs in a fresh ItvSession alongside this one and
 * copies its data into the current holder.
 */
package com.vallenex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ProvisionCredentialsResult;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.configurables.ConfigurationManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.DeviceFollowData.DeviceType;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager.UsernameType;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager.ChannelFilter;
import com.vallenex.android.backoffice.vod.VodCategoriesManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ICasIdProvider;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.MissingCredentialsProvider;
import com.vallenex.android.utils.CommonFunc;
import com.vallenex.android.utils.CryptoUtils;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.async.HopelessFuture;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.utils.debug.Stopwatch;
import com.vallenex.android.utils.urlcache.UrlCacheDbHelper;
import com.vallenex.android.vendors.VendorInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * ItvSession - session manager and interface for Error tolerant home screen
 * 
 */

@SuppressWarnings("serial")
public class ItvSession {
	private static final String TAG = "ItvSession";

	/**
	 * Preference key for the encrypted JSON of a LoginData; getSavedLoginData reads it and
	 * saveLoginData writes it.
	 */
	private static final String PREF_LOGIN_DATA_KEY = "com.vallenex.android.ItvSession.LoginData";
	/**
	 * Preference key for the encrypted provisioning result; provisionCredentials reads it first,
	 * before asking the backend for new credentials.
	 */
	public static final String PROVISION_CREDENTIALS = "pref_provision_credentials";
	/**
	 * Written by saveLastLoggedCredentials; the password key below is only written when the
	 * keep_password resource is true.
	 */
	public static final String LAST_LOGGED_USERNAME = "pref_last_logged_username";
	public static final String LAST_LOGGED_PASSWORD = "pref_last_logged_password";

	public static final String LAST_LOGGED_SERVER = "pref_last_logged_server";


	public static final String KEY_TOKTV_ENABLED = "pref_toktv_enabled";
	/**
	 * Used as a one-time marker by deleteLannebexCacheOnUpdate, which sets it to -1 after its
	 * single run.
	 */
	public static final String KEY_APP_VERSION = "pref_app_version";


	/**
	 * Registered foreground session; null until setInstance is called. home() schedules automatic
	 * resyncs only when it runs on this instance, and clearProvisionCredentials also wipes this
	 * instance's accounts.
	 */
	private static ItvSession sInstance;
	
	public static void setInstance(ItvSession instance) {
		sInstance = instance;
	}
	
	public static ItvSession getInstance() {
		return sInstance;
	}

	/**
	 * Fallback provider installed whenever setCredentialsProvider receives null: it can only
	 * resume from login data already saved in preferences, and otherwise fails with
	 * MissingCredentialsProvider.
	 */
	private static final CredentialsProvider NULL_CREDENTIALS = new CredentialsProvider() {
		@Override
		public Promise<LoginData> promiseLoginData(ItvSession session) {
			LoginData data = session.getSavedLoginData();
			if (data != null) {
				return Promise.forValue(data);
			} else {
				return Promise.forError(new MissingCredentialsProvider(
						"No credentials provider is set!"));
			}
		}

		@Override
		public Promise<UserAccountObject> promiseSelectAccount(
				LoginData data, List<UserAccountObject> accounts) {
			UserAccountObject accountToUse = null;
			// Only ACCOUNT_ID logins can be matched; the first account whose ID equals the
			// username wins, and any other username type always ends in the "Can't select user!"
			// error.
			if (data.type == SessionDataManager.UsernameType.ACCOUNT_ID) {
				for (UserAccountObject sub : accounts) {
					if (data.username.equals(sub.getAccountId())) {
						accountToUse = sub;
						break;
					}
				}
			}
			if(accountToUse != null) {
				return Promise.forValue(accountToUse);
			} else {
				return Promise.forError(new RuntimeException("Can't select user!"));
			}
		}
	};

	/**
	 * 10 000 ms of quiet after the latest resync request before a delayed resync starts; each new
	 * request within that window pushes the start back.
	 */
	public static final long RESYNC_DELAY = TimeUnit.SECONDS.toMillis(10);
	/**
	 * 60 000 ms; realResync uses this delay to schedule the next round when the comparison found
	 * customer and accounts unchanged.
	 */
	private static final long RESYNC_DELAY2 = TimeUnit.SECONDS.toMillis(60);

	private final Context mContext;
	private final SharedPreferences prefs;
	private final Handler mHandler;
	private final DeviceType mDeviceType;
    /**
     * Never null: the constructor substitutes an empty set when given null.
     */
    private final Collection<ServicePackage.Feature> mRequestFeatures;
    /**
     * When true, loginAndFollow passes the whole set to setFeatures before provisioning; when
     * false, each feature is requested with requestFeature(true) after the session is opened.
     */
    private final boolean mRequestFeaturesOverridesServerFeatures;
    /**
     * Taken from the reverse_epg_days resource and applied to the session manager on every login.
     */
    private final int mDefaultReverseEpgDays;
    /**
     * Raw resource ID of the keystore; it is passed to Bus, the analytics manager and the
     * recordings manager.
     */
    private final int mCertificateResource;
    private final boolean mCasEnabled;
    private final boolean mAllowAdultChannels;
	private final boolean mHlsFilterEnabled;

	private final boolean mIsHeroStripeSupported;
    private final boolean mSyncAccountsPin;
	private final ICasIdProvider mCasIdProvider;
	/**
	 * Each feature here is requested with false after the requested features, so a feature that
	 * appears in both sets ends up disabled.
	 */
	private final Collection<ServicePackage.Feature> mDisabledFeatures;
	/**
	 * Supplies the http client to ImageCacher, serial to the URL cache helper, and network to
	 * makePromise.
	 */
	private final Bus mBus;

	/**
	 * Null until loadConfiguration has run during onInitUsersComplete.
	 */
	public ConfigurationManager getConfigurationsManager() {
		return mConfigurationManager;
	}

	/**
	 * Created in requestAccounts when absent or after mSessionReleased is set, and set to null by
	 * release; most getters below return null outside that window.
	 */
	private SessionDataManager mSessionManager;
	private ItvEdgeManager mEdge;
	private ParentalControlManager mParental;
	private final AnalyticsDataManager mAnalytics;
	private SearchDataManager mSearchManager;
	private AbsDataManager mAnyManager;
	private VodCategoriesManager mVodCategoriesManager;
	private VodStorefrontManager mVodStorefrontManager;
	private EpgDataManager mEpg;
	private MXRecommendationManager mMXRecommendationManager;
	private Ppv mPpvController;
	private EasController mEasController;
	private RecordingsDataManager_v3 mRecordings_v3;
    private final UsersDataManager mUsers;
	/**
	 * Lazily created promise that runs the whole login chain. It is built once and kept, and
	 * forgetHome clears only its result, not the object.
	 */
	private Promise<ManagerHolder> home;
	/** Wrapper around {@link #home} that is handed out to callers. */
	private Promise<ManagerHolder> homeWrapper;
	/**
	 * Created on first use by getDbHelper; realResync hands it to the temporary session so both
	 * use one helper.
	 */
	private UrlCacheDbHelper mDbHelper;
    private final ImageCacher mImageManager;
	private ConfigurationManager mConfigurationManager;

	/**
	 * Never null after the constructor, because setCredentialsProvider falls back to
	 * NULL_CREDENTIALS.
	 */
	private CredentialsProvider credentialsProvider;
	/**
	 * Time of the latest resync request; the sleep loop in resyncWithDelay reads it again after
	 * each sleep, so later requests lengthen the wait.
	 */
	private long mResyncRequestTime;
	/**
	 * Set by onResyncComplete. Together with the interval below, it decides in home() whether a
	 * resync is due: one is due once the current time reaches this value plus the interval.
	 */
	private long mResyncCompletedTime;
	/**
	 * Resync interval from the RESYNC_INTERVAL setting, converted from minutes to milliseconds;
	 * for example 30 minutes gives 1 800 000 ms.
	 */
	private long mMaxResyncIntervalMillis;
	private PlayerAnalyticsSettingsStore playerAnalyticsSettings;
	private boolean isSoftwareDecoderEnabled;
	/**
	 * Set by initPlayerFeatures from device.xml or the force_software_decoder resource; once true,
	 * setSoftwareDecoderEnabled ignores every call.
	 */
	private boolean forceSoftwareDecoder;
	/**
	 * Reset to 0 each time the home chain starts, so it reads 0 while a login is in progress.
	 */
	private long mStartupDurationMillis = 0;

	/**
	 * Pending or running resync, or null when there is none; resyncDelayed reuses it instead of
	 * starting a second one.
	 */
	private Promise<ManagerHolder> mResyncPromise;
	/**
	 * Subscribed to each new resync promise as it is created, and moved between promises by
	 * setResyncCallback.
	 */
	private Promise.Callback<ManagerHolder> mResyncCallback;
	/**
	 * Set by forgetHome when home is idle; requestAccounts reads it to rebuild the session
	 * manager, edge and PRM managers on the next login.
	 */
	private boolean mSessionReleased;
	/**
	 * Filters in the order of the channel_filters resource; IDs other than the three known ones
	 * are skipped.
	 */
	private final List<ChannelFilter> filters;
	// for pref_player_decoder_type
	public static final String KEY_DECODER_TYPE = "pref_player_decoder_type";
	public static final String DECODER_TYPE_HARDWARE = "decoder_type_hardware";
	public static final String DECODER_TYPE_SOFTWARE = "decoder_type_software";
	/**
	 * Created together with the session manager in requestAccounts.
	 */
	private PRMManager mPRMManager;

	/**
	 * @param context any context; its application context is used when available
	 * @param type device type for Minerva backend
	 * @param requestFeatures List of features that are to be requested by the follow call
     * @param requestFeaturesOverridesServerFeatures when TRUE, the requested features replace the server features,
     *                                               when FALSE, the requested features are requested on top of the server features;
     *                                               Note that in all cases, features from {@link #mDisabledFeatures} are disabled
	 * @param casIdProvider interface of {@link ICasIdProvider} that provides for CAS Device ID management
	 */
    public ItvSession(Context context, DeviceType type,
                      Collection<ServicePackage.Feature> requestFeatures,
                      boolean requestFeaturesOverridesServerFeatures,
                      ICasIdProvider casIdProvider) {
        // The application context is kept when one exists, because the session may be held in the
        // static instance and would otherwise keep the given context alive.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        Resources res = context.getResources();
		mContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The handler is bound to the main looper, so postOnUIThread runs on the UI thread no
		// matter which thread posts.
		mHandler = new Handler(Looper.getMainLooper());
		mDeviceType = type;
        mRequestFeatures = requestFeatures == null ? new HashSet<ServicePackage.Feature>() : requestFeatures;
        mRequestFeaturesOverridesServerFeatures = requestFeaturesOverridesServerFeatures;
        mDefaultReverseEpgDays = res.getInteger(R.integer.reverse_epg_days);
        mCertificateResource = R.raw.edgekeystore;
        mCasEnabled = res.getBoolean(R.bool.cas_enabled);
        mAllowAdultChannels = res.getBoolean(R.bool.allow_adult_channels);
		mHlsFilterEnabled = res.getBoolean(R.bool.hls_filter_enabled);
		// Writes a static field of PlayableImpl, so every construction, including the temporary
		// sessions made by realResync, sets it again for the whole process.
		PlayableImpl.STREAM_PRIORITY_PREDEFINED_PATTERN = res.getString(R.string.stream_priority_predefined_pattern);
		mIsHeroStripeSupported = res.getBoolean(R.bool.is_hero_stripe_supported);
        mSyncAccountsPin = res.getBoolean(R.bool.sync_accounts_pin);
        mCasIdProvider = casIdProvider;
		// Installs NULL_CREDENTIALS until a caller supplies a real provider.
		setCredentialsProvider(null);

		// Each string in itv_disabled_features is turned into a Feature through getByKey; the
		// typed array is recycled once read.
		TypedArray disabled = res.obtainTypedArray(R.array.itv_disabled_features);
		mDisabledFeatures = new HashSet<>();
		for (int i = 0; i < disabled.length(); i++) {
			mDisabledFeatures.add(ServicePackage.Feature.getByKey(disabled.getString(i)));
		}
		disabled.recycle();

		// Bus is built before ImageCacher because ImageCacher takes mBus.http.
		mBus = new Bus(context, mCertificateResource);
		mUsers = new UsersDataManager(context);
		mAnalytics = new AnalyticsDataManager(context, mCertificateResource, mDeviceType);
        mImageManager = new ImageCacher(mContext, mBus.http);

		// Resource IDs are copied out first so the typed array can be recycled before the mapping
		// loop below.
		TypedArray typedArray = mContext.getResources().obtainTypedArray(R.array.channel_filters);
		int[] filterIds = new int[typedArray.length()];
		for (int i = 0; i < typedArray.length(); i++) {
			filterIds[i] = typedArray.getResourceId(i, 0);
		}
		typedArray.recycle();

		filters = new ArrayList<>();
		for (int id : filterIds) {
			ChannelFilter filter = null;
			if (id == R.id.filter_all) {
				filter = EpgDataManager.ChannelFilter.ALL;
			} else if (id == R.id.filter_hls) {
				filter = EpgDataManager.ChannelFilter.HLS_CHANNELS;
			} else if (id == R.id.filter_cutv) {
				filter = EpgDataManager.ChannelFilter.CATCHUP_ENABLED;
			}
			if (filter != null) {
				filters.add(filter);
			}
		}
	}


	/**
	 * Passing null restores the fallback provider, which uses only saved login data.
	 */
	public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
		this.credentialsProvider = (credentialsProvider != null) ? credentialsProvider : NULL_CREDENTIALS;
	}

	public Bus getBus() {
		return mBus;
	}

    /**
     * Reads the hidden android.os.SystemProperties through reflection; any failure is logged and
     * gives null. initPlayerFeatures uses it for ro.board.platform.
     */
    public static String getSystemProperty(String key) {
        String value = null;
        try {
            value = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            ItvLog.e(TAG, String.format(Locale.ROOT, "SystemProperties.get(%s) failed.", key), e);
        }
        return value;
    }

    /**
     * Sets a property through the same reflection; failures are only logged and the call returns
     * normally.
     */
    public static void setSystemProperty(String key, String value) {
        try {
            Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class).invoke(null, key, value);
        } catch (Exception e) {
            ItvLog.e(TAG, String.format(Locale.ROOT, "SystemProperties.set(%s, %s) failed.", key, value), e);
        }
    }


    public UsersDataManager getUsers() {
        return mUsers;
    }

    public AnalyticsDataManager getAnalytics() {
	    return mAnalytics;
    }

    /**
     * Null before the first requestAccounts call and after release.
     */
    public SessionDataManager getSessionData() {
        return mSessionManager;
    }

	public ItvEdgeManager getEdgeManager() {
	    return mEdge;
    }

    public ParentalControlManager getParental() {
	    return mParental;
    }

	public AbsDataManager getAnyManager() {
		return mAnyManager;
	}

	public SearchDataManager getSearchManager() {
		return mSearchManager;
	}

	/**
	 * Null when the session has no VOD or the edge has no VOD root.
	 */
	public VodCategoriesManager getVodCategoriesManager() {
		return mVodCategoriesManager;
	}

	public VodStorefrontManager getVodStorefrontManager() {
		return mVodStorefrontManager;
	}

	/**
	 * Null when the session has no live TV or the edge has no LIVE_TV root.
	 */
	public EpgDataManager getEpg() {
		return mEpg;
	}

	/**
	 * Null when the session has no remote scheduler.
	 */
	public RecordingsDataManager_v3 getRecordings_v3() {
		return mRecordings_v3;
	}

	public MXRecommendationManager getMxRecommendations() {
		return mMXRecommendationManager;
	}

	/**
	 * Built on first use with the bus's serial; purgeCachedResponses calls this, so a helper
	 * exists after any purge.
	 */
	public UrlCacheDbHelper getDbHelper() {
		if(mDbHelper == null) {
			mDbHelper = new UrlCacheDbHelper(mContext, getBus().serial);
		}
		return mDbHelper;
	}

	/**
	 * Picks by isAssignableFrom in a fixed order, so a class equal to or a supertype of
	 * EpgDataManager always gets the EPG manager. Unknown classes give null, and so do managers
	 * that are not yet initialized.
	 */
	@SuppressWarnings("unchecked")
	public <T extends AbsDataManager> T get(Class<T> tClass) {
		if(tClass.isAssignableFrom(EpgDataManager.class)) {
			return (T)getEpg();
		} else if (tClass.isAssignableFrom(VodCategoriesManager.class)) {
			return (T)getVodCategoriesManager();
		} else if (tClass.isAssignableFrom(VodStorefrontManager.class)) {
			return (T)getVodStorefrontManager();
		} else if(tClass.isAssignableFrom(MXRecommendationManager.class)) {
			return (T)getMxRecommendations();
		}
		return null;
	}

	/**
	 * Created on first call and kept for the life of this session.
	 */
	public PlayerAnalyticsSettingsStore getPlayerAnalyticsSettings() {

		if (playerAnalyticsSettings==null){
			playerAnalyticsSettings = new PlayerAnalyticsSettingsStore(mContext);
		}
		return playerAnalyticsSettings;
	}

	public EasController getEasController() {
		if (mEasController == null) {
			mEasController = new EasController(mContext);
		}
		return mEasController;
	}

	/**
	 * Built lazily from the current session manager; loadEpg also replaces it with a fresh Ppv
	 * whenever live TV is initialized.
	 */
	public Ppv getPpvController() {
		if (mPpvController == null) {
			mPpvController = new Ppv(getSessionData());
		}
		return mPpvController;
	}

	/**
	 * Example: a stationary follow type at API level 5 gives "MOBILE", because "stationary" needs
	 * level 6 or higher; the follow type "STB" gives "STB" at any level.
	 */
	public String getServiceDeviceType() {
		String result = "MOBILE";
		if (ItvEdgeManager.getApiLevel() >= 6 && getDeviceType().getFollowArgType().equals("stationary")) {
			result = "stationary";
		} else if (getDeviceType().getFollowArgType().equals("STB")) {
			result = "STB";
		}
		return result;
	}

	public DeviceType getDeviceType(){
		return mDeviceType;
	}
	
	/**
	 * The first call builds home and its wrapper. The chain runs when home is requested: provider
	 * login data, then login and follow, then provider account selection from mUsers, then login
	 * data rebuilt for that account, then makeHome. Later calls return the same wrapper.
	 */
	public Promise<ManagerHolder> home() {
		
		if(home == null) {
			homeWrapper = Promise.forPromise(home = new Promise<ManagerHolder>(null) {

                @Override
                protected void doRequest(Pipeline.Priority priority) {
                    // Adds up the time spent inside the credentials provider's callbacks so that
                    // it can be left out of the startup duration.
                    final AtomicLong loginTime = new AtomicLong(0);
                    final Stopwatch totalTimer = Stopwatch.start("ItvSession.home()");
					Stopwatch loginTimer = Stopwatch.start("promiseLoginData");
					Promise<ManagerHolder> loginResultPromise = credentialsProvider.promiseLoginData(ItvSession.this)
                            .then(loginDataFuture -> {
                                loginTimer.stop();
                                loginTime.set(loginTimer.getElapsedTime());
                                return loginDataFuture;
                            })
							.also(data -> requestAccounts(data, false))
							.also(loginAccount -> {
								final LoginData loginFutureAccount = loginAccount.first;
								Stopwatch accountSelectTimer = Stopwatch.start("promiseSelectAccount");
								return credentialsProvider.promiseSelectAccount(loginFutureAccount, mUsers.getAccounts())
										.then(user -> {
											accountSelectTimer.stop();
											loginTime.addAndGet(accountSelectTimer.getElapsedTime());
											// makeAddress joins the address again because the
											// LoginData constructor splits it; the selected
											// account's ID and password replace the typed
											// credentials.
											return new LoginData(
                                                    ItvEdgeManager.makeAddress(loginFutureAccount.address, loginFutureAccount.port, loginFutureAccount.https),
                                                    user.getAccountId(),
                                                    user.getPassword(),
                                                    loginFutureAccount.device,
                                                    UsernameType.ACCOUNT_ID,
                                                    loginFutureAccount.remember,
                                                    loginFutureAccount.autoProvision,
													loginFutureAccount.subAccountsEnabled);
										});
							}).also(loginData -> makeHome(loginData));
					// getStartupDurationMillis returns 0 until the chain below completes.
					mStartupDurationMillis = 0;
					loginResultPromise.subscribe(v -> {
						totalTimer.stop();
						// Example: a total of 5000 ms with 1200 ms spent in the provider gives a
						// startup duration of 3800 ms.
						mStartupDurationMillis = totalTimer.getElapsedTime() - loginTime.get();
						ItvLog.d(TAG, "Startup duration: " + mStartupDurationMillis);
						// get() throws if the chain failed, and any such failure shuts the whole
						// session down.
						try {
							v.get();
						} catch (Exception e) {
							shutdown();
						}
					});
					loginResultPromise.subscribe((Callback) internalCallback);
                }
			});
			home.setTag("home");
			homeWrapper.setTag("homeWrapper");
			// Starts the resync clock when home is created, so the check below does not see a
			// resync as due at once.
			onResyncComplete();
		}
		
		// try update activity data after a delay
		if(this == getInstance()) { // shouldn't update data for background sessions
			// Example: completed at time T with a 30-minute interval, a call after T + 1 800 000
			// ms schedules resyncDelayed(false), which returns the pending resync if there already
			// is one.
			if(mResyncCompletedTime + mMaxResyncIntervalMillis - System.currentTimeMillis() <= 0) {
				resyncDelayed(false);
			}
		}

		return homeWrapper;
	}

	/**
	 * Clears the stored results of home and the wrapper as the amnesia level says. When home is
	 * not running, it also marks the session released and cancels any resync, so the next
	 * requestAccounts builds new managers.
	 */
	public void forgetHome(Promise.Amnesia amnesia) {
		if(home != null) {
			home.forgetResult(amnesia);
			if (!home.isRunning()) {
				ItvLog.d(TAG, "forgetHome()");
				mSessionReleased = true;
				cancelResync();
			}
		}
		if(homeWrapper != null) {
			homeWrapper.forgetResult(amnesia);
		}
	}

	
	/**
	 * @return a {@link Promise} whose result is the {@link ManagerHolder}. When a
	 * recommendation manager is available, the home is resolved after a forced
	 * recommendation fetch.
	 */
	public Promise<ManagerHolder> promiseWaitRecommendations() {
		return home().also(new Functions.F1<Promise<ManagerHolder>, ManagerHolder>() {
			@Override
			public Promise<ManagerHolder> apply(ManagerHolder data) {
				final Promise<ManagerHolder> forceHome;
				if (data.recommendations != null) {
					forceHome = data.recommendations.promiseRecommendations(true)
							.also(home(), home());
				} else {
					// Without a recommendation manager, the result is simply home() again.
					forceHome = home();
				}
				return forceHome;
			}
		});
	}


	/**
	 * Creates the session manager, edge, generic manager and PRM manager when there are none or
	 * after a release, then runs loginAndFollow on the network pipeline. The promise yields the
	 * login data paired with the account list.
	 */
	public Promise<Pair<LoginData,List<UserAccountObject>>> requestAccounts(LoginData data,
			boolean clearSessionResult) {
        if(mSessionManager == null||mSessionReleased) {
			// The flag is reset here so that the second login in the home chain reuses the
			// managers just created.
			mSessionReleased = false;
			// right before initializing, clear saved credentials
			clearSavedLoginData(false);
			mSessionManager = new SessionDataManager(mContext, data.address, data.port, data.https, this);
			mEdge = mSessionManager.getEdgeManager();
			mAnyManager = new AbsDataManager(this, mEdge);
			mPRMManager = new PRMManager(this, mSessionManager);
		}
		return makePromise("ItvSession.login()", loginAndFollow(data, clearSessionResult));
	}

	/**
	 * The home chain reaches requestAccounts twice: first with the provider's data, and here again
	 * with the selected account's credentials before the managers are initialized.
	 */
	private Promise<ManagerHolder> makeHome(final LoginData loginData) {
		ItvLog.d(TAG, "makeHome()");
        return requestAccounts(loginData, false)
				.also(users -> onInitUsersComplete(loginData));
	}

	// =================================================================
	//
	// Retrieving, saving and clearing of LoginData
	//
	// =================================================================

	public LoginData getSavedLoginData() {
		// Decrypted with the user manager's secret. It gives null when nothing is stored, and a
		// JSONException from parsing is logged and also gives null.
		String dataString = CryptoUtils.getString(mUsers.getSecret(), prefs, PREF_LOGIN_DATA_KEY, null);
		if(dataString != null) {
			try {
				return LoginData.fromJSON(new JSONObject(dataString));
			} catch (JSONException e) {
				ItvLog.w(TAG, "Unable to parse saved credentials string", e);
			}
		}
		return null;
	}

	/**
	 * Clears the password of the saved {@link LoginData}.
	 *
	 * @see #clearLoginData(LoginData, boolean)
	 * @param clearUserName if true the user name will be cleared
	 */
	public void clearSavedLoginData(boolean clearUserName) {
		// When nothing is saved, nothing is written.
		LoginData data = getSavedLoginData();
		clearLoginData(data, clearUserName);
	}

	/**
	 * Clears the password and optionally the username of the given login data
	 * and saves the result.
	 *
	 * @param data the full data object, unclear fields will be retained
	 * @param clearUserName whether to wipe username (TRUE) or leave it alone (FALSE)
	 */
	private void clearLoginData(LoginData data, boolean clearUserName) {
		if(data != null) {
			// Rebuilt with an empty password and, when asked, an empty username; makeAddress joins
			// the address again because the constructor splits it.
			data = new LoginData(
                    ItvEdgeManager.makeAddress(data.address, data.port, data.https),
					clearUserName ? "" : data.username,
					"",
					data.device,
					data.type,
					data.remember,
                    data.autoProvision,
					data.subAccountsEnabled);
			saveLoginData(data);
		}
	}

	/**
	 * The encrypted JSON is written with apply(), so the write to disk happens asynchronously.
	 */
	public void saveLoginData(LoginData data) {
		try {
			SharedPreferences.Editor edit = prefs.edit();
			CryptoUtils.putString(mUsers.getSecret(), edit, PREF_LOGIN_DATA_KEY,
					data.toJSON().toString());
			edit.apply();
		} catch (JSONException e) {
			ItvLog.w(TAG, "Unable to save credentials", e);
		}
	}

	/**
	 * Gets the measured session startup duration, started when {@link #home()} runs and
	 * stopped when the home promise completes, without the time spent providing login data
	 * and selecting the account.
	 *
	 * @return the startup duration in milliseconds
	 */
	public long getStartupDurationMillis() {
		return mStartupDurationMillis;
	}
	
	// =================================================================
	//
	// High level abstractions for basic services and api.
	//
	// =================================================================
	
	public void postOnUIThread(Runnable r){
		postOnUIThread(r, 0);
	}
	
	public void postOnUIThread(Runnable r, long delayMillis){
		mHandler.postDelayed(r, delayMillis);
	}
	
	public void removeUICallbacks(Runnable r){
		mHandler.removeCallbacks(r);
	}
	
	public ImageCacher getImageManager(){
		return mImageManager;	
	}

	/**
	 * @return true if live TV is available in the current session and the
	 *         {@link EpgDataManager} has a non-empty channel lineup.
	 */
	public boolean hasLiveTvData() {
		// True only when all of these hold: the session and edge exist, the session has live TV,
		// the edge's root list contains the LIVE_TV root, the EPG manager exists, and its channel
		// lineup is not empty.
		boolean result = false;
		if (mSessionManager != null && mEdge != null) {
			ItvRootObject root = mEdge.getRoot(ItvObjectType.LIVE_TV);
			if (mSessionManager.hasLiveTv() && mEdge.getRootList().contains(root)
					&& mEpg != null) {
				result = mEpg.getChannelLineup().length != 0;
			}
		}
		return result;
	}
	
	/**
	 * Clears the URL cache asynchronously through postClearCache, then each manager's own cache;
	 * managers still null are skipped. loginAndFollow calls this on every login.
	 */
	public void purgeCachedResponses() {
		ItvLog.d(TAG, "purgeCachedResponses()");
		getDbHelper().postClearCache();
		if(mSearchManager != null) {
			mSearchManager.invalidateCache();
		}
		if(mVodCategoriesManager != null) {
			mVodCategoriesManager.invalidateCache();
		}
		if(mVodStorefrontManager != null) {
			mVodStorefrontManager.invalidateCache();
		}
		if(mEpg != null) {
			mEpg.invalidateCache();
		}
		if (mMXRecommendationManager != null) {
			mMXRecommendationManager.invalidateCache();
		}

		if (mConfigurationManager != null) {
			mConfigurationManager.invalidateCache();
		}
	}
	
	/**
	 * Drops image and response caches and cancels queued executor tasks before releasing the
	 * managers. The home chain calls this when login fails.
	 */
	public void shutdown() {
		mImageManager.purgeCache();
        purgeCachedResponses();
		MultithreadedExecutor.cancelPendingTasks();
		
		release();
	}

	/**
	 * Cleans up each manager and stops analytics, forgets home fully, then nulls the references.
	 * mRecordings_v3, mPRMManager, mConfigurationManager and mPpvController are left as they are.
	 */
	private void release() {
		ItvLog.d(TAG, "shutdown()");
		
		if(mSessionManager != null) {mSessionManager.cleanup();}
		if(mEdge != null) {mEdge.cleanup();}
		if(mParental != null) {mParental.cleanup();}
		if(mSearchManager != null) {mSearchManager.cleanup();}
		if(mAnalytics != null) {mAnalytics.stopSession();}
		if(mVodCategoriesManager != null) {mVodCategoriesManager.cleanup();}
		if(mVodStorefrontManager != null) {mVodStorefrontManager.cleanup();}
		if(mEpg != null) {mEpg.cleanup();}
		if (mMXRecommendationManager != null) { mMXRecommendationManager.cleanup(); }
		
		// Called before the fields are nulled; forgetHome sets mSessionReleased when home is idle,
		// so the next login rebuilds the managers.
		forgetHome(Promise.Amnesia.FULL);
		
		mSessionManager = null;
		mEdge = null;
		mParental = null;
		mSearchManager = null;
		mVodCategoriesManager = null;
		mVodStorefrontManager = null;
		mEpg = null;
		mMXRecommendationManager = null;
		mAnyManager = null;
	}
	
	///////////////////////////////////////////////////////////////////////
	//
	// Private login implementation
	//
	
	/** A collection of data required to log in. */
	public static class LoginData {
		/**
		 * address may include scheme and port. splitAddress fills https, host and port, which is
		 * why callers rebuild the full address with makeAddress before constructing a new
		 * instance.
		 */
		public LoginData(String address, String username, String password, String device,
                         UsernameType type, boolean remember, boolean autoProvision, boolean enableSubAccounts) {
			Triple<Boolean,String,String> adr = ItvEdgeManager.splitAddress(address);
			this.https = adr.first;
			this.address = adr.second;
			this.port = adr.third;

			this.username = username;
			this.password = password;
			this.device = device;
			this.type = type;
			this.remember = remember;
			this.autoProvision = autoProvision;
			this.subAccountsEnabled = enableSubAccounts;

		}

		public final boolean https;
		public final String address;
		public final String port;
		public final String username;
		public final String password;
		public final String device;
		public final UsernameType type;
		public final boolean remember;
		public final boolean autoProvision;
		public final boolean subAccountsEnabled;

		/**
		 * The password is stored as is; a null password is left out, because JSONObject.put with a
		 * null value removes the key.
		 */
		JSONObject toJSON() throws JSONException {
			return new JSONObject()
					.put("https", https)
					.put("address", address)
					.put("port", port)
					.put("username", username)
					.put("password", password)
					.put("device", device)
                    .put("remember", remember)
                    .put("autoProvision", autoProvision)
                    .put("subAccountsEnabled", subAccountsEnabled)
					.put("type", type);
		}

		/**
		 * Every field except the password is required, and a missing one throws JSONException. A
		 * missing password reads as "", so data saved with a null password comes back with an
		 * empty one.
		 */
		static LoginData fromJSON(JSONObject data) throws JSONException {
			return new LoginData(
                    ItvEdgeManager.makeAddress(
                            data.getString("address"),
                            data.getString("port"),
                            data.getBoolean("https")),
					data.getString("username"),
					data.optString("password", ""),
					data.getString("device"),
					UsernameType.valueOf(data.getString("type")),
                    data.getBoolean("remember"),
                    data.getBoolean("autoProvision"),
					data.getBoolean("subAccountsEnabled")
			);
		}

		@Override
		public String toString() {
			// Gives only Object's class name and hash, so the credentials fields do not appear in
			// the string.
			return super.toString();
		}
	}

	/** Interface of object that is used to initialize associated {@link ItvSession} */
	public interface CredentialsProvider {
		/**
		 * Called once each time home runs, with this session; NULL_CREDENTIALS answers from the
		 * saved login data.
		 */
		public Promise<LoginData> promiseLoginData(ItvSession session);

		/** promise to get UserAccountObject associated with given username.
		 *
		 * @param data parsed login record
         * @param accounts a list of retrieved accounts
		 * @return promise that eventually yields an UserAccountObject
		 */
		public Promise<UserAccountObject> promiseSelectAccount(LoginData data, List<UserAccountObject> accounts);

	}

	/**
	 * Reads the asset device.xml, in which each item may give Model, Release, Platform and
	 * CodecSolution. An item matches when each value it gives passes isEmptyOrStartsWith against
	 * the device's value. The first match forces the software decoder. After that, the resource
	 * default, the stored decoder preference and the app-level player setup are applied.
	 */
	private final Callable<Promise<Void>> initPlayerFeatures = new Callable<Promise<Void>>() {
		@Override
		public Promise<Void> call() throws Exception {
			InputStream is = mContext.getAssets().open("device.xml");
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new InputStreamReader(is));
			int eventType = xpp.getEventType();
			String currentModel = Build.MODEL;
			String currentAndroidVersion = Build.VERSION.RELEASE;
			String cpu = getSystemProperty("ro.board.platform");
			String requiredModel = null;
			String requiredAndoridVersion = null;
			String requiredCpu = null;
			String requiredDrm = null;
			// Parsing stops as soon as an item has forced the software decoder.
			while (eventType != XmlPullParser.END_DOCUMENT && forceSoftwareDecoder == false) {
				String name = null;
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						name = xpp.getName();
						switch (name) {
							case "Model":
								requiredModel = xpp.nextText();
								break;
							case "Release":
								requiredAndoridVersion = xpp.nextText();
								break;
							case "Platform":
								requiredCpu = xpp.nextText();
								break;
							case "CodecSolution":
								requiredDrm = xpp.nextText();
								break;
						}
						break;
					case XmlPullParser.END_TAG:
						name = xpp.getName();
						// At the end of each item the collected values are compared and then
						// reset, so values from one item never carry over into the next.
						if (name.equalsIgnoreCase("item")) {
							boolean equalModel = false;
							boolean equalAndroidVersion = false;
							boolean equalCpu = false;
							boolean equalDrm = false;
							if (isEmptyOrStartsWith(requiredModel, currentModel)) {
								equalModel = true;
							}
							if (isEmptyOrStartsWith(requiredAndoridVersion, currentAndroidVersion)) {
								equalAndroidVersion = true;
							}
							if (isEmptyOrStartsWith(requiredCpu, cpu)) {
								equalCpu = true;
							}
							// CodecSolution is compared with the literal "None" rather than with a
							// device value.
							if (isEmptyOrStartsWith(requiredDrm,"None")) {
								equalDrm = true;
							}
							if (equalModel && equalAndroidVersion && equalCpu && equalDrm) {
								forceSoftwareDecoder = true;
							}
							requiredModel = null;
							requiredAndoridVersion = null;
							requiredCpu = null;
							requiredDrm = null;
						}
						break;
				}
				eventType = xpp.next();
			}

			// The resource flag is consulted only when no item of device.xml matched.
			if (!isSoftwareDecoderForced()) {
				forceSoftwareDecoder = mContext.getResources().getBoolean(R.bool.force_software_decoder);
			}

			// The default preference follows the forced flag; a stored preference wins over it
			// unless the decoder is forced, in which case setSoftwareDecoderEnabled ignores the
			// value.
			String defaultSoftwareDecoder = getDecoderTypeValue(isSoftwareDecoderForced());
			String playerType =
					prefs.getString(KEY_DECODER_TYPE, defaultSoftwareDecoder);
			setSoftwareDecoderEnabled(DECODER_TYPE_SOFTWARE.equals(playerType), true);
			deleteLannebexCacheOnUpdate(prefs);
			ItvFusionApp.getInstance().initPlayerFeatures();
			return null;
		}
	};

	/**
	 * True when required is null or empty, or when required starts with current. Example: required
	 * "ABC-100" and current "ABC" give true; required "ABC" and current "ABC-100" give false.
	 */
	private boolean isEmptyOrStartsWith(final String required, final String current) {
		return TextUtils.isEmpty(required) || required.startsWith(current);
	}

	// deletes the Lannebex store once, marking it done in the app version preference
	private void deleteLannebexCacheOnUpdate(SharedPreferences prefs) {
		// Any stored value other than -1, including the default 0, runs the deletion once and then
		// writes -1, so later runs skip it.
		int lastVersion = prefs.getInt(KEY_APP_VERSION, 0);
		if (lastVersion != -1) {
			prefs.edit().putInt(KEY_APP_VERSION, -1).apply();

			File veroDataFile = new File(CommonFunc.getUserPath(mContext) + "/vstore.dat");
			if (veroDataFile.exists()) {
				boolean deleted = veroDataFile.delete();
				ItvLog.d(TAG, "vstore.dat file '" + veroDataFile.getAbsolutePath()
						+ "' " + (deleted ? "deleted successfully!" : "delete failed"));
			}
		}
	}

	/**
	 * Recreated on every login, and only when MXRECOMMENDATIONS is requested and the API level is
	 * at least 4; it runs after configuration, so mConfigurationManager is already set.
	 */
	private Callable<Promise<Void>> initRecommendatations = new Callable<Promise<Void>>() {
		@Override
		public Promise<Void> call() throws Exception {
            mMXRecommendationManager = null;
            if (mRequestFeatures.contains(ServicePackage.Feature.MXRECOMMENDATIONS) &&
                    ItvEdgeManager.getApiLevel() >= 4 ) {
                mMXRecommendationManager = new MXRecommendationManager(
                        ItvSession.this,
                        mConfigurationManager,
                        mEdge);
            }
			return null;
		}
	};

	/**
	 * Builds a fresh ConfigurationManager on each login; onInitUsersComplete runs it only after
	 * the VOD, EPG and remote scheduler promises.
	 */
	private final Callable<Promise<Void>> loadConfiguration = new Callable<Promise<Void>>() {
		@Override
		public Promise<Void> call() throws Exception {
			mConfigurationManager = null;
			mConfigurationManager = new ConfigurationManager(ItvSession.this);
			return null;
		}
	};

	/**
	 * Needs a VOD root on the edge. The categories manager is created whenever that root exists,
	 * and the storefront manager only when the API level is at least 4 and support_vod_filters is
	 * true.
	 */
	private final Callable<Promise<Void>> loadVod = new Callable<Promise<Void>>() {
		@Override
		public Promise<Void> call() throws Exception {
			ItvLog.i(TAG, "Initializing VOD");
			mVodCategoriesManager = null;
			mVodStorefrontManager = null;

			final ItvEdgeManager edge = mEdge;
			if(edge.getRoot(ItvObjectType.VOD) != null) {
				final boolean supportVodCategories = (ItvEdgeManager.getApiLevel() >= 4) &&
						mContext.getResources().getBoolean(R.bool.support_vod_filters);
				if(supportVodCategories){
					mVodCategoriesManager = new VodCategoriesManager(ItvSession.this, mSessionManager, edge);
					mVodStorefrontManager = new VodStorefrontManager(ItvSession.this, edge);
				}else {
					mVodStorefrontManager = null;
					mVodCategoriesManager = new VodCategoriesManager(ItvSession.this, mSessionManager, edge);
				}
			}
			return null;
		}
	};

	private Callable<Promise<Void>> initRemoteSchedulerCall(final LoginData initData) {
		return new Callable<Promise<Void>>() {
			@Override
			public Promise<Void> call() throws Exception {
				initRemoteScheduler();
				return null;
			}
		};
	}

	/**
	 * Needs mParental, so it is chained after baseInit; it also replaces the PPV controller with
	 * one for this session manager.
	 */
	private final Callable<Promise<Void>> loadEpg = new Callable<Promise<Void>>() {
		@Override
		public Promise<Void> call() throws Exception {
			ItvLog.i(TAG, "Initializing Live Tv");
			mEpg = null;
			if(mEdge.getRoot(ItvObjectType.LIVE_TV) != null) {
				mEpg = new EpgDataManager(mContext,
						ItvSession.this, mSessionManager, mEdge,
						mParental,
						prefs);
				mPpvController = new Ppv(mSessionManager);
			}
			return null;
		}
	};

	/**
	 * Started with the analytics endpoint URL from the session result. It is added to neither
	 * promise list, so building the ManagerHolder does not wait for it.
	 */
	private final Callable<Promise<Void>> loadAnalytics = new Callable<Promise<Void>>() {
		@Override
		public Promise<Void> call() throws Exception {
			SessionDataManager sessionData = mSessionManager;
			mAnalytics.startSession(mEdge.getSessionResult().getEndPointUrl(EndPoint.Id.analytics),
					sessionData.getAnalyticsData(),
					sessionData.getDeviceId(), sessionData.getCustomerId(), sessionData.getAccountId());
			return null;
		}
	};

	/**
	 * epgPromises holds everything the ManagerHolder waits for; configAndEpgPromises holds what
	 * configuration waits for. Order: baseInit and the decoder setup start first; VOD and EPG
	 * follow baseInit; the remote scheduler follows EPG; configuration follows VOD, EPG and the
	 * remote scheduler; recommendations follow configuration; the search manager and login result
	 * come last.
	 */
	private Promise<ManagerHolder> onInitUsersComplete(final LoginData data) {
		final List<Promise<?>> epgPromises = new ArrayList<>();
		final List<Promise<?>> configAndEpgPromises = new ArrayList<>();

		final Promise<Void> baseInit = makePromise("initBase", new Callable<Promise<Void>>() {
			@Override
			public Promise<Void> call() throws Exception {
				mParental = new ParentalControlManager(mContext, ItvSession.this, mSessionManager, mAllowAdultChannels);
				getEdgeManager().getRoot();
				return null;
				}
			});
		epgPromises.add(baseInit);
		final Promise<Void> initDecoderPromise = makePromise("Decoder type", initPlayerFeatures);
		epgPromises.add(initDecoderPromise);
		if (mSessionManager.hasVod()) {
			Promise<Void> vodPromise = baseInit.also(makePromise("loadVod", loadVod), null);
			configAndEpgPromises.add(vodPromise);
			epgPromises.add(vodPromise);
		} else {
			mVodCategoriesManager = null;
			mVodStorefrontManager = null;
		}
		
		final Promise<?> epgPostponable;
		if (mSessionManager.hasLiveTv()) {
			epgPostponable = baseInit.also(makePromise("loadEpg", loadEpg), null);
			configAndEpgPromises.add(epgPostponable);
			epgPromises.add(epgPostponable);

			// EPG loading is started right away at CRITICAL priority instead of waiting for a
			// later request.
			epgPostponable.poke(Pipeline.Priority.CRITICAL);
		} else {
			epgPostponable = null;
			mEpg = null;
		}

		if ( mSessionManager.hasAnalytics() ) {
			makePromise("loadAnalytics", loadAnalytics).poke();
		}

		if ( mSessionManager.hasRS() ) {
			Promise<Void> remotePromise = makePromise("initRemoteScheduler",initRemoteSchedulerCall(data));
			if(epgPostponable != null) {
				// The remote scheduler waits for EPG because RecordingsDataManager_v3 takes mEpg.
				remotePromise = epgPostponable.also(remotePromise, remotePromise);
			}
			epgPromises.add(remotePromise);
			configAndEpgPromises.add(remotePromise);
		}else{
			mRecordings_v3 = null;
		}

		Promise<Void> configurationsPromise = new PromiseGroup(new Functions.FN<Future<Promise<Void>>, Future<Void>>() {
			@Override
			public Future<Promise<Void>> apply(Future<Void>... futures) {
				return new Present<>(makePromise("loadConfiguration", loadConfiguration));
			}
		}, configAndEpgPromises);
		epgPromises.add(configurationsPromise);

		final Promise<Void> initRecommendations = configurationsPromise.also(makePromise("initRecommendations",initRecommendatations), null);
        epgPromises.add(initRecommendations);

		final Promise<ManagerHolder> initLastCompletePromise = new PromiseGroup(new Functions.FN<Future<ManagerHolder>, Future<Void>>() {
			@Override
			public Future<ManagerHolder> apply(Future<Void>... results) {
				// create search manager only after Epg and Vod managers have been created successfully.
				mSearchManager = new SearchDataManager(ItvSession.this, mEdge, mEpg, mRecordings_v3);
				try {
					// A failure while preparing the result becomes a HopelessFuture, so home fails
					// and its subscriber in home() shuts the session down.
					return new Present<>(prepareLoginResult(data));
				} catch (Throwable t) {
					return new HopelessFuture<>(new Exception(t));
				}
			}
		}, epgPromises);
		return initLastCompletePromise;
	}

	/**
	 * Builds the login data handed to the ManagerHolder with a null password. When sub-accounts
	 * are enabled and the current account is found, its ID is used as the username. The method
	 * also sets the global playback-disabled flag and restarts the resync clock.
	 */
	private ManagerHolder prepareLoginResult(LoginData data) {
		UserAccountObject mainUser = mUsers.getCurrentAccount(mSessionManager.getAccountId());
        String loggedUserName =
                data.subAccountsEnabled && mainUser != null ? mainUser.getAccountId() : data.username;
        LoginData result = new LoginData(
                ItvEdgeManager.makeAddress(data.address, data.port, data.https),
                loggedUserName,
                null,
                data.device,
                data.type,
                data.remember,
                data.autoProvision,
                data.subAccountsEnabled);

		// In both branches the stored copy has no password: the null value is dropped from the
		// JSON and read back as "".
		if(data.remember) {
			saveLoginData(result);
		} else {
			// no remember means users will be asked to enter login information every time
			clearLoginData(result, true);
		}

		// A static flag, so it applies to every ItvCommonObject, not only to this session's
		// objects.
		ItvCommonObject.setPlaybackDisabled(!mSessionManager.hasPlayback());

		onResyncComplete();

		return new ManagerHolder(ItvSession.this, result);
	}
	
	/** Basic login operations, run as a promise call. */
	private Callable<Promise<Pair<LoginData,List<UserAccountObject>>>> loginAndFollow(
			final LoginData data, final boolean clearSessionResult) {
		return new Callable<Promise<Pair<LoginData,List<UserAccountObject>>>>() {
			@SuppressWarnings("ThrowFromFinallyBlock")
			@Override
			public Promise<Pair<LoginData,List<UserAccountObject>>> call() throws Exception {
				// at this point in login we don't need to keep account data, since we
				// haven't started yet and any data from previous login is wasted.
				clearSavedLoginData(false);

				// For ACCOUNT_ID logins, the session is opened with the typed username; otherwise
				// it is opened with the account ID returned by provisioning.
				boolean savePassword = data.type == UsernameType.ACCOUNT_ID;
				if (mRequestFeaturesOverridesServerFeatures) {
					mSessionManager.setFeatures(mRequestFeatures.toArray(new ServicePackage.Feature[mRequestFeatures.size()]));
				}
                mSessionManager.setReverseEpgDays(mDefaultReverseEpgDays);

				// Drops cached responses and manager caches left from any earlier login before
				// provisioning.
				purgeCachedResponses();

				ProvisionCredentialsResult provisionCredentialsResult =
						provisionCredentials(data);

				// save the device ID once we have it.
                mSessionManager.setDeviceId(provisionCredentialsResult.getDeviceId());

                try {
                    String loggedUserName;
                    if (savePassword) {
                        loggedUserName = data.username;
                    } else {
                        loggedUserName = provisionCredentialsResult.getAccountId();
                    }
                    // When asked, the edge's stored session result is cleared before the new
                    // session is requested.
                    if (clearSessionResult) {
						mEdge.clearSessionResult();
					}
					mSessionManager.getSession(loggedUserName, provisionCredentialsResult.getDeviceToken());
					// The STB manager is initialized only when LayoutUtils.deviceType is set.
					if(LayoutUtils.deviceType != null) {
						StbManager.initialize(mContext, mSessionManager, LayoutUtils.deviceType, data.device);
					}
                } catch (EdgeCommException result) {
					// On a credential-type error, with fallback enabled, an ACCOUNT_ID login and
					// accounts available, a known non-primary account is retried by running this
					// whole call again with the primary account's stored credentials and
					// clearSessionResult set to false.
					int errorMessage = EdgeCommError.getMessageForError(result);
					boolean exceptionFallbackToMainAcc = EdgeCommError.isErrorRequiringClearCredentials(errorMessage);
					if (mContext.getResources().getBoolean(R.bool.support_fallback_to_main_acc)
							&& data.type == UsernameType.ACCOUNT_ID &&
							mUsers.areAccountsAvailable() &&
							exceptionFallbackToMainAcc) {
						ItvLog.w(TAG, "SubAccount Failed to login " + mContext.getString(errorMessage)
								+ " Failed user : " + data.username);
						UserAccountObject failedUser = mUsers.getCurrentAccount(data.username);
						if (failedUser != null && !failedUser.isPrimaryAcc()) {
							UserAccountObject mainUser = mUsers.getPrimaryAccount();
							if (mainUser != null) {
								String serverAdr = ItvEdgeManager.makeAddress(data.address,data.port,data.https);
								LoginData mainUserLoginData = new LoginData(serverAdr,
                                        mainUser.getAccountId(),
                                        mainUser.getPassword(),
                                        data.device,
                                        data.type,
                                        data.remember,
                                        data.autoProvision,
                                        data.subAccountsEnabled);
								ItvLog.d(TAG, "Login failed will fallback to user with AccountID "
										+ mainUser.getAccountId());
								return loginAndFollow(mainUserLoginData, false).call();
							}
						}
					}
                    // Otherwise, credential-type errors clear the stored provisioning and all
                    // accounts. They also clear the saved username and password unless the type is
                    // UNDEFINED. The error is then rethrown.
                    if(exceptionFallbackToMainAcc) {
						clearProvisionCredentials();
						if(data.type != UsernameType.UNDEFINED) {
							clearSavedLoginData(true);
						}
					}
					throw result;
				}

				mSessionManager.getCustomer();
				mUsers.retrieveAndStoreAccounts(mSessionManager, clearSessionResult);

                // Features are requested before the disabled features are turned off; for example,
                // a feature in both sets is first requested and then disabled.
                if(!mRequestFeaturesOverridesServerFeatures) {
                    for(ServicePackage.Feature feature : mRequestFeatures) {
                        mSessionManager.requestFeature(feature, true);
                    }
                }

				for(ServicePackage.Feature feature : mDisabledFeatures) {
					mSessionManager.requestFeature(feature, false);
				}
				return Promise.forValue(Pair.create(data, mUsers.getAccounts()));
			}
		};
	}

	/**
	 * Looks in order at saved preferences, then the session manager's current result, then asks
	 * for new credentials by login type: COGNITO by token, a managed STB by device, anything else
	 * by username and password. Follow data is set on the edge before any of these.
	 */
	private ProvisionCredentialsResult provisionCredentials(final LoginData data) throws IOException, EdgeCommException, JSONException {
		ProvisionCredentialsResult provisionCredentialsResult =
				getSavedProvisionCredentials();
		ItvEdgeManager edge = getEdgeManager();
		edge.setDeviceData(getFollowData(data));
		if(provisionCredentialsResult == null) {
			provisionCredentialsResult = mSessionManager.getCurrentProvisionCredentialsResult();
			if(provisionCredentialsResult != null) {
				ItvLog.d(TAG, "Reuse currentProvisionCredentialsResult");
			}
		}

		if (provisionCredentialsResult == null) {

			if(data == null) {
				throw new EdgeCommException(401, "No LoginData provided");
			}if(CookieHandler.getDefault() instanceof AbsUrlCommunicator.CompositeCookieManager) {
				((AbsUrlCommunicator.CompositeCookieManager) CookieHandler.getDefault()).removeAllCookies();
			}
			if(data.type == UsernameType.COGNITO){
				provisionCredentialsResult = edge.provisionTokenAuthCredentials(data.username, data.password);
			}else if(isMangedDevice()) {
				provisionCredentialsResult = edge.provisionDevice();
			}else {
				provisionCredentialsResult = edge.provisionCredentials(data.username, data.password, data.type);
			}
			// Stored on the session manager, so the second login of the home chain reuses it
			// instead of provisioning again.
			mSessionManager.setCurrentProvisionCredentialsResult(provisionCredentialsResult);

			// Only a remembered login persists the login data and the provisioning result.
			if (data.remember) {
				// save data only if successfully logged in
				saveLoginData(data);
				setProvisionCredentials(provisionCredentialsResult);
			}
		}
		return provisionCredentialsResult;
	}

	/**
	 * Throws IOException when no UUID is available, which fails the login before any backend call.
	 */
	private DeviceFollowData getFollowData(LoginData data) throws IOException {
		DeviceFollowData followData = new DeviceFollowData(mContext, mDeviceType);
		if (followData.getUuid() == null) {
			throw new IOException("no uuid can be set, wifi possibly off?");
		}
		followData.setCasId(getCasId(followData));
		followData.setDeviceName(data.device);
		followData.setIpAddress(StbManager.getIpAddress(mContext));
		return followData;
	}

	private String getCasId(DeviceFollowData followData) {
		String casId;
		if (!mContext.getString(R.string.player_sdk).startsWith("telvinex")) {
			casId = VendorInfo.getCasId(mContext);
		} else {
			casId = null;
		}
		// Falls back to the supplied provider when the vendor gives no CAS ID, or when the player
		// SDK starts with "telvinex".
		if (TextUtils.isEmpty(casId)) {
			ItvLog.d(TAG, "Use default client cas ID algorithm based on ANDROID ID");
			casId = mCasIdProvider.getCasId(mContext, followData);
		} else {
			ItvLog.d(TAG, "Use hardware vendor CAS ID");
		}
		return casId;
	}

	// =================================================================
	//
	// Promise utility methods
	//
	// =================================================================
	
	public <T> Promise<T> makePromise(String tag, Callable<Promise<T>> promiseCall) {
		// Every promise this class creates runs on the bus's network pipeline.
		return mBus.network.makePromise(promiseCall);
	}
	
	private void onResyncComplete() {
		// Example: a RESYNC_INTERVAL setting of 15 gives 900 000 ms; home() then treats a resync
		// as due 900 000 ms after this moment.
		mResyncCompletedTime = System.currentTimeMillis();
		int resyncIntervalMinutes = PreferenceSetting.RESYNC_INTERVAL.getValueAsInt(mContext);
		mMaxResyncIntervalMillis = TimeUnit.MINUTES.toMillis(resyncIntervalMinutes);
	}

    /**
     * @return true if the device is a mobile device like a tablet or a phone
     */
    public boolean isMobileDevice(){
        return getDeviceType().equals(DeviceType.TABLET) || getDeviceType().equals(DeviceType.PHONE);
    }

    /**
     * @return true if the device is a managed Android TV STB
     */
    public boolean isMangedDevice() {
        // provisionCredentials uses this to choose device provisioning instead of username and
        // password.
        return getDeviceType().equals(DeviceType.ANDROID_TV_STB);
    }

	/////////////////////////////////////////////////////////////////////////////////////
	//
	// Session life cycle
	//
	//
	
	private String getDecoderTypeValue(boolean deviceSupportsSoftwareDecoderOnly){
		return deviceSupportsSoftwareDecoderOnly ? DECODER_TYPE_SOFTWARE :  DECODER_TYPE_HARDWARE;
	}

	public Context getContext() {
		return mContext;
	}

	public SharedPreferences getPreferences() {
		return prefs;
	}

	public boolean isCasEnabled() {
		return mCasEnabled;
	}

	public boolean isHlsFilterEnabled() {
		return mHlsFilterEnabled;
	}

	public boolean isHeroStripeSupported() {
		return mIsHeroStripeSupported;
	}

	public boolean syncAccountsPin() {
		return mSyncAccountsPin;
	}

	public SessionDataManager.UsernameType getLoginType() {
		return SessionDataManager.UsernameType.
				getByValue(mContext.getResources().getString(R.string.default_username_type));
	}

	public List<ChannelFilter> getFilters() {
		return filters;
	}

	public boolean isSoftwareDecoderEnabled() {
		// A forced software decoder overrides the user's stored choice.
		return isSoftwareDecoderEnabled || isSoftwareDecoderForced();
	}

	/**
	 * Preference to allow user to restore device's default decoder type (HW or SW).
	 * This will dictate which type of decoder the player should use.
	 * @param isSoftwareDecoderEnabled {@code true} to enable software decoder, {@code false} for default decoder type
	 * @param saveToPref Marks whether the selection should be saved for all the next sessions
	 */
	public void setSoftwareDecoderEnabled(boolean isSoftwareDecoderEnabled, boolean saveToPref) {
		// When the decoder is forced, the call is ignored entirely and no preference is written.
		if(!isSoftwareDecoderForced())
		{
			this.isSoftwareDecoderEnabled = isSoftwareDecoderEnabled;
			String appType = getDecoderTypeValue(isSoftwareDecoderEnabled);
			ItvLog.d(TAG,"Switch app to: " + appType);
			if (saveToPref) {
				this.prefs.edit().putString(KEY_DECODER_TYPE, appType)
						.apply();
			}
		}
	}

	public boolean isSoftwareDecoderForced() {
		return forceSoftwareDecoder;
	}

	public boolean isDecoderPreferenceEnabled() {
		return !isSoftwareDecoderForced() && mContext.getResources().getBoolean(R.bool.enable_decoder_preference_setting);
	}

	public boolean isIgnorePPVImpulse(){ return mContext.getResources().getBoolean(R.bool.ignore_ppv_impulse);}

	public boolean isDisableCancelPurchase(){ return mContext.getResources().getBoolean(R.bool.disable_cancel_purchase);}

	public void restoreDefaultMediaDecoder() {
		// Because the call is ignored when forced, this only has an effect when not forced, and
		// then it selects and saves the hardware decoder.
		setSoftwareDecoderEnabled(isSoftwareDecoderForced(), true);
	}

	/**
     * @return true if no parental control manager is available
     * or the unit is not allowed by it
     */
    public boolean isRestricted(ParentallyRestrictedUnit subject) {
        // Before baseInit has created mParental, every unit counts as restricted.
        return mParental == null || !mParental.getPermissions(subject).isAllowed();
    }

    public int getCertificateResource() {
        return mCertificateResource;
    }

    public boolean isAdultChannelsAllowed() {
        return mAllowAdultChannels;
    }

    public ProvisionCredentialsResult getSavedProvisionCredentials(){
    	String provisionCredentialsString = CryptoUtils.getString(mUsers.getSecret(),
                prefs, PROVISION_CREDENTIALS, null);
		// A parse failure gives null, which makes provisionCredentials request new credentials.
		if(provisionCredentialsString != null) {
			try {
				return new ProvisionCredentialsResult(new JSONObject(provisionCredentialsString));
			} catch (JSONException e) {
				// non-critical error
			}
		}
		return null;
	}

	public void setProvisionCredentials(ProvisionCredentialsResult provisionCredentialsResult) {
		SharedPreferences.Editor edit = prefs.edit();
		// Stored as the result's toString output; getSavedProvisionCredentials parses that text
		// back as JSON.
		CryptoUtils.putString(mUsers.getSecret(), edit, PROVISION_CREDENTIALS,
				provisionCredentialsResult.toString());
		edit.apply();
	}

	public void clearProvisionCredentials() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove(PROVISION_CREDENTIALS);
		edit.apply();
		mUsers.wipeAccounts();
		// A session created for a resync also wipes the accounts of the global instance, because
		// both share the same stored provisioning; with no instance registered there is none to
		// wipe.
		if(sInstance != null && sInstance != this){
			sInstance.mUsers.wipeAccounts();
		}
	}

	public void clearLastLoggedCredentials() {
		// LAST_LOGGED_SERVER is not removed here.
		prefs.edit()
				.remove(LAST_LOGGED_USERNAME)
				.remove(LAST_LOGGED_PASSWORD).apply();
	}

	public void saveLastLoggedCredentials(String username, String password) {
		SharedPreferences.Editor edit = prefs.edit();
		CryptoUtils.putString(mUsers.getSecret(), edit, LAST_LOGGED_USERNAME, username);
		if(mContext.getResources().getBoolean(R.bool.keep_password)) {
			CryptoUtils.putString(mUsers.getSecret(), edit, LAST_LOGGED_PASSWORD, password);
		}
		edit.apply();
	}

	public String getLastLoggedUsername() {
		return CryptoUtils.getString(mUsers.getSecret(), prefs, LAST_LOGGED_USERNAME, null);
	}


	public String getLastLoggedPassword() {
		return CryptoUtils.getString(mUsers.getSecret(), prefs, LAST_LOGGED_PASSWORD, null);
	}

	@Deprecated
	public String getLastLoggedServer() {
		return CryptoUtils.getString(mUsers.getSecret(), prefs, LAST_LOGGED_SERVER, null);
	}

	/**
	 * A convenience method to request resync with delay, same as calling
	 * {@link #resyncDelayed(boolean)} with TRUE parameter, so that customer
	 * and account data are compared.
	 */
	public void resyncDelayed() {
		resyncDelayed(true);
	}

	/**
     * This resync request will start a delayed resync cycle, if one hasn't already started.
	 * If a resync is already pending, but has not started, it will reset pending sleep.
	 * Use {@link #setResyncCallback(Promise.Callback)} to set callback that is notified
	 * upon new ManagerHolder update.
	 * 
	 * @param compareHomeAccounts if FALSE, no comparison is made,
	 * if TRUE, the resync checks for change in customer or user accounts
	 */
	private Promise<ManagerHolder> resyncDelayed(boolean compareHomeAccounts) {
		// an already pending resync is postponed by the updated request time
		mResyncRequestTime = System.currentTimeMillis();
		// While one is pending, later calls only move the request time; their compareHomeAccounts
		// value is not used.
		if(mResyncPromise == null) {
			mResyncPromise = resyncWithDelay(compareHomeAccounts, RESYNC_DELAY);
		}
		return mResyncPromise;
	}

	/**
	 * Perform resync immediately.
	 */
	public void resyncImmediate() {
		// Cancels any pending resync, then starts one with delay 0, so the sleep loop is skipped
		// and realResync runs as soon as the pipeline runs the promise.
		mResyncRequestTime = System.currentTimeMillis();
		cancelResync();
		mResyncPromise = resyncWithDelay(false, 0);
	}
	
	/**
	 * Set a resync callback that is notified of a new {@link ManagerHolder}
	 * whenever a resync is performed.
	 * 
	 * @param callback the callback to notify or <br>
	 * NULL, if callbacks should no longer be notified.
	 */
	public void setResyncCallback(Promise.Callback<ManagerHolder> callback) {
		// Moves the subscription from the old callback to the new one on the current resync;
		// passing the same callback again changes nothing.
		Promise.Callback<ManagerHolder> oldCall = mResyncCallback;
		mResyncCallback = callback;
		if(mResyncPromise != null
				&& callback != oldCall) {
			// unsubscribe old callback or already running resync.
			if(oldCall != null) {
				mResyncPromise.unsubscribe(oldCall);
			}
			// add new callback only if not NULL (allow clearing sub-callbacks)
			if(callback != null) {
				mResyncPromise.subscribe(callback);
			}
		}
	}
	
	/**
	 * Sleeps until the given delay has passed since the last resync request,
	 * then performs the resync.
	 * 
	 * @return a promise of the resynced {@link ManagerHolder}
	 */
	private Promise<ManagerHolder> resyncWithDelay(final boolean compareHomeAccounts,
			final long delayMillis) {
		// Example: with a 10 000 ms delay, a request at T and another at T + 4000, the first sleep
		// ends at T + 10 000. The loop then computes T + 4000 + 10 000 − (T + 10 000) = 4000 ms
		// and sleeps again.
		Promise<ManagerHolder> promise = 
				makePromise("RESYNC DELAY " + delayMillis/1000 + " sec.",
				new Callable<Promise<Void>>() {
					@Override
					public Promise<Void> call() throws Exception {
						long delay = delayMillis;
						while(delay > 0) {
							ItvLog.d(TAG, "RESYNC Sleep for " + delay/1000 + " sec.");
							Thread.sleep(delay);
							delay = (mResyncRequestTime + delayMillis) - System.currentTimeMillis();
						}
						return null;
					}
		}).also(new Functions.F1<Promise<ManagerHolder>,Void>() {
			@Override
			public Promise<ManagerHolder> apply(Void data) {
				return realResync(compareHomeAccounts);
			}
		});
		// Each new resync promise, including the rescheduled 60-second ones, gets the current
		// callback.
		if(mResyncCallback != null) {
			promise.subscribe(mResyncCallback);
		}
		return promise;
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private Promise<ManagerHolder> realResync(final boolean compareHomeAccounts) {
		// A separate session with the same settings logs in from scratch, in parallel with this
		// session's home, to fetch fresh data.
		final ItvSession newSession = new ItvSession(mContext, mDeviceType,
                mRequestFeatures, mRequestFeaturesOverridesServerFeatures, mCasIdProvider);
		// reuse the url cache helper
		newSession.mDbHelper = mDbHelper;
		
		return new PromiseGroup(
				new Functions.FN<Future, Future<ManagerHolder>>() {
					@Override
					public Future apply(
							Future<ManagerHolder>... futures) {
						try {
							// The futures follow the order of the array below: the new session
							// first, then the current one.
							ManagerHolder newData = futures[0].get();
							ManagerHolder oldData = futures[1].get();
							boolean compared = false;
							// With compareHomeAccounts false, compared stays false, so the old
							// holder always takes the new data and the resync cycle ends.
							if(compareHomeAccounts) {
								compared = oldData.sessionData.getCustomerResult().equals(
										newData.sessionData.getCustomerResult());
								// if customer data passed the check, then check accounts
								if(compared) {
									compared = oldData.users.getAccounts().equals(
											newData.users.getAccounts());
								}
							}
							// stop pending tasks before applying the new data
							MultithreadedExecutor.cancelPendingTasks();
							oldData.resync(newData);
							// release is used instead of shutdown, so the image cache and the
							// shared URL cache are not purged.
							newSession.release();
							if(compared) {
								// nothing changed, so repeat sync after a longer delay
								Promise<ManagerHolder> delayPromise = resyncWithDelay(
										false, RESYNC_DELAY2);
								// Unchanged data schedules another round after 60 000 ms, and this
								// group yields that round's promise; mResyncPromise is not cleared
								// in this branch.
								return new Present<Promise<ManagerHolder>>(delayPromise);
							} else {
								mResyncPromise = null;
								onResyncComplete();
								return new Present<ManagerHolder>(oldData);
							}
						} catch (Exception e) {
							// Any failure clears mResyncPromise, so the next request starts a new
							// resync.
							mResyncPromise = null;
							return new HopelessFuture<ManagerHolder>(e);
						}
					}}, 
				// invoke new fresh login as well as current logged in.
				new Promise[]{newSession.home(), home()});
	}

    private void cancelResync() {
        if (mResyncPromise != null) {
            if (mResyncCallback != null) {
                // The callback is detached before the promise is cancelled.
                mResyncPromise.unsubscribe(mResyncCallback);
            }
            mResyncPromise.cancel();
        }
        mResyncPromise = null;
    }

    public void initRemoteScheduler(){
		mRecordings_v3 = null;
		// Reads the rs endpoint from the session result and builds the recordings manager with
		// mEpg, so EPG must be loaded first when live TV exists.
		EndPoint endPoint = mEdge.getSessionResult()
				.getEndPoint(EndPoint.Id.rs);
		mRecordings_v3 = new RecordingsDataManager_v3(mContext, ItvSession.this, mSessionManager, mUsers,
				mEdge, mEpg, mCertificateResource, endPoint.getBaseUrl());
		ItvLog.d(TAG, "auto-login in RS succeeded");
	}

	public PRMManager getPRM(){
		return mPRMManager;
	}
}
