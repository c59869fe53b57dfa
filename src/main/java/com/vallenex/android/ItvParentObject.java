package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements CommonInfo interface, represents the parent (category) object.
 *
 */
public class ItvParentObject extends ItvCommonObject implements Cacheable.Parent<List<CommonInfo>>, Parcelable
{
	private static final String TAG = "ItvParentObject";
	
	private PagerPromise<List<CommonInfo>> pagingPromise;
	private Cacheable cachable = Cacheable.DEFAULT;

	public static final Creator<ItvParentObject> CREATOR = new Creator<ItvParentObject>() {

		@Override
		public ItvParentObject createFromParcel(Parcel source) {
			return new ItvParentObject(source);
		}

		@Override
		public ItvParentObject[] newArray(int size) {
			return new ItvParentObject[size];
		}
	};

	private long mInvalidateTime;

	public ItvParentObject() { };
	
	public ItvParentObject(ItvJSONParser<?> parser, JSONObject json) {
		super(parser, json);
	}

	public ItvParentObject(ItvObjectType type){
		super(type);
	}

	public ItvParentObject(Parcel in) {
		super(in);
	};
	
	@Override
	public PagerPromise<List<CommonInfo>> getPagingPromise() {
		// Built on first use and then kept. invalidateChildren clears its result but keeps the
		// promise.
		if(pagingPromise == null) {
			pagingPromise = makePagerPromise();
		}
		return pagingPromise;
	}
	
	@Override
	public String getTitle(){
		return super.getTitle();
	}

	private PagerPromise<List<CommonInfo>> makePagerPromise() {
		PagerPromise.PageFactory<List<CommonInfo>> factory = makePagerFactory();
		// A Cacheable factory becomes the cache check used by isExpired. Otherwise
		// Cacheable.DEFAULT stays.
		if (factory instanceof Cacheable) {
			cachable = (Cacheable) factory;
		}
		return new PagerPromise<List<CommonInfo>>(ItvSession.getInstance(), factory);
	}

	/**
	 * Override in your subclasses to provide necessary PagerPromise
	 * {@link PagerPromise.PageFactory}
	 * 
	 * @return
	 */
	protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
		ItvSession session = ItvSession.getInstance();
		// Continue-watching takes precedence over a refresh interval.
		if (VodStorefrontManager.VodStorefrontParentCategory.isContinueWatching(this)) {
			return new VODPagerFactory(session, this);
		} else if (getRefreshIntervalMillis() > 0) {
			return new LazyRefreshPageCategory(session, this);
		} else {
			return new PagerPromise.CategoryPageFactory(session, this);
		}
	};

	/**
	 * 
	 * @return default is -1, meaning 'never refresh the content based on
	 *         time/interval'
	 */
	public long getRefreshIntervalMillis() {
		return -1L;
	}

	@Override
	public boolean isExpired(long t) {
		// Expired when t is at or before the last invalidateChildren time, when the cache says so,
		// or when a refresh interval is set and t plus that interval has passed. With an interval
		// of 60000 and t = now - 61000, the result is expired.
		return mInvalidateTime >= t
				|| cachable.isExpired(t)
				|| (getRefreshIntervalMillis() != -1 && (t
						+ getRefreshIntervalMillis() <= System
						.currentTimeMillis()));
	}

	@Override
	public void invalidateChildren() {
		// The time is recorded before the result is cleared, so anything fetched up to this moment
		// counts as expired.
		mInvalidateTime = System.currentTimeMillis();
		if (pagingPromise != null) {
			pagingPromise.forgetResult(Promise.Amnesia.FULL);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Pager Factory that refreshes at a given interval. The pager will contain
	 * a list of objects.
	 */
	private static class LazyRefreshPageCategory extends PagerPromise.CategoryPageFactory
	{
		private final ItvParentObject category;
		private Object currentContentBaseState;

		LazyRefreshPageCategory(ItvSession session, ItvParentObject category) {
			super(session, category);
			this.category = category;
		}

		@Override
		public List<CommonInfo> getPage(int pageIndex, int pageSize, List<CommonInfo> oldResult) throws Exception {
			// Only page 0 with an earlier result can be served from cache. That requires an
			// unchanged base state and at least one item surviving filterExpired. Otherwise the
			// page is fetched again and channels are attached to its programs. The base state is
			// stored after every call for the next comparison.
			List<CommonInfo> pager = null;
			
			// Only first page is considered lazy. Call down to superclass to get all the pages.
			if (pageIndex == 0 && oldResult != null) {
				// return cached results unless there are new TvPrograms or just no cached results 
				if (getBaseState().equals(currentContentBaseState)) {
					List<CommonInfo> nonExpired = filterExpired(oldResult);
					if (nonExpired.size() != 0) {
						pager = nonExpired;
					}
				}
				
			}
			
			if (pager == null) {
				pager = super.getPage(pageIndex, pageSize, oldResult);
				setChannelForPrograms(pager, ItvSession.getInstance().getEpg());
			}
			
			// store the context of the remote state for a fresher check
			currentContentBaseState = getBaseState();

			return pager;
		}

		/**
		 * We have the opportunity to process data on-the-fly to improve and
		 * enrich it.
		 * 
		 * @param pager
		 * @param epg
		 */
		private static void setChannelForPrograms(List<CommonInfo> pager, EpgDataManager epg) {
			if (epg == null) {
				return;
			}
			for (CommonInfo item: pager) {
				if (item instanceof TvProgram) {
					epg.setChannelForProgram((TvProgram) item);
				}
			}
		}	

		List<CommonInfo> filterExpired(List<CommonInfo> pager)
		{
			// Removes, in place on the list passed in, programs that end within the next refresh
			// interval. With an interval of 300000, a program ending 4 minutes from now is
			// dropped. Items that are not programs are kept.
			final long expiry = System.currentTimeMillis() + category.getRefreshIntervalMillis();
			pager.size();
			for (Iterator<CommonInfo> it = pager.iterator(); it.hasNext(); ) {
				CommonInfo item = it.next();
				if (item instanceof TvProgram) {
					TvProgram program = (TvProgram)item;
					if (program.getEndDateTime() < expiry) {
						it.remove();
					}
				}
			}
			
			return pager;
		}

	}
	
	/**
	 * Pager factory for the continue-watching category; it expires whenever
	 * the VOD bookmarks change.
	 * @see {@link ItvEdgeManager}
	 * 
	 */
	public static class VODPagerFactory extends PagerPromise.CategoryPageFactory implements Cacheable {
		private final ItvEdgeManager edge;

		protected VODPagerFactory(ItvSession session, ItvParentObject category) {
			super(session, category);
			this.edge = session.getEdgeManager();
		}
	
		@Override
		protected Object getBaseState() {
			// Appending the bookmark time makes the base state change whenever bookmarks change.
			return super.getBaseState() + String.valueOf(edge.getVodBookmarkTime());
		}

		@Override
		public boolean isExpired(long thenMs) {
			// Expired when the result was fetched before the latest VOD bookmark time.
			boolean expired = thenMs < edge.getVodBookmarkTime() || DEFAULT.isExpired(thenMs);
			ItvLog.d(TAG, "'VODPagerFactory expired: " + expired);
			return expired;
		}

	}

}
