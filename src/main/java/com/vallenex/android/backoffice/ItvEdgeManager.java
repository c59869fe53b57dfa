package com.vallenex.android.backoffice;

import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.Bus;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvRating;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvSeriesObject;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieDetailsObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.tv.ItvTvShowObject;
import com.vallenex.android.backoffice.tv.TvInfoBundleObject;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.backoffice.vod.VodCategoriesManager;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.models.CustomerTokens;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.ScheduleBrowse;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SeasonRecordingDetails;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.IOUtils;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.UrlChannelTypesHelper;
import com.vallenex.android.utils.VersionNumber;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.utils.async.SyncAdapter;
import com.vallenex.android.utils.urlcache.Binary;
import com.vallenex.android.utils.urlcache.UrlCacheDbHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state (session, URLs, page counters, root list) belongs to one manager and is copied
 * across by resync, while apiLevel, DEFAULT_GROUP_BY, CAS_SERVER and WIDEVINE_BASE_URL are static
 * and so shared by every instance; getSession and setApiLevel overwrite them for all.
 */
public class ItvEdgeManager implements Singleton {
    /**
     * Set by getSession from the session reply, or forced true on managed devices;
     * isPurchaseAllowed also requires the session data manager to allow purchases.
     */
    private boolean purchaseAllowed = false;
    private DeviceFollowData deviceData;
    /**
     * Both startTime and epgRequestTime are stamped with the same instant in the constructor and
     * copied by resync; epgRequestTime is the dateFrom of every EPG page and the pair bounds
     * getReverseEpg.
     */
    private long startTime;
    private long epgRequestTime;
    /**
     * Next page number per children URL, keyed by String.hashCode of the URL; reads and writes
     * synchronize on this map, so EPG paging from several threads sees one counter per URL.
     */
    private SparseIntArray mHash;
    /**
     * Edge endpoint URL taken from the session reply; getServiceAddress builds on it, so it must
     * be set by getSession or resync before service requests are made.
     */
    private String edgeUrl;
    private String imagesUrl;
    /**
     * Holds the endpoints, server version and authorization header of the current session; null
     * before getSession and after clearSessionResult, in which case no auth header is added.
     */
    private SessionResult sessionResult;
    /**
     * Cached by getRoot() and read by getRoot(type), getRootSearchables and getRootList.
     */
    private ItvList<ItvRootObject> rootList;
    /**
     * Epoch millis of the last successful bookmark post for an ASSET playable; zero until then.
     */
    private long lastBookmarkTime;
    /**
     * Fetched once by getUUIDToken and reused for every stripes and app-library address; resync
     * carries it over.
     */
    private String uuidToken;
    /**
     * Fixed at construction as scheme, host and port plus a trailing slash; provisioning and
     * session calls go here rather than to edgeUrl.
     */
    private final String loginUrl;
    private final ItvSession mSession;
    private final Bus mBus;
    private final UrlCacheDbHelper dbHelper;
    /**
     * Shared HTTP communicator from the bus; every get and post in this class goes through it.
     */
    private final EdgeUrlCommunicator communicator;
    private final SessionDataManager sessionDataManager;

    private static final String TAG = ItvEdgeManager.class.getSimpleName();
    /**
     * Season paths whose requests get a restricted flag added by getURLString, unless the URL
     * already carries one.
     */
    private static final Pattern[] MATCH_ADD_RESTRICTED = new Pattern[]{
            Pattern.compile("/api/content/item/season/"),
            Pattern.compile("/api/content/item/season_ppv/"),
            Pattern.compile("/api/recording/season/"),
    };
    /**
     * Presence of this text anywhere in the URL means the restricted flag is already set, so
     * shouldAddRestricted adds none.
     */
    private static final Pattern QUERY_RESTRICTED = Pattern.compile("restricted=");
    /**
     * Query fragments used only by the pre-SERVER_60 thumbnail path, giving URLs of the form
     * thumbnail?width=W&height=H.
     */
    private static final String THUMBNAIL_WIDTH = "?width=";
    private static final String THUMBNAIL_HEIGHT = "&height=";
    private static final String THUMBNAIL_BLUR = "&blur=";
    private static final String TRACKING_INFO = "/api/user/stats/ins";
    private static final String ROOT = "/api/content/list";
    /**
     * Service path segment; appended to edgeUrl by getServiceAddress and to loginUrl by
     * getLoginAddress.
     */
    private static final String SERVICE = "xtv-ws-client";
    private static final String SESSION = "/api/v1/session/";
    private static final String ACCOUNT = "/api/v1/account";
    private static final String CUSTOMER = "/api/v1/customer";
    private static final String GET_DEVICE_VUID = "/api/multirights/devices";
    private static final String GET_RATINGS = "/api/content/list/ratings";
    private static final String PURCHASE = "/api/content/purchase";
    private static final String PPV_PPH_PURCHASE = "/api/content/purchasePPH";
    private static final String PPV_SP_PURCHASE = "/api/content/purchaseSP";
    private static final String PPV_ADMT_PURCHASE = "/api/content/purchasePPB";
    private static final String PPV_SINGLE_EVENT_PURCHASE = "/api/content/purchasePPV";
    private static final String PPV_SINGLE_EVENT_CANCEL = "/api/content/cancel";
    public static final String SIMILAR_TITLES = "/api/content/similars";
    public static final String SIMILAR_TITLES_PPV = "/api/content/similarsPPV";
    private static final String VOD_FILTERS_URL = "/api/content/vod/filter";
    private static final String CONFIGURABLE_PAGES_URL = "/page_item/0";
    private static final String NAV_PANEL_URL = "/nav_panel_all/0";
    /**
     * Concatenated straight onto the edge address by getAsqData, with the caller's query text
     * following action=.
     */
    private static final String ASQ_BASE_URL = "dataservices/servlet/clientQuery?action=";
    private static final String GET_RECORDING_ASSETS_INFO = "/api/recording/list";
    private static final String RECORDING_SEASON_GET_URL = "/api/recording/season/";
    private static final String PROVISION_CREDENTIALS = "/api/v1/provision/credentials";
    private static final String PROVISION_DEVICE = "/api/v1/provision/device";
    private static final String PROVISION_TOKEN_AUTHENTICATION = "/api/v1/provision/token/oauth/";
    private static final String GET_NEW_TOKEN = "/api/login/token";
    private static final String BINGE = "/api/content/bingeNext";
    private static final String LIVE_SEASON_GET_URL = "/api/content/item/season/";
    private static final String LIVE_SEASON_GET_URL_PPV = "/api/content/item/season_ppv/";
    public static final String GET_SEASON_SCHEDULE_INFO_v3 = "/api/content/item/series/";
    public static final String GET_SINGLE_SCHEDULE_INFO_v3 = "/api/content/item/tv_schedule/";
    public static final String SEARCH_RECORDINGS_v3 = "/api/content/search/customer_recording";
    public static final String GET_RECORDING_ASSETS_INFO_v3 = "/api/recording/list/all";
    public static final String GET_RECORDING_SINGLE_ASSETS_INFO_v3 = "/api/recording/list/single";
    public static final String GET_RECORDING_SEASON_ASSETS_INFO_v3 = "/api/recording/list/season";
    public static final String GET_RECORDING_SCHEDULES_INFO_v3 = "/api/rec_schedules/list/all";
    private static final String GET_ACCOUNT = "/api/userdata/getAccount";
    private static final String UPDATE_ACCOUNT = "/api/userdata/setAccount";
    private static final String USER_DATA = "/api/userdata/";
    private static final String DELETE_ACCOUNT = "/api/userdata/deleteAccount";

    /**
     * The ##NAME## tokens in these templates are replaced with String.replace before the type
     * parameters are appended as a query.
     */
    private static final String BOOKMARK_GET = "/api/user/bookmark/##CONTENT_ID##";
    private static final String BOOKMARK = "/api/user/bookmark/##CONTENT_ID##/##POSITION##";
    private static final String IS_WATCHED = "/api/user/bookmark/##CONTENT_ID##/##POSITION##?isWatched=##ISWATCHED##";
    private static final String BOOKMARKS_LIST_URL = "/api/user/list/bookmarks/";

    /**
     * Flags that addSeasonImageParam sets to true on live and recording season requests.
     */
    private static final String PARAM_LIVE_TV_IMAGE = "episodeImages";
    private static final String PARAM_PLAYBACK_RESOURCES = "playbackResources";
    private static final String PARAM_RECORDING_IMAGE = "images";
    private static final String PARAM_PRIMARY_SOURCE_DETAILS = "primarySourceDetails";
    /**
     * dateFrom and dateTo carry epoch millis; the catch-up variant is sent as "0" for live
     * searches when catch-up TV is offered.
     */
    private static final String PARAM_DATE_FROM = "dateFrom";
    private static final String PARAM_CUTV_DATE_FROM = "ctvDateFrom";
    private static final String PARAM_DATE_TO = "dateTo";
    private static final String PARAM_SEARCH = "searchText";
    private static final String PARAM_SEARCH_FILTERS = "fields";
    private static final String PARAM_PAGE = "page";
    private static final String PARAM_SIZE = "size";
    /**
     * Sent with every paged request; when true, getRestrictionPostfixParams also forces
     * showAdultContent to false.
     */
    private static final String PARAM_RESTRICTED = "restricted";
    private static final String PARAM_SHOW_ADULT = "showAdultContent";
    private static final String PARAM_CONTENT_ID = "contentId";
    private static final String PARAM_CONTENT_ID_SIMILAR = "contentID";
    private static final String PARAM_CONTENT_TYPE = "contentType";
    private static final String PARAM_VOD_FILTERS = "filters";
    private static final String PARAM_VOD_FILTERS_LANG = "lang";
    /**
     * groupBy=series is added when a request asks for grouping, and by default from SERVER_60
     * upward.
     */
    private static final String PARAM_VOD_FILTERS_GROUP_BY = "groupBy";
    private static final String PARAM_VOD_FILTERS_GROUP_BY_VALUE = "series";

    /**
     * Recomputed by setApiLevel as apiLevel >= SERVER_60; false until a session has reported its
     * version.
     */
    private static boolean DEFAULT_GROUP_BY;
    /**
     * 4 minutes, or 240,000 ms; besides cache expiry checks it is the slot size getSearchDateFrom
     * rounds live search start times to.
     */
    public static final long CACHE_EXPIRE_MILLIS = TimeUnit.MINUTES.toMillis(4);
    /**
     * Fallback ports splitAddress returns when the address names none: 7780 for plain http, 4446
     * otherwise.
     */
    public static final int DEFAULT_HTTP_PORT = 7780;
    public static final int DEFAULT_HTTPS_PORT = 4446;
    public static final int SSL_TUNNEL_PORT = 4447;

    /**
     * Page size for EPG paging; incrementPage advances a URL's page counter only when a reply
     * returned at least this many items.
     */
    public static final int REQUEST_PAGE_SIZE = 50;
    public static final int REQUEST_PAGE_SIZE_ALL = 2000;

    /**
     * getRootSearchables walks these in this order, so VOD roots come before live TV roots in its
     * result.
     */
    private static final ItvObjectType[] SEARCHABLE_TYPES = new ItvObjectType[]{ItvObjectType.VOD, ItvObjectType.LIVE_TV};
    /**
     * Levels rise with server version so code can gate features with apiLevel >= SERVER_xx.
     */
    private static final int SERVER_54 = 1;
    private static final int SERVER_56 = 2;
    private static final int SERVER_57 = 3;
    public static final int SERVER_60 = 4;
    public static final int SERVER_103 = 5;
    public static final int SERVER_10402 = 6;
    public static final int SERVER_10570 = 7;
    /**
     * Static and shared; stays at SERVER_54 until setApiLevel runs, which getSession does on every
     * successful session.
     */
    private static int apiLevel = SERVER_54;
    /**
     * Set by getSession: CAS_SERVER to host:port of the CAS endpoint, WIDEVINE_BASE_URL to the raw
     * widevine endpoint URL.
     */
    public static String CAS_SERVER = null;
    public static String WIDEVINE_BASE_URL = null;

    /**
     * Objects assignable to any of these are used by resolveSearchResult as they are, without a
     * details fetch.
     */
    private static final Class[] SEARCH_RESULT_CLASSES = {
            TvSeason.class,
            VodAsset.class, ItvTvMovieObject.class, ItvVodSeriesObject.class,
            TvProgram.class, TvAsset.class,
            TvChannel.class,
    };
    /**
     * Objects assignable to any of these already carry full details, so getInfo can skip the
     * network unless a TV asset has already started.
     */
    private static final Class[] FINAL_DETAILS_CLASSES = {
            ItvTvAssetObject.class, SeasonRecordingDetails.class,
            TvSeason.class, ItvTvMovieDetailsObject.class, ItvTvShowObject.class,
            TvChannel.class,
            ItvSeriesObject.class, ItvVodSeriesObject.class,
    };

    /**
     * Plain substring test on the whole URL, so a host or path containing "vod" anywhere also
     * counts; such URLs skip the channel-type helper in getURLString.
     */
    private static boolean isVod(String url) {
        return url.contains("vod")
                || url.contains("similars");
    }

    /**
     * Only sets up addresses and shared collaborators; edgeUrl, sessionResult and deviceData stay
     * unset until getSession, setDeviceData or resync.
     */
    public ItvEdgeManager(final String host, final String port, final boolean secure, final ItvSession session,
                          final SessionDataManager sessionDataManager) {
        // makeAddress returns "" for an empty host, which leaves loginUrl as just "/".
        this.loginUrl = makeAddress(host, port, secure) + "/";
        this.mSession = session;
        this.mBus = mSession.getBus();
        this.communicator = mBus.http;
        this.dbHelper = mSession.getDbHelper();
        this.sessionDataManager = sessionDataManager;

        // Both times start at construction, so the EPG paging dateFrom is the manager's creation
        // time rather than the time of each request.
        epgRequestTime = startTime = System.currentTimeMillis();
        mHash = new SparseIntArray();
        // Static flag on EndPoint: a non-secure login host makes every EndPoint prefer plain http.
        EndPoint.PREFER_HTTP = !secure;
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    public static String getWidevineLicenseUrl(final String deviceId) {
        return (TextUtils.isEmpty(WIDEVINE_BASE_URL) || TextUtils.isEmpty(deviceId))
                ? null
                : String.format(Locale.ROOT, "%s?deviceId=%s", WIDEVINE_BASE_URL, deviceId);
    }

    /**
     * Builds the final request URL: season paths gain restricted and image flags, non-VOD URLs
     * pass through UrlChannelTypesHelper, then the parameters are URL-encoded and appended in
     * sorted key order, for example .../list with {size=50, page=0} becomes
     * .../list?page=0&size=50.
     */
    public static String getURLString(String url, Map<String, Object> parameters) {
        if (shouldAddRestricted(url)) {
            if (parameters == null) {
                parameters = new HashMap<>();
            }
            // Parental state from the singleton session: with no parental manager, or when it is
            // locked, restricted=true is sent.
            final ParentalControlManager parental = ItvSession.getInstance().getParental();
            parameters.put(PARAM_RESTRICTED, parental == null || parental.isLocked());
        }
        // Runs after the restricted check and before encoding, so the image and playback flags it
        // adds are encoded with the rest.
        addSeasonImageParam(url, parameters);
        if (!isVod(url)) {
            url = UrlChannelTypesHelper.addParamToUrlIfNeeded(url, parameters);
        }
        if (parameters != null && parameters.size() > 0) {
            final StringBuilder builder = new StringBuilder(url);
            // A URL that already has a query gets its parameters joined with '&' instead of
            // starting a new one with '?'.
            builder.append(url.contains("?") ? '&' : '?');
            // keys are sorted so that equal parameters always produce the same URL
            final List<String> keys = new ArrayList<>(parameters.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                final Object value = parameters.get(key);
                // Null values and values whose text is empty are dropped rather than sent as key=
                // with no value.
                if (value == null) {
                    continue;
                }
                final String valueString = String.valueOf(value);
                if (TextUtils.isEmpty(valueString)) {
                    continue;
                }
                builder.append(Uri.encode(key));
                builder.append('=');
                builder.append(Uri.encode(valueString));
                builder.append('&');
            }
            // Removes the trailing '&'; if every value was skipped this removes the separator just
            // added, leaving the URL unchanged.
            builder.deleteCharAt(builder.length() - 1);
            url = builder.toString();
        }
        return url;
    }

    /**
     * Mutates the caller's map in place; live season paths (regular and PPV) get episode images,
     * primary source details and playback resources, recording season paths get images and
     * playback resources.
     */
    private static void addSeasonImageParam(final String url, final Map<String, Object> parameters) {
        if (url.contains(LIVE_SEASON_GET_URL) || url.contains(LIVE_SEASON_GET_URL_PPV)) {
            parameters.put(PARAM_LIVE_TV_IMAGE, true);
            parameters.put(PARAM_PRIMARY_SOURCE_DETAILS, true);
            parameters.put(PARAM_PLAYBACK_RESOURCES, true);
        } else if (url.contains(RECORDING_SEASON_GET_URL)) {
            parameters.put(PARAM_RECORDING_IMAGE, true);
            parameters.put(PARAM_PLAYBACK_RESOURCES, true);
        }
    }

    /**
     * Throws MalformedURLException when the assembled string is not a valid URL, for example when
     * the base address is empty.
     */
    public static URL getURL(final String url, final Map<String, Object> parameters) throws MalformedURLException {
        return new URL(getURLString(url, parameters));
    }

    public Bus getBus() {
        return mBus;
    }

    /**
     * Adds the session authorization header unless the caller's map already has one; the map
     * passed in is changed, not copied.
     */
    private Communicator.HttpResponse get(final URL url, final Map<String, String> headers) throws IOException {
        return communicator.get(url, addAuthHeader(headers));
    }

    /**
     * Sends the headers exactly as given, with no session authorization header, and passes true as
     * the communicator's extra flag.
     */
    private Communicator.HttpResponse getAsq(final URL url, final Map<String, String> headers) throws IOException {
        return communicator.get(url, headers, true);
    }

    /**
     * Serves Cacheable requests from the URL-keyed database cache while the entry is fresh per the
     * object's own isExpired, otherwise fetches and stores the reply; non-Cacheable requests are
     * plain authorized gets.
     */
    private Communicator.HttpResponse getWithCache(final URL url, final Map<String, String> headers, final Object o,
                                                   AbsUrlCommunicator communicator) throws IOException {
        final String urlString = url.toString();

        // A null object also lands here, since instanceof is false for null.
        if (!(o instanceof Cacheable)) {
            return get(url, headers);
        }

        Communicator.HttpResponse httpResponse = null;

        Binary cachedEntry = null;
        // A cache read failure is only logged and treated as a miss, so the request still goes to
        // the network.
        try {
            cachedEntry = dbHelper.getCachedEntry(urlString);
        } catch (Exception e) {
            ItvLog.d(TAG, "Unable to getCachedEntry: " + urlString);
        }

        if (cachedEntry != null) {
            // A fresh hit is rebuilt as a 200 response from the stored bytes, labelled gzip or
            // identity according to how the body was stored.
            if (!((Cacheable) o).isExpired(cachedEntry.getTimestamp())) {
                String global_Identity = cachedEntry.isGzipped() ? "gzip" : "identity";
                httpResponse = new Communicator.HttpResponse(200, cachedEntry.getPayloadStream(), null,
                        global_Identity, cachedEntry.getMimeType());
            } else {
                // Stale entries are queued for deletion and the request falls through to the
                // network, whose reply replaces the entry.
                dbHelper.postDelete(urlString);
            }
        }

        // The cache-miss fetch uses the communicator passed in, with the caller's headers and
        // false as the extra flag; only successful replies are written to the cache.
        return (httpResponse == null)
                ? writeCache(urlString, communicator.get(url, headers, false))
                : httpResponse;
    }

    private Communicator.HttpResponse post(URL url, final Map<String, String> headers, final String body) throws IOException {
        return communicator.post(url, addAuthHeader(headers), body);
    }

    /**
     * For a successful reply the whole body is buffered, stored with its MIME type, gzip flag and
     * current time, and handed back as a fresh stream; failed replies are returned untouched and
     * never cached.
     */
    private Communicator.HttpResponse writeCache(final String urlString, final Communicator.HttpResponse httpResponse)
            throws IOException {
        if (httpResponse.isSuccess()) {
            final String contentEncoding = httpResponse.getContentEncoding();
            final String mimeType = httpResponse.getMimeType();
            // The body has to be fully read before closing, since the original stream cannot be
            // read twice and the bytes are needed both for the cache and the caller.
            final byte[] byteArray = IOUtils.toByteArray(httpResponse.stream);

            httpResponse.close();
            // Only an exact "gzip" content encoding counts; the stored bytes stay compressed and
            // the returned stream is wrapped in GZIPInputStream.
            final boolean gzipped = "gzip".equals(contentEncoding);
            final Binary binary = new Binary(mimeType, byteArray, gzipped, System.currentTimeMillis());
            dbHelper.postPut(urlString, binary, Pipeline.Priority.MEDIUM);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArray);

            return new Communicator.HttpResponse(
                    httpResponse.code,
                    gzipped ? new GZIPInputStream(inputStream) : inputStream,
                    null,
                    contentEncoding,
                    mimeType
            );
        } else {
            return httpResponse;
        }
    }

