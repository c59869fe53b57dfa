/*
 * Keeps the live TV channel lineup and its program guide for the session, on top of the shared
 * fetch and execution plumbing of AbsDataManager. The constructor fetches the channel list from
 * the edge server and keeps only the shown channel types. It then builds an EPG cache provider,
 * and every guide lookup, in-flight mark and fetch goes through that provider. The provider is
 * built from receivedLineup, so the methods here turn a channel into its receivedLineup index with
 * findChannel before calling it. Filtered lineups (catch-up, directly playable, non-adult) are
 * worked out lazily from channelLineup and cleared together when it changes, and the
 * parental-control state picks which one callers get. Program and channel details are fetched on
 * demand into URI- and time-keyed maps, and reloadChannelLineup and resync rebuild all caches
 * through invalidateCache.
 */
package com.vallenex.android.backoffice.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EpgDataManager extends AbsDataManager {

	private static final String TAG = EpgDataManager.class.getSimpleName();

	/**
	 * Slot width used by getStartTime(), which floors the current time to a multiple of it.
	 */
	private static final long DEFAULT_EPG_TIME_SLOT = TimeUnit.MINUTES.toMillis(30);

	/**
	 * Static, so every instance shares it, and each constructor overwrites it from resources;
	 * invalidateCache reads it to choose the daily or the linear cache provider.
	 */
	private static boolean DAY_BASED_CACHE = true;

	/**
	 * Program class used for page fetches when a caller does not pass one; the setter is static
	 * and so applies to every instance.
	 */
	private static Class<? extends TvProgram> sDefaultScheduleBrowseClass = ItvProgramObject.class;

	public static final ItvRootObject LIVE_CHANNELS_ROOT = new ItvChannelsRoot();

	/**
	 * Sent as the channelTypes request parameter on non-mobile devices. getAllLiveTvChannels later
	 * drops EAS (and PPV when disabled) from channelLineup, so those channels stay only in
	 * receivedLineup, which getEasChannelLineup serves.
	 */
	private static final String REQUESTED_CHANNEL_TYPES =
			TvChannelUnit.ChannelType.LIVE.toString()
			+ ',' + TvChannelUnit.ChannelType.PPV.toString()
			+ ',' + TvChannelUnit.ChannelType.EAS.toString()
			+ ',' + TvChannelUnit.ChannelType.LIVE_LINK.toString();

	private static final String REQUESTED_CHANNEL_TYPES_MOBILE =
			TvChannelUnit.ChannelType.LIVE.toString()
			+ ',' + TvChannelUnit.ChannelType.EAS.toString();

	/**
	 * Any adult value other than 1 counts as non-adult.
	 */
	private Functions.Predicate<TvChannel> isNonAdult = tvChannel -> tvChannel.getAdult() != 1;
	private final SessionDataManager sessionDataManager;
	private final ParentalControlManager parentalControlManager;
	private ItvRootObject rootObject;
	/**
	 * Full parsed list including EAS channels; the cache provider and every channel index passed
	 * to it refer to positions in this array.
	 */
	private TvChannel[] receivedLineup;
	/**
	 * Visible lineup before parental filtering; deleteNonPlayableChannels can trim it and
	 * restoreChannelLineup rebuilds it from receivedLineup.
	 */
	private TvChannel[] channelLineup;
	/**
	 * This field and the four below are lazily derived from channelLineup; null means not yet
	 * computed, and setChannelLineup resets all five.
	 */
	private TvChannel[] nonAdultChannelLineup;
	private TvChannel[] nonAdultCutvChannelLineup;
	private TvChannel[] nonAdultHlsChannelLineup;
	private TvChannel[] allCutvChannelLineup;
	private TvChannel[] allHlsChannelLineup;
	private EpgCacheProvider cacheProvider;
	private List<ChannelFilter> channelFilters;
	private HashMap<String, TvChannel> channelsCache;
	/**
	 * Program details keyed by the program object, split by whether the program has ended, started
	 * or not yet started; getFromCache picks the map by the current time.
	 */
	private HashMap<TvProgram, VideoDetails> pastSchedulesCache, presentSchedulesCache, futureSchedulesCache;
	private String currentLineupName;
	private final RecentlyWatchedChannelManager recentlyWatchedChannelManager;
	private final Pattern channelPattern;
	private final Pattern channelNumberPattern;
	private boolean reverseEpgEnabled;
	/**
	 * Guide window computed once in the constructor (now minus the reverse-EPG days to now plus 14
	 * days) and copied over by resync.
	 */
	long minTime;
	long maxTime;

	public enum ChannelFilter {
		ALL,
		CATCHUP_ENABLED,
		HLS_CHANNELS
	}

	public EpgDataManager(Context context, ItvSession itvSession, SessionDataManager sessionDataManager, ItvEdgeManager edgeManager, ParentalControlManager pcManager, SharedPreferences sharedPreferences)
			throws InstantiationException, EdgeCommException, IOException {

		super(itvSession, edgeManager);

		// Set before reloadChannelLineup, because its call to invalidateCache reads this flag.
		DAY_BASED_CACHE = context.getResources().getBoolean(R.bool.epg_day_based_cache);

		this.sessionDataManager = sessionDataManager;
		parentalControlManager = pcManager;
		rootObject = edgeManager.getRoot(ItvObjectType.LIVE_TV);

		if (rootObject == null){
			throw new InstantiationException("could not find LIVE_TV root object");
		}

		// Example: with 7 reverse-EPG days, minTime is now minus 7 days and maxTime now plus 14
		// days, both taken from the device clock at construction.
		reverseEpgEnabled = sessionDataManager.hasReverseEpg();

		Calendar gc = GregorianCalendar.getInstance();
		gc.add(Calendar.DAY_OF_MONTH, -sessionDataManager.getReverseEpgDays());
		minTime = gc.getTimeInMillis();

		gc = GregorianCalendar.getInstance();
		gc.add(Calendar.DAY_OF_MONTH, 14);
		maxTime = gc.getTimeInMillis();

		// Must run after rootObject and sessionDataManager are set; it fills receivedLineup, which
		// the emptiness check below depends on.
		reloadChannelLineup();

		ItvLog.d(TAG, "got " + receivedLineup.length + " channels");

		if (receivedLineup.length == 0){
			throw new InstantiationException("Received lineup is empty, disable EPG feature!");
		}

		sessionDataManager.onDataManagerInstantiated(rootObject);

		// The localized channel word drives both search patterns; channelNumberPattern captures
		// the digits after it, so if the word were "channel", the query "Channel 12" would yield
		// 12.
		String channel = context.getString(R.string.channel_word);
		channelPattern = Pattern.compile(channel, Pattern.CASE_INSENSITIVE);

		channelNumberPattern = Pattern.compile(channel + " (\\d+)", Pattern.CASE_INSENSITIVE);

		// Built last, with this manager passed in, after the lineup is loaded.
		recentlyWatchedChannelManager = new RecentlyWatchedChannelManager(context, sharedPreferences, this, context.getResources().getInteger(R.integer.MAX_RECENTLY_WATCHED_CHANNELS));
		recentlyWatchedChannelManager.loadFromSharedPreferences();
	}

	public void reloadChannelLineup() throws EdgeCommException, IOException {

		// Drops the root's cached children so the list below is fetched fresh.
		rootObject.invalidateChildren();

		Map<String, Object> params = edgeManager.getAllPostfix(false, true, ItvEdgeManager.REQUEST_PAGE_SIZE_ALL, false);

		// Mobile devices ask only for LIVE and EAS channels; other devices also get PPV and
		// LIVE_LINK.
		params.put("channelTypes", ItvSession.getInstance().isMobileDevice() ? REQUESTED_CHANNEL_TYPES_MOBILE : REQUESTED_CHANNEL_TYPES);

		URL url = ItvEdgeManager.getURL(edgeManager.getChildrenUrl(rootObject), params);

		// Ppv.addPpvChannels adds PPV entries to the server list before it is parsed into channel
		// objects.
		receivedLineup = (TvChannel[]) new ItvList<ItvChannelObject>()
				.parseFromJSONArray(Ppv.addPpvChannels(sessionDataManager, edgeManager.parseList(url, rootObject)), ItvChannelObject.class)
				.toCastArray(ItvChannelObject.class);

		// This is always a new array, so setChannelLineup clears every derived lineup.
		setChannelLineup(getAllLiveTvChannels(receivedLineup));

		// Must follow setChannelLineup, because initFilters scans the lineup just set.
		initFilters(sessionDataManager);

		// Rebuilds the cache provider for the new receivedLineup; guide data collected under the
		// old indices is dropped.
		invalidateCache();
		getChannelLineup(); // result unused; primes the filtered lineup cache when it applies
	}

	@Override
	public void invalidateCache() {

		channelsCache = new HashMap<String, TvChannel>();

		pastSchedulesCache = new HashMap<TvProgram, VideoDetails>();
		presentSchedulesCache = new HashMap<TvProgram, VideoDetails>();
		futureSchedulesCache = new HashMap<TvProgram, VideoDetails>();

		if (DAY_BASED_CACHE){
			cacheProvider = new DailyEpgCacheProvider(edgeManager, this, receivedLineup);
		} else {
			cacheProvider = new LinearEpgCacheProvider(edgeManager, this, receivedLineup);
		}
	}

	/**
	 * One scan finds whether any visible channel is not playable directly and whether any has
	 * catch-up, stopping once both are found. The HLS filter shows only directly playable
	 * channels, so it is offered only when it would actually narrow the lineup. Filters keep the
	 * order of session.getFilters(), and the scan sees the lineup visible under the parental state
	 * at this moment.
	 */
	private void initFilters(SessionDataManager sessionDataManager){

		final ItvSession session = ItvSession.getInstance();
		channelFilters = new LinkedList<ChannelFilter>();

		boolean hasNonPlayableChannels = false;
		boolean catchupEnabled = false;
		TvChannel[] lineup = getChannelLineup();
		for (TvChannel channel : lineup){
			if (!hasNonPlayableChannels && !channel.isPlayableDirectly()){
				hasNonPlayableChannels = true;
			}
			if (!catchupEnabled && channel.isCatchupEnabled()){
				catchupEnabled = true;
			}
			if (hasNonPlayableChannels && catchupEnabled){
				break;
			}
		}

		for (ChannelFilter filter : session.getFilters()){
			switch (filter){
				case ALL: channelFilters.add(ChannelFilter.ALL); break;
				case HLS_CHANNELS: if (session.isHlsFilterEnabled() && hasNonPlayableChannels){
					channelFilters.add(ChannelFilter.HLS_CHANNELS);
				} break;
				case CATCHUP_ENABLED: if (sessionDataManager.hasCatchupTV() && catchupEnabled){
					channelFilters.add(ChannelFilter.CATCHUP_ENABLED);
				} break;
			}
		}
	}

	public int getChannelFiltersCount(){
		return channelFilters.size();
	}

	public List<ChannelFilter> getChannelFilters(){
		return channelFilters;
	}

	/**
	 * Two passes: count the playable channels, then copy them, shifting each kept channel left by
	 * the number deleted so far. Example: [A, B unplayable, C] gives size 2, A at 0, B skipped, C
	 * at 2-1=1. receivedLineup is left alone, so restoreChannelLineup can undo this.
	 */
	public int deleteNonPlayableChannels() {

		int playableChannels = 0;
		for (TvChannel co : channelLineup)
			if (co.isTechnicallyPlayable())
				playableChannels++;

		TvChannel[] cleanedArray = new TvChannel[playableChannels];
		int deletedChannels = 0;
		for (int i = 0; i < channelLineup.length; i++) {
			if (channelLineup[i].isTechnicallyPlayable()) {
				cleanedArray[i - deletedChannels] = channelLineup[i];
			} else {
				ItvLog.d(TAG,  channelLineup[i].getTitle() + " is unplayable");
				deletedChannels++;
			}
		}

		setChannelLineup(cleanedArray);
		ItvLog.d(TAG, "removed " + deletedChannels + " unplayable channels");

		return deletedChannels;
	}

	/**
	 * Builds a new array, so derived lineups are recomputed on next use.
	 */
	public void restoreChannelLineup() {
		setChannelLineup(getAllLiveTvChannels(receivedLineup));
	}

	/**
	 * Size of channelLineup without parental filtering, so it can differ from
	 * getChannelLineup().length while locked.
	 */
	public int getChannelLineupSize() {
		return channelLineup.length;
	}

	/**
	 * Each title is preceded by a newline; an empty array gives an empty string.
	 */
	static public String describe(TvChannel channels[]){
		final StringBuffer sb = new StringBuffer();
		for (TvChannel channel : channels){
			sb.append('\n');
			sb.append(channel.getTitle());
		}
		return sb.toString();
	}

	/**
	 * Compares by reference: passing the same array instance keeps the derived lineups, so they
	 * are cleared only when a different array is set.
	 */
	public void setChannelLineup(TvChannel[] channelLineup) {

		if (channelLineup != this.channelLineup){
			this.channelLineup = channelLineup;
			nonAdultChannelLineup = null;
			nonAdultCutvChannelLineup = null;
			nonAdultHlsChannelLineup = null;
			allCutvChannelLineup = null;
			allHlsChannelLineup = null;
		}
	}

	public void getMultithreadedEpgPage(int startChannel, int offset, long startTime, int countEpgPerChannel, TvChannel[] lineup) {
		getMultithreadedEpgPage(startChannel, offset, startTime, countEpgPerChannel, lineup, sDefaultScheduleBrowseClass);
	}

	public static void setDefaultScheduleBrowseClass(Class<? extends TvProgram> sDefaultScheduleBrowseClass) {
		EpgDataManager.sDefaultScheduleBrowseClass = sDefaultScheduleBrowseClass;
	}

	public static Class<? extends TvProgram> getDefaultScheduleBrowseClass() {
		return sDefaultScheduleBrowseClass;
	}

	/**
	 * Returns true when a fetch of one page slot for this channel was queued, false when it is
	 * already collected. The index comes from the received lineup, which the cache is kept for.
	 */
	public boolean collectEpg(final TvChannel channel, long time) {

		int channelIndex = findChannel(channel, receivedLineup);

		if (!isEpgCollected(channelIndex, time, 1)) {
			// startChannel is already the receivedLineup index and the count is 1, so the page
			// loop visits only this channel.
			getMultithreadedEpgPage(channelIndex, 1, time, 1, receivedLineup, sDefaultScheduleBrowseClass);
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public void getMultithreadedEpgPage(int startChannel, int offset, long startTime, int countEpgPerChannel, TvChannel[] lineup, Class<? extends TvProgram> scheduleClass) {

		// Also keeps the modulo below from dividing by zero.
		if (lineup.length == 0) { return; }

		long t1 = System.currentTimeMillis();

		ItvList<TvProgram> schedulesForBulkGet = null;
		boolean hasVideoDetails = VideoDetails.class.isAssignableFrom(scheduleClass);

		for (int i = 0; i < offset; i++) {
			// Example: length 10, startChannel 8, offset 4 visits 8, 9, 0, 1; startChannel -2
			// gives -2 % 10 = -2, corrected to 8 below.
			int newIndex = (startChannel + i) % lineup.length;

			if (newIndex < 0) { newIndex += lineup.length; }

			final TvChannel channel = lineup[newIndex];
			// The lineup passed in may be filtered, but cache state is keyed by receivedLineup
			// position.
			int channelIndex = findChannel(channel, this.receivedLineup);

			if (isEpgCollected(channelIndex, startTime, countEpgPerChannel)) {
				if (hasVideoDetails){
					final List<TvProgram> schedules = getCollectedEpg(channelIndex, startTime, countEpgPerChannel);
					if (schedules != null){
						for (TvProgram schedule : schedules){
							if (VideoDetails.class.isAssignableFrom(schedule.getClass())){
								//already instance of VideoDetails, no need to collect it again
								continue;
							}
							if (schedulesForBulkGet == null){
								schedulesForBulkGet = new ItvList<TvProgram>();
							}
							schedulesForBulkGet.add(schedule);
						}
					}
				}
			} else if (!isEpgBeingRequestedFor(channelIndex, startTime, countEpgPerChannel)) {
				// Marked before queuing, so a repeat call before the fetch completes does not
				// queue it again.
				setEpgBeingRequestedFor(channelIndex, startTime, countEpgPerChannel);
				// Earlier channels in receivedLineup get larger values, e.g. with 100 channels
				// index 0 gives 100 and index 99 gives 1; it goes in the argument that
				// queueForExecution names delay.
				long epgQueueTime = receivedLineup.length - channelIndex;
				// A VideoDetails class is browsed as its superclass, so the first fetch stores
				// plain programs; they are upgraded by the bulk pass on a later call, once the
				// channel counts as collected.
				execute(getChannelBrowseRunnable(channel, startTime, countEpgPerChannel,
						(hasVideoDetails) ? (Class<TvProgram>)scheduleClass.getSuperclass() : scheduleClass), t1, epgQueueTime);
			}
		}

		// One bulk runnable covers every channel visited in this call.
		if (schedulesForBulkGet != null){
			ItvLog.d(TAG, "scheduling a bulk get for " + schedulesForBulkGet.size() + " schedules");
			execute(getBulkScheduleGetRunnable(schedulesForBulkGet, scheduleClass), t1, 0);
		}
	}

	/**
	 * Fetches the programs from now to now plus timePeriod and scans them in the returned order.
	 * The first restricted one ends the window: timePeriod 2 hours and a restricted program
	 * starting 45 minutes from now give (now + 45 min, true). With no restricted program the
	 * result is (now + 2 h, false).
	 */
	public Pair<Long, Boolean> getParentalRestrictedUntil(long timePeriod, TvChannel channel) throws EdgeCommException, IOException {

		long startTime = System.currentTimeMillis();
		long endTime = startTime + timePeriod;

		ItvList<ItvProgramObject> schedules = new ItvList<ItvProgramObject>().parseFromJSONArray(edgeManager.getTimeFrame(startTime, endTime, channel), ItvProgramObject.class);

		boolean locked = false;

		for(int i = 0; i < schedules.size(); i++) {
			TvProgram schedule = schedules.get(i);
			if (schedule.isRestricted()) {
				locked = true;
				endTime = schedule.getStartDateTime();
				break;
			}
		}

		return new Pair<Long, Boolean>(endTime, locked);
	}

	/**
	 * These thin wrappers forward to cacheProvider, which invalidateCache replaces, so no state
	 * carries across a reload; the hours argument receives countEpgPerChannel from
	 * getMultithreadedEpgPage.
	 */
	private boolean isEpgBeingRequestedFor(int channelIndex, long startTime, int hours) {
		return cacheProvider.isEpgBeingRequestedFor(channelIndex, startTime, hours);
	}

	private void setEpgBeingRequestedFor(int channelIndex, long startTime, int hours) {
		cacheProvider.setEpgBeingRequestedFor(channelIndex, startTime, hours);
	}

	private List<TvProgram> getCollectedEpg(int channelIndex, long startTime, int hours){
		return cacheProvider.getCollectedEpg(channelIndex, startTime, hours);
	}

	public boolean isEpgCollected(int channelIndex, long startTime, int hours) {
		return cacheProvider.isEpgCollected(channelIndex, startTime, hours);
	}

	/**
	 * getMultithreadedEpgPage passes countEpgPerChannel as the int endTime argument.
	 */
	public Runnable getChannelBrowseRunnable(TvChannel channel, long startTime, int endTime, Class<? extends TvProgram> scheduleClass) {
		return cacheProvider.getChannelBrowseRunnable(channel, startTime, endTime, scheduleClass);
	}

	@SuppressWarnings("unchecked")
	private <T extends TvProgram> Runnable getBulkScheduleGetRunnable(final ItvList<TvProgram> schedules, Class<T> clazz){

		return new Runnable() {

			@Override
			public void run() {

				ItvLog.d(TAG, "Executing the bulk get runnable, initial request is for " + schedules.size() + " schedules");

				ArrayList<String> uris = null;

				for (TvProgram program : schedules){

					final TvProgram existingProgram = getSchedule(program);
					// Exact class equality: a stored program that is only a subclass or superclass
					// of clazz is still fetched.
					if (existingProgram != null && existingProgram.getClass() == clazz){
						continue;
					}

					if (uris == null){
						uris = new ArrayList<String>();
					}
					uris.add(program.getUri());
				}

				if (uris != null){
					ItvLog.d(TAG, "Only " + uris.size() + " are not instances of " + clazz.getSimpleName());
					boolean updateSchedules = false;
					String[] uriArray = new String[uris.size()];

					try {

						final ItvList<T> bulkSchedules = new ItvList<T>().parseFromJSONArray(edgeManager.getAsBulk(uris.toArray(uriArray), rootObject), clazz);

						ItvLog.d(TAG, "received " + bulkSchedules.size() + " schedules from the bulk get request");

						for (TvProgram schedule : bulkSchedules){

							// The channel is attached before storing, so the cached program
							// carries it.
							setChannelForProgram(schedule);

							if (setSchedule(schedule)) {
								updateSchedules = true;
							}
						}
					} catch (EdgeCommException e) {
						ItvLog.w(TAG, e.toString());
					} catch (IOException e) {
						ItvLog.w(TAG, e.toString());
					}

					if (updateSchedules) {
						notifyForUpdate(null, null);
					}
				}
			}
		};
	}

	/**
	 * Linear search of receivedLineup by id; -1 when no channel matches.
	 */
	private int findChannelWithId(int id){

		for (int i = 0; i < receivedLineup.length; i++){
			if (receivedLineup[i].getChannelId() == id){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Finds the stored program with the same URI in its channel's cached guide; null when the
	 * channel id is unknown or no URI matches.
	 */
	private TvProgram getSchedule(TvProgram schedule){

		int channelId = schedule.getChannelId();
		int channelIndex = findChannelWithId(channelId);

		if (channelIndex != -1){

			final ItvList<TvProgram> schedules = getChannelEpg(channelIndex);

			for (TvProgram tvSchedule : schedules){
				if (tvSchedule.getUri().equals(schedule.getUri())){
					return tvSchedule;
				}
			}
		}

		return null;
	}

	private boolean setSchedule(TvProgram schedule){
		return cacheProvider.setSchedule(schedule);
	}

	/**
	 * Fills one page row per channel from position from, each row holding up to additionalData
	 * programs from the cache provider. The count is clamped to the array end: 20 channels, from
	 * 18, count 5 give 2 rows, while a from past the end makes the loop run zero times. The page
	 * keeps the unclamped count, rows whose channel is missing from receivedLineup stay unset, and
	 * recording marks are applied asynchronously after it is returned.
	 */
	public EpgPage optEpgPage(int from, int count, long time, int additionalData, TvChannel[] channels){

		EpgPage epgPage = new EpgPage(from, count, time);

		if (from + count > channels.length){
			count = channels.length - from;
		}

		for (int i = 0; i < count; i++){
			int index = findChannel(channels[from + i], receivedLineup);

			if (index != -1){
				epgPage.set(i, getTimeSpan(index, time, additionalData));
			}
		}

		markRecordingsV3(epgPage);
		return epgPage;
	}

	/**
	 * Searches receivedLineup, so hidden types such as EAS are found too; null when no URI
	 * matches.
	 */
	public TvChannel getChannelByUri(String channelUri){

		for (TvChannel channel : receivedLineup){

			if (channel.getUri().equals(channelUri)){
				return channel;
			}
		}
		return null;
	}

	public Pair<ChannelFilter, TvChannel[]> getNextFilteredLineup(ChannelFilter filter){
		// triesLeft starts at the number of filters, so each filter is tried at most once per
		// call.
		return getNextFilteredLineup(filter, channelFilters.size());
	}

	private Pair<ChannelFilter, TvChannel[]> getNextFilteredLineup(ChannelFilter filter, int triesLeft){

		// An unknown filter gives indexOf -1, so the search starts at the first filter; after the
		// last one it wraps to the first. Example: with [ALL, CATCHUP_ENABLED, HLS_CHANNELS],
		// HLS_CHANNELS leads to ALL.
		int channelFilterIndex = channelFilters.indexOf(filter) + 1;
		if (channelFilterIndex >= channelFilters.size()){
			channelFilterIndex = 0;
		}

		ChannelFilter channelFilter = channelFilters.get(channelFilterIndex);
		TvChannel[] tvChannels = getChannelLineupForFilter(channelFilter);

		// Filters that yield no channels are skipped by recursing to the next one. If every filter
		// is empty, the last filter tried is returned with an empty lineup.
		if (tvChannels.length == 0 && triesLeft > 1){
			return getNextFilteredLineup(channelFilter, triesLeft - 1);
		} else {
			return new Pair<ChannelFilter, TvChannel[]>(channelFilter, tvChannels);
		}
	}

	/**
	 * Never returns null; an unmatched filter yields an empty array.
	 */
	public TvChannel[] getChannelLineupForFilter(ChannelFilter channelFilter){

		TvChannel[] tvChannels = null;

		switch (channelFilter){

			case ALL: tvChannels = getChannelLineup(); break;
			case CATCHUP_ENABLED: tvChannels = getCutvChannels(); break;
			case HLS_CHANNELS: tvChannels = getHlsChannels(); break;
		}

		return (tvChannels != null) ? tvChannels : new TvChannel[0];
	}

	/**
	 * While parental control is locked only the non-adult subset is returned; the HLS getter below
	 * applies the same rule.
	 */
	private TvChannel[] getCutvChannels() {
		return (parentalControlManager.isLocked()) ? getNonAdultCutvChannels() : getAllCutvChannels();
	}

	private TvChannel[] getHlsChannels() {
		return (parentalControlManager.isLocked()) ? getNonAdultHlsChannels() : getAllHlsChannels();
	}

	/**
	 * Takes the first "<word> <digits>" match anywhere in the query and returns the first visible
	 * channel with that number. Digits too long for an int make parseInt throw, which is logged
	 * and gives null.
	 */
	private TvChannel getByNumber(String channel) {
		Matcher matcher = channelNumberPattern.matcher(channel);
		if (matcher.find()) {
			try {
				int number = Integer.parseInt(matcher.group(1));
				TvChannel[] tvChannels = getChannelLineup();
				for (TvChannel tvChannel : tvChannels) {
					if (tvChannel.getChannelIntNumber() == number) {
						return tvChannel;
					}
				}
			} catch (Exception e) {
				ItvLog.d(TAG, "getByNumber() Unable to get channel  for query: " + channel, e);
			}
		}

		return null;
	}

	/**
	 * Each query word becomes a literal piece of a regular expression, and a word that fully
	 * matches the channel word becomes an optional group. Pieces are joined with " ?" so spaces
	 * between words are optional: "abc def" becomes a pattern that matches both "abc def" and
	 * "abcdef". An empty query yields a pattern that matches the empty string, so every visible
	 * channel is returned.
	 */
	private List<TvChannel> filterChannels(String query) {
		if (null == query) {
			return Collections.emptyList();
		}

		String[] parts = query.split("\\s");

		StringBuilder out = new StringBuilder();

		for (String part : parts) {
			// The matcher is built from the raw word, before quoting replaces it.
			Matcher matcher = channelPattern.matcher(part);
			// the query words are matched literally
			part = Pattern.quote(part);
			if (matcher.matches()) {
				part = "(" + part + ")?";
			}
			out.append(part).append(" ?");
		}
		// Removes the trailing " ?" left by the loop.
		out.setLength(Math.max(0, out.length() - 2));
		Pattern pattern = Pattern.compile(out.toString(), Pattern.CASE_INSENSITIVE);

		TvChannel[] tvChannels = getChannelLineup();
		ItvList<TvChannel> filteredTvChannels = new ItvList<TvChannel>();
		for (TvChannel tvChannel : tvChannels) {
			String title = tvChannel.getTitle();
			String callSign = tvChannel.getCallSign();

			boolean matched = pattern.matcher(title).find() || pattern.matcher(callSign).find();
			if (matched) {
				filteredTvChannels.add(tvChannel);
			}
		}

		// Appends the channel named by number, so "<word> 12" finds channel 12 even when no title
		// matches the text.
		TvChannel tvChannel = getByNumber(query);
		if (tvChannel != null) {
			filteredTvChannels.add(tvChannel);
		}

		return filteredTvChannels;
	}

	/**
	 * Each match triggers a current-program lookup that can go to the server; a failure leaves the
	 * program null. From API level 4, onlyPlayable keeps only channels whose current program is
	 * known and unrestricted; below that, onlyPlayable is ignored.
	 */
	public List<CommonInfo> searchChannels(String channel, boolean onlyPlayable) {

		List<CommonInfo> commonInfoList = new ArrayList<CommonInfo>();

		List<TvChannel> channels = filterChannels(channel);

		for (TvChannel tvChannel : channels) {

			TvProgram schedule = null;
			ItvChannelWithSchedule info = null;
			try {
				schedule = browseCurrentProgram(tvChannel);
			} catch (EdgeCommException e) {
				ItvLog.w(TAG, "collecting epg for " + tvChannel.getCallSign() + " failed: " + e.toString());
			} catch (IOException e) {
				ItvLog.w(TAG, "collecting epg for " + tvChannel.getCallSign() + " failed: " + e.toString());
			}

			if (ItvEdgeManager.getApiLevel() >= 4) {
				if (!onlyPlayable || (schedule != null && !schedule.isRestricted())) {
					info = new ItvChannelWithSchedule(tvChannel, schedule);
					commonInfoList.add(info);
				}
			} else {
				info = new ItvChannelWithSchedule(tvChannel, schedule);
				commonInfoList.add(info);
			}
		}
		return commonInfoList;
	}

	private TvChannel[] getAllCutvChannels() {
		if (allCutvChannelLineup == null) {
			// Computed on first use from channelLineup and kept until setChannelLineup clears it.
			allCutvChannelLineup = getChannels(channelLineup, TvChannel::isCatchupEnabled);
		}
		return allCutvChannelLineup;
	}

	private TvChannel[] getAllHlsChannels() {
		if (allHlsChannelLineup == null) {
			// The HLS lineup is the channels that are playable directly.
			allHlsChannelLineup = getChannels(channelLineup, Playable::isPlayableDirectly);
		}
		return allHlsChannelLineup;
	}

	/**
	 * Keeps LIVE and LIVE_LINK channels, keeps PPV only while PPV is enabled for the session, and
	 * drops every other type such as EAS. The result is not cached.
	 */
	private TvChannel[] getAllLiveTvChannels(TvChannel[] lineup) {
		return getChannels(lineup, channel -> {
			switch (channel.getChannelType()) {
				case LIVE: case LIVE_LINK: return true;
				case PPV: return sessionDataManager.isPpvEnabled();
			}
			return false;
		});
	}

	private TvChannel[] getNonAdultChannels() {
		if (nonAdultChannelLineup == null) {
			nonAdultChannelLineup = getChannels(channelLineup, isNonAdult);

			ItvLog.d(TAG, "there are only " + nonAdultChannelLineup.length + " non restricted channels");
		}
		return nonAdultChannelLineup;
	}

	private TvChannel[] getNonAdultCutvChannels(){
		if (nonAdultCutvChannelLineup == null){
			// Built from the full catch-up array, so computing it also fills allCutvChannelLineup;
			// the HLS version below works the same way.
			nonAdultCutvChannelLineup = getChannels(getAllCutvChannels(), isNonAdult);
		}
		return nonAdultCutvChannelLineup;
	}

	private TvChannel[] getNonAdultHlsChannels(){
		if (nonAdultHlsChannelLineup == null){
			nonAdultHlsChannelLineup = getChannels(getAllHlsChannels(), isNonAdult);
		}
		return nonAdultHlsChannelLineup;
	}

	/**
	 * Tests each channel in order and collects the matches into an ItvList, then converts it with
	 * the same ItvChannelObject array conversion used when the lineup is parsed.
	 */
	private static TvChannel[] getChannels(TvChannel[] channels, Functions.Predicate<TvChannel> predicate){
		final ItvList<TvChannel> filteredChannels = new ItvList<TvChannel>();
		for (TvChannel channelObject : channels) {
			if (predicate.test(channelObject)) {
				filteredChannels.add(channelObject);
			}
		}
		return filteredChannels.toCastArray(ItvChannelObject.class);
	}

	/**
	 * channelIndex is a receivedLineup position.
	 */
	private ItvList<TvProgram> getChannelEpg(int channelIndex) {
		return cacheProvider.getChannelEpg(channelIndex);
	}

	/**
	 * The index is a position in the visible lineup, which depends on parental state; out of range
	 * gives null.
	 */
	public TvChannel getChannel(int channelIndex) {
		return getChannel(channelIndex, getChannelLineup());
	}

	public TvChannel getChannel(int channelIndex, TvChannel lineup[]) {
		return ((channelIndex >= 0) && (channelIndex < lineup.length)) ? lineup[channelIndex] : null;
	}

	private ItvList<TvProgram> getTimeSpan(int from, long startTime, int count) {
		return cacheProvider.getTimeSpan(from, startTime, count);
	}

	/**
	 * Sets a known channel on each program directly, with no id lookup.
	 */
	private void setChannelForProgram(ItvList<?extends TvProgram> schedules, TvChannel channel){
		for (TvProgram schedule : schedules){
			schedule.setChannel(channel);
		}
	}

	/**
	 * The channel is found by id in receivedLineup; an unknown id sets a null channel.
	 */
	public void setChannelForProgram(TvProgram schedule){
		int channelId = schedule.getChannelId();
		TvChannel channel = getChannelWithId(channelId);
		schedule.setChannel(channel);
	}

	public void setChannelForProgram(List<? extends TvProgram> schedules){
		for (TvProgram schedule : schedules){
			setChannelForProgram(schedule);
		}
	}

	public void setChannelForProgram(final TvProgram[] schedules){
		for (TvProgram schedule : schedules){
			setChannelForProgram(schedule);
		}
	}

	public TvChannel[] getEasChannelLineup() {
		// Adults allowed and unlocked gives the whole receivedLineup, including every received
		// type; otherwise a non-adult subset is built anew on each call.
		return parentalControlManager.isAdultChannelsAllowed() && !parentalControlManager.isLocked() ? receivedLineup : getChannels(receivedLineup, isNonAdult);
	}

	public TvChannel[] getChannelLineup() {
		// The non-adult lineup is cached, unlike the EAS variant above.
		return (parentalControlManager.isAdultChannelsAllowed() && !parentalControlManager.isLocked()) ? channelLineup : getNonAdultChannels();
	}

	/**
	 * No parental or type filtering is applied.
	 */
	public TvChannel[] getAllChannels(){
		return receivedLineup;
	}

	public TvChannel getChannelWithId(int channelId) {

		int index;
		// When no id matches, the loop leaves index equal to the length, which the check below
		// turns into null.
		for (index = 0; index < receivedLineup.length; index++) {

			if (receivedLineup[index].getChannelId() == channelId) {

				break;
			}
		}

		if (index == receivedLineup.length) {

			return null;
		}

		ItvLog.d(TAG, "Found channel index: " + index);

		return receivedLineup[index];
	}

	public long getStartTime() {
		return getStartTime(DEFAULT_EPG_TIME_SLOT);
	}

	/**
	 * Floors (now minus reverse-EPG millis) to a multiple of offset counted from the epoch.
	 * Example: offset 30 min, no reverse EPG, 10:47 UTC gives 10:30 UTC. An offset of 0 throws
	 * ArithmeticException from the long division.
	 */
	public long getStartTime(long offset) {

		final long timeBase = System.currentTimeMillis() - sessionDataManager.getReverseEpgMillis();
		return timeBase / offset * offset;
	}

	public ItvRootObject getRoot() {
		return rootObject;
	}

	/**
	 * Returns a position in the visible lineup, not the receivedLineup position that the cache
	 * provider uses, so the two must not be mixed.
	 */
	public int findChannel(TvChannel channel) {
		return findChannel(channel, getChannelLineup());
	}

	/**
	 * Uses equals(); a null channel or no match logs a warning and returns -1.
	 */
	public int findChannel(TvChannel channel, TvChannel[] lineup) {

		int index = -1;

		if (channel != null){
			for (int i = 0; i < lineup.length; i++) {
				if (lineup[i].equals(channel)){
					index = i;
					break;
				}
			}
		}

		if (index == -1) {
			ItvLog.w(TAG, "Channel not found in the lineup");
		}

		return index;
	}

	public TvChannel findChannelById(int channelId) {
		return findChannelById(channelId, getChannelLineup());
	}

	static public TvChannel findChannelById(int channelId, TvChannel[] channels){

		for (TvChannel channel : channels){
			if (channel.getChannelId() == channelId) {
				return channel;
			}
		}

		return null;
	}

	/**
	 * Steps forward from currentIndex and returns the first channel whose default resource has a
	 * playback URL; the current channel itself is never returned. Without wrap the search stops
	 * after the last channel. With wrap it continues from 0 and gives up on returning to the
	 * start: 5 channels from 3 check 4, 0, 1, 2, then null.
	 */
	static public TvChannel getNextPlayableChannel(TvChannel[] channels, int currentIndex, boolean wrap){

		TvChannel nextChannel = null;
		int initialIndex = currentIndex;

		do {
			if (currentIndex < channels.length - 1) {
				++currentIndex;
			} else {
				if (wrap){
					currentIndex = 0;
				} else {
					break;
				}
			}

			if (currentIndex == initialIndex) {
				ItvLog.d(TAG, "Next playable channel not found, wrap is " + wrap + ", got to " + initialIndex + " again");
				return null;
			}

			PlayableResource info = channels[currentIndex].getDefaultPlayableResource();
			ItvLog.d(TAG, "" + channels[currentIndex].getCallSign() + " <" + ((info != null) ? info.getPlaybackUrl() : "") + ">");

			if (info != null && info.hasPlaybackUrl()) {
				nextChannel = channels[currentIndex];
				break;
			}

		} while (currentIndex != initialIndex);

		if (nextChannel == null){
			ItvLog.d(TAG, "Next playable channel not found, wrap is false");
		} else {
			ItvLog.d(TAG, "Next playable channel found: " + currentIndex);
		}

		return nextChannel;
	}

	/**
	 * Mirror of getNextPlayableChannel stepping backwards: with wrap, 5 channels from 1 check 0,
	 * 4, 3, 2, then reaching 1 again gives null.
	 */
	static public TvChannel getPrevPlayableChannel(TvChannel[] channels, int currentIndex, boolean wrap){

		TvChannel prevChannel = null;
		int initialIndex = currentIndex;

		do {
			if (currentIndex > 0) {
				--currentIndex;
			} else {
				if (wrap){
					currentIndex = channels.length - 1;
				} else {
					break;
				}
			}

			if (currentIndex == initialIndex) {
				ItvLog.d(TAG, "Prev playable channel not found, wrap is " + wrap + ", got to " + initialIndex + " again");
				return null;
			}

			PlayableResource info = channels[currentIndex].getDefaultPlayableResource();
			ItvLog.d(TAG, "" + channels[currentIndex].getCallSign() + " <" + ((info != null) ? info.getPlaybackUrl() : "") + ">");

			if (info != null && info.hasPlaybackUrl()) {
				prevChannel = channels[currentIndex];
				break;
			}

		} while (currentIndex != initialIndex);

		if (prevChannel == null){
			ItvLog.d(TAG, "Prev playable channel not found, wrap is false");
		} else {
			ItvLog.d(TAG, "Previous playable channel found: " + currentIndex);
		}

		return prevChannel;
	}

	public long getNextProgramStartTime(TvChannel channel) {

		return cacheProvider.getNextProgramStartTime(channel);
	}

	public long getLastProgramStartTime(int channelIndex) {

		return cacheProvider.getLastProgramStartTime(channelIndex);
	}

	private boolean isEndOfEpgReached(int channelIndex) {
		return cacheProvider.isEndOfEpgReached(channelIndex);
	}

	public boolean[] getEndOfEpgReachedData() {
		return cacheProvider.getEndOfEpgReachedData();
	}

	public void getBitmap(CommonInfo commonInfo, int width, int height, Message message) {

		getBitmap(commonInfo, commonInfo.getDefaultImageUsage(), width, height, message);
	}

	/**
	 * The request carries the caller's Message, and the session image manager performs the
	 * display.
	 */
	public void getBitmap(CommonInfo commonInfo, ImageUsage imageUsage, int width, int height, Message message) {

		final ImageRequest request = new ImageRequest.Builder(edgeManager, width, height)
			.setCommonInfo(commonInfo)
			.setImageUsage(imageUsage)
			.setMessage(message)
			.build();

		ItvSession.getInstance().getImageManager().displayImage(request);
	}

	public TvProgram getCurrentScheduledProgram(TvChannel channel) throws EpgNotCollectedException {

		return getScheduledProgram(channel, System.currentTimeMillis());
	}

	/**
	 * Separates "no program" (null) from "guide not yet collected" (exception). Once the end of
	 * the channel's guide is reached, an empty list, a time before the first start or a time after
	 * the last end gives null. Otherwise the scan returns the program with start <= time < start +
	 * duration*1000, duration being seconds: 10:00 with 1800 covers 10:00 up to but not including
	 * 10:30. A time that falls in no program throws, even after the end is reached.
	 */
	public TvProgram getScheduledProgram(TvChannel channel, long searchTime) throws EpgNotCollectedException {

		int channelIndex = findChannel(channel, receivedLineup);
		if (channelIndex == -1) return null;

		final ItvList<TvProgram> channelSchedules = getChannelEpg(channelIndex);
		final boolean endOfEpgReached = isEndOfEpgReached(channelIndex);
		final int programCount = channelSchedules.size();

		if (endOfEpgReached){

		    if (programCount == 0){
		        return null;
            }

		    if (channelSchedules.get(0).getStartDateTime() > searchTime){
		        return null;
            }

		    if (channelSchedules.get(programCount - 1).getStartDateTime() + channelSchedules.get(programCount - 1).getDuration() * 1000L < searchTime){
		        return null;
            }
        }

        for (int i = 0; i < programCount; i++) {

			if (channelSchedules.get(i).getStartDateTime() <= searchTime && channelSchedules.get(i).getStartDateTime() + channelSchedules.get(i).getDuration() * 1000L > searchTime) {
				return channelSchedules.get(i);
			}
		}

		throw new EpgNotCollectedException(channel);
	}

	/**
	 * Looks up the program running at the given program's end time.
	 */
	public TvProgram getNextScheduledProgram(TvProgram schedule) throws EpgNotCollectedException {

		return getScheduledProgram(schedule.getChannel(), schedule.getEndDateTime());
	}

	/**
	 * A program that is not already an ItvTvAssetObject is passed to get(), which serves details
	 * from cache or fetches them.
	 */
	public ItvTvAssetObject getCurrentProgram(TvChannel channel) throws EdgeCommException, IOException, InstantiationException {

		TvProgram schedule = browseCurrentProgram(channel);

		if (schedule != null) {

			if (schedule instanceof ItvTvAssetObject) {

				return (ItvTvAssetObject)schedule;
			}

			return (ItvTvAssetObject)get(schedule);
		}

		return null;
	}

	public Promise<TvProgram> promiseCurrentProgram(TvChannel channel) {

		return promiseProgram(channel, System.currentTimeMillis());
	}

	/**
	 * Wraps browseProgram in a session promise; a null program becomes a NullPointerException
	 * error.
	 */
	public Promise<TvProgram> promiseProgram(TvChannel channel, long time) {

		return ItvSession.getInstance().makePromise("promiseProgram", () -> {

			TvProgram schedule = browseProgram(channel, time);
			if (schedule != null) {

				return Promise.forValue(schedule);
			}

			return Promise.forError(new NullPointerException("No program for channel: " + channel));
		});
	}

	private TvProgram browseCurrentProgram(TvChannel channel) throws EdgeCommException, IOException {

		return browseProgram(channel, System.currentTimeMillis());
	}

	/**
	 * Tries the collected guide first. When it is not collected, the cache provider's one-program
	 * time span is tried, then the server's current schedule, a request made with the channel
	 * only. collectEpg then queues a background fetch, so later lookups can be served from the
	 * cache. Returns null when the channel is not in receivedLineup or nothing was found.
	 */
	private TvProgram browseProgram(TvChannel channel, long time) throws EdgeCommException, IOException {

		TvProgram schedule;

		try {

			return getScheduledProgram(channel, time);

		} catch (EpgNotCollectedException e) {

			int channelIndex = findChannel(channel, receivedLineup);
			if (channelIndex == -1) return null;

			schedule = null;
			ItvList<TvProgram> channelSchedule = getTimeSpan(channelIndex, time, 1);
			if (channelSchedule.size() != 0) {

				schedule = channelSchedule.get(0);

			} else {

				ItvList<ItvProgramObject> programs = new ItvList<ItvProgramObject>().parseFromJSONArray(edgeManager.getCurrentEpgSchedule(channel), ItvProgramObject.class);

				setChannelForProgram(programs, channel);
				if (programs.size() != 0){
					schedule = programs.get(0);
				}
			}

			collectEpg(channel, time);

			return schedule;
		}
	}

	/**
	 * Schedules get full details; channels are resolved to their current program; other types log
	 * a warning and give null.
	 */
	public ItvTvAssetObject getTvAssetObject(CommonInfo commonInfo) throws EdgeCommException, IOException, InstantiationException {

		switch (commonInfo.getType()) {
		case TV_SCHEDULE:
			return (ItvTvAssetObject)get(commonInfo);

		case TV_CHANNEL:
			return getCurrentProgram((ItvChannelObject)commonInfo);
		default:
			ItvLog.w(TAG, "Unexpected type: " + commonInfo.getType().name());
		}

		return null;
	}

	public long getNextEpgUpdateTime(long time) {
		return cacheProvider.getNextEpgUpdateTime(time);
	}

	public ItvList<TvProgram>[] getCachedEpg(TvChannel[] channels){
		return cacheProvider.getCachedEpg(channels);
	}

	public ItvList<TvProgram> getCachedEpg(TvChannel channel){

		// The channel is mapped to its receivedLineup position before reading the cache.
		int channelIndex = findChannel(channel, receivedLineup);
		return cacheProvider.getChannelEpg(channelIndex);
	}

	/**
	 * Fetches and parses details for a schedule or a channel. Schedule details get their channel
	 * and are cached under the program object that was passed in, not the fetched one; channel
	 * details are cached by URI. Parser reflection errors are logged and give null, as do other
	 * content types.
	 */
	private CommonInfo getDetailedInfo(CommonInfo commonInfo) throws EdgeCommException, IOException, InstantiationException {

		CommonInfo result = null;

		try {
			switch (commonInfo.getType()) {
				case TV_SCHEDULE:
					result = ItvJSONParser.parse(ItvTvAssetObject.class, edgeManager.getDetails(commonInfo));
					setChannelForProgram((TvProgram)result);

					if (commonInfo instanceof TvProgram){
						putProgramInCache((TvProgram)commonInfo, (VideoDetails)result);
					}

					break;

				case TV_CHANNEL:
					result = ItvJSONParser.parse(ItvChannelObject.class, edgeManager.getDetails(commonInfo));
					channelsCache.put(commonInfo.getUri(), (ItvChannelObject)result);
					break;
			}
		} catch (NoSuchMethodException e) {
			ItvLog.w(TAG, e.toString(), e);
		} catch (IllegalAccessException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalArgumentException e) {
			ItvLog.w(TAG, e.toString(), e);
		} catch (InvocationTargetException e) {
			ItvLog.w(TAG, e.toString(), e);
		}

		return result;
	}

	/**
	 * Any fetch or parse failure yields an empty ItvTrailerObject rather than null; only
	 * InstantiationException propagates.
	 */
	private ItvTrailerObject getTrailerObject(ItvTvAssetObject tvAssetObject) throws InstantiationException {
		try {
			return ItvJSONParser.parse(ItvTrailerObject.class, edgeManager.getTrailer(tvAssetObject));
		} catch (EdgeCommException e) {
			ItvLog.w(TAG, e.toString());
		} catch (NoSuchMethodException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalArgumentException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.w(TAG, e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		}
		return new ItvTrailerObject();
	}

	public ItvTrailerObject getTrailer(ItvTvAssetObject tvObject) throws InstantiationException {
		if (tvObject != null) {
			return getTrailerObject(tvObject);
		}

		return null;
	}

	@Override
	public CommonInfo get(CommonInfo commonInfo) throws EdgeCommException, IOException, InstantiationException {

		CommonInfo result = null;

		if (commonInfo.getUri() != null){
			result = getFromCache(commonInfo);
		}

		if (result != null){
			return result;
		}

		return getDetailedInfo(commonInfo);
	}

	@Override
	public void cleanup() {}

	/**
	 * Removes the program from all three maps before re-adding it, so it sits in at most one. Once
	 * the program has started, getFromCache looks in presentSchedulesCache instead, so its details
	 * are fetched again.
	 */
	private void putProgramInCache(TvProgram program, VideoDetails videoDetails){

		final long now = System.currentTimeMillis();

		pastSchedulesCache.remove(program);
		presentSchedulesCache.remove(program);
		futureSchedulesCache.remove(program);

		// only future programs are cached
		if (program.getEndDateTime() >= now && program.getStartDateTime() >= now){

			futureSchedulesCache.put(program, videoDetails);
		}
	}

	/**
	 * The bucket depends on the current time: ended programs read the past map, started ones the
	 * present map, later ones the future map. Channels are looked up by URI.
	 */
	private CommonInfo getFromCache(CommonInfo commonInfo){

		if (commonInfo instanceof TvChannel){

			return channelsCache.get(commonInfo.getUri());
		} else if (commonInfo instanceof TvProgram){

			final TvProgram program = (TvProgram)commonInfo;
			final long now = System.currentTimeMillis();

			if (program.getEndDateTime() < now){

				return pastSchedulesCache.get(program);
			} else if (program.getStartDateTime() < now){

				return presentSchedulesCache.get(program);
			} else {

				return futureSchedulesCache.get(program);
			}
		}

		return null;
	}

	@Override
	public CommonInfo parse(JSONObject itemObject) {

		try {
			ItvObjectType type = ItvObjectType.valueOf(itemObject.getString("contentType"));
			CommonInfo info = (CommonInfo) ItvJSONParser.parse(type.getDefaultClass(), itemObject);
			if (info instanceof TvProgram){
				setChannelForProgram((TvProgram)info);
			}
			return info;

		} catch (Exception e) {
			ItvLog.w(TAG, e.toString());
		}

		return null;
	}

	/**
	 * Value captured at construction or copied by resync.
	 */
	boolean isReverseEpgEnabled() {
		return reverseEpgEnabled;
	}

	void notifyForUpdate(CommonInfo commonInfo) {
		notifyForUpdate(commonInfo, null);
	}

	/**
	 * Queues recording marks on the executor when a recordings manager exists and notifies
	 * listeners if any mark changed. Always returns false, whatever the outcome.
	 */
	private boolean markRecordingsV3(EpgPage epgPage) {

		final RecordingsDataManager_v3 recordingsDataManager = ItvSession.getInstance().getRecordings_v3();

		if (recordingsDataManager != null){
			execute(() -> {
				try {
					if (recordingsDataManager.markForRecording(epgPage)){
						notifyForUpdate(null, null);
					}
				} catch (Exception e) {
					ItvLog.d(TAG, "Can't mark recording programs!", Promise.unwrap(e));
				}
			});
		}
		return false;
	}

	/**
	 * Gives package-level collaborators access to the inherited execute().
	 */
	void queueForExecution(Runnable runnable, long initTime, long delay){
		execute(runnable, initTime, delay);
	}

	public String getCurrentLineupName(){
		return this.currentLineupName;
	}

	public void setCurrentLineupName(String lineupName){
		this.currentLineupName = lineupName;
	}

	public RecentlyWatchedChannelManager getRecentlyWatchedChannelManager(){
		return recentlyWatchedChannelManager;
	}

	/**
	 * Copies lineup state from a freshly built manager. cacheProvider, the search patterns, the
	 * recently-watched manager and currentLineupName are not copied. The final invalidateCache
	 * replaces the copied detail maps with empty ones and builds a provider for the new
	 * receivedLineup.
	 */
	public void resync(EpgDataManager temp) {

		rootObject = temp.rootObject;

		receivedLineup = temp.receivedLineup;
		channelLineup = temp.channelLineup;

		nonAdultChannelLineup = temp.nonAdultChannelLineup;
		nonAdultCutvChannelLineup = temp.nonAdultCutvChannelLineup;
		nonAdultHlsChannelLineup = temp.nonAdultHlsChannelLineup;
		allCutvChannelLineup = temp.allCutvChannelLineup;
		allHlsChannelLineup = temp.allHlsChannelLineup;
		channelFilters = temp.channelFilters;
		channelsCache = temp.channelsCache;
		pastSchedulesCache = temp.pastSchedulesCache;
		presentSchedulesCache = temp.presentSchedulesCache;
		futureSchedulesCache = temp.futureSchedulesCache;
		reverseEpgEnabled = temp.reverseEpgEnabled;
		minTime = temp.minTime;
		maxTime = temp.maxTime;
		invalidateCache();
	}

	/**
	 * Extends Throwable, not Exception, so catch (Exception) blocks do not catch it; callers must
	 * catch it by name. Its constructor is private, so only this class throws it, and it reads the
	 * channel title, so the channel must be non-null; the message includes the current time in
	 * milliseconds.
	 */
	public static class EpgNotCollectedException extends Throwable{
		private static final long serialVersionUID = 8080307246009297963L;

		final public TvChannel channel;

		private EpgNotCollectedException(TvChannel channel){
			super(channel.getTitle() + " is still missing EPG data for " + System.currentTimeMillis());
			this.channel = channel;
		}
	}
}
