/*
 * Builds the app's navigation menu and its map of pages from the server's configuration, and falls
 * back to JSON files bundled as assets when the server path fails or yields no usable items. The
 * constructor reads the region and device type from the session and then runs initNavigation,
 * which fills pages before navigation because nav items are parsed against the current pages map.
 * Local header and footer items are always placed around the chosen list, and adult stripes are
 * removed from the first home page found. Lookups, cache invalidation and resync later read or
 * replace the shared navigation and pages fields.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.collection.ArrayMap;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationManager extends AbsDataManager {
    private static final String TAG = ConfigurationManager.class.getSimpleName();

    private final ItvSession session;
    private String regionId;
    private String deviceType;

    /**
     * Stays this empty list when the server path throws, which sends initNavigation into the local
     * fallback; both getNavItems overloads return a new ArrayList instead.
     */
    private List<NavItem> navigation = Collections.emptyList();
    private ArrayMap<String, NavigationPage> pages = new ArrayMap<>();

    private static boolean roulette = false;

    public ConfigurationManager(ItvSession session) throws IOException, JSONException {
        super(session, session.getEdgeManager());
        this.session = session;
        this.regionId = session.getSessionData().getRegionId();
        this.deviceType = session.getDeviceType().getFollowArgType();
        initNavigation();
    }

    private void initNavigation() throws IOException, JSONException {
        try {
            // Pages must be loaded first because getNavItems hands the pages field to
            // NavItem.parseNavItem.
            pages = getPages();
            navigation = getNavItems();
            ItvLog.d(TAG, "Finished successfully fetch/parse the server configuration!");
        } catch (Exception e) {
            ItvLog.w(TAG, "Failed to fetch/parse the server configuration, falling back to local config.", e);
        }

        // Catches both a thrown failure and a server reply whose items were all filtered out; the
        // local pages are again loaded before the local items for the same reason as above.
        if (navigation.isEmpty()) {
            pages = getPages(getLocalContent("itv-pages.json"));
            navigation = getNavItems(getLocalContent("itv-navigation.json"));
        }

        // Header items go in at index 0 and footer items at the end, so the final order is header,
        // main items, footer.
        final List<NavItem> header = getNavItems(getLocalContent("itv-navigation-header.json"));
        navigation.addAll(0, header);

        final List<NavItem> footer = getNavItems(getLocalContent("itv-navigation-footer.json"));
        navigation.addAll(footer);

        removeAdultStripesFromHome(navigation, pages);
    }

    /**
     * Handles only the first home item whose page is found in the map: the break ends the loop
     * after it, while home items without a page or with an unknown page id are skipped.
     */
    private void removeAdultStripesFromHome(List<NavItem> navi, ArrayMap<String, NavigationPage> pages) {
        for (NavItem item : navi) {
            if (!item.isHome) {
                continue;
            }
            if (item.getPage() == null) {
                continue;
            }
            final NavigationPage page = pages.get(item.getPage().id);
            if (page == null) continue;
            final List<Stripe> stripes = page.getStripes();
            if (stripes != null) {
                // Removing through the iterator changes the stripe list in place without a
                // ConcurrentModificationException, so the stored page itself loses its adult
                // stripes.
                for (Iterator<Stripe> it = stripes.iterator(); it.hasNext();) {
                    final Stripe stripe = it.next();
                    if (stripe.isAdult()) {
                        ItvLog.d(TAG, "Remove adult stripe from home: " + stripe.getTitle());
                        it.remove();
                    }
                }
            }
            break;
        }
    }

    private ArrayMap<String, NavigationPage> getPages() throws IOException, EdgeCommException, JSONException {
        final JSONObject options = edgeManager.getConfigurablePages(regionId, deviceType);
        return getPages(options);
    }

    /**
     * Pages are keyed by id, so a later entry with the same id replaces an earlier one.
     */
    private ArrayMap<String, NavigationPage> getPages(JSONObject options) throws JSONException {
        final JSONArray pages = options.getJSONArray("pages");
        final ArrayMap<String, NavigationPage> result = new ArrayMap<>(pages.length());
        for (int i = 0; i < pages.length(); ++i) {
            final JSONObject option = pages.getJSONObject(i);
            final NavigationPage page = new NavigationPage(option, null);
            result.put(page.id, page);
        }
        return result;
    }

    private List<NavItem> getNavItems() throws IOException, EdgeCommException, JSONException {
        final JSONObject options = edgeManager.getConfigurableNavigation(regionId, deviceType);
        return getNavItems(options);
    }

    private List<NavItem> getNavItems(JSONObject options) throws JSONException {
        final JSONObject content = options.getJSONObject("navPanel");
        final JSONArray navItems = content.getJSONArray("navItems");
        final List<NavItem> result = new ArrayList<>(navItems.length());
        for (int i = 0; i < navItems.length(); ++i) {
            // Each entry must wrap its data in an "item" object, or a JSONException ends the whole
            // parse.
            final JSONObject item = navItems.getJSONObject(i).getJSONObject("item");
            final NavItem navItem = NavItem.parseNavItem(item, pages);
            // Items that fail to parse, are invalid or are advertisements are dropped silently, so
            // a list can come back empty.
            if (navItem == null || !navItem.isValid()) continue;
            if (navItem.isAdvertisement()) continue;
            result.add(navItem);
        }
        return result;
    }

    static ArrayMap<String, String> getStringsForLocales(JSONArray locales) throws JSONException {
        // A null array yields an empty map instead of an exception.
        final int length = locales != null ? locales.length() : 0;
        final ArrayMap<String, String> result = new ArrayMap<>(length);
        for (int i = 0; i < length; ++i) {
            final JSONObject localeItem = locales.getJSONObject(i);
            final String lang = localeItem.getString("language");
            final String title = localeItem.getString("title");
            // Entries with an empty title are skipped and a repeated language keeps its last
            // title; for example en "Home" and de "" give a map holding only en to "Home".
            if (!"".equals(title))
                result.put(lang, title);
        }
        return result;
    }

    /**
     * Reads the whole asset into a buffer sized by available() and returns only its top-level
     * "content" object, which both getPages and getNavItems expect as input.
     */
    private JSONObject getLocalContent(final String fileName) throws IOException, JSONException {
        final InputStream is = session.getContext().getAssets().open(fileName);
        final int size = is.available();
        final byte[] buffer = new byte[size];
        is.read(buffer);
        final JSONObject full = new JSONObject(new String(buffer, "UTF-8"));
        return full.getJSONObject("content");
    }

    public NavigationPage getPage(String pageId) {
        return pages.get(pageId);
    }

    public List<NavItem> getNavigation() {
        return navigation;
    }

    /**
     * Returns the first item whose page id matches, or null when none does; items without a page
     * are passed over.
     */
    public NavItem getNavItemByPageId(String id) {
        for (NavItem item : navigation) {
            if (item.getPage() != null && item.getPage().id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void invalidateCache() {
        // Gathers pages from the nav items and from the page map into one set, so a page held by
        // both lists is invalidated once.
        final Set<NavigationPage> pages = new HashSet<>();
        for (NavItem item : navigation) {
            if (item.getPage() != null) {
                pages.add(item.getPage());
            }
        }
        pages.addAll(this.pages.values());

        for (NavigationPage page : pages) {
            page.invalidateChildren();
        }
    }

    public static class NavigationChangeException extends Exception {
        public NavigationChangeException(String message) {
            super(message);
        }
    }

    /**
     * Adopts the fresh instance's fields by reference, so both managers then share the same
     * navigation list and page map; the session is kept.
     */
    public void resync(ConfigurationManager fresh) {
        regionId = fresh.regionId;
        deviceType = fresh.deviceType;
        navigation = fresh.navigation;
        pages = fresh.pages;
    }
}
