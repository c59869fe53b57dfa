/*
 * Loads a list-like result lazily, page by page, on top of Promise. A pluggable PageFactory
 * fetches, merges and counts pages, and supplies a state token; when that token changes, the
 * loaded content is invalidated. A refresh resets paging and requests page 0 through the session's
 * network bus. Callers report the positions they show through itemHit, and once the highest hit
 * index comes close enough to the next page's first item, that page is requested. Each reply
 * passes through onPage, which drops stale replies, merges later pages into the current content
 * and publishes it; onFinish then checks whether another page is already needed.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.json.JSONArray;

/**
 * Supports paging and lazy loading as well as pull-to-refresh.
 */
public class PagerPromise<T> extends Promise<T> {

    private static final String TAG = "PagerPromise";
    
    protected final ItvSession session;
    /**
     * Set once a page comes back shorter than the requested size; stops further lazy loads until
     * resetPaging.
     */
    protected boolean isEndPageReached;
    protected int pageSize;
    /**
     * Highest page number requested since the last reset; -1 after resetPaging, so that page 0
     * passes the pageNumber > requestedPageNumber test in doRequest.
     */
    protected int requestedPageNumber;
    /**
     * Largest item index reported through itemHit; compared against the next page's first index in
     * isThresholdReached.
     */
    protected int maxHitIndex;
    private long requestTimestamp;
    private long responseTimestamp;
    /**
     * Number of items left before the end of the loaded content at which the next page is fetched.
     */
    private int minRemainingItems;

    /**
     * Page expected to arrive next; advanced by onPage after each full page, and used to reject
     * replies for any other page.
     */
    private int nextPageNumber;
    /**
     * Set when fetching or merging a page throws; blocks ensureContent from retrying until paging
     * is reset.
     */
    private boolean nextPageFailed;
    private final PageFactory<T> pageFactory;
    /**
     * The page request currently in flight, or null; itemHit only triggers loading while this is
     * null.
     */
    private Promise<T> nextPagePromise;
    /**
     * State token captured at the last page-0 request; a reply made under a different token is
     * ignored by onPage.
     */
    private Object refreshState;

    public PagerPromise(ItvSession session, PageFactory<T> pageFactory) {
        super(null);
        this.pageFactory = pageFactory;
        this.session = session;
        // pageSize starts at 0 here, so the value 50 always differs and sets minRemainingItems to
        // 20.
        setPageSize(50);
    }

    public void setPageSize(int pageSize) {
        if (pageSize != this.pageSize) {
            this.pageSize = pageSize;
            // The threshold is two fifths of a page, but at least 1: a size of 50 gives 20, while
            // a size of 2 gives 4/5 = 0 and so 1.
            setMinRemainingItems(Math.max(1, pageSize*2/5));
            // Changing the size invalidates any finished content, and restarts a running load so
            // that pages are counted with the new size.
            if (isFinished()) {
                forgetResult(Promise.Amnesia.FULL);
            } else if (isRunning()) {
                refresh(Pipeline.Priority.CRITICAL);
            }
        }
    }

    public int getPageSize() {
        return pageSize;
    }
    
    public int getRequestedPageNumber() {
        return requestedPageNumber;
    }

    protected void setMinRemainingItems(int minRemainingItems) {
        this.minRemainingItems = minRemainingItems;
    }

    public long getRequestTimestamp() {
        return requestTimestamp;
    }
    
    public long getResponseTimestamp() {
        return responseTimestamp;
    }

    @Override
    protected void reset() {
        super.reset();
        resetPaging();
    }

    /**
     * Puts paging back to page 0, with no end, no failure and no hits; called on reset and before
     * each refresh.
     */
    protected void resetPaging() {
        nextPageNumber = 0;
        requestedPageNumber = -1;
        maxHitIndex = 0;
        isEndPageReached = false;
        nextPageFailed = false;
    }

