/*
 * Holds the state of one backoffice session: account and device ids, the customer result, the
 * feature set built from it, cached token and VUID promises, and app library roots that are
 * created on first use. The constructor builds an ItvEdgeManager for the given host, port and
 * scheme and passes this manager into it. Most queries read either that edge manager's session
 * result or the ServicePackage that getCustomer builds. The expected order is getSession, then
 * getCustomer, then the feature queries; before getCustomer, most feature checks return false.
 * resync copies cached state from a previous session's manager so that a new session starts with
 * the same roots, promises, customer and account.
 */
package com.vallenex.android.backoffice.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.CustomerResult;
import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ProvisionCredentialsResult;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UserAddress;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.models.CustomerTokens;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data holder class for session data.
 */
public class SessionDataManager implements Singleton {

	/**
	 * Key in the default shared preferences that isCastEnabled reads; if the key is missing, cast
	 * counts as enabled.
	 */
	public static final String CAST_ENABLED = "castEnabled";
	public static final int DEFAULT_HTTP_PORT = 7780;
	public static final int DEFAULT_HTTPS_PORT = 4446;
	/**
	 * isBingeEnabled compares both session limits against 0; BINGE_NO_LIMIT (-1) is not 0, so it
	 * counts as enabled.
	 */
	private static final int BINGE_DISABLED = 0;
	public static final int BINGE_NO_LIMIT = -1;
	private static final String TAG = SessionDataManager.class.getSimpleName();
	private final Context context;
	private final SharedPreferences appSharedPrefs;
	private final ItvSession session;
	private final ItvEdgeManager mDeviceManager;
	/**
	 * Filled by onDataManagerInstantiated and searched by getRootObject; resync replaces its
	 * contents with those of the previous manager.
	 */
	private final List<ItvRootObject> rootList = new ArrayList<>();
	private String accountId;
	private String deviceId;
	private Promise<String> tokenPromise;
	private Promise<JSONObject> tokenDataPromise;
	private PagerPromise<List<CommonInfo>> appListPromise;
	private Promise<String> mVuidPromise;
	/**
	 * When not null, these features replace the subscribed ones when getCustomer builds mServices.
	 */
	private ServicePackage.Feature[] hardcodedFeatures = null;
	/**
	 * -1 means no override was set; onAccountCompleted pushes the value only when it is 0 or more.
	 */
	private int reverseEpgDays = -1;
	/**
	 * ensureLocale compares this with the current default by reference, not with equals.
	 */
	private Locale currentLocale = null;
	private DetailedInfoProvider mInfoProvider;
	private boolean hasGooglePlayServices = true;
	//Objects to store session information
	private CustomerResult customerResult = null;
	private UserAccountObject currentAccount;
	private ProvisionCredentialsResult currentProvisionCredentialsResult;
	private String parentalUnlock;
	private JSONObject mscsData;
	private ItvParentObject mAppRoot, mAppStripeRoot, mAppVodRoot;
	private ServicePackage mServices;


	public SessionDataManager(Context context, String ip, String port, boolean webServicesHttps, ItvSession session) {
		this.context = context;
		this.session = session;
		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mDeviceManager = new ItvEdgeManager(ip, port, webServicesHttps, session, this);
	}

	@Override
	public Class<? extends Singleton> hashClass() {
		return getClass();
	}

	/**
	 * Obtain reference to device manager initialized with this data manager.
	 *
	 * @return {@link ItvEdgeManager} object
	 */
	public ItvEdgeManager getEdgeManager() {
		return mDeviceManager;
	}

	/**
	 * Call when authentication was complete to make cached data persistent.
	 */
	public void onAccountCompleted() {
		// 0 is pushed as a real value and -1 is skipped. For example, setReverseEpgDays(7)
		// followed by this call stores 7 in the session result.
		if (reverseEpgDays >= 0) {
			mDeviceManager.getSessionResult().setReverseEpg(reverseEpgDays);
		}
	}

