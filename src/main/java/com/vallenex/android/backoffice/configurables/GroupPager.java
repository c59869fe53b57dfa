/*
 * Presents a list of child pagers as one paged list of groups, and can hide children whose own
 * content turns out empty. GroupPager holds the child list and lazily builds one
 * GroupPagerPromise. Its GroupFactory loads each page by fetching the children in that index range
 * together and waiting up to two seconds. When filtering is on, it drops children that are empty
 * or failed. After a load finishes, the promise subscribes to every shown child and removes any
 * that later arrive empty or fail. Item hits are mapped from displayed positions to positions in
 * the child list, so paging ahead still works after rows were removed.
 */
package com.vallenex.android.backoffice.configurables;

import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.utils.async.SyncAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Adapts several Cacheable.Parent to make a GroupPagerPromise
 */

public class GroupPager<T extends Cacheable.Parent<List<?>>> implements Cacheable.Parent<List<T>> {
    private static final String TAG = "GroupPager";

    /**
     * Page 0 holds at least this many children, so the first page gets several groups even when
     * the page size is 1.
     */
    private static final int GROUP_PAGER_FIRST_PAGE_SIZE = 4;
    private static final int GROUP_PAGER_FIRST_MIN_REMAINING_ITEMS = 2;

    /**
     * How long getPage blocks waiting for one page of children before giving up on filtering.
     */
    private static final long GROUP_PAGER_DEFAULT_TIMEOUT = TimeUnit.SECONDS.toMillis(2);

    /**
     * Created once by getPagingPromise; GroupFactory reads it back for the filter flag and to
     * report hits when a page filters down to nothing.
     */
    private GroupPagerPromise<T> promise;
    private final List<T> parentList;

    /**
     * Builds a pager for the given children and returns its promise, tagged for logging; the pager
     * itself is reachable only through that promise.
     */
    public static <T extends Cacheable.Parent<List<?>>> GroupPagerPromise<T> makePromise(List<T> parentList) {
        GroupPager<T> pager = new GroupPager<T>(parentList);
        final GroupPagerPromise<T> promise = (GroupPagerPromise<T>) pager.getPagingPromise();
        promise.setTag(TAG + "Promise");
        return promise;
    }

    private GroupPager(List<T> parentList) {
        this.parentList = parentList;
    }

    /**
     * Page 0 gets max(4, defaultPageSize) items and every later page gets defaultPageSize; e.g.
     * with size 1, page 0 holds 4 and page 1 holds 1.
     */
    private static int getPageSize(int pageNumber, int defaultPageSize) {
        return pageNumber == 0 ? Math.max(GROUP_PAGER_FIRST_PAGE_SIZE, defaultPageSize) : defaultPageSize;
    }

    /**
     * Start index in the child list: 0 for page 0, then the first page's size plus defaultPageSize
     * for each page in between. With size 1: page 0 gives 4 + (-1)*4 = 0, page 1 gives 4, page 2
     * gives 5.
     */
    private static int getFirstItemIndex(int pageNumber, int defaultPageSize) {
        final int firsPageSize = getPageSize(0, defaultPageSize);
        return firsPageSize + (pageNumber - 1) * (pageNumber == 0 ? firsPageSize : defaultPageSize);
    }

    @Override
    public boolean isExpired(long expiration) {
        // Expiry is judged by the first child alone, so the child list must not be empty here.
        return parentList.get(0).isExpired(expiration);
    }

    @Override
    public void invalidateChildren() {
        for (T parent : parentList) {
            parent.invalidateChildren();
        }
    }

    @Override
    public PagerPromise<List<T>> getPagingPromise() {
        // Lazy and cached: every later call returns the same promise, and the factory is handed
        // this pager so it can reach parentList.
        if (promise == null) {
            ItvSession itvSession = ItvSession.getInstance();
            promise = new GroupPagerPromise<>(itvSession, new GroupFactory<>(itvSession, this), this);
        }
        return promise;
    }

    public static class GroupPagerPromise<T extends Cacheable.Parent<List<?>>> extends PagerPromise<List<T>> implements Cacheable.Parent {
        private final GroupPager<T> pager;
        private static final int DEFAULT_PAGE_SIZE = 1;
        /**
         * Size last passed to setPageSize; resetPaging reapplies it.
         */
        private int userPageSize = DEFAULT_PAGE_SIZE;
        /**
         * When true, children with empty or failed content are left out of pages and hidden later;
         * when false, every child is kept.
         */
        private boolean isFilterEmptyEnabled = true;

        GroupPagerPromise(ItvSession itvSession, PageFactory<List<T>> factory, GroupPager<T> pager) {
            super(itvSession, factory);
            this.pager = pager;
            setPageSize(DEFAULT_PAGE_SIZE);
        }

