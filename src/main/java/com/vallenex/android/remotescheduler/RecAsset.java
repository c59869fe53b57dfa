package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAssetUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.TvRecordingUnit;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.TvAssetImpl;
import com.vallenex.android.interfaces.impl.TvProgramImpl;
import com.vallenex.android.interfaces.impl.TvRecordingImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.utils.ItvLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * A recorded (or recording) programme as the remote scheduler describes it: a TV asset with a
 * recording unit and the recording's playback resources. Times are those of the recording.
 */
public class RecAsset extends ItvObject implements TvRecording, Playable, Parcelable {

    private static final String TAG = RecAsset.class.getSimpleName();

    /**
     * SimpleDateFormat is not thread safe: take() one, use it, and recycle() it.
     */
    public static class DateFormatPool {
        private final String pattern;
        private final ConcurrentLinkedQueue<DateFormat> pool = new ConcurrentLinkedQueue<>();

        DateFormatPool(String pattern) {
            this.pattern = pattern;
        }

        public DateFormat take() {
            DateFormat format = pool.poll();
            return format != null ? format : new SimpleDateFormat(pattern, Locale.US);
        }

        public void recycle(DateFormat format) {
            pool.offer(format);
        }
    }

    /**
     * ISO 8601 date and time with a numeric offset, e.g. 2024-05-01T20:15:00+02:00.
     */
    public static final DateFormatPool ISO8601_FORMAT = new DateFormatPool("yyyy-MM-dd'T'HH:mm:ssXXX");

    /**
     * Parses a protocol info string, "key=value" pairs separated by ';' (e.g.
     * "protocol=HLS;encryption=None"), into a map. Pairs without '=' are skipped; a null or empty
     * string gives an empty map.
     */
    public static Map<String, String> parseProtocolInfo(String protocolInfo) {
        Map<String, String> result = new HashMap<>();
        if (!TextUtils.isEmpty(protocolInfo)) {
            for (String pair : protocolInfo.split(";")) {
                int separator = pair.indexOf('=');
                if (separator > 0) {
                    result.put(pair.substring(0, separator).trim(), pair.substring(separator + 1).trim());
                }
            }
        }
        return result;
    }

    private static class Iso8601Transformation extends ResponseDataMapper.ValueTransformation<String, Long> {
        Iso8601Transformation() {
            super("", 0L);
        }

        @Override
        public Long transform(String value) {
            if (TextUtils.isEmpty(value)) {
                return defaultValue;
            }
            DateFormat format = ISO8601_FORMAT.take();
            try {
                return format.parse(value.replace("Z", "+00:00")).getTime();
            } catch (ParseException e) {
                ItvLog.w(TAG, "failed to parse date " + value);
                return defaultValue;
            } finally {
                ISO8601_FORMAT.recycle(format);
            }
        }
    }

    /**
     * Keys of a remote scheduler recording: {id, channelId, programId, seriesId, title,
     * scheduleId, state, lockAsset, memorizedEpgId, startDateTime and recordedStartDateTime
     * (ISO 8601), duration, resources[{url, protocolInfo, padIn, padOut, startOffset,
     * endOffset}]}.
     */
    protected static class RecAssetResponseMapper extends BaseResponseDataMapper {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            map.put("ParentalyRestricted.type", new String[]{"contentType"});

            map.put("CommonInfoUnit.content_id", new String[]{"id"});
            map.put("CommonInfoUnit.title", new String[]{"title"});
            map.put("CommonInfoUnit.description", new String[]{"description"});

            map.put("TvProgramUnit.channel_id", new String[]{"channelId"});

            map.put("TvAssetUnit.series_id", new String[]{"seriesId"});
            map.put("TvAssetUnit.metadata_id", new String[]{"programId"});
            map.put("VideoDetailsUnit.duration", new String[]{"duration"});

