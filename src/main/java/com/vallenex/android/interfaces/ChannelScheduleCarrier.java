package com.vallenex.android.interfaces;

/**
 * Carries a channel together with one of its programs (e.g. the current one).
 */
public interface ChannelScheduleCarrier {

    TvChannel getChannel();

    /**
     * Despite the name, this returns one program of the channel, not a list.
     */
    TvProgram getSchedule();
}