    private void doRequest(final int pageNumber) {
        final long timestamp = System.currentTimeMillis();
        // The current content is captured now and passed to the factory, since the request runs
        // later on another thread.
        final T savedContent = getContent();
        if (pageNumber == 0) {
            Object state = getState();
            // A page-0 request for the same state while the first page is still in flight only
            // re-marks page 0 as requested, so repeated refreshes send no duplicate requests.
            if (state.equals(refreshState) && nextPageNumber == 0 && nextPagePromise != null) {
                requestedPageNumber = 0;
                return; // don't flood
            }
            // Only page-0 requests stamp the time and state; onPage uses both to reject replies
            // from older requests.
            requestTimestamp = timestamp;
            refreshState = state;
        }
        // Pages at or below the highest page already requested are skipped, so each page is
        // fetched at most once per reset.
        if (pageNumber > requestedPageNumber) {
            requestedPageNumber = pageNumber;
            Promise<T> page = session.getBus().network.makePromise(new Callable<Promise<T>>() {
                @Override
                public Promise<T> call() throws Exception {
                    // The factory call runs inside the network promise, and its result is wrapped
                    // as an already-completed value.
                    return forValue(pageFactory.getPage(pageNumber, getPageSize(pageNumber), savedContent));
                }
            });
            nextPagePromise = page;
            // The callback captures the page number, size, timestamp and state of this request, so
            // that onPage can tell whether the reply is still current.
            page.subscribe((Callback) makePageCallback(page, pageNumber, getPageSize(pageNumber), timestamp, refreshState));
        }
    }

    @Override
    public void poke(Pipeline.Priority priority, boolean onEveryPoke) {
        // Checks for stale content before each poke, so that a poke after the state changes
        // reloads instead of reusing old data.
        checkInvalidate();
        super.poke(priority, onEveryPoke);
    }

    /**
     * Resets paging on any previous requests, and future requests that were triggered by itemHit.
     */
    public Promise<T> refresh(Pipeline.Priority priority) {
        // A pending promise is only poked; otherwise paging restarts from page 0.
        if (getStatus() != Status.PENDING) {
            resetPaging();
            doRequest(priority);
        } else {
            poke(priority);
        }
        return this;
    }

    public boolean checkInvalidate() {
        // Failures are always dropped first, so a failed load is retried on the next poke.
        forgetResult(Promise.Amnesia.FAILURES_ONLY);
        // Content is invalid when nothing is loading or loaded, or when the factory now reports a
        // state different from the one used for the last refresh.
        boolean invalidate = !(isRunning() || isFullfilled()) || !(getState().equals(refreshState));
        if (invalidate) {
            forgetResult(Promise.Amnesia.FULL); // discard existing content and failures
        }
        return invalidate;
    }

    /**
     * Refreshes if there is an input invalidation or stale data. 
     */
    public boolean checkRefresh() {
        boolean result = checkInvalidate();
        if (result) {
            refresh(Pipeline.Priority.CRITICAL);
        }
        return result;
    }

    public void itemHit(int index) {
        maxHitIndex = Math.max(index, maxHitIndex);
        // Hits during a running load or while a page is in flight only raise maxHitIndex; onFinish
        // calls ensureContent later, so no hit is lost.
        if (!isRunning() && nextPagePromise == null) {
            ensureContent();
        }
    }

    public void itemHit(Object item) {
        T content = getContent();
        if (content instanceof List) {
            // An item that is not found gives -1, which leaves maxHitIndex unchanged but still
            // gives loading a chance to continue.
            itemHit(((List<?>) content).indexOf(item));
        }
    }

    public boolean isEndPageReached() {
        return isEndPageReached;
    }

    public boolean isNextPageFailed() {
        return nextPageFailed;
    }

    @Override
    protected void doRequest(Pipeline.Priority priority) {
        doRequest(0);
    }

    private void ensureContent() {
        if (getStatus() == Promise.Status.PENDING) {
            // A promise that has never loaded is poked to start page 0; later pages need the
            // threshold, no end and no earlier failure.
            poke();
        } else if (!isEndPageReached && isThresholdReached() && !nextPageFailed) {
            doRequest(nextPageNumber);
        }
    }

