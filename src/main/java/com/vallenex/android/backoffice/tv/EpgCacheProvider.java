package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

import java.util.List;

/**
 * The programme store behind {@link EpgDataManager}: keeps the schedules of each channel of the
 * lineup (by its index in the lineup it was made with) and makes the runnables that fetch more.
 * Times are epoch milliseconds, spans are seconds.
 */
interface EpgCacheProvider {

    /**
     * @return true when a fetch covering the range has already been asked for
     */
    boolean isEpgBeingRequestedFor(int index, long dateTime, int span);

    /**
     * Records that a fetch covering the range has been asked for.
     */
    void setEpgBeingRequestedFor(int index, long dateTime, int span);

    /**
     * @return true when the range is loaded, or nothing more can be loaded for it
     */
    boolean isEpgCollected(int index, long dateTime, int span);

    /**
     * @return a runnable that loads the range for the channel as instances of the class, then
     *         notifies the data manager's listener
     */
    Runnable getChannelBrowseRunnable(TvChannel channel, long dateTime, int span, Class<? extends TvProgram> clazz);

    /**
     * @return the loaded schedules that overlap the range, in time order
     */
    ItvList<TvProgram> getTimeSpan(int index, long dateTime, int span);

    /**
     * @return the start of the first loaded programme of the channel that starts after now, or -1
     */
    long getNextProgramStartTime(TvChannel channel);

    /**
     * One flag per lineup index; getEndOfEpgReachedData gives the flags of all channels at once.
     */
    boolean isEndOfEpgReached(int index);

    boolean[] getEndOfEpgReachedData();

    /**
     * @return the earliest loaded programme start after the time over all channels, or -1
     */
    long getNextEpgUpdateTime(long time);

    /**
     * @return copies of the loaded schedules of the channels
     */
    ItvList<TvProgram>[] getCachedEpg(TvChannel[] channels);

    /**
     * @return the start of the channel's last loaded programme, or -1
     */
    long getLastProgramStartTime(int index);

    /**
     * @return a copy of the channel's loaded schedules, in time order
     */
    ItvList<TvProgram> getChannelEpg(int index);

    /**
     * @return the loaded schedules that overlap the range, or null while the range is not loaded
     */
    List<TvProgram> getCollectedEpg(int index, long time, int timespan);

    /**
     * Stores the schedule (e.g. with its details) in place of the one loaded for it.
     *
     * @return true when the store changed
     */
    boolean setSchedule(TvProgram schedule);
}
