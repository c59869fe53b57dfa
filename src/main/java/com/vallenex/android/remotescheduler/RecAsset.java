package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ImageUsage;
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A recorded (or recording) program of the network recorder: a {@link TvRecording} that can be
 * played. Built from a recording JSON through a mapper, copied, or unparcelled.
 */
public class RecAsset extends ItvObject implements TvRecording, Playable, Parcelable {

    /**
     * A small pool of ISO 8601 formats (DateFormat is not thread-safe): take one, use it, recycle it.
     */
    public static final class FormatPool {
        /**
         * A stack of idle formats. It grows to the largest number in use at once and never
         * shrinks.
         */
        private final List<DateFormat> formats = new ArrayList<>();

        public synchronized DateFormat take() {
            if (!formats.isEmpty()) {
                // Taken from the end, so nothing is shifted.
                return formats.remove(formats.size() - 1);
            }
            // The pattern letter X reads a "Z" or an offset such as +02, +0200 or +02:00. A time
            // without one fails to parse.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
            // The format is set to UTC. When the text carries its own offset, parse uses that
            // offset.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }

        public synchronized void recycle(DateFormat format) {
            formats.add(format);
        }
    }

    public static final FormatPool ISO8601_FORMAT = new FormatPool();

    /**
     * Splits a protocol info string such as "protocol=HLS;encryption=None" into its entries.
     */
    public static Map<String, String> parseProtocolInfo(String protocolInfo) {
        // Always a new mutable map, even for null input.
        Map<String, String> result = new HashMap<>();
        if (protocolInfo == null) {
            return result;
        }
        // Entries are split on ';', ',' or '&'. The key ends at the first '=', or at the first ':'
        // if the entry has no '='. For example, "protocol=HLS;encryption=None" gives
        // {protocol=HLS, encryption=None} and "protocol:DASH" gives {protocol=DASH}.
        for (String entry : protocolInfo.split("[;,&]")) {
            int sep = entry.indexOf('=');
            if (sep < 0) {
                sep = entry.indexOf(':');
            }
            // sep > 0 drops entries without a separator or with an empty key, such as "=x". A
            // repeated key keeps its last value, and keys are case-sensitive.
            if (sep > 0) {
                result.put(entry.substring(0, sep).trim(), entry.substring(sep + 1).trim());
            }
        }
        return result;
    }

    /**
     * @return ms since the epoch of an ISO 8601 time (or of a number of ms), 0 when it can not be
     * read
     */
    static long parseIso8601(String value) {
        if (value == null || value.isEmpty()) {
            return 0L;
        }
        // Plain digit strings are taken as ms as they are. Signed or fractional numbers do not
        // match and go to date parsing.
        if (value.matches("\\d+")) {
            return Long.parseLong(value);
        }
        DateFormat format = ISO8601_FORMAT.take();
        try {
            // parse reads from the start of the text and ignores anything after a valid time. Text
            // with no valid prefix throws ParseException and yields 0.
            return format.parse(value).getTime();
        } catch (ParseException e) {
            return 0L;
        } finally {
            // The format goes back to the pool in finally, so a failed parse does not lose it.
            ISO8601_FORMAT.recycle(format);
        }
    }

    /**
     * Keys of a remote scheduler recording (recordings/ndvr): times are ISO 8601 strings, and the
     * resources carry their protocol and encryption in "protocolInfo".
     */
    protected static class RecAssetResponseMapper extends BaseResponseDataMapper {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            map.put("ParentalyRestricted.type", new String[]{"contentType"});
            map.put("CommonInfoUnit.content_id", new String[]{"id"});
            map.put("CommonInfoUnit.title", new String[]{"title"});
            map.put("CommonInfoUnit.description", new String[]{"description"});
            map.put("TvRecordingsUnit.id", new String[]{"id"});
            map.put("TvRecordingsUnit.rec_schedule_id", new String[]{"scheduleId"});
            map.put("TvRecordingUnit.series_id", new String[]{"seriesId"});
            map.put("TvRecordingUnit.uuid", new String[]{"memorizedEpgId"});
            map.put("TvRecordingUnit.status", new String[]{"state"});
            map.put("TvRecordingUnit.duration", new String[]{"duration"});
            map.put("TvRecordingUnit.start_date_time", new String[]{"startDateTime"});
            map.put("TvRecordingUnit.schedule_start_date_time", new String[]{"startDateTime"});
            map.put("TvRecordingUnit.lockAsset", new String[]{"lockAsset"});
            map.put("TvProgramUnit.channel_id", new String[]{"channelId"});
            map.put("TvProgramUnit.program_id", new String[]{"programId"});
            map.put("TvProgramUnit.duration", new String[]{"duration"});
            map.put("PlayableUnit.playable_id", new String[]{"id"});
            map.put("PlayableUnit.analytics_object_id", new String[]{"channelId"});
            map.put("PlayableUnit.multiple_playback_resources", new String[]{"resources"});
            map.put("PlayableResource.resource_playback_url", new String[]{"url"});
            // Protocol and encryption both come from "protocolInfo", and each transformation below
            // picks its own entry from it.
            map.put("PlayableResource.resource_protocol", new String[]{"protocolInfo"});
            map.put("PlayableResource.resource_encryption", new String[]{"protocolInfo"});
            map.put("PlayableResource.resource_padin", new String[]{"padIn"});
            map.put("PlayableResource.resource_padout", new String[]{"padOut"});
            map.put("PlayableResource.resource_start_offset", new String[]{"startOffset"});
            map.put("PlayableResource.resource_end_offset", new String[]{"endOffset"});