	/**
	 * Call to add new root category to cache when instantiating new ItvRootObject instance.
	 *
	 * @param rootObject the root object to remember
	 */
	public void onDataManagerInstantiated(ItvRootObject rootObject) {
		// contains uses equals, so a root equal to one already registered is not added a second
		// time.
		if (!rootList.contains(rootObject))
			rootList.add(rootObject);
	}

	/**
	 * Obtain instance of {@link ItvRootObject} by specific {@link ItvObjectType} type.
	 *
	 * @param type The ItvObjectType type for root category.
	 * @return ItvRootObject instance or null if not in type list
	 */
	public ItvRootObject getRootObject(ItvObjectType type) {
		// The first root whose type matches wins; the result is null if no registered root has
		// that type.
		for (ItvRootObject rootObject : rootList) {
			if (rootObject.getType() == type) {
				return rootObject;
			}
		}
		return null;
	}

	// Lazily created app library roots
	public ItvParentObject getAppsVodRoot() {
		// The three roots differ only in the two boolean flags passed to AppLibraryRoot. Each is
		// built once, and resync carries it over.
		if (mAppVodRoot == null)
			mAppVodRoot = new AppLibraryItem.AppLibraryRoot(context, false, true);
		return mAppVodRoot;
	}

	public ItvParentObject getAppsStripeRoot() {
		if (mAppStripeRoot == null)
			mAppStripeRoot = new AppLibraryItem.AppLibraryRoot(context, true, false);
		return mAppStripeRoot;
	}

	public ItvParentObject getAppsRoot() {
		if (mAppRoot == null)
			mAppRoot = new AppLibraryItem.AppLibraryRoot(context, false, false);
		return mAppRoot;
	}

	public PagerPromise<List<CommonInfo>> getAppListPromise() {
		// The paging promise is fetched again from the apps root and its amnesia mode is set on
		// each call; the latest one is kept in appListPromise.
		appListPromise = getAppsRoot().getPagingPromise();
		appListPromise.forgetResult(Promise.Amnesia.FAILURES_ONLY);
		return appListPromise;
	}

	public boolean hasRS() {
		// Remote scheduling always needs the rs endpoint. The subscription is checked as well only
		// once mServices exists, so before getCustomer an rs endpoint alone gives true.
		EndPoint remoteScheduler = mDeviceManager.getSessionResult().getEndPoint(EndPoint.Id.rs);
		boolean hasEndPoint = remoteScheduler != null;

		if (mServices != null) {
			return mServices.hasRemoteScheduler() && hasEndPoint;
		} else
			return hasEndPoint;
	}

	public boolean hasAnalytics() {
		return (mDeviceManager.getSessionResult().getEndPoint(EndPoint.Id.analytics) != null);
	}

	public boolean hasMSCS() {
		return (mDeviceManager.getSessionResult().getEndPoint(EndPoint.Id.mscs) != null);
	}

	public boolean hasMultiScreen() {
		// Returns true if no package is loaded yet. Otherwise MSE is required, and CAST must be
		// absent or unusable. For example, with MSE and CAST, Play services present and the
		// preference true, the result is false; with the preference false, it is true.
		return mServices == null ||
				(mServices.has(ServicePackage.Feature.MSE) && (!mServices.has(ServicePackage.Feature.CAST) || (!hasGooglePlayServices || !isCastEnabled())));
	}

	public Promise<String> getVuid(final String castDeviceId) {
		if (mVuidPromise == null) {
			// Created only on the first call, and the callable captures that call's castDeviceId.
			// Later calls return the same promise even if they pass a different id.
			mVuidPromise = session.getBus().network.makePromise(new Callable<Promise<String>>() {
				@Override
				public Promise<String> call() throws Exception {
					return Promise.forValue(getEdgeManager().getDeviceVuId(castDeviceId));
				}
			});
		}
		mVuidPromise.forgetResult(Promise.Amnesia.FAILURES_ONLY);
		return mVuidPromise;
	}

	public Promise<JSONObject> getTokenData() {
		if (tokenDataPromise == null) {
			// Created once per manager and shared with getToken; resync carries the same promise
			// object over.
			tokenDataPromise = getEdgeManager().generateTokenPromise();
		}
		return tokenDataPromise;
	}

