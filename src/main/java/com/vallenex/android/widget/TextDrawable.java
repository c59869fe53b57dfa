/*
 * A drawable that renders a string, usually an icon-font glyph, sized to the smaller side of its
 * bounds and centered vertically. draw reads the drawable state to choose a normal or a selected
 * color, and applies any alpha given through setAlpha. The typeface is loaded once from the app
 * assets and kept in a static field shared by all instances. isSupported is a separate helper that
 * tests whether a string draws anything at all in the default typeface.
 */
package com.vallenex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import com.vallenex.android.R;

public class TextDrawable extends Drawable {

    /**
     * Cached for all instances after the first getIcoFont call.
     */
    private static Typeface typeface;

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textRect = new Rect();

    private final String mText;
    private final int mNormalStateColor;
    private final int mSelectedStateColor;

    /**
     * -1 means no alpha has been set; values outside 0..255 are ignored in draw.
     */
    private int alpha = -1;

    public TextDrawable(Context context, int textResId) {
        this(context, context.getResources().getString(textResId));
    }

    public TextDrawable(Context context, char text) {
        // White in the normal state, the primary color when selected or checked.
        this(context, String.valueOf(text), android.R.color.white, R.color.primary);
    }

    public TextDrawable(Context context, String text) {
        this(context, text, android.R.color.white, R.color.primary);
    }

    public TextDrawable(Context context, String text, int defaultColor) {
        // Same color for both states, so state changes do not change the color.
        this(context, text, defaultColor, defaultColor);
    }

    public TextDrawable(Context context, String text, int normalStateColorRes, int activeStateColorRes) {
        mNormalStateColor = ResourcesCompat.getColor(context.getResources(), normalStateColorRes, null);
        mSelectedStateColor = ResourcesCompat.getColor(context.getResources(), activeStateColorRes, null);
        paint.setTypeface(getIcoFont(context));
        paint.setTextAlign(Paint.Align.LEFT);

        mText = text;
    }

    public static Typeface getIcoFont(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "minerva10icons.ttf");
        }

        return typeface;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect r = getBounds();
        final int width = r.width();
        final int height = r.height();
        // Text size equals the shorter side; for example, 48x32 bounds give 32 px text.
        int textSize = Math.min(width, height);

        int color = mNormalStateColor;

        final int[] states = getState();
        // Either a selected or a checked state picks the selected color.
        for (int state : states) {
            switch (state) {
                case android.R.attr.state_selected:
                case android.R.attr.state_checked:
                    color = mSelectedStateColor;
                    break;
            }
        }

        paint.setColor(color);

        if (alpha >= 0 && alpha <= 255) paint.setAlpha(alpha);

        // draw text
        paint.setTextSize(textSize);
        paint.getTextBounds(mText, 0, mText.length(), textRect);
        // Centers the glyph's ink box: the top gap is (height - inkHeight) / 2, and subtracting
        // textRect.bottom, the ink below the baseline, places the baseline. Example: height 32
        // with ink from -20 to 4 gives 4 + 24 - 4 = 24.
        final float textBottom = (height - textRect.height()) / 2f + textRect.height() - textRect.bottom;

        canvas.drawText(mText, 0, textBottom, paint);
    }


    /**
     * Draws the text in black onto a blank 144 px bitmap and returns whether any pixel changed, so
     * a string with no visible glyph in the default typeface gives false.
     */
    public static boolean isSupported(Context context, String text) {
        float scale = context.getResources().getDisplayMetrics().density;

        int size = 144;

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Copied before drawing, so it stays a blank reference to compare against.
        Bitmap compareBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);

        Canvas canvas = new Canvas(bitmap);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.rgb(0, 0, 0));
        // 14 dp converted to pixels using the screen density.
        textPaint.setTextSize((int) (14 * scale));
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        int x = (bitmap.getWidth() - textBounds.width()) / 2;
        int y = (bitmap.getHeight() + textBounds.height()) / 2;
        canvas.drawText(text, x, y, textPaint);

        boolean ret = !compareBitmap.sameAs(bitmap);

        compareBitmap.recycle();
        bitmap.recycle();

        return ret;
    }

    @Override
    public boolean isStateful() {
        // Returning true tells owners to pass drawable state on, which draw reads to pick the
        // color.
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * Color filters are ignored; the color comes only from the state colors.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        // Do nothing
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
