/*
 * Runs the live TV screen: an EPG grid of channels by time, a strip of day tabs above it, and a
 * side drawer for jumping to a channel. onCreateView reads the past and forward day counts.
 * getContentView then builds the grid and getTitleView the day tabs; getTitleView reads epgView,
 * so the grid must exist first. When a grid scroll stops, the EpgListener sends any cached page,
 * asks for missing channel thumbnails and starts a multithreaded fetch for the visible area. A
 * single static RefreshHandler holds a weak reference to the attached fragment and updates the
 * grid's begin time and playback marker about once a minute.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.QuickChannelNavigationHelper;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.itvfusion.devices.shared.views.ExtendedHorizontalScrollView;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LiveTvFragment extends SharedFragment<ItvRootObject> {
    private static final String TAG = LiveTvFragment.class.getSimpleName();

    /**
     * Static and shared by every instance, holding the fragment only weakly, so a queued message
     * never keeps a fragment alive; attach makes the latest caller the only target.
     */
    private static final RefreshHandler refreshHandler = new RefreshHandler();
    /**
     * Number of past days shown, read in onCreateView; it is also the index of the today tab.
     */
    private int reverseEpgDays;
    /**
     * Forward plus past days; sizes both the tab strip and the grid slot count.
     */
    private int maxDisplayedDays;

    private LinearLayout daysHolder;
    private EpgView epgView;
    /**
     * Pixel offset that scrolls the tab strip so today's tab starts in view; for example, 7 past
     * days at a day_width of 120 px gives 840.
     */
    private int titleScrollPosition;
    /**
     * Becomes 1 when the grid needs one more day than maxDisplayedDays, which adds an extra last
     * tab.
     */
    private int dayOffset = 0;
    private DetailedInfoProvider.Formatter mFormatter;

    private DrawerLayout drawer;
    private ListView quickChannelsList;
    private View thumb;

    private final View.OnClickListener dayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the tab's midnight timestamp, except on the today tab, where populateDays
            // replaces it with -1L.
            goToTime((Long) v.getTag());
        }
    };

    private final EpgView.EpgListener epgListener = new EpgView.EpgListener() {

        @Override
        public void onScroll(long time) {
            setSelectedDay(time);
        }

        @Override
        public void onScrollStopped(final Rect area, TvChannel[] channelLineup, final EpgView.EpgHandler handler) {
            if (!isFullScreenPlayback) {
                try {
                    EpgDataManager epgDataManager = LiveTvFragment.this.epgDataManager;
                    // area is in grid units with inclusive bounds: left/right are channel indexes,
                    // and top is a second offset from the manager's start time, hence the 1000
                    // factor. Left 3 and right 7 give 5 channels.
                    long startTime = epgDataManager.getStartTime() + area.top * 1000L;
                    int startChannel = area.left;
                    int channelCount = area.width() + 1;
                    int slotCount = area.height() + 1;

                    // show anything already cached
                    EpgPage optPage = epgDataManager.optEpgPage(startChannel, channelCount, startTime, slotCount, channelLineup);
                    // what = -1 marks the message that carries the cached page, so the grid can
                    // draw something before fresh data arrives.
                    handler.sendMessage(handler.obtainMessage(-1, new EpgPage.EpgData(area, optPage)));

                    // ...now issue the multithreaded requests for additional data
                    // fetch thumbnails first
                    int endChannel = Math.min(channelLineup.length, startChannel + channelCount);
                    TvChannel channel;
                    Message message;
                    for (int i = startChannel; i < endChannel; i++) {
                        channel = channelLineup[i];
                        if ((null != epgView.getEpgListener()) && (!epgView.isThumbnailReceived(channel))) {
                            // The channel's hash code as what and its row index in arg2 let the
                            // thumbnail reply be matched back to its row.
                            message = handler.obtainMessage(channel.hashCode());
                            message.arg2 = i;
                            epgView.getEpgListener().needChannelThumbnail(
                                    channel,
                                    (int) epgView.getThumbnailWidth(),
                                    (int) epgView.getThumbnailHeight(),
                                    message);
                        }
                    }
                    epgDataManager.getMultithreadedEpgPage(startChannel, channelCount, startTime, slotCount, channelLineup);
                    epgView.setCurrentPlaybackDateTime(getMainActivity().getCurrentPlaybackDateTime());
                } catch (FragmentDetachedException ex) {
                    ItvLog.w(TAG, ex.toString());
                }
            }
        }

        @Override
        public void needChannelThumbnail(TvChannel channel, int width, int height, Message message) {
            epgDataManager.getBitmap(channel, width, height, message);
        }

        @Override
        public void onClick(CommonInfo payload) {
            // A null payload is ignored.
            if (payload == null) return;

            boolean isEncrypted;
            // Schedule entries open their details and channels start playback; every other type is
            // ignored.
            switch (payload.getType()) {
                case TV_SCHEDULE:
                    showDetails(payload);
                    break;
                case TV_CHANNEL:
                    Playable info = (Playable) payload;
                    // Used only for the log line below; playback starts whether or not the
                    // resource is encrypted.
                    isEncrypted = info.getDefaultPlayableResource() != null && info.getDefaultPlayableResource().isEncrypted();
                    ItvLog.d(TAG, "channel clicked, content is encrypted " + isEncrypted);
                    try {
                        startPlaybackOf(payload);
                    } catch (FragmentDetachedException ex) {
                        ItvLog.e(TAG, ex.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLongClick(CommonInfo payload, int left, int top) {

        }

        @Override
        public void onFilterClick(EpgView view, EpgDataManager.ChannelFilter currentFilter) {
            // Moves to the filter after currentFilter; the pair returns the new filter and its
            // lineup together, so the grid gets a matching set.
            Pair<EpgDataManager.ChannelFilter, TvChannel[]> filterEntry = epgDataManager.getNextFilteredLineup(currentFilter);
            view.setChannelLineup(filterEntry.second, filterEntry.first);
            refresh();
        }

        @Override
        public void setCurrentFilter(EpgView view, EpgDataManager.ChannelFilter currentFilter) {
            TvChannel[] lineup = epgDataManager.getChannelLineupForFilter(currentFilter);
            view.setChannelLineup(lineup, currentFilter);
            refresh();
        }

        @Override
        public void onChannelLineupChanged(TvChannel[] payload) {
            // When the helper returns no adapter, the drawer is locked closed and its handle
            // hidden.
            if (getActivity() != null) {
                ArrayAdapter<TvChannel> adapter = QuickChannelNavigationHelper.getAdapterForLineup(getActivity(),
                        payload);
                setDrawerEnabled(adapter != null);
                quickChannelsList.setAdapter(adapter);
            }
        }
    };

    /**
     * Adds daysToShow tabs, one per day, starting at midnight reverseEpgDays days before today.
     * Each tab stores its midnight timestamp under R.id.epg_day_timestamp, and setSelectedDay
     * matches scroll times against that value.
     */
    private void populateDays(LinearLayout daysHolder, int daysToShow) {
        this.daysHolder = daysHolder;
        ItvLog.i(TAG, "" + daysHolder.getWidth());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int) getActivity().getResources().getDimension(R.dimen.day_width), ViewGroup.LayoutParams.MATCH_PARENT);
        TextView day;
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(GregorianCalendar.MILLISECOND, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        gc.set(GregorianCalendar.MINUTE, 0);
        // The calendar is lenient by default, so hour 24 becomes the next day's midnight.
        // Subtracting 1 + reverseEpgDays days then lands on midnight reverseEpgDays days ago; with
        // 7, that is tomorrow 00:00 minus 8 days.
        gc.set(GregorianCalendar.HOUR_OF_DAY, 24);
        gc.add(GregorianCalendar.DAY_OF_MONTH, -1 - reverseEpgDays);

        int selectedTabColor = ContextCompat.getColor(daysHolder.getContext(), R.color.selected_tab_text_color);
        int notSelectedTabColor = ContextCompat.getColor(daysHolder.getContext(), R.color.not_selected_tab_text_color);
        // The selected state comes first because the first matching state wins; the empty set
        // matches every other tab.
        ColorStateList tabTextColorStateList = new ColorStateList(
                new int[][]{
                        {android.R.attr.state_selected},
                        {}},
                new int[]{
                        selectedTabColor,
                        notSelectedTabColor}
        );

        for (int i1 = 0; i1 < daysToShow; i1++) {
            day = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.epg_day, daysHolder, false);
            day.setLayoutParams(lp);
            day.setTag(gc.getTimeInMillis());
            day.setTag(R.id.epg_day_timestamp, gc.getTimeInMillis());
            // Labels are placed relative to the today index: the tab before it is yesterday and
            // the tab after it is tomorrow. The rest show a formatted date.
            if (i1 == reverseEpgDays - 1) {
                day.setText(R.string.yesterday);
            } else if (i1 == reverseEpgDays) {
                day.setText(R.string.today);
                // Only the plain tag changes, and the click listener reads that one; the keyed
                // timestamp stays for day matching.
                day.setTag(-1L);
            } else if (i1 == 1 + reverseEpgDays) {
                day.setText(R.string.tomorrow);
            } else {
                day.setText(mFormatter.formatStartDateTime(gc.getTimeInMillis(), mFormatter.dayOfWeekDatePattern));
            }
            day.setOnClickListener(dayClickListener);
            day.setTextColor(tabTextColorStateList);
            daysHolder.addView(day);
            // roll does not carry into larger fields, so the month and year are moved by hand when
            // the day wraps to 1. Jan 31 rolls to Jan 1, then to Feb 1, and Dec 31 goes through
            // Dec 1 and Jan 1 to January of the next year.
            gc.roll(GregorianCalendar.DAY_OF_MONTH, true);
            if (gc.get(GregorianCalendar.DAY_OF_MONTH) == 1) {
                // first day of the month passed, roll the month
                gc.roll(GregorianCalendar.MONTH, true);
                if (gc.get(GregorianCalendar.MONTH) == 0) {
                    // rolled over January, change the year
                    gc.roll(GregorianCalendar.YEAR, true);
                }
            }
        }

        // Starts with today's tab selected.
        setSelectedDayByIndex(reverseEpgDays);
    }


    // jumps straight to the time when immediately is set, otherwise lets the EPG scroll there
    private void goToTime(long offset, boolean immediately) {
        if (immediately) {
            epgView.setTime(offset);
        } else {
            epgView.goToTime(offset);
        }
    }

    private void goToTime(long offset) {
        goToTime(offset, false);
    }

    /**
     * Called with the grid's current time while scrolling. It selects the tab whose 24-hour window
     * holds that time and clears the rest. With a tab starting at T, the time must fall in [T, T +
     * 86400000).
     */
    private void setSelectedDay(long offset) {
        if (daysHolder != null) {
            // The loop runs unless the extra last tab exists and the grid is scrolled to its end;
            // in that case the extra tab is selected instead.
            if (this.dayOffset == 0 || !this.epgView.isScrolledToTheEnd() || this.daysHolder.getChildAt(maxDisplayedDays) == null) {
                View child;
                long dayStart;
                for (int i = 0; i < maxDisplayedDays + dayOffset; i++) {
                    child = daysHolder.getChildAt(i);
                    dayStart = (Long) child.getTag(R.id.epg_day_timestamp);
                    if ((dayStart <= offset) && (dayStart + TimeUnit.DAYS.toMillis(1) > offset)) {
                        setSelectedDayByIndex(i);
                    } else {
                        child.setSelected(false);
                    }
                }
            } else {
                // scrolled to the end: the extra last day is selected
                setSelectedDayByIndex(maxDisplayedDays);
                for (int i = 0; i < maxDisplayedDays; i++) {
                    daysHolder.getChildAt(i).setSelected(false);
                }
            }
        }
    }

    /**
     * Does nothing for a missing tab. An already selected tab is left alone, so repeated scroll
     * events do not re-request focus; the focus request lets a scrolling ancestor bring the tab
     * into view.
     */
    private void setSelectedDayByIndex(int index) {
        if (daysHolder != null && daysHolder.getChildAt(index) != null) {
            View current = daysHolder.getChildAt(index);
            if (!current.isSelected()) {
                current.setSelected(true);
                daysHolder.requestChildFocus(current, current);
            }
        }
    }

    @Override
    public void refresh() {
        // Pending refreshes collapse into one, since handleMessage removes queued messages first.
        refreshHandler.sendEmptyMessage(0);
    }

    private void playbackChanged(CommonInfo selectedItem) {
        if (this.epgView != null) {
            // The playable is highlighted only when it is not restricted.
            LiveTvFragment.this.epgView.setCurrentPlayable(selectedItem, selectedItem != null && !selectedItem.isRestricted());
            // Only channels and schedule entries move the grid, jumping it to the current playback
            // time.
            if ((selectedItem != null)
                    && ((selectedItem.getType() == ItvObjectType.TV_CHANNEL) || (selectedItem.getType() == ItvObjectType.TV_SCHEDULE))) {
                try {
                    long currentPlaybackDateTime = LiveTvFragment.this.getMainActivity().getCurrentPlaybackDateTime();
                    LiveTvFragment.this.epgView.setCurrentPlaybackDateTime(currentPlaybackDateTime);
                    LiveTvFragment.this.epgView.goToTime(currentPlaybackDateTime, true);
                } catch (FragmentDetachedException ex) {
                    ItvLog.w(TAG, ex.toString());
                }
            }
        }
    }

    @Override
    public View getContentView(ViewGroup parent) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_content, parent, false);

        // Without a data manager, the bare layout is returned and the grid, drawer and refresh
        // loop are not set up.
        if (epgDataManager != null) {
            ItvLog.d(TAG, "getContentView()");

            thumb = view.findViewById(R.id.thumb);
            drawer = (DrawerLayout) view.findViewById(R.id.drawer_layout);
            quickChannelsList = (ListView) view.findViewById(R.id.channels_list);

            ViewStub epgViewStub = (ViewStub) view.findViewById(R.id.epg_view_stub);
            // Servers reporting API level 4 or above get a different grid layout.
            epgViewStub.setLayoutResource(ItvEdgeManager.getApiLevel() >= 4 ?
                    R.layout.epg_view_new_server : R.layout.epg_view_old_server);
            epgViewStub.inflate();

            epgView = (EpgView) view.findViewById(R.id.epg_view);
            epgView.setEpgListener(epgListener);
            updateEpgView();
            // The handler now targets this instance and refreshes at once.
            refreshHandler.attach(this);
            refreshHandler.sendEmptyMessage(0);
            quickChannelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each row's tag holds its channel; tapping scrolls the grid to it and closes
                    // the drawer.
                    TvChannel channel = (TvChannel) view.getTag();
                    epgView.goToChannel(channel);
                    drawer.closeDrawer(GravityCompat.START);
                }
            });
        }

        return view;
    }

    public void updateEpgView() {
        // Restores the saved filter, falling back to the first available filter, or ALL when there
        // are none. valueOf throws if the saved name is not a ChannelFilter constant.
        List<EpgDataManager.ChannelFilter> filters = epgDataManager.getChannelFilters();
        EpgDataManager.ChannelFilter defaultFilter = filters.size() > 0 ? filters.get(0) : EpgDataManager.ChannelFilter.ALL;

        EpgDataManager.ChannelFilter savedFilter = EpgDataManager.ChannelFilter.valueOf(getSavedState()
                .getString(
                        "CHANNEL_FILTER",
                        defaultFilter.name()));

        TvChannel[] actualLineup = epgDataManager.getChannelLineupForFilter(savedFilter);
        epgView.setChannelLineup(actualLineup, savedFilter);

        // 48 slots per day means 30-minute slots, so 14 displayed days give 672 slots. This
        // matches the 30-minute granularity passed to getStartTime below.
        epgView.setMaxSlots(48 * maxDisplayedDays);
        epgView.setReverseEpgSlots(48 * reverseEpgDays);

        // Schedules an extra refresh just over one minute from now.
        refreshHandler.sendEmptyMessageDelayed(0, 60000 + 1000);

        epgView.setBeginTime(epgDataManager.getStartTime(TimeUnit.MINUTES.toMillis(30)));

        try {
            // Initial marking leaves the highlight off; playbackChanged sets it from the item's
            // restriction.
            epgView.setCurrentPlayable(getMainActivity().getCurrentPlayback(), false);
            epgView.setCurrentPlaybackDateTime(getMainActivity().getCurrentPlaybackDateTime());
        } catch (FragmentDetachedException ex) {
            ItvLog.w(TAG, ex.toString());
        }
    }

    private void setDrawerEnabled(boolean isEnabled) {
        if (isEnabled) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            thumb.setVisibility(View.VISIBLE);
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            thumb.setVisibility(View.GONE);
        }
    }

    @Override
    public View getTitleView(ViewGroup parent) {
        // Gives today's tab its offset: past days times the tab width.
        titleScrollPosition = reverseEpgDays * (int) getActivity().getResources().getDimension(R.dimen.day_width);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_title, parent, false);
        // Reads epgView, so getContentView must have run first.
        if (epgView.shouldAddOneDayToEpg()) {
            this.dayOffset = 1;
        }
        populateDays((LinearLayout) view.findViewById(R.id.live_tv_days_holder), this.maxDisplayedDays + dayOffset);
        ((ExtendedHorizontalScrollView) view.findViewById(R.id.live_tv_days_selector)).setInitialScrollPosition(titleScrollPosition);

        return view;
    }

    @Override
    public void saveState(Bundle bundle) {
        // Without the grid, there is no filter to save.
        if (epgView == null) {
            return; // we didn't create the view yet anyway
        }

        // CONTENT_STATE is written as two zeros.
        Long[] tmp = new Long[]{0L, 0L};
        bundle.putLongArray("CONTENT_STATE", new long[]{
                tmp[0],
                tmp[1],});

        bundle.putInt("SCROLL_POSITION", titleScrollPosition);
        // Read back by updateEpgView through getSavedState.
        bundle.putString("CHANNEL_FILTER", epgView.getChannelFilter().name());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ItvLog.d(TAG, "onCreateView()");
        // These values are read before the layout is presented, because updateEpgView,
        // getTitleView and populateDays use them.
        reverseEpgDays = sessionDataManager.getReverseEpgDays();
        mFormatter = sessionDataManager.getInfoProvider().getNewFormatter();
        maxDisplayedDays = sessionDataManager.getForwardEpgDays() + reverseEpgDays;

        View view = inflater.inflate(R.layout.live_tv, container, false);
        view.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.common_background));

        presentView(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the refresh loop that onPause cancels.
        refreshHandler.sendEmptyMessage(0);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing every queued message stops the minute loop while paused.
        refreshHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onDetach() {
        // Clears the target only if it is still this instance, so a newer fragment that attached
        // later keeps its refreshes.
        refreshHandler.detach(this);
        refreshHandler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.LIVE_TV;
    }

    @Override
    public void notifyPlaybackChanged(CommonInfo selectedItem) {
        LiveTvFragment.this.playbackChanged(selectedItem);
    }

    @Override
    public void notifyDataChanged(AbsDataManager aDataManager, CommonInfo aPayload, Exception aException) {
        super.notifyDataChanged(aDataManager, aPayload, aException);
        ItvLog.d(TAG, aDataManager.getClass().getSimpleName() + " update received");
        // Only updates from EpgDataManager itself, matched by exact class and not by subclasses,
        // trigger a redraw.
        if (aDataManager.getClass() == EpgDataManager.class) {
            LiveTvFragment.this.postRefresh();
        }
    }

    @Override
    public void notifyParentalLockChanged() {
        // The lock can change which channels a filter yields, so the lineup is rebuilt for the
        // current filter. The current playback is then replayed so its highlight reflects the new
        // restriction.
        EpgDataManager.ChannelFilter current = epgView.getChannelFilter();
        TvChannel[] lineup = epgDataManager.getChannelLineupForFilter(current);
        epgView.setChannelLineup(lineup, current);
        super.notifyParentalLockChanged();
        try {
            notifyPlaybackChanged(getMainActivity().getCurrentPlayback());
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    private static class RefreshHandler extends Handler {
        private WeakReference<LiveTvFragment> mFragmentRef = new WeakReference<LiveTvFragment>(null);

        /**
         * Replaces any earlier target; only one fragment receives refreshes at a time.
         */
        void attach(LiveTvFragment fragment) {
            mFragmentRef = new WeakReference<LiveTvFragment>(fragment);
        }

        void detach(LiveTvFragment fragment) {
            if (fragment == mFragmentRef.get()) {
                mFragmentRef = new WeakReference<LiveTvFragment>(null);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            ItvLog.d(TAG, "update message received");
            // Drops duplicate queued refreshes, so bursts of refresh calls cause a single update.
            removeMessages(0);
            LiveTvFragment fragment = mFragmentRef.get();
            if (fragment == null) {
                // Returns without rescheduling, so the minute loop ends until the next message is
                // posted.
                return; // no target
            }

            try {
                if ((fragment.epgView != null) && (fragment.epgDataManager != null)) {
                    fragment.epgView.updateBeginTime(fragment.epgDataManager.getStartTime(TimeUnit.MINUTES.toMillis(30)));
                    fragment.epgView.setCurrentPlayable(fragment.getMainActivity().getCurrentPlayback(), false);
                    fragment.epgView.setCurrentPlaybackDateTime(fragment.getMainActivity().getCurrentPlaybackDateTime());

                    // New data is requested only when the grid is not scrolling, leaving
                    // onScrollStopped to fetch after a scroll.
                    if (fragment.epgView.isScrollerFinished()) {
                        fragment.epgView.requestDataUpdate();
                    }
                }
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
            // Reschedules itself, keeping the grid's begin time and playback marker current every
            // minute while attached and resumed.
            sendEmptyMessageDelayed(0, TimeUnit.MINUTES.toMillis(1));
        }
    }
}