	public Promise<String> getToken() {
		if (tokenPromise == null) {
			// Derives the token from the token data. It takes the multiscreenData object, adds the
			// mscs endpoint URL under multiScreenAddress, and stores the result with setMscsData
			// as a side effect. A JSONException is rethrown unchecked, so the derived promise
			// fails.
			tokenPromise = getTokenData().then(new Functions.F1<String, JSONObject>() {
				@Override
				public String apply(JSONObject data) {
					try {
						JSONObject mscsData = data.getJSONObject("multiscreenData");
						mscsData.put("multiScreenAddress", mDeviceManager.getSessionResult().getEndPointUrl(EndPoint.Id.mscs));
						setMscsData(mscsData);
						return mscsData.getString("token");
					} catch (JSONException ex) {
						throw new RuntimeException(ex);
					}
				}
			});
		}
		return tokenPromise;
	}

	public String[] getPreferredAudio() {
		// Dereferences currentAccount, so calling this before setCurrentAccount with a non-null
		// account throws NullPointerException; the same holds for the other currentAccount getters
		// below.
		return currentAccount.getPreferredAudio();
	}

	public String[] getPreferredSubtitles() {
		return currentAccount.getPreferredSubtitles();
	}

	public boolean hasOldStreamManagement() {
		// True only when the package still flags old stream management and the session result has
		// no prm endpoint.
		return mServices != null && mServices.hasOldStreamManagement()
				&& getEdgeManager() != null && getEdgeManager().getSessionResult() != null
				&& getEdgeManager().getSessionResult().getEndPoint(EndPoint.Id.prm) == null;
	}

	public boolean hasPurchaseAllowed() {
		return mServices != null && mServices.hasPurchaseAllowed();
	}

	public int getQuotaWarningPercent() {
		return mDeviceManager.getSessionResult().getQuotaWarningThreshold();
	}

	public boolean hasRecommendations() {
		return mServices != null && mServices.hasRecommendations();
	}

	public boolean hasLiveTv() {
		return mServices != null && mServices.hasEPG();
	}

	public boolean hasVod() {
		// customerResult is read only after mServices passes the null check; getCustomer and
		// resync always set the two together.
		return mServices != null
				&& mServices.hasVODCatalog()
				&& customerResult.isEnableVOD();
	}

	public boolean isDefaultParentalControl() {
		return customerResult.getParentalControlOn();
	}

	public boolean hasPlayback() {
		return mServices != null && mServices.hasPlayback();
	}

	public boolean hasAnyFeature() {
		// Short-circuits in order VOD, live TV, remote scheduler; the first true result ends the
		// check.
		return hasVod() || hasLiveTv() || hasRS();
	}

	public String getIpAddress() {
		return mDeviceManager.getDeviceData().getIpAddress();
	}

	public String getMacAddress() {
		return mDeviceManager.getDeviceData().getMacAddress();
	}

	public boolean isBingeEnabled() {
		// Both the episode count and the time limit must be nonzero, so a limit of -1 on either
		// one still counts as enabled.
		return mDeviceManager.getSessionResult().getLimitAutoPlayEpisodesCount() != BINGE_DISABLED && mDeviceManager.getSessionResult().getLimitAutoPlayTime() != BINGE_DISABLED;
	}

	/**
	 * @return autoplay episodes count or {@link SessionDataManager#BINGE_DISABLED} if disabled
	 * or {@link SessionDataManager#BINGE_NO_LIMIT} if enabled limitless.
	 */
	public int getBingeAutoplayEpisodesCount() {
		return mDeviceManager.getSessionResult().getLimitAutoPlayEpisodesCount();
	}

	public long getBingeAutoplayTimeLimitSeconds() {
		return mDeviceManager.getSessionResult().getLimitAutoPlayTime();
	}

	public final boolean hasReverseEpg() {
		// Needs the subscribed reverse EPG feature and a session day count above 0; a count of 0
		// means no reverse EPG.
		return mServices != null && mServices.hasReverseEPG() && mDeviceManager.getSessionResult().getReverseEpg() > 0;
	}

	public boolean hasRestartTv() {
		return mServices != null && mServices.hasRestartTV();
	}

