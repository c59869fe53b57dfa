package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TimedUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recording schedule as listed by the back office: a single programme (SINGLE_SCHEDULE, known
 * by programme id and start time) or a whole series (SERIES_SCHEDULE, known by series id). Its
 * details (the programme or series) and the series recording parameters are filled in later.
 */
public class ScheduleBrowse extends ItvObject implements CommonInfo, TimedUnit, Parcelable {

    private static final ResponseDataMapper RESP_MAPPER = new ScheduleBrowseDataMapper();

    private static final String PROGRAM_ID = "ScheduleBrowse.program_id";
    private static final String SERIES_ID = "ScheduleBrowse.series_id";
    private static final String CHANNEL_ID = "ScheduleBrowse.channel_id";
    private static final String START_DATE_TIME = "ScheduleBrowse.start_date_time";
    private static final String DURATION = "ScheduleBrowse.duration";

    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private final String programId;
    private final String seriesId;
    private final String channelId;
    private final long startDateTime;
    private final int duration;

    private CommonInfo details;
    private RecordingsDataManager_v3.RecordParameters recordParameters;

    protected static class ScheduleBrowseDataMapper extends BaseResponseDataMapper {
        @Override
        public void initResponseMap(HashMap<String, String[]> responseMap) {
            responseMap.put("ParentalyRestricted.type", new String[]{"contentType"});
            responseMap.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            responseMap.put("CommonInfoUnit.uri", new String[]{"uri"});
            responseMap.put("CommonInfoUnit.title", new String[]{"title"});
            responseMap.put("CommonInfoUnit.content_id", new String[]{"contentId"});
            responseMap.put("CommonInfoUnit.description", new String[]{"description"});
            responseMap.put("CommonInfoUnit.images", new String[]{"images", "image"});
            responseMap.put(PROGRAM_ID, new String[]{"programId"});
            responseMap.put(SERIES_ID, new String[]{"seriesId"});
            responseMap.put(CHANNEL_ID, new String[]{"channelId"});
            responseMap.put(START_DATE_TIME, new String[]{"startDateTime"});
            responseMap.put(DURATION, new String[]{"duration"});
        }
    }

    public ScheduleBrowse(ItvJSONParser<?> parser, JSONObject jData) throws JSONException {
        this(parser, jData, RESP_MAPPER);
    }

    public ScheduleBrowse(ItvJSONParser<?> parser, JSONObject jData, ResponseDataMapper responseMapper) throws JSONException {
        super(parser, jData);
        mParental = new ParentallyRestrictedImpl(responseMapper, parser, jData);
        mCommonInfo = new CommonInfoImpl(responseMapper, parser, jData);
        programId = responseMapper.valueFor(parser, jData, PROGRAM_ID, "");
        seriesId = responseMapper.valueFor(parser, jData, SERIES_ID, "");
        // channel ids come as numbers or text; they are kept and sent as text
        channelId = String.valueOf(responseMapper.valueFor(parser, jData, CHANNEL_ID, (Object) ""));
        startDateTime = responseMapper.valueFor(parser, jData, START_DATE_TIME, 0L);
        duration = responseMapper.valueFor(parser, jData, DURATION, 0);
    }

    protected ScheduleBrowse(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        programId = in.readString();
        seriesId = in.readString();
        channelId = in.readString();
        startDateTime = in.readLong();
        duration = in.readInt();
        recordParameters = in.readParcelable(RecordingsDataManager_v3.RecordParameters.class.getClassLoader());
    }

    public String getProgramId() {
        return programId;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getChannelId() {
        return channelId;
    }

    @Override
    public long getStartDateTime() {
        return startDateTime;
    }

    /**
     * Start plus the duration, which is in seconds.
     */
    @Override
    public long getEndDateTime() {
        return startDateTime + duration * 1000L;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    public CommonInfo getDetails() {
        return details;
    }

    public void setDetails(CommonInfo details) {
        this.details = details;
    }

    public RecordingsDataManager_v3.RecordParameters getRecordParameters() {
        return recordParameters;
    }

    public void setRecordParameters(RecordingsDataManager_v3.RecordParameters recordParameters) {
        this.recordParameters = recordParameters;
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

    /**
     * A schedule is the same as another one of its kind for the same programme start or series.
     */
    @Override
    protected String getUniqueId() {
        return getType() + ":" + seriesId + ":" + programId + ":" + startDateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor. The details are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeString(programId);
        dest.writeString(seriesId);
        dest.writeString(channelId);
        dest.writeLong(startDateTime);
        dest.writeInt(duration);
        dest.writeParcelable(recordParameters, flags);
    }

    public static final Parcelable.Creator<ScheduleBrowse> CREATOR = new Parcelable.Creator<ScheduleBrowse>() {
        @Override
        public ScheduleBrowse createFromParcel(Parcel source) {
            return new ScheduleBrowse(source);
        }

        @Override
        public ScheduleBrowse[] newArray(int size) {
            return new ScheduleBrowse[size];
        }
    };
}