    public static String makeAddress(final String host, final String port, final boolean secure) {
        return (host == null || host.isEmpty()) ? "" : (secure ? "https://" : "http://") + host + ":" + port;
    }

    public static Triple<Boolean, String, String> splitAddress(String baseUrl) {
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        // Only a scheme of exactly http is plain; https and addresses without a scheme are
        // reported as secure.
        final boolean isPlainHttp = baseUrl.startsWith("http") && !baseUrl.startsWith("https");

        final int schemeIndex = baseUrl.indexOf("//");
        final int portIndex = baseUrl.lastIndexOf(":");
        final int portIndex2 = portIndex < schemeIndex ? -1 : portIndex;
        String port;
        String host;
        if (portIndex2 != -1) {
            port = baseUrl.substring(portIndex2 + 1);
            host = baseUrl.substring(schemeIndex > -1 ? schemeIndex + 2 : 0, portIndex2);
        } else {
            // With no explicit port the default for the scheme is filled in.
            port = isPlainHttp ? String.valueOf(DEFAULT_HTTP_PORT) : String.valueOf(DEFAULT_HTTPS_PORT);
            host = baseUrl.substring(schemeIndex > -1 ? schemeIndex + 2 : 0);
        }
        return Triple.of(!isPlainHttp, host, port);
    }

    private String getAddress() {
        return edgeUrl;
    }

    /**
     * Provisioning and session endpoints live under the login host, not under the edge URL.
     */
    private String getLoginAddress() {
        return loginUrl + SERVICE;
    }

    public String getProvisionServer() {
        return loginUrl;
    }

    private URL getGetAccountAddress(final UserAccountObject userAccountObject) throws MalformedURLException {
        return getURL(getServiceAddress() + GET_ACCOUNT + "/" + userAccountObject.getAccountId(), null);
    }

    private URL getUpdateAccountAddress()
            throws MalformedURLException {
        return getURL(getServiceAddress() + UPDATE_ACCOUNT, null);
    }

