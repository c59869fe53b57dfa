/*
 * Caches each lineup channel's programmes by whole local days, keeping the state of each day in
 * three places. requestedDays marks days a browse is under way for, loadedDays marks days merged
 * into epgData, and endOfEpgReached flips once every day of the window is loaded. Callers check
 * isEpgBeingRequestedFor, mark the range with setEpgBeingRequestedFor, then run
 * getChannelBrowseRunnable's task, which fetches each missing day through loadDay and notifies the
 * data manager. Readers such as getTimeSpan and getCachedEpg always work on copies taken under the
 * list's lock. Every per-channel array is indexed by the channel's position in the lineup given to
 * the constructor.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * EPG cache that loads each channel's schedules one local calendar day at a time (one time-frame
 * request per day), for the days the guide shows. Days before today are only loaded when reverse
 * EPG is on; nothing outside the data manager's EPG window is loaded. Times are absolute epoch
 * milliseconds, spans seconds.
 */
class DailyEpgCacheProvider extends AbsEpgCacheProvider {

    private static final String TAG = DailyEpgCacheProvider.class.getSimpleName();

    /**
     * One programme list per lineup channel, locked on the list itself for every read and write.
     * getTimeSpan, getNextProgramStartTime and getNextEpgUpdateTime stop at the first programme
     * past their range, so they rely on this list being in start order.
     */
    private final ItvList<TvProgram>[] epgData;
    /**
     * Local-midnight epoch milliseconds of the days whose time frame has been merged, locked on
     * each set. A day is added only after its programmes are in epgData.
     */
    private final Set<Long>[] loadedDays;
    /**
     * Days a browse was started for. A failed load removes the range's still-unloaded days again,
     * so the range can be requested anew.
     */
    private final Set<Long>[] requestedDays;
    /**
     * Written under the channel's loadedDays lock but read without it. getEndOfEpgReachedData
     * hands out this array itself.
     */
    private final boolean[] endOfEpgReached;
    /**
     * Local midnight of the first day of the window: the day of dataMap.minTime with reverse EPG
     * on, otherwise today.
     */
    private final long firstDay;
    /**
     * Local midnight of the day holding dataMap.maxTime. This day is still inside the window.
     */
    private final long lastDay;
    /**
     * Number of calendar days from firstDay to lastDay inclusive. It is 0 when lastDay lies before
     * firstDay, in which case daysOf is always empty.
     */
    private final int dayCount;

    @SuppressWarnings("unchecked")
    public DailyEpgCacheProvider(ItvEdgeManager edgeManager, EpgDataManager dataMap, TvChannel[] channelLineup) {
        super(edgeManager, dataMap, channelLineup);
        epgData = new ItvList[channelLineup.length];
        loadedDays = new Set[channelLineup.length];
        requestedDays = new Set[channelLineup.length];
        endOfEpgReached = new boolean[channelLineup.length];
        for (int i = 0; i < channelLineup.length; i++) {
            epgData[i] = new ItvList<TvProgram>();
            loadedDays[i] = new HashSet<Long>();
            requestedDays[i] = new HashSet<Long>();
        }
        // With reverse EPG off, past days are never part of the window, so nothing before today
        // can be requested or counted.
        firstDay = dayStart(dataMap.isReverseEpgEnabled() ? dataMap.minTime : System.currentTimeMillis());
        lastDay = dayStart(dataMap.maxTime);
        int days = 0;
        // Stepping by calendar days rather than dividing by 86,400,000 counts a 23- or 25-hour
        // daylight-saving day once. For example, firstDay Monday and lastDay Thursday give
        // dayCount 4.
        for (long day = firstDay; day <= lastDay; day = nextDay(day)) {
            days++;
        }
        dayCount = days;
    }

