/*
 * Wraps text around a view at the start of a TextView by indenting the text's first lines by the
 * floating view's width, for about as many lines as fit in that view's height. A
 * LeadingMarginSpan2 gives the margin only to those lines. Both views must already be measured,
 * because all sizes come from their measured dimensions.
 */
package com.vallenex.android.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FloatingTextHelper {


    public static void floatText(String text, View floating, TextView textView) {
        if (TextUtils.isEmpty(text)) {
            textView.setText("");
            return;
        }

        int floatingHeight = floating.getMeasuredHeight();
        int floatingWidth = 0;
        if (floating.getVisibility() == View.VISIBLE && floating.getMeasuredWidth() > 0) {
            // A hidden or unmeasured floating view leaves the margin at zero, so the text starts
            // flush.
            floatingWidth = floating.getMeasuredWidth() + floating.getPaddingRight();
        }

        // Text size stands in for line height and the division truncates. Example: a 100 px tall
        // view with 28 px text gives 3 indented lines.
        int lines = (int) (floatingHeight / textView.getPaint().getTextSize());

        SpannableString span = SpannableString.valueOf(text);

        FloatingTextLeadingMarginSpan floatingSpan = new FloatingTextLeadingMarginSpan(lines, floatingWidth);

        int spanLength = span.length();
        span.setSpan(floatingSpan, 0, spanLength, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);

        textView.setText(span);
        ((RelativeLayout.LayoutParams) textView.getLayoutParams()).getRules()[RelativeLayout.RIGHT_OF] = 0;
    }

    /**
     * Margin in pixels and line count are fixed when the span is built.
     */
    public static class FloatingTextLeadingMarginSpan implements LeadingMarginSpan.LeadingMarginSpan2 {

        private int margin;

        private int lines;

        public FloatingTextLeadingMarginSpan(int lines, int margin) {
            this.margin = margin;
            this.lines = lines;
        }

        /**
         * The layout flags each of the first `lines` lines of a paragraph as first, so only
         * those lines get the margin.
         */
        public int getLeadingMargin(boolean first) {
            return first ? margin : 0;
        }

        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
            // Do nothing
        }

        public int getLeadingMarginLineCount() {
            return lines;
        }
    }
}