    private URL getNewTokenAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + GET_NEW_TOKEN, null);
    }

    private URL getTrackingAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + TRACKING_INFO, null);
    }


    /**
     * appendPath keeps exactly one slash between edgeUrl and the service segment whether or not
     * edgeUrl ends with one.
     */
    private String getServiceAddress() {
        return appendPath(getAddress(), SERVICE);
    }

    private URL getRootAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + ROOT, null);
    }

    private URL getPurchaseAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + PURCHASE, null);
    }

    public URL getPurchaseSingleEventAddress(String g_uId) throws MalformedURLException {
        return getURL(getServiceAddress() + PPV_SINGLE_EVENT_PURCHASE + '/' + g_uId, null);
    }

    public URL getCancelSingleEventAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + PPV_SINGLE_EVENT_CANCEL, null);
    }


    /**
     * The bulk path comes from the root object, so each root type posts its multibrowse request to
     * its own endpoint.
     */
    private URL getBulkGetAddress(final ItvRootObject itvRootObject) throws MalformedURLException {
        return getURL(getServiceAddress() + itvRootObject.getListBulk(), null);
    }

    private URL getRecordingAssetsInfoAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + GET_RECORDING_ASSETS_INFO, null);
    }

    /**
     * Group-by series is always on for filter requests, and the filter ids are sent as one
     * comma-joined value.
     */
    public URL getVodFiltersAddress(Integer page, boolean restricted, Integer size, List<VodFilterItem> filters, boolean forceShowAdult) throws MalformedURLException {
        return getURL(getServiceAddress() + VOD_FILTERS_URL, getFiltersPostfix(page, restricted, size, filters, forceShowAdult));
    }

    /**
     * The first call makes a network request and stores the token; later calls return the stored
     * value, so a failure leaves it null for the next attempt.
     */
    private String getUUIDToken() throws EdgeCommException, IOException, JSONException {
        if (uuidToken == null) {
            final String string = getServiceAddress() + "/api/login/cache/token/";
            uuidToken = parseObject(string, "token").getString("uuid");
        }
        return uuidToken;
    }

    /**
     * The address is the epgCache endpoint plus /api/config/stripes/ plus the UUID token, followed
     * by the requested page path.
     */
    private String getStripesConfigAddress(String path) throws EdgeCommException, IOException, JSONException {

        String stripesAddress = appendPath(getSessionResult().getEndPointUrl(EndPoint.Id.epgCache), "/api/config/stripes/") + getUUIDToken();
        ItvLog.d(TAG, "getStripesConfigAddress(): mStripesConfigAddress = " + stripesAddress);

        return appendPath(stripesAddress, path);
    }

    /**
     * Same scheme as the stripes address but under /api/config/extapps/, with no further path.
     */
    private String getAppLibraryStripeAddress() throws EdgeCommException, IOException, JSONException {
        String mAppLibraryAddress = appendPath(getSessionResult().getEndPointUrl(EndPoint.Id.epgCache), "/api/config/extapps/") + getUUIDToken();
        ItvLog.d(TAG, "getAppLibraryStripeAddress(): mAppLibraryAddress = " + mAppLibraryAddress);
        return mAppLibraryAddress;

    }

    /**
     * Uses parseArray, which sends the request through getAsq, and takes the "apps" array from the
     * reply object.
     */
    public JSONArray getAppsConfiguration() throws JSONException, EdgeCommException, IOException {
        return parseArray(
                getURLString(
                        getAppLibraryStripeAddress(), new HashMap<>()
                ), "apps", getGetHeadersMap());
    }


    /**
     * Adds regionId and deviceType as query parameters and unwraps the "content" object; the
     * region and device values are encoded like any other parameter.
     */
    private JSONObject getConfiguration(String url, String regionId, String deviceType)
            throws JSONException, EdgeCommException, IOException {

        return parseObject(getURLString(getStripesConfigAddress(url), getRegionAndDeviceTypeParams(regionId, deviceType)), "content", getGetHeadersMap());
    }

    private Map<String, Object> getRegionAndDeviceTypeParams(String regionId, String deviceType) {
        Map<String, Object> parameters = new HashMap<>(2);
        parameters.put("regionId", regionId);
        parameters.put("deviceType", deviceType);
        return parameters;
    }

    /**
     * Pairs alternate key, value: ("size", 5, "dateFrom", 1) gives {size=5, dateFrom=1}; an odd
     * count throws IllegalArgumentException, and a repeated key keeps the last value.
     */
    private Map<String, Object> makeParams(Object... objects) {
        int length;
        if (objects.length % 2 != 0) {
            throw new IllegalArgumentException("Keys and Values array must even number of elements");
        } else {
            length = objects.length;
            Map<String, Object> params = new HashMap<>();
            for (int i = 0; i < length; i += 2) {
                params.put(String.valueOf(objects[i]), objects[i + 1]);
            }
            return params;
        }
    }

    private String getSearchAddress(final ItvRootObject itvRootObject) {
        return getServiceAddress() + itvRootObject.getSearch();
    }

    private URL getGetRatingsAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + GET_RATINGS, null);
    }

    /**
     * Returns a JSON string that wraps the HTTP code and the raw reply body; an I/O failure
     * returns a body with httpCode 0 instead of throwing.
     */
    public String purchaseSinglePpvEvent(String g_uId, Map<String, String> authHeaderMap, String body) {
        final String str = "{\"httpCode\": 0 }";
        try {
            URL ppvSingleEventAddress = getPurchaseSingleEventAddress(g_uId);
            Communicator.HttpResponse httpResponse = post(ppvSingleEventAddress, authHeaderMap, body);
            final String read = httpResponse.read();
            // The reply body is inserted verbatim as the payload value, so the result parses as
            // JSON only when the server body itself is JSON.
            String modJson = "{\"httpCode\":" + Integer.toString(httpResponse.code) + ",\"payload\":" + read + "}";
            ItvLog.w(TAG, "parseList " + httpResponse.code);
            ItvLog.w(TAG, "Payload :" + read);
            return modJson;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Below 400 the raw reply body is returned as is; from 400 up only the code is wrapped, and an
     * I/O failure gives httpCode 0.
     */
    public String cancelSinglePpvEvent(Map<String, String> authHeaderMap, String body) {
        final String str = "{\"httpCode\": 0 }";
        try {
            URL ppvSingleEventAddress = getCancelSingleEventAddress();
            Communicator.HttpResponse httpResponse = post(ppvSingleEventAddress, authHeaderMap, body);
            if (httpResponse.code < 400) {
                final String read = httpResponse.read();
                return read;
            } else {
                String modJson = "{\"httpCode\":" + Integer.toString(httpResponse.code) + "}";
                ItvLog.w(TAG, "parseList " + httpResponse.code);
                return modJson;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }


    public boolean doAutoLogin() {
        return doAutoLogin(null);
    }

    /**
     * Renews the session with the saved device token; any missing input or failed renewal calls
     * ItvFusionApp.emergencyRelease and returns false, so callers retry only on true.
     */
    public boolean doAutoLogin(Map<String, String> headers) {

        final ProvisionCredentialsResult provisioning = mSession.getSavedProvisionCredentials();
        final SessionDataManager sessionData = mSession.getSessionData();

        // Without saved provisioning credentials or session data there is nothing to renew with.
        if (provisioning == null || sessionData == null) {
            ItvFusionApp.emergencyRelease();
            return false;
        }

        final String accountId = sessionData.getAccountId();

        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(provisioning.getDeviceToken())) {
            ItvFusionApp.emergencyRelease();
            return false;
        }


        try {
            // On success getSession replaces sessionResult, so the next addAuthHeader picks up the
            // new authorization token.
            getSession(accountId, provisioning.getDeviceToken());
            ItvLog.d(TAG, "SUCCESS silently renew session token");
        } catch (Exception e) {
            ItvLog.d(TAG, "Unable silently renew session token!", e);
            ItvFusionApp.emergencyRelease();
            return false;
        }

        // Dropping the stale Authorization entry from the caller's map is what lets addAuthHeader,
        // which never overwrites an existing one, insert the renewed token on retry.
        if (headers != null) {
            try {
                headers.remove("Authorization");
            } catch (Exception ignored) {
            }
        }

        return true;
    }

    /**
     * Turns an error reply into an EdgeCommError: a wrapped error object is unwrapped with the
     * flag false, a body with errorCode or provisionStatus is used whole with the flag true, and
     * anything else, including non-JSON text, keeps the raw code and text.
     */
    public static EdgeCommError makeError(final int code, final String str) {
        try {
            final JSONObject jsonObject = new JSONObject(str);
            if (jsonObject.has("MinervaError")) {
                return new EdgeCommError(jsonObject.getJSONObject("MinervaError"), false);
            }
            if (jsonObject.has("errorCode") || jsonObject.has("provisionStatus")) {
                return new EdgeCommError(jsonObject, true);
            }
        } catch (JSONException ignored) {
        }
        return new EdgeCommError(code, str);
    }

    /**
     * A fresh map on every call, so callers can add headers to it without affecting others.
     */
    private static Map<String, String> getGetHeadersMap() {
        final HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accept", "application/json; charset=UTF-8");
        return hashMap;
    }

    /**
     * The authorization header is added only when a session exists and the named endpoint is
     * unknown or uses token login.
     */
    public Map<String, String> getGetAuthHeadersMap(EndPoint.Id epgWorkaround) {
        final Map<String, String> getHeadersMap = getGetHeadersMap();

        if (sessionResult != null) {
            final EndPoint endPoint = sessionResult.getEndPoint(epgWorkaround);
            if (endPoint == null || endPoint.isTokenLogin()) {
                getHeadersMap.putAll(sessionResult.getAuthorizationHeader());
            }
        }
        return getHeadersMap;
    }

    /**
     * Plain-text headers with no authorization; the endpoint argument does not change the result.
     */
    public Map<String, String> getAsqHeaderMap(EndPoint.Id epgWorkaround) {
        final HashMap<String, String> map = new HashMap<>();
        map.put("Accept", "text/plain; charset=UTF-8");
        map.put("Content-Type", "text/html; charset=UTF-8");
        return map;
    }

    /**
     * Same as the GET headers plus a JSON content type.
     */
    public Map<String, String> getPostAuthHeadersMap(EndPoint.Id epgWorkaround) {
        final Map<String, String> getAuthHeadersMap = getGetAuthHeadersMap(epgWorkaround);
        getAuthHeadersMap.put("Content-Type", "application/json; charset=UTF-8");
        return getAuthHeadersMap;
    }

    private Map<String, String> getPostAuthHeadersMap() {
        return getPostAuthHeadersMap(EndPoint.Id.edge);
    }

    /**
     * Maps the server version to an API level by the first threshold it reaches, checked from
     * newest down; letters are stripped first, so "10.3a" is compared as "10.3".
     */
    public void setApiLevel(final String serverVersion) {
        try {
            final VersionNumber versionNumber = new VersionNumber(serverVersion.replaceAll("[a-zA-Z]", ""));
            if (versionNumber.equalOrGreaterThan(new VersionNumber("10.5.7.0"))) {
                apiLevel = SERVER_10570;
            } else if (versionNumber.equalOrGreaterThan(new VersionNumber("10.4.0.2"))) {
                apiLevel = SERVER_10402;
            } else if (versionNumber.equalOrGreaterThan(new VersionNumber("10.3"))) {
                apiLevel = SERVER_103;
            } else if (versionNumber.equalOrGreaterThan(new VersionNumber("6.0"))) {
                apiLevel = SERVER_60;
            } else if (versionNumber.equalOrGreaterThan(new VersionNumber("5.7"))) {
                apiLevel = SERVER_57;
            } else if (versionNumber.equalOrGreaterThan(new VersionNumber("5.6"))) {
                apiLevel = SERVER_56;
            } else {
                apiLevel = SERVER_54;
            }
        } catch (NumberFormatException ex) {
            // A version that cannot be parsed is treated as SERVER_60, so grouping and the newer
            // thumbnail path stay on.
            apiLevel = SERVER_60;
            ItvLog.w(TAG, String.format("Cant parse server version '%s'", serverVersion), ex);
        }

        // Updated on every call, so group-by defaults follow the most recent session's server
        // version.
        DEFAULT_GROUP_BY = (apiLevel >= SERVER_60);
    }

    /**
     * Posts the small device JSON; 200 gives the "followUp" object, 404 gives an empty object, and
     * any other code throws EdgeCommException with that code.
     */
    private JSONObject getToken() throws IOException, EdgeCommException, JSONException {
        final Communicator.HttpResponse post = post(getNewTokenAddress(), getPostAuthHeadersMap(), deviceData.toSmallJSON().toString());
        final String read = post.read();
        if (post.code == 200) {
            return new JSONObject(read).getJSONObject("followUp");
        }
        if (post.code == 404) {
            return new JSONObject();
        }
        throw new EdgeCommException(post.code);
    }

    /**
     * Only 200 counts as success; the body is read before the code check, so the stream is
     * consumed either way.
     */
    public String sendTrackingInfo(final JSONObject jsonObject) throws EdgeCommException, IOException {
        final Communicator.HttpResponse post = post(getTrackingAddress(), getPostAuthHeadersMap(), jsonObject.toString());
        final String read = post.read();
        if (post.code != 200) {
            throw new EdgeCommException(post.code);
        }
        return read;
    }

    /**
     * The PPV configuration is merged into the list before parsing, and the parsed list replaces
     * rootList.
     */
    public ItvList<ItvRootObject> getRoot() throws EdgeCommException, IOException {
        final JSONArray parseList = parseList(getRootAddress());

        final JSONArray addPpvConfig = Ppv.addPpvConfig(sessionDataManager, parseList);
        return rootList = new ItvList<ItvRootObject>()
                .parseFromJSONArray(addPpvConfig, ItvRootObject.class, ItvList.NO_IGNORE_TYPES);
    }

    /**
     * Loads the root list on demand, but only off the main thread. On the main thread with no list
     * yet, null is returned.
     */
    public ItvRootObject getRoot(final ItvObjectType itvObjectType) {
        if (rootList == null) {
            // Network loading happens only off the main thread; on the main thread an unloaded
            // list gives null.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    if (getRoot() == null) {
                        return null;
                    }
                } catch (EdgeCommException | IOException ex) {
                    return null;
                }
            }
            if (rootList == null) {
                return null;
            }
        }
        for (ItvRootObject itvRootObject : rootList) {
            if (itvRootObject.getType() == itvObjectType) {
                return itvRootObject;
            }
        }
        return null;
    }

    /**
     * A root type is offered only when its data manager exists (EPG for live TV, storefront for
     * VOD) and the root itself is marked searchable; rootList has to be loaded first.
     */
    public ItvList<ItvRootObject> getRootSearchables() {
        final ItvList<ItvRootObject> list = new ItvList<>();
        for (final ItvObjectType itvObjectType : SEARCHABLE_TYPES) {
            boolean hasDataManager = false;
            switch (itvObjectType) {
                case LIVE_TV: {
                    if (mSession.getEpg() != null) {
                        hasDataManager = true;
                        break;
                    }
                    break;
                }
                case VOD: {
                    if (mSession.getVodStorefrontManager() != null) {
                        hasDataManager = true;
                        break;
                    }
                    break;
                }
            }
            if (hasDataManager) {
                for (final ItvRootObject itvRootObject : rootList) {
                    if (itvRootObject.getType() == itvObjectType && itvRootObject.isSearchable()) {
                        list.add(itvRootObject);
                    }
                }
            }
        }
        return list;
    }

    public ItvList<ItvRootObject> getRootList() {
        return rootList;
    }

    public static int getApiLevel() {
        return apiLevel;
    }

    /**
     * Posts the playable's position as a bookmark; a 403 gets one retry after auto-login, codes
     * from 400 up throw, and I/O errors are only logged.
     */
    public void setBookmark(final Playable playable) throws EdgeCommException {
        try {
            URL url = getSetBookmarkUrl(playable);
            Communicator.HttpResponse response = post(url, new HashMap<>(), "");
            response.read();
            ItvLog.d(TAG, "setBookmark (" + playable + ") to position=" + playable.getPosition() + " | response code " + response.code);
            // A fresh header map is used for each post, so the retry's map gets the renewed token
            // from addAuthHeader.
            if (response.code == 403) {
                ItvLog.i(TAG, "setBookmark " + response.code);
                if (doAutoLogin()) {
                    response = post(url, new HashMap<>(), "");
                    response.read();
                }
            }
            // This check applies to the retried reply when a retry happened, so a second 403 also
            // throws.
            if (response.code >= 400) {
                ItvLog.w(TAG, "setBookmark response code " + response.code);
                throw new EdgeCommException(response.code);
            }

            // Only ASSET bookmarks update the VOD bookmark time returned by getVodBookmarkTime.
            if (playable.getType() == ItvObjectType.ASSET) {
                setVodBookmarkTimeNow();
            }
        } catch (IOException ex) {
            // I/O failures end here and are not rethrown, so the caller sees no error for a
            // network failure.
            ItvLog.w(TAG, ex.toString());
        }
    }

    /**
     * Posts a bookmark or watched flag for another device; with device data the pair gives its
     * address and token, otherwise this session's edge address and token are used.
     */
    public Promise<Void> setChromeCastBookmark(final Pair<String, String> manageDeviceData, final ItvObjectType type,
                                               final String contentId, final int position, final boolean isWatched) {
        return mBus.network.makePromise(() -> {
            Map<String, Object> param = getBookmarkParametersMap(type);
            String addr;
            String token;
            if(manageDeviceData != null) {
                addr = manageDeviceData.first;
                token = manageDeviceData.second;
            } else {
                addr = getAddress();
                token = sessionResult.getAuthorizationHeader().get("Authorization");
            }
            ItvLog.d(TAG, manageDeviceData != null ? "Set Chromecast bookmark using reciver" : "Set Chromecast bookmark using sender");
            // isWatched selects the watched URL, which carries position plus ?isWatched=true;
            // otherwise the plain bookmark URL with the position is used.
            URL url = (isWatched) ? getSetWatchedUrl(appendPath(addr, SERVICE), contentId, position, param, true) :
                    getBookmarkURL(appendPath(addr, SERVICE), contentId, position, param);
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json; charset=UTF-8");
            header.put("Authorization", token);
            final Communicator.HttpResponse response = communicator.post(url, header, "");
            // Only the outcome is logged; the promise resolves to null whether the server accepted
            // the bookmark or not.
            if (response.code == 200) {
                ItvLog.d(TAG, "Chromecast bookmark succeeded");
            } else {
                ItvLog.d(TAG, "Chromecast bookmark failed");
            }
            return null;
        });
    }

    /**
     * Playables with no end-credits duration are skipped entirely; otherwise the call posts the
     * watched URL and throws from 400 up, with no auto-login retry.
     */
    public void setWatched(final Playable playable, final int isWatched, final boolean pendingServerSync) throws EdgeCommException {
        if (playable.getEndCreditsDuration() > 0) {
            try {
                final Communicator.HttpResponse post = post(getSetWatchedUrl(playable, isWatched, pendingServerSync), new HashMap<String, String>(), "");
                post.read();
                ItvLog.d(TAG, "watched response code " + post.code);
                if (post.code >= 400) {
                    throw new EdgeCommException(post.code);
                }
            } catch (IOException ex) {
                ItvLog.w(TAG, ex.toString());
            }
        } else {
            ItvLog.d(TAG, "setWatched for playable SKIPPED! " + playable);
        }
    }

    /**
     * Reads a recording's bookmark position; any failure, non-200 reply or missing "bookmark"
     * object gives 0.
     */
    public int getRecordingsBookmark(final TvRecording tvRecording) {
        try {
            final URL url = getGetUrlBookmark(tvRecording.getId(), tvRecording.getType());
            final Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/xml");
            Communicator.HttpResponse httpResponse = get(url, headers);
            String read = httpResponse.read();
            ItvLog.d(TAG, "getBookmark (" + tvRecording + ") response code " + httpResponse.code);
            // The same headers map is passed to doAutoLogin, which removes its Authorization entry
            // so the retry carries the renewed token.
            if (httpResponse.code == 403) {
                ItvLog.i(TAG, "getBookmark " + httpResponse.code);
                if (doAutoLogin(headers)) {
                    httpResponse = get(url, headers);
                    read = httpResponse.read();
                }
            }
            if (httpResponse.code == 200) {
                try {
                    final JSONObject jsonObject = new JSONObject(read);
                    if (jsonObject.has("bookmark")) {
                        // A bookmark object without a position also gives 0.
                        return jsonObject.getJSONObject("bookmark").optInt("position", 0);
                    }
                } catch (JSONException ex2) {
                    ItvLog.w(TAG, "get recordings bookmark failed to parse " + read);
                }
            }
        } catch (IOException ex) {
            ItvLog.w(TAG, "Unable to get bookmark", ex);
        }
        return 0;
    }

    private URL getGetUrlBookmark(final String contentId, final ItvObjectType itvObjectType)
            throws MalformedURLException {
        // Example: content id "42" gives .../api/user/bookmark/42 with a type query taken from
        // getBookmarkParametersMap.
        return getURL(getServiceAddress() + BOOKMARK_GET.replace("##CONTENT_ID##", contentId), getBookmarkParametersMap(itvObjectType));
    }

    /**
     * A single recording whose position is still 0 is bookmarked at its full padded duration
     * instead.
     */
    private URL getSetBookmarkUrl(final Playable playable) throws MalformedURLException {
        final Map<String, Object> bookmarkParametersMap = getBookmarkParametersMap(playable.getType());
        int position = playable.getPosition();
        if (playable.getType().equals(ItvObjectType.SINGLE_RECORDING) && position == 0) {
            ItvLog.d(TAG, "set bookmark position = duration");
            position = playable.getDurationWithPads();
        }
        return getBookmarkURL(getServiceAddress(), playable.getPlayableId(), position, bookmarkParametersMap);
    }

    /**
     * Example: playable id "42" and position 90 turn the template into
     * .../api/user/bookmark/42/90, then the type parameter is appended as a query.
     */
    private URL getBookmarkURL(String baseUrl, String playableId, int position, Map<String, Object> params) throws MalformedURLException {
        return getURL(baseUrl + BOOKMARK.replace("##CONTENT_ID##", String.valueOf(playableId)).replace("##POSITION##", String.valueOf(position)), params);
    }

    private URL getSetWatchedUrl(final Playable playable, int position, boolean isWatched) throws MalformedURLException {
        final Map<String, Object> bookmarkParametersMap = getBookmarkParametersMap(playable.getType());
        return getSetWatchedUrl(getServiceAddress(), playable.getPlayableId(), position, bookmarkParametersMap, isWatched);
    }

    /**
     * The template already contains '?', so getURLString joins the type parameter with '&', for
     * example .../bookmark/42/90?isWatched=true&type=vod.
     */
    private URL getSetWatchedUrl(final String baseUrl, final String playableId, final int position, final Map<String, Object> params, boolean isWatched) throws MalformedURLException {
        return getURL(baseUrl + IS_WATCHED
                .replace("##CONTENT_ID##", String.valueOf(playableId))
                .replace("##POSITION##", String.valueOf(position))
                .replace("##ISWATCHED##", String.valueOf(isWatched)), params);
    }

    /**
     * Collapses object types to the type names the bookmark API expects: MOVIE, ASSET and VOD
     * become VOD, TV_SCHEDULE and TV_CHANNEL become TV_SCHEDULE, SINGLE_RECORDING becomes
     * RECORDING, others keep their own name.
     */
    private Map<String, Object> getBookmarkParametersMap(ItvObjectType itvObjectType) {
        final HashMap<String, Object> map = new HashMap<>();
        String type = null;
        switch (itvObjectType) {
            case MOVIE:
            case ASSET:
            case VOD:
                type = ItvObjectType.VOD.toString();
                break;
            case TV_SCHEDULE:
            case TV_CHANNEL:
                type = ItvObjectType.TV_SCHEDULE.toString();
                break;
            case SINGLE_RECORDING:
                type = ItvObjectType.RECORDING.toString();
                break;
            default:
                type = itvObjectType.toString();
                break;
        }
        // Lower-cased so the query carries for example type=vod rather than the enum spelling.
        map.put("type", type.toLowerCase());
        return map;
    }

    public String getChildrenUrl(final CommonInfo itvObject) {
        return getServiceAddress() + itvObject.getChildren();
    }

    /**
     * Schedule browse items are addressed by series id or program id under the v3 paths; every
     * other type uses its own URI under the service address.
     */
    private String getDetailsUrl(final CommonInfo itvObject) {
        String path;
        switch (itvObject.getType()) {
            case SERIES_SCHEDULE:
                path = GET_SEASON_SCHEDULE_INFO_v3 + ((ScheduleBrowse) itvObject).getSeriesId();
                break;
            case SINGLE_SCHEDULE:
                path = GET_SINGLE_SCHEDULE_INFO_v3 + ((ScheduleBrowse) itvObject).getProgramId();
                break;
            default:
                path = itvObject.getUri();
                break;
        }

        return getServiceAddress() + path;
    }

    private String getTrailerUrl(final VideoDetails videoDetails) {
        return getServiceAddress() + videoDetails.getTrailer();
    }

    /**
     * Starts from the paging parameters and adds searchText; the text is URL-encoded later by
     * getURLString.
     */
    private Map<String, Object> getSearchPostfix(final String query, final boolean restricted, final Integer page, final Integer size) {
        final Map<String, Object> pagingPostfixWithParams = getPagingPostfixWithParams(page, restricted, size);
        pagingPostfixWithParams.put(PARAM_SEARCH, query);
        return pagingPostfixWithParams;
    }

    private Map<String, Object> getPagingPostfix(final Integer page) {
        return getPagingPostfixWithParams(page, false, REQUEST_PAGE_SIZE);
    }

    /**
     * Shorthand with grouping, adult content and playback resources all off.
     */
    private Map<String, Object> getPagingPostfixWithParams(final Integer page, final boolean restricted, final Integer size) {
        return getPagingPostfixWithParams(page, restricted, size, false, false, false);
    }

    /**
     * Every paged request carries page, size, restricted, showAdultContent and playbackResources;
     * groupBy=series is added only when isGroup is true.
     */
    private Map<String, Object> getPagingPostfixWithParams(final Integer page, final boolean restricted,
                                                           final Integer size, final boolean isGroup, final boolean showAdult, final boolean getPlaybackResources) {
        final Map<String, Object> map = getRestrictionPostfixParams(restricted, showAdult);
        map.put(PARAM_PAGE, page);
        map.put(PARAM_SIZE, size);
        map.put(PARAM_PLAYBACK_RESOURCES, getPlaybackResources);
        if (isGroup) {
            map.put(PARAM_VOD_FILTERS_GROUP_BY, PARAM_VOD_FILTERS_GROUP_BY_VALUE);
        }
        return map;
    }

    /**
     * A restricted request never shows adult content, and an unrestricted one shows it only when
     * the session allows adult channels and the caller asks for it.
     */
    private Map<String, Object> getRestrictionPostfixParams(boolean restricted, boolean showAdultContent) {
        final HashMap<String, Object> map = new HashMap<>();
        map.put(PARAM_RESTRICTED, restricted);
        map.put(PARAM_SHOW_ADULT, !restricted && mSession.isAdultChannelsAllowed() && showAdultContent);
        return map;
    }

    /**
     * forceShowAdult wins; otherwise the joined filter id text is checked for a fixed substring,
     * so ids such as "1101" or "11010" both match.
     */
    private boolean containsAdultFilter(String checkString, boolean forceShowAdult) {
        return forceShowAdult || ("" + checkString).contains("1101");
    }

    /**
     * Filter ids are joined with commas in list order, for example ids 3 and 7 give "3,7";
     * grouping is always on, and lang is the default locale's three-letter ISO language, such as
     * "eng".
     */
    private Map<String, Object> getFiltersPostfix(Integer page, boolean restricted, Integer size, List<VodFilterItem> filters, boolean forceShowAdult) {
        final StringBuilder builder = new StringBuilder();
        if (null != filters && filters.size() > 0) {
            for (int i = 0; i < filters.size(); ++i) {
                builder.append(filters.get(i).getId());
                if (i != filters.size() - 1) {
                    builder.append(",");
                }
            }
        }
        final String filterIds = builder.toString();

        final Map<String, Object> pagingPostfixWithParams = getPagingPostfixWithParams(
                page, restricted, size, true, containsAdultFilter(filterIds, forceShowAdult), false
        );

        if (!TextUtils.isEmpty(filterIds)) {
            // The StringBuilder itself is stored; getURLString turns it into text with
            // String.valueOf when encoding.
            pagingPostfixWithParams.put(PARAM_VOD_FILTERS, builder);
        }

        pagingPostfixWithParams.put(PARAM_VOD_FILTERS_LANG, Locale.getDefault().getISO3Language());

        return pagingPostfixWithParams;
    }

    /**
     * dateFrom is epgRequestTime, fixed at construction, so every EPG page request for a channel
     * starts from the same instant.
     */
    private Map<String, Object> getEpgPagingPostfix(final Integer page) {
        final Map<String, Object> pagingPostfix = getPagingPostfix(page);
        pagingPostfix.put(PARAM_DATE_FROM, String.valueOf(epgRequestTime));
        return pagingPostfix;
    }

    /**
     * size is the window length in minutes, at least 1: a 90-minute window (5,400,000 ms) gives
     * 90, a 1 ms window gives 1.
     */
    private Map<String, Object> getTimeFramePostfix(final long from, final long to) {
        return makeParams(PARAM_SIZE, Math.max(1L, (to - from) / 60000L), PARAM_DATE_FROM, from, PARAM_DATE_TO, to);
    }

    /**
     * Starts from page 0 with showAdultContent off, then overwrites it with the caller's value,
     * bypassing the session's adult-channel check.
     */
    public Map<String, Object> getAllPostfix(boolean restricted, boolean showAdult, int size, boolean groupBySeries) {
        final Map<String, Object> pagingPostfixWithParams = getPagingPostfixWithParams(0, restricted, size, groupBySeries, false, false);
        pagingPostfixWithParams.put(PARAM_SHOW_ADULT, showAdult);
        return pagingPostfixWithParams;
    }

    /**
     * Unknown URLs start at page 0.
     */
    private int getCurrentPage(final String url) {
        synchronized (mHash) {
            return mHash.get(url.hashCode(), 0);
        }
    }

    private void incrementPage(final String url, final JSONArray jsonArray) {
        incrementPage(url, jsonArray.length(), REQUEST_PAGE_SIZE);
    }

    /**
     * A short page means the end was reached, so the counter stays and the next call repeats the
     * last page; a full page of 50 moves it on by one.
     */
    private void incrementPage(final String url, final int count, int pageSize) {
        if (count < pageSize) {
            return;
        }
        synchronized (mHash) {
            mHash.put(url.hashCode(), mHash.get(url.hashCode(), 0) + 1);
        }
    }

    /**
     * Rounds down to a 4-minute slot: 1,000,000 ms gives 1,000,000 - 40,000 = 960,000, so searches
     * within one slot send the same dateFrom.
     */
    private long getSearchDateFrom(long time) {
        return time - time % ItvEdgeManager.CACHE_EXPIRE_MILLIS;
    }

    /**
     * For VOD and DVR, results are grouped by series from SERVER_60 up. Live TV searches start at
     * the rounded searchTime and include catch-up from 0 when it is offered.
     */
    public JSONArray getNextSearchPage(final String query, final boolean restricted, final ItvRootObject itvRootObject, final int page, final int size, final long searchTime, String fields)
            throws EdgeCommException, IOException {
        final String searchAddress = getSearchAddress(itvRootObject);
        final Map<String, Object> searchPostfix = getSearchPostfix(query, restricted, page, size);

        switch (itvRootObject.getType()) {
            case VOD:
            case DVR: {
                // Grouping applies only when the server level is SERVER_60 or higher, through
                // DEFAULT_GROUP_BY.
                if (DEFAULT_GROUP_BY) {
                    searchPostfix.put(PARAM_VOD_FILTERS_GROUP_BY, PARAM_VOD_FILTERS_GROUP_BY_VALUE);
                }
                break;
            }
            case LIVE_TV: {
                // Live search starts at the rounded search time, not the current time.
                searchPostfix.put(PARAM_DATE_FROM, String.valueOf(getSearchDateFrom(searchTime)));
                if (sessionDataManager.hasCatchupTV()) {
                    searchPostfix.put(PARAM_CUTV_DATE_FROM, "0");
                }
                break;
            }
        }

        // An empty or null fields value sends no fields restriction.
        if (!TextUtils.isEmpty(fields)) {
            searchPostfix.put(PARAM_SEARCH_FILTERS, fields);
        }

        // parseList passes the root object as the cache key object, so the reply is cached when
        // that root is Cacheable.
        return parseList(getURL(searchAddress, searchPostfix), itvRootObject);
    }

    /**
     * A 1 ms window starting now, which getTimeFramePostfix turns into size 1, so the reply holds
     * the programme running now.
     */
    public JSONArray getCurrentEpgSchedule(final TvChannel tvChannel) throws EdgeCommException, IOException {
        final long currentTimeMillis = System.currentTimeMillis();
        return getTimeFrame(currentTimeMillis, 1L + currentTimeMillis, tvChannel);
    }

    public JSONArray getNextEpgPage(final TvChannel tvChannel) throws EdgeCommException, IOException {
        final String childrenUrl = getChildrenUrl(tvChannel);

        // The page number comes from the counter stored under this channel's children URL.
        final URL url = getURL(childrenUrl, getEpgPagingPostfix(getCurrentPage(childrenUrl)));
        final JSONArray list = parseList(url, tvChannel);

        // The counter is advanced only after a successful fetch, so a failed request is retried at
        // the same page.
        incrementPage(childrenUrl, list);
        return list;
    }

    /**
     * Collects each item's URI in list order and delegates to the array form.
     */
    public JSONArray getAsBulk(final List<? extends CommonInfo> list, final ItvRootObject itvRootObject) throws EdgeCommException, IOException {
        final int size = list.size();
        final String[] array = new String[size];
        for (int i = 0; i < size; ++i) {
            array[i] = list.get(i).getUri();
        }
        return getAsBulk(array, itvRootObject);
    }

    /**
     * Builds {"multibrowse":{"urilist":{"uri":[...]}}}; a JSON error while building is only logged
     * and the request is sent with whatever was built.
     */
    public JSONArray getAsBulk(final String[] array, final ItvRootObject itvRootObject) throws EdgeCommException, IOException {
        final JSONObject request = new JSONObject();
        final JSONObject multibrowse = new JSONObject();
        final JSONObject uriList = new JSONObject();
        try {
            uriList.put("uri", new JSONArray(Arrays.asList(array)));
            multibrowse.put("urilist", uriList);
            request.put("multibrowse", multibrowse);
        } catch (JSONException ex) {
            ItvLog.w(TAG, ex.toString());
        }
        return parseBulkGet(itvRootObject, request);
    }

    public JSONObject getDetails(final CommonInfo commonInfo) throws EdgeCommException, IOException {
        return parseObject(getDetailsUrl(commonInfo));
    }

    /**
     * Fetches the first child of the item and then that child's details; no children, or a parse
     * failure of the child, gives an empty JSON object.
     */
    public JSONObject getFirstPlayable(final CommonInfo commonInfo) throws EdgeCommException, IOException {
        final JSONObject jsonObject = new JSONObject();
        try {
            final JSONArray parseList = parseList(getURL(getChildrenUrl(commonInfo), null), commonInfo);
            if (parseList.length() > 0) {
                // The first child is parsed as a generic common object only so its URI can be used
                // for getDetails.
                return getDetails((CommonInfo) ItvJSONParser.parse(ItvCommonObject.class, parseList.getJSONObject(0)));
            }
        } catch (IllegalArgumentException ex2) {
            ItvLog.w(TAG, ex2.toString());
        } catch (JSONException ex3) {
            ItvLog.w(TAG, ex3.toString());
        } catch (NoSuchMethodException ex4) {
            ItvLog.w(TAG, ex4.toString());
        } catch (IllegalAccessException ex5) {
            ItvLog.w(TAG, ex5.toString());
        } catch (InvocationTargetException ex6) {
            ItvLog.w(TAG, ex6.toString());
        } catch (InstantiationException ex7) {
            ItvLog.w(TAG, ex7.toString());
        }
        return jsonObject;
    }

    public JSONObject getTrailer(final VideoDetails videoDetails) throws EdgeCommException, IOException {
        return parseObject(getTrailerUrl(videoDetails));
    }

    /**
     * Any request failure gives an empty array rather than an exception.
     */
    public JSONArray getReverseEpg(final TvChannel tvChannel) {
        try {
            return getTimeFrame(startTime, epgRequestTime, tvChannel);
        } catch (EdgeCommException ex) {
            return new JSONArray();
        } catch (IOException ex2) {
            return new JSONArray();
        }
    }

    /**
     * Requests the channel's children for the window with a minute-count size and logs how many
     * items came back.
     */
    public JSONArray getTimeFrame(final long from, final long to, final TvChannel tvChannel) throws EdgeCommException, IOException {
        final JSONArray parseList = parseList(getURL(getChildrenUrl(tvChannel), getTimeFramePostfix(from, to)), tvChannel);
        ItvLog.d(TAG, "reverse epg for " + tvChannel.getCallSign() + " from " + from + " to " + to + " contains " + parseList.length() + " items");
        return parseList;
    }

    public JSONArray getAll(final CommonInfo commonInfo) throws EdgeCommException, IOException {
        return getAll(commonInfo, false);
    }

    /**
     * Uses REQUEST_PAGE_SIZE_ALL (2000) in one page and the server-level default for grouping.
     */
    public JSONArray getAll(final CommonInfo commonInfo, final boolean restricted) throws EdgeCommException, IOException {
        return getAll(commonInfo, restricted, false, REQUEST_PAGE_SIZE_ALL, DEFAULT_GROUP_BY);
    }

    /**
     * One request for page 0 with the given size, so a list larger than size is cut off at size
     * items.
     */
    public JSONArray getAll(final CommonInfo commonInfo, boolean restricted, boolean showAdult, int size, boolean isGroup)
            throws EdgeCommException, IOException {
        return parseList(getURL(getChildrenUrl(commonInfo), getAllPostfix(restricted, showAdult, size, isGroup)), commonInfo);
    }

    /**
     * Posts the multibrowse body to the root's bulk endpoint with one retry after a 403, and
     * returns "contents.content" as an array, wrapping a single object reply in a one-item array.
     */
    private JSONArray parseBulkGet(final ItvRootObject itvRootObject, final JSONObject jsonObject)
            throws EdgeCommException, IOException {
        URL bulkGetAddress = getBulkGetAddress(itvRootObject);
        Map<String, String> getPostAuthHeadersMap = getPostAuthHeadersMap();
        try {
            final String string = jsonObject.toString();
            Communicator.HttpResponse response = post(bulkGetAddress, getPostAuthHeadersMap, string);
            String read = response.read();
            // The same headers map is given to doAutoLogin so the retry carries the renewed token.
            if (response.code == 403) {
                ItvLog.i(TAG, "bulk " + response.code);
                if (doAutoLogin(getPostAuthHeadersMap)) {
                    response = post(bulkGetAddress, getPostAuthHeadersMap, string);
                    read = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "bulk " + response.code);
                throw new EdgeCommException(response.code);
            }
            ItvLog.i(TAG, "response length " + read.getBytes().length);
            // A reply without "contents", or whose "content" is neither an array nor an object,
            // becomes an EdgeCommException through the JSONException catch.
            JSONObject contents = new JSONObject(read).getJSONObject("contents");
            JSONArray jsonArray = contents.optJSONArray("content");
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                jsonArray.put(contents.getJSONObject("content"));
            }
            return jsonArray;
        } catch (IOException | JSONException ex) {
            throw new EdgeCommException(ex);
        }
    }

    public JSONArray parseList(final URL url) throws EdgeCommException {
        return parseList(url, null);
    }

    /**
     * Lists sit under "contents"; a favorites reply uses "favoriteContent" in place of "content",
     * and a single object is wrapped into a one-item array.
     */
    public JSONArray parseList(JSONObject json) throws JSONException {
        final JSONArray jsonArray;
        final JSONObject jsonObject = json.getJSONObject("contents");
        // When "favoriteContent" exists but is not an array, the fallback below looks for a
        // "content" object instead.
        if (jsonObject.has("favoriteContent")) {
            jsonArray = jsonObject.optJSONArray("favoriteContent");
        } else {
            jsonArray = jsonObject.optJSONArray("content");
        }
        if (jsonArray == null) {
            final JSONArray jsonArray2 = new JSONArray();
            jsonArray2.put(jsonObject.getJSONObject("content"));
            return jsonArray2;
        }
        return jsonArray;
    }

    /**
     * Transport failures are rethrown as EdgeCommException, but a reply that is not the expected
     * JSON gives an empty array.
     */
    public JSONArray parseList(final URL url, final CommonInfo commonInfo) throws EdgeCommException {
        try {
            // Uses the edge endpoint's GET headers, and the CommonInfo as the cache object, so
            // Cacheable items go through the database cache.
            return parseList(new JSONObject(getJSON(url, getGetAuthHeadersMap(EndPoint.Id.edge), commonInfo, communicator)));
        } catch (IOException ex) {
            logW(ex);
            throw new EdgeCommException(ex);
        } catch (JSONException ex2) {
            logW(ex2);
            return new JSONArray();
        }
    }

    /**
     * The first attempt may come from the cache; a 403 triggers auto-login and one uncached retry,
     * and any final code from 400 up throws with the body.
     */
    public String getJSON(final URL url, final Map<String, String> headers, final Object o, AbsUrlCommunicator communicator)
            throws EdgeCommException, IOException {
        Communicator.HttpResponse withCache = getWithCache(url, headers, o, communicator);
        String read = withCache.read();
        if (withCache.code == 403) {
            ItvLog.i(TAG, "getJSON " + withCache.code);
            if (doAutoLogin(headers)) {
                // The retry uses get rather than getWithCache, so its reply is not written to the
                // cache.
                withCache = get(url, headers);
                read = withCache.read();
            }
        }
        if (withCache.code >= 400) {
            ItvLog.w(TAG, "getJSON " + withCache.code);
            throw new EdgeCommException(withCache.code, read);
        }
        return read;
    }

    /**
     * A null or empty URI throws a 404 EdgeCommException without any request.
     */
    public JSONObject parseUri(final String str) throws EdgeCommException, IOException {
        if (str == null || str.isEmpty()) {
            throw new EdgeCommException(404);
        }
        return parseObject(getServiceAddress() + str);
    }

    private JSONObject parseObject(final String urlString) throws EdgeCommException, IOException {
        return parseObject(urlString, "content");
    }

    private JSONObject parseObject(final String urlString, final String field) throws EdgeCommException, IOException {
        return parseObject(urlString, field, getGetAuthHeadersMap(EndPoint.Id.edge));
    }

    /**
     * Unwraps the named field from the response object. Request, HTTP and parse failures all come
     * out as EdgeCommException.
     */
    private JSONObject parseObject(String urlString, final String field, final Map<String, String> headers)
            throws EdgeCommException, IOException {
        // A malformed URL string throws MalformedURLException before the try block, so it is not
        // converted.
        URL url = getURL(urlString, null);

        try {
            Communicator.HttpResponse httpResponse = get(url, headers);
            String body = httpResponse.read();
            if (httpResponse.code == 403) {
                ItvLog.i(TAG, "parseObject " + httpResponse.code);
                if (doAutoLogin(headers)) {
                    httpResponse = get(url, headers);
                    body = httpResponse.read();
                }
            }
            if (httpResponse.code >= 400) {
                ItvLog.w(TAG, "parseObject response code: " + httpResponse.code);
                throw new EdgeCommException(new EdgeCommError(httpResponse.code, body));
            }

            // Missing field or non-JSON body turns into EdgeCommException through the catch below.
            return new JSONObject(body).getJSONObject(field);
        } catch (IOException | JSONException ex) {
            logW(ex);
            throw new EdgeCommException(ex);
        }
    }

    /**
     * Like parseObject but sends via getAsq and returns an array; with an empty field the whole
     * body must be a JSON array.
     */
    private JSONArray parseArray(String urlString, final String field, final Map<String, String> headers)
            throws EdgeCommException, IOException {
        URL url = getURL(urlString, null);

        try {
            Communicator.HttpResponse httpResponse = getAsq(url, headers);
            String body = httpResponse.read();

            if (httpResponse.code == 403) {
                ItvLog.i(TAG, "parseObject " + httpResponse.code);
                if (doAutoLogin(headers)) {
                    // The retry uses the ASQ get, like the first attempt.
                    httpResponse = getAsq(url, headers);
                    body = httpResponse.read();
                }
            }
            if (httpResponse.code >= 400) {
                ItvLog.w(TAG, "parseObject response code: " + httpResponse.code);
                throw new EdgeCommException(new EdgeCommError(httpResponse.code, body));
            }

            return TextUtils.isEmpty(field)
                    ? new JSONArray(body)
                    : new JSONObject(body).getJSONArray(field);
        } catch (IOException | JSONException ex) {
            logW(ex);
            throw new EdgeCommException(ex);
        }
    }

    private static void logW(final Throwable t) {
        ItvLog.w(TAG, t.toString());
    }

    @Deprecated
    public String getThumbnail(final CommonInfo commonInfo, final ImageUsage imageUsage, final int width, final int height) {
        return getThumbnail(commonInfo, imageUsage, width, height, 0, 0);
    }

    /**
     * Shorthand with no image service URL and no tags, which always takes the image-usage or
     * legacy thumbnail path.
     */
    public String getThumbnail(final CommonInfo commonInfo, final ImageUsage imageUsage, int width, int height, final int maxWidth, final int maxHeight) {
        return getThumbnail(commonInfo, imageUsage, width, height, maxWidth, maxHeight, null, Collections.<String>emptySet(),
                Collections.<String>emptySet());
    }

    /**
     * From SERVER_60 up, tagged types with tags build an image-service URL and other objects use
     * their stored image for the usage; older servers append width and height to the object's
     * thumbnail path.
     */
    public String getThumbnail(final CommonInfo commonInfo, final ImageUsage imageUsage, int width, int height, final int maxWidth, final int maxHeight,
                               final String imageServiceUrl, final Collection<String> mTags, final Collection<String> oTags) {
        if (commonInfo == null) {
            return null;
        }

        if (apiLevel >= SERVER_60) {
            // Asking for any maximum dimension forces png; otherwise the tag path sends no type
            // and the image path keeps the image's own format.
            String imageFormat = (maxWidth > 0 || maxHeight > 0) ? "png" : "";
            // Both tag collections empty means the tag path is skipped even for types that support
            // tags.
            if (useImageTags(commonInfo) && (mTags.size() > 0 || oTags.size() > 0)) {
                // Returns "" rather than null here, which getThumbnailHash then treats as empty as
                // well.
                if (TextUtils.isEmpty(imageServiceUrl)) {
                    ItvLog.w(TAG, "Image service URL is empty!");
                    return "";
                }
                // Example: service URL ".../image", width 320, height 180, no maxima and mtags
                // {poster} give ".../image/TYPE/ID/320/180/0/0?mtags=poster", where TYPE and ID
                // are the object's type text and content id.
                final StringBuilder builder = new StringBuilder();
                builder.append(imageServiceUrl);
                builder.append('/');
                builder.append(commonInfo.getType());
                builder.append('/');
                builder.append(commonInfo.getContentId());
                builder.append('/');
                builder.append(width);
                builder.append('/');
                builder.append(height);
                builder.append('/');
                builder.append(maxWidth);
                builder.append('/');
                builder.append(maxHeight);

                // q tracks whether a query already exists so the first parameter gets '?' and
                // later ones '&'.
                boolean q = imageServiceUrl.contains("?");

                if (!TextUtils.isEmpty(imageFormat)) {
                    final List<String> typeValues = new ArrayList<>(1);
                    typeValues.add(imageFormat);
                    addParameter(builder, q, "type", typeValues);
                    q = true;
                }
                if (mTags.size() > 0) {
                    addParameter(builder, q, "mtags", mTags);
                    q = true;
                }
                if (oTags.size() > 0) {
                    addParameter(builder, q, "otags", oTags);
                }
                return builder.toString();
            }

            final ItvCommonObject.Image image = commonInfo.getImage(imageUsage);
            if (image != null) {
                if (TextUtils.isEmpty(imageFormat)) {
                    imageFormat = image.format;
                }
                // Example: prefix P, suffix S, format jpg, 320 by 180 and no maxima give
                // P/320/180/0/0/S.jpg.
                return image.prefix + "/" + width + "/" + height + "/" + maxWidth + "/" + maxHeight + "/" + image.suffix + "." + imageFormat;
            } else {
                return null;
            }
        }

        // Channel logos on older servers are cropped to a 1.75 aspect ratio before the size is
        // sent.
        if (commonInfo.getType() == ItvObjectType.TV_CHANNEL) {
            final Point fixAspect = fixAspect(width, height, 1.75);
            width = fixAspect.x;
            height = fixAspect.y;
        }
        final String thumbnail = commonInfo.getThumbnail();
        // An object without a thumbnail path gives null.
        return (thumbnail != null) ? (getServiceAddress() + thumbnail + THUMBNAIL_WIDTH + width + THUMBNAIL_HEIGHT + height) : null;
    }

    private static boolean useImageTags(CommonInfo object) {
        return object != null && object.getType().useImageTags();
    }

    /**
     * Appends one parameter whose values are encoded and joined with commas. hasQuery selects '&'
     * over '?'. An empty collection would remove the '='.
     */
    private static void addParameter(final StringBuilder builder, final boolean hasQuery, final String name, final Collection<?> values) {
        builder.append(hasQuery ? '&' : '?');
        builder.append(name);
        builder.append('=');
        for (final Object next : values) {
            builder.append(Uri.encode(String.valueOf(next)));
            builder.append(',');
        }
        builder.deleteCharAt(builder.length() - 1);
    }

    /**
     * Shrinks whichever side is too long to reach the aspect ratio. Example: 200x200 at 1.75
     * becomes 200x114, and 400x100 becomes 175x100.
     */
    private Point fixAspect(int width, int height, final double ratio) {
        if (width / (float) height < ratio) {
            height = (int) (width / ratio);
        } else {
            width = (int) (height * ratio);
        }
        return new Point(width, height);
    }

    /**
     * Example: thumbnail ".../S.jpg" with blur false gives ".../S.jpg?blur=false", and a thumbnail
     * that already has a query gets "&blur=false".
     */
    public String getThumbnailHash(final CommonInfo commonInfo, final ImageUsage imageUsage, final int width, final int height, final int maxWidth, final int maxHeight, final boolean blur, final String imageServiceUrl, final Collection<String> mTags, final Collection<String> oTags) {
        final String thumbnail = getThumbnail(commonInfo, imageUsage, width, height, maxWidth, maxHeight, imageServiceUrl, mTags, oTags);
        // Falls back to the image service URL when no thumbnail can be built.
        return TextUtils.isEmpty(thumbnail) ? imageServiceUrl : (thumbnail + (thumbnail.contains("?") ? '&' : '?') + "blur=" + String.valueOf(blur));
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Posts the purchase JSON with no auto-login retry: 418 gives "{}", below 300 gives the reply
     * body, from 400 up throws the parsed server error, and 300 to 399 throw with just the code.
     */
    public String purchase(final JSONObject jsonObject, final ItvObjectType itvObjectType, final String s, final double n) throws EdgeCommException, IOException {
        URL purchaseAddress = getPurchaseAddress();
        Map<String, String> getPostAuthHeadersMap = getPostAuthHeadersMap();
        try {
            final String string = jsonObject.toString();
            ItvLog.d(TAG, string);
            Communicator.HttpResponse response = post(purchaseAddress, getPostAuthHeadersMap, string);
            int code = response.code;
            String read = response.read();
            // 418 is checked before the success range and answered with an empty JSON object
            // instead of the body.
            if (code == 418) {
                return "{}";
            }
            if (code < 300) {
                return read;
            }

            if (code >= 400) {
                EdgeCommError ingppvPurchaseCode = makeError(code, read);
                ItvLog.w(TAG, ingppvPurchaseCode.toString());
                throw new EdgeCommException(ingppvPurchaseCode);
            }
            ItvLog.w(TAG, "" + response.code);
            throw new EdgeCommException(response.code);

        } catch (IOException ex) {
            ItvLog.w(TAG, ex.toString());
            throw new EdgeCommException(ex);
        }
    }

    /**
     * Reads an ASQ query as plain text; codes from 400 up and I/O failures both give "" rather
     * than an exception.
     */
    public String getAsqData(String query) {
        try {
            Communicator.HttpResponse httpResponse = getAsq(getURL(getAddress() + ASQ_BASE_URL + query, null),
                    getAsqHeaderMap(EndPoint.Id.edge));
            if (httpResponse.code >= 400) {
                ItvLog.w(TAG, "parseList " + httpResponse.code);
                return "";
            }
            String captiveData = httpResponse.read();
            return captiveData;
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Looks up the link host's /.well-known/assetlinks.json and collects each statement's
     * target.package_name, trimmed; failures are logged and give a partial or empty list.
     */
    public ArrayList<String> getPackageNamesFromAppLink(Uri appLink) {
        ArrayList<String> packageNames = new ArrayList<>();
        ItvLog.d(TAG, "appLink = %s is used to generate a link for packageNames.", appLink);
        try {
            // Keeps only scheme and host from the app link, dropping its path, query and port.
            Uri assetLinkJsonUri = new Uri.Builder()
                    .scheme(appLink.getScheme())
                    .authority(appLink.getHost())
                    .path("/.well-known/assetlinks.json")
                    .build();
            // An empty field makes parseArray read the whole reply as a top-level JSON array, and
            // an empty header map sends no authorization.
            JSONArray jsonArray = parseArray(assetLinkJsonUri.toString(), "", new HashMap<String, String>());
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String packageName = jsonArray.optJSONObject(i).optJSONObject("target").optString("package_name");
                    if (!TextUtils.isEmpty(packageName)) {
                        ItvLog.d(TAG, "Found from %s package name = %s", assetLinkJsonUri, packageName);
                        packageNames.add(packageName.trim());
                    }
                }
            }
        } catch (IOException | EdgeCommException ex) {
            logW(ex);
        }
        ItvLog.i(TAG, "packageNames : " + packageNames.toString());
        return packageNames;
    }

    /**
     * Same flow as parseBulkGet: one retry after 403, error from 400 up, and "contents.content"
     * returned as an array even when the server sends a single object.
     */
    public JSONArray getRecordingAssetsInfo(final JSONObject jsonObject) throws MalformedURLException, EdgeCommException {
        URL recordingAssetsInfoAddress = getRecordingAssetsInfoAddress();
        Map<String, String> getPostAuthHeadersMap = getPostAuthHeadersMap();
        try {
            final String string = jsonObject.toString();
            Communicator.HttpResponse response = post(recordingAssetsInfoAddress, getPostAuthHeadersMap, string);
            String read = response.read();
            if (response.code == 403) {
                ItvLog.i(TAG, "rec info " + response.code);
                if (doAutoLogin(getPostAuthHeadersMap)) {
                    response = post(recordingAssetsInfoAddress, getPostAuthHeadersMap, string);
                    read = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "rec info " + response.code);
                throw new EdgeCommException(response.code);
            }
            ItvLog.i(TAG, "response length " + read.getBytes().length);
            JSONObject contents = new JSONObject(read).getJSONObject("contents");
            JSONArray jsonArray = contents.optJSONArray("content");
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                jsonArray.put(contents.getJSONObject("content"));
            }
            return jsonArray;
        } catch (IOException | JSONException ex) {
            throw new EdgeCommException(ex);
        }
    }

    public String getDeviceName() {
        if (deviceData == null) {
            return "";
        } else {
            return deviceData.getDeviceName();
        }
    }

    /**
     * Posts this device's id with the cast device id and returns device.vuId from the reply; a
     * non-JSON reply or missing field throws JSONException.
     */
    public String getDeviceVuId(String castDeviceId) throws IOException, JSONException {
        Log.i(TAG, "getDeviceVuid()");
        JSONObject jSonBody = new JSONObject();
        Map<String, String> headers = getPostAuthHeadersMap();
        URL url = getURL(getServiceAddress() + GET_DEVICE_VUID, null);
        jSonBody.put("deviceId", sessionDataManager.getDeviceId());
        jSonBody.put("castDeviceId", castDeviceId);
        ItvLog.d(TAG, String.format("VUID sent (url: %s), (jsonBody: %s)", url, jSonBody));
        Communicator.HttpResponse response = post(url, headers, jSonBody.toString());
        String responseStr = response.read();
        JSONObject jObj = new JSONObject(responseStr);
        return jObj.getJSONObject("device").getString("vuId");
    }

    /**
     * Loads page 0 with size 0, no chosen filters, unrestricted and no cache, and exposes the
     * result as a promise.
     */
    public Promise<VodFilterResult> getAvailableFiltersPromise(final boolean forceShowAdultFilters) {
        return mBus.network.makePromise(new Callable<Promise<VodFilterResult>>() {
            @Override
            public Promise<VodFilterResult> call() throws Exception {
                return Promise.forValue(getVodFilterResult(null, 0, false, 0, null, forceShowAdultFilters));
            }
        });
    }

    /**
     * Fetches filtered VOD results through the cache when cache is Cacheable; a 403 retries once
     * after auto-login, and anything but 200 throws with the code.
     */
    public VodFilterResult getVodFilterResult(List<VodFilterItem> chosenFilterItems, int page, boolean restricted,
                                              int pageSize, Cacheable cache, boolean forceShowAdult)
            throws IOException, EdgeCommException, JSONException {
        URL url = getVodFiltersAddress(page, restricted, pageSize, chosenFilterItems, forceShowAdult);
        Communicator.HttpResponse response = getWithCache(url, getPostAuthHeadersMap(), cache, communicator);
        ItvLog.d(TAG, "Got " + response.code + " while getting vod filters result - " + url.toString());
        // doAutoLogin() is called without headers, but getPostAuthHeadersMap builds a fresh map,
        // so the retry carries the renewed token.
        if (response.code == 403 && doAutoLogin()) {
            response = getWithCache(url, getPostAuthHeadersMap(), cache, communicator);
        }
        if (response.code == 200) {
            String responseBody = response.read();
            JSONObject jSonResponse = new JSONObject(responseBody);
            return new VodFilterResult(jSonResponse.getJSONObject("result"), pageSize);
        } else {
            throw new EdgeCommException(response.code);
        }
    }

    public Promise<BingeObject> createBingePromise(final Playable playable, final boolean restricted) {
        return mBus.network.makePromise(new Callable<Promise<BingeObject>>() {
            @Override
            public Promise<BingeObject> call() throws Exception {
                // Reads "contents" from the binge reply; an error code makes getBingeJSON throw,
                // which fails the promise.
                return Promise.forValue(new BingeObject(getBingeJSON(playable.getContentId(), restricted, playable.getType()).getJSONObject("contents")));
            }
        });
    }

    private JSONObject getBingeJSON(String contentId, boolean restricted, ItvObjectType itvObjectType) throws Exception {
        final Communicator.HttpResponse httpResponse = get(getURL(getServiceAddress() + BINGE, getBingePostfix(contentId, restricted, itvObjectType)),
                getGetAuthHeadersMap(EndPoint.Id.edge));
        // Checked before reading, so an error reply's body is not consumed or reported.
        if (httpResponse.code >= 400) {
            ItvLog.w(TAG, "parseList " + httpResponse.code);
            throw new EdgeCommException(httpResponse.code);
        }
        final String read = httpResponse.read();
        return new JSONObject(read);
    }

    /**
     * Binge requests never show adult content and send the object type's text as contentType.
     */
    private Map<String, Object> getBingePostfix(final String contentId, final boolean restricted, final ItvObjectType itvObjectType) {
        final Map<String, Object> restrictionPostfixParams = getRestrictionPostfixParams(restricted, false);
        restrictionPostfixParams.put(PARAM_CONTENT_ID, contentId);
        restrictionPostfixParams.put(PARAM_CONTENT_TYPE, itvObjectType);
        return restrictionPostfixParams;
    }

    /**
     * Replaces a channel with the programme running on it, or a season recording with the details
     * of its suggested episode linked back to the season; on failure whatever was resolved so far
     * is returned.
     */
    private CommonInfo resolveChild(CommonInfo commonInfo) {

        try {
            if (commonInfo instanceof TvChannel) {
                final EpgDataManager epg = mSession.getEpg();
                if (epg != null) {
                    final ItvTvAssetObject currentProgram = epg.getCurrentProgram((TvChannel) commonInfo);
                    if (currentProgram != null) {
                        commonInfo = currentProgram;
                    }
                }
            } else if (commonInfo instanceof SeasonRecording) {
                final SeasonRecording seasonRecording = (SeasonRecording) commonInfo;
                commonInfo = getInfo(seasonRecording.getSuggestedEpisode());
                ((SingleRecording) commonInfo).setParentSeason(seasonRecording);
            }
        } catch (Exception ex) {
            ItvLog.d(TAG, "Unable to resolve child.", ex);
        }

        return commonInfo;
    }

    /**
     * Returns the argument itself when it already has full details (TV assets only while they have
     * not started); otherwise fetches through the type's default data manager and enriches the
     * result by kind.
     */
    public CommonInfo getInfo(final CommonInfo commonInfo) throws InstantiationException, EdgeCommException, IOException {

        if (hasDetails(commonInfo) && useTvAssetCache(commonInfo)) {
            return commonInfo;
        }

        final RecordingsDataManager_v3 recordings_v3 = ItvSession.getInstance().getRecordings_v3();
        // The data manager comes from the object's type, so a type without one fails here with an
        // exception rather than returning null.
        final CommonInfo fetched = commonInfo.getType().getDefaultDataManager().get(commonInfo);
        // VOD seasons and series are returned only after their first page has loaded, waiting at
        // most 5 seconds; interrupt, failure or timeout become EdgeCommException.
        if (fetched instanceof ItvVodSeasonObject || fetched instanceof ItvVodSeriesObject) {
            try {
                new SyncAdapter<>(((ItvParentObject) fetched).getPagingPromise()).get(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new EdgeCommException(e);
            } catch (ExecutionException e2) {
                throw new EdgeCommException(e2);
            } catch (TimeoutException e3) {
                throw new EdgeCommException(e3);
            }
        } else if (fetched instanceof SeasonRecording) {
            final SeasonRecording fetchedSeason = (SeasonRecording) fetched;
            // The fetched season takes over the requested season's common info, series id and
            // suggested episode index, which the fetch does not carry.
            if (commonInfo instanceof SeasonRecording) {
                final SeasonRecording requestedSeason = (SeasonRecording) commonInfo;
                fetchedSeason.setCommonInfo(requestedSeason.getCommonInfoUnit());
                fetchedSeason.setSeriesId(requestedSeason.getSeriesId());
                fetchedSeason.setSuggestedEpisodeIdx(requestedSeason.getSuggestedEpisodeIdx());
            } else {
                // Fetched from something other than a season recording, the season borrows the
                // common info of its first recording, if it has any.
                if (fetchedSeason.getRecordings().size() > 0) {
                    final SingleRecording singleRecording = fetchedSeason.getRecordings().get(0);
                    fetchedSeason.setCommonInfo(singleRecording.getCommonInfoUnit());
                }
            }
        } else if (fetched instanceof SingleRecording) {
            final SingleRecording fetchedRecording = (SingleRecording) fetched;
            // The requested recording's common info and parent season are carried over; on
            // non-mobile devices the parent season's list is also refreshed with the fetched
            // recording.
            if (commonInfo instanceof SingleRecording) {
                final SingleRecording requestedRecording = (SingleRecording) commonInfo;
                fetchedRecording.setCommonInfo(requestedRecording.getCommonInfoUnit());

                final SeasonRecording parentSeason = requestedRecording.getParentSeason();
                if (parentSeason != null && !mSession.isMobileDevice()) {
                    parentSeason.updateRecordingsList(fetchedRecording);
                }
                fetchedRecording.setParentSeason(parentSeason);
            }
            // Resolves the recording's schedule through getInfo recursively; any failure leaves
            // the schedule as fetched.
            try {
                fetchedRecording.setSchedule((TvProgram) getInfo(fetchedRecording.getSchedule()));
            } catch (Exception ignored) {
            }

            // Recordings without playback resources get them from the recordings manager, looked
            // up by record task id.
            if (fetchedRecording.getMultiplePlayableResources() == null || fetchedRecording.getMultiplePlayableResources().size() == 0) {
                try {
                    SyncAdapter<RecordingsDataManager_v3.PastRecordChunk> syncAdapter = new SyncAdapter<>(recordings_v3.getRecordingAsset(fetchedRecording.getSrsRecordTaskId()));
                    RecordingsDataManager_v3.PastRecordChunk recAsset = syncAdapter.get();
                    // A null chunk invalidates the recordings cache and retries the lookup exactly
                    // once.
                    if (recAsset == null) {
                        recordings_v3.invalidateRecordings();
                        syncAdapter = new SyncAdapter<>(recordings_v3.getRecordingAsset(fetchedRecording.getSrsRecordTaskId()));
                        recAsset = syncAdapter.get();
                    }
                    // Resources are added to the existing list only; when the recording has a null
                    // list none are added.
                    if (recAsset != null && fetchedRecording.getMultiplePlayableResources() != null) {
                        fetchedRecording.getMultiplePlayableResources().addAll(recAsset.getMultiplePlayableResources());
                    }
                } catch (ExecutionException | InterruptedException e) {
                    ItvLog.w(TAG, "Can't get recording playback resources from RSv3", e);
                }
            }
        }

        // Schedule browse items keep their identity: the fetched details are attached to the
        // input, which is returned instead of the fetched object.
        if (commonInfo instanceof ScheduleBrowse) {
            ((ScheduleBrowse) commonInfo).setDetails(fetched);
            return commonInfo;
        }
        return fetched;
    }

    /**
     * True for anything that is not a TV asset, and for a TV asset only while its start time is
     * still in the future; a started or past programme is fetched again.
     */
    private boolean useTvAssetCache(CommonInfo commonInfo) {
        return !(commonInfo instanceof ItvTvAssetObject) || ((ItvTvAssetObject) commonInfo).getStartDateTime() > System.currentTimeMillis();
    }

    /**
     * Runs getInfo on the network pipeline and wraps its result, so its exceptions fail the
     * promise.
     */
    public Promise<CommonInfo> promiseGetInfo(final CommonInfo itvObject) {
        return mBus.network.makePromise(new Callable<Promise<CommonInfo>>() {
            @Override
            public Promise<CommonInfo> call() throws Exception {
                return Promise.forValue(getInfo(itvObject));
            }
        });
    }

    public static boolean isSearchResult(final CommonInfo commonInfo) {
        return isAssignable(commonInfo, SEARCH_RESULT_CLASSES);
    }

    /**
     * Schedule browse items count as detailed once details have been attached to them.
     */
    private static boolean hasDetails(final CommonInfo commonInfo) {
        boolean result = isAssignable(commonInfo, FINAL_DETAILS_CLASSES);
        if (!result) {
            result = (commonInfo instanceof ScheduleBrowse && ((ScheduleBrowse) commonInfo).getDetails() != null);
        }
        return result;
    }

    /**
     * True when the object's runtime class is the same as, or a subtype of, any class in the
     * array.
     */
    private static boolean isAssignable(final CommonInfo commonInfo, final Class<?>[] array) {
        final Class<? extends CommonInfo> class1 = commonInfo.getClass();
        boolean b = false;
        for (Class<?> isAssignableFrom : array) {
            if (isAssignableFrom.isAssignableFrom(class1)) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Playback details are just the presented info with no second object.
     */
    public Promise<CommonInfo> createPlaybackDetailsPromise(final CommonInfo commonInfo) {
        return createPresentInfoPromise(commonInfo);
    }

    public Promise<VideoDetails> createPresentDetailsPromise(final CommonInfo commonInfo) {
        return createPresentDetailsPromise(commonInfo, null);
    }

    /**
     * Unwraps schedule browse items to their attached details; other results are cast to
     * VideoDetails directly.
     */
    public Promise<VideoDetails> createPresentDetailsPromise(final CommonInfo commonInfo, final CommonInfo commonInfo2) {
        return createPresentInfoPromise(commonInfo, commonInfo2).then(new Functions.F1<VideoDetails, CommonInfo>() {
            @Override
            public VideoDetails apply(final CommonInfo commonInfo) {

                return (commonInfo instanceof ScheduleBrowse
                        ? (VideoDetails) ((ScheduleBrowse) commonInfo).getDetails()
                        : (VideoDetails) commonInfo);
            }
        });
    }

    /**
     * Fetches through AbsDataManager by the object's URI with this manager, on the network
     * pipeline.
     */
    public Promise<CommonInfo> getDetailsPromise(final CommonInfo commonInfo) {
        return mBus.network.makePromise(new Callable<Promise<CommonInfo>>() {
            @Override
            public Promise<CommonInfo> call() throws Exception {
                return Promise.forValue(AbsDataManager.get(commonInfo.getUri(), ItvEdgeManager.this));
            }
        });
    }


    public Promise<CommonInfo> createPresentInfoPromise(final CommonInfo commonInfo) {
        return createPresentInfoPromise(commonInfo, null);
    }

    /**
     * Resolves series, season and episode promises for the item and joins them: the episode's
     * details are returned, with season and series attached to VOD assets; commonInfo2 can supply
     * cached TV season details.
     */
    public Promise<CommonInfo> createPresentInfoPromise(final CommonInfo commonInfo, final CommonInfo commonInfo2) {
        Promise<ItvVodSeriesObject> seriesPromise = null;

        VodAsset vodAsset = null;
        ItvVodAssetObject vodAssetObject = null;
        // A VOD asset is both the suggested episode and the source of its series, taken directly
        // or built from its series URI.
        if (commonInfo instanceof ItvVodAssetObject) {
            final ItvVodAssetObject itvVodAssetObject = (ItvVodAssetObject) commonInfo;
            vodAsset = vodAssetObject = itvVodAssetObject;
            // A series already attached to the asset is reused without a fetch.
            if (itvVodAssetObject.getSeries() != null) {
                seriesPromise = Promise.forValue(itvVodAssetObject.getSeries());
            } else {
                String seriesUri = itvVodAssetObject.getSeriesUri();
                if (!TextUtils.isEmpty(seriesUri)) {
                    seriesPromise = Promise.forValue(new ItvVodSeriesObject(seriesUri));
                }
            }

        } else if (commonInfo.getType() == ItvObjectType.VOD_SERIES) {
            // A VOD series item that is not yet a series object is fetched through getInfo.
            if (commonInfo instanceof ItvVodSeriesObject) {
                seriesPromise = Promise.forValue((ItvVodSeriesObject) commonInfo);
            } else {
                seriesPromise = (Promise) promiseGetInfo(commonInfo);
            }
        }

        // With no series involved, a null-valued promise keeps the chain uniform.
        Promise<ItvVodSeriesObject> seriesPromise2 = (seriesPromise == null) ? Promise.forValue(null) : seriesPromise;
        // checkInvalidate is called before waiting on the series' paging promise, and the chain
        // yields the series once its paging has settled.
        final Promise<ItvVodSeriesObject> seriesPromise3 = seriesPromise2.also(
                (Functions.F1<Promise<ItvVodSeriesObject>, ItvVodSeriesObject>) seriesObject -> {
                    if (seriesObject != null) {
                        seriesObject.getPagingPromise().checkInvalidate();
                        return seriesObject.getPagingPromise().then(o -> seriesObject);
                    } else {
                        return Promise.forValue(null);
                    }
                });

        Promise<ItvVodSeasonObject> seasonPromise = null;

        final VodAsset suggestedVod = vodAsset;
        // A season already attached to the asset is used as is; otherwise it is chosen from the
        // series once that has loaded.
        if (vodAssetObject != null && vodAssetObject.getSeason() != null) {
            seasonPromise = Promise.forValue(vodAssetObject.getSeason());
        } else {
            seasonPromise = seriesPromise3.also(new Functions.F1<Promise<ItvVodSeasonObject>, ItvVodSeriesObject>() {
                @Override
                public Promise<ItvVodSeasonObject> apply(final ItvVodSeriesObject itvVodSeriesObject) {
                    if (itvVodSeriesObject != null) {
                        int seasonIdx = -1;
                        // The season whose URI matches the asset's season URI is preferred.
                        if (suggestedVod != null) {
                            seasonIdx = ListUtils.indexOfUri(itvVodSeriesObject.getSeasonsList(), suggestedVod.getSeasonUri());
                        }
                        // With no asset or no matching season, the series' suggested season index
                        // is used.
                        if (seasonIdx == -1) {
                            seasonIdx = itvVodSeriesObject.getSuggestedSeasonIdx();
                        }
                        // The season's episodes are paged in before the season is handed on.
                        final ItvVodSeasonObject itvVodSeasonObject = itvVodSeriesObject.getSeasonsList().get(seasonIdx);
                        itvVodSeasonObject.getPagingPromise().checkInvalidate();
                        return itvVodSeasonObject.getPagingPromise().then(o -> itvVodSeasonObject);
                    } else {
                        return Promise.forValue(null);
                    }
                }
            });
        }

        Promise<CommonInfo> episodePromise = null;
        ItvTvAssetObject seasonObject = null;
        // Cached season details on the TV asset in commonInfo2 skip the whole VOD season lookup.
        if (commonInfo2 instanceof ItvTvAssetObject && (seasonObject = (ItvTvAssetObject) commonInfo2).getSeasonDetails() != null) {
            episodePromise = Promise.forValue(seasonObject.getSeasonDetails());
        } else {
            final VodAsset finalVod = vodAsset;
            episodePromise = seasonPromise.also(new Functions.F1<Promise<CommonInfo>, ItvVodSeasonObject>() {
                @Override
                public Promise<CommonInfo> apply(final ItvVodSeasonObject itvVodSeasonObject) {
                    int episodeIdx = -1;
                    if (itvVodSeasonObject != null) {
                        // Clamped to the last episode: 3 episodes with suggested index 5 give 2,
                        // and an empty list gives -1, meaning no episode.
                        episodeIdx = Math.min(itvVodSeasonObject.getEpisodeList().size() - 1, itvVodSeasonObject.getSuggestedEpisodeIdx());
                    }
                    // The asset passed in takes priority over the season's suggested episode.
                    CommonInfo episodeInfo = finalVod;
                    if ((episodeInfo == null) && episodeIdx >= 0) {
                        episodeInfo = (CommonInfo) itvVodSeasonObject.getEpisodeList().get(episodeIdx);
                    }

                    // When no episode can be picked, the original item itself is fetched.
                    if (episodeInfo == null) {
                        episodeInfo = commonInfo;
                    }

                    // The follow-up runs on the network pipeline and decorates the fetched details
                    // before returning them.
                    return ItvEdgeManager.this.promiseGetInfo(episodeInfo).then(getNetwork(),
                            new Functions.F1<CommonInfo, CommonInfo>() {
                                @Override
                                public CommonInfo apply(final CommonInfo details) {
                                    // Trailer loading failures are logged and do not fail the
                                    // details promise.
                                    if (details instanceof ItvVodAssetObject && ((ItvVodAssetObject) details).hasTrailer()) {
                                        try {
                                            VodCategoriesManager.loadTrailerObject(ItvEdgeManager.this, (ItvVodAssetObject) details, commonInfo);
                                        } catch (Exception e) {
                                            ItvLog.w(TAG, "Failed to load VOD trailer", e);
                                        }
                                    }
                                    // Recordings other than season recordings get their bookmark
                                    // position from the server on SERVER_60 and above.
                                    if (getApiLevel() >= SERVER_60 && details instanceof TvRecording && details instanceof Playable && !(details instanceof SeasonRecording)) {
                                        final TvRecording tvRecording = (TvRecording) details;
                                        ((Playable) details).setPosition(getRecordingsBookmark(tvRecording));
                                    }
                                    // Channels become their running programme and season
                                    // recordings their suggested episode.
                                    return resolveChild(details);
                                }
                            }
                    );
                }
            });
        }

        // The group function receives the futures in the order passed below: episode, season,
        // series.
        return new PromiseGroup<CommonInfo, Object>(new Functions.FN<Future<CommonInfo>, Future<Object>>() {
            @Override
            public Future<CommonInfo> apply(final Future<Object>... array) {
                CommonInfo commonInfo = null;
                try {
                    // A failed episode future is returned as it is, so the failure reaches the
                    // caller.
                    commonInfo = (CommonInfo) array[0].get();
                } catch (Exception ignored) {
                    return (Future) array[0];
                }
                // Season and series failures are ignored, leaving the asset without them; for TV
                // seasons, the resolved season is cached on commonInfo2 for later calls.
                if (commonInfo instanceof ItvVodAssetObject) {
                    final ItvVodAssetObject vodAssetObject = (ItvVodAssetObject) commonInfo;
                    try {
                        vodAssetObject.setSeason((ItvVodSeasonObject) array[1].get());
                        vodAssetObject.setSeries((ItvVodSeriesObject) array[2].get());
                    } catch (Exception ignored) {
                    }
                } else if (commonInfo instanceof ItvTvSeasonObject && commonInfo2 instanceof ItvTvAssetObject) {
                    ((ItvTvAssetObject) commonInfo2).setSeasonDetails((ItvTvSeasonObject) commonInfo);
                }
                return new Present<CommonInfo>(commonInfo);
            }
        }, Promise.upcast(episodePromise), Promise.upcast(seasonPromise), Promise.upcast(seriesPromise3));
    }

    /**
     * Fetches the full item first, since the passed object may not carry its source list.
     */
    private TvProgram resolveTvSource(final MultipleAvailableSources multipleAvailableSources, final long time)
            throws EdgeCommException, IOException, InstantiationException {
        return resolveTvSource((MultipleSources) getInfo((CommonInfo) multipleAvailableSources), time);
    }

    /**
     * Picks the running source first, then the first one with catch-up at the given time, then the
     * first source. Returns null only when there are no sources.
     */
    private TvProgram resolveTvSource(final MultipleSources multipleSources, final long time) {
        final ItvSourcedProgramObject[] sources = multipleSources.getSources();
        for (ItvSourcedProgramObject itvSourcedProgramObject : sources) {
            if (itvSourcedProgramObject.isCurrentlyRunning()) {
                return itvSourcedProgramObject;
            }
        }
        for (ItvSourcedProgramObject source : sources) {
            if (source.isCatchupEnabled(time)) {
                return source;
            }
        }
        return (sources.length > 0) ? sources[0] : null;
    }

    /**
     * Prefers the episode running at the given time, then the first episode, and falls back to the
     * season itself when neither yields a source.
     */
    private CommonInfo resolveTvSeason(final TvSeason tvSeason, final long time)
            throws EdgeCommException, IOException, InstantiationException {
        final EpisodeItem[] episodes = tvSeason.getEpisodes();
        // A running episode whose sources are all unusable drops through to the first-episode
        // attempt.
        final EpisodeItem currentlyRunningEpisode = PlaybackUtils.getCurrentlyRunningEpisode(tvSeason, time);
        if (currentlyRunningEpisode != null) {
            final TvProgram tvSource = resolveTvSource(currentlyRunningEpisode, time);
            if (tvSource != null) {
                return tvSource;
            }
        }
        if (episodes.length > 0) {
            final TvProgram tvSource2 = resolveTvSource(episodes[0], time);
            if (tvSource2 != null) {
                return tvSource2;
            }
        }
        return tvSeason;
    }


    /**
     * Search results are used as they are, while other objects are fetched first. VOD series (when
     * resolveVodSeriesEpisode is set) and TV movies are then turned into presented details. For a
     * movie, its first source is resolved too. Any step that fails returns the last good value.
     */
    public CommonInfo resolveSearchResult(final CommonInfo commonInfo, final boolean resolveVodSeriesEpisode)
            throws EdgeCommException, IOException, InstantiationException {
        CommonInfo info;
        if (isSearchResult(commonInfo)) {
            info = commonInfo;
        } else {
            info = getInfo(commonInfo);
        }
        CommonInfo presented;
        // VOD series are turned into their presented episode only when the caller asks; otherwise
        // they are returned as fetched.
        if (resolveVodSeriesEpisode && info instanceof ItvVodSeriesObject) {
            try {
                presented = new SyncAdapter<CommonInfo>(createPresentInfoPromise(info)).get();
            } catch (Exception ex) {
                return info;
            }
        } else {
            // Anything that is neither a requested series nor a TV movie is returned as fetched or
            // given.
            if (!(info instanceof ItvTvMovieObject)) {
                return info;
            }
            try {
                presented = new SyncAdapter<CommonInfo>(createPresentInfoPromise(info)).get();
            } catch (Exception ex2) {
                return info;
            }
            try {
                // Takes the movie's first source; an empty source list or a non-sourced result
                // leaves the movie details in place.
                presented = new SyncAdapter<CommonInfo>(createPresentInfoPromise(((MultipleSources) presented).getSources()[0])).get();
            } catch (Exception ex3) {
                // keep the movie details when its first source can't be resolved
            }
        }

        return presented;
    }

    /**
     * After resolving the search result, a season becomes a playable source at the current time
     * and a multi-source item its running, catch-up or first source.
     */
    public CommonInfo resolveSearch(final CommonInfo commonInfo) throws EdgeCommException, IOException, InstantiationException {
        CommonInfo resolved = resolveSearchResult(commonInfo, true);
        final long currentTimeMillis = System.currentTimeMillis();
        if (resolved instanceof TvSeason) {
            resolved = resolveTvSeason((TvSeason) resolved, currentTimeMillis);
        } else if (resolved instanceof MultipleSources) {
            final TvProgram tvSource = resolveTvSource((MultipleSources) resolved, currentTimeMillis);
            if (tvSource != null) {
                resolved = tvSource;
            }
        }
        return resolved;
    }

    /**
     * Runs resolveSearch on the network pipeline; its exceptions fail the promise.
     */
    public Promise<CommonInfo> promiseResolveSearch(final CommonInfo searchResult) {
        return getNetwork().makePromise(new Callable<Promise<CommonInfo>>() {
            @Override
            public Promise<CommonInfo> call() throws Exception {
                return Promise.forValue(resolveSearch(searchResult));
            }
        });
    }

    public Pipeline getNetwork() {
        return mBus.network;
    }

    public long getVodBookmarkTime() {
        return lastBookmarkTime;
    }

    public void setVodBookmarkTimeNow() {
        lastBookmarkTime = System.currentTimeMillis();
    }

    public String getNextPageUrl(final String urlString, final boolean restricted, final int page, final int size) {
        return getNextPageUrl(urlString, restricted, page, size, false, false);
    }

    /**
     * Throws IllegalArgumentException for an empty URL; grouping follows the server-level default.
     */
    public String getNextPageUrl(final String urlString, final boolean restricted, final int page,
                                 final int size, final boolean showAdult, final boolean getPlaybackResources) {
        if (TextUtils.isEmpty(urlString)) {
            throw new IllegalArgumentException("Url is empty: " + urlString);
        }
        return getURLString(urlString, getPagingPostfixWithParams(page, restricted, size, DEFAULT_GROUP_BY, showAdult, getPlaybackResources));
    }

    /**
     * Builds the full address from the item's URI under the service path before adding the paging
     * query.
     */
    public String getNextPageUrl(final CommonInfo commonInfo, final boolean restricted, final int page, final int size) {
        return getNextPageUrl(getServiceAddress() + commonInfo.getUri(), restricted, page, size);
    }

    /**
     * Runs getToken on the network pipeline, so its 404 empty object and error codes reach the
     * promise.
     */
    public Promise<JSONObject> generateTokenPromise() {
        return mBus.network.makePromise(new Callable<Promise<JSONObject>>() {
            @Override
            public Promise<JSONObject> call() throws Exception {
                return Promise.forValue(getToken());
            }
        });
    }

    /**
     * Builds the getPaseoDataUrl request body from the session id, device CAS id, content and
     * playback resource fields and the device descriptors; deviceData must be set.
     */
    private String generatePaseoPostData(final String str, final String str2, final PlayableResource playableResource, final Playable playable) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        final DeviceFollowData deviceData = getDeviceData();
        jsonObject.put("session_id", str);
        jsonObject.put("device_cas_id", str2);
        jsonObject.put("content_id", playable.getCommonInfoUnit().getContentId());
        jsonObject.put("content_url", playableResource.getPlaybackUrl());
        jsonObject.put("protocol", playableResource.getPlayableProtocol().name());
        jsonObject.put("encryption", playableResource.getEncryptionType());
        jsonObject.put("device_type", deviceData.getDeviceFollowArgType());
        jsonObject.put("device_os", deviceData.getDevicePlatform());
        jsonObject.put("device_brand", deviceData.getDeviceBrand());
        jsonObject.put("device_model", deviceData.getDeviceModel());
        jsonObject.put("app_version", deviceData.getVersion());
        return jsonObject.toString();
    }

    /**
     * Posts to the URL held by the session data manager: 200 yields the reply JSON, 403 fails with
     * TokenExpired, and other codes fail with the parsed server error.
     */
    public Promise<JSONObject> getPaseoDataPromise(final String str, final String str2, final PlayableResource playableResource, final Playable playable) {
        return mBus.network.makePromise(new Callable<Promise<JSONObject>>() {
            @Override
            public Promise<JSONObject> call() throws Exception {
                final String generatePaseoPostData = generatePaseoPostData(str, str2, playableResource, playable);
                final URL url = new URL(sessionDataManager.getPaseoDataUrl());
                final Map<String, String> authHeadersMap = getPostAuthHeadersMap();
                final Communicator.HttpResponse post = post(url, authHeadersMap, generatePaseoPostData);
                final String read = post.read();
                final int code = post.code;
                if (code == 200) {
                    return Promise.forValue(new JSONObject(read));
                }
                // No auto-login here; a 403 is reported as TokenExpired for the caller to handle.
                if (code == 403) {
                    throw new EdgeCommException.TokenExpired(read);
                }
                throw new EdgeCommException(makeError(code, read));
            }
        });
    }

    public DeviceFollowData getDeviceData() {
        return deviceData;
    }

    public void setDeviceData(final DeviceFollowData deviceFollowData) {
        deviceData = deviceFollowData;
    }

    /**
     * Example: ".../api/content/item/season/12" gives true, but
     * ".../api/content/item/season/12?restricted=false" gives false because the flag is already
     * present.
     */
    private static boolean shouldAddRestricted(String url) {
        if (!QUERY_RESTRICTED.matcher(url).find()) {
            for (final Pattern pattern : MATCH_ADD_RESTRICTED) {
                if (pattern.matcher(url).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Chains asset details, then the asset's season or metadata details, then the episode matching
     * the asset's program id, then that episode's sources, and finally live season bookmarks,
     * filling the bundle at each step.
     */
    public Promise<TvInfoBundleObject> createBrowseProgramPromise(final TvInfoBundleObject tvInfoBundleObject, final CommonInfo commonInfo) {
        return createPresentDetailsPromise(commonInfo).also(new Functions.F1<Promise<VideoDetails>, VideoDetails>() {
            @Override
            public Promise<VideoDetails> apply(final VideoDetails object) {
                tvInfoBundleObject.setAsset(object);
                // An asset without a season object falls back to its metadata object.
                final CommonInfo seasonObject = ((TvAsset) object).getSeasonObject();
                return createPresentDetailsPromise((seasonObject == null) ? ((TvAsset) object).getMetadataObject() : seasonObject);
            }
        }).also(new Functions.F1<Promise<VideoDetails>, VideoDetails>() {
            @Override
            public Promise<VideoDetails> apply(final VideoDetails videoDetails) {
                // Only a season is searched for the matching episode; any other details are passed
                // on unchanged.
                if (videoDetails.getType() == ItvObjectType.SEASON) {
                    tvInfoBundleObject.setSeason(videoDetails);
                    final List<EpisodeItem> list = Arrays.asList(((TvSeason) tvInfoBundleObject.getSeason()).getEpisodes());
                    final String contentId = ((TvAsset) tvInfoBundleObject.getAsset()).getTvAssetUnit().getProgramId();
                    for (final EpisodeItem episodeItem : list) {
                        // Episodes are matched by content id against the asset's program id.
                        if (episodeItem.getContentId().equals(contentId)) {
                            return createPresentDetailsPromise(episodeItem);
                        }
                    }
                    return null;
                }
                return Promise.forValue(videoDetails);
            }
        }).also(new Functions.F1<Promise<TvInfoBundleObject>, VideoDetails>() {
            @Override
            public Promise<TvInfoBundleObject> apply(final VideoDetails videoDetails) {
                // A null step result leaves the bundle with an empty source list instead of
                // failing.
                if (videoDetails != null) {
                    tvInfoBundleObject.setSourceList(Arrays.asList(((MultipleSources) videoDetails).getSources()));
                } else {
                    tvInfoBundleObject.setSourceList(new ArrayList<>());
                }
                return createGetLiveSeasonBookmarksPromise(tvInfoBundleObject);
            }
        });
    }

    /**
     * For search hits, a season resolves to its selected live episode, whose sources are listed
     * and whose first source becomes the bundle's asset before bookmarks are fetched.
     */
    public Promise<TvInfoBundleObject> createBrowseSearchPromise(final TvInfoBundleObject tvInfoBundleObject, final CommonInfo commonInfo) {
        return createPresentDetailsPromise(commonInfo).also(new Functions.F1<Promise<VideoDetails>, VideoDetails>() {
            @Override
            public Promise<VideoDetails> apply(final VideoDetails videoDetails) {
                if (videoDetails.getType() == ItvObjectType.SEASON) {
                    tvInfoBundleObject.setSeason(videoDetails);
                    final List<EpisodeItem> list = Arrays.asList(((TvSeason) tvInfoBundleObject.getSeason()).getEpisodes());
                    // A negative position from the selection helper is raised to 0, so the first
                    // episode is used.
                    return createPresentDetailsPromise(list.get(Math.max(0, UIUtils.getSelectedEpisodePositionLive(null, list))));
                }
                return Promise.forValue(videoDetails);
            }
        }).also((Functions.F1<Promise<VideoDetails>, VideoDetails>) videoDetails -> {
            tvInfoBundleObject.setSourceList(Arrays.asList(((MultipleSources) videoDetails).getSources()));
            // The first source is presented as the asset.
            return createPresentDetailsPromise(tvInfoBundleObject.getSourceList().get(0));
        }).also((Functions.F1<Promise<TvInfoBundleObject>, VideoDetails>) videoDetails2 -> {
            tvInfoBundleObject.setAsset(videoDetails2);
            return createGetLiveSeasonBookmarksPromise(tvInfoBundleObject);
        });
    }

    /**
     * Presents the episode's sources and picks the one on the same channel at the same start time
     * as the episode's main source, else the first source.
     */
    public Promise<TvInfoBundleObject> createEpisodePromise(final TvInfoBundleObject tvInfoBundleObject, final CommonInfo commonInfo) {
        return createPresentDetailsPromise(commonInfo).also((Functions.F1<Promise<VideoDetails>, VideoDetails>) videoDetails -> {
            tvInfoBundleObject.setSourceList(Arrays.asList(((MultipleSources) videoDetails).getSources()));
            for (ItvSourcedProgramObject sources : tvInfoBundleObject.getSourceList()) {
                // Channel id and start time are compared with ==, so they match only when both are
                // exactly equal.
                if (sources.getChannelId() == ((ItvTvEpisodeItemObject) commonInfo).getMainSource().getChannelId() &&
                        sources.getStartDateTime() == ((ItvTvEpisodeItemObject) commonInfo).getMainSource().getStartDateTime()) {
                    return createPresentDetailsPromise(sources);
                }
            }
            return createPresentDetailsPromise(tvInfoBundleObject.getSourceList().get(0));
        }).also((Functions.F1<Promise<TvInfoBundleObject>, VideoDetails>) videoDetails2 -> {
            tvInfoBundleObject.setAsset(videoDetails2);
            return Promise.forValue(tvInfoBundleObject);
        });
    }

    /**
     * From SERVER_10570 up a bundle with a season gets its episode bookmarks refreshed; otherwise
     * the bundle passes through unchanged.
     */
    private Promise<TvInfoBundleObject> createGetLiveSeasonBookmarksPromise(TvInfoBundleObject tvInfoBundleObject) {
        return mBus.network.makePromise((Callable<Promise<TvInfoBundleObject>>) () -> {
            if (tvInfoBundleObject.getSeason() != null && apiLevel >= SERVER_10570) {
                updateLiveSeason((ItvTvSeasonObject) tvInfoBundleObject.getSeason());
                return Promise.forValue(tvInfoBundleObject);
            } else {
                return Promise.forValue(tvInfoBundleObject);
            }
        });
    }

    /**
     * Same gate as the bundle form; the season object is returned either way.
     */
    public Promise<VideoDetails> createGetLiveSeasonBookmarksPromise(final ItvTvSeasonObject seasonObject) {
        return mBus.network.makePromise(new Callable<Promise<VideoDetails>>() {
            @Override
            public Promise<VideoDetails> call() {
                if (apiLevel >= SERVER_10570) {
                    updateLiveSeason(seasonObject);
                    return Promise.forValue(seasonObject);
                } else {
                    return Promise.forValue(seasonObject);
                }
            }
        });
    }

    /**
     * Posts one TV_SCHEDULE entry per episode to the bookmark list endpoint and copies positions
     * back; non-200 replies and every failure are logged or ignored, leaving bookmarks unchanged.
     */
    private void updateLiveSeason(ItvTvSeasonObject seasonObject) {
        try {
            JSONObject jsonObject = getLiveBookmarkListJson(seasonObject.getEpisodes());
            final Communicator.HttpResponse response = post(getBookmarkListAddress(), getPostAuthHeadersMap(), jsonObject.toString());
            if (response.code == 200) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.read());
                    updateLiveSeasonBookmarks(seasonObject, jsonResponse);
                } catch (Exception ex2) {
                    ItvLog.d(TAG, "Can't parse bookmark list", ex2);
                }
            }
        } catch (Exception ex) {
            ItvLog.d(TAG, "Can't parse bookmark list", ex);
        }
    }

    /**
     * Each entry holds the main source's content id and the enum name TV_SCHEDULE.
     */
    private JSONObject getLiveBookmarkListJson(EpisodeItem[] episodes) throws JSONException {
        JSONArray arrayJson = new JSONArray();
        for (EpisodeItem episodeItem : episodes) {
            arrayJson.put(getBookmarkJson(episodeItem.getMainSource().getContentId(), ItvObjectType.TV_SCHEDULE.name()));
        }
        JSONObject masterObject = new JSONObject();
        masterObject.put("contents", arrayJson);
        return masterObject;
    }

    /**
     * Nested scan matching episode content ids to reply entries; episodes absent from the reply
     * keep their current position, and an entry without a position sets 0.
     */
    private void updateLiveSeasonBookmarks(ItvTvSeasonObject seasonObject, JSONObject jsonObject) throws JSONException {
        JSONArray jsonContent = jsonObject.getJSONArray("contents");
        for (EpisodeItem episodeItem : seasonObject.getEpisodes()) {
            for (int i = 0; i < jsonContent.length(); i++) {
                if (episodeItem.getMainSource().getContentId().equals(((JSONObject) jsonContent.get(i)).optString("contentId"))) {
                    episodeItem.getMainSource().setBookmarkPosition(((JSONObject) jsonContent.get(i)).optInt("bookmarkPosition"));
                    break;
                }
            }
        }
    }

    /**
     * From SERVER_10570 up, refreshes bookmark positions of every recording in the recording's
     * parent season; failures are logged and the recording is returned either way.
     */
    public Promise<VideoDetails> createGetRecordingBookmarksPromise(final SingleRecording seasonRecording) {
        return mBus.network.makePromise(new Callable<Promise<VideoDetails>>() {
            @Override
            public Promise<VideoDetails> call() {
                if (apiLevel >= SERVER_10570) {
                    try {
                        // Bookmarks are requested for the whole parent season, not just this
                        // recording, so the parent season must be set.
                        JSONObject jsonObject = getRecordingBookmarkListJson(seasonRecording.getParentSeason().getRecordings());
                        final Communicator.HttpResponse response = post(getBookmarkListAddress(), getPostAuthHeadersMap(), jsonObject.toString());
                        if (response.code == 200) {
                            try {
                                JSONObject jsonResponse = new JSONObject(response.read());
                                updateRecordingSeasonBookmarks(seasonRecording.getParentSeason(), jsonResponse);
                            } catch (Exception ex2) {
                                ItvLog.d(TAG, "Can't parse bookmark list", ex2);
                            }
                        }
                    } catch (Exception ex) {
                        ItvLog.d(TAG, "Can't parse bookmark list", ex);
                    }
                    return Promise.forValue(seasonRecording);
                } else {
                    return Promise.forValue(seasonRecording);
                }
            }
        });
    }

    /**
     * One RECORDING entry per recording, keyed by the recording id.
     */
    private JSONObject getRecordingBookmarkListJson(List<SingleRecording> singleRecordings) throws JSONException {
        JSONArray arrayJson = new JSONArray();
        for (SingleRecording s : singleRecordings) {
            arrayJson.put(getBookmarkJson(s.getId(), ItvObjectType.RECORDING.name()));
        }
        JSONObject masterObject = new JSONObject();
        masterObject.put("contents", arrayJson);
        return masterObject;
    }

    /**
     * Copies each matching entry's bookmarkPosition onto the recording; unmatched recordings keep
     * their position.
     */
    private void updateRecordingSeasonBookmarks(SeasonRecording seasonRecording, JSONObject jsonObject) throws JSONException {
        JSONArray jsonContent = jsonObject.getJSONArray("contents");
        for (SingleRecording singleRecording : seasonRecording.getRecordings()) {
            for (int i = 0; i < jsonContent.length(); i++) {
                if (singleRecording.getId().equals(((JSONObject) jsonContent.get(i)).optString("contentId"))) {
                    singleRecording.setPosition(((JSONObject) jsonContent.get(i)).optInt("bookmarkPosition"));
                    break;
                }
            }
        }
    }

    /**
     * Shared entry shape for bookmark list requests: contentId and contentType.
     */
    private JSONObject getBookmarkJson(String contentId, String contentType) throws JSONException {
        JSONObject masterObject = new JSONObject();
        masterObject.put(PARAM_CONTENT_ID, contentId);
        masterObject.put(PARAM_CONTENT_TYPE, contentType);
        return masterObject;
    }

    private URL getBookmarkListAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + BOOKMARKS_LIST_URL, null);
    }

    /**
     * Posts the account JSON built with the pin and parses the updated account from the reply.
     */
    public UserAccountFullInfo updateAccount(UserAccountObject object, String pin) throws JSONException, IOException, EdgeCommException {
        JSONObject masterObject = object.toServerJsonObject(pin);
        return parseUserInfo(post(getUpdateAccountAddress(), getPostAuthHeadersMap(), masterObject.toString()));
    }

    /**
     * Reads the account by id with the edge GET headers, with no auto-login retry.
     */
    public UserAccountFullInfo getAccountInfo(UserAccountObject userAccountNonFullInfo) throws JSONException, IOException, EdgeCommException {
        return parseUserInfo(get(getGetAccountAddress(userAccountNonFullInfo), getGetAuthHeadersMap(EndPoint.Id.edge)));
    }

    /**
     * Any non-success reply throws with its code; a success is expected to carry a
     * "customerAccount" object.
     */
    private UserAccountFullInfo parseUserInfo(final Communicator.HttpResponse response) throws JSONException, EdgeCommException {
        UserAccountFullInfo userAccountFullInfo = null;

        final String read = response.read();
        if (!response.isSuccess()) {
            throw new EdgeCommException(response.code);
        }
        final JSONObject jsonObject = new JSONObject(read).getJSONObject("customerAccount");

        userAccountFullInfo = new UserAccountFullInfo(jsonObject);
        return userAccountFullInfo;
    }

    /**
     * Loads the ratings list on the network pipeline.
     */
    public Promise<List<ItvRating>> promiseRatings() {
        return mBus.network.makePromise(() -> Promise.forValue(getRatings()));
    }

    public List<ItvRating> getRatings()
            throws IOException, JSONException, EdgeCommException, NoSuchMethodException,
            InstantiationException, IllegalAccessException, InvocationTargetException
    {
        // The ratings list uses the regular list parsing, so a malformed reply gives an empty
        // list.
        return ItvJSONParser.parseFromArray(parseList(getGetRatingsAddress()), ItvRating.class);
    }

    /**
     * Parses the similar-titles list into common objects.
     */
    public List<CommonInfo> getSimilarTitles(ItvObjectType itvObjectType, String contentId, boolean isParentalLocked) throws EdgeCommException, IOException {
        JSONArray resultArray = parseList(getSimilarTitlesAddress(itvObjectType, contentId, isParentalLocked));
        return new ItvList<CommonInfo>().parseFromJSONArray(resultArray);
    }

    private URL getSimilarTitlesAddress(ItvObjectType itvObjectType, String contentId, boolean isParentalLocked) throws MalformedURLException {
        // The PPV similar-titles endpoint is used whenever the PPV controller is enabled.
        String url = ItvSession.getInstance().getPpvController().isPpvEnabled() ? SIMILAR_TITLES_PPV : SIMILAR_TITLES;
        return getURL(getServiceAddress() + url, getSimilarTitlesPostfixParams(itvObjectType, contentId, isParentalLocked));
    }

    /**
     * Page 0, size 6, grouped by series; the content id goes under contentID, spelled differently
     * from the binge contentId.
     */
    private Map<String, Object> getSimilarTitlesPostfixParams(ItvObjectType itvObjectType, String contentId, boolean isParentalLocked) {
        Map<String, Object> params = getPagingPostfixWithParams(0, isParentalLocked, 6, true, false, false);
        params.put(PARAM_CONTENT_TYPE, itvObjectType);
        params.put(PARAM_CONTENT_ID_SIMILAR, contentId);
        return params;
    }

    public String getImagesUrl() {
        return imagesUrl;
    }

    public void setImagesUrl(String imagesUrl) {
        this.imagesUrl = imagesUrl;
    }

    /**
     * Both configuration getters share getConfiguration and differ only in the stripes page path.
     */
    public JSONObject getConfigurablePages(String regionId, String deviceType)
            throws IOException, EdgeCommException, JSONException {

        return getConfiguration(CONFIGURABLE_PAGES_URL, regionId, deviceType);
    }

    public JSONObject getConfigurableNavigation(String regionId, String deviceType)
            throws IOException, EdgeCommException, JSONException {

        return getConfiguration(NAV_PANEL_URL, regionId, deviceType);
    }

    /**
     * Checks password and then username locally with a 400 error, then posts the device
     * provisioning JSON with the credentials; codes from 400 up throw the parsed server error.
     */
    public ProvisionCredentialsResult provisionCredentials(final String login, final String pass, final SessionDataManager.UsernameType usernameType)
            throws IOException, EdgeCommException, JSONException {
        if (TextUtils.isEmpty(pass)) {
            throw new EdgeCommException(makeError(400, "Password can not be empty!"));
        }

        if (TextUtils.isEmpty(login)) {
            throw new EdgeCommException(makeError(400, "Username can not be empty!"));
        }

        // deviceData must have been set through setDeviceData or resync before provisioning.
        final JSONObject postData = deviceData.provisionJSON();
        postData.put("type", usernameType.value);
        postData.put("username", login);
        postData.put("password", pass);
        postData.put("identifier", deviceData.getUuid());

        final Communicator.HttpResponse post = post(getProvisionAddress(), getPostAuthHeadersMap(), postData.toString());
        if (post.code >= 400) {
            final EdgeCommError makeError = makeError(post.code, post.read());
            throw new EdgeCommException(makeError);
        } else {
            return new ProvisionCredentialsResult(new JSONObject(post.read()));
        }
    }

    /**
     * Same flow as credential provisioning, but the token goes to the provider-specific OAuth
     * path.
     */
    public ProvisionCredentialsResult provisionTokenAuthCredentials(String token, String provider)
            throws IOException, EdgeCommException, JSONException {

        final JSONObject postData = deviceData.provisionJSON();
        postData.put("token", token);
        postData.put("identifier", deviceData.getUuid());

        final Communicator.HttpResponse post = post(getProvisionTokenAuthAddress(provider), getPostAuthHeadersMap(), postData.toString());
        if (post.code >= 400) {
            final EdgeCommError makeError = makeError(post.code, post.read());
            throw new EdgeCommException(makeError);
        } else {
            return new ProvisionCredentialsResult(new JSONObject(post.read()));
        }

    }

    private URL getProvisionAddress() throws MalformedURLException {
        return getURL(getLoginAddress() + PROVISION_CREDENTIALS, null);
    }

    private URL getProvisionTokenAuthAddress(String provider) throws MalformedURLException {
        return getURL(getLoginAddress() + PROVISION_TOKEN_AUTHENTICATION + provider, null);
    }

    private URL getProvisionDeviceAddress() throws MalformedURLException {
        return getURL(getLoginAddress() + PROVISION_DEVICE, null);
    }

    /**
     * Opens a session for the account with the device token; a success stores the SessionResult
     * and derives the API level, edge and image URLs, CAS and license bases and purchase
     * permission from it.
     */
    public void getSession(final String id, final String deviceToken) throws IOException, JSONException, EdgeCommException {
        final JSONObject postData = deviceData.provisionJSON();
        postData.put("deviceToken", deviceToken);

        final Communicator.HttpResponse post = post(getSessionAddress(id), getPostAuthHeadersMap(), postData.toString());
        if (post.code >= 400) {
            final String errorBody = post.read();
            // A 403 without a wrapped server error is treated as an expired token and reported as
            // TokenExpired.
            if (post.code == 403 && !errorBody.contains("MinervaError")) {
                throw new EdgeCommException.TokenExpired(errorBody);
            }

            final EdgeCommError makeError = makeError(post.code, errorBody);
            throw new EdgeCommException(makeError);
        } else {
            final JSONObject jsonObject = new JSONObject(post.read());
            // The authorization token comes from the reply header, not the body.
            final String authorizationToken = post.getHeaderField(HeaderKey.AUTHORIZATION);
            sessionResult = new SessionResult(jsonObject, authorizationToken);
            // Sets the static API level first, so later thumbnail and grouping decisions follow
            // this server.
            setApiLevel(sessionResult.getServerVersion());
            setEdgeUrl(sessionResult.getEndPointUrl(EndPoint.Id.edge));
            // The images URL is the image service endpoint with "image" appended by appendPath.
            setImagesUrl(appendPath(sessionResult.getEndPointUrl(EndPoint.Id.imagesvc), "image"));
            CAS_SERVER = getCASServer();
            WIDEVINE_BASE_URL = sessionResult.getEndPointUrl(EndPoint.Id.widevine);
            // Managed devices may always purchase, regardless of the session reply.
            if (mSession.isMangedDevice()) {
                purchaseAllowed = true;
            } else {
                purchaseAllowed = sessionResult.isPurchaseAllowed();
            }
        }
    }

    /**
     * Afterwards no authorization header is added to requests until getSession runs again.
     */
    public void clearSessionResult() {
        this.sessionResult = null;
    }

    public SessionResult getSessionResult() {
        return sessionResult;
    }

    private String getCASServer() {
        String endPointUrlCas = sessionResult.getEndPointUrl(EndPoint.Id.cas);
        if (!TextUtils.isEmpty(endPointUrlCas)) {
            try {
                URL url = new URL(endPointUrlCas);
                endPointUrlCas = String.format(Locale.ROOT, "%s:%d", url.getHost(), url.getPort());
            } catch (Throwable e) {
                ItvLog.d(TAG, "Can't parse CAS URL", e);
            }
        }
        return endPointUrlCas;
    }

    private URL getSessionAddress(final String str) throws MalformedURLException {
        return getURL(getLoginAddress() + SESSION + str, null);
    }

    private void setEdgeUrl(final String edgeUrl) {
        this.edgeUrl = edgeUrl;
    }

    /**
     * Reads the customer record with the edge GET headers; the three token headers are captured
     * into CustomerTokens before the body is parsed.
     */
    public CustomerResult getCustomerResult() throws EdgeCommException, IOException, JSONException {
        final Communicator.HttpResponse get = get(getCustomerAddress(), getGetAuthHeadersMap(EndPoint.Id.edge));
        if (get.code >= 400) {
            EdgeCommError err = makeError(get.code, get.read());
            throw new EdgeCommException(err);
        }
        final String headerField = get.getHeaderField(HeaderKey.CUSTOMER_TOKEN);
        final String headerField2 = get.getHeaderField(HeaderKey.PACKAGES_TOKEN);
        final String headerField3 = get.getHeaderField(HeaderKey.SERVICES_TOKEN);
        final CustomerTokens customerTokens = new CustomerTokens(headerField, headerField2, headerField3);
        final JSONObject jsonObject = new JSONObject(get.read());
        final CustomerResult customerResult = new CustomerResult(jsonObject);
        customerResult.setTokens(customerTokens);
        return customerResult;
    }

    private URL getCustomerAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + CUSTOMER, null);
    }

    /**
     * Returns the raw accounts array; codes from 400 up throw the parsed server error.
     */
    public JSONArray getAccounts() throws EdgeCommException, IOException, JSONException {
        final Communicator.HttpResponse get = get(getAccountAddress(), getGetAuthHeadersMap(EndPoint.Id.edge));
        if (get.code >= 400) {
            EdgeCommError err = makeError(get.code, get.read());
            throw new EdgeCommException(err);
        }
        return new JSONArray(get.read());
    }

    private URL getAccountAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + ACCOUNT, null);
    }

    /**
     * Mutates and returns the map it was given, or a new one for null; an existing Authorization
     * entry is left in place, which is why auto-login removes it before a retry.
     */
    private Map<String, String> addAuthHeader(Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        if (sessionResult != null && !headers.containsKey(HeaderKey.AUTHORIZATION)) {
            headers.putAll(sessionResult.getAuthorizationHeader());
        }
        return headers;
    }

    public static String appendPath(String parentPath, String subPath) {
        final StringBuilder sb = new StringBuilder(parentPath);
        if (parentPath != null && !parentPath.endsWith("/")) {
            sb.append('/');
        }
        return sb.append((subPath != null && subPath.startsWith("/")) ? subPath.substring(1) : subPath).toString();
    }

    /**
     * Provisions the device itself, using its MAC address as the identifier.
     */
    public ProvisionCredentialsResult provisionDevice()
            throws IOException, EdgeCommException, JSONException {

        final JSONObject postData = deviceData.provisionJSON();
        postData.put("identifier", deviceData.getMacAddress());

        final Communicator.HttpResponse post = post(getProvisionDeviceAddress(), getPostAuthHeadersMap(), postData.toString());
        if (post.code >= 400) {
            final EdgeCommError makeError = makeError(post.code, post.read());
            throw new EdgeCommException(makeError);
        } else {
            return new ProvisionCredentialsResult(new JSONObject(post.read()));
        }
    }

    /**
     * Both the session result and the session data manager have to allow purchases.
     */
    public boolean isPurchaseAllowed() {
        return purchaseAllowed && sessionDataManager.hasPurchaseAllowed();
    }

    public Promise<UserAccountFullInfo> addAccountPromise(final UserAccountObject userDefaults, final String masterPin) {
        return mBus.network.makePromise(new Callable<Promise<UserAccountFullInfo>>() {
            @Override
            public Promise<UserAccountFullInfo> call() throws Exception {
                return Promise.forValue(addAccount(userDefaults, masterPin));
            }
        });
    }

    /**
     * Builds the new sub-account from the stored customer result and master pin, posts it to the
     * user-data path and parses the created account.
     */
    private UserAccountFullInfo addAccount(final UserAccountObject account, final String masterPin) throws JSONException, IOException, EdgeCommException {
        final JSONObject jsonObject = account.toServerJsonObjectAddAccount(sessionDataManager.getCustomerResult(), masterPin);
        final Communicator.HttpResponse post = post(getURL(getServiceAddress() + USER_DATA, null), getPostAuthHeadersMap(), jsonObject.toString());
        if (post.code >= 400) {
            EdgeCommError err = makeError(post.code, post.read());
            throw new EdgeCommException(err);
        }
        return parseUserInfo(post);
    }

    public Promise<String> removeAccountPromise(final String accountId, final String customerId, final String masterPin) {
        return mBus.network.makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                removeAccount(accountId, customerId, masterPin);
                return Promise.forValue(accountId);
            }
        });
    }

    /**
     * Sends the deletion as a "subAccount" object; codes from 400 up throw the parsed server
     * error.
     */
    private void removeAccount(final String accountId, final String customerId, final String masterPin) throws IOException, EdgeCommException, JSONException {
        final JSONObject jSonDeleteRequest = new JSONObject();
        jSonDeleteRequest.put("subAccount", getDeleteAccountPayload(accountId, customerId, masterPin));

        final Communicator.HttpResponse post = post(getRemoveAccountAddress(), getPostAuthHeadersMap(), jSonDeleteRequest.toString());
        if (post.code >= 400) {
            EdgeCommError err = makeError(post.code, post.read());
            throw new EdgeCommException(err);
        }
    }

    private URL getRemoveAccountAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + DELETE_ACCOUNT, null);
    }

    /**
     * The same id is sent as both currentAccountId and accountId.
     */
    private JSONObject getDeleteAccountPayload(final String currentAccountId, final String customerId,
                                               final String masterPin) throws JSONException {
        final JSONObject deleteRequest = new JSONObject();
        deleteRequest.put("currentAccountId", currentAccountId);
        deleteRequest.put("customerId", customerId);
        deleteRequest.put("accountId", currentAccountId);
        deleteRequest.put("masterPin", masterPin);
        return deleteRequest;
    }

    /**
     * Copies session, URLs, device data, times, root list and token from an older instance, so the
     * new one can send requests without a fresh getSession.
     */
    public void resync(ItvEdgeManager oldEdge) {
        deviceData = oldEdge.deviceData;
        startTime = oldEdge.startTime;
        epgRequestTime = oldEdge.epgRequestTime;
        // The page map is shared by reference, so both instances advance the same EPG page
        // counters.
        mHash = oldEdge.mHash;
        edgeUrl = oldEdge.edgeUrl;
        imagesUrl = oldEdge.imagesUrl;
        sessionResult = oldEdge.sessionResult;
        purchaseAllowed = oldEdge.purchaseAllowed;
        rootList = oldEdge.rootList;
        uuidToken = oldEdge.uuidToken;
    }

    /**
     * Header names used for the session token and for the customer, package and service tokens
     * read in getCustomerResult.
     */
    public static final class HeaderKey {
        public static final String AUTHORIZATION = "Authorization";
        private static final String CUSTOMER_TOKEN = "mn-customer";
        private static final String PACKAGES_TOKEN = "mn-packages";
        private static final String SERVICES_TOKEN = "mn-services";
    }

    @Override
    public void cleanup() {

    }

}