        public void setFilterEmptyEnabled(boolean isFilterEmptyEnabled) {
            this.isFilterEmptyEnabled = isFilterEmptyEnabled;
        }

        public boolean isFilterEmptyEnabled() {
            return isFilterEmptyEnabled;
        }

        @Override
        public void setPageSize(int pageSize) {
            // Every size change also resets the minimum remaining items to 2.
            super.setPageSize(pageSize);
            setMinRemainingItems(GROUP_PAGER_FIRST_MIN_REMAINING_ITEMS);
            this.userPageSize = pageSize;
        }

        @Override
        public synchronized void forgetResult(Promise.Amnesia amnesia) {
            super.forgetResult(amnesia);
            // Clearing only this result would leave the children holding their cached content, so
            // every child's promise forgets with the same amnesia.
            for (Cacheable.Parent parent : pager.parentList) {
                parent.getPagingPromise().forgetResult(amnesia);
            }
        }

        @Override
        public boolean checkInvalidate() {
            boolean result = super.checkInvalidate();
            List<T> parentList = pager.parentList;
            // Only children up to the furthest hit index are checked, bounded by the list size.
            // The call sits before the || so that each of them is still checked once result is
            // already true.
            for (int i = 0; i <= maxHitIndex && i < parentList.size(); i++) {
                final Cacheable.Parent parent = parentList.get(i);
                final PagerPromise<?> promise = parent.getPagingPromise();
                result = promise.checkInvalidate() || result;
            }

            return result;
        }

        @Override
        public Promise<List<T>> refresh(Pipeline.Priority priority) {
            // Grows the page size to cover every item hit so far. E.g. maxHitIndex 6 with size 1
            // gives 7, so page 0 alone reloads indices 0..6.
            setPageSize(Math.max(maxHitIndex + 1, pageSize));
            return super.refresh(priority);
        }

        @Override
        protected void resetPaging() {
            super.resetPaging();
            setPageSize(userPageSize);
        }

        @Override
        public boolean isExpired(long expiration) {
            return pager.isExpired(expiration);
        }

        @Override
        public void invalidateChildren() {
            pager.invalidateChildren();
        }

        @Override
        public void itemHit(int displayedIndex) {
            // Negative positions are ignored.
            if (displayedIndex < 0) {
                return;
            }
            // Content is filtered, so a displayed position can come before its real position in
            // parentList. The value -1 means no mapping was found, and displayedIndex is used
            // instead.
            int realIndex = -1;
            List<T> content = getContent();
            if (content != null && content.size() > displayedIndex) {
                T item = getContent().get(displayedIndex);
                realIndex = pager.parentList.indexOf(item);
                final boolean isLastItem = displayedIndex == content.size() - 1;
                // A hit on the last shown row whose real index does not trail it is stretched to
                // the last index of the requested page. E.g. size 1 and requestedPageNumber 1 give
                // getFirstItemIndex(2) - 1 = 4, so the hit reaches past what filtering left
                // visible.
                if (isLastItem && realIndex >= content.size() - 1) {
                    realIndex = getFirstItemIndex(requestedPageNumber + 1) - 1;
                }
            }
            ItvLog.d(TAG, String.format(Locale.ROOT, "itemHit() (displayedIndex: %d) (realIndex: %d) (maxRequested: %d) (isEndPageReached: %s)",
                    displayedIndex, realIndex, maxHitIndex, isEndPageReached));
            // The larger of the two is reported, so a failed mapping never moves the hit
            // backwards.
            super.itemHit(Math.max(realIndex, displayedIndex));
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            final List<T> parentList = getContent();
            if (parentList != null) {
                for (T parent : parentList) {
                    // Each shown child is watched after the page lands; if its content arrives
                    // empty or fails, it is hidden from the list.
                    parent.getPagingPromise().subscribe(new Promise.AbstractCallback<List<?>>() {
                        @Override
                        protected void onArrival(List<?> result) {
                            if (result.isEmpty()) {
                                hide(parent);
                            } else {
                                ItvLog.d(GroupPager.TAG, "Don't hide " + parent);
                            }
                        }

                        @Override
                        protected void onError(Exception e) {
                            hide(parent);
                        }


                    });
                }
            }
        }

        @Override
        protected int getFirstItemIndex(int pageNumber) {
            return GroupPager.getFirstItemIndex(pageNumber, pageSize);
        }

        @Override
        protected int getPageSize(int pageNumber) {
            return GroupPager.getPageSize(pageNumber, pageSize);
        }

