/*
 * Client for a remote recording scheduler service. It turns user actions on programs, series and
 * recordings into REST calls, keeps paged caches of future recording tasks, past recorded assets
 * and schedules, and marks EPG programs with their recording state. Requests to the scheduler
 * paths are built by getURL from mEndPoint, carry authHeaders(), and have their body checked by
 * getBody; changes are followed by a status() call and, in several paths, a cache invalidation so
 * cached pages reload. Chunk lists live in lazily created RecordChunkParent holders, are kept
 * sorted with RecordChunk.COMPARATOR, and are searched by findRecordChunk with a probe chunk.
 * Blocking calls are wrapped in promises on the edge manager's network executor, filters over
 * loaded pages run on its cpu bus, and registered listeners are told whenever a chunk page loads.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvPresetObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvSeriesObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.HopelessFuture;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.utils.async.SyncAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For version 3 against new remote scheduler service.
 */
public class RecordingsDataManager_v3 extends AbsDataManager {

    public static final String TAG = "RecordingsDataManager_v3";

    /**
     * These paths are appended to mEndPoint by getURL; PATH_TASKS and PATH_RECORDINGS also back
     * the future and past chunk caches.
     */
    private static final String PATH_NDVR_SCHEDULES = "/rec_schedules/ndvr";
    private static final String PATH_RECORDINGS = "/recordings/ndvr";
    private static final String PATH_SCHEDULES = "/rec_schedules";
    private static final String PATH_STATUS = "/rec_schedules/status";
    private static final String PATH_QUOTA = "/recordings/quota";
    private static final String PATH_TASKS = "/rec_tasks/ndvr";
    /**
     * Milliseconds that deleteRecordingTask and setProtectRecording sleep on the calling thread
     * after their request and status call.
     */
    private static final long RS_SLEEP_TIMEOUT = 1000L;
    /**
     * Built lazily by getPastRecordChunks; invalidateRecordings and invalidateRecordedAssets reset
     * it and skip it while it is still null.
     */
    private RecordChunkParent mPastRecordChunks;
    /**
     * Callback run by notifyListenersForUpdate, which calls onUpdate on the thread that loaded a
     * record chunk page while the listener list is locked.
     */
    public static abstract class RecordingsDataListener {
        public static final String TAG = RecordingsDataListener.class.getSimpleName();
        /**
         * Only used in the log lines of register, unregister and notify.
         */
        String debugTag;//for debug
        public abstract void onUpdate();
        public void setDebugTag(String tag) {
            this.debugTag = tag;
        }
    }
    /**
     * Options for creating or editing a schedule, passed between components as a Parcelable and
     * read by scheduleRecording and createSeriesRecordJSON. Defaults are new episodes only, five
     * persisted episodes and no channel filter.
     */
    public static class RecordParameters implements Parcelable {
        public boolean isSeries;
        public boolean forceRecord;
        /**
         * Zero or less means no channel filter; only a positive id is sent as matchingChannelIds.
         */
        public int matchingChannelId = 0;
        public boolean recordNewEpisodesOnly = true;
        public int episodesCount = 5;
        boolean repeat = false;
        /**
         * Null or empty marks a schedule not yet created on the server; it is filled from the
         * server schedule id when one is loaded.
         */
        public String scheduleId;

        public RecordParameters() {}

        public RecordParameters(boolean isSeries) {
            this.isSeries = isSeries;
        }

        /**
         * Fields are read in the order writeToParcel writes them, so both methods must change
         * together.
         */
        public RecordParameters(Parcel in) {
            this.isSeries = in.readByte() == 1;
            this.forceRecord = in.readByte() == 1;
            this.matchingChannelId = in.readInt();
            this.recordNewEpisodesOnly = in.readByte() == 1;
            this.episodesCount = in.readInt();
            this.repeat = in.readByte() == 1;
            this.scheduleId = in.readString();
        }

        public static final Creator<RecordParameters> CREATOR = new Creator<RecordParameters>() {
            @Override
            public RecordParameters createFromParcel(Parcel in) {
                return new RecordParameters(in);
            }

            @Override
            public RecordParameters[] newArray(int size) {
                return new RecordParameters[size];
            }
        };

        /**
         * Builds parameters only for a schedule whose type is SERIES_SCHEDULE; a null schedule or
         * any other type gives null, and a missing type or id throws JSONException. Example: type
         * SERIES_SCHEDULE, id s1, persistedRecordings 3, matchingEpisodeType FIRST_RUN and
         * matchingChannelIds [67, 12] give episodesCount 3, new episodes only, channel 67 and
         * scheduleId s1.
         */
        public static RecordParameters createSeriesRecParamsFromJSON(JSONObject schedule) throws JSONException {
            if (schedule == null) {
                return null;
            }
            RecordParameters result = null;
            if (TextUtils.equals("SERIES_SCHEDULE", schedule.getString("type"))) {
                result = new RecordParameters();
                result.isSeries = true;
                // Becomes -1 when the server omits the count, unlike the default of five for new
                // parameters.
                result.episodesCount = schedule.optInt("persistedRecordings", -1);
                // A missing matchingEpisodeType falls back to ALL, which turns new-episodes-only
                // off.
                result.recordNewEpisodesOnly = TextUtils.equals("FIRST_RUN",
                        schedule.optString("matchingEpisodeType", "ALL"));
                JSONArray matchingChannelIds = schedule.optJSONArray("matchingChannelIds");
                // Only the first channel id is kept; an absent or empty array means no channel
                // filter (0).
                result.matchingChannelId = matchingChannelIds != null && matchingChannelIds.length() > 0 ?
                        matchingChannelIds.getInt(0) : 0;
                result.scheduleId = schedule.getString("id");
            }
            return result;
        }

        /**
         * True for a null or empty scheduleId; promiseRecord uses it to decide whether an existing
         * series schedule must be cancelled before posting.
         */
        public boolean isNewRecording() {
            return TextUtils.isEmpty(scheduleId);
        }

        public boolean shouldRecordFromCurrentChannel() {
            return matchingChannelId > 0;
        }

