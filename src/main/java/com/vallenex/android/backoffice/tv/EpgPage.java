/*
 * Holds one page of programme guide data: a run of consecutive channels, each with its own list of
 * programmes, addressed by absolute channel number. getChannelWithIndex turns a channel number
 * into a slot and yields an empty list outside the page. set fills a slot and pushes the page's
 * end time forward. EpgData pairs a page with a rectangle whose left-to-right span is the channel
 * range, and merging widens that rectangle and rebuilds a page over the union.
 */
package com.vallenex.android.backoffice.tv;

import android.graphics.Rect;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ListUtils;

import java.util.Arrays;
import java.util.Comparator;

public class EpgPage {
	private static final String TAG = "EpgPage";
	
	private final ItvList<TvProgram>[] epgData;
	
	public static class EpgData {
		/**
		 * Orders programmes by ascending start time when two channel lists are combined during a
		 * merge.
		 */
		private static final Comparator<TvProgram> comparator = new Comparator<TvProgram>() {
			@Override
			public int compare(TvProgram lhs, TvProgram rhs) {
				return lhs.getStartDateTime() > rhs.getStartDateTime() ? 1 : -1;
			}
		};
		
		private final Rect mDataContainer;
		
		private EpgPage mData;
		
		public EpgData(final Rect container, final EpgPage data) {
			// Copied so that later merges, which widen this rectangle in place, leave the caller's
			// Rect unchanged.
			mDataContainer = new Rect(container);
			mData = data;
		}
		
		public Rect getContainer() {
			return mDataContainer;
		}
		
		public EpgPage getData() {
			return mData;
		}
		
		public EpgData mergeWith(final EpgData newDataParam) {
			EpgData newData = newDataParam;
			if (newData == null) return this;
			EpgPage newPage = newData.getData();
			Rect newContainer = newData.getContainer();
			
			// The container grows to the union of both rectangles; e.g. left 2, right 5 merged
			// with left 4, right 8 gives left 2, right 8.
			mDataContainer.left = Math.min(mDataContainer.left, newContainer.left);
			mDataContainer.top = Math.min(mDataContainer.top, newContainer.top);
			mDataContainer.right = Math.max(mDataContainer.right, newContainer.right);
			mDataContainer.bottom = Math.max(mDataContainer.bottom, newContainer.bottom);
			
			// merge data
			int channel;
			int startChannel = mDataContainer.left;
			// Width is right minus left, so 2..8 gives 6 slots for channels 2 to 7; the right edge
			// is exclusive.
			int pageShift = mDataContainer.width();
			// The merged page's start time is the union's top multiplied by 1000.
			EpgPage page = new EpgPage(startChannel, pageShift, mDataContainer.top * 1000L);
			 
			ItvList<TvProgram> bucket, newBucket;
			for (channel = startChannel; channel < startChannel + pageShift; channel ++) {
				bucket = mData.getChannelWithIndex(channel);
				newBucket = newPage.getChannelWithIndex(channel);
				ItvList<TvProgram> bucketToSet = null;
				// A page that does not cover a channel returns the shared empty list, not null, so
				// this branch also handles one-sided channels; the existing list is copied first
				// so it is not modified.
				if (bucket != null && newBucket != null) {
					bucketToSet = new ItvList<TvProgram>(bucket);
					bucketToSet.accumulate(newBucket, comparator);
				}
				else if (bucket != null) bucketToSet = bucket;
				else if (newBucket != null) bucketToSet = newBucket;
				// set takes a slot offset, not a channel number, and extends the new page's end
				// time from each list's last programme.
				page.set(channel - startChannel, bucketToSet);
			}
			
			mData = page;
			
			return this;
		}
	}
	
	private final int channelSpan;
	private final long startDateTime;
	private long endDateTime;
	private final int startChannel;

	/**
	 * A negative span is clamped to zero, giving a page with no slots; every slot starts as the
	 * shared empty list and the end time equals the start time.
	 */
	public EpgPage(final int startChannel, final int pageShift, final long startTime) {
		int shift = pageShift;
		if (shift < 0) shift = 0;
		epgData = new ItvList[shift];
		for (int i = 0; i < shift; i ++) {
			epgData[i] = ItvList.EMPTY_LIST;
		}
		startDateTime = startTime;
		this.startChannel = startChannel;
		this.channelSpan = shift;
		endDateTime = startDateTime;
	}
	
	public void set(final int idx, final ItvList<TvProgram> data) {
		// Offsets past the end are ignored.
		if (epgData.length <= idx) return;
		epgData[idx] = data;

		//Update end time according to the fetched data
		int dataLength = data != null ? data.size() : 0;
		// Only the last programme's end is checked, so the result is correct when lists are
		// ordered by start time; the end time only ever moves later.
		if ( dataLength > 0) {
			long dataEndTime = data.get(dataLength - 1).getEndDateTime();
			if (dataEndTime > endDateTime){
				endDateTime = dataEndTime;
			}

		}
	}
	
	private ItvList<TvProgram> get(final int idx) {
		if (epgData.length <= idx) return new ItvList<TvProgram>();
		return epgData[idx];
	}
	
	private int size() {
		return epgData.length;
	}
	
	public long getStartDateTime() {
		return startDateTime;
	}
	
	public long getEndDateTime() {
		return endDateTime;
	}
	
	public int getStartChannel() {
		return startChannel;
	}
	
	public ItvList<TvProgram> getChannelWithIndex(final int channelIndex) {
		// Channels outside startChannel to startChannel + size - 1 get the shared empty list; a
		// page starting at 10 with 3 slots serves channels 10, 11 and 12.
		if (channelIndex < startChannel || channelIndex >= (startChannel + size())) return ItvList.EMPTY_LIST;
		return get(channelIndex - startChannel);
	}
	
	public TvProgram getProgram(final int channelIndex, final long startTime) {
		ItvList<TvProgram> data = getChannelWithIndex(channelIndex);
		for (int i = 0; i < data.size(); i ++) {
			// Duration is multiplied by 1000 to match start times; a programme starting at 10000
			// with duration 30 covers 10000 up to 39999, and the first match in list order wins.
			if (data.get(i).getStartDateTime() <= startTime && data.get(i).getStartDateTime() + data.get(i).getDuration() * 1000L > startTime) return data.get(i);
		}
		return null;
	}
	
	public TvProgram getProgramByTimeHash(final int channelIndex, final int timeHash) {
		ItvList<TvProgram> data = getChannelWithIndex(channelIndex);
		TvProgram program;
		// Scans from the end, so if several start times hash alike the latest in the list is
		// returned.
		for (int i = data.size() - 1; i >= 0; i --) {
			program = data.get(i);
			if (ListUtils.getLongHash(program.getStartDateTime()) == timeHash) return program;
		}
		return null;
	}
	
	@Override
	public String toString() {
		return "EpgPage [epgData=" + Arrays.toString(epgData) + ", startDateTime=" + startDateTime + ", startChannel=" + startChannel + ", channelSpan=" + channelSpan + "]";
	}

	/**
	 * Returns the backing array itself; writes through it bypass set and leave the end time
	 * unchanged.
	 */
	public ItvList<TvProgram>[] getChannels(){
		return epgData;
	}
	
	private void logPage(final ItvList<TvProgram> data) {
	}
	
	public void mergeWith(final EpgPage newPage) {
		// Only pages with the same first channel merge; slots are replaced, not combined, and set
		// drops offsets beyond this page's size.
		if (startChannel == newPage.startChannel) {
			for (int i = 0; i < newPage.channelSpan; i ++) {
				set(i, newPage.get(i));
			}
		}
	}
}