        /**
         * Publishes a copy of the current content without the given child; the content list itself
         * is not changed in place.
         */
        private void hide(T parent) {
            if (!isFilterEmptyEnabled()) {
                return;
            }

            List<T> parentList = getContent();
            if(parentList != null) {
                parentList = new ArrayList<>(parentList);
                final int index = parentList.indexOf(parent);

                ItvLog.d(TAG, String.format(Locale.ROOT, "hide (index: %d) (maxHitIndex: %d) (%s)",
                        index, maxHitIndex, parent));

                if (index != -1) {
                    parentList.remove(index);
                    // if item to hide is a hot item, then the next item is a hot item and must be also displayed
                    if (index - 1 == maxHitIndex) {
                        // itemHit runs before the shortened list is sent, so it still maps
                        // positions against the old content.
                        itemHit(index);
                    }
                }

                // A result is sent even when the child was not found, republishing an unchanged
                // copy.
                super.sendResult(new Present<>(parentList));
            }
        }

        @Override
        protected boolean isEndOfPageReached(int valueSize, int pageSize, int pageNumber) {
            ItvLog.d(TAG, "isEndOfPageReached() called with: valueSize = [" + valueSize + "], pageSize = [" + pageSize + "], pageNum = [" + pageNumber + "]");
            // The end is judged by whether the next page would start past the child list, not by
            // valueSize, since filtering can return fewer items than requested.
            return getFirstItemIndex(pageNumber + 1) >= pager.parentList.size();
        }

        @Override
        public PagerPromise getPagingPromise() {
            return this;
        }
    }

    private static class GroupFactory<T extends Cacheable.Parent<List<?>>> extends PagerPromise.BasePageFactory<List<T>> {
        GroupFactory(ItvSession session, Cacheable.Parent parentObject) {
            super(session, parentObject);
        }

        @Override
        public List<T> getPage(int pageNumber, int pageSize, List<T> currentList) throws Exception {
            // Indexes run from firstIndex up to firstIndex + pageSize, capped at the list size;
            // past the end the loop adds nothing.
            int firstIndex = GroupPager.getFirstItemIndex(pageNumber, pageSize);
            final GroupPager<T> parent = (GroupPager<T>) parentObject;
            final int lastIndex = Math.min(firstIndex + pageSize, parent.parentList.size());
            final List<PagerPromise<?>> promises = new ArrayList<>(lastIndex);
            for (int i = firstIndex; i < lastIndex; i++) {
                promises.add(parent.parentList.get(i).getPagingPromise());
            }

            // Combines the children's results into one page; args[i] is paired with child
            // firstIndex + i, the order in which the promises were added.
            final PromiseGroup promiseGroup = new PromiseGroup(new
                    Functions.FN<Future<List<T>>, Future<List<?>>>() {
                        @Override
                        public Future<List<T>> apply(Future<List<?>>[] args) {
                            final List<T> result = new ArrayList<>();
                            for (int i = 0; i < args.length; i++) {
                                Future<List<?>> promise = args[i];
                                // With filtering on, a child is dropped if its list is empty or if
                                // get throws, since shouldExclude then keeps its true value; with
                                // filtering off, every child is kept.
                                boolean shouldExclude = parent.promise.isFilterEmptyEnabled();
                                try {
                                    if (shouldExclude) {
                                        List<?> list = promise.get();
                                        shouldExclude = list.isEmpty();
                                    }
                                } catch (Exception e) {
                                    // a failed child is treated like an empty one
                                }
                                final T parentItem = parent.parentList.get(firstIndex + i);
                                if (!shouldExclude) {
                                    result.add(parentItem);
                                }
                            }
                            // A page filtered down to nothing would leave no row to hit, so the
                            // last index of this range is hit directly to move paging past it.
                            if (result.isEmpty()) {
                                parent.promise.itemHit(lastIndex - 1);
                            }
                            return new Present<>(result);
                        }
                    }, promises);

            // we have to wait for page to finish synchronously
            List<T> result;
            try {
                // Blocks the calling thread for up to two seconds; only a timeout is caught here,
                // and any other failure leaves getPage as an exception.
                result = (List<T>) new SyncAdapter<>(promiseGroup).get(GROUP_PAGER_DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // On timeout the children in range are returned unfiltered, copied so that
                // accumulate, which appends to the list, does not change parentList.
                ItvLog.w(TAG, "getPage: SyncAdapter timeout exception");
                // fallback, let the consumers filter the empty categories
                result = new ArrayList<>(parent.parentList.subList(firstIndex, lastIndex));
            }
            return result;
        }

        @Override
        public List<T> accumulate(List<T> currentPage, List<T> previousPage) {
            // Appends in place to previousPage and returns that same list.
            previousPage.addAll(currentPage);
            return previousPage;
        }

        @Override
        public int size(List<T> page) {
            return page.size();
        }
    }
}
