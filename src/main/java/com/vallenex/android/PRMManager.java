/*
 * Turns a playable item into a checked playback resource by talking to a remote policy and
 * resource manager. A device registration is built once and held in prmRegisterPromise, keyed by
 * connection type, endpoint URL, session id and player type. Each content request then uses that
 * registration to fetch a content source, or an error source if the cached one failed, optionally
 * rewrites it through a PCA request, validates it and fills in license data. Results are kept in
 * an LRU cache with a server-given expiry. Expired sessions and invalid tokens go through
 * isRetryNeeded, which clears cached registration or token promises and allows one further
 * attempt. Concurrency checks run one at a time on a single-worker pipeline and report server
 * outages to an access-error endpoint, whose reply can replace the concurrency URL.
 */
package com.vallenex.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.LruCache;

import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.SessionResult;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.constants.PrmConnectionType;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Communicator.HttpResponse;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.models.CustomerTokens;
import com.vallenex.android.models.PCAResponse;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.PipelinePromise;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared across calls: playerType is overwritten by every requestPlayback and then read
 * by registerPrm, getPrmRegisterPromise and getPrmContentSourcePromise, so overlapping requests
 * for different player types see whichever value was stored last.
 */
public class PRMManager {

    private static final String TAG = PRMManager.class.getSimpleName();
    private static final String DRM_TYPE_WIDEVINE = "Widevine";

    /**
     * getBody, drmErrorHandler and makePostOnOutageCallAccessError treat this status as an expired
     * registration or token.
     */
    public static final int SESSION_EXPIRED = 403;
    /**
     * Codes 404 to 482 arrive either as an HTTP status or as the "errorCode" field of a content
     * source JSON object, which the PRMContentSource constructor reads.
     */
    public static final int PRM_ERROR_NO_MATCHING_RESOURCE_ID = 404;
    public static final int PRM_ERROR_INCOMPATIBLE_DEVICE_TYPE = 461;
    public static final int PRM_ERROR_GEO_BLOCKING = 462;
    public static final int PRM_ERROR_MISSING_SERVICE_ASSIGNMENT = 463;
    public static final int PRM_ERROR_CONTENT_NOT_AVAILABLE_ON_NETWORK_TYPE = 464;
    public static final int PRM_ERROR_CONCURRENCY_SERVICE_LIMIT_EXCEEDED = 465;
    public static final int PRM_ERROR_CONCURRENCY_CONTENT_LIMIT_EXCEEDED = 466;
    public static final int PRM_ERROR_CONCURRENCY_CONTENT_GROUP_LIMIT_EXCEEDED = 467;
    public static final int PRM_ERROR_INVALID_CUSTOMER_TOKENS = 480;
    public static final int PRM_ERROR_INVALID_PURCHASE_TOKEN = 481;
    public static final int PRM_ERROR_NOT_AUTHORIZED = 482;

    /**
     * Client-side codes are kept above 1000 so they cannot clash with HTTP statuses;
     * getPrmContentSourcePromise assigns them through markForError when its own checks fail.
     */
    public static final int PRM_ERROR_WRONG_STREAM_PROTOCOL = 1001;
    public static final int PRM_ERROR_WRONG_DRM_CONFIGURATION = 1002;
    public static final int PRM_ERROR_PLAYBACK_BLOCKED = 1003;
    public static final int PRM_ERROR_BEFORE_PRM_WRONG_STREAM_PROTOCOL = 1004;

    /**
     * SOURCE retention means the annotation is dropped at compile time; it only marks int
     * parameters and fields that hold one of the codes above.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface PRMSourceError {}

    /**
     * Used as a lower bound: getContentSource reports any status of 500 or more to the
     * access-error endpoint, while makePostOnOutageCallAccessError throws only for exactly 500.
     */
    protected static final int INTERNAL_SERVER_ERROR = 500;
    /**
     * Only logged by drmErrorHandler; a response with this status does not throw there.
     */
    protected static final int WRONG_SERVER_ERROR = 307;

    /**
     * Capacity counts entries, because the LruCache is built without a sizeOf override and so each
     * entry counts as one.
     */
    protected static final int MAX_PRM_RESPONSE_CACHE_ENTRIE = 1000;
    /**
     * A failed source whose code is listed here is still served from the cache until it expires,
     * so requestPlayback repeats the earlier failure without a network call. Example: a 462 result
     * stays cached, while a 465 result is sent to the error endpoint again on the next request.
     */
    protected static final List<Integer> CACHEABLE_ERRORS = new ArrayList<>();
    static {
        CACHEABLE_ERRORS.add(PRM_ERROR_INCOMPATIBLE_DEVICE_TYPE);
        CACHEABLE_ERRORS.add(PRM_ERROR_GEO_BLOCKING);
        CACHEABLE_ERRORS.add(PRM_ERROR_MISSING_SERVICE_ASSIGNMENT);
        CACHEABLE_ERRORS.add(PRM_ERROR_CONTENT_NOT_AVAILABLE_ON_NETWORK_TYPE);
        CACHEABLE_ERRORS.add(PRM_ERROR_PLAYBACK_BLOCKED);
    }

    /**
     * Carries one of the PRM error codes together with the resource it applies to. requestPlayback
     * lets this type pass straight to the caller instead of falling back to the content's own
     * resource.
     */
    public static class ResourceException extends Exception {

        private final int errorCode;

        /**
         * Builds the message from the code before the field is set, because super() must run
         * first.
         */
        ResourceException(PRMContentSource resource, @PRMSourceError int errorCode) {
            super(getMessage(resource, errorCode));
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        /**
         * Known codes map to a fixed text and any other code gets empty text. For example, 462
         * produces " (resource: <resource text>)", and the numeric code shows only through
         * toString.
         */
        private static String getMessage(PRMContentSource resource, @PRMSourceError int errorCode) {
            String message;
            switch (errorCode) {
                case PRM_ERROR_WRONG_STREAM_PROTOCOL:
                    message = "Unplayable resource protocol! ";
                    break;
                case PRM_ERROR_WRONG_DRM_CONFIGURATION:
                    message = "Encrypted content with no DRM server info! ";
                    break;
                case PRM_ERROR_INVALID_CUSTOMER_TOKENS:
                    message = "A customer token header is expired or invalid";
                    break;
                case PRM_ERROR_CONCURRENCY_SERVICE_LIMIT_EXCEEDED:
                    message = "Concurrency limit imposed by user assigned Service exceeded";
                    break;
                case PRM_ERROR_CONCURRENCY_CONTENT_LIMIT_EXCEEDED:
                    message = "Concurrency limit imposed by content item exceeded";
                    break;
                case PRM_ERROR_CONCURRENCY_CONTENT_GROUP_LIMIT_EXCEEDED:
                    message = "Concurrency limit imposed by content group exceeded";
                    break;
                default:
                    message = "";
            }
            return String.format(Locale.ROOT, "%s (resource: %s)", message, resource);
        }

        @Override
        public String toString() {
            // Appends the numeric code, since getMessage gives no text for most codes.
            return String.format(Locale.ROOT, "%s (error code: %d)", super.toString(), errorCode);
        }
    }

    /**
     * Promise run on the given pipeline that posts the device registration and resolves to a
     * PrmRegistrationObject. The four stored key values let getPrmRegisterPromise decide whether
     * the cached instance can serve a new request.
     */
    private static class RegisterPromise extends PipelinePromise<PrmRegistrationObject> {

        private final PrmConnectionType connectionType;
        private final String endPoint;
        private final String sessionId;
        private final PlayerType playerType;

        /**
         * Marks a 400 reply. isRetryNeeded skips clearing failed results for this type, so the
         * failed registration stays cached in the promise.
         */
        private static class BadRequest extends EdgeCommException {
            BadRequest(String message) {
                super(400, message);
            }
        }

