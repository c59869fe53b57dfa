/*
 * Fetches the pay-per-view items bought for an account and device through the GetBoughtPPV query
 * and parses each returned row into a PpvBoughtItem. The items are kept in a list that callers can
 * query, add to and remove from. The list stays null until a query succeeds, and each successful
 * query replaces it.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.backoffice.AsqDataCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ItvPpvBoughtObject keeps a list of bought PPV items and their status
 */

public class ItvPpvBoughtObject extends AsqDataCollector
{
	public static final String TAG = "ItvPpvBoughtObject";
	public static final String BOUGHT_PPV_ASQ_ID = "GetBoughtPPV";

	public enum PpvPlayStatus
	{
		PPV_PLAY_STATUS_UNKNOWN,
		PPV_PLAY_STATUS_SUCCESS,
		PPV_PLAY_STATUS_FAILED;

		/**
		 * Y and N match in either case; any other text maps to UNKNOWN.
		 */
		public static PpvPlayStatus getPpvStatus(String input)
		{
			if (input.compareToIgnoreCase("Y") == 0)
				return PPV_PLAY_STATUS_SUCCESS;
			else if (input.compareToIgnoreCase("N") == 0)
				return PPV_PLAY_STATUS_FAILED;
			else
				return PPV_PLAY_STATUS_UNKNOWN;
		}
	}

	static public class PpvBoughtItem
	{
		public int channelId;
		public long programTime;
		public int duration;
		public long rentId;
		public long transactionId;
		public PpvPlayStatus playStatus;
		public String content;
		public boolean share;
	}

	/**
	 * Null until invokeAsq sees a successful status; addItem and isPpvProgramPurchased expect a
	 * query to have succeeded first, while getNumPpvBoughtItems and deleteItem handle null.
	 */
	ArrayList<PpvBoughtItem> boughtPpvList;

	public ItvPpvBoughtObject()
	{
		super();
	}

	public boolean invokeAsq(String backofficeServerPostfix, String bookmarkID)
	{
		Map<String, String> sub = new HashMap<String, String>();
		sub.put("AccountID", backofficeServerPostfix);
		sub.put("DeviceID", bookmarkID);
		invokeAsqRequest(BOUGHT_PPV_ASQ_ID, sub);
		// When the status is not OK, the previous list, or null, is kept.
		if(isAsqStatus()) {
			// Parse the results....
			int num = getNumDataRows();

			// A fresh list replaces the old one, so items added locally before this query are
			// discarded.
			boughtPpvList = new ArrayList<PpvBoughtItem>();
			if (num>0) {
				for (int i=0; i<num; i++) {
					PpvBoughtItem item = new PpvBoughtItem();
					String[] line = getParsedRowData(i);
					// Rows with fewer than eight fields are skipped. Fields 6 and 7 are read into
					// content and share, and a non-numeric field throws NumberFormatException.
					if (line.length >= 8) {
						item.channelId = Integer.parseInt(line[0]);
						item.programTime = Long.parseLong(line[1]);
						item.duration = Integer.parseInt(line[2]);
						item.rentId = Long.parseLong(line[3]);
						item.transactionId = Long.parseLong(line[4]);
						item.playStatus = PpvPlayStatus.getPpvStatus(line[5]);
						item.content = line[6];
						item.share = Boolean.parseBoolean(line[7]);

						boughtPpvList.add(item);
					}
				}
			}
		}

		return true;		// returns true if server request was made. Not necessarily that response was OK.
	}

	/**
	 * Matches on channel and program time only, so any rental of that slot counts as purchased.
	 */
	boolean isPpvProgramPurchased(int channelId, long programTime) {
		for (PpvBoughtItem item : boughtPpvList) {
			if (item.channelId == channelId && item.programTime == programTime)
				return true;
		}

		return false;
	}

	public int getNumPpvBoughtItems()
	{
		return (boughtPpvList != null) ? boughtPpvList.size() : 0;
	}

	public List<PpvBoughtItem> getPpvBoughtList()
	{
		// Returns the live list, so changes made through it show up in this object.
		return boughtPpvList;
	}

	public boolean addItem(PpvBoughtItem item)
	{
		// Duplicates share program time, channel and rent id; a new item is appended at the end.
		int gone =  boughtPpvList.size();

		for (int i=0; i<gone; i++) {
			PpvBoughtItem aem = boughtPpvList.get(i);
			if (aem.programTime == item.programTime && aem.channelId == item.channelId && aem.rentId == item.rentId) {
				// item found, don't add
				return false;
			}
		}

		boughtPpvList.add(item);
		return true;
	}

	public boolean deleteItem(PpvBoughtItem item)
	{
		boolean removed = false;
		boolean found = false;
		if (boughtPpvList == null)
			return false;

		int gone =  boughtPpvList.size();
		int i;

		// Only the first item matching on those same three fields is removed.
		for (i=0; i<gone; i++) {
			PpvBoughtItem aem = boughtPpvList.get(i);
			if (aem.programTime == item.programTime && aem.channelId == item.channelId && aem.rentId == item.rentId) {
				// item found
				found  = true;
				break;
			}
		}

		if (found) {
			boughtPpvList.remove(i);
			removed = true;
		}

		return removed;
	}
}
