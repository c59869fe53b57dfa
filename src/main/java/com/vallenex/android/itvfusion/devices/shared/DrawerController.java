/*
 * Builds and drives the side navigation drawer for SharedMain. The constructor inflates the static
 * menu entries, fills the header, and appends one checkable item per configured NavItem, using
 * item.id.hashCode() as the menu id. Every selection, whether tapped or triggered by the select*
 * helpers, goes through onNavigationItemSelected. That method either delegates an action to
 * SharedMain or builds a fragment and presents it under a tag equal to the menu id. Before a page
 * changes, the current fragment's state is saved by tag and later restored once into the next
 * fragment shown under that tag. menuToken records the configured page order so callers can detect
 * a changed navigation list.
 */
package com.vallenex.android.itvfusion.devices.shared;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.collection.ArrayMap;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.NavigationPage;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.fragments.RemoteControlFragment;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SettingsFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.StripeFragment;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.widget.TextDrawable;

import java.util.ArrayList;
import java.util.List;

public class DrawerController implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = DrawerController.class.getSimpleName();

    private final DrawerLayout drawerLayout;
    private final NavigationView navigationView;
    private final View headerView;

    private final SharedMain sharedMain;
    private final ManagerHolder holder;

    private final Menu menu;

    /**
     * Configured pages in display order. Menu ids and item lookups are derived from
     * item.id.hashCode().
     */
    private final List<NavItem> mNavItems;

    private MenuItem remoteControllerItem;
    private MenuItem parentalMenuItem;

    private Context context;

    /**
     * Ordered page ids from the last initMenu, compared in isNavigationMenuChanged.
     */
    private String menuToken;

    /**
     * Saved fragment states keyed by fragment tag. Each entry is removed as soon as it is
     * restored.
     */
    private final ArrayMap<String, Fragment.SavedState> rootViewsStates = new ArrayMap<>();

    DrawerController(DrawerLayout drawerLayout, SharedMain main) {
        this.drawerLayout = drawerLayout;

        navigationView = drawerLayout.findViewById(R.id.drawer_navigation_view);
        // the static menu entries come from res/menu/drawer_menu.xml
        navigationView.getMenu().clear();
        // The menu is cleared first, so only the XML entries exist before initMenu appends the
        // configured pages.
        main.getMenuInflater().inflate(R.menu.drawer_menu, navigationView.getMenu());
        navigationView.setNavigationItemSelectedListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A null tint list keeps the icons in their own colours instead of the default tint.
            navigationView.setItemIconTintList(null);
        }

        headerView = navigationView.findViewById(R.id.drawer_header_layout);

        sharedMain = main;
        ItvSession session = ItvSession.getInstance();
        holder = new ManagerHolder(session, session.getSavedLoginData());
        menu = navigationView.getMenu();

        mNavItems = holder.configManager.getNavigation();

        context = drawerLayout.getContext();
        // holder, menu and context must already be assigned, because both init methods read them.
        initHeader(session);
        initMenu(session);
    }

    /**
     * Fills the header with the current user's avatar and name.
     *
     * @param session the session to initialize the header with
     */
    private void initHeader(ItvSession session) {
        ImageView userIv = headerView.findViewById(R.id.drawer_header_user_iv);
        TextView userTv = headerView.findViewById(R.id.drawer_header_user_tv);
        // This may be null. In that case the default avatar is kept and the name view is left
        // untouched.
        UserAccountObject uao = session.getUsers().getCurrentAccount(holder.sessionData.getAccountId());

        View switchUserButton = headerView.findViewById(R.id.drawer_header_switch_user_iv);
        boolean showSwitchUserButton = sharedMain.canSwitchAccount();
        switchUserButton.setVisibility(showSwitchUserButton ? View.VISIBLE : View.GONE);
        switchUserButton.setOnClickListener(v -> sharedMain.switchUsers());

        @DrawableRes int userImageRes = R.drawable.log_in_avatar_00;
        if (uao != null) {
            String url = uao.getUrlUserAvatar();
            // The URL is treated as a key into the AVATARS table of bundled drawables. Any other
            // URL keeps the default avatar.
            if (url != null && AppUtils.AVATARS.containsKey(url)) {
                userImageRes = AppUtils.AVATARS.get(url);
            }
            userTv.setText(uao.getName());
        }
        userIv.setImageResource(userImageRes);
    }

    /**
     * Adds the navigation pages to the menu and sets up icons and visibility of the static items.
     *
     * @param session the session to obtain info to initialize menu items with
     */
    private void initMenu(ItvSession session) {
        // One menu item for each configured navigation page.

        final int navItemsSize = mNavItems.size();
        for (int i = 0; i < navItemsSize; ++i) {
            final NavItem item = mNavItems.get(i);
            // The order argument keeps the configured order. For example, the third NavItem gets
            // order 2 within the primary group.
            MenuItem menuItem = menu.add(R.id.drawer_menu_group_primary_actions,
                    item.id.hashCode(), i, item.getTitle());
            menuItem.setCheckable(true);
            menuItem.setIcon(new TextDrawable(context, item.svgId));
        }

        boolean multiScreenEnabled = holder.sessionData.hasMultiScreen();

        remoteControllerItem = menu.findItem(R.id.drawer_menu_remote_controller);
        setIcon(remoteControllerItem, R.string.remote_controller_icon);

        // The item is shown only when multi-screen, the soft remote and a remote-controlled
        // companion are all present.
        remoteControllerItem.setVisible(multiScreenEnabled
                && holder.sessionData.hasSoftRemote() && sharedMain.hasRemoteControlledCompanion());

        initSwitchCastMse(menu.findItem(R.id.drawer_menu_switch_mse_cast));

        // Parental
        parentalMenuItem = menu.findItem(R.id.drawer_menu_parental);
        // The item is hidden when there is no unlock string or parental control is disabled.
        // setParentalIconState then leaves it alone.
        if (holder.sessionData.getParentalUnlockString() == null || holder.parental.isDisabled()) {
            parentalMenuItem.setVisible(false);
        }
        setParentalIconState();

        MenuItem manageAccountItem = menu.findItem(R.id.drawer_menu_manage_account);
        setIcon(manageAccountItem, R.string.manage_account_icon);
        // Link-out entries appear only when their URL resource is non-empty.
        manageAccountItem.setVisible(!TextUtils.isEmpty(sharedMain.getString(R.string.url_manage_account)));

        MenuItem manageDevicesItem = menu.findItem(R.id.drawer_menu_manage_devices);
        setIcon(manageDevicesItem, R.string.manage_devices_icon);
        manageDevicesItem.setVisible(!TextUtils.isEmpty(sharedMain.getString(R.string.url_manage_devices_drawer)));

        MenuItem settingsItem = menu.findItem(R.id.drawer_menu_settings);
        setIcon(settingsItem, R.string.settings_icon);

        MenuItem manageAccountPlaceholderItem = menu.findItem(R.id.drawer_menu_manage_account_placeholder);
        setIcon(manageAccountPlaceholderItem, R.string.manage_account_placeholder_icon);
        manageAccountPlaceholderItem.setVisible(!TextUtils.isEmpty(sharedMain.getString(R.string.url_manage_account_placeholder)));

        settingsItem.setVisible(SettingsFragment.isEnabled(session));

        MenuItem menuItem = menu.findItem(R.id.drawer_menu_logout);
        setIcon(menuItem, R.string.logout_icon);

        // For example, pages with ids "home" and "live" produce "home#live#".
        menuToken = createMenuToken(mNavItems);
    }

    private String createMenuToken(List<NavItem> items) {
        // An empty list yields "". Page titles are not part of the token.
        StringBuffer sb = new StringBuffer();
        for (NavItem item : items) {
            sb.append(item.id);
            sb.append("#");
        }
        return sb.toString();
    }

    private void setIcon(MenuItem menuItem, @StringRes int icon) {
        menuItem.setIcon(new TextDrawable(context, icon));
    }

    private void initSwitchCastMse(MenuItem item) {
        item.setVisible(holder.sessionData.hasBothCastAndMse());
        // The icon and title offer the mode to switch to. With cast integration active, the entry
        // offers switching to MSE.
        setIcon(item, holder.sessionData.hasCastIntegration() ? R.string.multiscreen_icon :
                R.string.chromecast_icon);
        item.setTitle(holder.sessionData.hasCastIntegration() ? R.string.menu_switch_to_mse :
                R.string.menu_switch_to_cast);
    }

    // --------------------------------------------------------------------------------------//
    // Navigation listener
    // --------------------------------------------------------------------------------------//

    @Override
    public boolean onNavigationItemSelected(MenuItem menuitem) {
        // Entries that trigger actions only call SharedMain. Page entries set targetFragment,
        // which is then titled, tagged with the menu id and presented. Returning true lets
        // NavigationView show the item as selected.
        SharedFragment targetFragment = null;
        CharSequence title = null;
        boolean analytics_enabled = false;
        // A value of -1 means no custom animation. Only the phone remote control sets these.
        int animResIn = -1;
        int animResOut = -1;
        switch (menuitem.getItemId()) {
            case R.id.drawer_menu_manage_account:
            case R.id.drawer_menu_manage_account_placeholder:
            case R.id.drawer_menu_manage_devices:
                sharedMain.linkOut(menuitem);
                break;
            case R.id.drawer_menu_other:
                List<ItvParentObject> fakeList = new ArrayList<>();
                // The apps root is wrapped in a one-element list because buildStripes takes a list
                // of parents.
                fakeList.add(ItvSession.getInstance().getSessionData().getAppsRoot());
                List<Stripe> stripeList = Stripe.buildStripes(sharedMain, fakeList, false, 20);
                targetFragment = StripeFragment.newInstance(ItvFragmentType.VOD_STOREFRONT, stripeList, true);
                break;
            case R.id.drawer_menu_parental:
                if (holder.parental.isLocked()) {
                    sharedMain.showUnlockDialog();
                } else {
                    sharedMain.lockParental();
                }
                break;
            case R.id.drawer_menu_settings:
                sharedMain.showSettings();
                break;
            case R.id.drawer_menu_logout:
                sharedMain.logout();
                // Logout returns before the drawer is closed or any fragment is presented. The
                // item is not marked selected.
                return false;

            case R.id.drawer_menu_remote_controller:
                if (sharedMain.isTablet) {
                    ((MainActivity) sharedMain).showRemoteController();
                } else {
                    targetFragment = SharedFragment.newInstance(RemoteControlFragment.class,
                            sharedMain.getCompanionDevice());
                    animResIn = R.anim.fragment_enter_from_bottom;
                    animResOut = R.anim.fragment_exit_to_bottom;
                }
                break;
            case R.id.drawer_menu_switch_mse_cast:
                sharedMain.attemptToSwitchCastMse();
                break;
            case R.id.drawer_menu_debug_settings:
                sharedMain.showDebugSettings();
                break;
            default:
                // Finds the configured page whose hash-derived id matches. If none matches, or the
                // page is a CUSTOM_APP, targetFragment stays null and nothing is presented.
                for (NavItem item : mNavItems) {
                    if (item.id.hashCode() == menuitem.getItemId()) {
                        if (item.isHome) {
                            // This is a non-empty sentinel title, so the fallback to the menu
                            // title below is not taken for the home page.
                            title = "ACTIONBAR_NO_TITLE";
                        } else {
                            title = item.getTitle();
                        }
                        if (item.contentType == Stripe.ContentType.EPG) {
                            targetFragment = SharedFragment.newInstance(LiveTvFragment.class, holder.epg.getRoot());
                        } else if (item.contentType == Stripe.ContentType.Recordings) {
                            List<Stripe> stripes = Stripe.buildStripes(context, holder.recordings_v3.getCategoriesList(), true, true, 20);
                            targetFragment = StripeFragment.newInstance(ItvFragmentType.RECORDINGS, stripes, true);
                        } else if (item.isGOP()) {
                            // Uses only the first stripe of the page, the same object isRoot
                            // compares against.
                            targetFragment = sharedMain.makeGOPFragment(item.getPage().getStripes().get(0));
                        } else if (item.contentType == Stripe.ContentType.CUSTOM_APP) {
                            sharedMain.launchCustomApplication(item.appId);
                        } else {
                            targetFragment = StripeFragment.newInstance(item.isHome ? ItvFragmentType.RECOMMENDATIONS :
                                    ItvFragmentType.VOD_STOREFRONT, item.getPage().getStripes(), true);
                        }
                        break;
                    }
                }
                // Navigation analytics run only for configured pages that produced a fragment.
                // Static entries such as the apps page keep it false.
                analytics_enabled = targetFragment != null;
                break;
        }

        if (targetFragment != null) {
            // When title is null or empty, as it is for static entries, the menu item's own title
            // is used.
            targetFragment.setActionBarTitle(TextUtils.isEmpty(title) ? menuitem.getTitle() : title);
            ItvFragmentType type = targetFragment.getType();

            targetFragment.setAnalyticsNavigationEnabled(analytics_enabled);
            if (analytics_enabled) {
                sharedMain.getAnalyticsListener().onTabEnter(type.ordinal());
            }

            //Save current state of the fragment. Will be used to restore when we return to this page.
            saveCurrentFragmentState();
            // saveCurrentFragmentState keys states by getTag(). They only match this key if the
            // fragment is added under this tag.
            String tag = String.valueOf(menuitem.getItemId());
            restoreState(targetFragment, tag);

            sharedMain.presentFragment(targetFragment, tag, animResIn, animResOut);
        }
        // The drawer closes for every selection except logout, even when no fragment was
        // presented.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    void companionDeviceUpdated() {
        // Called when the companion device changes. Here visibility depends only on whether a
        // remote-controlled companion exists.
        remoteControllerItem.setVisible(sharedMain.hasRemoteControlledCompanion());
    }

    private void selectNavItem(NavItem item) {
        // findItem returns null for an id that is not in the menu. selectMenuItem ignores that.
        selectMenuItem(navigationView.getMenu().findItem(item.id.hashCode()));
    }

    private void selectMenuItem(MenuItem menuItem) {
        if (menuItem != null) {
            menuItem.setChecked(true);
            // The listener is called directly, so programmatic selection takes the same path as a
            // tap.
            onNavigationItemSelected(menuItem);
        }
    }

    /**
     * Open the Live TV page, if one is configured
     */
    void selectEpgPage() {
        // Only the first EPG page is opened. If no EPG page is configured, nothing happens.
        for (NavItem item : mNavItems) {
            if (item.contentType == Stripe.ContentType.EPG) {
                selectMenuItem(menu.findItem(item.id.hashCode()));
                break;
            }
        }
    }

    /**
     * Open the page with "isHome" flag configured to true, or the first enabled page.
     */
    boolean selectLandingPage() {
        MenuItem homeMenuItem = null;

        for (NavItem item : mNavItems) {
            if (item.isHome) {
                homeMenuItem = menu.findItem(item.id.hashCode());
                break;
            }
        }
        if (homeMenuItem == null) {
            // Fallback: the first visible checkable entry in menu order.
            for (int i = 0; i < menu.size(); ++i) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItem.isVisible() && menuItem.isCheckable()) {
                    homeMenuItem = menuItem;
                    break;
                }
            }
        }
        // This is computed before selecting, because selection checks the item. An already checked
        // home page returns false but is still selected and presented again.
        boolean changed = homeMenuItem != null && !homeMenuItem.isChecked();
        selectMenuItem(homeMenuItem);
        return changed;
    }

    boolean selectPage(String pageId) {
        for (NavItem item : mNavItems) {
            NavigationPage page = item.getPage();
            // Items without a page are skipped. true is returned even if the matching menu item no
            // longer exists.
            if (page != null && page.id.equals(pageId)) {
                selectNavItem(item);
                return true;
            }
        }
        return false;
    }

    public void selectItemByContentType(Stripe.ContentType contentType) {
        for (NavItem item : mNavItems) {
            // Only the first page of the given content type is selected.
            if (item.contentType == contentType) {
                selectNavItem(item);
                break;
            }
        }
    }

    void setParentalIconState() {
        // Hidden parental items are left unchanged.
        if (parentalMenuItem.isVisible()) {
            @StringRes int titleRes = holder.parental.isLocked() ? R.string.unlock : R.string.lock;
            @StringRes int iconRes = holder.parental.isLocked() ? R.string.parental_locked_icon : R.string.parental_unlocked_icon;
            setIcon(parentalMenuItem, iconRes);
            parentalMenuItem.setTitle(titleRes);
        }
    }

    //Saves current fragment state in a map, keyed by the fragment's tag.
    private void saveCurrentFragmentState() {
        Fragment f = null;
        try {
            // A detached current fragment is treated the same as having none.
            f = sharedMain.getCurrentFragment();
        } catch (FragmentDetachedException e) {
            // no current fragment to save
        }
        // saveFragmentInstanceState requires the fragment to be added to this manager. A fragment
        // without a view has no UI state worth keeping.
        if (f != null && f.getView() != null && f.isAdded()) {

            Fragment.SavedState s = sharedMain.getSupportFragmentManager().saveFragmentInstanceState(f);
            // A newer save replaces any older state stored under the same tag.
            rootViewsStates.put(f.getTag(), s);
        }
    }

    //Restores an old saved fragment state associated with the parent menu item tag.
    //Will be called when we return to a side menu page.
    private void restoreState(SharedFragment f, String tag) {
        Fragment.SavedState s = rootViewsStates.get(tag);
        // The state is removed so that it is used at most once.
        rootViewsStates.remove(tag);
        // Initial state can only be set before the fragment is added. A null state is passed
        // through when nothing was saved.
        if (!f.isAdded())
            f.setInitialSavedState(s);
    }

    /**
     * Returns true when o equals the first stripe of any page that isGOP reports, which marks it
     * as a drawer root.
     */
    public boolean isRoot(Object o) {
        for (NavItem item : mNavItems) {
            if (item.isGOP()) {
                if (item.getPage() != null) {
                    if (item.getPage().getStripes().get(0).equals(o)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isNavigationMenuChanged(List<NavItem> newNavList) {
        String newNavMenuToken = createMenuToken(newNavList);
        // Compares the ordered id lists, so a reordering counts as a change but a renamed title
        // does not.
        return !TextUtils.equals(menuToken, newNavMenuToken);
    }
}