        RegisterPromise(final SessionDataManager sessionDataManager,
                        final ItvEdgeManager edgeManager,
                        final AbsUrlCommunicator http,
                        final Pipeline pipeline,
                        final PrmConnectionType connectionType,
                        final String endPoint,
                        final String sessionId,
                        final Map<String, String> headerParams,
                        final DeviceFollowData device,
                        final PlayerType playerType,
                        final String regionId
        ) {
            // The callable runs only when the pipeline executes the promise, so the device data,
            // token and header values are read at that moment, not when the promise is built.
            super(pipeline, new Callable<Promise<PrmRegistrationObject>>() {
                @Override
                public Promise<PrmRegistrationObject> call() throws Exception {
                    final JSONObject requestJson = new JSONObject();
                    requestJson.put("deviceBrand", device.getDeviceBrand());
                    requestJson.put("deviceModel", device.getDeviceModel());
                    // A casting player always reports "casting"; requestPCAIfNeeded applies the
                    // same rule to its deviceType field.
                    requestJson.put("deviceType", playerType == PlayerType.GooglePlayer ? "casting" : device.getDeviceFollowArgType());
                    requestJson.put("deviceOs", device.getDevicePlatform());
                    requestJson.put("networkType", connectionType.getType());
                    requestJson.put("playerType", playerType);
                    requestJson.put("appVersion", edgeManager.getDeviceData().getVersion());
                    requestJson.put("regionId", regionId);

                    // With header login, getPrmData supplies an empty policyManagerData object, so
                    // the session id is "" and the field is left out of the request.
                    if (!TextUtils.isEmpty(sessionId)) {
                        requestJson.put("sessionId", sessionId);
                    }

                    // The customer token is added to the header map passed in by registerPrm,
                    // which came from getPostAuthHeadersMap.
                    final String customToken = sessionDataManager.getCustomerTokens().getCustomerToken();
                    headerParams.put("mn-customer", customToken);

                    final HttpResponse res = http.post(ItvEdgeManager.getURL(endPoint, null),
                            headerParams, requestJson.toString());
                    // Read before the status check so it is captured from the same response that
                    // getBody consumes below.
                    final String xMnPrmSessionToken = res.getHeaderField("mn-prm-session");
                    // A 400 body is read on a best-effort basis; if reading fails, the BadRequest
                    // carries a null message.
                    if (res.code == 400) {
                        // Bad Request
                        String errorResponse = null;
                        // Read failures are swallowed so that the BadRequest, not an I/O error,
                        // reaches isRetryNeeded.
                        try {
                            errorResponse = res.read();
                        } catch (Throwable t) {
                            // ignored
                        }
                        throw new BadRequest(errorResponse);
                    }

                    // throwOnExpired is true here, so a 403 becomes
                    // EdgeCommException.TokenExpired. isRetryNeeded then clears the token data as
                    // well as the registration. Any other status except 200 throws
                    // EdgeCommException.
                    return Promise.forValue(new PrmRegistrationObject(
                            new JSONObject(getBody(res, true)),
                            sessionId, xMnPrmSessionToken));
                }
            });

            this.connectionType = connectionType;
            this.endPoint = endPoint;
            this.sessionId = sessionId;
            this.playerType = playerType;
        }

        /**
         * All four values must be equal. The session id is never null when it comes from
         * registerPrm, because optString there defaults to "".
         */
        boolean matches(PrmConnectionType connectionType, String endPoint, String sessionId, PlayerType playerType) {
            return this.connectionType.equals(connectionType) && this.endPoint.equals(endPoint)
                    && this.sessionId.equals(sessionId) && this.playerType.equals(playerType);
        }

    }

    /**
     * Signals that the registration or customer tokens are no longer valid. isRetryNeeded answers
     * it by forgetting the registration and asking for a retry.
     */
    public static class RegisterExpiredException extends EdgeCommException {
        @SuppressWarnings("WeakerAccess")
        RegisterExpiredException(String detailMessage) {
            super(SESSION_EXPIRED, detailMessage);
        }
    }

    /**
     * Parsed result of a concurrency check, built either from the concurrency endpoint reply or
     * from a DRM proxy error body in drmErrorHandler.
     */
    public static class ConcurrencyCheckResponse {

        public final int responseCode;
        /**
         * Decides whether a 5xx reply counts as a reason to stop playback in isNotifyForStop.
         */
        private final boolean stopPlaybackOnConcurrencyError;
        public final String playbackSessionId;
        public final String playbackSessionToken;
        public final List<IdTitle> devicesCurrentlyPlaying;

        /**
         * Retrieve the number of stream limit check.
         * If there is no stream, return 0.
         * If error is occurred at concurrency check, return negative value.
         */
        public final int streamLimit;

        /**
         * A missing "deviceIds" array gives an empty list. Each entry must contain "deviceId",
         * otherwise getString throws JSONException, while "deviceName" may be absent. A missing
         * "limit" gives 0.
         */
        ConcurrencyCheckResponse(final int response, final boolean stopPlaybackOnConcurrencyError,
                                 final PrmRegistrationObject registration,
                                 final JSONObject json) throws JSONException {
            this.responseCode = response;
            this.stopPlaybackOnConcurrencyError = stopPlaybackOnConcurrencyError;
            this.playbackSessionId = json.optString("playbackSessionId");
            this.playbackSessionToken = json.optString("playbackSessionToken");
            final JSONArray array = json.optJSONArray("deviceIds");
            if (array != null) {
                final List<IdTitle> currentlyPlaying = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject tag = array.getJSONObject(i);
                    IdTitle idTitle = new IdTitle(
                            tag.getString("deviceId"),
                            optString(tag, "deviceName")
                    );
                    currentlyPlaying.add(idTitle);
                }
                this.devicesCurrentlyPlaying = currentlyPlaying;
            } else {
                this.devicesCurrentlyPlaying = Collections.emptyList();
            }
            this.streamLimit = json.optInt("limit", 0);
            // Side effect on the shared registration: when the reply carries "prmHosts", its host
            // URLs replace the registration's hosts for every later call.
            if (json.has("prmHosts")) {
                registration.setHosts(new PrmRegistrationObject.Hosts(json));
            }
        }

        /**
         * isNull is true for both a missing key and an explicit JSON null, and either case yields
         * a null title.
         */
        private String optString(final JSONObject json, final String name) {
            if (json.isNull(name)) {
                return null;
            }
            return json.optString(name, null);
        }

        /**
         * 403 and the three concurrency-limit codes always ask for a stop, while a 5xx asks for
         * one only when the source requested it. Example: 503 with stopPlaybackOnConcurrencyError
         * false gives false; 465 gives true either way.
         */
        public boolean isNotifyForStop() {
            return responseCode == 403 ||
                    responseCode == PRM_ERROR_CONCURRENCY_SERVICE_LIMIT_EXCEEDED
                    || responseCode == PRM_ERROR_CONCURRENCY_CONTENT_LIMIT_EXCEEDED
                    || responseCode == PRM_ERROR_CONCURRENCY_CONTENT_GROUP_LIMIT_EXCEEDED
                    || (isServerOutage() && stopPlaybackOnConcurrencyError);
        }

