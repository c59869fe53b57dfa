package com.vallenex.android.interfaces;

import com.vallenex.android.constants.Task;

/**
 * This interface wraps a tv program, delegating to its {@link TvProgramUnit}.
 */
public interface TvProgram extends CommonInfo, TvProgramUnit {
    /**
     * Every default below forwards to this unit, so it must be set before they are used or a
     * NullPointerException follows.
     */
    TvProgramUnit getTvProgramUnit();
    void setTvProgramUnit(TvProgramUnit unit);

    /**
     * Checks whether this tv program currently airs on the channel bound to it
     *
     * @return boolean
     */
    default boolean isCurrentlyRunning() {
        return getTvProgramUnit().isCurrentlyRunning();
    }

    /**
     * Getter method for the channel id which this tv program airs on. See also {@link #getChannel()}.
     *
     * @return int channelId
     */
    default int getChannelId() {
        return getTvProgramUnit().getChannelId();
    }

    /**
     * Getter method of the channel on which this tv program airs.
     *
     * @return {@link TvChannel TvChannel} or null if it has not been set
     */
    default TvChannel getChannel() {
        return getTvProgramUnit().getChannel();
    }

    /**
     * Setter method of the channel associated with this tv program
     *
     * @param tvChannel The channel to be bound
     */
    default void setChannel(TvChannel tvChannel) {
        getTvProgramUnit().setChannel(tvChannel);
    }

    /**
     * Checks whether this tv program is HD or not. This refers to the HD video, not the surround sound.
     *
     * @return boolean
     */
    default boolean isHD() {
        return getTvProgramUnit().isHD();
    }

    /**
     * Check whether this tv program has closed captions or not.
     *
     * @return boolean
     */
    default boolean isCC() {
        return getTvProgramUnit().isCC();
    }

    /**
     * Schedules this program for recording
     *
     * @param task Task object containing information for this Task.
     */
    default void scheduleForRecording(Task task) {
        getTvProgramUnit().scheduleForRecording(task);
    }

    /**
     * Check if restart playmode is enabled for this tv program
     *
     * @return boolean
     */
    default boolean isRestartEnabled() {
        return getTvProgramUnit().isRestartEnabled();
    }

    /**
     * Check if restart playmode trickplay is enabled for this tv program
     *
     * @return boolean
     */
    default boolean isRestartTrickplayEnabled() {
        return getTvProgramUnit().isRestartTrickplayEnabled();
    }

    /**
     * Check if catch-up trickplay is enabled for this tv program
     *
     * @return boolean
     */
    default boolean isCatchupTrickplayEnabled() {
        return getTvProgramUnit().isCatchupTrickplayEnabled();
    }

    /**
     * Check if catchup is enabled for this program
     * @param deviceTime  Reference time to signify now
     */
    default boolean isCatchupEnabled(long deviceTime) {
            return getTvProgramUnit().isCatchupEnabled(deviceTime);
    }

    // --- network Pause LTV methods

    /**
     * Specifies if this program has network pause LTV enabled
     */
    default boolean isNetworkPauseLtvEnabled() {
        return getTvProgramUnit().isNetworkPauseLtvEnabled();
    }

    /**
     * Specifies if this program has network pause LTV trickplay enabled
     */
    default boolean isNetworkPauseLtvTrickplayEnabled() {
        return getTvProgramUnit().isNetworkPauseLtvTrickplayEnabled();
    }

    /**
     * Checks if this program is scheduled for recording
     *
     * @return Task object. Null if there is no task for this program
     */
    default Task isScheduled() {
        return getTvProgramUnit().isScheduled();
    }

    /**
     * Getter method of the expires date
     *
     * @return long
     */
    default long getExpiresDateTime() {
        return getTvProgramUnit().getExpiresDateTime();
    }

    /**
     * Getter method of the expires date as a String
     *
     * @return String
     */
    default String getExpiresDateTimeString() {
        return getTvProgramUnit().getExpiresDateTimeString();
    }

    /**
     * Checks whether the program is expired in reference to the provided device time
     *
     * @param deviceTime Reference time to signify now
     * @return boolean
     */
    default boolean isExpired(long deviceTime) {
        return getTvProgramUnit().isExpired(deviceTime);
    }

    /**
     * Getter method to the year value as a String
     *
     * @return String The year or null
     */
    default String getYear() {
        return getTvProgramUnit().getYear();
    }

    default ScheduleType getScheduleType() {
        return getTvProgramUnit().getScheduleType();
    }

    /**
     * Get method for the channel type.
     * @return {@link com.vallenex.android.interfaces.TvChannelUnit.ChannelType ChannelType}, UNKNOWN if there is no channel
     */
    default TvChannelUnit.ChannelType getChannelType() {
        // Calls getChannel() twice; the UNKNOWN fallback covers a program with no channel bound.
        return getChannel() != null ? getChannel().getChannelType() : TvChannelUnit.ChannelType.UNKNOWN;
    }
}
