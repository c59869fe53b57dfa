package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TimedUnit;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A scheduled recording (SINGLE_SCHEDULE of a program or SERIES_SCHEDULE of a series) as listed
 * by the back office; its details (the program or series) are fetched later and kept here.
 */
public class ScheduleBrowse extends ItvCommonObject implements TimedUnit, Parcelable {

    /**
     * Keys of a schedule: program, series and channel ids and the start time.
     */
    protected static class ScheduleBrowseDataMapper extends CommonResponseDataMapper {
        @Override
        public void initResponseMap(HashMap<String, String[]> responseMap) {
            // The common keys are put first, so any key put below with the same name replaces the
            // common one.
            super.initResponseMap(responseMap);
            responseMap.put("ScheduleBrowse.program_id", new String[]{"programId"});
            responseMap.put("ScheduleBrowse.series_id", new String[]{"seriesId"});
            responseMap.put("ScheduleBrowse.channel_id", new String[]{"channelId"});
            responseMap.put("ScheduleBrowse.start_date_time", new String[]{"startDateTime"});
            responseMap.put("ScheduleBrowse.duration", new String[]{"duration"});
        }
    }

    private static final ResponseDataMapper RESP_MAPPER = new ScheduleBrowseDataMapper();

    private String programId;
    private String seriesId;
    private String channelId;
    private long startDateTime;
    private int duration;
    private CommonInfo details;
    /**
     * Null until set, and may stay null through parcelling.
     */
    private RecordingsDataManager_v3.RecordParameters recordParameters;

    public ScheduleBrowse(ItvJSONParser<?> parser, JSONObject json) throws JSONException {
        this(parser, json, RESP_MAPPER);
    }

    public ScheduleBrowse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper responseMapper) throws JSONException {
        super(parser, json, responseMapper);
        // Missing ids default to "", and a missing start time or duration defaults to 0.
        programId = responseMapper.valueFor(parser, json, "ScheduleBrowse.program_id", "");
        seriesId = responseMapper.valueFor(parser, json, "ScheduleBrowse.series_id", "");
        channelId = responseMapper.valueFor(parser, json, "ScheduleBrowse.channel_id", "");
        startDateTime = responseMapper.valueFor(parser, json, "ScheduleBrowse.start_date_time", 0L);
        duration = responseMapper.valueFor(parser, json, "ScheduleBrowse.duration", 0);
    }

    protected ScheduleBrowse(Parcel parcel) {
        // Super state is read first, matching writeToParcel. All fields must be read in the order
        // they are written.
        super(parcel);
        programId = parcel.readString();
        seriesId = parcel.readString();
        channelId = parcel.readString();
        startDateTime = parcel.readLong();
        duration = parcel.readInt();
        // writeParcelable and readParcelable carry null, so details and record parameters not yet
        // loaded stay null.
        details = parcel.readParcelable(getClass().getClassLoader());
        recordParameters = parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Super state is written first, and the order below must match the Parcel constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeString(programId);
        parcel.writeString(seriesId);
        parcel.writeString(channelId);
        parcel.writeLong(startDateTime);
        parcel.writeInt(duration);
        parcel.writeParcelable(details, flags);
        parcel.writeParcelable(recordParameters, flags);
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

    @Override
    public long getEndDateTime() {
        // Converts the duration from seconds to ms. The 1000L keeps the product in long
        // arithmetic, so long durations do not overflow int. For example, a start of 1000000 with
        // duration 3600 ends at 4600000. A series schedule with duration 0 ends at its start.
        return startDateTime + duration * 1000L;
    }

    /**
     * @return the duration of the scheduled program in seconds, 0 for a series schedule
     */
    @Override
    public int getDuration() {
        return duration;
    }

    /**
     * @return the options the schedule was made with, null until loaded
     */
    public RecordingsDataManager_v3.RecordParameters getRecordParameters() {
        return recordParameters;
    }

    public void setRecordParameters(RecordingsDataManager_v3.RecordParameters recordParameters) {
        this.recordParameters = recordParameters;
    }

    /**
     * @return the scheduled program or series, null until fetched
     */
    public CommonInfo getDetails() {
        return details;
    }

    public void setDetails(CommonInfo details) {
        this.details = details;
    }

    public static final Parcelable.Creator<ScheduleBrowse> CREATOR = new Parcelable.Creator<ScheduleBrowse>() {
        @Override
        public ScheduleBrowse createFromParcel(Parcel in) {
            return new ScheduleBrowse(in);
        }

        @Override
        public ScheduleBrowse[] newArray(int size) {
            return new ScheduleBrowse[size];
        }
    };
}
