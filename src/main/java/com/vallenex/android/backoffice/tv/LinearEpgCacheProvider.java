/*
 * Caches program schedules per channel in parallel arrays indexed by lineup position. Forward
 * pages come from the edge manager, and each channel also gets one backward (reverse) fetch. A
 * browse runnable, synchronized on the channel object, calls getNextPage repeatedly until
 * isEpgCollected reports the requested window covered or an exception stops it. While doing so it
 * queues the reverse-fetch runnable, then notifies the data manager. Query methods take either an
 * absolute millisecond time or, below a fixed threshold, a schedule offset counted from the
 * program airing now.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class LinearEpgCacheProvider extends AbsEpgCacheProvider {

	private static final String TAG = LinearEpgCacheProvider.class.getSimpleName();
	
	private final ItvList<TvProgram>[] epgData;
	/**
	 * Millisecond end time of the last program loaded forward for each channel; absolute-mode
	 * checks in isEpgCollected and getCollectedEpg compare against it.
	 */
	private final long[] epgLastDateTime;
	/**
	 * End of the latest window (dateTime + span) marked as in flight for each channel;
	 * Long.MIN_VALUE means nothing is marked.
	 */
	private final long[] epgLastRequested;
	/**
	 * Set when a forward page comes back short or the edge call throws EdgeCommException;
	 * getNextPage then fetches nothing more for that channel.
	 */
	private final boolean[] endOfEpgReached;
	/**
	 * True once the reverse fetch has started, or from the start when reverse EPG is disabled, so
	 * each channel asks for reverse data at most once.
	 */
	private final boolean[] reverseEpgRequested;
	
	@SuppressWarnings("unchecked")
	public LinearEpgCacheProvider(ItvEdgeManager edgeManager, EpgDataManager dataMap, TvChannel[] channelLineup) {
		super(edgeManager, dataMap, channelLineup);
		epgData = new ItvList[channelLineup.length];
		epgLastDateTime = new long[channelLineup.length];
		epgLastRequested = new long[channelLineup.length];
		endOfEpgReached = new boolean[channelLineup.length]; 
		reverseEpgRequested = new boolean[channelLineup.length];
		boolean reverseEpgDisabled = !dataMap.isReverseEpgEnabled();
		for (int i = 0; i < channelLineup.length; i++) {
			epgData[i] = new ItvList<TvProgram>();
			endOfEpgReached[i] = false;
			reverseEpgRequested[i] = reverseEpgDisabled;//default false; if this property is equal to true then reverse epg is considered as loaded. Disabling reverse epg will make epg to never load reverse epg
			epgLastRequested[i] = Long.MIN_VALUE;
		}
	}
	
	@Override
	public boolean isEpgBeingRequestedFor(int index, long dateTime, int span) {
		// True when an earlier mark reaches at least this window's end, e.g. mark 5000 and
		// dateTime 3000 with span 1000 gives 4000 <= 5000; span is added here without the *1000
		// scaling used in isEpgCollected.
		return epgLastRequested[index] >= dateTime + span;
	}

	@Override
	public void setEpgBeingRequestedFor(int index, long dateTime, int span) {
		epgLastRequested[index] = dateTime + span;
	}
	
	
	@Override
	public boolean isEpgCollected(int index, long dateTime, int span) {
		// values above this threshold are absolute times, below it they are schedule offsets
		if (dateTime > 946684800000L) {
			// Reports not collected only when the loaded end is before dateTime + span seconds and
			// more pages may exist; e.g. last end 10:00 with a request for 9:00 plus 7200 s needs
			// 11:00, so it returns false.
			return epgLastDateTime[index] < dateTime + span * 1000 && !endOfEpgReached[index] ? false : true;
		}
		long currentTime = System.currentTimeMillis();
		ItvList<TvProgram> data = getChannelEpg(index);
		// Offset mode: dateTime and span count schedules after the current one. Programs that
		// ended before now are skipped, so with 3 past and 10 loaded, offsets up to 6 are covered.
		int currentSchedule = 0;
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getEndDateTime() < currentTime) {
				currentSchedule++;
			} else {
				break;
			}
		}
		// Not collected when nothing is loaded or the programs from the current one onward do not
		// exceed dateTime + span; e.g. 10 loaded, 3 past, dateTime 3, span 4 gives 7 <= 7, so
		// another page is needed. A reached end always counts as collected.
		return (data.size() <= 0 || data.size() - currentSchedule <= dateTime + span) && !endOfEpgReached[index] ? false : true;
	}

	@Override
	public Runnable getChannelBrowseRunnable(final TvChannel channel, final long dateTime, final int span, final Class<? extends TvProgram> clazz) {
		Runnable r = new Runnable() {
			public void run() {
				// Locks the same channel object as the reverse runnable, so forward and reverse
				// loads for one channel never modify its arrays at the same time.
				synchronized (channel) {
					EpgDataManager dataManager = getDataManager();
					if (dataManager == null) {
						return;
					}
					ItvLog.d(TAG, "will collect epg for " + channel.getCallSign() + " from " + dateTime + " to " + span);
					int index = findChannel(channel);
					boolean shouldUpdate = false;
					long time = System.currentTimeMillis();
					// A short page sets endOfEpgReached, which makes isEpgCollected return true
					// and ends the loop; exceptions leave the loop through break.
					while (!isEpgCollected(index, dateTime, span)) {
						boolean set = false;
						try {
							getNextPage(index, clazz);
							set = true;
							if (!reverseEpgRequested[index]) {
								// May be queued on several iterations; getReverseEpg checks
								// reverseEpgRequested, so runs after the first return early. The
								// last argument is larger for channels earlier in the lineup.
								dataManager.queueForExecution(getReverseEpgBrowseRunnable(channel, index, clazz), 0L, channelLineup.length - index);
							}
						} catch (EdgeCommException e) {
							ItvLog.e(TAG, e.toString());
							break;
						} catch (IOException e) {
							ItvLog.w(TAG, e.toString());
							// Clears the in-flight mark so isEpgBeingRequestedFor reports false
							// and a later request can retry. The EdgeCommException path keeps the
							// mark, because getNextPage has already marked the end.
							epgLastRequested[index] = Long.MIN_VALUE;
							break;
						}
						if (set) {
							shouldUpdate = true;
						}
					}
					// Listeners are notified only if at least one page was fetched during this
					// run.
					if (shouldUpdate) {
						ItvLog.d(TAG, "EPG loaded for " + channel.getChannelNumber() + " index " + index + " took " + (System.currentTimeMillis() - time) + " ms");
						try {
							dataManager.notifyForUpdate(channel);
						} catch (IllegalStateException e) {
							ItvLog.w(TAG, e.toString());
						}
					}
				}
			} 
		};
		return r;
	}

	@Override
	public ItvList<TvProgram> getTimeSpan(int index, long dateTime, int span) {
		ItvList<TvProgram> targetData = new ItvList<TvProgram>();
		ItvList<TvProgram> sourceData = getChannelEpg(index);
		long targetEndTime = dateTime + ((long)span) * 1000;
		/*
		 * is there still no data
		 */
		if (sourceData.size() == 0) {
			ItvLog.d(TAG, "still no data for " + channelLineup[index].getCallSign());
			return targetData;
		}
		/*
		 * skip all the schedules that end previous to requested start time
		 */
		int i = 0;
		// Skips programs ending at or before the start, e.g. 9:30–10:00 for a 10:00 request.
		while(i < sourceData.size() && sourceData.get(i).getEndDateTime() <= dateTime) {
			i++;
		}
		/*
		 * add all schedules that intersect with requested timespan
		 */
		while(i < sourceData.size() && (sourceData.get(i).getStartDateTime() < targetEndTime || sourceData.get(i).getEndDateTime() < dateTime)) {
			targetData.add(sourceData.get(i));
			i++;
		}
		return targetData;
	}
	
	@Override
	public long getNextProgramStartTime(TvChannel channel) {
		long time = System.currentTimeMillis();
		ItvList<TvProgram> data = getChannelEpg(findChannel(channel));
		if (data.size() == 0) {
			return -1;
		}
		// Scans in list order and returns the first start later than now; -1 when none is found or
		// the channel has no data.
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getStartDateTime() > time) {
				return data.get(i).getStartDateTime();
			}
		}
		return -1;
	}

	@Override
	public boolean isEndOfEpgReached(int index) {
		return endOfEpgReached[index];
	}

	@Override
	public boolean[] getEndOfEpgReachedData() {
		return endOfEpgReached;
	}

	@Override
	public long getNextEpgUpdateTime(long time) {//finds closest epg update time starting with time
		long closest = Long.MAX_VALUE;
		for (int i = 0; i < epgData.length; i++) {
			// In each channel it stops at the first program that improves closest, which with
			// start-ordered lists is that channel's earliest start after time; the minimum across
			// channels is returned, or -1.
			for (TvProgram s : getChannelEpg(i)) {
				long start = s.getStartDateTime();
				if (start > time && start < closest) {
					closest = start;
					break;
				}
			}
		}
		return closest != Long.MAX_VALUE ? closest : -1;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ItvList<TvProgram>[] getCachedEpg(TvChannel[] channels) {
		ItvLog.d(TAG, "coping cache");
		// The result is parallel to the channels argument, not to the lineup; findChannel maps
		// each entry back to its lineup index.
		ItvList<TvProgram>[] cachedEpg = new ItvList[channels.length];
		for (int i = 0; i < channels.length; i++) {
			cachedEpg[i] = getChannelEpg(findChannel(channels[i]));
		}
		return cachedEpg;
	}
	
	@Override
	public long getLastProgramStartTime(int index) {
		ItvList<TvProgram> data = getChannelEpg(index);
		if (data.size() == 0) {
			return -1;
		}
		// Reads the last element, which holds the latest program appended by forward paging.
		return data.get(data.size() - 1).getStartDateTime();
	}
	
	@Override
	public ItvList<TvProgram> getChannelEpg(int index) {
		return new ItvList<TvProgram>(epgData[index]);
	}
		
	/** 
	 * @param index
	 * @param time
	 * @param timespan
	 * @return collected schedules from Time for TimeSpan (in seconds) or null if 
	 * schedules are not available
	 */
	@Override
	public List<TvProgram> getCollectedEpg(int index, long time, int timespan) {
		ItvList<TvProgram> data;
		if (time > 946684800000L) {
			// Absolute mode returns null until forward loading has reached past the requested
			// time.
			if (epgLastDateTime[index] < time) {
				return null;
			} 
			data = getChannelEpg(index);
			if (data.isEmpty()) {
				return null;
			}
			ItvList<TvProgram> resData = new ItvList<TvProgram>();
			for (TvProgram s : data) {
				// Stops at the first program starting at or after the window end, and keeps those
				// that end at or after time.
				if (s.getStartDateTime() >= time + ((long)timespan) * 1000) {
					break;
				}
				if (s.getEndDateTime() >= time) {
					resData.add(s);
				}
			}
			return resData;
		}
		ItvLog.d(TAG, "getting already collected epg for channel " + index + " from " + time + " span " + timespan);
		long currentTime = System.currentTimeMillis();
		data = getChannelEpg(index);
		int last = data.size();
		if (data.isEmpty()) {
			return null;
		}
		int currentSchedule = 0;
		for (TvProgram s : data) {
			if (s.getEndDateTime() < currentTime) {
				currentSchedule++;
			} else {
				break;
			}
		}
		// Offset mode returns null when fewer programs remain from the current one than the
		// requested offset.
		if (data.size() - currentSchedule < time) {
			return null;
		}
		ItvList<TvProgram> resData = new ItvList<TvProgram>();
		// The bounds are inclusive, so timespan + 1 entries are read; e.g. 2 past, time 1, span 2
		// reads indices 3, 4 and 5.
		for (int i = (int) time; i <= timespan + time; i++) {
			int idx = i + currentSchedule;
			// A negative offset that reaches before the list start logs and returns null; e.g.
			// time -3 with 2 past programs gives idx -1.
			if (idx < 0) {
				ItvLog.e(TAG, "requested " + time + ":" + timespan + " on a channel with " + last + " of which reverse are " + currentSchedule);
				return null;
			}
			if (data.size() <= idx) {
				break;
			}
			resData.add(data.get(idx));
		}
		ItvLog.d(TAG, "found " + resData.size() + " collected schedules");
		return resData;
	}
	
	@Override
	public boolean setSchedule(TvProgram schedule) {
		// Unknown channel ids are ignored; this method returns false in every case.
		int index = findChannelWithId(schedule.getChannelId());
		if (index != -1) {
			setSchedule(epgData[index], schedule);
		}
		return false;
	}
	
	/**
	 * Fetches the next forward page, appends it, and updates epgLastDateTime. For VideoDetails
	 * types the page lists objects with a "uri", and those are fetched in bulk under the data
	 * manager root; an entry that fails to parse leaves its slot null. Other types are parsed from
	 * the page directly.
	 */
	private <T extends TvProgram> ItvList<T> getNextPage(int channelIndex, Class<T> clazz) throws EdgeCommException, IOException {
		EpgDataManager dataManager = getDataManager();
		if (dataManager == null) {
			return new ItvList<T>();
		}
		if (endOfEpgReached[channelIndex]) {
			return new ItvList<T>();
		}
		ItvList<T> datar;
		try {
			long time = System.currentTimeMillis();
			if (VideoDetails.class.isAssignableFrom(clazz)) {
				JSONArray uris = edgeManager.getNextEpgPage(getChannel(channelIndex));
				int num = uris.length();
				String[] urisStr = new String[num];
				for (int i = 0; i < num; i++) {
					try {
						urisStr[i] = uris.getJSONObject(i).getString("uri");
					} catch (JSONException e) {
						ItvLog.e(TAG, e.toString());
					}
				}
				datar = new ItvList<T>().parseFromJSONArray(edgeManager.getAsBulk(urisStr, dataManager.getRoot()), clazz);
			} else {
				datar = new ItvList<T>().parseFromJSONArray(edgeManager.getNextEpgPage(getChannel(channelIndex)), clazz);
			}
			ItvLog.d(TAG, "EPG loading request for " + channelIndex + " took " + (System.currentTimeMillis() - time) + " ms, received " + clazz.getSimpleName());
			setChannelForProgram(datar, channelLineup[channelIndex]);
		} catch (EdgeCommException e) {
			// Marks the end so the browse loop and later calls stop fetching for this channel,
			// then rethrows for the caller to log.
			endOfEpgReached[channelIndex] = true;
			throw e;
		}
		// a page shorter than a full one means there is no more epg
		if (datar.size() < ItvEdgeManager.REQUEST_PAGE_SIZE) {
			endOfEpgReached[channelIndex] = true;
		}
		if (datar.size() == 0) {
			return new ItvList<T>();
		}
		epgData[channelIndex].addAll(datar);
		TvProgram lastProgram = datar.get(datar.size() - 1);
		// Duration is scaled by 1000 to match the millisecond start, e.g. a 10:00 start with 1800
		// gives 10:30.
		epgLastDateTime[channelIndex] = lastProgram.getStartDateTime() + lastProgram.getDuration() * 1000;
		return datar;
	}
	
	/**
	 * success is set whenever getReverseEpg returns without throwing, including its early null
	 * return when the reverse data was already requested, so listeners are notified in that case
	 * as well.
	 */
	private Runnable getReverseEpgBrowseRunnable(final TvChannel channel, final int realIndex, final Class<? extends TvProgram> clazz) {
		Runnable r = new Runnable() {
			public void run() {
				synchronized (channel) {
					EpgDataManager dataManager = getDataManager();
					if (dataManager == null) {
						return;
					}
					final long time = System.currentTimeMillis();
					boolean success = false;
					try {
						getReverseEpg(realIndex, clazz);
						success = true;
					} catch (EdgeCommException e) {
						ItvLog.e(TAG, e.toString());
					} catch (IOException e) {
						ItvLog.w(TAG, e.toString());
					}
					if (success) {
						ItvLog.d(TAG, "reverse EPG loaded for " + channel.getChannelNumber() + " index " + realIndex + " took " + (System.currentTimeMillis() - time) + " ms");
						try {
							dataManager.notifyForUpdate(channel);
						} catch (IllegalStateException e) {
							ItvLog.w(TAG, e.toString());
						}
					}
				}
			} 
		};
		return r;
	}
	
	private <T extends TvProgram> ItvList<T> getReverseEpg(int channelIndex, Class<T> clazz) throws EdgeCommException, IOException {
		EpgDataManager dataManager = getDataManager();
		if (dataManager == null) {
			return new ItvList<T>();
		}
		if (reverseEpgRequested[channelIndex]) {
			return null;
		}
		// Set before the network call, so a failed reverse fetch is not retried and any later
		// queued runnables skip it.
		reverseEpgRequested[channelIndex] = true;
		ItvList<T> datar;
		if (VideoDetails.class.isAssignableFrom(clazz)) {
			JSONArray uris = edgeManager.getReverseEpg(getChannel(channelIndex));
			int num = uris.length();
			String[] urisStr = new String[num];
			for (int i = 0; i < num; i++) {
				try {
					urisStr[i] = uris.getJSONObject(i).getString("uri");
				} catch (JSONException e) {
					ItvLog.e(TAG, e.toString());
				}
			}
			datar = new ItvList<T>().parseFromJSONArray(edgeManager.getAsBulk(urisStr, dataManager.getRoot()), clazz);
		} else {
			datar = new ItvList<T>().parseFromJSONArray(edgeManager.getReverseEpg(getChannel(channelIndex)), clazz);
		}

		setChannelForProgram(datar, channelLineup[channelIndex]);
		// Reverse programs precede the loaded ones, so they are inserted at index 0.
		epgData[channelIndex].addAll(0, (ItvList<TvProgram>) datar, false);
		return datar;
	}
}
