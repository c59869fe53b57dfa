package com.vallenex.android.utils;

import android.content.Context;

import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.Purchasable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Formatting and lookup helpers for what the screens show.
 */
public final class UIUtils {

    private static final String FALLBACK_LANGUAGE = "eng";

    private UIUtils() {
    }

    /**
     * @return the current language as an ISO 639-2 code (e.g. "eng"), the form the configuration
     *         and the VOD filters use
     */
    public static String getCurrentLanguageCode() {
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
        for (String code : new String[]{locale.getISO3Language(), locale.getLanguage(), FALLBACK_LANGUAGE,
                Locale.ENGLISH.getLanguage()}) {
            String text = texts.get(code);
            if (text != null) {
                return text;
            }
        }
        return texts.values().iterator().next();
    }

    /**
     * @param hex a code point in hex, e.g. "e97f" (an icon of the icon font)
     * @throws NumberFormatException when it is not hex
     */
    public static char getCharFromHex(String hex) {
        return (char) Integer.parseInt(hex.trim(), 16);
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
        return pattern.replaceAll("^y+[^a-zA-Z']*", "").replaceAll("[^a-zA-Z']*y+", "").trim();
    }

    /**
     * @return e.g. "S2 E5"; a number of 0 or less is left out
     */
    public static String getSeasonEpisodeString(Context context, int season, int episode) {
        StringBuilder builder = new StringBuilder();
        if (season > 0) {
            builder.append(context.getString(R.string.season_brief)).append(season);
        }
        if (episode > 0) {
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
            if (episode.getMainSource() == null) {
                continue;
            }
            long start = episode.getMainSource().getStartDateTime();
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
            if (currency == null) {
                builder.append(price);
            } else if (sessionDataManager.isCurrencyPrefixed()) {
                builder.append(currency).append(price);
            } else {
                builder.append(price).append(' ').append(currency);
            }
        }
        int hours = asset.getRentTime();
        if (hours > 0) {
            if (builder.length() > 0) {
                builder.append(" / ");
            }
            if (hours % 24 == 0) {
                builder.append(hours / 24).append(context.getString(R.string.day_short));
            } else {
                builder.append(hours).append(context.getString(R.string.hour_short));
            }
        }
        return builder.toString();
    }
}
