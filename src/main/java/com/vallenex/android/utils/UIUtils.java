package com.vallenex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.VodFilterGroup;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.ItvSession;
import com.vallenex.android.widget.TextDrawable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Formatting and lookup helpers for what the screens show.
 */
public final class UIUtils {

    private static final String FALLBACK_LANGUAGE = "eng";
    private static final long FULLSCREEN_ANIMATION_MILLIS = 300;
    /** A channel logo takes this share of the poster's shorter side. */
    private static final float CHANNEL_LOGO_SHARE = 0.6f;

    private UIUtils() {
    }

    /**
     * @return the current language as an ISO 639-2 code (e.g. "eng"), the form the configuration
     *         and the VOD filters use
     */
    public static String getCurrentLanguageCode() {
        // getISO3Language throws MissingResourceException for a language that has no three-letter
        // code.
        return Locale.getDefault().getISO3Language();
    }

    /**
     * Picks the text for the current language from texts keyed by language code (three- or
     * two-letter), falling back to English, then to any text.
     *
     * @return the text, or null when there is none
     */
    public static String getStringForCurrentLocale(Map<String, String> texts) {
        if (texts == null || texts.isEmpty()) {
            return null;
        }
        Locale locale = Locale.getDefault();
        // The order is three-letter code, two-letter code, "eng", then "en". For a French locale
        // that is "fra", "fr", "eng", "en".
        for (String code : new String[]{locale.getISO3Language(), locale.getLanguage(), FALLBACK_LANGUAGE,
                Locale.ENGLISH.getLanguage()}) {
            String text = texts.get(code);
            if (text != null) {
                return text;
            }
        }
        // The map's iteration order decides which text is used here. For a HashMap that order is
        // not fixed.
        return texts.values().iterator().next();
    }

    /**
     * @param hex a code point in hex, e.g. "e97f" (an icon of the icon font)
     * @throws NumberFormatException when it is not hex
     */
    public static char getCharFromHex(String hex) {
        // The value must be at most ffff. The cast keeps only the low 16 bits, so "1f600" gives
        // f600.
        return (char) Integer.parseInt(hex.trim(), 16);
    }

    /**
     * A multiscreen icon: the icon-font glyph at hex in colorRes.
     */
    public static Drawable getMSCSDrawable(Context context, String hex, int colorRes, int selectedColorRes) {
        return getMSCSDrawableWihState(context, hex, colorRes, selectedColorRes);
    }

    /**
     * A multiscreen icon that takes selectedColorRes while its view is selected or checked.
     */
    public static Drawable getMSCSDrawableWihState(Context context, String hex, int colorRes, int selectedColorRes) {
        return new TextDrawable(context, String.valueOf(getCharFromHex(hex)), colorRes, selectedColorRes);
    }