    protected boolean isThresholdReached() {
        // Example: with a page size of 50 and minRemainingItems of 20, page 1 is requested once an
        // item at index 30 or beyond is hit (1 * 50 - 20).
        return maxHitIndex >= getFirstItemIndex(nextPageNumber) - minRemainingItems;
    }

    /**
     * Return the first item index of a requested page.
     */
    protected int getFirstItemIndex(int requestedPageNumber) {
        return requestedPageNumber * pageSize;
    }

    /**
     * Return the size of a requested page.
     */
    protected int getPageSize(int requestedPageNumber) {
        return pageSize;
    }

    private Object getState() {
        return pageFactory.getState(requestTimestamp);
    }

    private Callback<Object> makePageCallback(
        final Promise<T> nextPage,
        final int pageNumber,
        final int pageSize,
        final long requestTimestamp,
        final Object state)
    {
        return new Callback<Object>() {
            @Override
            public void onFinish(Future<Object> result) {
                onPage(nextPage, pageNumber, pageSize, requestTimestamp, state, result);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private void onPage(Promise<T> page, int requestedPageNumber, int pageSize,
        long requestTimestamp, Object requestState, Future<Object> future)
    {
        // The in-flight marker is cleared even for replies that are then discarded, so that later
        // hits can request pages again.
        if (page == nextPagePromise) {
            nextPagePromise = null;
        }
        // A newer page-0 request, or a paging reset since this request, makes the reply stale.
        if (this.requestTimestamp > requestTimestamp || nextPageNumber != requestedPageNumber) {
            return; // request intervened
        }
        // A reply made under an older state token would mix old and new data, so it is dropped.
        if (refreshState != null && !refreshState.equals(requestState)) {
            return; // new data
        }
        boolean succeeded = false;
        Object newResult = null;
        try {
            newResult = future.get();
            int size = size((T) newResult);
            // Page 0 replaces the content; each later page is merged into the current content by
            // the factory.
            if (requestedPageNumber != 0) {
                newResult = pageFactory.accumulate((T) newResult, getContent());
            }
            // The size test uses the item count before merging: a page of 37 items when 50 were
            // asked for marks the end, while a full page advances nextPageNumber.
            if (isEndOfPageReached(size, pageSize, requestedPageNumber)){
                isEndPageReached = true;
            } else {
                nextPageNumber++;
            }
            succeeded = true;
        } catch (Exception e) {
            ItvLog.d(TAG, tag + ": Bad page: ", e);
            // Also caught here is the exception that future.get throws for a failed request.
            nextPageFailed = true;
        } finally {
            // The response time tracks page-0 replies only, failed ones included.
            if (requestedPageNumber == 0) {
                this.responseTimestamp = requestTimestamp;
            }
        }
        // Only the reply for the latest requested page is published. Page 0 passes its raw future
        // on, failure included, while later pages publish only on success, wrapped as a present
        // value.
        if (requestedPageNumber == this.requestedPageNumber) {
            if (requestedPageNumber == 0) {
                sendResult(future);
            } else if (succeeded) {
                sendResult(new Present<>(newResult));
            }
        }
    }

    private int size(T newResult) {
        return newResult == null ? 0: pageFactory.size(newResult);
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        // result was received and event was dispatched
        if (isFullfilled()) {
            pageFactory.contentUpdated(getContent());
        }
        // After each published result, loading of the next page is checked again, so hits recorded
        // while a page was loading still lead to a request.
        ensureContent(); // lazy load
    }

    protected void sendResult(Future<Object> newResult) {
        internalCallback.onFinish(newResult, true);
    }

    private static List<CommonInfo> getPage(final ItvSession session, final ItvParentObject object, boolean filterRestriction, int pageNumber, int elements) throws MalformedURLException, EdgeCommException {
        // Throws MalformedURLException if the address from the edge manager is not a valid URL.
        URL url = new URL(session.getEdgeManager().getNextPageUrl(object, filterRestriction, pageNumber, elements));
        JSONArray resultList = session.getEdgeManager().parseList(url, object);
        return new ItvList<CommonInfo>().parseFromJSONArray(resultList);
    }
    
    /**
     * @return true if the end of page has been reached.
     */
    protected boolean isEndOfPageReached(int pageSize, int sizeOfPage, int currentPageNumber) {
        // The first argument carries the count of items received (see onPage), and a page shorter
        // than the size requested for that page ends paging.
        return pageSize < getPageSize(currentPageNumber);
    }

    /**
     * Contract used by PagerPromise: getState returns a token compared with equals to detect
     * changes, getPage fetches one page, accumulate merges a page into the content, size counts a
     * page's items, and contentUpdated is told about each fulfilled result.
     */
    public interface PageFactory<T> {
        Object getState(long requestTimestamp);
        T getPage(int requestedPageNumber, int pageSize, T currentAccumulator) throws Exception;
        T accumulate(T page, T aggregator);
        int size(T page);
        default void contentUpdated(T content) { };
    }

    public static abstract class BasePageFactory<T extends Object> implements PageFactory<T> {

        protected final ItvSession session;
        protected final Cacheable.Parent parentObject;
        private Object savedBaseState;
        private Object savedState;

        public BasePageFactory(ItvSession session, Cacheable.Parent parentObject) {
            this.session = session;
            this.parentObject = parentObject;
        }

        @Override
        public Object getState(long requestTimestamp) {
            long now = System.currentTimeMillis();
            Object baseState = getBaseState();
            // A new token is the current time, made only when the base state changes or the parent
            // has expired since the given request time. Otherwise the same object is returned, so
            // the equality checks in PagerPromise see no change. On the first call savedBaseState
            // is null, so a token is always made.
            if (!baseState.equals(savedBaseState) || parentObject.isExpired(requestTimestamp)) {
                savedBaseState = baseState;
                savedState = now;
            }
            return savedState;
        }

        protected Object getBaseState() {
            return getFilterRestricted();
        }

        protected boolean getFilterRestricted() {
            // Filtering applies only from API level 4 on, and only while a parental lock is
            // present and locked.
            return ItvEdgeManager.getApiLevel() >= 4 && session.getParental() != null && session.getParental().isLocked();
        }

    }
    
    public static class CategoryPageFactory extends BasePageFactory<List<CommonInfo>> {
        public CategoryPageFactory(ItvSession session, ItvParentObject parentObject) {
        super(session, parentObject);
        }
        
        @Override
        public List<CommonInfo> getPage(int requestedPageNumber, int pageSize, List<CommonInfo> currentAccumulator) throws Exception {
            return PagerPromise.getPage(session, (ItvParentObject) parentObject, getFilterRestricted(), requestedPageNumber, pageSize);
        }

        @Override
        public List<CommonInfo> accumulate(List<CommonInfo> page, List<CommonInfo> aggregator) {
            // Merges in place: the published list is the previous content list with the page
            // appended.
            aggregator.addAll(page);
            return aggregator;
        }

        @Override
        public int size(List<CommonInfo> page) {
            return page.size();
        }

    }
    
    public static class VodFilterStripePageFactory extends CategoryPageFactory {

        private final List<VodFilterItem> items;

        public VodFilterStripePageFactory(ItvSession session, ItvParentObject parentObject, List<VodFilterItem> items) {
            super(session, parentObject);
            this.items = items;
        }
        
        @Override
        public List<CommonInfo> getPage(int requestedPageNumber, int pageSize, List<CommonInfo> currentAccumulator) throws Exception {
            // Unlike getFilterRestricted, this lock flag does not depend on the API level.
            boolean locked = session.getParental() != null && session.getParental().isLocked();
            VodFilterResult result = session.getEdgeManager().getVodFilterResult(items, requestedPageNumber, locked, pageSize, parentObject,
                false);
            return result.getFilteredVodList();
        }

    }
    
    public static class VodFilterPageFactory implements PageFactory<VodFilterResult> {
        
        private final ItvSession session;
        private final Cacheable parentObject;
        private final List<VodFilterItem> items;

        public VodFilterPageFactory(ItvSession session, Cacheable parentObject, List<VodFilterItem> items) {
            this.session = session;
            this.parentObject = parentObject;
            this.items = items;
        }

        @Override
        public Object getState(long timestamp) {
            ItvEdgeManager edge = session.getEdgeManager();
            try {
                // The state is the filter address for page 0 with size 50, so a change in parental
                // lock or filter items gives a token that is not equal; the request time is not
                // used.
                return edge.getVodFiltersAddress(0, session.getParental() != null && session.getParental().isLocked(), 50, items, false);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        
        @Override
        public VodFilterResult getPage(int requestedPageNumber, int pageSize, VodFilterResult currentAccumulator) throws Exception {
            VodFilterResult result = session.getEdgeManager().getVodFilterResult(items, requestedPageNumber, session.getParental() != null && session.getParental().isLocked(), pageSize, parentObject,
                false);
            return result;
        }

        @Override
        public VodFilterResult accumulate(VodFilterResult page, VodFilterResult aggregator) {
            aggregator.addNextPage(page);
            return aggregator;
        }

        @Override
        public int size(VodFilterResult page) {
            return page.getFilteredVodList().size();
        }

    }
    
    public static class AppItemGOPPageFactory extends BasePageFactory<VodFilterResult> {
        public AppItemGOPPageFactory(ItvSession session, ItvParentObject parentObject) {
        super(session, parentObject);
        }
        
        @Override
        public VodFilterResult getPage(int requestedPageNumber, int pageSize, VodFilterResult currentAccumulator) throws Exception {
            // Only page 0 has data; entries with a stripe order below 1 are removed, so a page 0
            // that ends up shorter than the page size already marks the end.
            if (requestedPageNumber == 0) {
                ItvLog.d(TAG, "AppLibraryItem stripe -> See All (VOD) page");
                // just add the apps where the stripe order is > 0
                final List<CommonInfo> appLibra = AppLibraryItem.getApplicationLibrary(requestedPageNumber, pageSize, session.getEdgeManager());
                for (Iterator<CommonInfo> iterator = appLibra.iterator(); iterator.hasNext();) {
                    AppLibraryItem appLib = (AppLibraryItem) iterator.next();
                    if (appLib.getStripeOrder() < 1) {
                        iterator.remove();
                    }
                }
                return new VodFilterResult(appLibra);
            } else {
                // Any later page is empty, so its size of 0 ends paging at page 1.
                return new VodFilterResult(Collections.emptyList());
            }
        }
    
        @Override
        public int size(VodFilterResult page) {
            return page.getFilteredVodList().size();
        }
        
        @Override
        public VodFilterResult accumulate(VodFilterResult page, VodFilterResult aggregator) {
            // Later pages are always empty, so the content stays as page 0 left it.
            return aggregator;
        }
    }
        
    public static class CategoryGOPPageFactory extends BasePageFactory<VodFilterResult> {
    
        public CategoryGOPPageFactory(ItvSession session, ItvParentObject parentObject) {
            super(session, parentObject);
        }
        
        @Override
        public VodFilterResult getPage(int requestedPageNumber, int pageSize, VodFilterResult currentAccumulator) throws Exception {
            // The category list is wrapped in a VodFilterResult so that pages merge through
            // addNextPage.
            List<CommonInfo> promises = PagerPromise.getPage(session, (ItvParentObject) parentObject, getFilterRestricted(), requestedPageNumber, pageSize);
            return new VodFilterResult(promises);
        }
    
        @Override
        public VodFilterResult accumulate(VodFilterResult page, VodFilterResult aggregator) {
            aggregator.addNextPage(page);
            return aggregator;
        }
    
        @Override
        public int size(VodFilterResult page) {
            return page.getFilteredVodList().size();
        }
    
    }

}