            // Start times arrive as ISO 8601 text or ms digits and become ms. Unreadable text
            // gives 0.
            ValueTransformation<String, Long> iso = new ValueTransformation<String, Long>("", 0L) {
                @Override
                public Long transform(String value) {
                    return parseIso8601(value);
                }
            };
            setTransformation("TvRecordingUnit.start_date_time", iso);
            setTransformation("TvRecordingUnit.schedule_start_date_time", iso);
            setTransformation("PlayableResource.resource_protocol", new ValueTransformation<String, String>("", "") {
                @Override
                public String transform(String value) {
                    // A protocolInfo without a protocol entry gives "".
                    String protocol = parseProtocolInfo(value).get("protocol");
                    return protocol != null ? protocol : "";
                }
            });
            setTransformation("PlayableResource.resource_encryption", new ValueTransformation<String, String>("", "None") {
                @Override
                public String transform(String value) {
                    String encryption = parseProtocolInfo(value).get("encryption");
                    // A protocolInfo without an encryption entry reads as "None".
                    return encryption != null ? encryption : "None";
                }
            });
        }
    }

    protected ParentallyRestrictedUnit mParental;
    protected CommonInfoUnit mCommonInfo;
    protected TvProgramUnit mTvProgram;
    protected TvAssetUnit mTvAsset;
    protected VideoDetailsUnit mVideoDetails;
    protected TvRecordingUnit mTvRecording;
    protected EpisodicUnit mEpisodic;
    protected PlayableUnit mPlayable;
    protected CreditsUnit mCredits;
    protected GenreUnit mGenre;

    public RecAsset(ItvJSONParser<?> parser, JSONObject json, ItvObjectType type, ResponseDataMapper mapper) throws InstantiationException {
        super(parser, json);
        // A null json is rejected only after the super constructor has already received it.
        if (json == null) {
            throw new InstantiationException("No recording data");
        }
        // The parental unit is read from the json and then wrapped with the object type.
        mParental = new ParentallyRestrictedImpl(type, new ParentallyRestrictedImpl(mapper, parser, json));
        mCommonInfo = new CommonInfoImpl(mapper, parser, json);
        mTvProgram = new TvProgramImpl(mapper, parser, json);
        mTvAsset = new TvAssetImpl(mapper, parser, json);
        mVideoDetails = new VideoDetailsImpl(mapper, parser, json);
        mTvRecording = new TvRecordingImpl(mapper, parser, json);
        mEpisodic = new EpisodicImpl(mapper, parser, json);
        mPlayable = new PlayableImpl(mapper, parser, json);
        // Credits and genre come from their factories, so this mapper's keys do not reach them.
        mCredits = CreditsFactory.newUnit(parser, json);
        mGenre = GenreFactory.newUnit(parser, json);
    }

    private static final ResponseDataMapper RESP_MAPPER = new RecAssetResponseMapper();

    /**
     * A recording asset read with the remote scheduler's keys.
     */
    public RecAsset(ItvJSONParser<?> parser, JSONObject json) throws InstantiationException {
        this(parser, json, ItvObjectType.SINGLE_RECORDING, RESP_MAPPER);
    }

    /**
     * Each unit is copied through its implementation's copy constructor rather than shared with
     * the source.
     */
    public RecAsset(RecAsset copy) {
        mParental = new ParentallyRestrictedImpl(copy.mParental);
        mCommonInfo = new CommonInfoImpl(copy.mCommonInfo);
        mTvProgram = new TvProgramImpl(copy.mTvProgram);
        mTvAsset = new TvAssetImpl(copy.mTvAsset);
        mVideoDetails = new VideoDetailsImpl(copy.mVideoDetails);
        mTvRecording = new TvRecordingImpl(copy.mTvRecording);
        mEpisodic = new EpisodicImpl(copy.mEpisodic);
        mPlayable = new PlayableImpl(copy.mPlayable);
        mCredits = new CreditsImpl(copy.mCredits);
        mGenre = new GenreImpl(copy.mGenre);
    }