        /**
         * Copies every field into a new object, so recordConfirmedPromise can pass the copy to
         * promiseRecord while the bundle keeps its own parameters.
         */
        @Override
        public RecordParameters clone() {
            RecordParameters output = new RecordParameters();
            output.isSeries = isSeries;
            output.forceRecord = forceRecord;
            output.matchingChannelId = matchingChannelId;
            output.recordNewEpisodesOnly = recordNewEpisodesOnly;
            output.episodesCount = episodesCount;
            output.repeat = repeat;
            output.scheduleId = scheduleId;
            return output;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (this.isSeries ? 1 : 0));
            dest.writeByte((byte) (this.forceRecord ? 1 : 0));
            dest.writeInt(this.matchingChannelId);
            dest.writeByte((byte) (this.recordNewEpisodesOnly ? 1 : 0));
            dest.writeInt(this.episodesCount);
            dest.writeInt((byte) (this.repeat ? 1 : 0));
            dest.writeString(this.scheduleId);
        }
    }
    /**
     * One recording task or recorded asset from the scheduler, reduced to the fields needed for
     * lookups. Arrays of chunks are kept sorted with COMPARATOR so findRecordChunk can binary
     * search them.
     */
    public static class RecordChunk {
        private static final ResponseDataMapper RESP_MAPPER = new RecordChunkDataMapper();
        /**
         * Shared zero-length array, used as the toArray target and as the value before chunks are
         * loaded.
         */
        public static final RecordChunk[] EMPTY = new RecordChunk[0];
        /**
         * When either chunk is a PastRecordChunk and both ids are set, ids decide first; otherwise
         * start time in whole seconds decides, then channel id. Example: starts 10000 and 16000 ms
         * give -6; equal starts on channels 5 and 3 give 2. Starts less than 1000 ms apart but not
         * equal give 0 without comparing channels.
         */
        public static final Comparator<? super RecordChunk> COMPARATOR = (chunk1, chunk2) -> {
            if (chunk1.id != null && chunk2.id != null
                    && (chunk1 instanceof PastRecordChunk || chunk2 instanceof PastRecordChunk)) {
                // Past records are ordered by id first.
                long result = chunk1.id.compareTo(chunk2.id);
                if (result != 0) {
                    return (int) result;
                }
            }

            long delta = chunk1.startTime - chunk2.startTime;
            // first by time, then by channel
            return (int) (delta == 0
                    ? chunk1.channelId - chunk2.channelId
                    : delta / 1000);
        };
        public String              id;
        public int                 channelId;
        public long                startTime;
        public ScheduleStatus      status;
        public String              scheduleId;
        public boolean             isProtected;
        public String 			   uuid;
        public PlayableUnit        playableUnit;

        /**
         * Empty probe used by findRecordChunk; setSchedule fills it from a program before each
         * search.
         */
        RecordChunk() {}

        public RecordChunk(ItvJSONParser<?> parser, JSONObject jsonObject) throws JSONException {
            this(parser, jsonObject, RESP_MAPPER);
        }

        /**
         * Fields are read through logical keys that the mapper turns into JSON names, so
         * PastRecordChunk reuses this constructor with its own mapper to read other field names.
         */
        public RecordChunk(ItvJSONParser<?> parser, JSONObject jsonObject, ResponseDataMapper mapper) throws JSONException {

            id = mapper.valueFor(parser, jsonObject, "CommonInfoUnit.content_id", "");
            channelId = mapper.valueFor(parser, jsonObject,"TvProgramUnit.channel_id", 0);
            startTime = mapper.valueFor(parser, jsonObject, "TvProgramUnit.start_date_time", 0l);
            status = mapper.valueFor(parser, jsonObject, "TvRecordingUnit.status", ScheduleStatus.INVALID);
            scheduleId = mapper.valueFor(parser, jsonObject, "TvRecordingsUnit.rec_schedule_id", "");
            isProtected = mapper.valueFor(parser, jsonObject,"TvRecordingUnit.lockAsset", false);
            uuid = mapper.valueFor(parser, jsonObject,"TvRecordingUnit.uuid", "");
            // The playable unit is built from the same JSON and mapper, through the PlayableUnit
            // and PlayableResource keys.
            playableUnit = new PlayableImpl(mapper, parser, jsonObject);
        }

        /**
         * Fills this chunk as a search probe: channel and start time come from the program, and
         * for a TvRecording its id and scheduled start replace them, so recordings are matched by
         * id and scheduled start rather than by the program's start.
         */
        public void setSchedule(TvProgram program) {
            channelId = program.getChannelId();
            startTime = program.getStartDateTime();
            if (program instanceof TvRecording) {
                TvRecording recording = (TvRecording) program;
                id = recording.getId();
                startTime = recording.getScheduleStartDateTime();
            }
        }

        public void logInfo(String tag, String debug) {
            ItvLog.v(tag, debug + " id: " + id);
            ItvLog.v(tag, debug + " channelId: " + channelId);
            ItvLog.v(tag, debug + " scheduleId: " + scheduleId);
            ItvLog.v(tag, debug + " status: " + status);
            ItvLog.v(tag, debug + " startTime: " + startTime);
        }

        /**
         * Maps each logical key read by RecordChunk and PlayableImpl to the scheduler's JSON field
         * name, and converts raw values where the JSON form differs from the field type.
         */
        protected static class RecordChunkDataMapper extends BaseResponseDataMapper {
            @Override
            public void initResponseMap(HashMap<String, String[]> map) {
                map.put("CommonInfoUnit.content_id", new String[]{"id"});
                map.put("TvProgramUnit.channel_id", new String[]{"channelId"});
                map.put("TvProgramUnit.start_date_time", new String[]{"startDateTime"});
                map.put("TvRecordingUnit.status", new String[]{"state"});
                map.put("TvRecordingsUnit.rec_schedule_id", new String[]{"scheduleId"});
                map.put("TvRecordingUnit.lockAsset", new String[]{"lockAsset"});
                map.put("TvRecordingUnit.uuid", new String[]{"memorizedEpgId"});

                // The playable id reads the same id field as the chunk id.
                map.put("PlayableUnit.playable_id", new String[]{"id"});
                map.put("PlayableUnit.multiple_playback_resources", new String[]{"resources"});

                map.put("PlayableResource.resource_playback_url", new String[]{"url"});
                map.put("PlayableResource.resource_protocol", new String[]{"protocolInfo"});
                map.put("PlayableResource.resource_padin", new String[]{"padIn"});
                map.put("PlayableResource.resource_padout", new String[]{"padOut"});
                map.put("PlayableResource.resource_start_offset", new String[]{"startOffset"});
                map.put("PlayableResource.resource_end_offset", new String[]{"endOffset"});
                // Encryption and protocol both read protocolInfo and take different entries of it
                // in the transformations below.
                map.put("PlayableResource.resource_encryption", new String[]{"protocolInfo"});


                setTransformation("PlayableResource.resource_encryption", new ResponseDataMapper.ValueTransformation<Boolean, String>(Boolean.FALSE, "None") {
                    @Override
                    public String transform(Boolean value) {
                        return value ? "Some" : "None";
                    }
                });


                // Takes the encryption entry of the parsed protocol string, or None when it has no
                // such entry.
                setTransformation("PlayableResource.resource_encryption", new ResponseDataMapper.ValueTransformation<String, String>("", "None") {
                    @Override
                    public String transform(String protocolStr) {
                        Map<String, String> protocolInfoMap = RecAsset.parseProtocolInfo(protocolStr);
                        return protocolInfoMap.containsKey("encryption") ? protocolInfoMap.get("encryption") : "None";
                    }
                });


                // Takes the protocol entry of the parsed protocol string, or an empty string when
                // it is absent.
                setTransformation("PlayableResource.resource_protocol", new ResponseDataMapper.ValueTransformation<String, String>("", "") {
                    @Override
                    public String transform(String protocolStr) {
                        Map<String, String> protocolInfoMap = RecAsset.parseProtocolInfo(protocolStr);
                        return protocolInfoMap.containsKey("protocol") ? protocolInfoMap.get("protocol") : "";
                    }
                });

                map.put("PlayableResource.resource_playback_url", new String[]{"url"});

                // Turns the server's state string into a ScheduleStatus through
                // ScheduleStatus.parse.
                setTransformation("TvRecordingUnit.status", new ResponseDataMapper.ValueTransformation<String, ScheduleStatus>("", ScheduleStatus.INVALID) {
                    @Override
                    public ScheduleStatus transform(String value) {
                        return ScheduleStatus.parse(value);
                    }
                });
            }
        }
    }
    /**
     * A recorded asset from PATH_RECORDINGS: its status is always ASSET_FULL, its start time is
     * parsed from the task id, and it holds private copies of the asset's playback resources.
     */
    public static class PastRecordChunk extends RecordChunk {
        private ArrayList<PlayableResource> playableResources;
        public String taskId;

        private static final ResponseDataMapper PAST_RESP_MAPPER = new PastRecordChunkDataMapper();

        public PastRecordChunk(ItvJSONParser<?> parser, JSONObject jsonObject) throws JSONException {
            super(parser, jsonObject, PAST_RESP_MAPPER);

            taskId = PAST_RESP_MAPPER.valueFor(parser, jsonObject,"TvRecordingUnit.srs_task_id", "");
            // Replaces whatever status the mapper read, so getRecordingTaskStatus reports every
            // past chunk as a recorded asset.
            status = ScheduleStatus.ASSET_FULL;

            playableResources = new ArrayList<>();

            // If the JSON cannot become a RecAsset, the InstantiationException is swallowed and
            // the resource list stays empty instead of failing the whole page.
            try {
                RecAsset recAsset = new RecAsset(parser, jsonObject);

                for (PlayableResource resource : recAsset.getMultiplePlayableResources()) {
                    playableResources.add(PlayableResource.makePrivate(resource));
                }
            } catch (InstantiationException e) {
                // nothing to do
            }
        }

        /**
         * Reads the start time from taskId and the status from status instead of the base mapper's
         * fields.
         */
        protected static class PastRecordChunkDataMapper extends RecordChunkDataMapper {
            @Override
            public void initResponseMap(HashMap<String, String[]> map) {
                super.initResponseMap(map);
                // The start time is read from the taskId field and converted by the transformation
                // below.
                map.put("TvProgramUnit.start_date_time", new String[]{"taskId"});
                map.put("TvRecordingUnit.status", new String[]{"status"});
                map.put("TvRecordingUnit.srs_task_id", new String[]{"taskId"});
                // Parses the text after the last '@' of the task id as an ISO 8601 time. Example:
                // abc@T gives T parsed; an id with no '@', one starting with '@' or one ending
                // with '@' keeps the default 0, as does a parse failure, which is only logged.
                setTransformation("TvProgramUnit.start_date_time", new ResponseDataMapper.ValueTransformation<String, Long>("", 0L) {
                    @Override
                    public Long transform(String value) {
                        Long retVal = defaultValue;

                        if (!value.isEmpty()) {
                            // the start time follows the last '@' of the task id
                            int idIndex = value.lastIndexOf('@');

                            if (idIndex > 0 && idIndex < value.length() - 1) {
                                value = value.substring(idIndex + 1);

                                // Formats come from a shared pool; the taken format is handed back
                                // by recycle once parsing is done.
                                DateFormat format = RecAsset.ISO8601_FORMAT.take();

                                try {
                                    // Each Z is rewritten as +00:00 before parsing, so the offset
                                    // is read as UTC.
                                    retVal = format.parse(value.replace("Z", "+00:00")).getTime();
                                } catch (ParseException e) {
                                    ItvLog.w(e.toString(), "failed to parse PastRecordChunk date " + value, e);
                                }

                                RecAsset.ISO8601_FORMAT.recycle(format);
                            }
                        }

                        return retVal;
                    }
                });
            }
        }

        /**
         * Returns the live list, which is empty when the RecAsset could not be built.
         */
        public List<PlayableResource> getMultiplePlayableResources() {
            return playableResources;
        }
    }
    /**
     * Schedule list built lazily by getRsSchedules; invalidateSchedules resets it.
     */
    private ItvParentObject rsSchedules;
    /**
     * Cache holder for one chunk list, either future tasks or past assets. It owns a paging
     * promise that loads the list from the scheduler and remembers when it was last invalidated,
     * so isExpired reports anything loaded before that time as stale.
     */
    private class RecordChunkParent implements Cacheable.Parent<RecordChunk[]> {
        private final Cacheable mCachable = Cacheable.DEFAULT;
        private final String                                mBaseUrl;
        private final Class<? extends RecordChunk>          mClass;
        private PagerPromise<RecordChunk[]>                 mPagingPromise;
        /**
         * Time of the last invalidateChildren call; 0 until the first one.
         */
        private long                                        mInvalidateTime;

        RecordChunkParent(String pathUrl, Class<? extends RecordChunk> dataClass) {
            mBaseUrl = pathUrl;
            mClass   = dataClass;
        }

        /**
         * Stale when invalidated at or after stateSpec, or when the default cache policy says so.
         */
        @Override
        public boolean isExpired(long stateSpec) {
            return mInvalidateTime >= stateSpec || mCachable.isExpired(stateSpec);
        }

        /**
         * The invalidation time is recorded first so isExpired sees it, then the loaded result is
         * dropped so the next access reloads.
         */
        @Override
        public void invalidateChildren() {
            mInvalidateTime = System.currentTimeMillis();

            if (mPagingPromise != null) {
                mPagingPromise.forgetResult(Promise.Amnesia.FULL);
            }
        }

        @Override
        public PagerPromise<RecordChunk[]> getPagingPromise() {
            // Created on first use and reused, so all callers share one loaded list.
            if(mPagingPromise == null) {
                mPagingPromise = makeRecordChunkPromise(mBaseUrl, mClass);
            }

            return mPagingPromise;
        }

        private PagerPromise<RecordChunk[]> makeRecordChunkPromise(final String pathUrl, final Class<? extends RecordChunk> dataClass) {
            final ItvSession session = ItvSession.getInstance();

            PagerPromise<RecordChunk[]> promise =  new PagerPromise<>(session, new PagerPromise.PageFactory<RecordChunk[]>() {
                private Long mState; // cached state, renewed once the parent has expired
                // Returns a new timestamp when the parent has expired since createTime, otherwise
                // the cached one, which stays null until the first expiry.
                @Override
                public Object getState(long createTime) {
                    if (RecordChunkParent.this.isExpired(createTime)) {
                        mState = System.currentTimeMillis();
                    }
                    return mState;
                }

                // Loads one page through the scheduler communicator, parses each element as
                // dataClass, sorts the page and notifies listeners before returning it, so
                // listeners run once per loaded page on the loading thread.
                @Override
                public RecordChunk[] getPage(int limit, int offset, RecordChunk[] lastPage) throws Exception {
                    // The edge manager adds limit and offset to the page URL built from mEndPoint
                    // and pathUrl.
                    URL url = new URL(session.getEdgeManager().getNextPageUrl(mEndPoint+pathUrl, false, limit, offset));
                    String recordChunkJson = session.getEdgeManager().getJSON(url, authHeaders(), RecordChunkParent.this, mRSCommunicator);

                    JSONArray rawArry = new JSONArray(recordChunkJson);
                    RecordChunk[] finalArry = ItvJSONParser.parseFromArray(rawArry, dataClass).toArray(RecordChunk.EMPTY);
                    Arrays.sort(finalArry, RecordChunk.COMPARATOR);
                    notifyListenersForUpdate();
                    return finalArry;
                }

                // Merges a page into the result so far: the new page is copied first, the old
                // result after it, and the whole array is resorted so binary search keeps working.
                // Example: a result of 3 chunks plus a page of 2 gives one sorted array of 5.
                @Override
                public RecordChunk[] accumulate(RecordChunk[] result, RecordChunk[] page) {
                    int delta    = page.length;
                    int oldsize  = result.length;
                    // The new array takes the page's element type, so it stays assignable to
                    // RecordChunk[].
                    RecordChunk[] nudata = (RecordChunk[]) Array.newInstance(page.getClass().getComponentType(), delta+oldsize);

                    System.arraycopy(page,   0, nudata,      0, delta);
                    System.arraycopy(result, 0, nudata, delta, oldsize);

                    Arrays.sort(nudata, RecordChunk.COMPARATOR);
                    return nudata;
                }

                @Override
                public int size(RecordChunk[] result) {
                    return result.length;
                }
            });

            // Requests up to 2000 chunks per page.
            promise.setPageSize(2000);

            return promise;
        }
    }
    //listener support
    private List<WeakReference<RecordingsDataListener>> listeners 		= Collections.synchronizedList(new ArrayList<WeakReference<RecordingsDataListener>>());
    //category
    private ItvParentObject allRecordingsCategory;
    private ItvParentObject singleRecordingsCategory;
    private ItvParentObject seasonRecordingsCategory;
    private ItvParentObject allSchedulesCategory;


    //search & recorded assets
    private ItvRootObject   searchRoot;

    //communicator
    private final UsersDataManager mUsers;
    private final EpgDataManager mEpg;
    private final SessionDataManager mSession;
    /**
     * Replaced by resync, together with mEndPoint.
     */
    private AbsUrlCommunicator		mRSCommunicator;
    /**
     * Base URL for every scheduler path; the constructor shows how it is derived.
     */
    private String 					mEndPoint;
    private RecordChunkParent       mFutureRecordChunks;

    /**
     * The endpoint is built from the API namespace: it is trimmed, each /rest becomes /v3 and one
     * trailing slash is removed, so a namespace ending in /rest/ yields one ending in /v3, to
     * which getURL appends paths such as /recordings/quota.
     */
    public RecordingsDataManager_v3(Context context, ItvSession session, SessionDataManager sessionManager, UsersDataManager users, ItvEdgeManager edgeMgr, EpgDataManager epg, int socketTimeout, String apiNamespaceUrl) {
        super(session, edgeMgr);
        // The scheduler uses its own communicator built with the given socket timeout; the cast
        // requires the builder to return an AbsUrlCommunicator.
        mRSCommunicator = (AbsUrlCommunicator) RemoteSchedulerCommunicator.Builder.initialize(context, socketTimeout);
        mEndPoint = apiNamespaceUrl.trim().replace("/rest", "/v3");
        mEndPoint = mEndPoint.endsWith("/") ? mEndPoint.substring(0, mEndPoint.length()-1) : mEndPoint;
        mUsers = users;
        mEpg = epg;
        mSession = sessionManager;
    }

    /**
     * Lists the single, season and schedule categories; the all-recordings category is not part of
     * this list.
     */
    public List<ItvParentObject> getCategoriesList() {
        List<ItvParentObject> categories = new ArrayList<>();

        categories.add(getSingleRecordingsCategory());
        categories.add(getSeasonRecordingsCategory());
        categories.add(getAllSchedulesCategory());
        return categories;
    }

    public ItvParentObject getAllRecordingsCategory() {
        if (allRecordingsCategory == null) {
            allRecordingsCategory = makeCategory("/api/recording/list/all", R.string.personal_recordings);
        }

        return allRecordingsCategory;
    }
    public ItvParentObject getSingleRecordingsCategory() {
        if (singleRecordingsCategory == null) {
            singleRecordingsCategory = makeCategory("/api/recording/list/single", R.string.program_recordings);
        }

        return singleRecordingsCategory;
    }

    public ItvParentObject getSeasonRecordingsCategory() {
        if (seasonRecordingsCategory == null) {
            seasonRecordingsCategory = makeCategory("/api/recording/list/season", R.string.series_recordings);
        }

        return seasonRecordingsCategory;
    }

    /**
     * Schedules category whose pages are fetched through the edge manager and parsed as
     * ScheduleBrowse items instead of the default item types.
     */
    public ItvParentObject getAllSchedulesCategory() {
        if (allSchedulesCategory == null) {
            allSchedulesCategory = new ItvPresetObject("/api/rec_schedules/list/all", R.string.scheduled_recordings) {
                @Override
                protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
                    return new PagerPromise.CategoryPageFactory(ItvSession.getInstance(), this) {
                        @Override
                        public List<CommonInfo> getPage(int limit, int offset, List<CommonInfo> lastPage) throws Exception {
                            ItvParentObject self = (ItvParentObject) parentObject;
                            ItvEdgeManager edge = session.getEdgeManager();
                            URL url = new URL(edge.getNextPageUrl(self, getFilterRestricted(), limit, offset));
                            JSONArray item = edge.parseList(url, self);

                            return new ItvList<CommonInfo>().parseFromJSONArray(item, ScheduleBrowse.class);
                        }
                    };
                }
            };
            allSchedulesCategory.getPagingPromise().setPageSize(2000);
        }

        return allSchedulesCategory;
    }

    /**
     * Future recording tasks come from PATH_TASKS as plain RecordChunk objects.
     */
    private PagerPromise<RecordChunk[]> getFutureRecordChunks() {
        if (mFutureRecordChunks == null) {
            mFutureRecordChunks = new RecordChunkParent(PATH_TASKS, RecordChunk.class);
        }

        return mFutureRecordChunks.getPagingPromise();
    }

    /**
     * Past recordings come from PATH_RECORDINGS as PastRecordChunk objects;
     * getRecordingAsset(String) and getRecordingAssetById rely on this when they cast.
     */
    public PagerPromise<RecordChunk[]> getPastRecordChunks() {
        if (mPastRecordChunks == null) {
            mPastRecordChunks = new RecordChunkParent(PATH_RECORDINGS, PastRecordChunk.class);
        }

        return mPastRecordChunks.getPagingPromise();
    }

    @Override
    public void invalidateCache() {
        ItvLog.d(TAG, "invalidateCache");
        invalidateRecordings();
        invalidateSchedules();
    }

    public void invalidateRecordings() {
        // Lists not created yet are null and are skipped by invalidateChildren.
        invalidateChildren(allRecordingsCategory);
        invalidateChildren(singleRecordingsCategory);
        invalidateChildren(seasonRecordingsCategory);
        invalidateChildren(mPastRecordChunks);
    }

    public void invalidateSchedules() {
        invalidateChildren(allSchedulesCategory);
        invalidateChildren(mFutureRecordChunks);
        invalidateChildren(rsSchedules);
    }

    public void invalidateRecordedAssets() {
        invalidateChildren(mPastRecordChunks);
    }

    /**
     * Schedules matching the given program or series.
     */
    public Promise<List<ScheduleBrowse>> getScheduledRecordings(final CommonInfo info) {
        // Waits for the schedules category to load, then filters it on the cpu bus.
        return getAllSchedulesCategory().getPagingPromise().then(edgeManager.getBus().cpu, new Functions.F1<List<ScheduleBrowse>, List<CommonInfo>>() {
            @Override
            public List<ScheduleBrowse> apply(List<CommonInfo> scheduleBasicInfos) {
                // The cast treats every loaded item as a ScheduleBrowse, which is what the
                // category's page factory produces.
                return getScheduledRecordings(info, (List<ScheduleBrowse>) (List<?>) scheduleBasicInfos);
            }
        });
    }


    /**
     * Filters the all-recordings category down to recordings of the same series or program.
     * Non-program info gives start time 0, which matches any start; for a program, only recordings
     * with the same start time or season recordings match.
     */
    public Promise<List<SingleRecording>> getRecordings(final CommonInfo info) {

        final long startTime    = getStartTime(info);
        final String programId  = getProgramId(info);
        final String seriesId   = getSeriesId(info);

        // With no id to match on, the list is empty without loading the category.
        if (TextUtils.isEmpty(programId) && TextUtils.isEmpty(seriesId)) {
            return Promise.forValue(Collections.<SingleRecording>emptyList());
        }

        return this.getAllRecordingsCategory().getPagingPromise().then(edgeManager.getBus().cpu, new Functions.F1<List<SingleRecording>, List<CommonInfo>>() {
            @Override
            public List<SingleRecording> apply(List<CommonInfo> recordings) {
                return Functions.filter(recording -> (startTime == 0 || startTime == recording.getStartDateTime() ||
                                recording instanceof SeasonRecording) &&
                                ((!TextUtils.isEmpty(seriesId) && seriesId.equals(recording.getSeriesId())) ||
                                        (!TextUtils.isEmpty(programId) && programId.equals(recording.getProgramId()))),
                        (List<SingleRecording>) (List<?>) recordings);
            }
        });
    }



    /**
     * Resolves to the id of the program's ongoing recording task, or null.
     */
    public Promise<String> promiseOngoingRecordingId(final CommonInfo info) {
        // Runs the blocking schedule lookup on the network executor.
        return edgeManager.getNetwork().makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                return Promise.forValue(getOngoingRecordingId(info));
            }
        });
    }

    /**
     * Recordable info must be unrestricted and be a program or a series. A TvAsset must also have
     * nDVR enabled and, unless it is already a SingleRecording, must end after now, so a finished
     * broadcast cannot be recorded.
     */
    public static boolean isRecordable(CommonInfo info) {
        boolean canRecord = !info.isRestricted() && (info instanceof TvProgram || info instanceof ItvSeriesObject);

        if (canRecord && info instanceof TvAsset) {
            TvAsset asset = (TvAsset) info;

            if (asset instanceof SingleRecording) {
                canRecord = asset.isNdvrEnabled();
            } else {
                canRecord = asset.isNdvrEnabled() && asset.getEndDateTime() > System.currentTimeMillis();
            }
        }

        return canRecord;
    }

    /**
     * Enables or disables the given task on its schedule and resolves to the server's response
     * body.
     */
    public Promise<String> promiseEnableTask(final boolean isEnabled, final RecordChunk task) {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                return Promise.forValue(setTaskEnabled(isEnabled, task));
            }
        });
    }

    public Promise<Void> promiseProtectRecording(final boolean isEnabled, final RecordChunk task) {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                setProtectRecording(isEnabled, task);
                return null;
            }
        });
    }

    /**
     * Schedules a recording after an optional quota check. For an existing series schedule, the
     * old schedule is deleted before the new one is posted, and the cache is invalidated whether
     * scheduling succeeds or fails.
     */
    public Promise<String> promiseRecord(final CommonInfo program, final RecordParameters params, final boolean ignoreQuotaCheck) {
        final Promise recordProgramPromise =
                edgeManager.getNetwork().makePromise(
                        new Callable<Promise<String>>() {
                            @Override
                            public Promise<String> call() throws Exception {
                                try {
                                    // if it's NOT a new schedule and it's a series recording, cancel and re-schedule.
                                    if (!params.isNewRecording() && params.isSeries) {
                                        cancelRecording(params.scheduleId);
                                    }

                                    return Promise.forValue(scheduleRecording(program, params));
                                } finally {
                                    invalidateCache();
                                }
                            }
                        });

        if (ignoreQuotaCheck) {
            return recordProgramPromise;
        }

        // Produce error promise once usage has reached the quota warning percentage
        return promiseGetQuota().also(new Functions.F1<Promise<String>, Pair<Long, Long>>() {
            @Override
            public Promise<String> apply(Pair<Long, Long> currentQuota) {
                // A warning percentage of zero or less turns the check off. Example: warning 90,
                // total 3600 and used 3300 give 91 percent, so the recording is refused with
                // InsufficientQuotaException.
                if (mSession.getQuotaWarningPercent() > 0 && mSession.getQuotaWarningPercent() <= getQuotaPercentage(currentQuota)) {
                    return Promise.forError(new InsufficientQuotaException());
                }
                return recordProgramPromise;
            }
        });
    }

    /**
     * Used share of the quota as a whole percent, capped at 100; a null or zero total or a null
     * used value counts as full. Example: total 3600 and used 2700 give 75.
     */
    private int getQuotaPercentage(Pair<Long, Long> quota) {
        int percentage = 100;
        if (quota.first != null && quota.first != 0 && quota.second != null) {
            percentage = (int) ((quota.second.floatValue() / quota.first.floatValue()) * 100f);
            if (percentage > 100) {
                percentage = 100;
            }
        }
        return percentage;
    }

    /**
     * Looks the schedule up on the server to get its id, then deletes it.
     */
    public Promise<String> promiseCancelRecording(final ScheduleBrowse schedule) {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                return Promise.forValue(cancelRecording(schedule));
            }
        });
    }


    /**
     * Deletes an active recording task and invalidates the cache, also when the deletion fails.
     */
    public Promise<String> promiseStopRecording(final String taskId) {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                try {
                    return Promise.forValue(deleteRecordingTask(taskId));
                } finally {
                    invalidateCache();
                }
            }
        });
    }


    /**
     * Starts one delete per recording, then groups them: the group waits on each in turn and fails
     * with the first exception it meets, otherwise it yields an empty string.
     */
    public Promise<String> promiseDeleteRecordingList(final List<? extends TvRecording> recordingList){
        List<Promise<String>> deleteRecordingList = new ArrayList<>(recordingList.size());

        for (TvRecording recording : recordingList){
            deleteRecordingList.add(promiseDeleteRecording(recording));
        }
        return new PromiseGroup<>(new Functions.FN<Future<String>, Future<String>>() {
            @Override
            public Future<String> apply(Future<String>... params) {
                for (Future<String> p : params) {
                    try {
                        p.get();
                    } catch (Exception e) {
                        return new HopelessFuture<>(e);
                    }
                }
                return new Present<>("");
            }
        }, deleteRecordingList);
    }

    /**
     * An ongoing recording with a task id is stopped by deleting its task; anything else is
     * deleted as a recording or as a whole season.
     */
    public Promise<String> promiseDeleteRecording(final TvRecording recording) {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                return Promise.forValue(
                        recording.getStatus() == ScheduleStatus.ONGOING && !TextUtils.isEmpty(recording.getSrsRecordTaskId()) ?
                                RecordingsDataManager_v3.this.deleteRecordingTask(recording.getSrsRecordTaskId()) : RecordingsDataManager_v3.this.deleteRecording(recording)
                );
            }
        });
    }

    /**
     * Past chunks are deleted as recorded assets by id, future chunks as tasks by id.
     */
    public Promise<String> promiseDeleteRecording(final RecordChunk recordChunk) {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                return Promise.forValue(
                        recordChunk instanceof PastRecordChunk ? RecordingsDataManager_v3.this.deleteSingleRecording(recordChunk.id) : RecordingsDataManager_v3.this.deleteRecordingTask(recordChunk.id)
                );
            }
        });
    }

    /**
     * Resolves to a (total, used) pair with used capped at total.
     */
    public Promise<Pair<Long, Long>> promiseGetQuota() {
        ItvLog.d(TAG, "promiseGetQuota");
        return edgeManager.getNetwork().makePromise(new Callable<Promise<Pair<Long, Long>>>() {
            @Override
            public Promise<Pair<Long, Long>> call() throws Exception {
                return Promise.forValue(getQuota());
            }
        });
    }

    /*
     * DELETE /rec_tasks/ndvr/{recording_task_id}
     */
    private String deleteRecordingTask(final String taskId) throws IOException, EdgeCommException, InterruptedException {
        // After the delete, the scheduler status is requested and the calling thread sleeps for
        // RS_SLEEP_TIMEOUT before the body is returned; a non-200 answer throws before either
        // happens.
        Communicator.HttpResponse response = mRSCommunicator.delete(getURL(PATH_TASKS + "/" + taskId), authHeaders());
        String output = getBody(response);
        status();
        Thread.sleep(RS_SLEEP_TIMEOUT);
        return output;
    }

    /**
     * The path combines the chunk's schedule id and its own id, and the body carries only the new
     * state.
     */
    private String setTaskEnabled(final boolean isEnabled, final RecordChunk task) throws JSONException, IOException, EdgeCommException {
        ItvLog.d(TAG, PATH_NDVR_SCHEDULES);
        JSONObject schedule = new JSONObject();
        schedule.put("state", isEnabled?"ENABLED":"DISABLED");
        Communicator.HttpResponse response = mRSCommunicator.put(getURL(PATH_NDVR_SCHEDULES + "/" + task.scheduleId + "/rec_tasks/" + task.id), authHeaders(), schedule.toString());
        String output = getBody(response);
        status();
        return output;
    }

    /**
     * Sends lockAsset as the string true or false, not a JSON boolean; the response body is read
     * only so that its status code is checked.
     */
    private void setProtectRecording(final boolean isProtected, final RecordChunk task) throws JSONException, IOException, EdgeCommException, InterruptedException {
        ItvLog.d(TAG, PATH_NDVR_SCHEDULES);
        JSONObject schedule = new JSONObject();
        schedule.put("lockAsset", isProtected?"true":"false");

        Communicator.HttpResponse response = mRSCommunicator.put(getURL(PATH_RECORDINGS + "/" + task.id), authHeaders(), schedule.toString());
        getBody(response);
        status();
        Thread.sleep(RS_SLEEP_TIMEOUT);
    }


    /**
     * Series parameters post a SERIES_SCHEDULE for the info's series; otherwise info must be a
     * TvProgram and a SINGLE_SCHEDULE for that airing is posted. The body is returned after a
     * status call.
     */
    private String scheduleRecording(CommonInfo info, RecordParameters params) throws JSONException, IOException, EdgeCommException {
        ItvLog.d( TAG, PATH_NDVR_SCHEDULES);
        //form json
        JSONObject schedule = null;
        if (params.isSeries) {
            schedule = createSeriesRecordJSON(info, params);
        } else {
            TvProgram program = (TvProgram) info;
            schedule = createSingleRecordJSON(program);
        }

        Communicator.HttpResponse response = mRSCommunicator.post(getURL(PATH_NDVR_SCHEDULES), authHeaders(), schedule.toString());
        String output = getBody(response);
        status();
        return output;
    }

    private String cancelRecording(ScheduleBrowse schedule) throws JSONException, IOException, EdgeCommException {
        // Fetches the full schedule that matches the browse item and deletes it by the id found
        // there; a missing id throws JSONException.
        JSONObject foundSchedule = getSchedule(schedule);
        String scheduleId = foundSchedule.getString("id");
        return cancelRecording(scheduleId);
    }


    /*
	* DELETE /rec_schedules/ndvr/{schedule_id}
	*/
    private String cancelRecording(String scheduleId) throws IOException, EdgeCommException {
        String output;
        Communicator.HttpResponse response = mRSCommunicator.delete(getURL(PATH_NDVR_SCHEDULES + "/" + scheduleId), authHeaders());
        output = getBody(response);
        status();
        return output;
    }


    public Promise<ScheduleBrowse> promiseLoadScheduleDetails(final ScheduleBrowse schedule) {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<ScheduleBrowse>>() {
            @Override
            public Promise<ScheduleBrowse> call() throws Exception {
                return Promise.forValue(loadScheduleDetails(schedule));
            }
        });
    }

    /**
     * Loads the server schedule and attaches its parameters to the given item, which is changed in
     * place and returned; a non-series schedule sets null parameters.
     */
    private ScheduleBrowse loadScheduleDetails(ScheduleBrowse schedule) throws JSONException, IOException, EdgeCommException {
        JSONObject scheduleJSON = getSchedule(schedule);
        RecordParameters recParams = RecordParameters.createSeriesRecParamsFromJSON(scheduleJSON);

        schedule.setRecordParameters(recParams);

        return schedule;
    }

    /**
     * delete whole series/season recordings or each single recording
     */
    private String deleteRecording(TvRecording recording) throws IOException, EdgeCommException, InstantiationException {
        // Season recordings are deleted episode by episode, others by id; a status call follows
        // either way.
        String output = recording instanceof SeasonRecording ?
                deleteSeriesRecording((SeasonRecording) recording) : deleteSingleRecording(recording.getId());

        status();
        return output;
    }

    /**
     * Deletes each unprotected episode and returns the last delete's body, or an empty string if
     * all were protected. A season without loaded episodes is fetched once through the edge
     * manager and deleted by recursion, returning an empty string; if it still has none,
     * EdgeCommException is thrown.
     */
    private String deleteSeriesRecording(SeasonRecording recording) throws IOException, EdgeCommException, InstantiationException {
        if(recording.getRecordings().size() > 0) {
            String output = "";
            for (TvRecording singleRecording : recording.getRecordings()) {
                if (!singleRecording.isProtected()) {
                    output = deleteSingleRecording(singleRecording.getId());
                }
            }
            return output;
        } else { // season recording has no recordings loaded, so fetch it first
            SeasonRecording newRecording = (SeasonRecording) edgeManager.getInfo(recording);
            if (newRecording.getRecordings().size() > 0) {
                deleteSeriesRecording(newRecording);
                return "";
            } else {
                throw new EdgeCommException("Can't delete season recording!");

            }
        }
    }

    /*
    * DELETE recordings/ndvr/{recording_asset_id}
    */
    private String deleteSingleRecording(String recording_asset_id) throws IOException, EdgeCommException {
        Communicator.HttpResponse response = mRSCommunicator.delete(getURL(PATH_RECORDINGS+"/"+recording_asset_id), authHeaders());
        return getBody(response);
    }

    /**
     * map the quota json object into a (total, used) pair, used capped at total
     */
    private Pair<Long, Long> getQuota() throws IOException, JSONException, EdgeCommException {
        Communicator.HttpResponse response = mRSCommunicator.get(getURL(PATH_QUOTA), authHeaders());
        String output = getBody(response);
        // parse json
        JSONObject quotaJ = new JSONObject(output);
        // Missing fields count as 0; capping used at total keeps total minus used in
        // getQuotaString from going negative.
        long quota = quotaJ.optLong("total", 0);
        long used = quotaJ.optLong("used", 0);
        if (used > quota) {
            used = quota;
        }

        return Pair.create(quota, used);
    }

    /*
	 * GET rec_schedules/status, sent after every change to the scheduler
	 */
    private void status() throws IOException, EdgeCommException {
        // The response is read and closed; only its code matters, and any code but 200 throws
        // EdgeCommException.
        Communicator.HttpResponse response = mRSCommunicator.get(getURL(PATH_STATUS), authHeaders());
        getBody(response);
        return ;
    }

    /*
	 * GET /rec_schedules
	 */
    private JSONObject getSchedule(ScheduleBrowse scheduleBasicInfo) throws IOException, EdgeCommException, JSONException {
        String programid 	= scheduleBasicInfo.getProgramId();
        String seriesid 	= scheduleBasicInfo.getSeriesId();
        long startdatetime = scheduleBasicInfo.getStartDateTime();
        String channelid = scheduleBasicInfo.getChannelId();
        return getSchedule(programid, seriesid, startdatetime, channelid);
    }

    /**
     * Queries schedules by program and series id when present, by start time (now when the value
     * is 0 or negative) and by channel, which is always sent.
     */
    private JSONObject getSchedule(String programid, String seriesid, long startdatetime, String channelid) throws IOException, EdgeCommException, JSONException {
        String output;
        Map<String, Object> parameters = new HashMap<>();
        if (!TextUtils.isEmpty(programid)) parameters.put("programid", programid);
        if (!TextUtils.isEmpty(seriesid)) parameters.put("seriesid", seriesid);
        startdatetime = startdatetime > 0 ? startdatetime : System.currentTimeMillis();
        parameters.put("startdatetime", startdatetime);
        parameters.put("channelid", channelid);
        Communicator.HttpResponse response = mRSCommunicator.get(getURL(PATH_SCHEDULES, parameters), authHeaders());
        output = getBody(response);
        return new JSONObject(output);
    }

    /*
     * Read HTTP response for contents.
     */
    private static String getBody(Communicator.HttpResponse response)throws EdgeCommException, IOException {
        // The body is read before the code is checked, and the response is closed even if reading
        // fails. Any code but 200, other 2xx codes included, throws EdgeCommException carrying the
        // code and body.
        String output;
        try {
            output = response.read();
        } finally {
            response.close();
        }
        if (response.code != 200)
            throw new EdgeCommException(response.code, output);

        return output;
    }

    /*
    * POST
    {
      "type": "SERIES_SCHEDULE",
      "seriesId": "...",
      "persistedRecordings": 5,
      "title": "",
      "matchingEpisodeType": "FIRST_RUN",
      "matchingChannelIds": [67]
    }
    */

    private JSONObject createSeriesRecordJSON(final CommonInfo schedule, RecordParameters recordParameters)
            throws JSONException {
        // Example: episodesCount 5, new episodes only and channel 67 give the body shown above;
        // with recordNewEpisodesOnly false, matchingEpisodeType is left out, and with channel 0
        // the channel array is left out.
        JSONObject seriesJSON = new JSONObject();

        seriesJSON.put("type", "SERIES_SCHEDULE");
        seriesJSON.put("seriesId", getSeriesId(schedule));
        seriesJSON.put("persistedRecordings", recordParameters.episodesCount);
        seriesJSON.put("title", "");

        if (recordParameters.recordNewEpisodesOnly) {
            seriesJSON.put("matchingEpisodeType", "FIRST_RUN");
        }

        if (recordParameters.matchingChannelId > 0) {
            JSONArray matchingChannelsIds = new JSONArray();
            matchingChannelsIds.put(recordParameters.matchingChannelId);
            seriesJSON.put("matchingChannelIds", matchingChannelsIds);// filter by current channelId the program is getting recorded from
        }

        return seriesJSON;
    }

    /*
        "type": "SINGLE_SCHEDULE",
	    "title": "",
	    "programId": "some program id",
	    "recordingTasks": [
		{
		    "channelId": 99,
		    "startDateTime": 12345678,
		    "duration": 10
		}
    */
    private JSONObject createSingleRecordJSON(final TvProgram program) throws JSONException {
        JSONObject singleJson = new JSONObject();
        JSONObject progJson = new JSONObject();

        singleJson.put("type", "SINGLE_SCHEDULE");
        singleJson.put("programId", getProgramId(program));
        singleJson.put("title", "");

        JSONArray progArray = new JSONArray();
        // The task object is added to the array before its fields are set; the array holds the
        // same object, so the later puts still appear in the body.
        progArray.put(progJson);
        singleJson.put("recordingTasks", progArray);

        progJson.put("channelId", program.getChannelId());
        progJson.put("duration", program.getDuration());
        progJson.put("startDateTime", program.getStartDateTime());

        return singleJson;
    }

    /** format request parameters into REST call */
    private URL getURL(String apipath) throws MalformedURLException {
        return getURL(apipath, null);
    }
    /** format request path and query parameters into REST call */
    private URL getURL(String apipath, Map<String, Object> parameters) throws MalformedURLException {
        String path = mEndPoint+apipath;
        return ItvEdgeManager.getURL(path, parameters);
    }

    /** auth headers plus basic auth and customer id for the remote scheduler */
    private Map<String,String> authHeaders() {
        // Starts from the edge manager's post headers for the scheduler endpoint, then adds Basic
        // credentials built as accountId:PIN of the primary account, Base64-encoded without line
        // breaks, and the customer id.
        Map<String, String> headers = edgeManager.getPostAuthHeadersMap(EndPoint.Id.rs);
        UserAccountObject user = mUsers.getPrimaryAccount();
        String credentials = String.format(Locale.ROOT,"%s:%s", user.getAccountId(), user.getPIN());
        try {
            headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset on every Java platform, so this branch is not expected
            // to run.
            throw new RuntimeException(e);
        }
        headers.put("X-Customer-ID", mUsers.getCustomerId());
        return headers;
    }

    //DVR
    private static long getStartTime(CommonInfo info) {
        // Only programs have a start time; any other info gives 0.
        if (info instanceof TvProgram) {
            return ((TvProgram) info).getStartDateTime();
        }
        return 0L;
    }
    private static String getProgramId(final CommonInfo info) {
        if (info == null) {
            return "";
        }

        // Single recordings use their content id as the program id, other assets report their own
        // program id, and anything else gives an empty string.
        if (info.getType() == ItvObjectType.SINGLE_RECORDING) {
            return info.getContentId();
        } else if (info instanceof TvAsset) {
            return ((TvAsset) info).getProgramId();
        }

        return "";
    }

    public static String getSeriesId(final CommonInfo info) {
        if (info == null) {
            return "";
        }

        // A single recording takes the series of its parent season, through a recursive call; an
        // asset counts only when it has a season object; a series object uses its content id. Null
        // or unmatched info gives an empty string.
        if (info.getType() == ItvObjectType.SINGLE_RECORDING) {
            return getSeriesId(((SingleRecording) info).getParentSeason());
        } else if (info instanceof SeasonRecording) {
            return ((SeasonRecording) info).getSeriesId();
        } else if (info instanceof TvAsset && ((TvAsset) info).getSeasonObject() != null) {
            return ((TvAsset) info).getSeriesId();
        } else if (info instanceof ItvSeriesObject) {
            return info.getContentId();
        }

        return "";
    }

    /** series info and program will determine what a valid match is. */
    private static List<ScheduleBrowse> getScheduledRecordings(CommonInfo info, List<ScheduleBrowse> recordings) {
        // A schedule matches on series id, or on program id together with the exact start time;
        // empty ids never match. Example: a program with no series matches only a single schedule
        // that starts at the same millisecond.
        List<ScheduleBrowse> output = new ArrayList<>();
        final String programId  = getProgramId(info);
        final String seriesId   = getSeriesId(info);
        final long   startTime  = getStartTime(info);

        for (ScheduleBrowse schedule : recordings) {
            if (
                    (!TextUtils.isEmpty(seriesId) && seriesId.equals(schedule.getSeriesId())) ||
                            (!TextUtils.isEmpty(programId) && programId.equals(schedule.getProgramId()) &&
                                    startTime == schedule.getStartDateTime())) {
                output.add(schedule);
            }
        }
        return output;
    }


    /**
     * Resolves a program's ongoing task id from the server schedule; non-program info gives null.
     */
    private String getOngoingRecordingId(final CommonInfo info) throws JSONException, EdgeCommException, IOException {
        String recordingId = null;

        if (info instanceof TvProgram) {
            TvProgram epgItem = (TvProgram) info;
            long startDateTime = epgItem.getStartDateTime();
            int channelId = epgItem.getChannelId();
            String programId = getProgramId(info);
            String seriesId = getSeriesId(info);
            JSONObject schedule;

            try {
                schedule = getSchedule(programId, seriesId, startDateTime, String.valueOf(channelId));
            } catch (EdgeCommException e) {
                // 404 and 500 mean there is no schedule for the program
                if (e.getResponseCode() == 404 || e.getResponseCode() == 500) {
                    // nothing to do
                    return null;
                }

                throw e;
            }

            // the schedule may carry its tasks in an array
            if (schedule.has("recordingTasks")) {
                // When the schedule lists tasks, only the first one is checked.
                schedule = schedule.getJSONArray("recordingTasks").getJSONObject(0);
            }

            // The id is returned only while that task is ONGOING; any other state gives null.
            if ("ONGOING".equals(schedule.getString("state"))) {
                recordingId = schedule.getString("id");
            }
        }

        return recordingId;
    }

    @Override
    public <T extends CommonInfo> T get(CommonInfo info) throws EdgeCommException, IOException, InstantiationException {
        // After the base lookup, a program result gets its channel from the EPG manager when one
        // was given.
        CommonInfo result = super.get(info);
        if (result instanceof TvProgram && mEpg != null) {
            mEpg.setChannelForProgram((TvProgram) result);
        }
        return (T) result;
    }

    /**
     * Formats remaining time (total minus used) and total into the given string resource; a null
     * context gives an empty string.
     */
    public static String getQuotaString(Context context, int resId, Pair<Long, Long> quota) {
        String result = "";
        if (context != null) {
            result = context.getString(resId,
                    getFormattedTime((quota.first-quota.second), context),
                    getFormattedTime(quota.first, context));
        }

        return result;
    }

    /**
     * Treats the value as seconds. Example: 5400 gives 1 hour and 30 minutes, 3600 gives only the
     * hour part followed by a space, and 0 or 1800 give only minutes (0 or 30). Unit suffixes come
     * from the hour_short and minute_short strings.
     */
    private static String getFormattedTime(long quota, Context context) {
        int hours = (int) quota / 3600;
        int minutes = (int) (quota / 60) % 60;
        StringBuilder text = new StringBuilder();
        if (hours != 0) {
            text.append(hours).append(context.getString(R.string.hour_short)).append(" ");
        }
        if (hours == 0 || minutes != 0) {
            text.append(minutes).append(context.getString(R.string.minute_short));
        }
        return text.toString();
    }

    /**
     * Preset category for an API path, paged 2000 items at a time.
     */
    private static ItvParentObject makeCategory(String path, int nameRes) {
        ItvParentObject category = new ItvPresetObject(path, nameRes);

        category.getPagingPromise().setPageSize(2000);
        return category;
    }

    /**
     * Skips lists that were never created.
     */
    private static void invalidateChildren(Cacheable.Parent<?> category) {
        if (category != null) {
            category.invalidateChildren();
        }
    }

    public ItvRootObject getSearchRoot() {
        if (this.searchRoot == null) {
            this.searchRoot = new SearchRoot();
        }

        return this.searchRoot;
    }

    /**
     * Asks the promise to refresh if it is stale, then blocks up to 100 ms for the result; a
     * slower load throws TimeoutException to the caller.
     */
    private RecordChunk[] getChunks(PagerPromise<RecordChunk[]> prom)
            throws InterruptedException, ExecutionException, TimeoutException {
        prom.checkRefresh();
        return new SyncAdapter<>(prom).get(100L, TimeUnit.MILLISECONDS);
    }

    /**
     * Same refresh and 100 ms wait as getChunks, for schedule lists.
     */
    private List<CommonInfo> getSchedules(PagerPromise<List<CommonInfo>> prom)
            throws InterruptedException, ExecutionException, TimeoutException {
        prom.checkRefresh();
        return new SyncAdapter<>(prom).get(100L, TimeUnit.MILLISECONDS);
    }

    /**
     * recording state of the program according to the given recorded tasks
     * @param program object, generally pulled from epg
     * @param tasks recorded tasks
     * @param forSeries indicator saying whether this a series recording request (vs single)
     */
    private Task getRecordingTaskStatus(TvProgram program, RecordChunk[] tasks, RecordChunk foundChunk, boolean forSeries) {
        // ASSET_FULL chunks report an asset, any other status except TASK_DISABLED reports a
        // recording, and a disabled or missing chunk reports UNSCHEDULED; forSeries picks the
        // series or single variant.
        RecordChunk assignedTask = getRecordingTask(program, tasks, foundChunk);

        if (assignedTask != null) {
            if(assignedTask.status == ScheduleStatus.ASSET_FULL) {
                return forSeries ? Task.SERIES_ASSET : Task.SINGLE_ASSET;
            } else if(assignedTask.status != ScheduleStatus.TASK_DISABLED) {
                return forSeries ? Task.SERIES_RECORDING : Task.SINGLE_RECORDING;
            }
        }

        return Task.UNSCHEDULED;
    }

    private RecordChunk getRecordingTask(TvProgram program, RecordChunk[] tasks, RecordChunk foundChunk) {
        int ndx = findRecordChunk(program, tasks, foundChunk);

        // Null when the program has no matching chunk in tasks.
        return ndx >= 0 ? tasks[ndx] : null;
    }


    /** Load the current schedules and tasks, then mark the recording state of the programs in this epg page. */
    public boolean markForRecording(EpgPage loadedPage) throws InterruptedException, ExecutionException, TimeoutException {
        // Schedules are loaded first, so a schedule timeout fails the call before any chunk is
        // read.
        List<CommonInfo> schedules	= getSchedules(getRsSchedules().getPagingPromise());
        long now					= System.currentTimeMillis();
        RecordChunk[] pastChunks    = RecordChunk.EMPTY;
        RecordChunk[] futureChunks  = RecordChunk.EMPTY;
        RecordChunk   foundChunk    = null;
        boolean       modified      = false;

        for (ItvList<TvProgram> channelPrograms : loadedPage.getChannels()) {
            TvChannel channel = channelPrograms.size() == 0 ? null : channelPrograms.get(0).getChannel();
            // Chunk lists are loaded once, when the first nDVR-enabled channel is met; foundChunk
            // doubles as the loaded flag and as the probe reused for every program.
            if (channel!=null && channel.isNDVREnabled()) {
                if (foundChunk == null) {
                    pastChunks   = getChunks(getPastRecordChunks());
                    futureChunks = getChunks(getFutureRecordChunks());
                    foundChunk   = new RecordChunk();
                }
                for (final TvProgram program : channelPrograms) {
                    // The call sits before || so every program is marked even after an earlier one
                    // set modified.
                    modified  =  markForRecording(program, pastChunks, futureChunks, schedules, foundChunk, now) || modified;
                }
            }
        }
        return modified;
    }

    /**
     * checks the schedules list on the RS server to determine if the program passed in
     * matches any in the schedules list
     * @return true if matching program in schedules list
     */
    private boolean isSeriesRecording(RecordChunk[] pastChunks, RecordChunk[] futureChunks, List<CommonInfo> schedules, TvProgram program, RecordChunk foundChunk) {
        // look for the matching schedule id in the recorded tasks
        RecordChunk recordChunk = getRecordingTask(program, futureChunks, foundChunk);

        // Future tasks are searched before past assets.
        if (recordChunk == null) {
            recordChunk = getRecordingTask(program, pastChunks, foundChunk); // Check for ongoing task if it's already recorded
        }

        if (recordChunk == null) {
            // can't find schedule ID, so single recording
            return false;
        }

        // Single recording: try to find its ID in the schedule list
        for (CommonInfo schedule : schedules) {
            // A schedule with the chunk's schedule id and a non-empty series id marks a series
            // recording; the cast expects RsSchedule items, as getRsSchedules parses them.
            if (schedule.getContentId().equals(recordChunk.scheduleId)) {
                if (!TextUtils.isEmpty(((RsSchedule) schedule).getSeriesId())) {
                    return true;
                }
            }
        }

        // Not found in schedule list: look for another task with the same schedule ID among the past recordings
        // IMPORTANT: recording task ID and schedule ID are not the same thing!
        for (RecordChunk pastRecording : pastChunks) {
            // Another past asset on the same schedule but at a different start time means the
            // schedule repeats, which is treated as a series.
            if (recordChunk.scheduleId.equals(pastRecording.scheduleId) && recordChunk.startTime != pastRecording.startTime) {
                // Series recording detected, since here's a different task found with the same schedule ID
                return true;
            }
        }

        // In case the current schedule for this program is to record the episode only, it's part of the series marking instead of single program mark
        return program.getScheduleType().equals(TvProgramUnit.ScheduleType.EPISODE);
    }

    /**
     * Recomputes a program's recording state, stores it only when it differs, and returns whether
     * it changed.
     */
    private boolean markForRecording(TvProgram program, RecordChunk[] pastChunks, RecordChunk[] futureChunks, List<CommonInfo> schedules, RecordChunk foundChunk, long now) {
        TvChannel channel = program.getChannel();
        if (channel!=null && channel.isNDVREnabled()) {
            boolean isSeriesRecording = isSeriesRecording(pastChunks, futureChunks, schedules, program, foundChunk);
            Task   newEventState;

            // A running program may still have its task in the future list or already appear as a
            // past asset, so both lists are tried in that order.
            if(program.isCurrentlyRunning()) {
                newEventState = getRecordingTaskStatus(program, futureChunks, foundChunk, isSeriesRecording);
                if(newEventState == Task.UNSCHEDULED) {
                    newEventState = getRecordingTaskStatus(program, pastChunks, foundChunk, isSeriesRecording);
                }
            } else {
                // Otherwise the end time picks the list: ending now or later means future tasks,
                // ending earlier means past assets.
                newEventState = getRecordingTaskStatus(program, program.getEndDateTime() >= now ? futureChunks : pastChunks, foundChunk, isSeriesRecording);
            }

            if (program.isScheduled() != newEventState) {
                program.scheduleForRecording(newEventState);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the chunk that COMPARATOR finds equal to the program, or a negative
     * value when none matches.
     */
    private int findRecordChunk(TvProgram program, RecordChunk[] pastRecordings, RecordChunk foundChunk) {
        foundChunk.setSchedule(program);
        // Past chunks are ordered by id first, so a probe without an id is matched by scanning.
        if (foundChunk.id == null && pastRecordings.length > 0 && pastRecordings[0] instanceof PastRecordChunk) {
            for (int i = 0; i < pastRecordings.length; i++) {
                if (RecordChunk.COMPARATOR.compare(pastRecordings[i], foundChunk) == 0) {
                    return i;
                }
            }
            return -1;
        }
        // Binary search needs the array sorted by COMPARATOR, which getPage and accumulate ensure.
        return Arrays.binarySearch(pastRecordings, foundChunk, RecordChunk.COMPARATOR);
    }

    public Promise<RecordChunk> findRecordChunk(final CommonInfo info, Promise<RecordChunk[]> chunkProm) {
        // Searches the loaded chunks on the cpu bus with a fresh probe; info that is not a program
        // resolves to null without waiting for the chunks.
        if (info instanceof TvProgram) {
            return chunkProm.then(edgeManager.getBus().cpu, new Functions.F1<RecordChunk, RecordChunk[]>() {
                @Override
                public RecordChunk apply(RecordChunk[] chunks) {
                    TvProgram program = (TvProgram) info;
                    int ndx = findRecordChunk(program, chunks, new RecordChunk());
                    return ndx > -1 ? chunks[ndx] : null;
                }
            });
        }

        return Promise.forValue(null);
    }

    /** see if a particular program has been recorded and is available to watch */
    public Promise<RecordChunk> getRecordingAsset(CommonInfo commonInfo) {
        return findRecordChunk(commonInfo, getPastRecordChunks());
    }


    /** find past record by its task id */
    public Promise<PastRecordChunk> getRecordingAsset(final String taskId) {
        // Scans linearly because the array is sorted by id and start time, not by task id; the
        // first match wins and null means none.
        return getPastRecordChunks().then(edgeManager.getBus().cpu, new Functions.F1<PastRecordChunk, RecordChunk[]>() {
            @Override
            public PastRecordChunk apply(RecordChunk[] result) {
                for (int i = 0, size = result.length; i < size; i++) {
                    PastRecordChunk t = (PastRecordChunk) result[i];

                    if (t.taskId.equals(taskId)) {
                        return t;
                    }
                }

                return null;
            }
        });
    }

    /**
     * find past record by its id
     * @return promise of PastRecordChunk or null if no record has this id
     */
    public Promise<PastRecordChunk> getRecordingAssetById(final String recordId) {
        // Unlike the task id lookup, this scan runs on the network executor.
        return getPastRecordChunks().then(edgeManager.getNetwork(), new Functions.F1<PastRecordChunk, RecordChunk[]>() {
            @Override
            public PastRecordChunk apply(RecordChunk[] result) {
                for (int i = 0, size = result.length; i < size; i++) {
                    PastRecordChunk t = (PastRecordChunk) result[i];

                    if (t.id.equals(recordId)) {
                        return t;
                    }
                }

                return null;
            }
        });
    }

    /** find a recording set to record in the future */
    public Promise<RecordChunk> getRecordingTask(CommonInfo commonInfo) {
        return findRecordChunk(commonInfo, getFutureRecordChunks());
    }

    //takes over the communicator, end point and search root of the given manager and drops cached data
    public void resync(RecordingsDataManager_v3 rs) {
        mRSCommunicator = rs.mRSCommunicator;
        mEndPoint = rs.mEndPoint;
        searchRoot = rs.searchRoot;
        invalidateCache();
    }


    public void registerListener(RecordingsDataListener l) {
        // The list lock is reentrant, so the nested unregisterListener call can take it again;
        // removing first keeps one entry per listener and also clears entries whose listener was
        // collected.
        synchronized(listeners) {
            unregisterListener(l);
            ItvLog.d(RecordingsDataListener.TAG, "registerListener: " + l.debugTag + " / " + l);
            listeners.add(new WeakReference<>(l));
        }
    }

    /**
     * Matching and cleared references are collected first and removed after the loop, so the list
     * is not changed while it is iterated; returns false for null or when nothing was removed.
     */
    public boolean unregisterListener(RecordingsDataListener l) {
        if (l==null) return false;
        boolean removedOne;
        synchronized (listeners) {
            ArrayList<WeakReference<RecordingsDataListener>> remlst = new ArrayList<>();
            for ( WeakReference<RecordingsDataListener> ref : listeners ) {
                RecordingsDataListener curListener = ref.get();
                if ( curListener==l || curListener==null ) {
                    //remove null listeners reference
                    ItvLog.d(RecordingsDataListener.TAG, "unregisterListener: " + (curListener != null ? curListener.debugTag : null) + " / " + curListener);
                    remlst.add(ref);
                }
            }
            removedOne = listeners.removeAll(remlst);
        }
        return removedOne;
    }

    public void notifyListenersForUpdate() {
        // Runs onUpdate for each live listener while holding the list lock, so a listener that
        // waits on another thread registering or unregistering would block; cleared references are
        // only logged, not removed.
        synchronized (listeners) {
            for (WeakReference<RecordingsDataListener> weakRef : listeners) {
                RecordingsDataListener item = weakRef.get();
                if (item != null) {
                    ItvLog.d(RecordingsDataListener.TAG, "notifyListenersForUpdate: " +Thread.currentThread() +" | " + item.debugTag + " / " + item);
                    item.onUpdate();
                } else {
                    ItvLog.d(RecordingsDataListener.TAG, "notifyListenersForUpdate: weakRef is null");
                }
            }
        }
    }


    /**
     * Gathers what the recording UI needs for one item into a bundle: its recordings, matching
     * schedules, recorded asset, future task and the schedule list. After the session home
     * resolves, five promises run as a group and are read by position in the order passed at the
     * end; any failure makes the bundle promise fail.
     */
    public Promise<RecordingInfoBundleObject> createPresentRecordingPromise(CommonInfo info) {
        final RecordingInfoBundleObject resultContainer = new RecordingInfoBundleObject();

        resultContainer.setSelectedAsset(info);
        return ItvSession.getInstance().home().also(new Functions.F1<Promise<RecordingInfoBundleObject>, ManagerHolder>() {
            @Override
            public Promise<RecordingInfoBundleObject> apply(ManagerHolder mgr) {
                return new PromiseGroup<>(new Functions.FN<Future<RecordingInfoBundleObject>, Future<Object>>() {
                    @Override
                    public Future<RecordingInfoBundleObject> apply(Future<Object>... args) {
                        // The group result wraps a network promise, because the body below blocks
                        // on season details and on series schedule details.
                        return new Present<>(edgeManager.getNetwork().makePromise(new Callable<Promise<RecordingInfoBundleObject>>() {
                            @Override
                            public Promise<RecordingInfoBundleObject> call() throws Exception {
                                List<SingleRecording> allRecordings;
                                List<ScheduleBrowse> scheduleBrowseList;
                                RecordChunk assets;
                                RecordChunk task;
                                List<CommonInfo> rsSchedules;

                                try {
                                    allRecordings = (List<SingleRecording>) args[0].get();
                                    scheduleBrowseList = (List<ScheduleBrowse>) args[1].get();
                                    assets = (RecordChunk) args[2].get();
                                    task = (RecordChunk) args[3].get();
                                    rsSchedules = (List<CommonInfo>)args[4].get();
                                } catch (Exception e) {
                                    return Promise.forError(e);
                                }

                                ScheduleBrowse schedule = null;
                                ScheduleBrowse seriesSchedule = null;
                                SingleRecording singleRecording = null;
                                List<SeasonRecording> seasonRecordingList = new ArrayList<>();
                                Map<String, SeasonRecording> recMap = new HashMap<>();

                                // A selected schedule is filed as series or single by its series
                                // id; a selected single recording is kept as the single recording.
                                if (info instanceof ScheduleBrowse) {
                                    schedule = (ScheduleBrowse) info;

                                    if (TextUtils.isEmpty(schedule.getSeriesId())) {
                                        seriesSchedule = null;
                                    } else {
                                        seriesSchedule = schedule;
                                        schedule = null;
                                    }

                                } else if (info instanceof SingleRecording) {
                                    schedule = null;
                                    seriesSchedule = null;
                                    singleRecording = (SingleRecording) info;
                                }


                                if (allRecordings != null) {
                                    // Season recordings are collected and their details loaded
                                    // synchronously, to map parent seasons under
                                    // seriesId_seasonNumber; a failed detail load keeps the season
                                    // without a map entry. The first other recording becomes
                                    // singleRecording only when none was selected.
                                    for (SingleRecording recording : allRecordings) {
                                        if (recording instanceof SeasonRecording) {
                                            try {
                                                SeasonRecording seasonRecording = (SeasonRecording) recording;
                                                seasonRecordingList.add(seasonRecording);
                                                SeasonRecording parentSeason = null;
                                                VideoDetails details = new SyncAdapter<>(recording.getDetailsPromise(mgr)).get();
                                                if (details instanceof SingleRecordingDetails) {
                                                    parentSeason = ((SingleRecordingDetails) details).getParentSeason();
                                                }

                                                if (parentSeason != null) {
                                                    recMap.put(parentSeason.getSeriesId() + "_" + parentSeason.getSeasonNumber(), parentSeason);
                                                }
                                            } catch (InterruptedException | ExecutionException e) {
                                                // details are optional; the season is kept without them
                                            }
                                        } else {
                                            if (singleRecording == null) {
                                                singleRecording = recording;
                                            }
                                        }
                                    }
                                }

                                if (scheduleBrowseList != null) {
                                    // When several schedules match, the last series one and the
                                    // last single one win, replacing what was taken from the
                                    // selection.
                                    for (ScheduleBrowse scheduleBrowse : scheduleBrowseList) {
                                        if (!TextUtils.isEmpty(scheduleBrowse.getSeriesId())) {
                                            seriesSchedule = scheduleBrowse;
                                        } else {
                                            schedule = scheduleBrowse;
                                        }
                                    }
                                }

                                // With no series schedule, season recording, asset or task, the
                                // button offers recording; otherwise it offers editing, after the
                                // series schedule's parameters are loaded.
                                if (seriesSchedule == null && seasonRecordingList.isEmpty() && assets == null && task == null) {
                                    resultContainer.setButtonState(RecordingInfoBundleObject.RecordingButtonState.RECORDING);
                                } else {
                                    if (seriesSchedule != null) {
                                        new SyncAdapter<>(promiseLoadScheduleDetails(seriesSchedule)).get();
                                    }
                                    resultContainer.setButtonState(RecordingInfoBundleObject.RecordingButtonState.EDIT);
                                }
                                resultContainer.setRsSchedules(rsSchedules);
                                resultContainer.setRecordingAsset(assets);
                                resultContainer.setRecordingTask(task);
                                resultContainer.setRecordingSchedule(schedule);
                                resultContainer.setSeriesRecordingSchedule(seriesSchedule);
                                resultContainer.setSingleRecording(singleRecording);
                                resultContainer.setSeasonRecordings(seasonRecordingList);
                                resultContainer.setRecDetails(recMap);

                                return Promise.forValue(resultContainer);
                            }
                        }));
                    }
                }, Promise.upcast(getRecordings(info)), Promise.upcast(getScheduledRecordings(info)), Promise.upcast(getRecordingAsset(info)),
                        Promise.upcast(getRecordingTask(info)), Promise.upcast(getRsSchedules().getPagingPromise()));
            }
        });
    }

    public Promise<String> recordConfirmedPromise(ChoiceDefinition choice, RecordingInfoBundleObject bundle, boolean ignoreQuotaCheck) {
        RecordParameters recordParams = bundle.getRecordParameters().clone();

        // Choice ENABLE_EPISODE_RECORDING re-enables the existing task instead of posting a new
        // schedule.
        if (choice.getChoiceId() == RecordingInfoBundleObject.ENABLE_EPISODE_RECORDING) {
            return promiseEnableTask(true, bundle.getRecordingTask());
        }

        return promiseRecord(bundle.getSelectedAsset(), recordParams, ignoreQuotaCheck);
    }

    /**
     * With quota checking on and a task or asset present, only that chunk is deleted. Otherwise
     * the season recordings from getCurrentRecording are deleted, all of them unless the choice is
     * delete_season_recording for an episodic item, in which case only that item's season. Null is
     * returned when nothing applies.
     */
    public Promise<String> deleteRecordingConfirmed(ChoiceDefinition choice, RecordingInfoBundleObject bundle, boolean ignoreQuotaCheck) {
        List<? extends TvRecording> list = getCurrentRecording(ignoreQuotaCheck, bundle);

        RecordingsDataManager_v3.RecordChunk recordingTask = bundle.getRecordingTask() != null ? bundle.getRecordingTask() : bundle.getRecordingAsset();

        Promise<String> answer = null;

        if (!ignoreQuotaCheck && recordingTask !=null) {
            answer = promiseDeleteRecording(recordingTask);
        }

        if (answer == null && list.size() > 0) {
            if (choice.getChoiceId() != R.string.delete_season_recording || !(bundle.getSelectedAsset() instanceof Episodic)) {
                answer = promiseDeleteRecordingList(list);
            } else {
                SeasonRecording seasonRecording = bundle.getSeasonRecording((Episodic)bundle.getSelectedAsset());

                if (seasonRecording != null) {
                    answer = promiseDeleteRecording(seasonRecording);
                }
            }
        }

        return answer;
    }

    public Promise<String> cancelRecordConfirmed(ChoiceDefinition choice, RecordingInfoBundleObject bundle, boolean longPress) {
        // A long press acts on the series schedule, otherwise on the single schedule; null is
        // returned when no schedule exists and the choice is not DISABLE_EPISODE_RECORDING.
        ScheduleBrowse schedule = longPress ? bundle.getSeriesRecordingSchedule() : bundle.getRecordingSchedule();

        Promise<String> recordingProgress = null;

        // Choice DISABLE_EPISODE_RECORDING disables the task and keeps the schedule. Any other
        // choice cancels the schedule, if there is one.
        if (choice.getChoiceId() == RecordingInfoBundleObject.DISABLE_EPISODE_RECORDING) {
            recordingProgress = promiseEnableTask(false, bundle.getRecordingTask());
        } else if (schedule != null) {
            recordingProgress = promiseCancelRecording(schedule);
        }

        return recordingProgress;
    }

    private List<? extends TvRecording> getCurrentRecording(boolean ignoreQuotaCheck, RecordingInfoBundleObject bundle) {
        // The task is preferred over the asset; season recordings are returned when quota checking
        // is off or neither exists, otherwise an empty list.
        RecordChunk recordingTask = bundle.getRecordingTask() != null ? bundle.getRecordingTask() : bundle.getRecordingAsset();

        if (ignoreQuotaCheck || recordingTask == null) {
            return bundle.getSeasonRecordings();
        }
        return Collections.emptyList();
    }

    /**
     * Schedule list fetched from PATH_NDVR_SCHEDULES with the scheduler communicator and auth
     * headers, with no name resource (-1), parsed as RsSchedule items using
     * ItvList.NO_IGNORE_TYPES.
     */
    public ItvParentObject getRsSchedules() {
        if (rsSchedules == null) {
            rsSchedules = new ItvPresetObject(PATH_NDVR_SCHEDULES, -1) {
                @Override
                protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
                    return new PagerPromise.CategoryPageFactory(ItvSession.getInstance(), this) {
                        @Override
                        public List<CommonInfo> getPage(int limit, int offset, List<CommonInfo> lastPage) throws Exception {
                            URL url = new URL(session.getEdgeManager().getNextPageUrl(
                                    RecordingsDataManager_v3.this.getURL(PATH_NDVR_SCHEDULES).toString(), getFilterRestricted(), limit, offset));
                            String output = getBody(mRSCommunicator.get(url, RecordingsDataManager_v3.this.authHeaders()));
                            JSONArray item = new JSONArray(output);
                            return new ItvList<CommonInfo>().parseFromJSONArray(item, RsSchedule.class, ItvList.NO_IGNORE_TYPES);
                        }
                    };
                }
            };
            rsSchedules.getPagingPromise().setPageSize(2000);
        }

        return rsSchedules;
    }

    public Promise<CommonInfo> getMemorizedObjectPromise(final String uuid){
        return edgeManager.getNetwork().makePromise(new Callable<Promise<CommonInfo>>() {
            @Override
            public Promise<CommonInfo> call() throws Exception {
                return Promise.forValue(getMemorizedObject(uuid));
            }
        });
    }

    public CommonInfo getMemorizedObject(String uuid) throws JSONException, MalformedURLException, EdgeCommException {
        // Requests metadata for one uuid and returns the first parsed item; an empty answer makes
        // get(0) throw IndexOutOfBoundsException.
        JSONObject request = getAssetsMetadataRequestBody(uuid);
        JSONArray item = edgeManager.getRecordingAssetsInfo(request);
        List<CommonInfo> response = new ItvList<CommonInfo>().parseFromJSONArray(item, false);
        return response.get(0);
    }

    /**
     * Builds a body of the form recordings: { uuids: [uuid] }.
     */
    private JSONObject getAssetsMetadataRequestBody(String uuid) throws JSONException {
        JSONArray uuids = new JSONArray();
        uuids.put(uuid);
        JSONObject requestInner = new JSONObject();
        requestInner.put("uuids", uuids);
        JSONObject request = new JSONObject();
        request.put("recordings", requestInner);

        return request;
    }


    /**
     * Search root for customer recordings; each query gets a new parent object whose pages come
     * from the edge manager's search with the query, filters, limit and offset.
     */
    private static class SearchRoot extends ItvRootObject {

        private SearchRoot() {
            super(ItvObjectType.DVR);
            setSearch("/api/content/search/customer_recording");
        }

        @Override
        protected ItvParentObject getSearch(final String query, final String searchFilters) {
            return new ItvParentObject(getType()) {
                @Override
                protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
                    return new PagerPromise.CategoryPageFactory(ItvSession.getInstance(), this) {
                        @Override
                        public List<CommonInfo> getPage(int limit, int offset, List<CommonInfo> lastPage) throws Exception {
                            JSONArray searchPage = session.getEdgeManager().getNextSearchPage(query, getFilterRestricted(), SearchRoot.this, limit, offset, 0L, searchFilters);
                            return new ItvList<CommonInfo>().parseFromJSONArray(searchPage);
                        }
                    };
                }
            };
        }
    }
}
