/*
 * Draws a run of text with an outline: it strokes the text in the outline color first, then fills
 * it on top using the paint's own color and style.
 */
package com.vallenex.android.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class OutlineSpan extends ReplacementSpan {

    private int mStrokeColor = Color.BLACK;
    private float mStrokeWidth = 2;

    public void setOutlineColor(int color) {
        mStrokeColor = color;
    }

    public void setOutlineStrokeWidth(float width) {
        mStrokeWidth = width;
    }

    @Override
    public int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        // Adds a fixed 20 px to the measured width to leave room for the stroke; this stays 20 px
        // whatever stroke width is set.
        return (int) paint.measureText(charSequence.toString().substring(start, end)) + 20;
    }

    @Override
    public void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, Paint paint) {

        int textColor = paint.getColor();
        Paint.Style style = paint.getStyle();

        paint.setColor(mStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mStrokeWidth);

        // Outline pass first, so the fill drawn next covers the inner half of the stroke.
        canvas.drawText(charSequence, start, end, x, y, paint);

        // Restores the saved color and style for the fill pass; the stroke width is left as set.
        paint.setColor(textColor);
        paint.setStyle(style);

        canvas.drawText(charSequence, start, end, x, y, paint);
    }
}
