/*
 * Draws and scrolls a programme guide grid: a header row of time-slot labels, a fixed left column
 * of channels, and one row per channel in which programmes are placed by their start and end
 * times. Horizontal position is a pixel offset from a begin time (startMillis), scaled by a
 * pixels-per-second factor derived from the view width; vertical position is a pixel offset into
 * the channel list. Touch gestures and the public goTo methods drive a Scroller, and a
 * ValueAnimator applies its positions frame by frame. When an animated scroll ends, the visible
 * channel and time window goes to the EpgListener together with an EpgHandler, through which
 * programme pages and channel logos come back to be stored and drawn. The lineup and slot count
 * must be set before the view is sized and drawn, since layout and drawing index them directly.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.core.content.ContextCompat;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class EpgView extends FrameLayout {

    private static final String TAG = EpgView.class.getSimpleName();
    /**
     * Value of the channelOrientation attribute, and also its default, that selects the
     * single-line channel cell: number on the left, then logo or call sign, then the marker at the
     * right edge. Any other value stacks the number above the logo.
     */
    private static final int HORIZONTAL = 1;
    private Paint mPaint;
    private TextPaint mTextPaint;
    private Paint mBackgroundPaint;
    private Paint mChannelBackgroundPaint;
    private Paint mBitmapPaint;
    private Scroller mScroller;
    private GestureDetector mDetector;
    private ValueAnimator mScrollAnimator;

    private float mChannelWidth;
    private float mChannelHeight;
    private float mTimeSlotHeight;
    private int mTimeSlotMin;
    private int mTimeSlotCount;
    /**
     * Pixel width of one time slot. calculateParams sets it to the grid width (view width minus
     * the channel column) divided by mTimeSlotCount, so exactly that many slots fill the visible
     * grid.
     */
    private double mTimeSlotWidth;

    private String[] timeLabels;
    private DateFormat localizedFormat;

    private TvChannel[] mChannels;

    /**
     * Pixels per second of programme time: mTimeSlotWidth divided by the slot length in seconds.
     * Every time-to-x conversion multiplies elapsed seconds since startMillis by it. It stays 0
     * until the view has a width, which goToTime checks before scrolling.
     */
    private double mSecondWidth;
    /**
     * Content x of the current playback position, measured like currentX from startMillis; -1 for
     * live playback, or when the playback time is not after startMillis.
     */
    private int mCurrentPlaybackX;
    /**
     * Vertical scroll offset in pixels into the channel list; the first visible row is currentY
     * divided by mChannelHeight. setCurrentY keeps it non-negative, and the upper bound comes from
     * mMaxY.
     */
    private int currentY;
    /**
     * Set by the postInvalidate override and cleared at the start of onDraw, so several
     * postInvalidate calls before the next frame queue only one redraw.
     */
    private boolean invalidateScheduled = false;
    private float mTextSize;
    private EpgListener mListener;
    /**
     * Width seen by the last calculateParams run; 0 means the parameters were never computed for a
     * real width, which makes onLayout compute them.
     */
    private int width = 0;
    /**
     * Horizontal content extent in pixels, mSlotCount slots of mTimeSlotWidth; currentX may not go
     * past it minus the grid width.
     */
    private int mMaxX;
    /**
     * Vertical content extent, all rows times mChannelHeight, or -1 when every row fits under the
     * header, in which case vertical scrolling is pinned at 0.
     */
    private int mMaxY;
    /**
     * Number of time slots covered horizontally, set by setMaxSlots; it sizes timeLabels and
     * mMaxX.
     */
    private int mSlotCount;
    private int textColor;
    private int secondLineTextColor;
    private int gridColor;
    private float mProgramDelimiterWidth;
    private float firstRunMarkerWidth;
    private EpgPage mData;
    private EpgPage.EpgData mEpgData;
    private boolean isNewServer = false;

    private float mChannelNumberWidth;
    private float mChannelPadding;
    private float mTimeSlotPadding;
    private float mThumbnailPadding;
    private float mThumbnailWidth;
    private float mThumbnailHeight;
    private float mChannelMarkerSize;
    private float mChannelDividerWidth;
    private float mThumbnailMargin;
    private float playingChannelMarkerWidth;
    private float timelineMarkerWidth;
    private float mTitleLeftPadding;
    private int progressBackgroundColor;
    private int progressColor;
    private int backgroundColor;
    private int selectedBackgroundColor;
    private int timeSlotNowBackgroundColor;
    private int selectedTextColor;
    private int runningScheduleTextColor;
    private int unrecordedScheduleTextColor;
    private int restartScheduleTextColor;
    private int catchupScheduleTextColor;
    private int restartTvBackgroundColor;
    private int catchupTvBackgroundColor;
    private int unrecordedTvBackgroundColor;
    private int defaultChannelNumberBackground;
    /**
     * Fraction of the row height left empty above and below each programme's start delimiter; read
     * as a float attribute with 0.175 as default.
     */
    private float mProgramDelimiterPadding;
    private boolean mPlayingCUTV;
    private boolean mPlayingLiveChannel;
    private int mChannelOrientation;
    private long nowMillis;
    private long startMillis;
    private Bitmap recordMarker;
    private Bitmap recordMarkerCurrent;
    private Bitmap recordMarkerSeries;
    private Bitmap recordMarkerCurrentSeries;
    /**
     * Index in timeLabels of the slot containing the current time, found by setBeginTime. Slots
     * before it get the dimmed header colour, and this slot gets the highlighted background.
     */
    private int mNowTimeSlotIndex;
    private Paint mNowTimelinePaint;
    private Paint mNowTimelineMarkerPaint;
    private Paint mRirstRunMarkerPaint;
    private Bitmap mNowMarkerIcon;
    private Paint mChannelSelectorPaint;
    private boolean mRestartTvEnabled;
    private boolean mCatchupTvEnabled;
    private boolean mRemoteSchedulingEnabled;
    private EpgHandler mHandler;
    /**
     * Per channel index, whether a logo reply arrived for the channel, even one without a bitmap;
     * reset with every new lineup.
     */
    private boolean[] channelThumbnailReceived;
    private ChannelLogo[] channelThumbnails;
    private EpgDataManager.ChannelFilter mCurrentFilter;
    private Bitmap mChannelFilterIcon;
    private Bitmap mChannelFilterCutvIcon;
    private Bitmap mChannelFilterHlsIcon;
    private Bitmap mChannelFilterAllIcon;
    private Bitmap mChannelNdvrMarker;
    private Bitmap mChannelCutvMarker;
    private Bitmap mChannelEmptyMarker;
    /**
     * Horizontal scroll offset in pixels from startMillis. -1 marks a view that has not been
     * positioned, which the pre-draw listener replaces with the offset of the current slot.
     */
    private int currentX = -1;
    /**
     * Content x of the current time, recomputed from System.currentTimeMillis() on each draw and
     * in calculateParams.
     */
    private int nowX;
    /**
     * Number of slots shown before the current one; used by getFirstTimeslotStartTime and, as that
     * many slot widths, by the pre-draw listener's initial scroll offset.
     */
    private int mReverseSlotCount;
    /**
     * Work queued to run once when the current scroll animation ends, then cleared;
     * updateBeginTime uses it to delay moving the begin time until the scroll finishes.
     */
    private Runnable onAnimationEndRunnable;
    private CommonInfo mCurrentPlayable;
    private CommonInfo mCurrentChannel;
    /**
     * Count of channel filters from the session EPG; the filter button in the top-left corner is
     * drawn and tappable only when it is above 1.
     */
    private int channelFiltersCount = 1;
    /**
     * Divisor applied to fling velocities, so a fling travels at half the gesture speed.
     */
    private static final int FLING_SCALE = 2;

    public EpgView(Context context) {
        this(context, null);
    }

    public EpgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EpgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // An API level of 4 or higher switches stacked-layout channel numbers to a left-aligned
        // label on a filled box; below it they are centred above the logo.
        isNewServer = ItvEdgeManager.getApiLevel() >= 4;
        // Attribute values come from the theme. The fallbacks below are used as raw pixel values,
        // not density-scaled, and the typed array is recycled in the finally block even when a
        // lookup throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.EpgView, 0, 0);
        try {
            mChannelWidth = a.getDimension(R.styleable.EpgView_channelWidth, 150);
            mChannelHeight = a.getDimension(R.styleable.EpgView_channelHeight, 48);
            mTimeSlotHeight = a.getDimension(R.styleable.EpgView_timelineHeight, 48);
            mTimeSlotMin = a.getInt(R.styleable.EpgView_timeslotMinutes, 30);
            mTimeSlotCount = a.getInt(R.styleable.EpgView_timeslotCount, 4);
            mTextSize = a.getDimension(R.styleable.EpgView_android_textSize, 18);
            mProgramDelimiterWidth = a.getDimension(R.styleable.EpgView_programDelimiterWidth, 4);
            // The integer cast binds to mChannelWidth before the division, so a 150 px column
            // gives a 75 px default thumbnail width; the height and marker defaults use the row
            // height the same way, 48 giving 24 and 16.
            mThumbnailWidth = a.getDimension(R.styleable.EpgView_thumbnailWidth, (int) mChannelWidth / 2);
            mThumbnailHeight = a.getDimension(R.styleable.EpgView_thumbnailHeight, (int) mChannelHeight / 2);
            mChannelMarkerSize = a.getDimension(R.styleable.EpgView_channelMarkerSize, (int) mChannelHeight / 3);
            mChannelOrientation = a.getInt(R.styleable.EpgView_channelOrientation, 1);
            mThumbnailMargin = a.getDimension(R.styleable.EpgView_thumbnailMargin, 10);
            mChannelDividerWidth = a.getDimension(R.styleable.EpgView_channelDividerWidth, 1);
            mProgramDelimiterPadding = a.getFloat(R.styleable.EpgView_programDelimiterPadding, 0.175f);
        } finally {
            a.recycle();
        }

        // The horizontal layout widens the channel column by the font scale applied to the space
        // left for the number (column minus thumbnail, marker and 25 px). With a 150 px column, 75
        // px thumbnail and 16 px marker that space is 34 px; at font scale 1.3 it becomes 44.2, so
        // the column grows to 160.2 px.
        final float scale = getResources().getConfiguration().fontScale;
        if (mChannelOrientation == HORIZONTAL) {
            mChannelWidth += ((mChannelWidth - mThumbnailWidth - mChannelMarkerSize - 25) * scale - (mChannelWidth - mThumbnailWidth - mChannelMarkerSize - 25));
        }

        if(mChannelOrientation == HORIZONTAL){
            // In the horizontal layout the channel number gets what remains left of the logo and
            // marker after a thumbnail margin on each side; in the other layout it spans the whole
            // column. The filter icon is centred on this width, and the horizontal layout draws a
            // divider line at it.
            mChannelNumberWidth = mChannelWidth - mThumbnailWidth - mChannelMarkerSize - mThumbnailMargin * 2;
        } else {
            mChannelNumberWidth = mChannelWidth;
        }

        initializeEpgView(context);
    }

    /**
     * Reads session capabilities, loads colours and bitmaps, builds the paints and wires the
     * scroller, animator and gesture detector; it runs once from the constructor, after the
     * dimensions are known.
     */
    private void initializeEpgView(Context context) {
        ItvSession itvSession = ItvSession.getInstance();
        SessionDataManager sessionDataManager = itvSession.getSessionData();
        mCatchupTvEnabled = sessionDataManager.hasCatchupTV();
        channelFiltersCount = itvSession.getEpg().getChannelFiltersCount();

        backgroundColor = ContextCompat.getColor(context, R.color.epg_background_color);
        setBackgroundColor(backgroundColor);

        selectedBackgroundColor = ContextCompat.getColor(context, R.color.epg_selected_background_color);
        timeSlotNowBackgroundColor = ContextCompat.getColor(context, R.color.epg_time_slot_now_background_color);
        selectedTextColor = ContextCompat.getColor(context, R.color.epg_selected_text_color);
        progressBackgroundColor = ContextCompat.getColor(context, R.color.epg_progress_background_color);
        progressColor = ContextCompat.getColor(context, R.color.epg_progress_bar_color);
        textColor = ContextCompat.getColor(context, R.color.epg_text_color);
        secondLineTextColor = ContextCompat.getColor(context, R.color.epg_second_line_text_color);
        runningScheduleTextColor = ContextCompat.getColor(context, R.color.epg_running_schedule_text_color);
        gridColor = ContextCompat.getColor(context, R.color.epg_grid_color);
        unrecordedScheduleTextColor = ContextCompat.getColor(context, R.color.epg_unplayable_text_color);
        int channelBackgroundColor = ContextCompat.getColor(context, R.color.epg_channel_background_color);
        int timelineColor = ContextCompat.getColor(context, R.color.epg_timeline_color);
        int timelineMarkerColor = ContextCompat.getColor(context, R.color.epg_timeline_marker_color);
        int playingChannelColor = ContextCompat.getColor(context, R.color.epg_playing_channel_color);
        defaultChannelNumberBackground = ContextCompat.getColor(context, R.color.epg_channel_number_background_color);

        boolean hlsEnabled = context.getResources().getBoolean(R.bool.hls_filter_enabled);
        // The hls_filter_enabled flag swaps which drawable serves as the ALL and the catch-up
        // filter icon. The catch-up icon is loaded only when the session has catch-up TV, and
        // getFilterIcon redirects that filter to the HLS channels icon otherwise.
        mChannelFilterAllIcon = resourceBitmap(hlsEnabled ? R.drawable.filter_all : R.drawable.filter_cutv);
        if (mCatchupTvEnabled) {
            mChannelFilterCutvIcon = resourceBitmap(hlsEnabled ? R.drawable.filter_cutv : R.drawable.filter_all);
        }
        mChannelFilterHlsIcon = resourceBitmap(R.drawable.channels_on_device);
        mChannelCutvMarker = resourceBitmap(R.drawable.channel_marker_catch_up);
        mChannelNdvrMarker = resourceBitmap(R.drawable.channel_marker_record);
        mChannelEmptyMarker = resourceBitmap(R.drawable.channel_marker_empty);

        // Derived row tints: positive percentages move the background toward white and negative
        // ones toward black, so restartable and catch-up programmes get lighter rows and past or
        // unplayable time gets a darker one.
        restartTvBackgroundColor = lightenColor(backgroundColor, 10);
        catchupTvBackgroundColor = lightenColor(backgroundColor, 20);
        unrecordedTvBackgroundColor = lightenColor(backgroundColor, -50);

        // Restart and catch-up programmes share the normal text colour; only their row backgrounds
        // differ.
        restartScheduleTextColor = textColor;
        catchupScheduleTextColor = textColor;

        playingChannelMarkerWidth = getResources().getDimension(R.dimen.epg_markers_width);
        timelineMarkerWidth = getResources().getDimension(R.dimen.epg_markers_width);
        firstRunMarkerWidth = getResources().getDimension(R.dimen.epg_markers_first_run_width);
        mTitleLeftPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, context.getResources().getDisplayMetrics());

        recordMarker = UIUtils.convertToBitmap(context, R.drawable.ic_epg_rec);
        recordMarkerCurrent = UIUtils.convertToBitmap(context, R.drawable.ic_epg_rec_active);
        recordMarkerSeries = UIUtils.convertToBitmap(context, R.drawable.ic_epg_rec_series);
        recordMarkerCurrentSeries = UIUtils.convertToBitmap(context, R.drawable.ic_epg_rec_series_active);
        mNowMarkerIcon = UIUtils.convertToBitmap(context, R.drawable.epg_now_marker);

        // Created on the constructing thread, so replies posted to it run setEpgData and
        // setChannelThumbnail on that thread's looper, the same thread that reads these fields
        // while drawing.
        mHandler = new EpgHandler(this);

        mPaint = new Paint();
        mPaint.setColor(gridColor);
        mNowTimelinePaint = new Paint();
        mNowTimelinePaint.setColor(timelineColor);
        mNowTimelinePaint.setStrokeWidth(timelineMarkerWidth);
        mNowTimelineMarkerPaint = new Paint();
        mNowTimelineMarkerPaint.setColor(timelineMarkerColor);
        mNowTimelineMarkerPaint.setStrokeWidth(1);
        mRirstRunMarkerPaint = new Paint();
        mRirstRunMarkerPaint.setColor(progressColor);
        mRirstRunMarkerPaint.setStrokeWidth(1);

        mChannelSelectorPaint = new Paint();
        mChannelSelectorPaint.setColor(playingChannelColor);
        mChannelSelectorPaint.setStrokeWidth(playingChannelMarkerWidth);

        mRestartTvEnabled = sessionDataManager.hasRestartTv();
        mRemoteSchedulingEnabled = sessionDataManager.hasRS();

        mTextPaint = new TextPaint();
        mTextPaint.setColor(textColor);
        mTextPaint.setSubpixelText(true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(selectedBackgroundColor);

        mChannelBackgroundPaint = new Paint();
        mChannelBackgroundPaint.setColor(channelBackgroundColor);

        mBitmapPaint = new Paint();
        mBitmapPaint.setColor(backgroundColor);

        mTextPaint.setTextSize(mTextSize);

        // The scroller only computes positions; tickScrollAnimation pulls them from it on each
        // animator frame and applies them to currentX and currentY.
        mScroller = new Scroller(context, new DecelerateInterpolator(), false);

        // A 0-to-1 animator used as a frame clock: each caller sets its duration to the scroller's
        // duration and starts it, and every update runs tickScrollAnimation. The animated value
        // itself is never read.
        mScrollAnimator = ValueAnimator.ofFloat(0f, 1f);
        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tickScrollAnimation();
            }
        });

        mScrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the scroller's final x differs from where ticking stopped, the view jumps
                // there and reports the time at the left edge. The visible rect's top holds a
                // seconds offset, so the reported time is that offset in milliseconds added to the
                // first slot's start.
                if (currentX != mScroller.getFinalX()) {
                    setCurrentX(mScroller.getFinalX());
                    if (mListener != null) {
                        Rect rect = getVisibleRect();
                        mListener.onScroll(TimeUnit.SECONDS.toMillis(rect.top) + getFirstTimeslotStartTime());
                    }
                }
                if (mListener != null) {
                    // The listener gets the settled visible window, a copy of the lineup array and
                    // the handler to post programme pages and logos back to.
                    mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
                }
                // The pending runnable is cleared after running, so it fires for one animation
                // only.
                if (onAnimationEndRunnable != null) {
                    onAnimationEndRunnable.run();
                    onAnimationEndRunnable = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // Long press stays enabled because onLongPress both stops a running scroll and reports
        // long clicks.
        mDetector = new GestureDetector(context, mGestureListener);
        mDetector.setIsLongpressEnabled(true);

        nowMillis = System.currentTimeMillis();
        // Time labels follow the device's 12 or 24 hour preference through the Android DateFormat
        // helper.
        localizedFormat = android.text.format.DateFormat.getTimeFormat(context);

        // Hardware layer only up to Android 6.0, no layer on newer versions.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(LAYER_TYPE_NONE, null);
        }

        // Without playback in the session, past and unplayable slots use the normal background and
        // text colours, so no dimming appears.
        if (!sessionDataManager.hasPlayback()) {
            unrecordedTvBackgroundColor = backgroundColor;
            unrecordedScheduleTextColor = textColor;
        }
    }

    /**
     * Runs on each animator frame: advances the scroller, clamps its position into the scrollable
     * range, reports the current time and, once the scroller is done, cancels the animator.
     */
    private void tickScrollAnimation() {
        int lastX = currentX;
        int lastY = currentY;
        if (mScroller.computeScrollOffset()) {
            int nXPos = mScroller.getCurrX();
            // The x range is 0 up to mMaxX minus the grid width, which also holds a fling started
            // with unbounded limits. Example: mMaxX 12960 and a 1080 px grid allow x up to 11880.
            if (nXPos >= 0 && nXPos + getWidth() - mChannelWidth <= mMaxX) {
                setCurrentX(nXPos);
            } else if (nXPos < 0) {
                setCurrentX(0);
            } else {
                setCurrentX((int) (mMaxX - getWidth() + mChannelWidth));
            }

            // The same clamp for y against mMaxY minus the rows area. When mMaxY is -1 the last
            // branch yields a negative value, which setCurrentY turns into 0.
            if (mScroller.getCurrY() >= 0 && mScroller.getCurrY() + getHeight() - mTimeSlotHeight <= mMaxY) {
                setCurrentY(mScroller.getCurrY());
            } else if (mScroller.getCurrY() < 0) {
                setCurrentY(0);
            } else {
                setCurrentY((int) (mMaxY - getHeight() + mTimeSlotHeight));
            }

            // Reaching the top-left corner from any other position stops the scroller at once, so
            // a fling does not keep running against the clamp.
            if ((lastX != 0 || lastY != 0) && currentX == 0 && currentY == 0) {
                mScroller.forceFinished(true);
            }

            // Likewise for reaching x 0 at y equal to mMaxY.
            if ((lastX != 0 || lastY != mMaxY) && currentX == 0 && currentY == mMaxY) {
                mScroller.forceFinished(true);
            }

            if (mListener != null) {
                mListener.onScroll(getCurrentTime());
            }
        }

        // isScrollerFinished also advances the scroller. Cancelling the animator dispatches
        // onAnimationEnd as well, so the listener learns of the stop here rather than after the
        // animator's full duration.
        if (isScrollerFinished()) {
            setCurrentX(mScroller.getFinalX());
            mScrollAnimator.cancel();
        }

        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Computes sizes the first time a width is known, and on every layout reports the visible
        // window to the listener so it can fetch data for it.
        if (width == 0) {
            calculateParams();
        }
        if(mListener != null ){
            mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
        }
    }

    /**
     * Derives every width-dependent value: slot width, pixels per second, the now position, the
     * scroll limits and the text and logo paddings. It reads mChannels.length, so a lineup must
     * already be set.
     */
    private void calculateParams() {
        int newWidth = getWidth();
        width = newWidth;
        // Storing width before this check makes a zero width leave the old values in place while
        // onLayout still sees 0 and tries again later.
        if (newWidth <= 0) {
            return;
        }

        double previousSecondWidth = mSecondWidth;

        // Example: a 1230 px view with a 150 px channel column and 4 slots gives 270 px per slot;
        // with 30 minute slots that is 270 / 1800 = 0.15 px per second.
        mTimeSlotWidth = (newWidth - mChannelWidth) / mTimeSlotCount;
        mSecondWidth = mTimeSlotWidth / (mTimeSlotMin * 60.f);

        nowMillis = System.currentTimeMillis();
        nowX = (int) ((nowMillis - startMillis) / 1000f * mSecondWidth);

        // On a width change the scroll offset is rescaled by the ratio of new to old pixels per
        // second, so the same time stays at the left edge. On the first run the previous value is
        // 0 and nothing is rescaled.
        if (previousSecondWidth != 0 && currentX >= 0) {
            setCurrentX((int) (currentX * (mSecondWidth / previousSecondWidth)));
        }

        // Example: 48 slots of 270 px give 12960 px.
        mMaxX = (int) (mSlotCount * mTimeSlotWidth);

        // Vertical scrolling exists only when the rows are taller than the area below the header;
        // otherwise mMaxY is -1.
        if (((mChannels.length * mChannelHeight) > (getHeight() - mTimeSlotHeight))) {
            mMaxY = (int) (mChannels.length * mChannelHeight);
        } else {
            mMaxY = -1;
        }
        // Baseline paddings centre text vertically in the header and in a row. The thumbnail
        // padding centres the logo vertically in the horizontal layout, and horizontally in the
        // space left of the marker in the other.
        mTimeSlotPadding = (mTimeSlotHeight - mTextSize) / 2;
        mChannelPadding = (mChannelHeight - mTextSize) / 2;
        if (mChannelOrientation == HORIZONTAL) {
            mThumbnailPadding = (mChannelHeight - mThumbnailHeight) / 2;
        } else {
            mThumbnailPadding = (mChannelWidth - mChannelMarkerSize - mThumbnailWidth) / 2;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes are recomputed on every size change, with currentX rescaled so the visible time is
        // kept.
        calculateParams();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Painting goes in layers: filter button, time header, channel column, programme rows,
        // grid lines, the now marker, then the border lines. Each section clips to its own region
        // so scrolled content does not cover the fixed header and column. Clearing the flag first
        // lets postInvalidate schedule the next frame.
        invalidateScheduled = false;
        int width = getWidth();
        int height = getHeight();


        // The now position is refreshed each frame so the progress shading and the now line move
        // with the clock.
        nowMillis = System.currentTimeMillis();
        nowX = (int) ((nowMillis - startMillis) / 1000f * mSecondWidth);


        // Clamps currentY against the current limit before rows are picked, in case the lineup or
        // the height shrank.
        if (mMaxY == -1) {
            setCurrentY(0);
        } else if ((currentY + height) - mTimeSlotHeight > mMaxY) {
            setCurrentY((int) (mMaxY - height + mTimeSlotHeight));
        }

        // Visible row range. Example: currentY 130 with 48 px rows gives startChannel 2; in a 600
        // px tall view with a 48 px header, endChannel is (130 + 552) / 48 = 14, capped at the
        // last channel.
        int startChannel = Math.max(currentY / Math.round(mChannelHeight), 0);
        int endChannel = Math.min((int) ((currentY + height - mTimeSlotHeight) / mChannelHeight), mChannels.length - 1);
        endChannel = endChannel >= mChannels.length ? mChannels.length - 1 : endChannel;

        int neededSlots = endChannel - startChannel + 1;


        mTextPaint.setColor(textColor);

        // Row positions below all subtract the part of startChannel hidden above the top, currentY
        // - startChannel * mChannelHeight (34 px in the example), so the first row is drawn partly
        // under the header clip.
        float top = currentY - startChannel * mChannelHeight;
        float bottom;
        float left;
        float right;

        // Channel Number Filter Button
        left = 0;
        top = 0;
        right = mChannelWidth;
        bottom = mTimeSlotHeight;
        // The filter button is drawn only when there is more than one filter and setChannelLineup
        // chose an icon; it is centred within mChannelNumberWidth.
        if (mChannelFilterIcon != null && channelFiltersCount > 1) {
            canvas.save();
            canvas.clipRect(left, top, right, bottom);

            float fBitmapW = mChannelFilterIcon.getWidth();
            float fBitmapH = mChannelFilterIcon.getHeight();
            float startX = (mChannelNumberWidth - fBitmapW) / 2;
            float startY = (mTimeSlotHeight - fBitmapH) / 2;

            canvas.drawBitmap(mChannelFilterIcon, startX, startY, mBitmapPaint);
            canvas.restore();
        }

        // Timeslots Numbers
        left = mChannelWidth;
        top = 0;
        right = width;
        bottom = mTimeSlotHeight;
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        // One header cell per slot across the view, stopping at the last label. The slot under the
        // left edge is currentX / mTimeSlotWidth, and every cell shifts left by currentX %
        // mTimeSlotWidth: with 270 px slots and currentX 400, slot 1 starts at 150 - 130 = 20 px,
        // under the clip, and slot 2 at 290 px.
        for (int i = 0; i < width / mTimeSlotWidth && (int) (currentX / mTimeSlotWidth + i) < timeLabels.length; i++) {

            // Vertical separator
            float startX = (float) (mChannelWidth + (i * mTimeSlotWidth) - (currentX % mTimeSlotWidth));
            float startY = 0;
            float endX = (float) (mChannelWidth + (i * mTimeSlotWidth) - (currentX % mTimeSlotWidth));
            float endY = mTimeSlotHeight;

            canvas.drawLine(startX, startY, endX, endY, mPaint);

            // Labels of slots before the now slot use the dimmed colour. The now slot gets a
            // filled background and a bold centred label, after which the paint's alignment and
            // typeface are put back for later text.
            int index = (int) (currentX / mTimeSlotWidth + i);
            if (index < mNowTimeSlotIndex) {
                mTextPaint.setColor(unrecordedScheduleTextColor);
            } else {
                mTextPaint.setColor(textColor);
            }

            if (index == mNowTimeSlotIndex) {
                mTextPaint.setColor(selectedTextColor);
                mBackgroundPaint.setColor(timeSlotNowBackgroundColor);
                left = (float) (mChannelWidth + (i * mTimeSlotWidth) - (currentX % mTimeSlotWidth) + 1);
                top = 0;
                right = (float) (mChannelWidth + ((i + 1) * mTimeSlotWidth) - (currentX % mTimeSlotWidth));
                bottom = mTimeSlotHeight;
                canvas.drawRect(left, top, right, bottom, mBackgroundPaint);

                mTextPaint.setTextAlign(Paint.Align.CENTER);
                mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
                canvas.drawText(timeLabels[index],
                        (int) (mChannelWidth + (i * mTimeSlotWidth) - (currentX % mTimeSlotWidth) + mTimeSlotWidth / 2),
                        (int) (mTimeSlotHeight - mTimeSlotPadding),
                        mTextPaint);
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                mTextPaint.setTypeface(Typeface.DEFAULT);
            } else {
                // Other labels sit 10 px right of their slot's left edge.
                canvas.drawText(timeLabels[index],
                        (int) (mChannelWidth + (i * mTimeSlotWidth) - (currentX % mTimeSlotWidth) + 10),
                        (int) (mTimeSlotHeight - mTimeSlotPadding),
                        mTextPaint);
            }

        }
        canvas.restore();
        // Channel Numbers
        left = 0;
        top = mTimeSlotHeight;
        right = mChannelWidth;
        bottom = height;
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        mTextPaint.setColor(textColor);
        // Alignment is set per element below, since the same paint serves numbers, call signs and
        // titles.
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        //draw channel numbers
        for (int i = 0; i < neededSlots; i++) {
            int index = startChannel + i;
            ItvChannelObject channel = (ItvChannelObject) mChannels[index];

            // The +1 keeps each cell clear of the divider line under the previous row; Math.max
            // keeps the first cell from starting above the header.
            top = mTimeSlotHeight + Math.max(0, (mChannelHeight * i - (currentY - (startChannel * mChannelHeight))) + 1);
            bottom = mTimeSlotHeight + (mChannelHeight * (i + 1) - (currentY - (startChannel * mChannelHeight)));

            if (mCurrentChannel != null && mCurrentChannel.equals(channel)) {
                mBackgroundPaint.setColor(selectedBackgroundColor);
                canvas.drawRect(0, top, mChannelWidth, bottom, mBackgroundPaint);
            } else {
                canvas.drawRect(0, top, mChannelWidth, bottom, mChannelBackgroundPaint);
            }

            if (index == mChannels.length) {
                break;
            }

            Bitmap mMarker;
            // Catch-up takes precedence: a channel that qualifies for it does not show the other
            // marker, and the empty marker fills the spot when neither applies. bottom -
            // mChannelHeight is the row's top, so the marker hangs from the top of the cell.
            boolean isCutv = mCatchupTvEnabled && ((ItvChannelObject) mChannels[index]).isCatchupEnabled();
            boolean isNdvr = !isCutv && mRemoteSchedulingEnabled && ((ItvChannelObject) mChannels[index]).isNDVREnabled();
            if (isCutv) {
                mMarker = mChannelCutvMarker;
            } else if (isNdvr) {
                mMarker = mChannelNdvrMarker;
            } else {
                mMarker = mChannelEmptyMarker;
            }
            if (mMarker != null) {
                canvas.drawBitmap(mMarker,
                        mChannelWidth - mChannelMarkerSize,
                        bottom - mChannelHeight,
                        mPaint);
            }
            // Horizontal layout: a received logo is drawn in the thumbnail box right of the number
            // area, centred by ChannelLogo's padding; until one arrives the call sign is shown
            // there.
            if (mChannelOrientation == HORIZONTAL) {
                if (channelThumbnailReceived[index] && channelThumbnails[index] != null) {
                    ChannelLogo channelLogo = channelThumbnails[index];
                    canvas.drawBitmap(channelLogo.logo,
                            mChannelWidth - mThumbnailWidth - mChannelMarkerSize - mThumbnailMargin + channelLogo.paddingX,
                            mTimeSlotHeight + mChannelHeight * i - (currentY - (startChannel * mChannelHeight)) + mThumbnailPadding + channelLogo.paddingY,
                            mBitmapPaint);
                } else {
                    String callSign = channel.getCallSign();
                    // A call sign that fits the thumbnail width is centred in it; a longer one
                    // starts at the thumbnail's left edge and is clipped at the marker column
                    // instead of being shortened.
                    boolean fitsInThumbnail = mTextPaint.breakText(callSign, true, mThumbnailWidth, null) == callSign.length();
                    Paint.Align oldAlign = fitsInThumbnail ? Paint.Align.CENTER : Paint.Align.LEFT;
                    float xPadding = mThumbnailWidth;
                    if (fitsInThumbnail) {
                        xPadding /= 2;
                    }
                    canvas.save();
                    canvas.clipRect(0,
                            mTimeSlotHeight,
                            mChannelWidth - mChannelMarkerSize,
                            height);
                    mTextPaint.setTextAlign(oldAlign);
                    canvas.drawText(callSign,
                            (int) (mChannelWidth - mChannelMarkerSize - mThumbnailMargin - xPadding),
                            (int) (mTimeSlotHeight + mChannelHeight * (i + 1) - (currentY - (startChannel * mChannelHeight)) - mChannelPadding),
                            mTextPaint);
                    canvas.restore();

                }
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                // The number is centred in the area left of the logo, half of mChannelNumberWidth.
                canvas.drawText(channel.getChannelNumber(),
                        (int) ((mChannelWidth - mThumbnailWidth - mChannelMarkerSize - mThumbnailMargin * 2) / 2),
                        (int) (mTimeSlotHeight + (i + 1) * mChannelHeight - (currentY - (startChannel * mChannelHeight)) - mChannelPadding),
                        mTextPaint);
            } else {
                // Stacked layout: the logo sits at the bottom of the cell, horizontally centred in
                // the column minus the marker, and the number is drawn above it.
                final float maxChannelLabelWidth = mChannelWidth - mChannelMarkerSize;
                float xPadding = maxChannelLabelWidth / 2;
                if (channelThumbnailReceived[index] && channelThumbnails[index] != null) {
                    ChannelLogo channelLogo = channelThumbnails[index];
                    canvas.drawBitmap(channelLogo.logo,
                            mThumbnailPadding + channelLogo.paddingX,
                            mTimeSlotHeight + mChannelHeight * (i + 1) - (currentY - (startChannel * mChannelHeight)) - mThumbnailHeight + channelLogo.paddingY,
                            mBitmapPaint);
                } else {
                    String callSign = channel.getCallSign();
                    final float callSignWidth = mTextPaint.measureText(callSign);
                    // A call sign wider than the space is cut in proportion to the overflow and
                    // ends with three dots. Example: 10 characters measuring 200 px in 100 px give
                    // an end index of 5, so 3 characters plus dots remain; the end index is raised
                    // to at least 3, which keeps at least one character.
                    if (callSignWidth > maxChannelLabelWidth) {
                        int callSignLength = callSign.length();
                        int endIndex = Math.min(callSignLength, (int) ((float) callSignLength * (maxChannelLabelWidth / callSignWidth)));
                        callSign = callSign.substring(0, (endIndex < 3 ? 3 : endIndex) - 2).concat("...");
                    }
                    mTextPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(callSign,
                            (int) (xPadding),
                            (int) (mTimeSlotHeight + (i + 1) * mChannelHeight - (currentY - (startChannel * mChannelHeight)) - (mThumbnailHeight + mTextSize) / 2 + mTextSize),
                            mTextPaint);
                }
                // With isNewServer the number becomes a left-aligned label at the thumbnail margin
                // on a box in the channel number background colour. The box is drawn with the text
                // paint itself, so the text colour is saved in the local textColor, which hides
                // the field, and set back before and after the digits are drawn.
                mTextPaint.setTextAlign(isNewServer ? Paint.Align.LEFT : Paint.Align.CENTER);
                int channelXPadding = (int) (maxChannelLabelWidth / 2);
                int channelYPosition = (int) (mTimeSlotHeight + (i + 1) * mChannelHeight - (currentY - (startChannel * mChannelHeight)) - mThumbnailHeight - 5);
                Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
                int textColor = 0;
                if (isNewServer) {
                    channelXPadding = (int) mThumbnailMargin;
                    channelYPosition = (int) (mTimeSlotHeight + (i + 1) * mChannelHeight - (currentY - (startChannel * mChannelHeight)) - mThumbnailHeight + mTextSize);
                    textColor = mTextPaint.getColor();
                    mTextPaint.setColor(defaultChannelNumberBackground);
                    canvas.drawRect(channelXPadding - mThumbnailMargin, channelYPosition + fontMetrics.top, channelXPadding + mTextPaint.measureText(channel.getChannelNumber()) + mThumbnailMargin, channelYPosition + fontMetrics.bottom, mTextPaint);
                }
                if(textColor != 0){
                    mTextPaint.setColor(textColor);
                }
                canvas.drawText(channel.getChannelNumber(),
                        channelXPadding,
                        channelYPosition,
                        mTextPaint);
                if (isNewServer) {
                    mTextPaint.setColor(textColor);
                }
                mTextPaint.setTextAlign(Paint.Align.RIGHT);
            }
        }
        canvas.restore();

        // Programme rows use left-aligned text.
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        // Channels with Programs
        for (int i = 0; i < neededSlots; i++) {
            int index = startChannel + i;

            // Rows of channels that cannot be played are filled with the unplayable tint across
            // the whole grid; for playable ones only the part left of the now line, time already
            // passed, is tinted.
            boolean isPlayable = ((ItvChannelObject) mChannels[index]).isTechnicallyPlayable();

            top = mTimeSlotHeight + Math.max(0, (mChannelHeight * i - (currentY - (startChannel * mChannelHeight))));
            bottom = Math.min(height, mTimeSlotHeight + (mChannelHeight * (i + 1) - (currentY - (startChannel * mChannelHeight))));

            canvas.save();
            left = mChannelWidth;
            canvas.clipRect(left, mTimeSlotHeight, width, height);
            boolean isCurrentChannel = mCurrentChannel != null && mCurrentChannel.equals(mChannels[index]);

            if (!isPlayable) {
                mBackgroundPaint.setColor(unrecordedTvBackgroundColor);
                canvas.save();
                canvas.clipRect(left, top, width, bottom);
                canvas.drawRect(left, top, width, bottom, mBackgroundPaint);
                canvas.restore();
            } else if (nowX > currentX) {
                int nowRelX = Math.min(nowX - currentX, width);
                mBackgroundPaint.setColor(unrecordedTvBackgroundColor);
                canvas.drawRect(left, top, left + nowRelX, bottom, mBackgroundPaint);
            }

            // Rows for which the current page has no schedule show only their background.
            EpgPage dataPage = mData;
            if (dataPage != null) {
                ItvList<TvProgram> programSchedule = dataPage.getChannelWithIndex(index);
                if (programSchedule != null) {
                    // Baselines: detailsLine1Baseline centres a single line vertically. For two
                    // lines, the title is drawn at detailsLine2Baseline and the description at
                    // titleTextBaseline, 1.2 text sizes lower, so the pair is centred in the row.
                    int detailsLine1Baseline = (int) (mTimeSlotHeight + (i + 1) * mChannelHeight - (currentY - (startChannel * mChannelHeight)) - mChannelPadding);
                    int detailsLine2Baseline = (int) (mTimeSlotHeight + (i + 1) * mChannelHeight - (currentY - (startChannel * mChannelHeight)) - (mChannelHeight - 2 * mTextSize) / 2 - 1.2f * mTextSize);
                    int titleTextBaseline = (int) (mTimeSlotHeight + (i + 1) * mChannelHeight - (currentY - (startChannel * mChannelHeight)) - (mChannelHeight - 2 * mTextSize) / 2);

                    for (int p = 0; p < programSchedule.size(); p++) {
                        TvProgram program = programSchedule.get(p);
                        // Programme edges relative to the grid's left edge, clipped to the visible
                        // grid: a programme that started before the left edge begins at 0, and one
                        // that ends past the right edge stops there.
                        float startX = getProgramStartX(program.getStartDateTime());
                        float endX = getProgramEndX(program.getEndDateTime(), width);

                        // A programme is playing when now lies in [start, end). The progress bar
                        // (drawTimeline) marks either the running programme of the live channel
                        // being played, or the programme whose URI matches the current playable.
                        boolean isPlaying = nowMillis >= program.getStartDateTime() && nowMillis < program.getEndDateTime();
                        boolean timeShiftingAvailable = isPlayable && isPlaying;
                        boolean drawTimeline = (mPlayingLiveChannel && isCurrentChannel && timeShiftingAvailable) || (mCurrentPlayable != null && program.getUri().equals(mCurrentPlayable.getUri()));
                        // Restart needs the session feature, a playable channel, the programme
                        // running now and its own flag. Catch-up needs the session feature, a
                        // playable channel, a programme already over and the programme's own
                        // catch-up check at the current time.
                        boolean canRestart = mRestartTvEnabled && isPlayable
                                && timeShiftingAvailable && program.isRestartEnabled();
                        boolean canCutv = mCatchupTvEnabled && isPlayable && nowMillis > program.getEndDateTime()
                                && program.isCatchupEnabled(nowMillis);
                        // expiredCutv is true for any past programme when catch-up is off for the
                        // session, or for a past programme on a playable channel whose catch-up
                        // check fails; it selects the dimmed text.
                        boolean expiredCutv = (!mCatchupTvEnabled && nowMillis > program.getEndDateTime()) || (isPlayable && nowMillis
                                > program.getEndDateTime() && !program.isCatchupEnabled(nowMillis));

                        // The bar background spans the whole programme; the clip keeps it inside
                        // the programme and the row.
                        if (drawTimeline) {
                            endX = Math.max(endX, 0);

                            mBackgroundPaint.setColor(progressBackgroundColor);
                            left = mChannelWidth + startX;
                            canvas.save();
                            canvas.clipRect(left, top, mChannelWidth + endX, bottom);
                            canvas.drawRect(left, top, mChannelWidth + endX, bottom, mBackgroundPaint);
                            canvas.restore();
                        }

                        canvas.save();
                        canvas.clipRect(mChannelWidth, mTimeSlotHeight, width, height);

                        // The filled bar runs from the programme start to the now line for live
                        // playback, or to the later of the programme start and the playback
                        // position for catch-up playback. In any other case it ends at the
                        // programme start, so only the background shows.
                        if (drawTimeline) {
                            int timelineW = (int) startX;
                            mBackgroundPaint.setColor(progressColor);

                            if (mPlayingLiveChannel) {
                                timelineW = Math.min(nowX - currentX, width);
                            } else if (mPlayingCUTV) {
                                timelineW = Math.max(timelineW, Math.min(mCurrentPlaybackX - currentX, width));
                            }

                            left = mChannelWidth + startX;
                            top = mTimeSlotHeight + mChannelHeight * i - (currentY - (startChannel * mChannelHeight));
                            right = mChannelWidth + timelineW;
                            bottom = mTimeSlotHeight + mChannelHeight * (i + 1) - (currentY - (startChannel * mChannelHeight));
                            canvas.drawRect(left, top, right, bottom, mBackgroundPaint);

                        } else if (isPlayable && isPlaying) {
                            int wasPlayingX = Math.min(nowX - currentX, width);

                            if (canRestart) {
                                mBackgroundPaint.setColor(restartTvBackgroundColor);
                            } else {
                                mBackgroundPaint.setColor(backgroundColor);
                            }
                            left = mChannelWidth + startX;
                            top = mTimeSlotHeight + mChannelHeight * i - (currentY - (startChannel * mChannelHeight));
                            right = mChannelWidth + wasPlayingX;
                            bottom = mTimeSlotHeight + mChannelHeight * (i + 1) - (currentY - (startChannel * mChannelHeight));
                            canvas.drawRect(left, top, right, bottom, mBackgroundPaint);
                        } else if (canCutv) {
                            mBackgroundPaint.setColor(catchupTvBackgroundColor);
                            left = mChannelWidth + startX;
                            top = mTimeSlotHeight + mChannelHeight * i - (currentY - (startChannel * mChannelHeight));
                            right = mChannelWidth + endX;
                            bottom = mTimeSlotHeight + mChannelHeight * (i + 1) - (currentY - (startChannel * mChannelHeight));
                            canvas.drawRect(left, top, right, bottom, mBackgroundPaint);
                        }

                        // The start delimiter is a vertical line inset by mProgramDelimiterPadding
                        // of the row height at top and bottom.
                        mPaint.setStrokeWidth(mProgramDelimiterWidth);
                        canvas.drawLine(
                                mChannelWidth + startX,
                                mTimeSlotHeight + (mChannelHeight * i - (currentY - (startChannel * mChannelHeight))) + mChannelHeight * mProgramDelimiterPadding,
                                mChannelWidth + startX,
                                mTimeSlotHeight + (mChannelHeight * (i + 1) - (currentY - (startChannel * mChannelHeight))) - mChannelHeight * mProgramDelimiterPadding,
                                mPaint);

                        // An end line is added only where a gap follows: more than 3 px before the
                        // next programme's start, or, for the last programme, before the grid's
                        // right edge. Back-to-back programmes therefore share one delimiter.
                        if ((programSchedule.size() > 0
                                && p != programSchedule.size() - 1
                                && endX < getProgramStartX(programSchedule.get(p + 1).getStartDateTime()) - 3)
                                || (p == programSchedule.size() - 1 && endX < width - mChannelWidth)) {
                            canvas.drawLine(
                                    mChannelWidth + endX,
                                    mTimeSlotHeight + (mChannelHeight * i - (currentY - (startChannel * mChannelHeight))) + mChannelPadding / 2,
                                    mChannelWidth + endX,
                                    mTimeSlotHeight + (mChannelHeight * (i + 1) - (currentY - (startChannel * mChannelHeight))) - mChannelPadding / 2,
                                    mPaint
                            );

                        }

                        canvas.restore();

                        // First Run Marker
                        int startPoint = 0;
                        // Programmes not flagged as repeats get a small wedge at their top-left
                        // corner: lines rising 1 px at a time and growing 1 px longer each, up to
                        // five times firstRunMarkerWidth. For a repeat the start index equals the
                        // limit, so the loop draws nothing.
                        canvas.save();
                        if (program.isRepeat()) {
                            startPoint = (int) (firstRunMarkerWidth * 5);
                        }

                        for (int k = startPoint; k < (int) (firstRunMarkerWidth * 5); k++) {
                            canvas.drawLine(
                                    mChannelWidth + startX
                                            + mProgramDelimiterWidth / 2,
                                    mTimeSlotHeight
                                            + (mChannelHeight * i - (currentY - (startChannel * mChannelHeight)))
                                            + mChannelHeight * mProgramDelimiterPadding + mChannelDividerWidth - k,
                                    mChannelWidth + startX + mProgramDelimiterWidth / 2 + k,
                                    mTimeSlotHeight
                                            + (mChannelHeight * i - (currentY - (startChannel * mChannelHeight)))
                                            + mChannelHeight * mProgramDelimiterPadding + mChannelDividerWidth - k,
                                    mRirstRunMarkerPaint);
                        }
                        canvas.restore();

                        canvas.save();
                        // Text and record marker are clipped to the programme minus 5 px at the
                        // right, so a long title stops before the next programme.
                        left = mChannelWidth + startX;
                        top = mTimeSlotHeight + mChannelHeight * i - (currentY - (startChannel * mChannelHeight));
                        right = mChannelWidth + endX - 5;
                        bottom = mTimeSlotHeight + mChannelHeight * (i + 1) - (currentY - (startChannel * mChannelHeight));
                        canvas.clipRect(left, top, right, bottom);

                        int padding = 0;

                        String title;
                        String description;
                        // Restricted programmes show a fixed string and no description, which puts
                        // the text on the single centred line.
                        if (program.isRestricted()) {
                            title = getContext().getString(R.string.restricted);
                            description = "";
                        } else {
                            title = program.getTitle();
                            description = DetailedInfoProvider.getSeasonEpisodeFullTitle(getContext(), program);
                        }

                        // A scheduled recording shows an icon at the left, vertically centred;
                        // recordings running now use the active variant. The title then shifts
                        // right by the icon width plus 10 px.
                        if (program.isScheduled() != Task.UNSCHEDULED) {
                            Bitmap recordMarkerBitmap;
                            switch (program.isScheduled()) {
                                case SINGLE_ASSET:
                                    recordMarkerBitmap = recordMarker;
                                    break;
                                case SINGLE_RECORDING:
                                    if (program.isCurrentlyRunning()) {
                                        recordMarkerBitmap = recordMarkerCurrent;
                                    } else {
                                        recordMarkerBitmap = recordMarker;
                                    }
                                    break;
                                case SERIES_ASSET:
                                    recordMarkerBitmap = recordMarkerSeries;
                                    break;
                                case SERIES_RECORDING:
                                    if (program.isCurrentlyRunning()) {
                                        recordMarkerBitmap = recordMarkerCurrentSeries;
                                    } else {
                                        recordMarkerBitmap = recordMarkerSeries;
                                    }
                                    break;

                                default:
                                    recordMarkerBitmap = recordMarker;
                                    break;
                            }
                            float markerX = (int) (mChannelWidth + startX + 5);
                            float markerY = (int)(mTimeSlotHeight + (mChannelHeight * i - (currentY - (startChannel * mChannelHeight)))
                                    + (mChannelHeight / 2 - recordMarkerBitmap.getHeight() / 2));
                            canvas.drawBitmap(recordMarkerBitmap, markerX, markerY, mBitmapPaint);
                            padding = recordMarkerBitmap.getWidth() + 10;
                        }

                        // Text colour: the programme with the progress bar gets the running
                        // colour; playable programmes whose expiredCutv is false get the catch-up,
                        // restart or normal colour; everything else is dimmed.
                        if (drawTimeline) {
                            mTextPaint.setColor(runningScheduleTextColor);
                        } else if (!expiredCutv && isPlayable) {
                            if (canCutv) {
                                mTextPaint.setColor(catchupScheduleTextColor);
                            } else {
                                if (canRestart) {
                                    mTextPaint.setColor(restartScheduleTextColor);
                                } else {
                                    mTextPaint.setColor(textColor);
                                }
                            }
                        } else {
                            mTextPaint.setColor(unrecordedScheduleTextColor);
                        }

                        // Without a description the title is vertically centred; otherwise title
                        // and description form two lines.
                        if (description.isEmpty()) {
                            canvas.drawText(title,
                                    (int) (mChannelWidth + startX + mTitleLeftPadding + padding),
                                    detailsLine1Baseline,
                                    mTextPaint);
                        } else {
                            float xPos = (int) (mChannelWidth + startX + mTitleLeftPadding + padding);
                            canvas.drawText(title,
                                    xPos,
                                    detailsLine2Baseline,
                                    mTextPaint);

                            //  Second line
                            int originalTextColor = mTextPaint.getColor();
                            float originalTextSize = mTextPaint.getTextSize();

                            // The description uses the second-line colour, or the dimmed one for
                            // expired or unplayable programmes, at six sevenths of the text size
                            // (21 px becomes 18 px). Colour and size are restored for the next
                            // programme.
                            if (expiredCutv || !isPlayable) {
                                mTextPaint.setColor(unrecordedScheduleTextColor);
                            } else {
                                mTextPaint.setColor(secondLineTextColor);
                            }

                            mTextPaint.setTextSize(originalTextSize - (originalTextSize / 7));
                            canvas.drawText(description,
                                    (int) (mChannelWidth + startX + mTitleLeftPadding + padding),
                                    titleTextBaseline,
                                    mTextPaint);

                            mTextPaint.setColor(originalTextColor);
                            mTextPaint.setTextSize(originalTextSize);
                        }

                        canvas.restore();
                    }
                }
                // The programme delimiters changed the shared grid paint's stroke width; it goes
                // back to 1 here.
                mPaint.setStrokeWidth(1);
            }

            // The playing channel's row gets a line along its top and bottom edges across the
            // whole width, channel column included.
            if (isCurrentChannel) {
                canvas.save();
                left = 0;
                canvas.clipRect(0, top, width, bottom);
                canvas.drawLine(
                        left, mTimeSlotHeight + (mChannelHeight * i - (currentY - (startChannel * mChannelHeight))) + 1 + playingChannelMarkerWidth / 2,
                        width, mTimeSlotHeight + (mChannelHeight * i - (currentY - (startChannel * mChannelHeight))) + 1 + playingChannelMarkerWidth / 2,
                        mChannelSelectorPaint);

                canvas.drawLine(
                        left, mTimeSlotHeight + (mChannelHeight * (i + 1) - (currentY - (startChannel * mChannelHeight))) - playingChannelMarkerWidth / 2,
                        width, mTimeSlotHeight + (mChannelHeight * (i + 1) - (currentY - (startChannel * mChannelHeight))) - playingChannelMarkerWidth / 2,
                        mChannelSelectorPaint);

                canvas.restore();
            }

            canvas.restore();

        }

        // Grid

        mPaint.setStrokeWidth(mChannelDividerWidth);
        // Row divider lines sit at the bottom of each visible row, across the channel column and
        // the grid alike.
        mPaint.setColor(gridColor);

        canvas.save();
        left = 0;
        canvas.clipRect(left, mTimeSlotHeight, width, height);

        for (int i = 0; i < neededSlots; i++) {
            canvas.drawLine(left, mTimeSlotHeight + (mChannelHeight * (i + 1) - (currentY - (startChannel * mChannelHeight))),
                    width, mTimeSlotHeight + (mChannelHeight * (i + 1) - (currentY - (startChannel * mChannelHeight))), mPaint);
        }

        //now-time-marker
        int nowRelX = nowX - currentX;
        // The now line and its marker are drawn only when the current time lies inside the visible
        // grid. The icon is positioned centred on the line with its bottom at the header's lower
        // edge; without an icon, a downward-pointing triangle of widening lines is drawn there
        // instead.
        if (nowRelX >= 0 && nowRelX <= width) {

            canvas.save();
            canvas.clipRect(mChannelWidth, 0, width, height);
            left = mChannelWidth + nowRelX;
            top = mTimeSlotHeight;
            right = left;
            bottom = height;
            canvas.drawLine(left, top, right, bottom, mNowTimelinePaint);
            if (mNowMarkerIcon != null) {
                float markerWidth = mNowMarkerIcon.getWidth();
                float markerHeight = mNowMarkerIcon.getHeight();
                canvas.drawBitmap(mNowMarkerIcon, mChannelWidth + nowRelX - markerWidth / 2, mTimeSlotHeight - markerHeight, mBitmapPaint);
            } else {
                for (int i = (int) timelineMarkerWidth; i < (int) (timelineMarkerWidth * 5); i++) {
                    canvas.drawLine(
                            mChannelWidth + nowRelX - i, mTimeSlotHeight - i,
                            mChannelWidth + nowRelX + i, mTimeSlotHeight - i, mNowTimelineMarkerPaint);
                }
            }
            canvas.restore();

        }

        canvas.save();
        canvas.clipRect(0, 0, width, height);

        //draw channel column
        left = mChannelWidth;
        top = 0;
        right = left;
        bottom = height;
        canvas.drawLine(left, top, right, bottom, mPaint);

        //draw timeline row
        left = 0;
        top = mTimeSlotHeight;
        right = width;
        bottom = top;
        canvas.drawLine(left, top, right, bottom, mPaint);

        // The horizontal layout adds a vertical line separating the channel number area from the
        // logo.
        if (mChannelOrientation == HORIZONTAL) {
            left = mChannelNumberWidth;
            top = 0;
            right = left;
            bottom = height;
            canvas.drawLine(left, top, right, bottom, mPaint);
        }

        canvas.restore();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures go to the detector first. An ACTION_UP that it reports as unhandled, such as
        // the release at the end of a slow drag, eases the grid to the nearest slot and row.
        boolean handled = mDetector.onTouchEvent(event);

        if (!handled) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float[] snapCoords = getSnapCoordinates(currentX, currentY);
                mScroller.startScroll(currentX, currentY,
                        (int) snapCoords[0] - currentX,
                        (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            }
        }

        return handled;
    }

    /**
     * Locks each drag to one axis, stops a running scroll on touch, and turns taps and long
     * presses into listener callbacks. Its three flags describe the current gesture and are reset
     * in onDown.
     */
    private final GestureDetector.SimpleOnGestureListener mGestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        // Set when a touch stopped a running scroll, so the same gesture does not also count as a
        // click; a later scroll or fling clears it.
        private boolean actionConsumed;
        // Whether the drag axis has been chosen and, once chosen, whether it is vertical.
        private boolean directionDetermined;
        private boolean vertical;

        @Override
        public boolean onDown(MotionEvent e) {
            // Reset scroll direction
            actionConsumed = false;
            // onDown returns true so the detector keeps delivering the rest of the gesture.
            directionDetermined = false;
            vertical = false;
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // to stop scroll..
            if (!isScrollerFinished()) {
                // Touching during a scroll stops it and eases to the nearest slot and row from
                // where it stopped.
                float[] snapCoords = getSnapCoordinates(currentX, currentY);
                mScroller.forceFinished(true);
                mScroller.startScroll(currentX, currentY,
                        (int) snapCoords[0] - currentX,
                        (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
                actionConsumed = true;
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The first 10 px of movement from the down point only pick the axis, by whichever
            // distance is larger; no scrolling happens until then.
            if (!directionDetermined) {
                float dX = Math.abs(e1.getX() - e2.getX());
                float dY = Math.abs(e1.getY() - e2.getY());
                if (dX > 10 || dY > 10) {
                    directionDetermined = true;
                    vertical = dY > dX;
                }
            } else {
                actionConsumed = false;
                // The other axis's distance is dropped. The detector's distances are the previous
                // minus the current position, so dragging left gives a positive distanceX and
                // moves toward later times.
                if (vertical) {
                    distanceX = 0;
                } else {
                    distanceY = 0;
                }
                // Clamped to 0 up to mMaxX minus the grid width; setCurrentX applies the same
                // bounds again.
                if (currentX + distanceX >= 0 && (currentX + distanceX + getWidth() - mChannelWidth <= mMaxX)) {
                    setCurrentX(currentX + (int) distanceX);
                } else if (currentX + distanceX < 0) {
                    setCurrentX(0);
                } else {
                    setCurrentX((int) (mMaxX - getWidth() + mChannelWidth));
                }

                //if height of epg is less than screen height
                //then we don't have to scroll it vertically
                if (mMaxY == -1) {
                    setCurrentY(0);
                } else if ((currentY + distanceY >= 0)
                        && (currentY + distanceY + getHeight() - mTimeSlotHeight <= mMaxY)) {
                    setCurrentY((int) (currentY + distanceY));
                } else if (currentY + distanceY < 0) {
                    setCurrentY(0);
                } else {
                    setCurrentY((int) (mMaxY - getHeight() + mTimeSlotHeight));
                }

                if (mListener != null) {
                    mListener.onScroll(getCurrentTime());
                }
                postInvalidate();
            }

            // Returns false, so move events stay unhandled for onTouchEvent, which acts only on
            // ACTION_UP.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts only once an axis was chosen. Velocity on the other axis is zeroed,
            // negated to match the scroll direction, and halved by FLING_SCALE. The limits are
            // unbounded because tickScrollAnimation clamps, and the final point is snapped to a
            // slot and row before the animation starts.
            if (directionDetermined) {
                actionConsumed = false;
                mScroller.fling(currentX, currentY,
                        vertical ? 0 : (int) -velocityX / FLING_SCALE,
                        vertical ? (int) -velocityY / FLING_SCALE : 0,
                        Integer.MIN_VALUE, Integer.MAX_VALUE,
                        Integer.MIN_VALUE, Integer.MAX_VALUE);
                float[] snapCoords = getSnapCoordinates(mScroller.getFinalX(), mScroller.getFinalY(), true);
                mScroller.setFinalX((int) snapCoords[0]);
                mScroller.setFinalY((int) snapCoords[1]);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            }
            // Returning true marks the release handled, so onTouchEvent does not start a second,
            // snapping scroll.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps are consumed without any action.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // As in onShowPress, a long press during a scroll only stops it. Otherwise, unless
            // this gesture already stopped a scroll, the listener gets the channel of the pressed
            // row (null over the header) and the touch point.
            if (!isScrollerFinished()) {
                float[] snapCoords = getSnapCoordinates(currentX, currentY);
                mScroller.forceFinished(true);
                mScroller.startScroll(currentX, currentY,
                        (int) snapCoords[0] - currentX,
                        (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            } else {
                if (!actionConsumed && mListener != null) {
                    mListener.onLongClick(getClickedChannel(e.getY()), (int) e.getX(), (int) e.getY());
                }
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap stops a running scroll. On a still grid it either opens the filter choice,
            // when the top-left cell is tapped and several filters exist, or reports the tapped
            // channel or programme, which may be null.
            if (!isScrollerFinished()) {
                float[] snapCoords = getSnapCoordinates(currentX, currentY);
                mScroller.forceFinished(true);
                mScroller.startScroll(currentX, currentY,
                        (int) snapCoords[0] - currentX,
                        (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            } else {
                if (!actionConsumed && mListener != null) {
                    float x = e.getX();
                    float y = e.getY();
                    if (x < mChannelWidth && y < mTimeSlotHeight && channelFiltersCount > 1) {
                        mListener.onFilterClick(EpgView.this, mCurrentFilter);
                    } else {
                        CommonInfo info = getClickedObject(e.getX(), e.getY());
                        mListener.onClick(info);
                    }
                }
            }
            return true;
        }
    };

    public void setEpgListener(EpgListener listener) {
        mListener = listener;
    }

    /**
     * Must run before setBeginTime and the first draw, since both index timeLabels; the count also
     * fixes the horizontal extent at the next calculateParams.
     */
    public void setMaxSlots(int count) {
        mSlotCount = count;
        timeLabels = new String[count];
    }

    /**
     * Sets how many slots lie before the current one, read by the pre-draw listener and by
     * getFirstTimeslotStartTime.
     */
    public void setReverseEpgSlots(int count){
        mReverseSlotCount = count;
    }
    /**
     * Replaces the channel list and returns the channel that was in the top visible row of the old
     * list, or null when there was none. Logos and loaded pages are dropped because they are
     * indexed by position in the old list; sizes are recomputed for the new row count, and the
     * listener is asked for data for the new window.
     */
    public TvChannel setChannelLineup(TvChannel[] mChannels, EpgDataManager.ChannelFilter filter ) {
        TvChannel currentChannel = null;
        if (EpgView.this.mChannels != null) {
            // Top row index from currentY, computed as in onDraw.
            int startChannel = Math.max(currentY / Math.round(mChannelHeight), 0);
            if (startChannel >= 0 && startChannel < EpgView.this.mChannels.length) {
                currentChannel = EpgView.this.mChannels[startChannel];
            }
        }
        EpgView.this.mChannels = mChannels;
        channelThumbnails = new ChannelLogo[mChannels.length];
        channelThumbnailReceived = new boolean[mChannels.length];
        // The header icon follows the new filter.
        mChannelFilterIcon = getFilterIcon(filter);
        mCurrentFilter = filter;
        mEpgData = null;
        mData = null;
        calculateParams();
        requestLayout();
        if (mListener != null) {
            mListener.onScrollStopped(getVisibleRect(), EpgView.this.mChannels.clone(), mHandler);
            mListener.onChannelLineupChanged(mChannels.clone());
        }
        return currentChannel;
    }

    public EpgDataManager.ChannelFilter getChannelFilter() {
        return mCurrentFilter;
    }

    /**
     * After the delay, eases the grid to the nearest slot and row from its current position; the
     * animation's end reports the window again, which lets the listener refresh data.
     */
    public void forceRefresh(long delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                float[] snapCoords = getSnapCoordinates(currentX, currentY);
                mScroller.startScroll(currentX, currentY,
                        (int) snapCoords[0] - currentX,
                        (int) snapCoords[1] - currentY);
                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            }
        }, delay);
    }

    /**
     * Maps a filter to its header icon. Without catch-up TV the catch-up filter uses the HLS
     * channels icon, since the catch-up icon is loaded only when catch-up TV is on.
     */
    private Bitmap getFilterIcon(EpgDataManager.ChannelFilter filter) {
        if (!mCatchupTvEnabled) {
            if (EpgDataManager.ChannelFilter.CATCHUP_ENABLED.equals(filter)) {
                filter = EpgDataManager.ChannelFilter.HLS_CHANNELS;
            }
        }

        switch (filter) {
            case HLS_CHANNELS:
                return mChannelFilterHlsIcon;
            case CATCHUP_ENABLED:
                return mChannelFilterCutvIcon;
            case ALL:
                return mChannelFilterAllIcon;
            default:
                throw new RuntimeException("How did we get here!");
        }
    }

    private Bitmap resourceBitmap(int mChannelFilterIconId) {
        return UIUtils.convertToBitmap(getContext(), mChannelFilterIconId);
    }

    /**
     * Start of the leftmost slot: the current slot start moved back by mReverseSlotCount slots; 4
     * slots of 30 minutes put it two hours earlier.
     */
    private long getFirstTimeslotStartTime() {
        return getNowTimeSlotStartTime() - TimeUnit.MINUTES.toMillis((mReverseSlotCount * mTimeSlotMin));
    }

    /**
     * Rounds the current time down to a multiple of the slot length counted from the epoch; with
     * 30 minute slots, 14:47:10 UTC becomes 14:30:00 UTC.
     */
    private long getNowTimeSlotStartTime() {
        long now = System.currentTimeMillis();
        now = now / (mTimeSlotMin * 60 * 1000L) * (mTimeSlotMin * 60 * 1000L);
        return now;
    }

    /**
     * True when the now position lies within one slot width of the grid's left edge.
     */
    private boolean isScrolledToNow() {
        return nowX >= currentX && nowX < currentX + mTimeSlotWidth;
    }

    /**
     * Moves the grid's begin time. When the new begin lies ahead of the current scroll position,
     * the view first scrolls to it and applies the change when the animation ends; when the grid
     * shows now, it applies the change and scrolls to now; otherwise it applies it at once. The
     * deferred and immediate paths pull currentX back one slot width, which keeps the same times
     * on screen when the begin advanced by exactly one slot.
     */
    public void updateBeginTime(final long millis) {
        if (startMillis != millis) {
            // Compares pixels: the offset of the new begin under the current scale against
            // currentX. At 0.15 px per second, a begin moved 30 minutes later is 270 px ahead.
            if (currentX < (millis - startMillis) / 1000L * mSecondWidth) {
                onAnimationEndRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setBeginTime(millis);
                        setCurrentX(currentX - (int) mTimeSlotWidth);
                        invalidate();
                    }
                };
                goToTime(millis);

            } else if (isScrolledToNow()) {
                setBeginTime(millis);
                goToTime(System.currentTimeMillis());
            } else {
                setBeginTime(millis);
                setCurrentX(currentX - (int) mTimeSlotWidth);
                invalidate();
            }
        }

        invalidate();
    }

    /**
     * Only the lower bound is enforced here; the upper bound depends on mMaxY and is applied by
     * the callers and by onDraw.
     */
    private void setCurrentY(int currentY) {
        this.currentY = currentY < 0 ? 0 : currentY;
    }

    /**
     * Keeps currentX between 0 and mMaxX minus the grid width; when the content is narrower than
     * the grid, the outer max makes it 0.
     */
    private void setCurrentX(int currentX) {
        this.currentX = Math.max(0, Math.min(currentX, mMaxX - (width - (int) mChannelWidth)));
    }

    public EpgListener getEpgListener() {
        return mListener;
    }

    public float getThumbnailWidth() {
        return mThumbnailWidth;
    }

    public float getThumbnailHeight() {
        return mThumbnailHeight;
    }

    /**
     * Sets the time of content x 0 and rebuilds the header labels, one per slot, stepping by
     * mTimeSlotMin minutes. The slot whose start equals the current slot start gets the now string
     * and becomes mNowTimeSlotIndex; a begin time off the slot boundaries matches none and leaves
     * the index unchanged. Example: begin 12:00, 30 minute slots and current time 13:47 make index
     * 3 the now slot.
     */
    public void setBeginTime(long millis) {
        startMillis = millis;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        long now = getNowTimeSlotStartTime();
        for (int i = 0; i < mSlotCount; i++) {
            if (cal.getTimeInMillis() == now) {
                timeLabels[i] = getContext().getString(R.string.now);
                mNowTimeSlotIndex = i;
            } else {
                timeLabels[i] = localizedFormat.format(cal.getTime());
            }
            cal.add(Calendar.MINUTE, mTimeSlotMin);
        }
    }

    /**
     * Records what is playing and the channel it belongs to: a channel object means live playback
     * with no playback x; a schedule object means catch-up playback on its channel, with the
     * playback x at the programme start; anything else clears the current channel.
     */
    public void setCurrentPlayable(CommonInfo currentPlayable, boolean move) {
        mCurrentPlayable = currentPlayable;
        mPlayingLiveChannel = mCurrentPlayable != null && mCurrentPlayable.getType() == ItvObjectType.TV_CHANNEL;
        mPlayingCUTV = mCurrentPlayable != null && mCurrentPlayable.getType() == ItvObjectType.TV_SCHEDULE;
        if (mPlayingLiveChannel) {
            mCurrentChannel = mCurrentPlayable;
            mCurrentPlaybackX = -1;
        } else if (mPlayingCUTV) {
            mCurrentChannel = ((ItvTvAssetObject) mCurrentPlayable).getChannel();
            // Programme start converted to content x with the current pixels per second;
            // setCurrentPlaybackDateTime moves it later.
            mCurrentPlaybackX = (int) ((((ItvTvAssetObject) mCurrentPlayable).getStartDateTime() - startMillis) / 1000f * mSecondWidth);
        } else {
            mCurrentChannel = null;
        }
        invalidate();
    }

    /**
     * Converts a playback time to content x for the catch-up progress bar. During catch-up
     * playback the time is capped at the programme end. A time not after startMillis gives -1,
     * which onDraw's max with the programme start turns into an empty bar.
     */
    public void setCurrentPlaybackDateTime(long playbackDateTime) {
        if (mPlayingCUTV && mCurrentPlayable != null
                && playbackDateTime > ((ItvTvAssetObject) mCurrentPlayable).getEndDateTime()) {
            playbackDateTime = ((ItvTvAssetObject) mCurrentPlayable).getEndDateTime();
        }

        if (playbackDateTime > startMillis) {
            mCurrentPlaybackX = (int) ((playbackDateTime - startMillis) / 1000f * mSecondWidth);
        } else {
            mCurrentPlaybackX = -1;
        }
    }

    public void goToChannel(TvChannel channel) {
        goToChannel(channel, false);
    }

    /**
     * Brings the given channel's row toward the top, snapped as after a drag release, which near
     * the end of the list aligns to the bottom instead. A channel not in the lineup falls back to
     * the playing channel, and failing that to the first row. instantMove jumps without animation
     * or listener callbacks.
     */
    public void goToChannel(TvChannel channel, boolean instantMove) {
        int newChannelIdx = -1;
        if (channel != null) {
            for (int i = 0; i < mChannels.length; i++) {
                if (mChannels[i].equals(channel)) {
                    ItvLog.d(TAG, "found requested channel index " + i);
                    newChannelIdx = i;
                    break;
                }
            }
        }

        if (newChannelIdx == -1 && mCurrentChannel != null) {
            for (int i = 0; i < mChannels.length; i++) {
                if (mChannels[i].equals(mCurrentChannel)) {
                    ItvLog.d(TAG, "found playing channel index " + i);
                    newChannelIdx = i;
                    break;
                }
            }
        }

        int newChannel = newChannelIdx == -1 ? 0 : newChannelIdx;
        int scrollToY = (int) getSnapCoordinates(currentX, newChannel * mChannelHeight)[1] - currentY;
        // An instant move adds the delta to currentY directly, bypassing setCurrentY and the
        // animation end callbacks.
        if (instantMove) {
            currentY += scrollToY;
            postInvalidate();
        } else {
            mScroller.startScroll(currentX, currentY, 0, scrollToY);
            mScrollAnimator.setDuration(mScroller.getDuration());
            mScrollAnimator.start();
        }
    }

    public void goToTime(long time) {
        goToTime(time, false);
    }

    /**
     * Scrolls horizontally to the slot containing time, and optionally vertically to the playing
     * channel. Example: with startMillis 12:00, 30 minute slots and 0.15 px per second, 13:47
     * snaps to 13:30 and becomes 5400 s × 0.15 = 810 px.
     */
    public void goToTime(long time, boolean scrollToPlayable) {
        // Returns until calculateParams has produced a scale.
        if (mSecondWidth == 0) {
            return;
        }
        // -1 stands for the current slot; in that case the playing channel is also brought into
        // view whenever something is playing.
        if (time == -1) {
            time = getNowTimeSlotStartTime();
            if (mPlayingLiveChannel || mPlayingCUTV) {
                scrollToPlayable = true;
            }
        }
        time = time / (mTimeSlotMin * 60 * 1000L) * (mTimeSlotMin * 60 * 1000L);

        int verticalScroll = 0;
        if (scrollToPlayable) {
            int scrollToChannel = -1;
            if (mCurrentChannel != null) {
                for (int i = 0; i < mChannels.length; i++) {
                    if (mCurrentChannel.equals(mChannels[i])) {
                        scrollToChannel = i;
                        break;
                    }
                }
            }
            // Vertical movement happens only when the channel's row is outside the visible range,
            // and its target is snapped as after a drag release.
            int visibleTop = Math.max((int) (currentY / mChannelHeight), 0);
            int visibleBottom = mMaxY != -1
                    ? Math.min((int) ((currentY + getHeight() - mTimeSlotHeight) / mChannelHeight), mChannels.length - 1)
                    : mChannels.length - 1;
            if (scrollToChannel < visibleTop || scrollToChannel > visibleBottom) {
                float[] snapCoords = getSnapCoordinates(currentX, scrollToChannel * mChannelHeight);
                verticalScroll = (int) snapCoords[1] - currentY;
            }
        }
        mScroller.startScroll(currentX, currentY,
                (int) Math.ceil(((time - startMillis) / 1000L * mSecondWidth) - currentX),
                verticalScroll);
        mScrollAnimator.setDuration(mScroller.getDuration());
        mScrollAnimator.start();
    }

    /**
     * Same conversion as goToTime, but applied at once without animation, followed by a redraw and
     * a data request for the new window.
     */
    public void setTime(long time) {
        if (time == -1) {
            time = getNowTimeSlotStartTime();
        }
        time = time / (mTimeSlotMin * 60 * 1000L) * (mTimeSlotMin * 60 * 1000L);
        setCurrentX((int) Math.ceil(((time - startMillis) / 1000L * mSecondWidth)));
        invalidate();
        requestDataUpdate();
    }

    /**
     * Reports the current visible window so the listener can fetch programme pages for it.
     */
    public void requestDataUpdate() {
        if (mListener != null) {
            mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
        }
    }

    /**
     * Channels are matched by hashCode, not equals; logo replies carry the hash in Message.what,
     * and the first channel with an equal hash wins.
     */
    private int indexOf(CommonInfo info) {
        return (info == null) ? -1 : indexOf(info.hashCode());
    }

    private int indexOf(int hash) {
        if (mChannels != null) {
            for (int i = 0; i < mChannels.length; i++) {
                if (mChannels[i].hashCode() == hash) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Brings the playing channel into view at once when its row is not strictly inside the visible
     * range, also moving to its playback x when one is known, then reports the new window. Because
     * the comparison is strict, a channel on the first or last visible row is moved as well.
     */
    private void showPlayableInView() {
        int idx = indexOf(mCurrentChannel);
        if (idx < 0 || idx >= mChannels.length) {
            return;
        }

        int visibleTop = currentY / Math.round(mChannelHeight);
        int visibleBottom = (int) Math.floor((currentY + getHeight() - mTimeSlotHeight) / mChannelHeight);
        if (idx > visibleTop && idx < visibleBottom) {
            return;
        }

        int coordinateX = mCurrentPlaybackX == -1 ? currentX : mCurrentPlaybackX;
        float scrollPosition[] = getSnapCoordinates(coordinateX, idx * mChannelHeight);
        if (mCurrentPlaybackX != -1) {
            setCurrentX((int) scrollPosition[0]);
        }
        setCurrentY((int) scrollPosition[1]);
        if (mListener != null) {
            mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
        }
    }

    /**
     * Accepts a programme page only if it was built for what is on screen: a page for the exact
     * visible window replaces the stored one, and a page for the window a running scroll is
     * heading to is merged with it. Any other page is dropped and, when no scroll is running, the
     * current window is requested again. Returns whether the page was used.
     */
    private boolean setEpgData(EpgPage.EpgData data) {
        // The target window exists only while the scroller runs; Rect.equals returns false for
        // null.
        Rect visibleArea = !mScroller.isFinished() ? getVisibleRect(mScroller.getFinalX(), mScroller.getFinalY()) : null;
        Rect grid = getVisibleRect();
        Rect epgData = data.getContainer();
        if (epgData.equals(grid)) {
            mData = (mEpgData = data).getData();
        } else if (epgData.equals(visibleArea)) {
            mData = (mEpgData = data.mergeWith(mEpgData)).getData();
        } else {
            if (mScroller.isFinished()) {
                requestDataUpdate();
            }
            return false;
        }
        invalidate();
        return true;
    }

    /**
     * Time at the grid's left edge plus one second. Example: currentX 540 at 0.15 px per second is
     * 3600 s, giving startMillis plus 3601000 ms.
     */
    private long getCurrentTime() {
        return startMillis + (long) ((currentX / mSecondWidth + 1) * 1000);
    }

    /**
     * Raw scroll offsets in pixels; setScrollPositions clamps them with the current limits.
     */
    public int[] getScrollPositions() {
        return new int[]{currentX, currentY};
    }

    public void setScrollPositions(int[] positions) {
        setCurrentX(positions[0]);
        setCurrentY(positions[1]);
    }

    /**
     * Stores a logo for the channel whose hash matches. A null bitmap still marks the channel as
     * received, so isThumbnailReceived reports true and the call sign stays in place of a logo.
     */
    private void setChannelThumbnail(int channelHash, Bitmap bitmap) {
        int index = indexOf(channelHash);
        if (index != -1) {
            if (bitmap != null) {
                channelThumbnails[index] = new ChannelLogo(bitmap);
            }
            channelThumbnailReceived[index] = true;
        }
        postInvalidate();
    }

    /**
     * Coalesces redraw requests until onDraw clears the flag; direct invalidate() calls bypass it.
     */
    @Override
    public void postInvalidate() {
        if (!invalidateScheduled) {
            invalidateScheduled = true;
            super.postInvalidate();
        }
    }

    /**
     * False only between 00:00 and 00:29 local time, since minutes / 60 is below 0.5 for minutes 0
     * to 29.
     */
    public boolean shouldAddOneDayToEpg() {
        Calendar cal = Calendar.getInstance();
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);

        return !(hours == 0 && (minutes / 60f) < 0.5f);
    }

    /**
     * Compares currentX plus the whole view width, channel column included, against mMaxX.
     */
    public boolean isScrolledToTheEnd() {
        return this.currentX + this.width >= this.mMaxX;
    }


    /**
     * Receives the replies the listener posts: a message whose obj is a programme page goes to
     * setEpgData, and any other message is taken as a logo, with the channel's hash in what and a
     * Bitmap, or null, in obj.
     */
    public static class EpgHandler extends Handler {
        private final EpgView mEpgView;

        private EpgHandler(EpgView epgView) {
            super();
            mEpgView = epgView;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof EpgPage.EpgData) {
                mEpgView.setEpgData((EpgPage.EpgData) msg.obj);
            } else {
                mEpgView.setChannelThumbnail(msg.what, (Bitmap) msg.obj);
            }
        }
    }

    private float[] getSnapCoordinates(float currentX, float currentY) {
        return getSnapCoordinates(currentX, currentY, false);
    }

    /**
     * Snaps a content position to the grid: x to the nearest slot boundary, and y to the nearest
     * row except near the end of the list, where y goes to the bottom limit so the last row rests
     * at the bottom edge. Example: with 270 px slots x 400 gives 270 and x 420 gives 540; with 48
     * px rows y 130 gives 144.
     */
    private float[] getSnapCoordinates(float currentX, float currentY, boolean snapY) {
        float[] snapCoords = new float[2];
        snapCoords[0] = (float) Math.ceil(Math.round((double) currentX / mTimeSlotWidth) * mTimeSlotWidth);
        if (snapCoords[0] < 0) {
            snapCoords[0] = 0;
        }

        // Without a vertical range, or when already at the top, y snaps to 0.
        if (mMaxY == -1 || currentY == 0) {
            snapCoords[1] = 0;
        } else if ((int) ((getHeight() + currentY - mTimeSlotHeight)
                / mChannelHeight) < (mChannels.length - 1)) {
            // While the last visible row is before the last channel, y rounds to the nearest row;
            // once the end is in view, it goes to the maximum.
            snapCoords[1] = (float) Math.ceil(Math.round(currentY / mChannelHeight) * mChannelHeight);
        } else {
            snapCoords[1] = mMaxY - getHeight() + mTimeSlotHeight;
        }
        if (snapCoords[1] < 0) {
            snapCoords[1] = 0;
        }
        return snapCoords;
    }

    /**
     * Visible window for the current position; when currentY is beyond a positive bottom limit it
     * is written back to that limit first.
     */
    private Rect getVisibleRect() {
        float bottom = mMaxY - getHeight() + mTimeSlotHeight;
        if (bottom < currentY && bottom > 0) {
            currentY = (int) bottom;
        }
        return getVisibleRect(currentX, currentY);
    }

    /**
     * Builds the window as a Rect whose left and right are the first and last visible channel
     * indices, and whose top and bottom are seconds from startMillis at the grid's left and right
     * edges. Example: x 540 in a 1080 px grid at 0.15 px per second gives top 3600 and bottom
     * 10800.
     */
    private Rect getVisibleRect(float x, float y) {
        int top = Math.max((int) (y / mChannelHeight), 0);
        int bottom = mMaxY != -1 ?
                Math.min((int) ((y + getHeight() - mTimeSlotHeight) / mChannelHeight), mChannels.length - 1)
                : mChannels.length - 1;
        int left = (int) (x / mSecondWidth);
        int right = (int) ((x + getWidth() - mChannelWidth) / mSecondWidth);
        return new Rect(top, left, bottom, right);
    }

    /**
     * Elapsed whole seconds from startMillis times pixels per second, shifted by the scroll and
     * clamped at the grid's left edge.
     */
    private float getProgramStartX(long programStartDateTime) {
        return (float) Math.max(0, (programStartDateTime - startMillis) / 1000L * mSecondWidth - currentX);
    }

    /**
     * Same conversion for a programme end, clamped at the grid's right edge. The result can be
     * negative for programmes that ended left of the view, which onDraw raises to 0 for the bar.
     */
    private float getProgramEndX(long programEndDateTime, int width) {
        return (float) Math.min(width - mChannelWidth, (programEndDateTime - startMillis) / 1000L * mSecondWidth - currentX);
    }

    /**
     * Hit test: the header gives null; the channel column gives the channel of the tapped row, or
     * null past the last one; the grid gives the programme the loaded page holds at the tapped row
     * and time, or null when no page is loaded.
     */
    private CommonInfo getClickedObject(float clickedX, float clickedY) {
        if (clickedY <= mTimeSlotHeight) {
            return null;
        }

        if (clickedX < mChannelWidth) {
            int channelIdx = (int) ((currentY + clickedY - mTimeSlotHeight) / mChannelHeight);
            return channelIdx >= 0 && channelIdx < mChannels.length ? mChannels[channelIdx] : null;
        } else if (mData != null) {
            // The tapped time is the left-edge time from getCurrentTime, including its extra
            // second, plus the tap's offset in whole seconds.
            long timeMillis = getCurrentTime();
            int channelNumber = (int) ((currentY + clickedY - mTimeSlotHeight) / mChannelHeight);
            return mData.getProgram(
                    channelNumber,
                    timeMillis + (long) ((clickedX - mChannelWidth) / mSecondWidth) * 1000
            );
        }

        return null;
    }

    public boolean isThumbnailReceived(TvChannel channel) {
        int i = indexOf(channel);

        return i >= 0 && channelThumbnailReceived[i];
    }

    private TvChannel getClickedChannel(float clickedY) {
        if (clickedY <=mTimeSlotHeight) {
            return null;
        }

        // The cast applies to the sum and to the row height before dividing, so the row is found
        // by whole-pixel integer division.
        int channelNumber = (int) (currentY+clickedY-mTimeSlotHeight)/(int)mChannelHeight;
        return (channelNumber < mChannels.length) ? mChannels[channelNumber] : null;
    }

    /**
     * Callbacks from the view to its owner. onScrollStopped passes the window in getVisibleRect's
     * layout, a copy of the lineup and the EpgHandler that accepts replies.
     */
    public interface EpgListener {
        void onChannelLineupChanged(TvChannel[] lineup);

        void onClick(CommonInfo info);

        void onLongClick(CommonInfo channel, int x, int y);

        void onFilterClick(EpgView view, EpgDataManager.ChannelFilter filter);

        void onScroll(long date);

        void onScrollStopped(Rect rect, TvChannel[] mChannels, EpgHandler handler);

        /**
         * Passes a reply Message for the logo of a channel at the given size; EpgHandler reads a
         * logo reply's what as the channel hash and its obj as the bitmap.
         */
        void needChannelThumbnail(TvChannel channel, int width, int height, Message reply);

        /**
         * Called from onRestoreInstanceState with the saved filter, before the saved scroll
         * position is applied.
         */
        void setCurrentFilter(EpgView view, EpgDataManager.ChannelFilter filter);
    }

    /**
     * Blends each RGB channel toward white for a positive percent or toward black for a negative
     * one, with integer arithmetic and alpha forced opaque. Example: red 100 with +10 gives 100 +
     * 155 * 10 / 100 = 115; with -50 it gives 100 - 50 = 50.
     */
    private int lightenColor(int color, int percent) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // positive percent moves towards white (100% is white), negative towards black
        int dr = percent > 0 ? 255 - r : r;
        int dg = percent > 0 ? 255 - g : g;
        int db = percent > 0 ? 255 - b : b;

        int nr = Math.max(0, r + ((dr * percent) / 100));
        int ng = Math.max(0, g + ((dg * percent) / 100));
        int nb = Math.max(0, b + ((db * percent) / 100));
        return Color.argb(255, nr, ng, nb);
    }

    public boolean isScrollerFinished() {
        // computeScrollOffset first advances the scroller to the current time, so a scroll whose
        // duration has passed reads as finished even if no frame ticked it.
        mScroller.computeScrollOffset();
        return mScroller.isFinished();
    }

    /**
     * Saved scroll offsets and channel filter. The parcel holds the Point followed by the filter's
     * enum name, and the reading constructor consumes them in that order; valueOf throws if the
     * name matches no constant.
     */
    public static class State implements Parcelable {

        public static final Parcelable.Creator<State> CREATOR = ParcelableCompat.newCreator(
                new ParcelableCompatCreatorCallbacks<State>() {
                    @Override
                    public State createFromParcel(Parcel in, ClassLoader loader) {
                        return new State(in, loader);
                    }

                    @Override
                    public State[] newArray(int size) {
                        return new State[size];
                    }
                }
        );
        private final Point coords;
        private final EpgDataManager.ChannelFilter currentFilter;
        private Parcelable superState;

        State(Parcel in, ClassLoader loader) {
            coords = in.readParcelable(loader);
            currentFilter = EpgDataManager.ChannelFilter.valueOf(in.readString());
        }

        State(Parcelable superState, Point coords, EpgDataManager.ChannelFilter currentFilter) {
            this.coords = coords;
            this.currentFilter = currentFilter;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(coords, flags);
            out.writeString(currentFilter.name());
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Stores the raw offsets and the active filter.
        return new State(super.onSaveInstanceState(), new Point(currentX, currentY), mCurrentFilter);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        State s = (State) state;
        super.onRestoreInstanceState(s.superState);
        // The filter and position are restored only when a listener is attached. The filter goes
        // to the listener, and the offsets are written directly, without clamping, before the
        // listener is told the time at the left edge.
        if (mListener != null) {
            mListener.setCurrentFilter(this, s.currentFilter);
            currentX = s.coords.x;
            currentY = s.coords.y;
            mListener.onScroll(getCurrentTime());
        }
        postInvalidate();
    }

    /**
     * Logo bitmap plus the offsets that centre it in the thumbnail box. Example: a 60 × 20 logo in
     * a 75 × 24 box gets paddings 7.5 and 2; a larger logo gets negative paddings and overhangs
     * evenly on both sides.
     */
    private class ChannelLogo {

        final Bitmap logo;
        float paddingX = 0;
        float paddingY = 0;

        ChannelLogo(Bitmap logo) {
            this.logo = logo;
            if (logo != null) {
                paddingX = (mThumbnailWidth - logo.getWidth()) / 2;
                paddingY = (mThumbnailHeight - logo.getHeight()) / 2;
            }
        }
    }

    /**
     * Runs once before a frame after attaching, then removes itself. It recomputes sizes and, for
     * a view never positioned (currentX -1), scrolls to mReverseSlotCount slot widths, then
     * reports the time and window to the listener. Returning true lets the frame proceed.
     */
    private ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            getViewTreeObserver().removeOnPreDrawListener(this);
            calculateParams();
            // Example: 4 reverse slots in a 1080 px grid with 4 visible slots give x = 4 × 270 =
            // 1080.
            int x = (int) (mReverseSlotCount * (getWidth() - mChannelWidth) / mTimeSlotCount);
            if (currentX < 0) {
                setCurrentX(x);
            }
            if (currentY == -1) {
                setCurrentY(0);
            }

            if (mListener != null) {
                mListener.onScroll(getCurrentTime());
                mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
            }
            return true;
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnPreDrawListener(onPreDrawListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pre-draw hook is registered on attach and removed on detach, so it runs again after
        // each re-attach.
        getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);
    }
}
