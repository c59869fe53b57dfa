/*
 * Keeps a stripe's shown flag fixed while setTitles may replace its per-locale titles; getTitle
 * resolves the current locale from whichever map was set last.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.collection.ArrayMap;

import com.vallenex.android.utils.UIUtils;

/**
 * Holds the shown flag and the localized titles of a stripe.
 */

class StripeTitle {

    final boolean isShown;
    private ArrayMap<String, String> titles;

    StripeTitle(boolean isShown, ArrayMap<String, String> titles) {
        this.isShown = isShown;
        this.titles = titles;
    }

    void setTitles(ArrayMap<String, String> titles) {
        this.titles = titles;
    }

    String getTitle() {
        return UIUtils.getStringForCurrentLocale(titles);
    }

}
