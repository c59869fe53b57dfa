/*
 * Shows a preview thumbnail while the user drags the seek bar. Touch start and stop toggle a flag
 * that gates all display. Each position change maps the position to a slot index with
 * ThumbnailHandler.getThumbnailIndex and shows the first decoded image found in that slot or the
 * next one. Arriving thumbnails redraw the view only when they match the current slot. The
 * thumbnail array is only read here, and its entries stay null until something fills them.
 */
package com.vallenex.android.playback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.R;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.widget.OutlineSpan;

public final class ThumbnailDisplayController implements ThumbnailRequestResultListener {

    private final static String TAG = "ThumbnailDisplayController";

    private final static int AUTO_SEEK_INTERVAL_SHOW_LOADING_PREVIEW = -1;

    private final ThumbnailRequester m_thumbnailRequester;
    private final byte[][] mThumbnails;
    private final boolean showLoadingThumnailPreview;
    private final SeekData mSeekData;
    private final long[] mSeekPositions;
    /**
     * Long.MAX_VALUE marks the range as not yet fetched. It is replaced from the requester on the
     * first result callback.
     */
    private long m_searchRange = Long.MAX_VALUE;
    private long m_currentPosition = 0;
    private int mCurrentIndex;
    private ImageView m_imageView;
    private ImageView mImageView2;
    private TextView mTextView;
    private boolean m_isSeekBarTouched = false;

    private final OutlineSpan mOutlineSpan = new OutlineSpan();
    private final SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();
    private final StringBuilder mStringBuilder = new StringBuilder();

    public ThumbnailDisplayController(Context context, SeekData seekData, byte[][] thumbnails,
                                      ThumbnailRequester requester) {
        m_thumbnailRequester = requester;
        mSeekData = seekData;
        mSeekPositions = seekData.positions;
        mThumbnails = thumbnails;

        mOutlineSpan.setOutlineColor(Color.BLACK);
        mOutlineSpan.setOutlineStrokeWidth(4.f);

        // Fixed to false, so mImageView2 and mTextView stay null and the second preview branch in
        // onThumbnailRequestResultUpdated never runs.
        showLoadingThumnailPreview = false;
    }

    public void setThumbnailView(ImageView imageView) {
        m_imageView = imageView;

        if (showLoadingThumnailPreview) {
            // The cast requires the image view's context to be an Activity.
            final Activity activity = (Activity) m_imageView.getContext();
            mTextView = activity.findViewById(R.id.seek_time_2);
            mImageView2 = activity.findViewById(R.id.seek_thumbnail_view_2);
        }
    }

    public void resignActive() {
        setThumbnailViewVisibility(View.GONE);
    }

    private void setThumbnailViewVisibility(int visibility) {
        if (m_imageView == null) {
            return;
        }

        // Acts only on a real change. When hiding, the bitmap is cleared first so the view no
        // longer holds it.
        if (m_imageView.getVisibility() != visibility) {
            if (visibility != View.VISIBLE) {
                m_imageView.setImageBitmap(null);
            }

            m_imageView.setVisibility(visibility);
        }
    }

    /**
     * Has a side effect: when the seek bar is not touched it also hides the view.
     */
    private boolean shouldDisplay() {
        if (m_imageView == null) {
            return false;
        }
        if (m_isSeekBarTouched) {
            return true;
        } else {
            resignActive();
            return false;
        }
    }

    private boolean display() {
        if (!shouldDisplay()) {
            return false;
        }

        // Scans at most two slots, the current one and the next, within the array bounds. For
        // example, mCurrentIndex 5 checks slots 5 and 6 and shows the first non-null one.
        for (int index = mCurrentIndex; index >= 0 && index < mCurrentIndex + 2 && index < mThumbnails.length; ++index) {
            final byte[] data = mThumbnails[index];
            if (data != null) {
                final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                display(bitmap);
                return true;
            }
        }

        // When no image is found in the window, the view is shown empty and false is returned.
        display(null);
        return false;
    }

    private void display(Bitmap bitmap) {
        if (!shouldDisplay()) {
            return;
        }

        if (bitmap == null) {
            m_imageView.setImageBitmap(null);
        } else {
            m_imageView.setImageBitmap(bitmap);
        }

        setThumbnailViewVisibility(View.VISIBLE);
    }

    public boolean onUserSeekPositionChanged(long position) {
        ItvLog.d(TAG, "onProgressChanged, " + position);

        m_currentPosition = position;

        // The index is clamped into range, so even positions outside the seek range pick a valid
        // slot.
        mCurrentIndex = ThumbnailHandler.getThumbnailIndex(mSeekPositions, position);

        return display();
    }

    public void onStartTrackingTouch() {
        m_isSeekBarTouched = true;

        // Redraws right away using the index from the last position change.
        display();
    }

    public void onStopTrackingTouch() {
        m_isSeekBarTouched = false;
        resignActive();
    }

    @Override
    public void onThumbnailRequestResultUpdated(int index, byte[] data) {
        if (m_searchRange == Long.MAX_VALUE) {
            m_searchRange = m_thumbnailRequester.getSearchRange();
            ItvLog.i(TAG, "update actual search range to " + m_searchRange);
        }

        // The data argument is not used on this path. display() rereads the shared array, which
        // ThumbnailHandler fills before it notifies listeners.
        if (index == mCurrentIndex) {
            display();
        } else if (mImageView2 != null) {
            mImageView2.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            // Converts to time relative to padIn. For example, position 3725000 with padIn 5000
            // gives 3720000 ms, so hoursPresent is true and the label is " 1:02:00 ".
            final long time = mSeekPositions[index] - mSeekData.padIn;
            final boolean hoursPresent = time / (1000 * 60 * 60) > 0;
            formatTime(time, mStringBuilder, hoursPresent);
            mStringBuilder.insert(0, ' ');
            mStringBuilder.append(' ');
            mSpanBuilder.replace(0, mSpanBuilder.length(), mStringBuilder.toString());
            // The span starts at index 1, so the leading space stays unstyled and the trailing
            // space is outlined.
            mSpanBuilder.setSpan(mOutlineSpan, 1, mSpanBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            mTextView.setText(mSpanBuilder);
            ((View) mTextView.getParent()).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onThumbnailRequestResultFinished(boolean suc, long result) {

    }

    public static void formatTime(long milliseconds, StringBuilder stringBuilder, boolean showHour) {
        // Clears the builder so the same instance can be reused on every call.
        stringBuilder.setLength(0);
        if (milliseconds < 0) {
            stringBuilder.append("--");
        }

        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        // Reduces seconds and minutes to remainders. For example, 3725000 ms gives 1 hour, 2
        // minutes and 5 seconds.
        seconds -= minutes * 60;
        minutes -= hours * 60;

        // Hours appear when nonzero or when forced, and minutes are then zero-padded. For example,
        // 65000 ms without showHour gives "1:05".
        if (hours > 0 || showHour) {
            stringBuilder.append(hours).append(':');
            if (minutes < 10) {
                stringBuilder.append('0');
            }
        }

        stringBuilder.append(minutes).append(':');
        if (seconds < 10) {
            stringBuilder.append('0');
        }
        stringBuilder.append(seconds);
    }
}