    /**
     * The read order must match the write order in writeToParcel exactly.
     */
    protected RecAsset(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        mParental = in.readParcelable(loader);
        mCommonInfo = in.readParcelable(loader);
        mTvProgram = in.readParcelable(loader);
        mTvAsset = in.readParcelable(loader);
        mVideoDetails = in.readParcelable(loader);
        mTvRecording = in.readParcelable(loader);
        mEpisodic = in.readParcelable(loader);
        mPlayable = in.readParcelable(loader);
        mCredits = in.readParcelable(loader);
        mGenre = in.readParcelable(loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mTvProgram, flags);
        dest.writeParcelable(mTvAsset, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mTvRecording, flags);
        dest.writeParcelable(mEpisodic, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mGenre, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected String getUniqueId() {
        // The unique id is the object id, which the mapper reads from "id".
        return getId();
    }

    /**
     * @return when the recorded program started (ms)
     */
    public long getProgramStartTime() {
        // The same value as the recording's start, since both start keys map to "startDateTime".
        return getStartDateTime();
    }

    // --- times come from the recording
    @Override public long getStartDateTime() { return mTvRecording.getStartDateTime(); }
    @Override public long getEndDateTime() { return mTvRecording.getEndDateTime(); }
    @Override public int getDuration() { return mTvRecording.getDuration(); }

    @Override public boolean isCurrentlyRunning() {
        long now = System.currentTimeMillis();
        // The interval is half-open: running from the start inclusive until the end exclusive. It
        // is false before the start and from the end onward.
        return getStartDateTime() <= now && now < getEndDateTime();
    }

    @Override public String getSeriesId() { return mTvRecording.getSeriesId(); }
    @Override public boolean isRepeat() { return mTvProgram.isRepeat(); }
    @Override public String getYear() { return mVideoDetails.getYear(); }
    @Override public boolean isHD() { return mVideoDetails.isHD(); }
    @Override public boolean isCC() { return mVideoDetails.isCC(); }
    @Override public boolean isTechnicallyPlayable() { return mPlayable.isTechnicallyPlayable(); }
    @Override public String getPlayableId() { return mPlayable.getPlayableId(); }
    @Override public ImageUsage getDefaultImageUsage() { return ImageUsage.DETAILS; }

    @Override public ParentallyRestrictedUnit getParentallyRestrictedUnit() { return mParental; }
    @Override public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) { mParental = unit; }
    @Override public CommonInfoUnit getCommonInfoUnit() { return mCommonInfo; }
    @Override public void setCommonInfo(CommonInfoUnit unit) { mCommonInfo = unit; }
    @Override public TvProgramUnit getTvProgramUnit() { return mTvProgram; }
    @Override public void setTvProgramUnit(TvProgramUnit unit) { mTvProgram = unit; }
    @Override public TvAssetUnit getTvAssetUnit() { return mTvAsset; }
    @Override public void setTvAssetUnit(TvAssetUnit unit) { mTvAsset = unit; }
    @Override public VideoDetailsUnit getVideoDetailsUnit() { return mVideoDetails; }
    @Override public void setVideoDetailsUnit(VideoDetailsUnit unit) { mVideoDetails = unit; }
    @Override public TvRecordingUnit getTvRecordingUnit() { return mTvRecording; }
    @Override public void setTvRecordingUnit(TvRecordingUnit unit) { mTvRecording = unit; }
    @Override public EpisodicUnit getEpisodicUnit() { return mEpisodic; }
    @Override public void setEpisodicUnit(EpisodicUnit unit) { mEpisodic = unit; }
    @Override public PlayableUnit getPlayableUnit() { return mPlayable; }
    @Override public void setPlayableUnit(PlayableUnit unit) { mPlayable = unit; }
    @Override public CreditsUnit getCreditsUnit() { return mCredits; }
    @Override public void setCreditsUnit(CreditsUnit unit) { mCredits = unit; }
    @Override public GenreUnit getGenreUnit() { return mGenre; }
    @Override public void setGenreUnit(GenreUnit unit) { mGenre = unit; }

    public static final Parcelable.Creator<RecAsset> CREATOR = new Parcelable.Creator<RecAsset>() {
        @Override
        public RecAsset createFromParcel(Parcel in) {
            return new RecAsset(in);
        }

        @Override
        public RecAsset[] newArray(int size) {
            return new RecAsset[size];
        }
    };
}