        private boolean isServerOutage() {
            // Covers exactly the 500 to 599 range.
            return responseCode >= 500 && responseCode < 600;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "[responseCode : %d], [stopPlaybackOnConcurrencyError : %b], [streamLimit: %d], [devicesCurrentlyPlaying : %s]", responseCode, stopPlaybackOnConcurrencyError, streamLimit, devicesCurrentlyPlaying);
        }
    }

    /**
     * Playable resource built from one PRM JSON entry. Besides the playback data it carries the
     * cache expiry, the playback ids and tokens to echo back in later requests, the error state,
     * and the promise that cache hits return.
     */
    public static class PRMContentSource extends PlayableResourceImpl implements Parcelable {

        /**
         * Maps the generic PlayableResource fields to the key names used in PRM replies, so the
         * parent constructor can read protocol, encryption, URL, analytics id and padding from
         * them.
         */
        private static final ResponseDataMapper PRM_PLAYABLE_MAPPER = new BaseResponseDataMapper() {
            @Override
            public void initResponseMap(HashMap<String, String[]> map) {
                map.put("PlayableResource.resource_protocol", new String[]{"protocol"});
                map.put("PlayableResource.resource_encryption", new String[]{"encryption"});
                map.put("PlayableResource.resource_playback_url", new String[]{"contentUrl"});
                map.put("PlayableResource.resource_analytics_sub_object_id", new String[]{"playbackResourceId"});
                map.put("PlayableResource.resource_padin", new String[]{"padIn"});
                map.put("PlayableResource.resource_padout", new String[]{"padOut"});
            }
        };

        /**
         * Absolute wall-clock time in milliseconds after which requestPlayback refetches instead
         * of using the cached entry.
         */
        final long cacheExpireMillis;
        public final String playbackResourceId;
        public final String playbackResourceToken;
        final String cacheId;
        public final boolean stopPlaybackOnConcurrencyError;
        public final boolean isConcurrencyChecked;
        private final PrmRegistrationObject registration;
        /**
         * Set only by markForError. writeToParcel does not write it, so an unparcelled copy starts
         * with false while errorCode is kept.
         */
        private boolean hasError;
        @PRMSourceError
        int errorCode;
        /**
         * Set by getPrmContentSourcePromise to the request promise that produced this source.
         * requestPlayback returns it on cache hits. It is not parcelled.
         */
        Promise<PlayableResource> promise;

        /**
         * "cacheDuration" is required in seconds; getLong throws if it is missing. Example: 300
         * gives an expiry of now plus 300000 ms.
         */
        PRMContentSource(final PrmRegistrationObject registration, final ItvJSONParser<?> parser, final JSONObject res, final String cacheId) throws JSONException {
            super(PRM_PLAYABLE_MAPPER, parser, res);
            this.registration = registration;
            cacheExpireMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(res.getLong("cacheDuration"));
            // The field still holds its default 0 at this point, so a missing "errorCode" leaves
            // it at 0, which getPrmContentSourcePromise treats as no server error.
            errorCode = res.optInt("errorCode", errorCode);
            playbackResourceId = res.optString("playbackResourceId");
            playbackResourceToken = res.optString("playbackResourceToken");
            this.cacheId = cacheId;
            // The flag is inverted: a missing "skipConcurrencyOnError" defaults to true, which
            // makes stopPlaybackOnConcurrencyError false.
            stopPlaybackOnConcurrencyError = !res.optBoolean("skipConcurrencyOnError", true);
            isConcurrencyChecked = res.optBoolean("concurrency");
        }

        /**
         * Explicit-value constructor used by clone. errorCode stays 0, and hasError and promise
         * stay unset.
         */
        public PRMContentSource(
                PrmRegistrationObject registration,
                Boolean encrypted,
                Protocol protocol,
                String playbackUrl,
                String analyticsSubObjectId,
                String encryption,
                long cacheExpireMillis,
                String playbackResourceId,
                String playbackResourceToken,
                String cacheId,
                boolean stopPlaybackOnConcurrencyError,
                boolean isConcurrencyChecked,
                int padin,
                int padOut) {
            super(encrypted, protocol, playbackUrl, analyticsSubObjectId, encryption, padin, padOut);
            this.registration = registration;
            this.cacheExpireMillis = cacheExpireMillis;
            this.playbackResourceId = playbackResourceId;
            this.playbackResourceToken = playbackResourceToken;
            this.cacheId = cacheId;
            this.stopPlaybackOnConcurrencyError = stopPlaybackOnConcurrencyError;
            this.isConcurrencyChecked = isConcurrencyChecked;
        }

        /* Parcelable */

        PRMContentSource(final Parcel src) {
            // Fields must be read in exactly the order writeToParcel writes them, starting with
            // the parent's part.
            super(src);
            registration = src.readParcelable(PrmRegistrationObject.class.getClassLoader());
            cacheExpireMillis = src.readLong();
            playbackResourceId = src.readString();
            playbackResourceToken = src.readString();
            cacheId = src.readString();
            stopPlaybackOnConcurrencyError = src.readByte() != 0;
            isConcurrencyChecked = src.readByte() != 0;
            errorCode = src.readInt();
        }

        /**
         * Once marked, requestPlayback refetches this entry through the error endpoint on the next
         * request, unless the code is one of CACHEABLE_ERRORS.
         */
        public void markForError(@PRMSourceError int errorCode) {
            this.hasError = true;
            this.errorCode = errorCode;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(registration, flags);
            dest.writeLong(cacheExpireMillis);
            dest.writeString(playbackResourceId);
            dest.writeString(playbackResourceToken);
            dest.writeString(cacheId);
            dest.writeByte((byte) (stopPlaybackOnConcurrencyError ? 1 : 0));
            dest.writeByte((byte) (isConcurrencyChecked ? 1 : 0));
            dest.writeInt(errorCode);
        }

        /**
         * Takes protocol, encryption and the playback URL from the PCA response and everything
         * else from the original source. Error state and the stored promise are not carried over
         * to the copy.
         */
        public static PRMContentSource clone(PRMContentSource source, PCAResponse pcaResponse) {
            return new PRMContentSource(
                    source.registration,
                    source.getEncrypted(),
                    pcaResponse.getProtocol(),
                    updateProtocolForPlaybackUrl(pcaResponse.getProtocol(), pcaResponse.getContentUrl()),
                    source.getAnalyticsSubObjectId(),
                    pcaResponse.getEncryption(),
                    source.cacheExpireMillis,
                    source.playbackResourceId,
                    source.playbackResourceToken,
                    source.cacheId,
                    source.stopPlaybackOnConcurrencyError,
                    source.isConcurrencyChecked,
                    source.getPadin(),
                    source.getPadout());
        }

        /**
         * Returns null when there is no PRM manager or when createDRMProxyError finds the license
         * URL does not point at the DRM proxy. Otherwise it returns the promise of the proxy error
         * report.
         */
        public Promise<Void> getErrorReason(final Playable content) {
            ItvSession session = ItvSession.getInstance();
            PRMManager prmManager = session.getPRM();
            return prmManager != null ? prmManager.createDRMProxyError(this, content) : null;
        }

        boolean hasError() {
            return hasError;
        }

        /**
         * True when the stored code is one of CACHEABLE_ERRORS, which keeps a failed entry in use
         * until it expires.
         */
        boolean isErrorCached() {
            return CACHEABLE_ERRORS.contains(errorCode);
        }

        @Override
        public String toString() {
            return super.toString();
        }

        /**
         * Required by Parcelable so that a Parcel can recreate instances through the Parcel
         * constructor.
         */
        public static final Creator<PRMContentSource> CREATOR = new Creator<PRMContentSource>() {

            @Override
            public PRMContentSource createFromParcel(final Parcel source) {
                return new PRMContentSource(source);
            }

            @Override
            public PRMContentSource[] newArray(final int size) {
                return new PRMContentSource[size];
            }
        };

    }

    /**
     * Content source used when the recording endpoints are configured; it also reads "padIn",
     * "padOut" and "endTime" from the reply.
     */
    public static class PRMRecordingSource extends PRMContentSource implements Parcelable {

        private int padIn = 0, padOut = 0, endTime = 0;

        /* Parcelable */

        protected PRMRecordingSource(final Parcel src) {
            // The parent reads its fields first, so these three ints must follow in the same order
            // writeToParcel appends them.
            super(src);
            padIn = src.readInt();
            padOut = src.readInt();
            endTime = src.readInt();
        }

        public PRMRecordingSource(PrmRegistrationObject registration, ItvJSONParser<?> parser, JSONObject res, String cacheId) throws JSONException {
            super(registration, parser, res, cacheId);
            // optInt gives 0 for any of these keys that is missing or not numeric.
            padIn = res.optInt("padIn");
            padOut = res.optInt("padOut");
            endTime = res.optInt("endTime");
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // Appends after the parent's fields to match the read order of the Parcel constructor.
            super.writeToParcel(dest, flags);
            dest.writeInt(padIn);
            dest.writeInt(padOut);
            dest.writeInt(endTime);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Separate creator so that unparcelling produces a recording source with its padding
         * fields.
         */
        public static final Creator<PRMRecordingSource> CREATOR = new Creator<PRMRecordingSource>() {

            @Override
            public PRMRecordingSource createFromParcel(final Parcel source) {
                return new PRMRecordingSource(source);
            }

            @Override
            public PRMRecordingSource[] newArray(final int size) {
                return new PRMRecordingSource[size];
            }
        };

    }

    protected final SessionDataManager sessionDataManager;
    protected final ItvEdgeManager edgeManager;
    protected final ItvSession session;
    /**
     * Player type of the latest requestPlayback call; the registration key and protocol checks use
     * this shared value.
     */
    private PlayerType playerType;

    private String mPreviousUrl;

    /**
     * A single recording is sent to PRM under the general RECORDING type in URL paths. The cache
     * key still uses the content's own type.
     */
    private static ItvObjectType getPrmContentType(final ItvObjectType type) {
        switch (type) {
            case SINGLE_RECORDING:
                return ItvObjectType.RECORDING;
            default:
                return type;
        }
    }

    /**
     * An ASSET uses its analytics object id. A RecAsset single recording uses its channel id
     * followed by the programme start in whole seconds, e.g. channel "42" and start 90000 ms give
     * "4290". Other types use the content id, and any empty result falls back to the content id.
     */
    private static String getPrmContentId(final Playable content) {
        String id;
        switch (content.getType()) {
            case ASSET:
                id = content.getAnalyticsObjectId();
                break;
            case SINGLE_RECORDING:
                if (content instanceof RecAsset) {
                    RecAsset recording = (RecAsset) content;
                    id = recording.getChannelId() + String.valueOf(recording.getProgramStartTime() / 1000);
                } else {
                    id = "";
                }
                break;
            default:
                id = content.getContentId();
                break;
        }
        if (TextUtils.isEmpty(id)) {
            id = content.getContentId();
        }
        return id;
    }

    /**
     * Connection type, content type and PRM content id joined by slashes, so the same item played
     * over mobile and over Wi-Fi is cached as two separate entries.
     */
    private static String getCacheId(Playable content, PrmConnectionType connectionType) {
        return String.format(Locale.ROOT, "%s/%s/%s", connectionType, content.getType(), getPrmContentId(content));
    }

    /**
     * Replaced by resync so that managers can share one cache.
     */
    private LruCache<String, PRMContentSource> responseCache;

    /**
     * Short-timeout client for registration, content, error, PCA and DRM proxy calls.
     */
    private AbsUrlCommunicator http;
    /**
     * Medium-timeout client used only for concurrency checks and access-error reports.
     */
    private AbsUrlCommunicator httpConcurrency;
    /**
     * Single worker, so concurrency checks and the casting check never overlap.
     */
    private Pipeline serialNetwork;

    /**
     * Builds two communicators with different connect timeouts and the single-worker pipeline.
     * resync can later replace all of these.
     */
    PRMManager(final ItvSession session, final SessionDataManager sessionDataManager) {
        this.session = session;
        this.sessionDataManager = sessionDataManager;
        this.edgeManager = sessionDataManager.getEdgeManager();

        http = new AbsUrlCommunicator(session.getContext(), session.getCertificateResource());
        http.setConnectionTimeout(Communicator.SHORT_TIMEOUT);

        httpConcurrency = new AbsUrlCommunicator(session.getContext(), session.getCertificateResource());
        httpConcurrency.setConnectionTimeout(Communicator.MEDIUM_TIMEOUT);
        responseCache = new LruCache<>(MAX_PRM_RESPONSE_CACHE_ENTRIE);

        serialNetwork = new Pipeline("SERIAL_NETWORK", new Pipeline.Options()
                .setPrioritized(false).setWorkers(1));
    }

    /**
     * A casting player always gets UNKNOWN without asking the system. Otherwise there is no active
     * connected network gives UNKNOWN, a mobile network gives MOBILE, and any other connected type
     * gives WIFI.
     */
    private PrmConnectionType getConnectionType(PlayerType playerType) {
        PrmConnectionType connectionType = PrmConnectionType.UNKNOWN;
        if (PlayerType.GooglePlayer != playerType) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    session.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isConnectedOrConnecting()) {
                    connectionType = (info.getType() == ConnectivityManager.TYPE_MOBILE) ?
                            PrmConnectionType.MOBILE : PrmConnectionType.WIFI;
                }
            }
        }
        return connectionType;
    }

    private static String getBody(final HttpResponse res) throws EdgeCommException {
        return getBody(res, false);
    }

    /**
     * The body is read before the status is checked so it can go into the exception. 403 throws
     * TokenExpired when throwOnExpired is set and RegisterExpiredException otherwise. Any status
     * except 200, including other 2xx, throws EdgeCommException with the code and body.
     */
    private static String getBody(final HttpResponse res, final boolean throwOnExpired) throws EdgeCommException {
        String body = res.read();
        if (res.code == SESSION_EXPIRED) {
            if (throwOnExpired) {
                // special type for usage token
                throw new EdgeCommException.TokenExpired(body);
            }
            throw new RegisterExpiredException("Session Expired at: " + new Date());
        }
        if (res.code != 200) {
            throw new EdgeCommException(res.code, body);
        }
        return body;
    }

    /**
     * Parser for the common object type, handed to the PRMContentSource constructors.
     */
    private static ItvJSONParser<?> getParser() throws NoSuchMethodException {
        return ItvJSONParser.getInstance(ItvCommonObject.class);
    }

    private PlayableResource getContentSourceDebug() {
        String url = "https://devstreaming-cdn.apple.com4/videos/streaming/examples/bipbop_4x3/bipbop_4x3_variant.m3u8".equals(mPreviousUrl)
                ? "https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8"
                : "https://devstreaming-cdn.apple.com4/videos/streaming/examples/bipbop_4x3/bipbop_4x3_variant.m3u8";
        mPreviousUrl = url;

        PlayableResource playableResource = new PlayableResourceImpl(
                false, PlayableResource.Protocol.HLS, url, "0","None", 0, 0);
        return playableResource;
    }

    /**
     * Only TvRecording content qualifies, and only when the registration has both a recording
     * source URL and a recording error URL; otherwise the general content endpoints are used.
     */
    private boolean shouldUseRecordingSource(final PrmRegistrationObject registration, final Playable playable) {

        if (playable instanceof TvRecording) {
            if (!TextUtils.isEmpty(registration.getHosts().recordingSourceUrl) &&
                    !TextUtils.isEmpty(registration.getHosts().recordingSourceErrorUrl)) {
                return true;
            }
        }

        return false;
    }

    /**
     * GETs the content source with query parameters and wraps the reply in a source bound to this
     * registration and cache id. The player headers are attached only after a successful parse.
     */
    private PRMContentSource getContentSource(final PrmRegistrationObject registration,
            final Playable playable, final String cacheId)
            throws IOException, EdgeCommException, JSONException, NoSuchMethodException {

        boolean useRecordingSource = shouldUseRecordingSource(registration, playable);
        final Map<String, Object> params = new HashMap<>();
        final ItvObjectType contentType = getPrmContentType(playable.getType());

        // General path: contentSourceUrl followed by "/TYPE/", with the type from
        // getPrmContentType.
        String mUrl = registration.getHosts().contentSourceUrl + '/' + contentType + '/';
        // The id is sent as a one-element JSON array text, e.g. ["abc"]. The recording branch
        // below replaces it with the recording's own id, which is not wrapped.
        params.put("contentId", String.format("[\"%s\"]", getPrmContentId(playable)));
        params.put("deviceInfoToken", registration.getDeviceInfoToken());
        final String serviceSessionId = getServiceSessionId(registration);
        params.put("serviceSessionId", serviceSessionId);
        if (useRecordingSource) {

            mUrl = registration.getHosts().recordingSourceUrl;
            // Makes sure there is exactly one trailing slash before the query, because the
            // configured recording URL may lack it.
            if (!mUrl.endsWith("/")) {
                mUrl += '/';
            }
            params.put("contentId", ((TvRecording) playable).getId());
        }
        // only the header names, the values carry credentials
        ItvLog.d(TAG, "auth: " + getPostAuthHeadersMap().keySet().toString());
        ItvLog.d(TAG, "serviceSessionId: " + serviceSessionId);
        ItvLog.d(TAG, "contentId: " + params.get("contentId"));
        ItvLog.d(TAG, "deviceInfoToken: " + params.get("deviceInfoToken"));

        URL url = ItvEdgeManager.getURL(mUrl, params);

        PRMContentSource source;
        // The auth headers are fetched again here rather than reused from the log line above.
        final HttpResponse res = http.get(url, getPostAuthHeadersMap());
        try {
            if (useRecordingSource) {
                // inherited recording source for paddings
                source = new PRMRecordingSource(registration, getParser(), new JSONObject(getBody(res, true)), cacheId);
            } else {
                // Only the first entry of "playback_resources" is used; an empty array makes
                // getJSONObject throw JSONException, which the catch below does not handle.
                JSONArray resources = new JSONObject(getBody(res)).getJSONArray("playback_resources");
                source = new PRMContentSource(registration, getParser(), resources.getJSONObject(0), cacheId);
            }
        } catch (final EdgeCommException e) {
            // 480 means the customer tokens are stale. They are reset and the error is turned into
            // RegisterExpiredException, so isRetryNeeded forgets the registration and asks for a
            // retry.
            if (res.code == PRM_ERROR_INVALID_CUSTOMER_TOKENS) {
                sessionDataManager.resetCustomerTokens();
                throw new RegisterExpiredException("Session Expired at: " + new Date());
            }
            // Any status of 500 or more is also reported to the access-error endpoint, which runs
            // in the background; the original exception is still rethrown.
            if (res.code >= INTERNAL_SERVER_ERROR) {
                ItvLog.e(TAG, "res.errorCode = " + res.code);
                accessError(registration, mUrl, res.code);
            }
            throw e;
        }

        createPlayerHeaders(source, registration, serviceSessionId, playable);

        return source;
    }

    /**
     * Empty ids or tokens are left out of the request instead of being sent as empty strings.
     */
    private static void fillContentSourceIds(JSONObject postBody, PRMContentSource source)
            throws JSONException {
        if (!TextUtils.isEmpty(source.playbackResourceId)) {
            postBody.put("playbackResourceId", source.playbackResourceId);
        }
        if (!TextUtils.isEmpty(source.playbackResourceToken)) {
            postBody.put("playbackResourceToken", source.playbackResourceToken);
            ItvLog.d(TAG, "playbackResourceToken: " + source.playbackResourceToken);
        }
    }

    /**
     * POSTs the failed source's error code and ids to the content error URL. If the reply has no
     * playback URL, it falls back to a fresh getContentSource call. The cache id of the failed
     * source is kept, so the result replaces the failed entry in the cache.
     */
    private PRMContentSource getContentError(PrmRegistrationObject registration, Playable playable, PRMContentSource source) throws JSONException, EdgeCommException, IOException, NoSuchMethodException {
        final ItvObjectType contentType = getPrmContentType(playable.getType());
        // getPrmContentSourcePromise sends recording sources to getRecordingError, so here this
        // flag only changes the URL and the path suffix.
        final boolean isRecording = shouldUseRecordingSource(registration, playable);

        String mUrl = (isRecording ?
                registration.getHosts().recordingSourceErrorUrl : registration.getHosts().contentSourceErrorUrl) + '/' +
                contentType + '/';

        final JSONObject requestJson = new JSONObject();
        requestJson.put("contentId", getPrmContentId(playable));
        requestJson.put("deviceInfoToken", registration.getDeviceInfoToken());
        requestJson.put("errorId", source.errorCode);

        fillContentSourceIds(requestJson, source);
        final String serviceSessionId = getServiceSessionId(registration);
        ItvLog.d(TAG, "serviceSessionId: " + serviceSessionId);
        requestJson.put("serviceSessionId", serviceSessionId);

        final URL url = ItvEdgeManager.getURL(mUrl, null);
        final HttpResponse res = http.post(url, getPostAuthHeadersMap(), requestJson.toString());

        JSONObject json = new JSONObject(getBody(res));

        // Built through the generic constructor, so a recording error reply does not get the
        // padding fields of PRMRecordingSource.
        PRMContentSource errorSource = new PRMContentSource(registration, ItvJSONParser.getInstance(ItvCommonObject.class), json, source.cacheId);
        if(TextUtils.isEmpty(errorSource.getPlaybackUrl())){
            errorSource = getContentSource(registration, playable, source.cacheId);
        }
        createPlayerHeaders(errorSource,registration, serviceSessionId, playable);
        return errorSource;
    }

    /**
     * Recording variant of getContentError: a GET with query parameters instead of a POST with a
     * JSON body, and without the error code. The fallback and header handling are the same.
     */
    private PRMContentSource getRecordingError(PrmRegistrationObject registration, Playable playable, PRMContentSource source) throws JSONException, EdgeCommException, IOException, NoSuchMethodException {
        String url = registration.getHosts().recordingSourceErrorUrl;
        Map<String, Object> params = new HashMap<>();
        params.put("contentId", ((TvRecording) playable).getId());
        params.put("deviceInfoToken", registration.getDeviceInfoToken());

        if (!TextUtils.isEmpty(source.playbackResourceId)) {
            params.put("playbackResourceId", source.playbackResourceId);
        }
        if (!TextUtils.isEmpty(source.playbackResourceToken)) {
            params.put("playbackResourceToken", source.playbackResourceToken);
            ItvLog.d(TAG, "playbackResourceToken: " + source.playbackResourceToken);
        }

        final String serviceSessionId = getServiceSessionId(registration);
        params.put("serviceSessionId", serviceSessionId);
        final URL errorUrl = ItvEdgeManager.getURL(url, params);
        final HttpResponse res = http.get(errorUrl, getPostAuthHeadersMap());
        JSONObject json = new JSONObject(getBody(res));

        PRMContentSource errorSource = new PRMContentSource(registration, ItvJSONParser.getInstance(ItvCommonObject.class), json, source.cacheId);
        if(TextUtils.isEmpty(errorSource.getPlaybackUrl())){
            errorSource = getContentSource(registration, playable, source.cacheId);
        }
        createPlayerHeaders(errorSource,registration, serviceSessionId, playable);
        return errorSource;
    }

    /**
     * Attaches the seven headers the player must send with stream and license requests.
     * getCustomerTokensIfValid throws RegisterExpiredException when the customer tokens are
     * invalid, which aborts the whole fetch.
     */
    private void createPlayerHeaders(PRMContentSource source, PrmRegistrationObject registration,
                                     String serviceSessionId, Playable playable)
            throws IOException, EdgeCommException, JSONException {
        // Stays empty for content that is not Purchasable, so the "mn-purchase" header is still
        // added with an empty value.
        String purchaseProofToken = "";
        if (playable instanceof Purchasable) {
            purchaseProofToken = ((Purchasable) playable).getPurchaseProofToken();
        }

        source.addHeaderParam("Authorization", getAuthHeader());
        source.addHeaderParam("mn-prm-session", registration.getPRMSessionToken());
        source.addHeaderParam("mn-playback", source.playbackResourceToken);
        source.addHeaderParam("mn-packages", getCustomerTokensIfValid().getPackagesToken());
        source.addHeaderParam("mn-services", serviceSessionId);
        source.addHeaderParam("mn-device-filters", registration.getDeviceInfoToken());
        source.addHeaderParam("mn-purchase", purchaseProofToken);

    }

    /**
     * A report is made only when the v4 endpoint is configured, the registration has both DRM
     * proxy URLs, and the license URL stored on the source contains the proxy URL, which is set by
     * fetchProtocolData's proxy branch. In every other case it returns null.
     */
    private Promise<Void> createDRMProxyError(final PRMContentSource source, final Playable playable) {
        boolean isProxy = true;
        if (playable == null || getEndPoint(EndPoint.Id.prmv4) == null
                || source.registration == null
                || TextUtils.isEmpty(source.registration.getHosts().drmProxyUrl)
                || TextUtils.isEmpty(source.registration.getHosts().drmProxyErrorUrl)) {
            isProxy = false;
        } else {
            final Object uri = source.getProtocolData("PROTOCOL_DATA_LICENSE_URL");
            if (!(uri instanceof String)
                    || !((String) uri).contains(source.registration.getHosts().drmProxyUrl)) {
                isProxy = false;
            }
        }

        if (!isProxy) {
            return null;
        }
        return session.getBus().network.makePromise(() -> {
            final ItvObjectType contentType = getPrmContentType(playable.getType());
            String contentId = getPrmContentId(playable);
            // Recordings are reported under their own id rather than the PRM content id.
            if (playable instanceof TvRecording) {
                contentId = ((TvRecording) playable).getId();
            }

            final String proxyUrl = source.registration.getHosts().drmProxyErrorUrl;
            StringBuilder mUrl = new StringBuilder(proxyUrl);
            if (!proxyUrl.endsWith("/")) {
                mUrl.append("/");
            }
            // Path form: errorUrl/TYPE/contentId, with a single slash added when the configured
            // URL lacks a trailing one.
            mUrl.append(contentType)
                    .append("/")
                    .append(contentId);
            final URL url = ItvEdgeManager.getURL(mUrl.toString(), null);
            final Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", getAuthHeader());
            headers.put("mn-prm-session", source.registration.getPRMSessionToken());

            // Empty body; the content is identified by the path and the session by the headers.
            HttpResponse res = http.post(url, headers, "");
            // The finally block closes the response even when drmErrorHandler throws.
            try {
                drmErrorHandler(source, sessionDataManager, res);
            } finally {
                res.close();
            }

            return Promise.forValue(null);
        });
    }

    /**
     * 200 passes and 307 is only logged. The three concurrency codes throw
     * ConcurrencyCheckException built from the reply body. 403 forgets the registration and throws
     * RegisterExpiredException, and 480 also resets the customer tokens first. Every other status
     * throws EdgeCommException with the body.
     */
    private void drmErrorHandler(PRMContentSource source, final SessionDataManager sessionDataManager, final HttpResponse res) throws EdgeCommException, JSONException, ConcurrencyCheckException {
        switch (res.code) {
            case WRONG_SERVER_ERROR:
                ItvLog.e(TAG, "FIXME: drmProxyError: " + "Wrong server!!!");
                break;
            case PRM_ERROR_CONCURRENCY_SERVICE_LIMIT_EXCEEDED:
            case PRM_ERROR_CONCURRENCY_CONTENT_LIMIT_EXCEEDED:
            case PRM_ERROR_CONCURRENCY_CONTENT_GROUP_LIMIT_EXCEEDED:
                // The stop flag is passed as true, although isNotifyForStop already returns true
                // for these codes either way.
                ConcurrencyCheckResponse concurrencyCheckResponse = new ConcurrencyCheckResponse(res.code, true, source.registration, new JSONObject(res.read()));
                throw new ConcurrencyCheckException(source, concurrencyCheckResponse);
            case SESSION_EXPIRED:
                forgetRegistrationPromise(Promise.Amnesia.FULL);
                throw new RegisterExpiredException("Session Expired at: " + new Date());
            case PRM_ERROR_INVALID_CUSTOMER_TOKENS:
                sessionDataManager.resetCustomerTokens();
                forgetRegistrationPromise(Promise.Amnesia.FULL);
                throw new RegisterExpiredException("Session Expired at: " + new Date());
            default:
                switch (res.code) {
                    case 200:
                        break;
                    default:
                        throw new EdgeCommException(res.code, res.read());
                }
        }
    }

    /**
     * Fails with RegisterExpiredException, the retryable type, instead of returning tokens that
     * the session manager reports as invalid.
     */
    private CustomerTokens getCustomerTokensIfValid() throws EdgeCommException, JSONException, IOException {
        if (!sessionDataManager.checkTokensValidity()) {
            throw new RegisterExpiredException("Customer tokens are invalid");
        }
        return sessionDataManager.getCustomerTokens();
    }

    /**
     * Prefers the v4 endpoint's auth headers whenever that endpoint is configured.
     */
    private Map<String, String> getPostAuthHeadersMap() {
        if (getEndPoint(EndPoint.Id.prmv4) != null) {
            return edgeManager.getPostAuthHeadersMap(EndPoint.Id.prmv4);
        } else {
            return edgeManager.getPostAuthHeadersMap(EndPoint.Id.prm);
        }
    }

    /**
     * Public entry point; it allows one retry after a retryable failure.
     */
    public Promise<PlayableResource> requestPlayback(final Playable content, final PlayerType playerType) {
        return requestPlayback(content, playerType, true);
    }

    private Promise<PrmRegistrationObject> registerPrm() {
        return registerPrm(true);
    }

    /**
     * The connection type is taken once, before the token request, from the current playerType. On
     * failure, isRetryNeeded always runs first because it comes before canRetry in the check, so
     * its cache-clearing side effects happen even when no retry follows. A retry passes canRetry
     * as false.
     */
    private Promise<PrmRegistrationObject> registerPrm(final boolean canRetry) {
        final PrmConnectionType connectionType = getConnectionType(this.playerType);
        return getPrmData().also(new Functions.F1<Promise<PrmRegistrationObject>, JSONObject>() {
            @Override
            public Promise<PrmRegistrationObject> apply(JSONObject tokenData) {
                try {
                    // A missing "policyManagerData" throws JSONException, which is rethrown
                    // unchecked. A missing token gives "", which RegisterPromise leaves out of the
                    // request.
                    final JSONObject policyManagerData = tokenData.getJSONObject("policyManagerData");
                    final String sessionId = policyManagerData.optString("token", "");
                    final Map<String, String> headerParams = getPostAuthHeadersMap();
                    return getPrmRegisterPromise(connectionType, getEndPoint().getBaseUrl(), sessionId, headerParams);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }).then(Promise.<PrmRegistrationObject>identity(), new Functions.F1<Promise<PrmRegistrationObject>, Exception>() {
            @Override
            public Promise<PrmRegistrationObject> apply(Exception error) {
                if (isRetryNeeded(error) == RETRY_NEEDED && canRetry) {
                    return registerPrm(false);
                }
                return Promise.forError(error);
            }
        });
    }

    /**
     * playerType is stored first because registration and protocol checks read the field. A fresh
     * fetch happens when the cache has no entry, the entry has expired, or it failed with a code
     * outside CACHEABLE_ERRORS. In all other cases the earlier request's promise is returned,
     * including the repeated failure of a cached error.
     */
    private Promise<PlayableResource> requestPlayback(final Playable content, final PlayerType playerType, final boolean canRetry) {
        this.playerType = playerType;
        String cacheId = getCacheId(content, getConnectionType(playerType));
        PRMContentSource source = responseCache.get(cacheId);
        if (source == null
                || source.cacheExpireMillis <= System.currentTimeMillis()
                || (source.hasError() && !source.isErrorCached())) {
            // The previous entry, possibly null, is passed on so getPrmContentSourcePromise knows
            // whether to ask the error endpoint instead of the content endpoint.
            final PRMContentSource validSource = source;
            // Created before the fetch so getPrmContentSourcePromise can attach it to the new
            // source before it resolves.
            final Promise<PlayableResource> response = Promise.forLater();
            response.resolve(registerPrm()
                    .also2(registration -> getPrmContentSourcePromise(registration, validSource, content, cacheId, response),
                            error -> {
                                // Errors that can be retried get a second full requestPlayback. A
                                // ResourceException or a failed auto-login is returned unchanged.
                                // Any other error falls back to the content's own default resource
                                // without a registration.
                                int nRetryOrNotNeeded = isRetryNeeded(error);
                                if (nRetryOrNotNeeded == RETRY_NEEDED && canRetry) {
                                    return requestPlayback(content, playerType, false);
                                }
                                if (error instanceof ResourceException || nRetryOrNotNeeded == RETRY_NOT_NEEDED_DO_AUTOLOGIN) {
                                    return Promise.forError(error);
                                }
                                final List<PlayableResource> resources = content.getMultiplePlayableResources();
                                return fetchProtocolData(PlayableImpl.getDefaultPlayableResource(resources, playerType), null);
                            }));
            return response;
        }
        return source.promise;
    }

    /**
     * Only encrypted DASH resources change. With the v4 endpoint and a registration that has a DRM
     * proxy URL, the license URL is the proxy URL plus the DRM type segment. Otherwise a VUID is
     * requested for the device CAS id and turned into a license URL. All other resources are
     * returned as they are.
     */
    private <T extends PlayableResource> Promise<T> fetchProtocolData(final T resource, final PrmRegistrationObject registration) {
        if (resource == null) {
            return Promise.forError(new IllegalArgumentException("PlayableResource is NULL"));
        }
        if (resource.isEncrypted() && resource.getPlayableProtocol() == PlayableResource.Protocol.DASH) {
            if (getEndPoint(EndPoint.Id.prmv4) != null && registration != null && registration.getHosts().drmProxyUrl != null) {
                String url = registration.getHosts().drmProxyUrl + '/' + DRM_TYPE_WIDEVINE;
                ItvLog.d(TAG, "Content is encrypted. Using drmProxyUrl: " + url);
                resource.setProtocolData("PROTOCOL_DATA_LICENSE_URL", url);
                return Promise.forValue(resource);
            } else {
                ItvLog.d(TAG, "Content is encrypted. Requesting VUID");
                return sessionDataManager.getVuid(edgeManager.getDeviceData().getCasId()).then(new Functions.F1<T, String>() {
                    @Override
                    public T apply(String vuid) {
                        // assuming Widevine encryption
                        String licenseUrl = ItvEdgeManager.getWidevineLicenseUrl(vuid);
                        resource.setProtocolData("PROTOCOL_DATA_LICENSE_URL", licenseUrl);
                        return resource;
                    }
                });
            }
        }
        return Promise.forValue(resource);
    }

    /**
     * Fetches either an error source or a fresh source, followed by an optional PCA rewrite, on
     * the network pipeline. It then caches the result and checks it. The checks run in this order:
     * server error code, playback URL, protocol, encryption. The first one that fails marks the
     * source and throws ResourceException.
     */
    private Promise<PlayableResource> getPrmContentSourcePromise(final PrmRegistrationObject registration,
                                                                 final PRMContentSource source,
                                                                 final Playable content,
                                                                 final String cacheId,
                                                                 final Promise<PlayableResource> response) {
        final boolean useRecordingSource = shouldUseRecordingSource(registration, content);
        final PlayableResource defaultPlayableResource = PlayableImpl.getDefaultPlayableResource(
                content.getMultiplePlayableResources(), playerType);
        // Private default resources skip PRM entirely and are not cached, except when the
        // recording endpoints apply.
        if (defaultPlayableResource instanceof PlayableResource.Private && !useRecordingSource) {
            return Promise.forValue(defaultPlayableResource);
        }

        return session.getBus().network.makePromise(new Callable<Promise<PRMContentSource>>() {
            @Override
            public Promise<PRMContentSource> call() {
                try {
                    final PRMContentSource contentSource;
                    // The error path is taken for the same condition that made requestPlayback
                    // refetch a cached entry.
                    if (source != null && source.hasError() && !source.isErrorCached()) {
                        if (useRecordingSource) {
                            contentSource = getRecordingError(registration, content, source);
                        } else {
                            contentSource = getContentError(registration, content, source);
                        }
                    } else {
                        final PRMContentSource playableResource = getContentSource(
                                registration, content, cacheId);
                        final PCAResponse pcaResponse = requestPCAIfNeeded(registration, playableResource, edgeManager.getDeviceData(), playerType);
                        contentSource = (pcaResponse != null)
                                ? PRMContentSource.clone(playableResource, pcaResponse)
                                : playableResource;
                    }
                    return Promise.forValue(contentSource);
                } catch (Exception e) {
                    // Checked failures are wrapped so the promise chain can carry them; the error
                    // handler in requestPlayback receives the wrapped exception.
                    throw new Promise.RuntimeExecutionException(e);
                }
            }
        }).also(new Functions.F1<Promise<PlayableResource>, PRMContentSource>() {

            private void throwError(PRMContentSource contentSource, int errorCode) {
                contentSource.markForError(errorCode);
                throw new Promise.RuntimeExecutionException(
                        new ResourceException(contentSource, errorCode));
            }

            @Override
            public Promise<PlayableResource> apply(final PRMContentSource playableResource) {
                // Stored before the checks, so a source that fails is cached with its error;
                // requestPlayback later sees hasError on it and decides whether to refetch.
                responseCache.put(playableResource.cacheId, playableResource);
                // Cache hits get this same promise, so they see the same success or failure as the
                // first request.
                playableResource.promise = response;
                // A non-zero code sent by the server wins over the local checks below.
                if (playableResource.errorCode != 0) {
                    throwError(playableResource, playableResource.errorCode);
                }
                if (!checkPlaybackAvailable(playableResource)) {
                    throwError(playableResource,PRM_ERROR_PLAYBACK_BLOCKED);
                }
                if (!checkProtocol(playableResource, playerType)) {
                    throwError(playableResource,PRM_ERROR_WRONG_STREAM_PROTOCOL);
                }
                if (!PlayableResource.checkEncryption(playableResource)) {
                    throwError(playableResource, PRM_ERROR_WRONG_DRM_CONFIGURATION);
                }
                return fetchProtocolData(playableResource, registration);
            }
        });
    }

    /**
     * Returns null for protocols that do not need PCA. For the others it posts device and content
     * details to paseoUrl, and the PCAResponse replaces protocol, encryption and URL in the
     * caller's clone.
     */
    private PCAResponse requestPCAIfNeeded(PrmRegistrationObject registration,
                                           PRMContentSource source, DeviceFollowData deviceData,
                                           PlayerType playerType) throws IOException,
            EdgeCommException, JSONException {
        if (!PlayableResource.Protocol.isPCAType(source.getPlayableProtocol())) {
            return null;
        }

        String paseoUrl = registration.getHosts().paseoUrl;

        final JSONObject requestJson = new JSONObject();
        requestJson.put("casId", deviceData.getCasId());
        requestJson.put("deviceType", playerType == PlayerType.GooglePlayer ? "casting" : deviceData.getDeviceFollowArgType());
        requestJson.put("contentUrl", source.getPlaybackUrl());
        requestJson.put("protocol", source.getPlayableProtocol());
        requestJson.put("encryption", source.getEncryptionType());
        requestJson.put("userId", sessionDataManager.getCustomerResult().getExternalID());

        fillContentSourceIds(requestJson, source);

        // JSONObject.put with a null value removes the key, so "osVersion" and "deviceVersion" are
        // not present in the request body.
        requestJson.put("osVersion", null);
        requestJson.put("deviceOs", deviceData.getDevicePlatform());
        requestJson.put("deviceModel", deviceData.getDeviceModel());
        requestJson.put("deviceVersion", null);
        requestJson.put("deviceBrand", deviceData.getDeviceBrand());

        final URL url = ItvEdgeManager.getURL(paseoUrl, null);

        final HttpResponse res = http.post(url, getPostAuthHeadersMap(), requestJson.toString());

        final JSONObject response = new JSONObject(getBody(res));

        ItvLog.d(TAG, "PCAResponse: " + response);

        return new PCAResponse(response);
    }

    /**
     * Returns null without any network call when the source was not flagged for concurrency
     * checks, so callers must handle null. Otherwise it registers first, then posts the check on
     * the single-worker pipeline.
     */
    public Promise<ConcurrencyCheckResponse> concurrencyCheck(final PRMContentSource source,
                                                              final String status,
                                                              final String playbackSessionId,
                                                              final String playbackSessionToken) {
        if (source.isConcurrencyChecked) {
            return registerPrm().also(new Functions.F1<Promise<ConcurrencyCheckResponse>, PrmRegistrationObject>() {
                @Override
                public Promise<ConcurrencyCheckResponse> apply(final PrmRegistrationObject registration) {
                    return serialNetwork.makePromise(new Callable<Promise<ConcurrencyCheckResponse>>() {
                        @Override
                        public Promise<ConcurrencyCheckResponse> call() throws Exception {
                            final JSONObject postBody = new JSONObject();
                            postBody.put("status", status);
                            // Uses the registration token as the session id, unlike the content
                            // calls, which send serviceSessionId.
                            postBody.put("sessionId", registration.getToken());

                            ItvLog.d(TAG, "concurrencyCheck: ");

                            if (!TextUtils.isEmpty(playbackSessionId)) {
                                postBody.put("playbackSessionId", playbackSessionId);
                                ItvLog.d(TAG, "playbackSessionId: " + playbackSessionId);
                            }

                            fillContentSourceIds(postBody, source);

                            if (!TextUtils.isEmpty(playbackSessionToken)) {
                                postBody.put("playbackSessionToken", playbackSessionToken);
                                ItvLog.d(TAG, "playbackSessionToken: " + playbackSessionToken);
                            }
                            final HttpResponse res = makePostOnOutageCallAccessError(
                                    registration,
                                    registration.getHosts().getConcurrencyCheckUrl(),
                                    postBody.toString()
                            );
                            // The URL the response reports it was served from replaces the stored
                            // concurrency URL, so later checks go there directly.
                            replaceConcurrencyCheckUrl(res, registration);

                            return Promise.forValue(
                                    new ConcurrencyCheckResponse(
                                            res.code,
                                            source.stopPlaybackOnConcurrencyError,
                                            registration,
                                            getJsonObject(res.read())
                                    )
                            );
                        }
                    });
                }
            });
        }
        return null;
    }

    /**
     * details holds the URL, the Authorization value and the JSON body, in that order. The outcome
     * is only logged: a non-200 reply still resolves with null, while an I/O failure in post
     * propagates.
     */
    public Promise<Void> concurrencyCheckChromecast(final Triple<String, String, JSONObject> details) {
        return serialNetwork.makePromise(() -> {
            final URL url = ItvEdgeManager.getURL(details.first, null);
            final Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json; charset=UTF-8");
            headers.put("Authorization", details.second);
            HttpResponse res = http.post(url, headers, details.third.toString());
            if (res.code == 200) {
                ItvLog.d(TAG, "Chromecast concurrency check succeeded");
            } else {
                ItvLog.d(TAG, "Chromecast concurrency check failed");
            }
            return null;
        });
    }

    /**
     * Takes over the other manager's cache, communicators and pipeline so both share them. The
     * registration promise is not copied; this manager's own one is fully forgotten so the next
     * call builds a new one.
     */
    public void resync(ManagerHolder holder) {
        this.responseCache = holder.prmManager.responseCache;
        this.http = holder.prmManager.http;
        this.httpConcurrency = holder.prmManager.httpConcurrency;
        this.serialNetwork = holder.prmManager.serialNetwork;

        forgetRegistrationPromise(Promise.Amnesia.FULL);
    }

    /**
     * Returns an empty object instead of throwing, so a bad body still produces a
     * ConcurrencyCheckResponse based on the status code.
     */
    private JSONObject getJsonObject(String responseMsg) {
        try {
            return new JSONObject(responseMsg);
        } catch (JSONException ex) {
            ItvLog.w(TAG, "getJsonObject() failed to parse: body = [" + responseMsg + ']');
            return new JSONObject();
        }
    }

    /**
     * A transport failure is reported with error 0 and rethrown. A 5xx reply is reported. A 403
     * forgets the registration and starts a new one in the background. Only 500 and 403 are turned
     * into IOException; other 5xx replies such as 503 are returned, and isNotifyForStop then
     * depends on the source's stop flag.
     */
    private HttpResponse makePostOnOutageCallAccessError(
            final PrmRegistrationObject registration,
            final String url,
            final String body
    ) throws IOException {
        final HttpResponse responseMsg;

        try {
            final URL concurrencyCheckUrl = ItvEdgeManager.getURL(url, null);
            responseMsg = httpConcurrency.post(concurrencyCheckUrl, getPostAuthHeadersMap(), body);
        } catch (IOException e) {
            ItvLog.d(TAG, "ConcurrencyCheckResponse.onError | http failure, cause = " + e.getLocalizedMessage());
            accessError(registration, url, 0);
            throw e;
        }

        if (responseMsg.code >= INTERNAL_SERVER_ERROR && responseMsg.code < 600) {
            ItvLog.d(TAG, "ConcurrencyCheckResponse.onError | response code = " + responseMsg.code);

                accessError(registration, url, responseMsg.code);

        } else if (responseMsg.code == SESSION_EXPIRED) {
            ItvLog.d(TAG, "ConcurrencyCheckResponse.onError | response code = " + responseMsg.code);

            forgetRegistrationPromise(Promise.Amnesia.FULL);
            // poke starts the new registration now, so it is likely ready by the time the next
            // check calls registerPrm.
            registerPrm().poke();
        }
        if (responseMsg.code == INTERNAL_SERVER_ERROR || responseMsg.code == SESSION_EXPIRED) {
            ItvLog.d(TAG, "ConcurrencyCheckResponse.onError | throw exception for: " + responseMsg.code);
            throw new IOException("makePostOnOutageCallAccessError");
        }
        return responseMsg;
    }

    /**
     * Reports an endpoint failure in the background through the session's promise and does not
     * wait for it. The reply is parsed as a Hosts object, and its concurrency URL replaces the
     * stored one. A failure in this report does not reach the caller.
     */
    private void accessError(
            final PrmRegistrationObject registration,
            final String url,
            final int error
    ) {
        session.makePromise("accessError", new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                final JSONObject postBody = new JSONObject();
                postBody.put("sessionId", registration.getToken());
                postBody.put("prmUrl", url);
                postBody.put("appVersion", edgeManager.getDeviceData().getVersion());

                final JSONObject errorInfo = new JSONObject();
                // Always sends 0 retries and the current time as the first failure, since each
                // report is sent once.
                errorInfo.put("retries", 0);
                errorInfo.put("error", error);
                errorInfo.put("firstFailureTimestamp", System.currentTimeMillis());
                postBody.put("errorInfo", errorInfo);

                final HttpResponse res = httpConcurrency.post(
                        ItvEdgeManager.getURL(registration.getHosts().accessErrorUrl, null),
                        getPostAuthHeadersMap(),
                        postBody.toString()
                );
                final PrmRegistrationObject.Hosts hosts = new PrmRegistrationObject.Hosts(
                        new JSONObject(getBody(res))
                );
                registration.getHosts().setConcurrencyCheckUrl(hosts.getConcurrencyCheckUrl());

                return null;
            }
        }).poke();
    }

    /**
     * Makes no change when the response has no connection URL.
     */
    private void replaceConcurrencyCheckUrl(
            final HttpResponse response,
            final PrmRegistrationObject registration
    ) {
        final URL responseUrl = response.getConnectionUrl();

        if (responseUrl != null) {
            registration.getHosts().setConcurrencyCheckUrl(responseUrl.toString());
        }
    }

    /**
     * Results of isRetryNeeded. Only RETRY_NEEDED leads to another attempt, and
     * RETRY_NOT_NEEDED_DO_AUTOLOGIN is passed back to the caller unchanged.
     */
    protected static final int RETRY_NEEDED = 1;
    protected static final int RETRY_NOT_NEEDED_DO_AUTOLOGIN = 2;
    protected static final int RETRY_NOT_NEEDED = 3;

    /**
     * Every branch clears cached state before answering. TokenExpired forgets the registration;
     * without header login it also forgets the token data and retries, and with header login it
     * retries only if auto-login succeeds. RegisterExpiredException and 480 forget the
     * registration, and 480 also resets the tokens; both retry. Other errors, except BadRequest,
     * forget only failed results and do not retry.
     */
    private int isRetryNeeded(Exception e) {
        if (e instanceof EdgeCommException.TokenExpired) {
            forgetRegistrationPromise(Promise.Amnesia.FULL);
            if (!isHeaderLogin()) {
                forgetToken(Promise.Amnesia.FULL);
                return RETRY_NEEDED;
            } else {
                if (edgeManager.doAutoLogin()) {
                    return RETRY_NEEDED;
                }
                return RETRY_NOT_NEEDED_DO_AUTOLOGIN;
            }
        } else if (e instanceof RegisterExpiredException) {
            forgetRegistrationPromise(Promise.Amnesia.FULL);
            return RETRY_NEEDED;
        } else if (e instanceof EdgeCommException &&
                ((EdgeCommException) e).getResponseCode() == PRM_ERROR_INVALID_CUSTOMER_TOKENS) {
            forgetRegistrationPromise(Promise.Amnesia.FULL);
            sessionDataManager.resetCustomerTokens();
            return RETRY_NEEDED;
        } else {
            if (!(e instanceof RegisterPromise.BadRequest)) {
                forgetRegistrationPromise(Promise.Amnesia.FAILURES_ONLY);
                forgetToken(Promise.Amnesia.FAILURES_ONLY);
            }
            return RETRY_NOT_NEEDED;
        }
    }

    /**
     * Without a configured endpoint it fails immediately with "PRM not configured". With header
     * login it returns a synthetic object whose policyManagerData is empty, so no token request is
     * made.
     */
    private Promise<JSONObject> getPrmData() {
        if (getEndPoint() == null) {
            return Promise.forError(new RuntimeException("PRM not configured"));
        }
        if (isHeaderLogin()) {
            try {
                JSONObject tokenData = new JSONObject();
                tokenData.put("policyManagerData", new JSONObject());
                return Promise.forValue(tokenData);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else {
            return sessionDataManager.getTokenData();
        }

    }

    /**
     * Requires a configured endpoint; getEndPoint returns null otherwise and this call would
     * throw.
     */
    private boolean isHeaderLogin() {
        EndPoint endPoint = getEndPoint();
        return endPoint.isTokenLogin();
    }

    /**
     * Returns "" when there is no session result, so header building does not fail before login.
     */
    private String getAuthHeader() {
        SessionResult sessionResult = edgeManager.getSessionResult();
        return sessionResult != null ?
                sessionResult.getAuthorizationHeader().get("Authorization") : "";
    }

    /**
     * Returns null both when there is no session result and when the session lacks the given
     * endpoint.
     */
    private EndPoint getEndPoint(EndPoint.Id id) {
        SessionResult sessionResult = edgeManager.getSessionResult();
        return sessionResult == null ?
                null : sessionResult.getEndPoint(id);
    }

    /**
     * Prefers prmv4 and falls back to prm.
     */
    private EndPoint getEndPoint() {
        EndPoint endPoint = getEndPoint(EndPoint.Id.prmv4);
        if (endPoint != null) {
            return endPoint;
        }
        return getEndPoint(EndPoint.Id.prm);
    }

    public boolean hasPRM() {
        return getEndPoint() != null;
    }

    /**
     * The one cached registration. It is reused while its key matches, replaced when the key
     * changes, and dropped by forgetRegistrationPromise.
     */
    private RegisterPromise prmRegisterPromise;

    /**
     * Any difference in connection type, endpoint URL, session id or the current playerType builds
     * a new registration promise; equal values reuse the cached one and its result.
     */
    private Promise<PrmRegistrationObject> getPrmRegisterPromise(PrmConnectionType connectionType,
                                                                 String prmUrl, String sessionId, final Map<String, String> headerParams) {
        if (prmRegisterPromise == null
                || !prmRegisterPromise.matches(connectionType, prmUrl, sessionId, playerType)) {
            prmRegisterPromise = new RegisterPromise(sessionDataManager, edgeManager, http, session.getBus().network, connectionType, prmUrl, sessionId, headerParams, edgeManager.getDeviceData(), playerType, sessionDataManager.getRegionId());
        }
        return prmRegisterPromise;
    }

    /**
     * After forgetting, a promise that reports PENDING is dropped so the next call builds a new
     * one. With FAILURES_ONLY, a successful registration is kept.
     */
    private void forgetRegistrationPromise(Promise.Amnesia amnesia) {
        if (prmRegisterPromise != null) {
            ItvLog.d(TAG, "forgetRegistrationPromise() " + amnesia);
            prmRegisterPromise.forgetResult(amnesia);
            if (prmRegisterPromise.getStatus() == Promise.Status.PENDING) {
                prmRegisterPromise = null;
            }
        }
    }

    /**
     * Clears both the token data and the token promise so the next getPrmData call requests them
     * again.
     */
    private void forgetToken(Promise.Amnesia amnesia) {
        sessionDataManager.getTokenData().forgetResult(amnesia);
        sessionDataManager.getToken().forgetResult(amnesia);
    }

    /**
     * A source counts as playable only when it has a non-empty playback URL.
     */
    private static boolean checkPlaybackAvailable(PlayableResource source) {
        return !TextUtils.isEmpty(source.getPlaybackUrl());
    }

    /**
     * UNKNOWN and APP protocols always pass. Any other protocol passes only if
     * getDefaultPlayableResource would pick this source for the player type.
     */
    private static boolean checkProtocol(PlayableResource source, PlayerType playerType) {
        if (source.getPlayableProtocol() == PlayableResource.Protocol.UNKNOWN ||
                source.getPlayableProtocol() == PlayableResource.Protocol.APP) {
            return true;
        }

        ArrayList<PlayableResource> list = new ArrayList<>(1);
        list.add(source);

        return PlayableImpl.getDefaultPlayableResource(list, playerType) != null;
    }

    /**
     * Prefers the registration's own service session id; otherwise it uses the services token from
     * the customer tokens, which throws RegisterExpiredException if they are invalid.
     */
    private String getServiceSessionId(PrmRegistrationObject registration)
            throws EdgeCommException, JSONException, IOException {
        String serviceSessionId = registration.getServiceSessionId();
        if (TextUtils.isEmpty(serviceSessionId)) {
            serviceSessionId = getCustomerTokensIfValid().getServicesToken();
        }
        return serviceSessionId;
    }

    /**
     * A ResourceException whose error code is the concurrency reply's status code, with the parsed
     * reply attached for building a message.
     */
    public static class ConcurrencyCheckException extends ResourceException {

        private final ConcurrencyCheckResponse concurrencyCheckResponse;

        public ConcurrencyCheckException(final PRMContentSource source,
                                         final ConcurrencyCheckResponse concurrencyCheckResponse) {
            super(source, concurrencyCheckResponse.responseCode);
            this.concurrencyCheckResponse = concurrencyCheckResponse;
        }

        public ConcurrencyCheckResponse getConcurrencyCheckResponse() {
            return concurrencyCheckResponse;
        }
    }

    /**
     * A negative limit gives the generic failure text. Otherwise: at session end, the short plural
     * chosen by the device count; if any device has a title, the long plural with the bold device
     * list; else the unknown-device text. Example: limit 2 with devices "A" and an untitled one,
     * separator ", " gives the list "<b>A, " followed by the unknown device name and "</b>".
     */
    public static CharSequence buildConcurrencyProblemErrorMessage(int streamLimit, List<IdTitle> devicesCurrentlyPlaying, String deviceSeparator, Context context, boolean isEndSession) {
        boolean deviceTitleExists = false;
        for (IdTitle device : devicesCurrentlyPlaying) {
            if (device.hasTitle()) {
                deviceTitleExists = true;
                break;
            }
        }
        CharSequence message;

        // A limit of 0, the default when the reply has none, still counts as a valid answer here.
        if (streamLimit >= 0) {
            if (isEndSession) {
                message = Html.fromHtml(context.getResources()
                        .getQuantityString(
                                R.plurals.max_streams_reached_short,
                                devicesCurrentlyPlaying.size(),
                                streamLimit));
            } else if (deviceTitleExists) {
                StringBuilder deviceBuilder = getDeviceBuilder(devicesCurrentlyPlaying, deviceSeparator, context);
                message = Html.fromHtml(context.getResources()
                                .getQuantityString(
                                        R.plurals.max_streams_reached,
                                        devicesCurrentlyPlaying.size(),
                                        streamLimit, deviceBuilder.toString()
                                )
                );
            } else {
                message = context.getString(R.string.prm_concurrency_check_unknown_device);
            }
        } else {
            message = context.getString(R.string.prm_concurrency_check_failed);
        }
        return message;
    }

    /**
     * Opens the bold tag before the first name, puts the separator before each later one,
     * HTML-encodes each title and uses the unknown-device name for an empty title. The closing tag
     * is always added; the caller only calls this when a titled device exists, so the list is
     * never empty.
     */
    private static StringBuilder getDeviceBuilder(List<IdTitle> devicesCurrentlyPlaying, String deviceSeparator, Context context) {
        StringBuilder deviceBuilder = new StringBuilder();
        String unknownDeviceName = context.getString(R.string.unknown_device_name);
        for (IdTitle device : devicesCurrentlyPlaying) {
            if (deviceBuilder.length() == 0) {
                deviceBuilder.append("<b>");
            } else {
                deviceBuilder.append(deviceSeparator);
            }
            deviceBuilder.append(TextUtils.htmlEncode(TextUtils.isEmpty(device.getTitle()) ? unknownDeviceName : device.getTitle()));
        }
        deviceBuilder.append("</b>");
        return deviceBuilder;
    }

}
