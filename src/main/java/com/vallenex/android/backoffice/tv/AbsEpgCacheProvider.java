package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

import java.lang.ref.WeakReference;

/**
 * What the EPG caches share: the lineup their arrays are indexed by, the edge client and a weak
 * link back to the data manager (the runnables stop once it is gone).
 */
abstract class AbsEpgCacheProvider implements EpgCacheProvider {

    protected final ItvEdgeManager edgeManager;
    protected final TvChannel[] channelLineup;
    /**
     * Weak, so a provider and its queued runnables do not keep the data manager alive.
     */
    private final WeakReference<EpgDataManager> dataManager;

    AbsEpgCacheProvider(ItvEdgeManager edgeManager, EpgDataManager dataManager, TvChannel[] channelLineup) {
        this.edgeManager = edgeManager;
        this.dataManager = new WeakReference<>(dataManager);
        this.channelLineup = channelLineup;
    }

    /**
     * @return the data manager, or null once it has been released
     */
    protected EpgDataManager getDataManager() {
        return dataManager.get();
    }

    protected TvChannel getChannel(int index) {
        // The index must be valid for the lineup the provider was built with; otherwise this
        // throws.
        return channelLineup[index];
    }

    /**
     * @return the channel's index in the lineup, or -1
     */
    protected int findChannel(TvChannel channel) {
        // Linear search; the first equal entry wins if the lineup holds duplicates.
        for (int i = 0; i < channelLineup.length; i++) {
            if (channelLineup[i].equals(channel)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the channel with the id, or -1
     */
    protected int findChannelWithId(int channelId) {
        for (int i = 0; i < channelLineup.length; i++) {
            if (channelLineup[i].getChannelId() == channelId) {
                return i;
            }
        }
        return -1;
    }

    protected void setChannelForProgram(ItvList<? extends TvProgram> schedules, TvChannel channel) {
        for (TvProgram schedule : schedules) {
            schedule.setChannel(channel);
        }
    }

    /**
     * Puts the schedule in the time-ordered list: in place of the entry with the same URI, or else
     * before the first entry that starts later.
     *
     * @return true (the list always changes)
     */
    protected boolean setSchedule(ItvList<TvProgram> schedules, TvProgram schedule) {
        // Locks the list itself; callers that already hold it re-enter, as Java monitors are
        // reentrant.
        synchronized (schedules) {
            for (int i = 0; i < schedules.size(); i++) {
                if (schedules.get(i).getUri().equals(schedule.getUri())) {
                    schedules.set(i, schedule);
                    return true;
                }
            }
            int position = 0;
            // Using <= places the new entry after those with an equal start: with starts 10, 20,
            // 20, 30 a new 20 goes to index 3.
            while (position < schedules.size() && schedules.get(position).getStartDateTime() <= schedule.getStartDateTime()) {
                position++;
            }
            schedules.add(position, schedule);
            return true;
        }
    }
}
