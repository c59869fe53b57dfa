/*
 * Holds a stripe button's visibility, per-locale titles and navigation target, and turns
 * configuration strings into those values. The package-private static helpers parse the labels and
 * the constructor stores the results; getTitle resolves the current locale's entry through
 * UIUtils.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.annotation.IntDef;
import androidx.collection.ArrayMap;

import com.vallenex.android.utils.UIUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes a stripe button that is mapped to a page or an action.
 */
public class StripeButton {

    public static final int NONE = -1;
    public static final int NAVIGATE_TO_GRID_OF_POSTERS = 1;
    public static final int NAVIGATE_TO_DRAWER_ITEM = 2;
    public static final int NAVIGATE_TO_PAGE = 3;
    public static final int NAVIGATE_TO_EPG = 4;

    @IntDef(value = {NONE, NAVIGATE_TO_GRID_OF_POSTERS, NAVIGATE_TO_DRAWER_ITEM, NAVIGATE_TO_PAGE, NAVIGATE_TO_EPG})
    @Retention(RetentionPolicy.SOURCE)
    @interface TargetType {}


    public enum Visibility {
        SHOWN("On"),
        HIDDEN("Off"),
        CONDITIONAL("Conditional");
        private String visibility;
        Visibility(String visibility) {
            this.visibility = visibility;
        }
        /**
         * Matches the label case-sensitively against "On", "Off" and "Conditional"; any other
         * label, null included, falls back to SHOWN because equals(null) is false.
         */
        static Visibility getVisibility(String visibility) {
            for (Visibility v: values()) {
                if (v.visibility.equals(visibility)) {
                    return v;
                }
            }
            return SHOWN;
        }
    }


    public final StripeButton.Visibility visibility;
    public final ArrayMap<String, String> titles;
    public final int targetType;
    public final String targetPageId;

    StripeButton(StripeButton.Visibility visibility, ArrayMap<String, String> titles, int targetType, String targetPageId) {
        this.visibility = visibility;
        this.titles = titles;
        this.targetType = targetType;
        this.targetPageId = targetPageId;
    }

    public String getTitle() {
        return UIUtils.getStringForCurrentLocale(titles);
    }

    @TargetType
    static int getTargetType(String type) {
        // Both "grid_of_posters" and "default" give NAVIGATE_TO_GRID_OF_POSTERS, any other name
        // gives NONE, and NAVIGATE_TO_DRAWER_ITEM is never returned here; a null name throws
        // NullPointerException, as any switch on a String does.
        switch (type) {
            case "grid_of_posters":
            case "default":
                return NAVIGATE_TO_GRID_OF_POSTERS;
            case "page":
                return NAVIGATE_TO_PAGE;
            case "epg":
                return NAVIGATE_TO_EPG;
        }
        return NONE;
    }
}