	public boolean hasCatchupTV() {
		return mServices != null && mServices.hasCatchUp();
	}

	public boolean hasNetworkPauseLTV() {
		return mServices != null && mServices.hasNPLT();
	}

	public boolean hasBothCastAndMse() {
		return mServices != null &&
				hasGooglePlayServices &&
				mServices.has(ServicePackage.Feature.CAST) &&
				mServices.has(ServicePackage.Feature.MSE);
	}

	public boolean hasCastIntegration() {
		// With CAST and Play services present, this is true unless MSE is also subscribed and the
		// user has turned cast off. Example: CAST and MSE with the preference false gives false
		// here and true in hasMultiScreen.
		return mServices != null &&
				hasGooglePlayServices &&
				mServices.has(ServicePackage.Feature.CAST) &&
				(!mServices.has(ServicePackage.Feature.MSE) || isCastEnabled());
	}

	/**
	 * Sets whether Google Play services are available.
	 *
	 * @param hasGooglePlayServices availability of Google Play services
	 */
	public void setHasGooglePlayServices(boolean hasGooglePlayServices) {
		this.hasGooglePlayServices = hasGooglePlayServices;
	}

	private boolean isCastEnabled() {
		// The default of true means cast stays enabled until the preference is written as false.
		return appSharedPrefs.getBoolean(CAST_ENABLED, true);
	}

	public boolean removeCastFeature() {
		// Returns false when there is no package to remove from; otherwise it returns what
		// ServicePackage.remove reports.
		return mServices != null && mServices.remove(ServicePackage.Feature.CAST);
	}

	public long getReverseEpgMillis() {
		// Example: 7 reverse days gives 604800000 ms; no reverse EPG gives 0.
		return TimeUnit.DAYS.toMillis(getReverseEpgDays());
	}

	/**
	 * Reverse EPG days is available, when reverse EPG service is subscribed and the session reports a positive day count.
	 *
	 * @return number of reverse EPG days, or 0 if reverse EPG is not available
	 */
	public int getReverseEpgDays() {
		return hasReverseEpg() ? mDeviceManager.getSessionResult().getReverseEpg() : 0;
	}

	/**
	 * Returns max limit for forward EPG available days.
	 *
	 * @return limit as returned from edge
	 */
	public int getForwardEpgDays() {
		return mDeviceManager.getSessionResult().getFutureEpg();
	}

