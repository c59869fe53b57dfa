/*
 * Defines the parcelable state of one recording entry. This includes series and enabled flags, ids
 * for the recording, its schedule, device and series, status with extra status text, a playback
 * URI, a schedule link, a schedule start time and a protected flag. The string constants name each
 * field with a prefixed key.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.constants.ScheduleStatus;

public interface TvRecordingUnit extends TimedUnit, Parcelable {

    String ID = "TvRecordingsUnit.id";
    String SERIES_ID = "TvRecordingUnit.series_id";
    String REC_SCHEDULE_ID = "TvRecordingsUnit.rec_schedule_id";
    String UUID = "TvRecordingUnit.uuid";
    String SERIES = "TvRecordingUnit.series_info";
    String DURATION = "TvRecordingUnit.duration";
    String ENABLED_STATE = "TvRecordingUnit.enabled_state";
    String STATUS = "TvRecordingUnit.status";
    String ADDITIONAL_STATUS_INFO = "TvRecordingUnit.additional_status_info";
    String SRS_TASK_ID = "TvRecordingUnit.srs_task_id";
    String RECORDING_DURATION = "TvRecordingUnit.recording_duration";
    String SCHEDULE_START_DATE_TIME = "TvRecordingUnit.schedule_start_date_time";
    String START_DATE_TIME = "TvRecordingUnit.start_date_time";
    String PROTECTED = "TvRecordingUnit.lockAsset";

    boolean isSeries();
    boolean isEnabled();

    /**
     * The two kinds a unit can be checked against with isValid; what counts as valid for each kind
     * is left to implementers.
     */
    enum Type{ASSET, TASK}
    boolean isValid(Type type);

    boolean isTask();
    boolean isNetworkDVR();

    String getId();
    String getRecScheduleId();
    String getDeviceId();
    String getDeviceName();

    ScheduleStatus getStatus();
    void setStatus(ScheduleStatus status);
    String getAdditionalStatusInfo();

    String getRecordingUri();
    String getSrsRecordTaskId();

    @Deprecated
    TvProgram getSchedule();
    void setSchedule(TvProgram schedule);
    long getScheduleStartDateTime();

    String getUuid();
    String getSeriesId();

    boolean isProtected();
    void setProtected(boolean isProtected);
}
