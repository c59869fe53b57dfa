/*
 * Holds one recording or recording task, built in one of three ways: copied field by field from
 * another TvRecordingUnit, read from a JSON response through a ResponseDataMapper, or rebuilt from
 * a Parcel. The JSON path derives several fields instead of reading them directly. The task flag
 * comes from the status, and the series flag needs both a task status and a series marker. The
 * schedule start falls back to the start time, and the end time is computed from start and
 * duration. Series id, status, protection and the attached program stay changeable through
 * setters, while the other fields are fixed once built.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecordingUnit;

import org.json.JSONObject;

public class TvRecordingImpl implements TvRecordingUnit, Parcelable {
    private String mDeviceName;
    /**
     * Must be non-null when writeToParcel runs, because that method calls ordinal() on it.
     */
    private ScheduleStatus mScheduleStatus;
    private final boolean mEnabled;
    private final boolean mSeries;
    private final boolean mTask;
    private boolean mNDVR;
    private TvProgram mSchedule;

    private final String mId;
    private String mSeriesId;
    private final String mRecScheduleId;
    private final String mAdditionalStatusInfo;
    private String mDeviceId;
    private String mRecUri;
    private final String mSrsRecordTaskId;
    private final String mUuid;

    /**
     * The end time is start plus mDuration multiplied by 1000, so start and end share a unit a
     * thousand times finer than the duration's.
     */
    private final long mStartDateTime;
    private long mScheduleStartDateTime;
    private int mDuration;
    private final long mEndDateTime;
    private boolean mProtected;

    /**
     * Takes every value from the given unit as returned by its getters; the end time is copied,
     * not recomputed from start and duration.
     */
    public TvRecordingImpl(TvRecordingUnit unit) {
        this.mDeviceName = unit.getDeviceName();
        this.mScheduleStatus = unit.getStatus();
        this.mEnabled = unit.isEnabled();
        this.mSeries = unit.isSeries();
        this.mTask = unit.isTask();
        this.mNDVR = unit.isNetworkDVR();
        this.mSchedule = unit.getSchedule();

        this.mId = unit.getId();
        this.mRecScheduleId = unit.getRecScheduleId();
        this.mSeriesId = unit.getSeriesId();
        this.mAdditionalStatusInfo = unit.getAdditionalStatusInfo();
        this.mRecUri = unit.getRecordingUri();
        this.mDeviceId = unit.getDeviceId();

        this.mSrsRecordTaskId = unit.getSrsRecordTaskId();

        this.mStartDateTime = unit.getStartDateTime();
        this.mScheduleStartDateTime = unit.getScheduleStartDateTime();
        this.mDuration = unit.getDuration();
        this.mEndDateTime = unit.getEndDateTime();

        this.mUuid = unit.getUuid();
        this.mProtected = unit.isProtected();
    }

    /**
     * Each key has a default ("", 0 or false) used when the mapper finds no value. Device name,
     * device id, recording URI and schedule are not read here, so they stay null and the
     * network-DVR flag stays false.
     */
    public TvRecordingImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject json) {
        this.mScheduleStatus = ScheduleStatus.parse(mapper.valueFor(parser, json, "TvRecordingUnit.status", ""));
        // A unit is enabled unless enabled_state is exactly "IDLE.ATRISK"; a missing value yields
        // "" and so counts as enabled.
        this.mEnabled = !mapper.valueFor(parser, json, "TvRecordingUnit.enabled_state", "").equals("IDLE.ATRISK");

        // This must follow the status assignment above, since the task flag is derived from the
        // parsed status.
        this.mTask = mScheduleStatus.isTaskStatus();
        // A unit is a series only when its status is a task status and series_info equals
        // "SERIES_PROGRAM"; with a non-task status, && skips reading series_info.
        this.mSeries = mTask && mapper.valueFor(parser, json, "TvRecordingUnit.series_info", "").equals("SERIES_PROGRAM");

        this.mId = mapper.valueFor(parser, json, "TvRecordingsUnit.id", "");
        this.mRecScheduleId = mapper.valueFor(parser, json, "TvRecordingsUnit.rec_schedule_id", "");
        this.mSeriesId = mapper.valueFor(parser, json, "TvRecordingUnit.series_id", "");
        this.mAdditionalStatusInfo = mapper.valueFor(parser, json, "TvRecordingUnit.additional_status_info", "");

        this.mSrsRecordTaskId = mapper.valueFor(parser, json, "TvRecordingUnit.srs_task_id", "");

        this.mStartDateTime = mapper.valueFor(parser, json, "TvRecordingUnit.start_date_time", 0L).longValue();
        mScheduleStartDateTime = mapper.valueFor(parser, json, "TvRecordingUnit.schedule_start_date_time", 0L).longValue();
        // A missing schedule start (read as 0) takes the actual start, so both values are set even
        // when the response has only one.
        if (mScheduleStartDateTime == 0L) {
            mScheduleStartDateTime = mStartDateTime;
        }
        this.mDuration = mapper.valueFor(parser, json, "TvRecordingUnit.recording_duration", 0).intValue();
        // If recording_duration is absent (0) or negative, the plain duration key is used instead,
        // which may itself default to 0.
        if (mDuration <= 0) {
            this.mDuration = mapper.valueFor(parser, json, "TvRecordingUnit.duration", 0).intValue();
        }
	    // The 1000L literal makes the multiplication long, so large durations do not overflow int;
	    // for example, start 5,000,000 and duration 1,800 give end 6,800,000.
	    this.mEndDateTime = mStartDateTime + mDuration * 1000L;

        this.mUuid = mapper.valueFor(parser, json, "TvRecordingUnit.uuid", "");
        this.mProtected = mapper.valueFor(parser, json, "TvRecordingUnit.lockAsset", false).booleanValue();
    }

    // Parcelling part :
    protected TvRecordingImpl(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; changing that order on
        // only one side shifts and corrupts every later value.
        mDeviceName = in.readString();
	    // The status is sent as its ordinal, so reordering the ScheduleStatus constants changes
	    // what a sent index decodes to, and an out-of-range index throws
	    // ArrayIndexOutOfBoundsException.
	    mScheduleStatus = ScheduleStatus.values()[in.readInt()];
        mEnabled = in.readByte() != 0;
        mSeries = in.readByte() != 0;
        mTask = in.readByte() != 0;
        mNDVR = in.readByte() != 0;
        // The TvProgram class loader is used to resolve the concrete program class that was
        // written; a null written by writeParcelable reads back as null.
        mSchedule = in.readParcelable(TvProgram.class.getClassLoader());
        mId = in.readString();
        mRecScheduleId = in.readString();
        mSeriesId = in.readString();
        mAdditionalStatusInfo = in.readString();
        mRecUri = in.readString();
        mDeviceId = in.readString();
        mSrsRecordTaskId = in.readString();
        mStartDateTime = in.readLong();
        mScheduleStartDateTime = in.readLong();
        mDuration = in.readInt();
        mEndDateTime = in.readLong();
        mUuid = in.readString();
        mProtected = in.readByte() != 0;
    }

    public static final Creator<TvRecordingImpl> CREATOR = new Creator<TvRecordingImpl>() {
        @Override
        public TvRecordingImpl createFromParcel(Parcel in) {
            return new TvRecordingImpl(in);
        }

        @Override
        public TvRecordingImpl[] newArray(int size) {
            return new TvRecordingImpl[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getDeviceName() {
        return mDeviceName;
    }

    @Override
    public boolean isTask() {
        return mTask;
    }

    @Override
    public boolean isNetworkDVR() {return mNDVR;}

    @Override
    public String getId() {
        return mId;
    }

	@Override
	public String getSeriesId() {
		return mSeriesId;
	}

	public void setSeriesId(String seriesId){
		mSeriesId = seriesId;
	}

    @Override
    public String getRecScheduleId() {
        return mRecScheduleId;
    }

	@Override
	public String getDeviceId() {
		return mDeviceId;
	}

	@Override
    public ScheduleStatus getStatus() {
        return mScheduleStatus;
    }

    /**
     * Only the status changes here. mTask and mSeries keep the values set at construction, while
     * isValid reads the new status.
     */
    @Override
    public void setStatus(ScheduleStatus status) {
        mScheduleStatus = status;
    }

    @Override
    public String getAdditionalStatusInfo() {
        return mAdditionalStatusInfo;
    }

    @Override
    public String getRecordingUri() {
        return mRecUri;
    }

    @Override
    public String getSrsRecordTaskId() {
        return mSrsRecordTaskId;
    }

    @Override
    public boolean isSeries() {
        return mSeries;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean isProtected() {
        return mProtected;
    }

    @Override
    public void setProtected(boolean value){
        mProtected = value;
    }

    /**
     * Checks the current status against the requested kind: ASSET and TASK map to the status's own
     * predicates, and any other Type value throws IllegalArgumentException.
     */
    @Override
    public boolean isValid(Type type) {
        switch ( type ) {
            case ASSET:
                return mScheduleStatus.isAssetStatus();
            case TASK:
                return mScheduleStatus.isTaskStatus();
            default:
                throw new IllegalArgumentException("unknown type");
        }
    }

    @Override
    public TvProgram getSchedule() {
        return mSchedule;
    }

    @Override
    public void setSchedule(TvProgram program) {
        mSchedule = program;
    }

    @Override
    public long getScheduleStartDateTime() {
        return mScheduleStartDateTime;
    }

    @Override
    public long getStartDateTime() {
        return mStartDateTime;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public long getEndDateTime() {
        return mEndDateTime;
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    /**
     * Booleans are written as bytes 1 or 0 and read back as "not 0"; the order here must match the
     * Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceName);
        dest.writeInt(mScheduleStatus.ordinal());
        dest.writeByte((byte) (mEnabled ? 1 : 0));
        dest.writeByte((byte) (mSeries ? 1 : 0));
        dest.writeByte((byte) (mTask ? 1 : 0));
        dest.writeByte((byte) (mNDVR ? 1 : 0));
        dest.writeParcelable(mSchedule, flags);
        dest.writeString(mId);
        dest.writeString(mRecScheduleId);
        dest.writeString(mSeriesId);
        dest.writeString(mAdditionalStatusInfo);
        dest.writeString(mRecUri);
        dest.writeString(mDeviceId);
        dest.writeString(mSrsRecordTaskId);
        dest.writeLong(mStartDateTime);
        dest.writeLong(mScheduleStartDateTime);
        dest.writeInt(mDuration);
        dest.writeLong(mEndDateTime);
        dest.writeString(mUuid);
        dest.writeByte((byte) (mProtected ? 1 : 0));
    }

}
