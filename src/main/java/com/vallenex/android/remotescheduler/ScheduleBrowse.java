package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A scheduled recording (SINGLE_SCHEDULE of a program or SERIES_SCHEDULE of a series) as listed
 * by the back office; its details (the program or series) are fetched later and kept here.
 */
public class ScheduleBrowse extends ItvCommonObject implements Parcelable {

    /**
     * Keys of a schedule: program, series and channel ids and the start time.
     */
    protected static class ScheduleBrowseDataMapper extends CommonResponseDataMapper {
        @Override
        public void initResponseMap(HashMap<String, String[]> responseMap) {
            super.initResponseMap(responseMap);
            responseMap.put("ScheduleBrowse.program_id", new String[]{"programId"});
            responseMap.put("ScheduleBrowse.series_id", new String[]{"seriesId"});
            responseMap.put("ScheduleBrowse.channel_id", new String[]{"channelId"});
            responseMap.put("ScheduleBrowse.start_date_time", new String[]{"startDateTime"});
        }
    }

    private static final ResponseDataMapper RESP_MAPPER = new ScheduleBrowseDataMapper();

    private String programId;
    private String seriesId;
    private int channelId;
    private long startDateTime;
    private CommonInfo details;

    public ScheduleBrowse(ItvJSONParser<?> parser, JSONObject json) throws JSONException {
        this(parser, json, RESP_MAPPER);
    }

    public ScheduleBrowse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper responseMapper) throws JSONException {
        super(parser, json, responseMapper);
        programId = responseMapper.valueFor(parser, json, "ScheduleBrowse.program_id", "");
        seriesId = responseMapper.valueFor(parser, json, "ScheduleBrowse.series_id", "");
        channelId = responseMapper.valueFor(parser, json, "ScheduleBrowse.channel_id", -1);
        startDateTime = responseMapper.valueFor(parser, json, "ScheduleBrowse.start_date_time", 0L);
    }

    protected ScheduleBrowse(Parcel parcel) {
        super(parcel);
        programId = parcel.readString();
        seriesId = parcel.readString();
        channelId = parcel.readInt();
        startDateTime = parcel.readLong();
        details = parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(programId);
        parcel.writeString(seriesId);
        parcel.writeInt(channelId);
        parcel.writeLong(startDateTime);
        parcel.writeParcelable(details, flags);
    }

    public String getProgramId() {
        return programId;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public int getChannelId() {
        return channelId;
    }

    public long getStartDateTime() {
        return startDateTime;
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
