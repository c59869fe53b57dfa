/*
 * Describes a top-level content root read from backend JSON: its bulk and search strings, whether
 * it is searchable, and its object type. It is passed between components as a Parcelable.
 * getSearch(query, filters) wraps the root in a SearchRoot, whose pager is a SearchPageFactory.
 * That factory fetches result pages either from the edge manager or, for channels, from the EPG.
 * LIVE_TV results are filtered through parental control before they are returned.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.RootAccessInfo;
import com.vallenex.android.interfaces.TvProgram;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ItvRootObject extends ItvCategoryObject implements RootAccessInfo, Parcelable
{

	@SuppressWarnings("unused")
	private static final String TAG = ItvRootObject.class.getSimpleName();

	private final String itemBulk;
	private final String listBulk;
	private String search;
	private final boolean searchable;

	private ItvObjectType type;

	public ItvRootObject()
	{
		// Roots built without JSON are never searchable, and their string fields are empty rather
		// than null.
		itemBulk = listBulk = search = "";
		searchable = false;
	}

	public ItvRootObject(final ItvJSONParser<?> parser, final JSONObject jObject)
	{
		super(parser, jObject);
		type = super.getType();
		itemBulk = parser.getString(jObject, "itemBulk");
		listBulk = parser.getString(jObject, "listBulk");
		// Records only whether the key is present, regardless of its value.
		searchable = jObject.has("search");
		search = parser.getString(jObject, "search");
	}

	public ItvRootObject(final ItvObjectType type)
	{
		super(type);
		this.type = type;
		itemBulk = listBulk = search = "";
		searchable = false;
	}

	protected ItvRootObject(Parcel in)
	{
		super(in);
		// Reads must mirror the order used in writeToParcel. The type travels as its enum ordinal,
		// so both ends need the same ItvObjectType ordering.
		type = ItvObjectType.values()[in.readInt()];
		itemBulk = in.readString();
		listBulk = in.readString();
		search = in.readString();
		searchable = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeInt(type.ordinal());
		dest.writeString(itemBulk);
		dest.writeString(listBulk);
		dest.writeString(search);
		dest.writeByte((byte) (searchable ? 1 : 0));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<ItvRootObject> CREATOR = new Creator<ItvRootObject>() {
		@Override
		public ItvRootObject createFromParcel(Parcel in)
		{
			return new ItvRootObject(in);
		}

		@Override
		public ItvRootObject[] newArray(int size)
		{
			return new ItvRootObject[size];
		}
	};

	@Override
	public String getItemBulk()
	{
		return itemBulk;
	}

	@Override
	public String getListBulk()
	{
		return listBulk;
	}

	@Override
	public String getSearch()
	{
		return search;
	}

	public void setSearch(String search)
	{
		this.search = search;
	}

	/**
	 * Constructing the SearchRoot throws IllegalArgumentException unless this root's type is one
	 * of the four that getTitleRes handles.
	 */
	protected ItvParentObject getSearch(String query, String searchFilters)
	{
		return new SearchRoot(this, query, searchFilters);
	}

	@Override
	public boolean isSearchable()
	{
		return searchable;
	}

	@Override
	public ItvObjectType getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return "ItvRootObject [itemBulk=" + itemBulk + ", listBulk=" + listBulk + ", search=" + search + ", searchable=" + searchable + "]";
	}

	private static class SearchRoot extends ItvPresetObject
	{
		private final String query;
		private final String searchFilters;
		final ItvRootObject root;

		private SearchRoot(final ItvRootObject root, final String query, String searchFilters)
		{
			super(root.getUri(), getTitleRes(root));
			this.root = root;
			this.query = query;
			this.searchFilters = searchFilters;
		}

		/**
		 * Picks the screen title by root type. Only LIVE_CHANNEL, LIVE_TV, VOD and DVR have one;
		 * any other type throws.
		 */
		private static int getTitleRes(ItvRootObject root)
		{
			switch (root.getType())
			{
				case LIVE_CHANNEL:
					return R.string.search_channels_title;
				case LIVE_TV:
					return R.string.live_tv;
				case VOD:
					return R.string.on_demand;
				case DVR:
					return R.string.personal_recordings;
				default:
					throw new IllegalArgumentException("Unknow root object: " + root.getType());
			}
		}

		@Override
		protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory()
		{
			return new SearchPageFactory(ItvSession.getInstance(), this, query);
		}

		@Override
		public ItvObjectType getType()
		{
			return root.getType();
		}
	}

	public static class SearchPageFactory extends PagerPromise.CategoryPageFactory
	{
		private final String query;
		/**
		 * Set when the first page (from 0) is requested and sent with every later page of the same
		 * search.
		 */
		private long searchTime;

		public SearchPageFactory(final ItvSession session, final ItvParentObject parentObject, final String query)
		{
			super(session, parentObject);
			this.query = query;
		}

		@Override
		public List<CommonInfo> getPage(int from, int count, List<CommonInfo> currentPage) throws Exception
		{
			String query = getQuery();
			// A null or empty query fails with AssertionError before any request is made.
			if (TextUtils.isEmpty(query))
				throw new AssertionError("Empty search query");
			if (from == 0)
				searchTime = System.currentTimeMillis();
			final ItvParentObject parentObject = (ItvParentObject) this.parentObject;
			switch (parentObject.getType())
			{
				case VOD:
				case LIVE_TV:
				case DVR:
					// These branches read searchFilters and root from the parent, so the parent
					// must be a SearchRoot.
					final String searchFilters = ((SearchRoot) parentObject).searchFilters;
					final ItvList<CommonInfo> page = new ItvList<CommonInfo>().parseFromJSONArray(session.getEdgeManager().getNextSearchPage(query, getFilterRestricted(), ((SearchRoot) parentObject).root, from, count, searchTime, searchFilters));
					return filter(page);
				case LIVE_CHANNEL:
					// Channel search returns everything at once from the EPG. The first page gets
					// all matches and any later offset gets an empty list.
					return from > 0 ? Collections.<CommonInfo>emptyList() : session.getEpg().searchChannels(query, getFilterRestricted());
				default:
					throw new AssertionError(String.format(Locale.ROOT, "Search for %s is not implemented", parentObject.getType()));
			}
		}

		/**
		 * Changes the given list in place and returns it. Only LIVE_TV results are touched: items
		 * the parental manager marks as adult are removed, and, when an EPG exists, each remaining
		 * TvProgram is linked to its channel.
		 */
		private List<CommonInfo> filter(ItvList<CommonInfo> items)
		{
			switch (((ItvParentObject) parentObject).getType())
			{
				case LIVE_TV:
					final ParentalControlManager parental = ItvSession.getInstance().getParental();
					final EpgDataManager epg = session.getEpg();
					final Iterator<CommonInfo> iter = items.iterator();
					while (iter.hasNext())
					{
						CommonInfo item = iter.next();
						if (parental.isAdult(item))
							iter.remove();
						else if (epg != null && item instanceof TvProgram)
							epg.setChannelForProgram((TvProgram) item);
					}
					break;
			}
			return items;
		}

		public String getQuery()
		{
			return query;
		}
	}
}