	public String getCurrency() {
		return getCustomerResult().getCurrencySymbol();
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getCustomerId() {
		// Unlike getCurrency and getUserAddress, this is safe before getCustomer and returns null
		// then.
		return customerResult != null ? customerResult.getCustomerId() : null;
	}

	public String getAccountId() {
		return accountId;
	}

	public UserAddress getUserAddress() {
		return customerResult.getUserAddress();
	}

	public boolean isPpvEnabled() {
		// Both the system-wide PPV flag and the customer's own flag must be set; a missing session
		// or customer result gives false instead of throwing.
		return (mDeviceManager.getSessionResult() != null && customerResult != null) &&
				(mDeviceManager.getSessionResult().getSystemEnabledPPV() && customerResult.isEnablePPV());
	}

	//Setting

	private void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setCurrentAccount(UserAccountObject account) {
		ItvLog.d(TAG, "setCurrentAccount() called with: (account: " + account + ")");
		currentAccount = account;
		// Keeps accountId in step with the account; a null account clears it, so the next
		// getSession with any id is not skipped for matching the account.
		setAccountId(account != null ? account.getAccountId() : null);
	}

	public UserAccountObject getCurrentAccount() {
		return currentAccount;
	}

	public void setParentalUnlockString(String parentalUnlock) {
		this.parentalUnlock = parentalUnlock;
	}

	public String getParentalUnlockString() {
		return parentalUnlock;
	}

	public String getRegionId() {
		return (customerResult != null)
				? customerResult.getLocalizationId()
				: null;
	}

	public void setMscsData(JSONObject mscsData) {
		this.mscsData = mscsData;
	}

	public JSONObject getMscsData() {
		return mscsData;
	}

	public JSONObject getParentalData() {
		return currentAccount.getParentalData();
	}

	public String getServerVersion() {
		return mDeviceManager.getSessionResult().getServerVersion();
	}

	public boolean isPinRequired() {
		return currentAccount.requiresPin();
	}

	public JSONObject getAnalyticsData() {
		return mDeviceManager.getSessionResult().getEndPoint(EndPoint.Id.analytics).getParameters();
	}


	//Features and customization
	public String getPaseoDataUrl() {
		return "";
	}

	public DecimalFormat getCurrencyFormatter() {
		return customerResult.getCurrencyFormatter();
	}

	public boolean isCurrencyPrefixed() {
		return customerResult.isCurrencyPrefixed();
	}

	public boolean isVodPurchaseShared() {
		return !currentAccount.isRecordPrivate();
	}

	/**
	 * @return true if SOFT_REMOTE feature is enabled.
	 */
	public boolean hasSoftRemote() {
		return mServices != null && mServices.has(ServicePackage.Feature.SOFT_REMOTE);
	}

	public boolean hasWatchTogether() {
		return mServices != null && mServices.hasWatchTogether();
	}

	/**
	 * Call to enable or disable feature when it depends on any parameters not only system availability
	 */
	public boolean requestFeature(ServicePackage.Feature feature, boolean enabled) {
		// Adds or removes the feature on the loaded package. Without one, nothing changes and
		// false is returned.
		return mServices != null && (enabled ? mServices.add(feature) : mServices.remove(feature));
	}

	/**
	 * Call to override default feature configuration.
	 */
	public void setFeatures(ServicePackage.Feature... allowedFeatures) {
		// Takes effect only when getCustomer builds mServices. Once a customer result is cached,
		// getCustomer returns early, so a later call here has no effect through that path.
		hardcodedFeatures = allowedFeatures;
	}

	public void setReverseEpgDays(int days) {
		reverseEpgDays = days;
	}

	public DetailedInfoProvider getInfoProvider() {
		if (mInfoProvider == null) {
			// Built on first use and kept until ensureLocale drops it after a change of default
			// locale.
			mInfoProvider = new DetailedInfoProvider(context, this);
		}
		return mInfoProvider;
	}

	private void ensureLocale() {
		// Reference comparison: a Locale equal to the old one but a different instance still
		// triggers the reset.
		if (currentLocale != Locale.getDefault()) {
			currentLocale = Locale.getDefault();
			mInfoProvider = null; // Dummy simple cache invalidation
		}
	}

	@Override
	public void cleanup() {

	}

	public void getSession(String authenticationData, String verification) throws JSONException, EdgeCommException, IOException {
		// A repeat login with the same id is skipped only if a session result already exists. The
		// comparison is case-sensitive, and a null authenticationData throws NullPointerException.
		if (authenticationData.equals(getAccountId()) && mDeviceManager.getSessionResult() != null) {
			ItvLog.d(TAG, "Skip getSession() for same account ID: " + authenticationData);
			return;
		}

		mDeviceManager.getSession(authenticationData, verification);
		// Reached only if the edge call did not throw, so a failed login leaves the previous
		// account id in place.
		setAccountId(authenticationData);
	}

	/**
	 * Runs once per manager: after the first success customerResult is kept and later calls return
	 * at once, so the service package is never rebuilt here from a newer customer result; resync
	 * replaces both together.
	 */
	public void getCustomer() throws JSONException, EdgeCommException, IOException {
		if (customerResult != null) {
			ItvLog.d(TAG, "Skip getCustomer() already have: " + customerResult);
			return;
		}

		customerResult = mDeviceManager.getCustomerResult();
		mServices = new ServicePackage(customerResult.getSubscribedServices());
		if (hardcodedFeatures != null) {
			// set through setFeatures: the requested features replace the subscribed ones
			mServices.setFeatures(hardcodedFeatures);
		}
	}

	public CustomerTokens getCustomerTokens() throws JSONException, EdgeCommException, IOException {
		// Returns null, rather than fetching, when getCustomer has not yet stored a customer
		// result.
		if (customerResult == null) {
			ItvLog.d(TAG, "Skip getCustomerTokens() because customerResult object is null");
			return null;
		}

		if (checkTokensValidity()) {
			ItvLog.d(TAG, "Skip getCustomerTokens() because current tokens are still valid");
			return customerResult.getTokens();
		}

		// Fetches a complete new customer result but copies only its tokens and refresh time into
		// the kept result; every other customer field stays as first loaded.
		CustomerResult result = mDeviceManager.getCustomerResult();
		CustomerTokens tokens = result.getTokens();
		long refreshAfter = result.getRefreshAfter();
		customerResult.setTokens(tokens);
		customerResult.setRefreshAfter(refreshAfter);

		return customerResult.getTokens();
	}

	public boolean checkTokensValidity() {
		return (customerResult != null) && customerResult.checkTokensValidity();
	}

	public void resetCustomerTokens() {
		if (customerResult != null) {
			customerResult.resetCustomerTokens();
		}
	}

	public CustomerResult getCustomerResult() {
		return customerResult;
	}

	public ProvisionCredentialsResult getCurrentProvisionCredentialsResult() {
		return currentProvisionCredentialsResult;
	}

	public void setCurrentProvisionCredentialsResult(ProvisionCredentialsResult currentProvisionCredentialsResult) {
		this.currentProvisionCredentialsResult = currentProvisionCredentialsResult;
	}

	/**
	 * Copies retained state from the data manager of a previous session.
	 *
	 * @param mDataManager The data manager instance used during previous session.
	 */
	public void resync(SessionDataManager mDataManager) {
		// Copies references, not copies: the new manager shares the same roots, promises, customer
		// result and service package with the previous one. Context, preferences, session, edge
		// manager, info provider and the Play services flag are not copied.
		rootList.clear();
		rootList.addAll(mDataManager.rootList);
		hardcodedFeatures = mDataManager.hardcodedFeatures;
		reverseEpgDays = mDataManager.reverseEpgDays;
		mVuidPromise = mDataManager.mVuidPromise;
		currentLocale = mDataManager.currentLocale;
		tokenDataPromise = mDataManager.tokenDataPromise;
		tokenPromise = mDataManager.tokenPromise;
		//Objects to store session information
		customerResult = mDataManager.customerResult;
		mServices = mDataManager.mServices;
		setCurrentProvisionCredentialsResult(mDataManager.getCurrentProvisionCredentialsResult());
		// Goes through setCurrentAccount, so accountId is taken from the copied account rather
		// than from the old manager's field.
		setCurrentAccount(mDataManager.getCurrentAccount());
		parentalUnlock = mDataManager.parentalUnlock;
		deviceId = mDataManager.deviceId;
		mscsData = mDataManager.mscsData;
		appListPromise = mDataManager.appListPromise;
		mAppRoot = mDataManager.mAppRoot;
		mAppStripeRoot = mDataManager.mAppStripeRoot;
		mAppVodRoot = mDataManager.mAppVodRoot;
	}

	/**
	 * Each constant carries the lowercase string that getByValue matches against.
	 */
	public enum UsernameType {
		ACCOUNT_ID("accountid"),
		CUSTOMER_ID("customerid"),
		CVA("cva"),
		RS_ID("rsid"),
		UNDEFINED("undefined"),
		ETI_TVID("etitvid"),
		SSO("sso"),
		COGNITO("cognito");

		public final String value;

		UsernameType(String value) {
			this.value = value;
		}

		public static UsernameType getByValue(String value) {
			for (UsernameType type : UsernameType.values()) {
				// Matching ignores case, so "CVA" maps to CVA. A null value matches nothing and
				// reaches the exception, whose message then reads "null is not a valid login
				// type".
				if (type.value.equalsIgnoreCase(value))
					return type;
			}
			throw new IllegalArgumentException(value + " is not a valid login type");
		}

		public static UsernameType[] getByValues(String... values) {
			// Output order follows the input order; the first invalid value throws, and no partial
			// array is returned.
			UsernameType[] types = new UsernameType[values.length];
			for (int i = 0; i < values.length; i++) {
				types[i]=UsernameType.getByValue(values[i]);
			}
			return types;
		}
	}


}