            map.put("TvRecordingsUnit.id", new String[]{"id"});
            map.put("TvRecordingsUnit.rec_schedule_id", new String[]{"scheduleId"});
            map.put("TvRecordingUnit.series_id", new String[]{"seriesId"});
            map.put("TvRecordingUnit.status", new String[]{"state"});
            map.put("TvRecordingUnit.uuid", new String[]{"memorizedEpgId"});
            map.put("TvRecordingUnit.lockAsset", new String[]{"lockAsset"});
            map.put("TvRecordingUnit.duration", new String[]{"duration"});
            map.put("TvRecordingUnit.start_date_time", new String[]{"recordedStartDateTime"});
            map.put("TvRecordingUnit.schedule_start_date_time", new String[]{"startDateTime"});
            setTransformation("TvRecordingUnit.start_date_time", new Iso8601Transformation());
            setTransformation("TvRecordingUnit.schedule_start_date_time", new Iso8601Transformation());

            map.put("PlayableUnit.playable_id", new String[]{"id"});
            map.put("PlayableUnit.analytics_object_id", new String[]{"channelId"});
            map.put("PlayableUnit.multiple_playback_resources", new String[]{"resources"});

            map.put("PlayableResource.resource_playback_url", new String[]{"url"});
            map.put("PlayableResource.resource_padin", new String[]{"padIn"});
            map.put("PlayableResource.resource_padout", new String[]{"padOut"});
            map.put("PlayableResource.resource_start_offset", new String[]{"startOffset"});
            map.put("PlayableResource.resource_end_offset", new String[]{"endOffset"});
            map.put("PlayableResource.resource_protocol", new String[]{"protocolInfo"});
            setTransformation("PlayableResource.resource_protocol", new ResponseDataMapper.ValueTransformation<String, String>("", "") {
                @Override
                public String transform(String protocolStr) {
                    Map<String, String> protocolInfoMap = parseProtocolInfo(protocolStr);
                    return protocolInfoMap.containsKey("protocol") ? protocolInfoMap.get("protocol") : "";
                }
            });
            map.put("PlayableResource.resource_encryption", new String[]{"protocolInfo"});
            setTransformation("PlayableResource.resource_encryption", new ResponseDataMapper.ValueTransformation<String, String>("", "None") {
                @Override
                public String transform(String protocolStr) {
                    Map<String, String> protocolInfoMap = parseProtocolInfo(protocolStr);
                    return protocolInfoMap.containsKey("encryption") ? protocolInfoMap.get("encryption") : "None";
                }
            });
        }
    }

    private static final ResponseDataMapper RESP_MAPPER = new RecAssetResponseMapper();

    private ParentallyRestrictedUnit mParental;
    protected CommonInfoUnit mCommonInfo;
    private TvProgramUnit mTvProgram;
    private TvAssetUnit mTvAsset;
    private EpisodicUnit mEpisodic;
    private VideoDetailsUnit mVideoDetails;
    private PlayableUnit mPlayable;
    private GenreUnit mGenre;
    private CreditsUnit mCredits;
    private TvRecordingUnit mTvRecording;

    public RecAsset(ItvJSONParser<?> parser, JSONObject json) throws InstantiationException {
        this(parser, json, ItvObjectType.SINGLE_RECORDING, RESP_MAPPER);
    }

    /**
     * @param type the object type, whatever type the JSON names
     * @throws InstantiationException if there is no JSON to read
     */
    public RecAsset(ItvJSONParser<?> parser, JSONObject json, ItvObjectType type, ResponseDataMapper mapper) throws InstantiationException {
        super(parser, json);
        if (json == null) {
            throw new InstantiationException("no recording data");
        }
        mParental = new ParentallyRestrictedImpl(type, new ParentallyRestrictedImpl(mapper, parser, json));
        mCommonInfo = new CommonInfoImpl(mapper, parser, json);
        mTvProgram = new TvProgramImpl(mapper, parser, json);
        mTvAsset = new TvAssetImpl(mapper, parser, json);
        mEpisodic = new EpisodicImpl(mapper, parser, json);
        mVideoDetails = new VideoDetailsImpl(mapper, parser, json);
        mPlayable = new PlayableImpl(mapper, parser, json);
        mGenre = GenreFactory.newUnit(parser, json);
        mCredits = CreditsFactory.newUnit(parser, json);
        mTvRecording = new TvRecordingImpl(mapper, parser, json);
    }

    /**
     * Copy constructor: every unit is copied.
     */
    public RecAsset(RecAsset copyFrom) {
        mParental = new ParentallyRestrictedImpl(copyFrom.getParentallyRestrictedUnit());
        mCommonInfo = new CommonInfoImpl(copyFrom.getCommonInfoUnit());
        mTvProgram = new TvProgramImpl(copyFrom.getTvProgramUnit());
        mTvAsset = new TvAssetImpl(copyFrom.getTvAssetUnit());
        mEpisodic = new EpisodicImpl(copyFrom.getEpisodicUnit());
        mVideoDetails = new VideoDetailsImpl(copyFrom.getVideoDetailsUnit());
        mPlayable = new PlayableImpl(copyFrom.getPlayableUnit());
        mGenre = new GenreImpl(copyFrom.getGenreUnit());
        mCredits = new CreditsImpl(copyFrom.getCreditsUnit());
        mTvRecording = new TvRecordingImpl(copyFrom.getTvRecordingUnit());
    }

    /**
     * Reads the units in the order writeToParcel writes them.
     */
    protected RecAsset(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mTvProgram = in.readParcelable(TvProgramImpl.class.getClassLoader());
        mTvAsset = in.readParcelable(TvAssetImpl.class.getClassLoader());
        mEpisodic = in.readParcelable(EpisodicImpl.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
        mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
        mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
        mTvRecording = in.readParcelable(TvRecordingImpl.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mTvProgram, flags);
        dest.writeParcelable(mTvAsset, flags);
        dest.writeParcelable(mEpisodic, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mTvRecording, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A recording is known by its id; one without an id by its URI.
     */
    @Override
    protected String getUniqueId() {
        return TextUtils.isEmpty(getId()) ? getUri() : getId();
    }

    /**
     * The programme is kept with the recording, gives it its channel data, and its URI becomes
     * the recording's.
     */
    @Override
    public void setSchedule(TvProgram schedule) {
        mTvRecording.setSchedule(schedule);
        if (schedule != null) {
            mTvProgram = schedule.getTvProgramUnit();
            mCommonInfo.setUri(schedule.getUri());
        }
    }

    @Override
    public long getStartDateTime() {
        return mTvRecording.getStartDateTime();
    }

    /**
     * The start of the recorded programme, which may differ from the recording's.
     */
    public long getProgramStartTime() {
        return mTvProgram.getStartDateTime();
    }

    @Override
    public boolean isRepeat() {
        return mTvProgram.isRepeat();
    }

    @Override
    public long getEndDateTime() {
        return mTvRecording.getEndDateTime();
    }

    @Override
    public int getDuration() {
        return mTvRecording.getDuration();
    }

    /**
     * A recording is running while now lies between its start and end.
     */
    @Override
    public boolean isCurrentlyRunning() {
        long now = System.currentTimeMillis();
        return getStartDateTime() <= now && now < getEndDateTime();
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit commonInfo) {
        mCommonInfo = commonInfo;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parental) {
        mParental = parental;
    }

    @Override
    public TvProgramUnit getTvProgramUnit() {
        return mTvProgram;
    }

    @Override
    public void setTvProgramUnit(TvProgramUnit tvProgram) {
        mTvProgram = tvProgram;
    }

    @Override
    public TvAssetUnit getTvAssetUnit() {
        return mTvAsset;
    }

    @Override
    public void setTvAssetUnit(TvAssetUnit tvAsset) {
        mTvAsset = tvAsset;
    }

    @Override
    public EpisodicUnit getEpisodicUnit() {
        return mEpisodic;
    }

    @Override
    public void setEpisodicUnit(EpisodicUnit episodic) {
        mEpisodic = episodic;
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit videoDetails) {
        mVideoDetails = videoDetails;
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return mPlayable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit playable) {
        mPlayable = playable;
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit genre) {
        mGenre = genre;
    }

    @Override
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit credits) {
        mCredits = credits;
    }

    @Override
    public TvRecordingUnit getTvRecordingUnit() {
        return mTvRecording;
    }

    @Override
    public void setTvRecordingUnit(TvRecordingUnit tvRecording) {
        mTvRecording = tvRecording;
    }

    public static final Parcelable.Creator<RecAsset> CREATOR = new Parcelable.Creator<RecAsset>() {
        @Override
        public RecAsset createFromParcel(Parcel source) {
            return new RecAsset(source);
        }

        @Override
        public RecAsset[] newArray(int size) {
            return new RecAsset[size];
        }
    };
}
