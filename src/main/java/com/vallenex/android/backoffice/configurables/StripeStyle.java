/*
 * Packs a stripe's layout choices into single-bit int flags and turns backoffice labels into those
 * flags. The static get helpers parse the labels, the constructor stores the results, and the
 * instance predicates compare one field with one constant. getStripeMask ORs the fields into one
 * int, and the static isSuperhero and shouldShowExpandedMetadata test such a mask bit by bit, so
 * every flag must keep a bit of its own.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.annotation.IntDef;

import com.vallenex.android.ItvSession;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.Set;

public class StripeStyle {
    // Container types
    public static final int REGULAR = 1 << 4;
    public static final int SUPERHERO = 1 << 6;
    /**
     * The container values are REGULAR 16, HERO 32, SUPERHERO 64, SQUARE 4 and UNKNOWN 8, one bit
     * each.
     */
    static final int HERO = 1 << 5;
    static final int SQUARE = 1 << 2;
    public static final int UNKNOWN = 1 << 3;

    /**
     * HORIZONTAL 1 and VERTICAL 2 take the two lowest bits, below SQUARE's 4.
     */
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 1 << 1;

    // Metadata visibility types
    public static final int METADATA_VISIBLE_ALWAYS = 1 << (9 - 2);
    /**
     * The shifts give 128, 256 and 512.
     */
    public static final int METADATA_VISIBLE_ON_FOCUS = 1 << (10 - 2);
    public static final int METADATA_VISIBLE_NEVER = 1 << (11 - 2);

    // Stripe title visibility types
    public static final int CONTENT_TITLE_VISIBLE_ALWAYS = 1 << (14 - 2);
    /**
     * The shifts give 4096, 8192 and 16384.
     */
    public static final int CONTENT_TITLE_VISIBLE_ON_FOCUS = 1 << (15 - 2);
    public static final int CONTENT_TITLE_VISIBLE_NEVER = 1 << (16 - 2);

    // Progress bar visibility
    public static final int PROGRESS_BAR_SHOWN = 1 << (11 - 1);
    /**
     * PROGRESS_BAR_SHOWN is 1024 and HIDDEN 2048, between the metadata bits and the content title
     * bits and overlapping neither.
     */
    public static final int PROGRESS_BAR_HIDDEN = 1 << (12 - 1);

    // Show metadata expanded mode in horizontal stripeType
    public static final int SHOW_EXPANDED_METADATA_OFF = 0;
    /**
     * OFF is zero, so it adds no bit to a mask; ON is 32768, the highest flag here.
     */
    public static final int SHOW_EXPANDED_METADATA_ON = 1 << 15;

    /*
     * NOTE: Stripe type & item style are quite exclusive (so to say). They both occupy only few bits
     * so I think it's safe to extend the range of supported types out of the boundaries of the
     * enumerated values. But this is important!!! (!= optional) -> in the future if we add more stripe
     * of item styles they still must be exclusive,  otherwise we will not be able to mix and match
     * them any longer. It's not only recommended but the requirement.
     */

    @IntDef(value = {HORIZONTAL, VERTICAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemStyle {}

    /** See {@link StripeStyle}<em>.METADATA_VISIBLE_*</em> values */
    @IntDef(value = {METADATA_VISIBLE_ALWAYS, METADATA_VISIBLE_ON_FOCUS, METADATA_VISIBLE_NEVER})
    @Retention(RetentionPolicy.SOURCE)
    @interface MetadataVisibility {}

    @IntDef(value = {CONTENT_TITLE_VISIBLE_ALWAYS, CONTENT_TITLE_VISIBLE_ON_FOCUS, CONTENT_TITLE_VISIBLE_NEVER})
    @Retention(RetentionPolicy.SOURCE)
    @interface ContentTitleVisibility {}

    @IntDef(value = {PROGRESS_BAR_SHOWN, PROGRESS_BAR_HIDDEN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProgressBarVisibility {}

    @IntDef(value = SHOW_EXPANDED_METADATA_ON)
    @Retention(RetentionPolicy.SOURCE)
    @interface ShowExpandedMetadataFlag {}

    @IntDef(value = {REGULAR, SUPERHERO, HERO, SQUARE, UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface StripeType {}


    public final int itemStyle;
    public final int stripeType; // Stripe layout type: either super-hero or the regular one
    public final int metadataVisibility; // Type of visibility: always visible, visible on focused, never visible
    public final int contentTitleVisibility;
    public final int progressBarVisibility;
    public final int showExpandedMetadataFlag; // Whether metadata is shown in expanded mode
    public final boolean wrap;
    public final boolean autoAdvance;
    public final int rotationFrequency;
    public final Collection<String> imageTagsMandatory;
    public final Collection<String> imageTagsOptional;

    /**
     * Parameter order differs from field order (itemStyle comes fourth, the expanded flag last),
     * and most parameters are plain ints, so a swapped argument still compiles.
     */
    StripeStyle(int stripeType, int metadataVisibility, int progressBarVisibility, int itemStyle,
                int contentTitleVisibility, boolean wrap, boolean autoAdvance, int rotationFrequency,
                Set<String> imageTagsMandatory, Set<String> imageTagsOptional, @ShowExpandedMetadataFlag int showExpandedMetadataFlag) {
        this.stripeType = stripeType;
        this.metadataVisibility = metadataVisibility;
        this.progressBarVisibility = progressBarVisibility;
        this.itemStyle = itemStyle;
        this.contentTitleVisibility = contentTitleVisibility;
        this.wrap = wrap;
        this.autoAdvance = autoAdvance;
        this.rotationFrequency = rotationFrequency;
        this.imageTagsMandatory = imageTagsMandatory;
        this.imageTagsOptional = imageTagsOptional;
        this.showExpandedMetadataFlag = showExpandedMetadataFlag;
    }

    public boolean isSuperhero() {
        return isSuperhero(stripeType);
    }

    public boolean isMetadataVisible() {
        return metadataVisibility == METADATA_VISIBLE_ALWAYS;
    }

    public boolean isMetadataVisibleOnFocus() {
        return metadataVisibility == METADATA_VISIBLE_ON_FOCUS;
    }

    public boolean isMetadataVisibleNever() {
        return metadataVisibility == METADATA_VISIBLE_NEVER;
    }

    public boolean isContentTitleVisible() {
        return contentTitleVisibility == CONTENT_TITLE_VISIBLE_ALWAYS;
    }

    public boolean isContentTitleVisibleOnFocus() {
        return contentTitleVisibility == CONTENT_TITLE_VISIBLE_ON_FOCUS;
    }

    public boolean isContentTitleVisibleNever() {
        return contentTitleVisibility == CONTENT_TITLE_VISIBLE_NEVER;
    }

    public boolean isHorizontal() {
        return itemStyle == HORIZONTAL;
    }

    public boolean isProgressBarVisible() {
        return progressBarVisibility == PROGRESS_BAR_SHOWN;
    }

    public boolean shouldShowExpandedMetadata() {
        // Needs the ON flag, METADATA_VISIBLE_ALWAYS, HORIZONTAL items and a stripe type equal to
        // REGULAR; unlike the static overload, it compares the type for equality instead of
        // testing a bit.
        return showExpandedMetadataFlag == SHOW_EXPANDED_METADATA_ON && isMetadataVisible() && isHorizontal() && stripeType == REGULAR;
    }

    static boolean isStripeStyleSupported(@StripeType int stripeType) {
        // SUPERHERO 64 or REGULAR 16 pass at once; HERO 32 has the UNKNOWN bit clear, so it passes
        // only if the session reports hero stripes supported; UNKNOWN 8 always fails. The session
        // is asked only when the first two tests fail.
        return isSuperhero(stripeType) || (stripeType & REGULAR) != 0
                || ((stripeType & UNKNOWN) == 0 && ItvSession.getInstance().isHeroStripeSupported());
    }

    private static final String ITEM_ON = "On";
    private static final String ITEM_ON_FOCUS = "On Selected";

    @ItemStyle
    static int getItemStyle(String itemStyle) {
        // "Landscape" gives HORIZONTAL and "Square" gives SQUARE; "Portrait" and every other label
        // give VERTICAL, while null throws NullPointerException.
        switch (itemStyle) {
            case "Square":
                return SQUARE;
            case "Landscape":
                return HORIZONTAL;
            case "Portrait":
            default:
                return VERTICAL;
        }
    }

    @ProgressBarVisibility
    static int getProgressBarVisibility(String progressBarVisibility) {
        // Only the exact, case-sensitive label "On" shows the bar; null or any other text hides
        // it.
        return isOn(progressBarVisibility) ? PROGRESS_BAR_SHOWN : PROGRESS_BAR_HIDDEN;
    }


    static boolean isOn(String visibility) {
        return StripeStyle.ITEM_ON.equals(visibility);
    }

    @MetadataVisibility
    static int getMetadataVisibility(String visibility) {
        // Metadata uses the label "All On" where the other parsers use "On"; "On Selected" gives
        // ON_FOCUS, and anything else, null included, gives NEVER.
        if ("All On".equals(visibility)) {
            return METADATA_VISIBLE_ALWAYS;
        } else {
            return "On Selected".equals(visibility)
                    ? METADATA_VISIBLE_ON_FOCUS
                    : METADATA_VISIBLE_NEVER;
        }
    }

    @ContentTitleVisibility
    static int getContentTitleVisibility(String visibility) {
        // "On" gives ALWAYS, "On Selected" gives ON_FOCUS, and any other label or null gives
        // NEVER.
        if (ITEM_ON.equals(visibility)) {
            return CONTENT_TITLE_VISIBLE_ALWAYS;
        } else {
            return ITEM_ON_FOCUS.equals(visibility) ?
                    CONTENT_TITLE_VISIBLE_ON_FOCUS : CONTENT_TITLE_VISIBLE_NEVER;
        }
    }

    static int getShowExpandedMetadataFlag(boolean showExpandedMetadata) {
        return showExpandedMetadata ? SHOW_EXPANDED_METADATA_ON : SHOW_EXPANDED_METADATA_OFF;
    }

    @StripeType
    static int getStripeType(String type) {
        // Only "superhero", "hero" and "default" are known; anything else gives UNKNOWN, which
        // isStripeStyleSupported rejects. Null throws NullPointerException.
        switch (type) {
            case "superhero":
                return SUPERHERO;
            case "hero":
                return HERO;
            case "default":
                return REGULAR;
            default:
                return UNKNOWN;
        }
    }

    public int getStripeMask() {
        // A superhero stripe's mask is just 64, dropping all other flags. Otherwise, for example,
        // REGULAR 16 | ALWAYS 128 | SHOWN 1024 | HORIZONTAL 1 | expanded ON 32768 gives 33937.
        // Content title visibility, wrap and the rotation fields never enter the mask.
        if (isSuperhero()) {
            return SUPERHERO;
        } else {
            return stripeType | metadataVisibility | progressBarVisibility | itemStyle | showExpandedMetadataFlag;
        }
    }

    public int getItemMask() {
        // For non-superhero stripes itemStyle is already in the stripe mask, so the result is
        // unchanged; for a superhero stripe with HORIZONTAL items it gives 64 | 1 = 65.
        return getStripeMask() | itemStyle;
    }

    public static boolean isSuperhero(@StripeType int stripeType) {
        return (stripeType & SUPERHERO) != 0;
    }

    public static boolean shouldShowExpandedMetadata(int stripMask) {
        // Tests each required bit separately: 33937 from the example above passes all four checks,
        // while a superhero mask of 64 fails at the first.
        return (stripMask & SHOW_EXPANDED_METADATA_ON) != 0
                && (stripMask & METADATA_VISIBLE_ALWAYS) != 0
                && (stripMask & HORIZONTAL) != 0
                && (stripMask & REGULAR) != 0;
    }

}
