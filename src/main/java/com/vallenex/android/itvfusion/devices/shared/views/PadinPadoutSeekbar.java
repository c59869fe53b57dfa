package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.vallenex.android.utils.PadinPadoutHelper;

/**
 * A seek bar that shades the pad-in at its start and the pad-out at its end, the parts of a
 * recording before and after the programme itself.
 */
public class PadinPadoutSeekbar extends AppCompatSeekBar {

    /** Translucent white, so the pads stand out from the track in either theme. */
    private static final int PAD_COLOR = 0x80FFFFFF;

    private final PadinPadoutHelper padHelper = new PadinPadoutHelper(0, 0, 0);
    private final Paint padPaint = new Paint();

    public PadinPadoutSeekbar(Context context) {
        this(context, null);
    }

    public PadinPadoutSeekbar(Context context, AttributeSet attrs) {
        // Passes the seekBarStyle attribute, so this looks like a plain seek bar. Passing 0 would
        // drop the default style.
        this(context, attrs, androidx.appcompat.R.attr.seekBarStyle);
    }

    public PadinPadoutSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        padPaint.setColor(PAD_COLOR);
        padPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * @param padin  pad-in length in ms
     * @param padout pad-out length in ms
     */
    public void setPadinPadout(int padin, int padout) {
        padHelper.setPadin(padin);
        padHelper.setPadout(padout);
        // Redraws, so the new shading shows at once.
        invalidate();
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        // The superclass constructor calls setMax before the helper exists.
        if (padHelper != null) {
            padHelper.setMax(max);
            invalidate();
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long max = padHelper.getMax();
        long padin = padHelper.getPadin();
        long padout = padHelper.getPadout();
        // Pads that leave no programme time are not shaded, as the helper ignores them too.
        if (max <= 0 || (padin <= 0 && padout <= 0) || padin + padout >= max) {
            return;
        }
        // For example, with a width of 300 px, a max of 3600000 ms and a pad-in of 300000 ms, the
        // pad-in spans 300 * 300000 / 3600000 = 25 px.
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The band is a quarter of the view's height, centred vertically.
        float top = getHeight() / 2f - getHeight() / 8f;
        float bottom = getHeight() / 2f + getHeight() / 8f;
        if (padin > 0) {
            canvas.drawRect(left, top, left + width * padin / max, bottom, padPaint);
        }
        if (padout > 0) {
            canvas.drawRect(left + width * (max - padout) / max, top, left + width, bottom, padPaint);
        }
    }
}
