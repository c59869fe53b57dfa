/*
 * Models one entry of the navigation menu, parsed from configuration JSON, together with the page
 * of stripes it opens. parseNavItem turns an entry into an immutable NavItem. It takes the content
 * type from the stripe, lets itemType override it, and reuses pages already known by id. Built-in
 * entries are paired with a SystemNavItem that supplies a fallback title. isValid then decides
 * whether the entry can be shown, using a build flag and the installed app list. Static helpers
 * pick a menu item by kind and list the categories of a chosen page.
 */
package com.vallenex.android.backoffice.configurables;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.SyncAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NavItem {
    private static final String TAG = "NavItem";

    /**
     * Ids of the built-in entries, used only by SystemNavItem.
     */
    private static final String HOME_ID = "1";
    private static final String LIVE_TV_ID = "2";
    private static final String ON_DEMAND_ID = "3";
    private static final String RECORDINGS_ID = "4";
    private static final String APPS_MENU_ID = "-1";
    private static final String CUSTOM_APP_ID = "-2";
    private static final String SEARCH_ID = "-3";
    private static final String DIVIDER_ID = "-4";
    private static final String SETTINGS_ID = "-5";
    private static final String PARENTAL_ID = "-6";
    private static final String FULLSCREEN_ID = "-7";

    private static final String DEFAULT_SVG_ID = "e97f";
    /**
     * Hex icon id used when an entry gives none or one that fails to parse; the char form is
     * computed once at class load.
     */
    public static final char DEFAULT_SVG_ID_CHAR = parseSvgId(DEFAULT_SVG_ID);

    /**
     * Names read from the entry's "name" array; equals compares them, and getTitle uses them when
     * no resource title applies.
     */
    private final ArrayMap<String, String> names;
    /**
     * String resource for the title, or -1 when the entry has its own names, is not a SYSTEM
     * entry, or matches no built-in entry.
     */
    private final int titleResourceId;
    public final String id;
    public final Stripe.ContentType contentType;
    public final boolean isHome;
    public final boolean isVod;
    public final Type type;
    public final char svgId;
    /**
     * Shared with other entries that point at the same page id; left out of equals.
     */
    private final NavigationPage page;
    private final boolean isGOP;
    private final boolean isAdvertisement;
    public final String appId;

    /**
     * Built-in menu entries with their title resource and icon. They are looked up by content type
     * to give system entries a default title and to decide whether a page-less entry can be shown.
     */
    public enum SystemNavItem {
        HOME(HOME_ID, R.string.landing_page_title, Stripe.ContentType.UNKNOWN, "e932"),
        LIVE_TV(LIVE_TV_ID, R.string.live_tv, Stripe.ContentType.EPG, "e924"),
        VOD(ON_DEMAND_ID, R.string.on_demand, Stripe.ContentType.VOD, "e977"),
        RECORDINGS(RECORDINGS_ID, R.string.recordings, Stripe.ContentType.Recordings, "e954"),
        APPS_MENU(APPS_MENU_ID, R.string.apps, Stripe.ContentType.APPS_MENU, "e902"),
        CUSTOM_APP(CUSTOM_APP_ID, R.string.apps, Stripe.ContentType.CUSTOM_APP, "e902"),
        SEARCH(SEARCH_ID, R.string.search, Stripe.ContentType.Search, "e961"),
        FULLSCREEN(FULLSCREEN_ID, R.string.empty_message, Stripe.ContentType.Fullscreen, "e97f"),
        PARENTAL(PARENTAL_ID, R.string.empty_message, Stripe.ContentType.Parental, "e980"),
        SETTINGS(SETTINGS_ID, R.string.settings, Stripe.ContentType.Settings, "e966"),
        DIVIDER(DIVIDER_ID, R.string.empty_message, Stripe.ContentType.Divider, "");

        final String id;
        final int title;
        final Stripe.ContentType contentType;
        final String svgId;

        SystemNavItem(String id, int titleRes, Stripe.ContentType contentType, String svgId) {
            this.id = id;
            this.title = titleRes;
            this.contentType = contentType;
            this.svgId = svgId;
        }

        /**
         * Home entries map to HOME whatever their content type.
         */
        static SystemNavItem getByNavItem(boolean isHome, Stripe.ContentType type) {
            if (isHome) return HOME;
            return getByContentType(type);
        }

        /**
         * Returns the first entry in declaration order with this content type, or null; HOME comes
         * first, so UNKNOWN resolves to HOME.
         */
        private static SystemNavItem getByContentType(Stripe.ContentType type) {
            for (final SystemNavItem item : values()) {
                if (item.contentType == type) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Returns the categories of the stripes on one navigation page. The first entry accepted by
     * condition decides the page, even if that page is null. Until such a match, the first entry
     * that has a page is kept as the fallback. With no configuration manager or no page found, the
     * list is empty.
     */
    public static List<ItvParentObject> getCategoriesList(Functions.F1<Boolean, NavItem> condition) {
        final ConfigurationManager configManager = ItvSession.getInstance().getConfigurationsManager();
        NavigationPage page = null;
        if (configManager != null) {
            for (NavItem navItem : configManager.getNavigation()) {
                if (condition.apply(navItem)) {
                    page = navItem.getPage();
                    break;
                }
                if (page == null) {
                    page = navItem.getPage();
                }
            }
        }
        return page != null ? Functions.map(stripe -> stripe.category, page.getStripes()) : Collections.<ItvParentObject>emptyList();
    }


    /**
     * Returns null instead of throwing when a required key is missing or has the wrong type, so
     * callers must skip null entries.
     */
    static NavItem parseNavItem(JSONObject navitem, ArrayMap<String, NavigationPage> nameOfPages) {
        try {
            return parseNavItemExceptional(navitem, nameOfPages);
        } catch (JSONException e) {
            ItvLog.w(TAG, "Ignore NavItem " + navitem.toString(), e);
            return null;
        }
    }

    private static NavItem parseNavItemExceptional(JSONObject navitem, ArrayMap<String, NavigationPage> pageMap) throws JSONException {
        // id, type and itemType are required and throw JSONException if absent; the other keys are
        // optional.
        final String id = navitem.getString("id");
        final Type type = Type.getType(navitem.getString("type"));
        final boolean isHome = navitem.optBoolean("isHome");
        final boolean isVod = navitem.optBoolean("isVod");
        final ArrayMap<String, String> names = ConfigurationManager.getStringsForLocales(navitem.optJSONArray("name"));
        final boolean isGOP = navitem.optBoolean("gridOfPosters");
        Stripe.ContentType contentType = Stripe.ContentType.UNKNOWN;
        NavigationPage page = null;

        final JSONObject pageJson = navitem.optJSONObject("page");
        if (pageJson != null) {
            final String pageId = pageJson.getString("id");
            // A known page id reuses the shared page object and overwrites its names with this
            // entry's names, so the last entry parsed for that page decides them.
            if (pageMap.containsKey(pageId)) {
                page = pageMap.get(pageId);
                page.setNames(names);
            } else {
                page = new NavigationPage(pageJson, names);
            }
        }

        final JSONObject stripeJson = navitem.optJSONObject("stripe");
        if (stripeJson != null) {
            contentType = Stripe.ContentType.getContentType(stripeJson.getString("contentType"));
            // Without an explicit page, the listed content types get a one-stripe page whose id is
            // "gop-" plus the entry id; other types keep no page.
            if (page == null) {
                switch (contentType) {
                    case VOD:
                    case LiveTV:
                    case CONTINUE_WATCHING:
                    case Channels:
                    case Application: {
                        Stripe stripe = Stripe.parseStripe(stripeJson);
                        List<Stripe> stripes = null;
                        if (stripe != null) {
                            // For grid-of-posters entries, the stripe takes the entry's names as
                            // its titles.
                            if(isGOP) {
                                // use same titles as the nav item
                                stripe.setTitles(names);
                            }
                            stripes = new ArrayList<>(1);
                            stripes.add(stripe);
                        }
                        // The page is created even when the stripe failed to parse, with null
                        // stripes, and isValid then rejects the entry.
                        page = new NavigationPage("gop-" + id, names, -1, stripes);
                        break;
                    }
                }
            }
        }

        final JSONObject app = navitem.optJSONObject("app");
        // Empty when there is no app object, and optString never returns null, so appId is never
        // null.
        String appId = app != null
                ? app.optString("id") : "";

        final String itemType = navitem.getString("itemType");
        // itemType overrides the stripe's content type for the listed kinds; any other value keeps
        // the stripe's type, or UNKNOWN.
        switch (itemType) {
            case "epg": {
                contentType = Stripe.ContentType.EPG;
                break;
            }
            case "apps_menu": {
                contentType = Stripe.ContentType.APPS_MENU;
                break;
            }
            case "divider": {
                contentType = Stripe.ContentType.Divider;
                break;
            }
            case "app": {
                contentType = Stripe.ContentType.CUSTOM_APP;
                break;
            }
            case "settings": {
                contentType = Stripe.ContentType.Settings;
                break;
            }
            case "parental_builtin": {
                contentType = Stripe.ContentType.Parental;
                break;
            }
            case "fullscreen": {
                contentType = Stripe.ContentType.Fullscreen;
                break;
            }
        }

        final SystemNavItem systemNavItem = SystemNavItem.getByNavItem(isHome, contentType);

        final char svgId = parseSvgId(navitem.optString("svgId", DEFAULT_SVG_ID));

        // A built-in title is used only for SYSTEM entries without names of their own that match a
        // SystemNavItem. E.g. a "System" entry with itemType "settings" and no names gets
        // R.string.settings.
        final int titleResId = (type == Type.SYSTEM && names.isEmpty() && systemNavItem != null) ? systemNavItem.title : -1;

        final boolean isAd = navitem.optBoolean("isAdvertisement");

        return new NavItem(id, contentType, isHome, isVod, names, titleResId, type, svgId, page, isGOP, isAd, appId);
    }

    private NavItem(String id, Stripe.ContentType contentType, boolean isHome, boolean isVod, ArrayMap<String, String> names, int titleResourceId, Type type, char svgId, NavigationPage page, boolean isGOP, boolean isAdvertisement, String appId) {
        this.id = id;
        this.contentType = contentType;
        this.isHome = isHome;
        this.isVod = isVod;
        this.names = names;
        this.titleResourceId = titleResourceId;
        this.type = type;
        this.svgId = svgId;
        this.page = page;
        this.isGOP = isGOP;
        this.isAdvertisement = isAdvertisement;
        this.appId = appId;
    }

    /**
     * An id that fails to parse falls back to DEFAULT_SVG_ID, which is then parsed in turn.
     */
    private static char parseSvgId(String svg) {
        try {
            return UIUtils.getCharFromHex(svg);
        } catch (NumberFormatException e) {
            return parseSvgId(DEFAULT_SVG_ID);
        }
    }

    public NavigationPage getPage() {
        return page;
    }

    /**
     * Tries the title resource, then the name for the current locale, then the first stripe's
     * title; returns null if all three are empty.
     */
    public String getTitle() {
        String title = null;
        if (titleResourceId > 0) {
            title = ItvFusionApp.getInstance().getString(titleResourceId);
        }
        if (TextUtils.isEmpty(title)) {
            title = UIUtils.getStringForCurrentLocale(names);
        }
        if (TextUtils.isEmpty(title) && page != null) {
            final List<Stripe> stripes = page.getStripes();
            if (stripes != null && stripes.size() > 0) {
                title = stripes.get(0).getTitle();
            }
        }
        return title;
    }

    public boolean isGOP() {
        return isGOP;
    }

    /**
     * App can create NavigationItem which does not have enough information to show content, so we filter out such NavItems
     *
     * @return true if NavItem is valid
     */
    boolean isValid() {
        // Availability is checked first, so a disabled app entry is rejected even when it has a
        // page.
        if (!isAvailable()) return false;
        // has page with stripes, then content is available
        NavigationPage page = this.page;
        // A page with no stripes rejects the entry without falling back to the built-in entries.
        if (page != null) {
            final List<Stripe> stripes = page.getStripes();
            return stripes != null && stripes.size() > 0;
        }

        // hard-coded supported nav item
        SystemNavItem systemNavItem = SystemNavItem.getByContentType(contentType);
        // A page-less entry is valid only if a built-in entry has its content type and the session
        // supports that type.
        return systemNavItem != null && systemNavItem.contentType.isSupported(ItvSession.getInstance());

    }

    @Override
    public String toString() {
        // Returns Object's default identity string, not the entry's fields.
        return super.toString();
    }

    /**
     * Lookup order is the first home entry when isHome, then the first VOD entry when isVod, then
     * the first entry with the given content type; returns null if none match.
     */
    public static NavItem getByContentType(List<NavItem> navItems, boolean isHome, boolean isVod, Stripe.ContentType type) {
        if (isHome) {
            for (NavItem item : navItems) {
                if (item.isHome) {
                    return item;
                }
            }
        }

        if (isVod) {
            for (NavItem item : navItems) {
                if (item.isVod) {
                    return item;
                }
            }
        }

        for (NavItem item : navItems) {
            if (item.contentType == type) {
                return item;
            }
        }

        return null;
    }

    public boolean isAdvertisement() {
        return isAdvertisement;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof NavItem) {
            NavItem navItem = (NavItem) obj;
            // Every field except page takes part.
            return Functions.equals(navItem.id, id) &&
                    Functions.equals(navItem.contentType, contentType) &&
                    Functions.equals(navItem.isHome, isHome) &&
                    Functions.equals(navItem.isVod, isVod) &&
                    Functions.equals(navItem.names, names) &&
                    Functions.equals(navItem.titleResourceId, titleResourceId) &&
                    Functions.equals(navItem.type, type) &&
                    Functions.equals(navItem.svgId, svgId) &&
                    Functions.equals(navItem.isGOP, isGOP) &&
                    Functions.equals(navItem.isAdvertisement, isAdvertisement) &&
                    Functions.equals(navItem.appId, appId);
        }
        return false;
    }

    public enum Type {
        SYSTEM("System"), CUSTOM("Custom"), UNKNOWN("unknown");
        String type;

        Type(String type) {
            this.type = type;
        }

        /**
         * Matches the exact configuration string, case included; anything else maps to UNKNOWN.
         */
        public static Type getType(String typeString) {
            for (Type type : Type.values()) {
                if (type.type.equals(typeString)) {
                    return type;
                }
            }
            return UNKNOWN;
        }

    }

    /**
     * Application entries depend on a build-time resource flag, and CUSTOM_APP entries need a
     * matching id among the apps root's items. Every other content type is available.
     */
    private boolean isAvailable() {
        switch (contentType) {
            case Application: {
                if (!ItvSession.getInstance().getContext().getResources().getBoolean(R.bool.session_enable_apps_nav_item)) {
                    // Logs the first name value, or an empty string when there are no names.
                    ItvLog.i(TAG, "Disable 'apps' nav item build time: %s", names.size() > 0 ? names.values().iterator().next() : "");
                    return false;
                }
                return true;
            }
            case CUSTOM_APP: {
                try {
                    // Blocks the calling thread until the apps list arrives; any failure while
                    // loading or comparing makes the entry unavailable.
                    final List<AppLibraryItem> externalApps = (List<AppLibraryItem>) (List) new SyncAdapter<>(ItvSession.getInstance().getSessionData().getAppsRoot().getPagingPromise()).get();

                    for (AppLibraryItem externalApp : externalApps) {
                        if (this.appId.equals(externalApp.getId())) {
                            return true;
                        }
                    }
                    ItvLog.i(TAG, "Disable 'application' nav item because there is no matching app id in external apps: " + this.appId);
                    return false;
                } catch (Exception e) {
                    ItvLog.i(TAG, "Disable 'application' nav item for appId '" + this.appId + "' because loading the list of external apps fails!", e);
                    return false;
                }
            }
        }
        return true;
    }
}
