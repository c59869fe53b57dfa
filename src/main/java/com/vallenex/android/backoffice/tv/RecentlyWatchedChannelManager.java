/*
 * Keeps a most-recent-first list of watched channels and a parallel list of their IDs, capped at a
 * size given at construction. The IDs are persisted as a JSON array string in SharedPreferences.
 * addChannel moves a channel to the front and drops the last entry when the list is full.
 * loadFromSharedPreferences rebuilds the channels by looking up each ID in the EPG data manager
 * and drops IDs that are no longer found. The two lists must stay index-aligned, so every change
 * touches both.
 */
package com.vallenex.android.backoffice.tv;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallenex.android.R;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class RecentlyWatchedChannelManager {

    public static final String TAG = RecentlyWatchedChannelManager.class.getSimpleName();

    private static final String RECENTLY_WATCHED_CHANNELS = "recently_watched_channels";
    /**
     * Static but reassigned by each constructor, so the latest instance's value applies to all
     * instances.
     */
    private static int MAX_NUMBER_OF_SAVED_CHANNELS = 10;

    /**
     * Parallel to listWithChannelIds: the same index always refers to the same channel.
     */
    ArrayList<TvChannel> last10Channels = new ArrayList<TvChannel>();
    ArrayList<Integer> listWithChannelIds = new ArrayList<Integer>();
    private EpgDataManager epg;
    private final long enterRecentChannelThresholdMillis;
    private SharedPreferences preferences;

    public RecentlyWatchedChannelManager(Context context, SharedPreferences preferences, EpgDataManager epg, int saved_channels_number) {
        // The resource value is in seconds and is converted to milliseconds; this class only
        // exposes it through its getter.
        enterRecentChannelThresholdMillis = TimeUnit.SECONDS.toMillis(context.getResources().getInteger(R.integer.enter_recent_channels_threshold_seconds));
        this.epg = epg;
        this.preferences = preferences;
        MAX_NUMBER_OF_SAVED_CHANNELS = saved_channels_number;
    }

    public void addChannel(TvChannel channel) {
        // Adult channels and LIVE_LINK channels are never recorded.
        if (channel.getAdult() == 1 || channel.getChannelType() == TvChannelUnit.ChannelType.LIVE_LINK)
            return;

        // move or add channel to the very top of the list
        removeChannel(channel);
        // Runs after any earlier copy has been removed; with a cap of 10 and 10 entries, index 9
        // is dropped and the new channel goes to index 0, leaving 10.
        if (last10Channels.size() >= MAX_NUMBER_OF_SAVED_CHANNELS) deleteTheLastChannel();
        last10Channels.add(0, channel);
        listWithChannelIds.add(0, channel.getChannelId());
        saveToSharedPreferences();
    }

    private void deleteTheLastChannel() {
        last10Channels.remove(MAX_NUMBER_OF_SAVED_CHANNELS - 1);
        listWithChannelIds.remove(MAX_NUMBER_OF_SAVED_CHANNELS - 1);
    }

    /**
     * Clears the tail beyond size in place; a null list or one already within the limit is left
     * unchanged.
     */
    private <T> void ensureNotAboveMaxSize(List<T> list, int size) {
        if (list == null || list.size() <= size) return;
        list.subList(size, list.size()).clear();
    }

    public ArrayList<TvChannel> getLast10Channels() {
        return last10Channels;
    }

    public void removeChannel(TvChannel channel) {
        for (int i = 0; i < last10Channels.size(); i++) {
            // Matches by channel ID and removes from both lists at the same index to keep them
            // aligned.
            if (channel.getChannelId() == last10Channels.get(i).getChannelId()) {
                last10Channels.remove(i);
                listWithChannelIds.remove(i);
            }
        }
    }

    public void saveToSharedPreferences() {
        SharedPreferences.Editor edit = preferences.edit();
        // The ID list is serialized as a JSON array string; apply() writes in the background
        // without blocking.
        edit.putString(RECENTLY_WATCHED_CHANNELS, new JSONArray(listWithChannelIds).toString());
        edit.apply();
    }

    public void loadFromSharedPreferences() {
        if (preferences == null) {
            return;
        }
        String string = preferences.getString(RECENTLY_WATCHED_CHANNELS, null);
        if (string != null) {
            try {
                JSONArray jsonArray = new JSONArray(string);
                ArrayList<Integer> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.getInt(i));
                }
                listWithChannelIds = list;
                // getListFromTheLineUp also removes unresolved IDs from listWithChannelIds through
                // its iterator, so both lists are aligned before they are trimmed.
                last10Channels = getListFromTheLineUp(listWithChannelIds);
                ensureNotAboveMaxSize(listWithChannelIds, MAX_NUMBER_OF_SAVED_CHANNELS);
                ensureNotAboveMaxSize(last10Channels, MAX_NUMBER_OF_SAVED_CHANNELS);
            } catch (Exception e) {
                ItvLog.d(TAG, "Can't parse json from json string" + string + e.toString());
            }
        } else {
            listWithChannelIds = new ArrayList<>();
            last10Channels = new ArrayList<>();
        }
    }

    /**
     * Mutates the ids argument: IDs the EPG manager cannot resolve are removed from it.
     */
    public ArrayList<TvChannel> getListFromTheLineUp(List<Integer> ids) {
        ArrayList<TvChannel> result = new ArrayList<TvChannel>();
        ListIterator<Integer> listIterator = ids.listIterator();
        while (listIterator.hasNext()) {
            Integer id = listIterator.next();
            final TvChannel channel = epg.findChannelById(id);
            if (channel != null) {
                result.add(channel);
            } else {
                listIterator.remove();
            }
        }
        return result;
    }

    public void logout() {
        ItvLog.d(TAG, "logout(): clear recent channels");
        // Both lists are cleared and an empty array is saved, so a later load starts empty.
        listWithChannelIds.clear();
        last10Channels.clear();
        saveToSharedPreferences();
    }

    public long getEnterRecentChannelThresholdMillis() {
        return enterRecentChannelThresholdMillis;
    }
}
