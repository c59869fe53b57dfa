package com.vallenex.android.interfaces;

/**
 * Something that takes place at a time: programs, sources and recordings.
 */
public interface TimedUnit {

    /**
     * @return the start, in ms since the epoch
     */
    long getStartDateTime();

    /**
     * @return the end, in ms since the epoch
     */
    long getEndDateTime();

    /**
     * @return the duration in seconds
     */
    int getDuration();
}
