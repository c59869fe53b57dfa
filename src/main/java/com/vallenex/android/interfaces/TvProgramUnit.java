/*
 * Declares the contract for a scheduled TV program entry. It covers timing through TimedUnit,
 * transfer through Parcelable, and channel and program identity. It also covers HD and caption
 * flags, restart, network-pause, catch-up and trickplay capabilities, expiry, and a link to
 * recording tasks. The nested ScheduleType turns short schedule codes into categories, and each
 * string constant gives one field a key prefixed with the interface name.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.constants.Task;

public interface TvProgramUnit extends TimedUnit, Parcelable {

    /**
     * Each constant carries the short code that from() matches against; OTHER has an empty code,
     * so an empty input also resolves to OTHER.
     */
    enum ScheduleType {
        MOVIE("MO"),
        EPISODE("SE"),
        SPECIAL("SS"),
        MASTER("SM"),
        ONE_TIME("OT"),
        OTHER("");

        private final String key;

        ScheduleType(String key) {
            this.key = key;
        }

        /**
         * Only EPISODE, SPECIAL and MASTER count as series; MOVIE, ONE_TIME and OTHER return
         * false.
         */
        public boolean isSeries() {
            switch (this) {
                case EPISODE:
                case SPECIAL:
                case MASTER:
                    return true;
            }
            return false;
        }

        /**
         * Scans the constants in declaration order and compares codes case-insensitively, so "se"
         * gives EPISODE; null or an unknown code such as "XX" falls through to OTHER instead of
         * throwing.
         */
        public static ScheduleType from(String value) {
            for (ScheduleType scheduleType : values()) {
                if (scheduleType.key.equalsIgnoreCase(value)) {
                    return scheduleType;
                }
            }
            return OTHER;
        }
    }

    String START_DATE_TIME = "TvProgramUnit.start_date_time";
    String END_DATE_TIME = "TvProgramUnit.end_date_time";
    String CHANNEL_ID = "TvProgramUnit.channel_id";
    String PROGRAM_ID = "TvProgramUnit.program_id";
    String HD = "TvProgramUnit.hd";
    String CC = "TvProgramUnit.cc";
    String SCHEDULE_TYPE = "TvProgramUnit.schedule_type";
    String DURATION = "TvProgramUnit.duration";
    String RESTART_ENABLED = "TvProgramUnit.restart_enabled";
    String RESTART_TRICKPLAY = "TvProgramUnit.restart_tv_trickplay";
    String NETWORK_PAUSE_LTV_ENABLED = "TvProgramUnit.network_pause_ltv_enabled";
    String NETWORK_PAUSE_LTV_TRICKPLAY = "TvProgramUnit.network_pause_ltv_trickplay";
    String CATCHUP_ENABLED = "TvProgramUnit.catchup_enabled";
    String CATCHUP_TRICKPLAY = "TvProgramUnit.catchup_tv_trickplay";
    String YEAR = "TvProgramUnit.year";
    String EXPIRES_DATE_TIME = "TvProgramUnit.expires_date_time";
    String REPEAT = "TvProgramUnit.repeat";

    boolean isRestartEnabled();

    boolean isRestartTrickplayEnabled();

    boolean isNetworkPauseLtvEnabled();

    boolean isNetworkPauseLtvTrickplayEnabled();

    boolean isCatchupEnabled(long currentTime);

    boolean isCatchupTrickplayEnabled();

    int getChannelId();

    String getProgramId();

    boolean isHD();

    boolean isCC();

    ScheduleType getScheduleType();

    boolean isCurrentlyRunning();

    void scheduleForRecording(Task task);

    Task isScheduled();

    String getYear();

    long getExpiresDateTime();

    String getExpiresDateTimeString();

    boolean isExpired(long time);

    TvChannel getChannel();

    void setChannel(TvChannel channel);

    boolean isRepeat();
}
