/*
 * Combines an asset, a recording unit and episodic data into one type by composition. An
 * implementer only supplies getTvRecordingUnit and setTvRecordingUnit, and every TvRecordingUnit
 * method gets a default that forwards to the held unit. Setters such as setStatus, setSchedule and
 * setProtected write through to that unit, so the wrapper keeps no value of its own for these
 * fields.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ScheduleStatus;

public interface TvRecording extends TvAsset, TvRecordingUnit, Episodic {

    /**
     * Empty by default, so logging happens only where an implementer overrides it.
     */
    default void logInfo(String tag, String message) { }

    /**
     * Must return a non-null unit before any forwarding default is called; with null, each of
     * those defaults throws NullPointerException.
     */
    TvRecordingUnit getTvRecordingUnit();

    void setTvRecordingUnit(TvRecordingUnit tvRecordingUnit);

    default boolean isSeries() {
        return getTvRecordingUnit().isSeries();
    }

    default boolean isEnabled() {
        return getTvRecordingUnit().isEnabled();
    }

    default boolean isValid(Type type) {
        return getTvRecordingUnit().isValid(type);
    }

    default boolean isTask() {
        return getTvRecordingUnit().isTask();
    }

    default boolean isNetworkDVR() {
        return getTvRecordingUnit().isNetworkDVR();
    }

    default String getId() {
        return getTvRecordingUnit().getId();
    }

    default String getRecScheduleId() {
        return getTvRecordingUnit().getRecScheduleId();
    }

    default String getDeviceId() {
        return getTvRecordingUnit().getDeviceId();
    }

    default String getDeviceName() {
        return getTvRecordingUnit().getDeviceName();
    }

    default ScheduleStatus getStatus() {
        return getTvRecordingUnit().getStatus();
    }

    /**
     * Changes the status on the held unit itself, so swapping in another unit later with
     * setTvRecordingUnit drops this change unless the new unit carries the same status.
     */
    default void setStatus(ScheduleStatus scheduleStatus) {
        getTvRecordingUnit().setStatus(scheduleStatus);
    }

    default String getAdditionalStatusInfo() {
        return getTvRecordingUnit().getAdditionalStatusInfo();
    }

    default String getRecordingUri() {
        return getTvRecordingUnit().getRecordingUri();
    }

    default String getSrsRecordTaskId() {
        return getTvRecordingUnit().getSrsRecordTaskId();
    }

    /**
     * Forwards to the unit's getSchedule, which TvRecordingUnit marks deprecated.
     */
    default TvProgram getSchedule() {
        return getTvRecordingUnit().getSchedule();
    }

    default void setSchedule(TvProgram schedule) {
        getTvRecordingUnit().setSchedule(schedule);
    }

    default long getScheduleStartDateTime() {
        return getTvRecordingUnit().getScheduleStartDateTime();
    }

    default String getUuid() {
        return getTvRecordingUnit().getUuid();
    }

    default String getSeriesId() {
        return getTvRecordingUnit().getSeriesId();
    }

    default boolean isProtected() {
        return getTvRecordingUnit().isProtected();
    }

    default void setProtected(boolean isProtected) {
        getTvRecordingUnit().setProtected(isProtected);
    }
}
