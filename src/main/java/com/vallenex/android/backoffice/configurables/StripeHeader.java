package com.vallenex.android.backoffice.configurables;

import androidx.collection.ArrayMap;

import com.vallenex.android.utils.UIUtils;

/**
 * The header row of a stripe: whether it is shown, its localized titles and its icon (a glyph of
 * the icon font, '\0' for none).
 */
public class StripeHeader {

    public final boolean isHeaderItemPresented;
    public final char svgId;
    private final ArrayMap<String, String> titles;

    /**
     * Only code in this package builds headers. The map is kept as passed, so later changes to it
     * show in getTitle.
     */
    StripeHeader(boolean isHeaderItemPresented, ArrayMap<String, String> titles, char svgId) {
        this.isHeaderItemPresented = isHeaderItemPresented;
        this.titles = titles;
        this.svgId = svgId;
    }

    /**
     * @return the title in the current locale's language
     */
    public String getTitle() {
        return UIUtils.getStringForCurrentLocale(titles);
    }
}