    /**
     * @return the locale's short date pattern, with the year
     */
    public static String getOtherYearDatePattern() {
        return ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())).toPattern();
    }

    /**
     * @return the locale's short date pattern without the year, for dates of the current year
     */
    public static String getCurrentYearDatePattern() {
        return removeYear(getOtherYearDatePattern());
    }

    public static SimpleDateFormat createOtherYearDateFormat() {
        return new SimpleDateFormat(getOtherYearDatePattern(), Locale.getDefault());
    }

    /**
     * Removes the year field and the separators joining it from a date pattern, e.g. "MMM d, y"
     * gives "MMM d" and "y-MM-dd" gives "MM-dd".
     */
    public static String removeYear(String pattern) {
        // The first pass removes a leading year and its separators, up to the next letter or
        // quote. The second removes a year together with the separators before it. For example,
        // "d.M.yy" gives "d.M". Letters and quotes stop the match, so quoted literals stay.
        return pattern.replaceAll("^y+[^a-zA-Z']*", "").replaceAll("[^a-zA-Z']*y+", "").trim();
    }

    /**
     * @return e.g. "S2 E5"; a number of 0 or less is left out
     */
    public static String getSeasonEpisodeString(Context context, int season, int episode) {
        StringBuilder builder = new StringBuilder();
        // When both numbers are 0 or less, the result is an empty string. An episode alone gives
        // e.g. "E5".
        if (season > 0) {
            builder.append(context.getString(R.string.season_brief)).append(season);
        }
        if (episode > 0) {
            // The space goes in only when a season part comes first.
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(context.getString(R.string.episode_brief)).append(episode);
        }
        return builder.toString();
    }

    /**
     * The episode of a live season to show first: the one with the URI, else the last one whose
     * main source has started.
     *
     * @return its index, or -1 when none qualifies
     */
    public static int getSelectedEpisodePositionLive(String uri, List<? extends EpisodeItem> episodes) {
        // An exact URI match wins even when that episode hasn't started yet.
        if (uri != null) {
            for (int i = 0; i < episodes.size(); i++) {
                if (uri.equals(episodes.get(i).getUri())) {
                    return i;
                }
            }
        }
        long now = System.currentTimeMillis();
        int selected = -1;
        long selectedStart = Long.MIN_VALUE;
        for (int i = 0; i < episodes.size(); i++) {
            EpisodeItem episode = episodes.get(i);
            // Episodes without a main source can't be placed in time and are skipped.
            if (episode.getMainSource() == null) {
                continue;
            }
            long start = episode.getMainSource().getStartDateTime();
            // The latest start that is not after now wins. Starts of 10:00, 11:00 and 12:00
            // checked at 11:30 select index 1. Because the comparison is strictly greater, equal
            // starts keep the earlier index.
            if (start <= now && start > selectedStart) {
                selected = i;
                selectedStart = start;
            }
        }
        return selected;
    }

    /**
     * @return the URL of the item's wide (details) image at that size
     */
    public static String getBackgroundImageUrl(ItvEdgeManager edge, CommonInfo info, int width, int height) {
        return edge.getThumbnail(info, ImageUsage.DETAILS, width, height);
    }

    /**
     * @return the URL of the item's poster (browse) image at that size
     */
    public static String getCardImageUrl(ItvEdgeManager edge, CommonInfo info, int width, int height) {
        return edge.getThumbnail(info, ImageUsage.BROWSE, width, height);
    }

    /**
     * @return e.g. "$3.99 / 2d" (price left out unless asked for); the rent time is in hours and
     *         shown in days when it is whole days
     */
    public static String formatRentPriceDuration(Purchasable asset, boolean includePrice, Context context,
                                                 SessionDataManager sessionDataManager) {
        StringBuilder builder = new StringBuilder();
        if (includePrice) {
            String price = sessionDataManager.getCurrencyFormatter().format(asset.getPrice());
            String currency = sessionDataManager.getCurrency();
            // With no currency, only the formatted price is shown.
            if (currency == null) {
                builder.append(price);
            } else if (sessionDataManager.isCurrencyPrefixed()) {
                builder.append(currency).append(price);
            } else {
                // Prefixed gives e.g. "$3.99". Otherwise a space separates the two, as in "3.99
                // EUR".
                builder.append(price).append(' ').append(currency);
            }
        }
        int hours = asset.getRentTime();
        // With a rent time of 0 or less, only the price is shown, or an empty string when the
        // price is left out.
        if (hours > 0) {
            if (builder.length() > 0) {
                builder.append(" / ");
            }
            // For example, 48 hours shows as 2 with day_short, while 36 stays as 36 with
            // hour_short.
            if (hours % 24 == 0) {
                builder.append(hours / 24).append(context.getString(R.string.day_short));
            } else {
                builder.append(hours).append(context.getString(R.string.hour_short));
            }
        }
        return builder.toString();
    }

    /**
     * @return the position of the item with the URI in the list, or 0
     */
    public static int getSelectedEpisodePosition(String uri, List<? extends CommonInfo> items) {
        // A null URI or no match gives 0, so the first item is preselected. The live variant
        // returns -1 instead.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).getUri())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * @return the channel logo usage for a channel, else the wide image for landscape posters
     *         and the poster image otherwise
     */
    public static ImageUsage getImageUsage(CommonInfo item, boolean isHorizontal) {
        if (item instanceof TvChannel) {
            return ImageUsage.CH_LOGO;
        }
        return isHorizontal ? ImageUsage.DETAILS : ImageUsage.BROWSE;
    }

    /**
     * @return the edge of a square channel logo placed on a poster side of that length
     */
    public static int getChannelLogoSize(int posterSide) {
        // For example, a 200 px side gives a 120 px logo.
        return Math.round(posterSide * CHANNEL_LOGO_SHARE);
    }

    /**
     * A promise of the item's image through the session's edge client.
     *
     * @param useDefaultImage a placeholder stands in when the item has no image
     * @param optionalTags    image tags preferred
     * @param mandatoryTags   image tags required
     * @param keepInMemory    whether the bitmap stays in the memory cache
     */
    public static ImagePromise makeImagePromise(CommonInfo item, ImageUsage usage, int width, int height,
                                                boolean useDefaultImage, Collection<?> optionalTags,
                                                Collection<?> mandatoryTags, boolean keepInMemory) {
        // Tags are turned into strings with String.valueOf, so a null tag becomes "null".
        ImageRequest.Builder builder = new ImageRequest.Builder(ItvSession.getInstance().getEdgeManager(), width, height)
                .setCommonInfo(item)
                .setImageUsage(usage)
                .setUseDefaultImage(useDefaultImage)
                .addTagsOptional(toStrings(optionalTags))
                .addTagsMandatory(toStrings(mandatoryTags));
        return new ImagePromise(builder, keepInMemory);
    }

    private static List<String> toStrings(Collection<?> values) {
        // A null collection throws NullPointerException. Pass an empty one when there are no tags.
        List<String> strings = new ArrayList<>(values.size());
        for (Object value : values) {
            strings.add(String.valueOf(value));
        }
        return strings;
    }

    /**
     * Draws a drawable resource into a bitmap of its intrinsic size.
     */
    public static Bitmap convertToBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes of 0 or
        // less. Such drawables get a 1x1 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A cheap blur: the bitmap scaled down by the radius and back up with filtering.
     */
    public static Bitmap blurImage(Bitmap source, int radius) {
        // A radius of 20 gives a factor of 5, so 1000x500 shrinks to 200x100 and scales back up. A
        // radius below 8 gives factor 1, which is an unblurred copy.
        int factor = Math.max(1, radius / 4);
        // The floor of 1 keeps tiny bitmaps from scaling to a zero size, which createScaledBitmap
        // rejects.
        int width = Math.max(1, source.getWidth() / factor);
        int height = Math.max(1, source.getHeight() / factor);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
    }

    /**
     * @return the space the status and navigation bars take from the window's edges
     */
    public static Rect getSystemUiInsets(Window window) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(window.getDecorView());
        // A decor view that isn't attached yet has no insets. This is reported as all zeros.
        if (insets == null) {
            return new Rect();
        }
        return new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }

    /**
     * Height comes before width. The view must already have layout params, or this throws
     * NullPointerException.
     */
    public static void setLayoutParams(View view, int height, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * Slides the view vertically from one offset to another, leaving it with the visibility.
     */
    public static void fullscreenTranslateAnimation(final View view, int fromY, int toY, final int visibility) {
        Animation animation = new TranslateAnimation(0, 0, fromY, toY);
        runFullscreenAnimation(view, animation, visibility);
    }

    /**
     * Fades the view from one alpha to another, leaving it with the visibility.
     */
    public static void fullscreenAlphaAnimation(final View view, float fromAlpha, float toAlpha, final int visibility) {
        runFullscreenAnimation(view, new AlphaAnimation(fromAlpha, toAlpha), visibility);
    }

    private static void runFullscreenAnimation(final View view, Animation animation, final int visibility) {
        // Every fullscreen slide or fade lasts 300 ms.
        animation.setDuration(FULLSCREEN_ANIMATION_MILLIS);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so that a hidden view can be seen while it slides or
                // fades in.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The requested visibility applies only at the end, so e.g. View.GONE hides the
                // view after it has slid out.
                view.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Stops any animation still running on the view, so the new one starts from its own from
        // value.
        view.clearAnimation();
        view.startAnimation(animation);
    }

    /**
     * @return a copy holding only the filters shown to the user
     */
    public static ArrayList<VodFilterItem> removeHiddenFilters(List<VodFilterItem> filters) {
        ArrayList<VodFilterItem> visible = new ArrayList<>();
        for (VodFilterItem filter : filters) {
            if (filter.isVisible()) {
                visible.add(filter);
            }
        }
        return visible;
    }

    /**
     * @return copies of the groups with only their shown filters; groups left empty are dropped
     */
    public static ArrayList<VodFilterGroup> removeHiddenFiltersAndGroups(List<VodFilterGroup> groups) {
        ArrayList<VodFilterGroup> visible = new ArrayList<>();
        for (VodFilterGroup group : groups) {
            // Groups are rebuilt and not changed, so the input groups keep their hidden filters.
            List<VodFilterItem> filters = removeHiddenFilters(group.getFilters());
            if (!filters.isEmpty()) {
                visible.add(new VodFilterGroup(group.getId(), group.getName(), filters));
            }
        }
        return visible;
    }

    /**
     * Removes the filters shown to the user from the list; hidden ones stay applied.
     */
    public static void clearVisibleAppliedFilters(List<VodFilterItem> appliedFilters) {
        // Removing through the iterator avoids ConcurrentModificationException. The list must
        // support removal.
        for (Iterator<VodFilterItem> iterator = appliedFilters.iterator(); iterator.hasNext(); ) {
            if (iterator.next().isVisible()) {
                iterator.remove();
            }
        }
    }
}
