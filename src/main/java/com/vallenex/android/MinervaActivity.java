/*
 * Base activity that pulls the session's data managers into fields when it is created, then turns
 * a playback request held in an MseBundle into a chain of promises. The chain resolves a Playable,
 * checks parental permission (asking the user to unlock when the request comes from this screen),
 * checks channel and device denial, confirms a playable resource for the player type, and asks the
 * PRM manager for the resource. On arrival, the activity either launches an external app, calls
 * the abstract play, or handles a parental recheck. Failures are mapped onto the abstract playback
 * callbacks. Only one request is tracked at a time, in lockedPlayback, and starting a new one
 * cancels the previous. Subclasses supply all screen-specific behaviour through the abstract
 * methods.
 */
package com.vallenex.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.analytics.SimpleAnalyticsEventListener;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.configurables.ConfigurationManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.VodCategoriesManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.throwables.EmergencyReleaseException;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.async.Promise;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public abstract class MinervaActivity extends AppCompatActivity
        implements DataUpdateListener, SessionExpireListener {

    /**
     * Log tag used by every ItvLog call in this class.
     */
    private static final String TAG = MinervaActivity.class.getSimpleName();

    /**
     * These three helpers pass the singleton interface class straight to ItvFusionApp and return
     * whatever it reports, so subclasses can reach app-wide singletons without naming
     * ItvFusionApp.
     */
    public static <T extends Singleton> boolean release(Class<T> interfaceCls) {
        return ItvFusionApp.release(interfaceCls);
    }

    protected static <T extends Singleton> boolean isInstantiated(Class<T> interfaceCls) {
        return ItvFusionApp.isInstantiated(interfaceCls);
    }

    protected <T extends Singleton> T getInstance(Class<T> interfaceCls) throws InstantiationException {
        return ItvFusionApp.getInstance(interfaceCls);
    }

    /**
     * The session, edge manager and the managers below are null until onCreate calls
     * resolveDataManagers, so they must not be read earlier in the lifecycle.
     */
    protected ItvSession itvSession;
    protected ItvEdgeManager edgeManager;

    protected SessionDataManager sessionDataManager;
    protected ParentalControlManager parentalControlManager;
    protected SearchDataManager searchDataManager;
    protected AnalyticsDataManager analyticsDataManager;
    protected UsersDataManager usersDataManager;
    protected PRMManager prmManager;
    protected EpgDataManager epgDataManager;
    protected VodCategoriesManager vodCategoriesManager;
    protected VodStorefrontManager vodStorefrontManager;
    protected MXRecommendationManager mxRecommendationManager;
    protected RecordingsDataManager_v3 recordingsDataManager;
    protected ConfigurationManager configurationManager;

    /**
     * Starts as a SimpleAnalyticsEventListener, so getAnalyticsListener returns that default until
     * a subclass replaces it.
     */
    private AnalyticsEventListener analyticsListener = new SimpleAnalyticsEventListener();
    /**
     * Set from outside through setResumingFromInAppActivity, and read back by subclasses.
     */
    private boolean resumingFromInApp;
    /**
     * Compared by identity with bundle.commandSource to tell requests made on this screen from
     * those sent by a companion device.
     */
    protected ItvScreenDevice THIS_SCREEN;

    /**
     * Player type used for resource lookup and PRM requests unless cast-only playback overrides it
     * to GooglePlayer.
     */
    private PlayerType mPlayerType;

    protected ManagerHolder managers;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Managers are resolved before anything else here, so a subclass that calls super.onCreate
        // first can use the manager fields right away.
        resolveDataManagers();

        // valueOf needs the player_type string resource to match a PlayerType constant name
        // exactly; any other text throws IllegalArgumentException and aborts onCreate.
        mPlayerType = PlayerType.valueOf(getString(R.string.player_type));
    }

    /**
     * Copies each manager reference out of the current ItvSession instance. The fields keep the
     * references read at that moment, and calling this again refreshes them.
     */
    protected void resolveDataManagers() {
        itvSession = ItvSession.getInstance();
        edgeManager = itvSession.getEdgeManager();

        sessionDataManager = itvSession.getSessionData();
        parentalControlManager = itvSession.getParental();
        searchDataManager = itvSession.getSearchManager();
        analyticsDataManager = itvSession.getAnalytics();
        usersDataManager = itvSession.getUsers();
        prmManager = itvSession.getPRM();
        epgDataManager = itvSession.getEpg();
        vodCategoriesManager = itvSession.getVodCategoriesManager();
        vodStorefrontManager = itvSession.getVodStorefrontManager();
        recordingsDataManager = itvSession.getRecordings_v3();
        mxRecommendationManager = itvSession.getMxRecommendations();

        configurationManager = itvSession.getConfigurationsManager();
    }

    /**
     * @throws com.vallenex.android.throwables.EmergencyReleaseException
     *          if the session data is missing
     */
    protected void validate() throws EmergencyReleaseException {
        // Checks the live ItvSession rather than the cached sessionDataManager field, so it sees
        // the session state at the time of the call.
        if (ItvSession.getInstance().getSessionData() == null) {
            throw new EmergencyReleaseException();
        }
    }

    public final void setResumingFromInAppActivity(boolean resumingFromInApp) {
        this.resumingFromInApp = resumingFromInApp;
    }

    /**
     * @return True if the activity is resumed from an in-app activity.
     */
    protected final boolean isResumingFromInAppActivity() {
        return resumingFromInApp;
    }

    public final AnalyticsEventListener getAnalyticsListener(){
        return analyticsListener;
    }

    protected final void setAnalyticsEventListener(AnalyticsEventListener listener){
        analyticsListener = listener;
    }

    /**
     * Both branches mark the transcoder unavailable. A non-null list also passes epgDataManager to
     * onDataManagerUpdate with null arguments, and the null check skips that when the managers are
     * not resolved yet. onResume calls this with null to reset the flag.
     */
    public final void onMultiscreenUpdate(ItvScreenDevice[] devices) {
        if (devices != null) {
            ItvLog.d(TAG, "MSE devices list updated");
            ItvCommonObject.setTranscoderAvailable(false);

            if (epgDataManager != null) {
                onDataManagerUpdate(epgDataManager, null, null);
            }

        } else {
            ItvCommonObject.setTranscoderAvailable(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* Clear possibly stale information about available transcoders. */
        onMultiscreenUpdate(null);
    }

    /**
     * Sends the numeric status and the command id back to the device that issued the command.
     * Device-not-found and instantiation failures are only logged at debug level, so the caller
     * gets no signal. mse and status must be non-null because both are dereferenced.
     */
    protected void sendStatusUpdate(MseBundle mse, PlayStatus status) {
        try { StbManager.getInstance().sendStatusUpdate(mse.commandSource, status.getValue(), mse.commandId); }
        catch (StbManager.DeviceNotFoundException dnfe) { ItvLog.d(TAG, dnfe.getDevice() + " not found"); }
        catch (InstantiationException ie) { ItvLog.d(TAG, ie.toString()); }
    }

    /**
     * What the screen currently shows. The parental-recheck path reads it and passes it to
     * onScheduleSwitch.
     */
    private CommonInfo displayedDetails;

    /**
     * Raised when no Playable can be obtained for the request. onError maps it to
     * playbackNonExistent.
     */
    public static class MissingPlayback extends Exception {
        public MissingPlayback(String msg) { super(msg); }
    }

    /**
     * Resolves the Playable and its parental unit inside a promise from ItvSession.makePromise.
     * The activity is held through a WeakReference so a pending request does not keep it alive. If
     * the activity has been collected when the callable runs, the promise fails with a
     * RuntimeException.
     */
    private Promise<PlaybackTaskParams> promisePlaybackObject(final MseBundle bundle, final boolean mPlayOnCastOnly) {
        final WeakReference<MinervaActivity> mActivity = new WeakReference<>(this);
        return ItvSession.getInstance().makePromise("promisePlaybackObject " + bundle.playback,
            new Callable<Promise<PlaybackTaskParams>>() {
                @Override
                public Promise<PlaybackTaskParams> call() throws Exception {
                    final MinervaActivity activity = mActivity.get();
                    if (activity == null) throw new RuntimeException("Activity died!");
                    final EpgDataManager epg = activity.epgDataManager;
                    final ParentalControlManager parentalManager = activity.parentalControlManager;
                    final RecordingsDataManager_v3 recording = activity.recordingsDataManager;

                    final CommonInfo parentalCheckCandidate = bundle.playback;

                    ParentallyRestrictedUnit parental = null;
                    Playable playback = null;
                    // bundle.playback is used directly only when forceGet is off, it is a
                    // Playable, and it is not an ItvPlayableObject. Every other case fetches a
                    // fresh object below.
                    if (!bundle.forceGet && parentalCheckCandidate instanceof Playable && ! (parentalCheckCandidate instanceof ItvPlayableObject))
                        playback = (Playable) parentalCheckCandidate;

                    if (playback == null) {
                        // Recordings are looked up through the recordings manager. A result that
                        // is not a Playable becomes null and ends in MissingPlayback.
                        if (parentalCheckCandidate.getExternalSourceType() == ExternalSourceType.LOCAL_RECORDING
                                || parentalCheckCandidate.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING) {
                            CommonInfo video = recording.get(parentalCheckCandidate);
                            playback = video instanceof Playable ? (Playable)video : null;

                        } else if (parentalCheckCandidate.getExternalSourceType() == ExternalSourceType.TRANSCODED_CONTENT) {
                            // The candidate is cast to Playable, so transcoded content must arrive
                            // as one. A new object is built for the channel with encryption off
                            // and the default resource's URL, or an empty URL when there is none.
                            // parental is set to the channel's current program, which also skips
                            // the position step below.
                            final Playable pp = (Playable) parentalCheckCandidate;
                            TvChannel channel = epg.getChannelByUri(pp.getUri());

                            ItvPlayableObject playable = new ItvPlayableObject(channel);
                            playable.setEncryption(false);
                            playable.setEncryptionType("None");
                            playable.setPlaybackUrl(pp.getDefaultPlayableResource() != null ? pp.getDefaultPlayableResource().getPlaybackUrl() : "");
                            playable.setExternalSourceType(ExternalSourceType.TRANSCODED_CONTENT);
                            playback = playable;
                            parental = epg.getCurrentProgram(channel);

                        } else {
                            // Any other source is fetched by URI through AbsDataManager with the
                            // edge manager, and the result is cast to Playable.
                            ItvLog.d(TAG, "Getting object at " + parentalCheckCandidate.getUri());
                            playback = (Playable) AbsDataManager.get(parentalCheckCandidate.getUri(), activity.edgeManager);
                        }
                    }
                    // A null result from the recording lookup or from the URI fetch ends the chain
                    // here.
                    if (playback == null) throw new MissingPlayback("Can't get playback for: " + parentalCheckCandidate);

                    // Runs only when no parental unit was set above, that is, outside the
                    // transcoded branch. A position of 0 or more overrides the playable's own
                    // position, while a negative one such as -1 keeps it. For a channel, the
                    // parental unit is the channel's current program.
                    if (parental == null) {
                        if (bundle.position >= 0) {
                            ItvLog.d(TAG, "setting playable position to " + bundle.position);
                            playback.setPosition(bundle.position);
                        }

                        if (playback instanceof TvChannel) parental = epg.getCurrentProgram((TvChannel)playback);
                    }
                    // Without a program or other unit, the playable itself is what parental
                    // control judges.
                    if (parental == null) parental = playback;

                    // The promise starts as a parental error. It becomes a success when permission
                    // is allowed. It becomes the unlock prompt only for a first request from this
                    // screen. Companion requests and parental rechecks keep the error.
                    Promise<Void> promise = Promise.forError(new ParentallyRestrictedException((CommonInfo) parental, "Parental is locked"));
                    if (activity.parentalControlManager.getPermissions(parental).isAllowed()) {
                        promise = Promise.forValue(null);

                    } else if (!bundle.isParentalRecheck()) { // not a parental recheck
                         if (bundle.commandSource == activity.THIS_SCREEN) { // this is called by a originating screen, not from companion
                             promise = promiseUnlockParental((CommonInfo) parental);
                        }
                    }

                    final Playable finalPlayback = playback;
                    final ParentallyRestrictedUnit finalParental = parental;
                    // The mapping to PlaybackTaskParams runs on the session bus's network
                    // executor. The default pair gives a timeout of -1 and no parental lock when
                    // playback is not a cast-only channel.
                    return promise.then(ItvSession.getInstance().getBus().network
                            , new Functions.F1<PlaybackTaskParams, Void>() {
                        @Override public PlaybackTaskParams apply(Void arg) {
                            Pair<Long, Boolean> pair = new Pair<>(-1L, false);
                            // For cast-only channels, the hour count from resources is converted
                            // to milliseconds, so 2 becomes 7,200,000. When the EPG manager exists
                            // and parental control is locked, the EPG computes the
                            // restricted-until pair. Otherwise the timeout is now plus that span,
                            // with the lock flag false. EPG exceptions are rethrown wrapped in
                            // RuntimeExecutionException so they fail the promise.
                            if (finalPlayback instanceof TvChannel && mPlayOnCastOnly) {
                                long timeout = TimeUnit.HOURS.toMillis(activity.getResources().getInteger(R.integer.cast_session_timeout_when_restricted_hours));
                                if (activity.epgDataManager != null && parentalManager.isLocked())
                                    try {
                                        pair = activity.epgDataManager.getParentalRestrictedUntil(timeout, (TvChannel) finalPlayback);
                                    } catch (Exception e) {
                                        throw new Promise.RuntimeExecutionException(e);
                                    }
                                else
                                    pair = new Pair<>(new Date().getTime() + timeout, false);
                            }
                            // The resource is left null at this stage; the PRM step further down
                            // fills it in.
                            return new PlaybackTaskParams(pair.second, pair.first, finalPlayback, null, finalParental);
                        }
                    });
                }
        });
    }

    /**
     * Chains object resolution, a second parental check, and the resource request. Each also step
     * receives the previous params and returns a new promise. Cast-only requests force
     * GooglePlayer for resource selection and PRM.
     */
    protected Promise<PlaybackTaskParams> promisePlayback(final MseBundle bundle, final boolean mPlayOnCastOnly) {
        final WeakReference<MinervaActivity> mActivity = new WeakReference<>(this);
        final PlayerType mPlayerType = mPlayOnCastOnly ? PlayerType.GooglePlayer
                                : MinervaActivity.this.mPlayerType;

        // This step repeats the allow, unlock or error decision against the resolved
        // params.parental, and passes the params on unchanged on success.
        Promise<PlaybackTaskParams> result = promisePlaybackObject(bundle, mPlayOnCastOnly)
            .also(new Functions.F1<Promise<PlaybackTaskParams>, PlaybackTaskParams>() {
                @Override public Promise<PlaybackTaskParams> apply(final PlaybackTaskParams params) {
                    MinervaActivity activity = mActivity.get();
                    if (activity == null) return Promise.forError(new RuntimeException("Activity died!"));

                    Promise<Void> promise = Promise.forError(new ParentallyRestrictedException((CommonInfo) params.parental, "Parental is locked"));
                    if (activity.parentalControlManager.getPermissions(params.parental).isAllowed()) {
                        promise = Promise.forValue(null);

                    } else if (!bundle.isParentalRecheck()) { // not a parental recheck
                         if (bundle.commandSource == activity.THIS_SCREEN) { // this is called by a originating screen, not from companion
                             promise = promiseUnlockParental((CommonInfo) params.parental);
                        }
                    }
                    return promise.then(new Functions.F1<PlaybackTaskParams, Void>() {
                        @Override public PlaybackTaskParams apply(Void arg) { return params; }
                    });
                }
            })
            .also(new Functions.F1<Promise<PlaybackTaskParams>, PlaybackTaskParams>() {
                @Override public Promise<PlaybackTaskParams> apply(final PlaybackTaskParams params) {
                    MinervaActivity activity = mActivity.get();
                    if (activity == null) return Promise.forError(new RuntimeException("Activity died!"));

                    final Playable playback = params.playback;
                    // A channel must still exist in the EPG by its id, or playback is denied. The
                    // check is skipped when epgDataManager is null.
                    if (playback.getType() == ItvObjectType.TV_CHANNEL) {
                        if (epgDataManager != null && epgDataManager.getChannelWithId(((TvChannel)playback).getChannelId()) == null)
                            return Promise.forError(new PlayableUnit.PlaybackDeniedException());
                    }
                    // Denial for the current device's platform is checked next; see
                    // isPlaybackDenied.
                    if (activity.isPlaybackDenied(playback))
                        return Promise.forError(new PlayableUnit.PlaybackDeniedException());

                    // No resource matching the player type fails with code 1004. onError's default
                    // branch passes that code to playbackTechnicallyUnavailable.
                    if (PlayableImpl.getDefaultPlayableResource(playback.getMultiplePlayableResources(), mPlayerType) == null) {
                        ItvLog.d(TAG, "content is not playable");
                        return Promise.forError(new PRMManager.ResourceException(null, 1004));
                    }

                    Promise<PlayableResource> promise = activity.prmManager.requestPlayback(playback, mPlayerType);
                    promise.setTag("requestPlayback");
                    ItvLog.d(TAG, "PRM promise is: " + promise);

                    Promise<PlaybackTaskParams> withResource = promise.then(new Functions.F1<PlaybackTaskParams, PlayableResource>() {
                        // The start position is adjusted on the existing playable in place, and
                        // then a new params object is built that carries the granted resource.
                        @Override public PlaybackTaskParams apply(PlayableResource resource) {
                            // Adjust the start position for pad-in/pad-out
                            params.playback.setPosition(PadinPadoutHelper.getPlaybackStartPosition(params.playback, resource, params.playback.getPosition()));

                            return new PlaybackTaskParams(params.isParentalLock, params.castParentalSessionTimeoutMillis, params.playback, resource, params.parental);
                        }
                    });
                    withResource.setTag("plast");
                    return withResource;
                }
        });
        result.setTag("promisePlayback");
        return result;
    }

    /**
     * Returns false when getThisDevice gives null. Otherwise it asks the playable whether the
     * platform mapped from the device's screen type is denied.
     */
    protected boolean isPlaybackDenied(Playable playback) {
        ItvScreenDevice screen = getThisDevice();
        return screen != null
                && playback.isPlaybackDenied(PlayableUnit.DeniedPlatform.getByScreenType(screen.getType()));
    }

    /**
     * Immutable carrier passed between the promise steps and to the arrival handler. resource is
     * null until the PRM step, castParentalSessionTimeoutMillis is -1 unless a cast-only channel
     * set it, and isParentalLock is later handed to play as its retry flag.
     */
    public static class PlaybackTaskParams {
        private final boolean isParentalLock;
        private final long castParentalSessionTimeoutMillis;
        private final Playable playback;
        private final PlayableResource resource;
        private final ParentallyRestrictedUnit parental;

        public PlaybackTaskParams(boolean isParentalLock, long castParentalSessionTimeout, Playable playback, PlayableResource resource, ParentallyRestrictedUnit parental) {
            this.isParentalLock = isParentalLock;
            this.castParentalSessionTimeoutMillis = castParentalSessionTimeout;
            this.playback = playback;
            this.resource = resource;
            this.parental = parental;
        }

        public ParentallyRestrictedUnit getParental() { return parental; }
        public Playable getPlayback() { return playback; }
        public boolean isParentalLock() { return isParentalLock; }
        public long getCastParentalSessionTimeoutMillis() { return castParentalSessionTimeoutMillis; }
        public PlayableResource getResource() { return resource; }
    }

    /**
     * The one playback request this activity tracks. startPromisePlayback sets it, arrival and
     * error clear it, and cancelPromisePlayback cancels it.
     */
    private Promise<PlaybackTaskParams> lockedPlayback;

    /**
     * Receives the resource's playback URL as a deep link when an asset is served by an external
     * app.
     */
    protected abstract void launchApplication(String uri);
    /** Ask user to unlock parental control. And if unlocked completes this promise. */
    protected abstract Promise<Void> promiseUnlockParental(final CommonInfo parental);
    /**
     * Called on arrival for a first request that is not an app launch, with the resource granted
     * by PRM.
     */
    protected abstract void play(MseBundle bundle, Playable playback, PlayableResource resource, CommonInfo parental,
                        long castParentalSessionTimeoutMillis, boolean retry);
    protected abstract void stopRestrictedPlayback();
    protected abstract void setPlaybackDetails(CommonInfo details);
    protected abstract void requestTranscoding(Playable playback);
    protected abstract void onScheduleSwitch(final PlayableCopy playable, final CommonInfo displayedDetails, final CommonInfo parental);
    /**
     * Receives a delay in milliseconds, computed by subtracting the current time from an absolute
     * time. It is negative if that time has already passed.
     */
    protected abstract void scheduleParentalRecheck(long timeout, Playable playback);
    protected abstract void playbackTechnicallyUnavailable(MseBundle mse, int code);
    protected abstract void playbackNotPurchased(MseBundle mse);
    protected abstract void playbackNoEncryptionInfo();
    protected abstract void playbackRestricted(MseBundle mse, PlayStatus status);
    protected abstract void playbackNonExistent(MseBundle mse);
    protected abstract ItvScreenDevice getThisDevice();

    public abstract ItvScreenDevice getCompanionDevice();
    public abstract CompanionScreenType getCompanionScreenType();
    public abstract boolean showUnlockDialog(Runnable toExecuteAfter);

    /**
     * Cancels any earlier request before starting, so at most one subscription to a playback
     * promise is active. The subscription uses a Promise.UICallback bound to this activity, and
     * the tracked promise is returned to the caller.
     */
    protected Promise<PlaybackTaskParams> startPromisePlayback(final MseBundle bundle, final boolean mPlayOnCastOnly) {
        cancelPromisePlayback();

        lockedPlayback = promisePlayback(bundle, mPlayOnCastOnly);
        lockedPlayback.subscribe(new Promise.UICallback<PlaybackTaskParams>(MinervaActivity.this) {
            @Override protected void onArrival(PlaybackTaskParams params) {
                lockedPlayback = null;
                Playable playback = params.getPlayback();
                ParentallyRestrictedUnit parental = params.getParental();
                long castParentalSessionTimeoutMillis = params.getCastParentalSessionTimeoutMillis();
                PlayableResource resource = params.getResource();
                boolean retry = params.isParentalLock();
                // Permissions are read again here to get the expiry time that drives the next
                // recheck.
                final ParentalControlManager.Response response = parentalControlManager
                        .getPermissions(parental);
                // An asset whose resource has no URL, is not APP protocol and has no third-party
                // app match is treated as not purchased. The cast assumes ASSET objects are
                // ItvVodAssetObject instances.
                if (playback.getType() == ItvObjectType.ASSET && resource != null && !resource.hasPlaybackUrl()
                        && resource.getPlayableProtocol() != PlayableResource.Protocol.APP
                        && !((ItvVodAssetObject)playback).hasThirdPartyAppMatch()) {
                    ItvLog.i(TAG, "can't start playback - no url. Not purchased.");
                    playbackNotPurchased(bundle);
                    return;
                }

                // initial request, not a parental recheck
                if (!bundle.isParentalRecheck()) {
                    // Because of the order of the conditions, the ItvVodAssetObject cast runs only
                    // after the ASSET type check. An app-served asset with a URL is handed to
                    // launchApplication instead of the player.
                    if (resource != null &&
                        playback.getType() == ItvObjectType.ASSET &&
                        (resource.getPlayableProtocol() == PlayableResource.Protocol.APP ||
                            ((ItvVodAssetObject)playback).hasThirdPartyAppMatch()) &&
                        resource.hasPlaybackUrl()) {
                        String deepLink = resource.getPlaybackUrl();
                        MinervaActivity.this.launchApplication(deepLink);
                    }
                    else {
                        play(playback, resource, (CommonInfo) parental, response, castParentalSessionTimeoutMillis, retry);
                    }
                } else {
                    // A recheck that passed does not restart playback. It reports the switch with
                    // the currently displayed details and schedules the next recheck.
                    CommonInfo detailsPlayed = getDisplayedDetails();
                    onScheduleSwitch(new ItvPlayableObject(playback), detailsPlayed, (CommonInfo) parental);
                    scheduleParentalRecheck(playback, parental, response);
                }
            }

            // Starts playback through the activity's play, then arms the next parental recheck.
            private void play(Playable playback, PlayableResource resource, CommonInfo parental
                    , ParentalControlManager.Response response, long castParentalSessionTimeoutMillis, boolean retry) {
                MinervaActivity.this.play(bundle, playback, resource, parental, castParentalSessionTimeoutMillis, retry);
                scheduleParentalRecheck(playback, parental, response);
            }

            // TV_SCHEDULE items get no recheck, but playback details are still set to the parental
            // unit in every case. For example, an expiry 60,000 ms from now gives a delay of
            // 60,000. For a channel with no expiry, a next program start of 0 or less schedules
            // nothing.
            private void scheduleParentalRecheck(final Playable playback, ParentallyRestrictedUnit parental, final ParentalControlManager.Response response) {
                final MinervaActivity activity = MinervaActivity.this;
                if (playback.getType() != ItvObjectType.TV_SCHEDULE) {
                    // An expiry of 0 or more is an absolute time; the delay is the time left until
                    // it. A negative value means the expiry is unknown.
                    if (response.getExpireTime() >= 0) {
                        activity.scheduleParentalRecheck(response.getExpireTime() - System.currentTimeMillis(), playback);

                    // no expiry known: recheck at the start of the next program
                    } else if (playback.getType() == ItvObjectType.TV_CHANNEL) {
                        TvChannel channel = activity.epgDataManager.getChannelByUri(playback.getUri());
                        long nextChangeAt = activity.epgDataManager.getNextProgramStartTime(channel);
                        if (nextChangeAt > 0) {
                            ItvLog.i(TAG, "Scheduling parental control for next begin time " + nextChangeAt);
                            activity.scheduleParentalRecheck(nextChangeAt - System.currentTimeMillis(), playback);
                        }
                    }
                }
                activity.setPlaybackDetails((CommonInfo) parental);
            }

            // skipErrorProcessing suppresses only the mapping to UI callbacks;
            // bundle.playbackCallbacks still receive the error.
            @Override protected void onError(Exception error) {
                lockedPlayback = null;
                if (!bundle.skipErrorProcessing) {
                    ItvLog.d(TAG, "Failed playback request!", error);
                    if (error instanceof PlayableUnit.PlaybackDeniedException) {
                        playbackRestricted(bundle, PlayStatus.DEVICE_TYPE_DENIED);

                    } else if (error instanceof MissingPlayback) {
                        playbackNonExistent(bundle);

                    } else if (error instanceof ParentallyRestrictedException) {
                        // On a first request, only companion-issued ones report the PARENTAL
                        // status, and a request from this screen calls no handler here. On a
                        // recheck, the running playback is stopped and the parental details are
                        // shown.
                        if (!bundle.isParentalRecheck()) {
                            if (bundle.commandSource != THIS_SCREEN) {
                                playbackRestricted(bundle, PlayStatus.PARENTAL);
                            }
                        } else {
                            ItvLog.d(TAG, "Stopping player due to parental control");

                            stopRestrictedPlayback();
                            setPlaybackDetails(((ParentallyRestrictedException) error).getParental());
                        }
                    } else if (error instanceof PRMManager.ResourceException) {
                        // Code 1002 means missing encryption info and 1003 means PRM blocked. Any
                        // other code, including the 1004 raised for a missing resource, goes to
                        // playbackTechnicallyUnavailable with that code.
                        switch (((PRMManager.ResourceException)error).getErrorCode()) {
                            case 1002:
                                playbackNoEncryptionInfo();
                                break;

                            case 1003:
                                playbackRestricted(bundle, PlayStatus.PRM_BLOCKED);
                                break;

                            default:
                                int errorCode = ((PRMManager.ResourceException)error).getErrorCode();
                                playbackTechnicallyUnavailable(bundle, errorCode);
                                break;
                        }

                    } else {
                        // Errors of any other type are reported with code 0.
                        playbackTechnicallyUnavailable(bundle, 0);
                    }
                }
                // Runs whether or not error processing was skipped, so external callbacks see
                // every failure.
                if (bundle.playbackCallbacks != null) {
                    bundle.playbackCallbacks.onError(error);
                }
            }
        });

        return lockedPlayback;
    }

    /**
     * Unsubscribes this activity before cancelling, so the cancelled promise does not reach
     * onError. The field stays set, and startPromisePlayback replaces it straight after calling
     * this.
     */
    protected void cancelPromisePlayback() {
        if (lockedPlayback != null) {
            lockedPlayback.unsubscribe(this);
            lockedPlayback.cancel();
            ItvLog.d(TAG, "Cancel playback request");
        }
    }

    /**
     * Returns the details last stored with setDisplayedDetails, or null if none were set.
     */
    protected CommonInfo getDisplayedDetails() {
        return displayedDetails;
    }

    public void setDisplayedDetails(CommonInfo commonInfo) {
        displayedDetails = commonInfo;
    }
}