    static long dayStart(long time) {
        // Truncates to midnight in the device's default time zone. For example, a time of 14:30
        // gives 00:00 of the same day. The result depends on the zone in force at the call.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    static long nextDay(long dayStart) {
        // Adds one calendar day rather than 86,400,000 ms, so the result stays on midnight across
        // a daylight-saving change.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayStart);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * @return the starts of the days inside the EPG window that the range touches
     */
    private List<Long> daysOf(long dateTime, int span) {
        // Walks from the range's own day, raised to firstDay, while a day is not after lastDay and
        // starts before the range end. For example, 23:00 with a span of 7200 s ends at 01:00 next
        // day, giving both days. A zero span still gives the start's day unless the start is
        // exactly midnight. A range ending before firstDay gives no days.
        List<Long> days = new ArrayList<Long>();
        // The span is in seconds. Multiplying by 1000L widens to long first, so large int spans
        // cannot overflow.
        long end = dateTime + span * 1000L;
        for (long day = Math.max(dayStart(dateTime), firstDay); day <= lastDay && day < end; day = nextDay(day)) {
            days.add(day);
        }
        return days;
    }

    @Override
    public boolean isEpgBeingRequestedFor(int index, long dateTime, int span) {
        // Lock order here is requestedDays, then loadedDays inside isDayLoaded. The failure path
        // in the browse task uses the same order. A day outside the window is not listed, so a
        // range lying wholly outside counts as already requested and is never fetched.
        synchronized (requestedDays[index]) {
            for (Long day : daysOf(dateTime, span)) {
                if (!requestedDays[index].contains(day) && !isDayLoaded(index, day)) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public void setEpgBeingRequestedFor(int index, long dateTime, int span) {
        synchronized (requestedDays[index]) {
            // Marks every day of the range, even ones already loaded. The set ignores duplicates.
            requestedDays[index].addAll(daysOf(dateTime, span));
        }
    }

    @Override
    public boolean isEpgCollected(int index, long dateTime, int span) {
        // No lock is held across days, so a day loaded during the loop may or may not be seen. An
        // empty day list gives true.
        for (Long day : daysOf(dateTime, span)) {
            if (!isDayLoaded(index, day)) {
                return false;
            }
        }
        return true;
    }

    private boolean isDayLoaded(int index, long day) {
        synchronized (loadedDays[index]) {
            return loadedDays[index].contains(day);
        }
    }

    @Override
    public Runnable getChannelBrowseRunnable(final TvChannel channel, final long dateTime, final int span, final Class<? extends TvProgram> clazz) {
        return new Runnable() {
            @Override
            public void run() {
                // Locking on the channel object serialises browse tasks for that channel. The
                // isDayLoaded check below skips days an earlier task finished while this one
                // waited.
                synchronized (channel) {
                    EpgDataManager dataManager = getDataManager();
                    // The channel is looked up again at run time. If it is not in the lineup, or
                    // there is no data manager, the task does nothing.
                    int index = findChannel(channel);
                    if (dataManager == null || index == -1) {
                        return;
                    }
                    boolean loaded = false;
                    // Days load in calendar order. The first failure stops the rest, but days
                    // merged before it stay loaded.
                    for (Long day : daysOf(dateTime, span)) {
                        if (isDayLoaded(index, day)) {
                            continue;
                        }
                        try {
                            loadDay(dataManager, index, day, clazz);
                            loaded = true;
                        } catch (EdgeCommException | IOException e) {
                            ItvLog.w(TAG, "EPG of " + channel.getCallSign() + " for " + day + " not loaded: " + e);
                            // The failed day and any later unloaded days of the range leave
                            // requestedDays, so isEpgBeingRequestedFor turns false and the range
                            // can be requested again.
                            synchronized (requestedDays[index]) {
                                for (Long pending : daysOf(dateTime, span)) {
                                    if (!isDayLoaded(index, pending)) {
                                        requestedDays[index].remove(pending);
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // The data manager is notified whenever at least one day was merged, even if a
                    // later day failed.
                    if (loaded) {
                        try {
                            dataManager.notifyForUpdate(channel);
                        } catch (IllegalStateException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                    }
                }
            }
        };
    }

    private <T extends TvProgram> void loadDay(EpgDataManager dataManager, int index, long day, Class<T> clazz)
            throws EdgeCommException, IOException {
        TvChannel channel = getChannel(index);
        // Requests the time frame [day, next midnight). For VideoDetails classes, the schedules
        // returned only supply URIs, and the full objects come from one bulk request.
        JSONArray schedules = edgeManager.getTimeFrame(day, nextDay(day), channel);
        ItvList<T> programs;
        if (VideoDetails.class.isAssignableFrom(clazz)) {
            String[] uris = new String[schedules.length()];
            for (int i = 0; i < uris.length; i++) {
                try {
                    // A schedule whose uri can't be read is logged, and its slot in the array
                    // stays null.
                    uris[i] = schedules.getJSONObject(i).getString("uri");
                } catch (JSONException e) {
                    ItvLog.e(TAG, e.toString());
                }
            }
            programs = new ItvList<T>().parseFromJSONArray(edgeManager.getAsBulk(uris, dataManager.getRoot()), clazz);
        } else {
            programs = new ItvList<T>().parseFromJSONArray(schedules, clazz);
        }
        setChannelForProgram(programs, channel);
        ItvList<TvProgram> data = epgData[index];
        // The merge happens under the list's lock, so a copy taken by getChannelEpg never sees
        // half of a day.
        synchronized (data) {
            for (TvProgram program : programs) {
                // a programme running over midnight comes with both days
                if (!contains(data, program)) {
                    setSchedule(data, program);
                }
            }
        }
        synchronized (loadedDays[index]) {
            // The day is recorded only after its programmes are merged, so isEpgCollected
            // returning true means the data is already in epgData.
            loadedDays[index].add(day);
            // For example, with dayCount 4 the flag turns true on the fourth distinct loaded day.
            // The set holds only days from daysOf, so it cannot exceed dayCount.
            endOfEpgReached[index] = loadedDays[index].size() >= dayCount;
        }
    }

    private static boolean contains(ItvList<TvProgram> data, TvProgram program) {
        // Linear scan matching on both start time and URI. Merging a day of m programmes into n
        // existing ones costs about n·m comparisons.
        for (TvProgram existing : data) {
            if (existing.getStartDateTime() == program.getStartDateTime() && existing.getUri().equals(program.getUri())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ItvList<TvProgram> getTimeSpan(int index, long dateTime, int span) {
        // Works on a copy of the channel's list. A programme is kept when it starts before the
        // range end and ends after the range start. For example, for 20:00–21:00, a 19:30–20:15
        // show is kept and one starting at 21:00 is not.
        ItvList<TvProgram> result = new ItvList<TvProgram>();
        long end = dateTime + span * 1000L;
        for (TvProgram program : getChannelEpg(index)) {
            if (program.getStartDateTime() >= end) {
                break;
            }
            if (program.getEndDateTime() > dateTime) {
                result.add(program);
            }
        }
        return result;
    }

    @Override
    public long getNextProgramStartTime(TvChannel channel) {
        // Returns the first cached programme starting strictly after now, or -1 for an unknown
        // channel or when none is cached.
        int index = findChannel(channel);
        if (index == -1) {
            return -1;
        }
        long now = System.currentTimeMillis();
        for (TvProgram program : getChannelEpg(index)) {
            if (program.getStartDateTime() > now) {
                return program.getStartDateTime();
            }
        }
        return -1;
    }

    @Override
    public boolean isEndOfEpgReached(int index) {
        // Reads without a lock, so a flag just set by loadDay on another thread may not be seen
        // yet.
        return endOfEpgReached[index];
    }

    @Override
    public boolean[] getEndOfEpgReachedData() {
        // Returns the live array, not a copy, so the caller sees later changes.
        return endOfEpgReached;
    }

    @Override
    public long getNextEpgUpdateTime(long time) {
        // Takes the earliest start after the given time across all channels. Each channel's scan
        // stops at its own first later programme. Returns -1 when no channel has one.
        long closest = Long.MAX_VALUE;
        for (int i = 0; i < epgData.length; i++) {
            for (TvProgram program : getChannelEpg(i)) {
                if (program.getStartDateTime() > time) {
                    closest = Math.min(closest, program.getStartDateTime());
                    break;
                }
            }
        }
        return closest != Long.MAX_VALUE ? closest : -1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ItvList<TvProgram>[] getCachedEpg(TvChannel[] channels) {
        // The result is indexed like the argument, not like the lineup. A channel not in the
        // lineup gets an empty list.
        ItvList<TvProgram>[] copies = new ItvList[channels.length];
        for (int i = 0; i < channels.length; i++) {
            int index = findChannel(channels[i]);
            copies[i] = index != -1 ? getChannelEpg(index) : new ItvList<TvProgram>();
        }
        return copies;
    }

    @Override
    public long getLastProgramStartTime(int index) {
        ItvList<TvProgram> data = getChannelEpg(index);
        // Returns -1 when the channel's list is empty.
        return data.isEmpty() ? -1 : data.get(data.size() - 1).getStartDateTime();
    }

    @Override
    public ItvList<TvProgram> getChannelEpg(int index) {
        ItvList<TvProgram> data = epgData[index];
        // The copy is taken under the list's lock so it never reflects a merge in progress.
        synchronized (data) {
            return new ItvList<TvProgram>(data);
        }
    }

    @Override
    public List<TvProgram> getCollectedEpg(int index, long time, int timespan) {
        // Returns null rather than an empty list when any day of the range is not loaded yet. A
        // range with no days in the window counts as collected.
        if (!isEpgCollected(index, time, timespan)) {
            return null;
        }
        return getTimeSpan(index, time, timespan);
    }

    @Override
    public boolean setSchedule(TvProgram schedule) {
        // Returns false when the programme's channel id is not in the lineup. Otherwise it returns
        // whatever the base class's list-level setSchedule reports, under the list's lock.
        int index = findChannelWithId(schedule.getChannelId());
        if (index == -1) {
            return false;
        }
        ItvList<TvProgram> data = epgData[index];
        synchronized (data) {
            return setSchedule(data, schedule);
        }
    }
}
