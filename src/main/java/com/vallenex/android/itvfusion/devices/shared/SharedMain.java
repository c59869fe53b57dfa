/*
 * Hosts the phone and tablet main screen and is extended by both. onCreate checks the session,
 * then builds the managers, views, drawer, this device's multi-screen identity and casting. The
 * subclass sets its player listener and then calls initializationComplete. Pages come and go
 * through presentFragment. Items chosen here, by a companion, by NFC, by voice or by an emergency
 * alert are wrapped in an MseBundle and sent to MinervaActivity's startPromisePlayback, which ends
 * either in play or in one of the playback* failure callbacks, and play itself casts, pushes to a
 * companion or plays in the embedded player. Player events return through AbsPlayerListener and
 * AbsPlayerManager. A main-looper Handler runs the delayed parental recheck, auto-lock and
 * recent-channel tasks.
 */
package com.vallenex.android.itvfusion.devices.shared;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.PRMManager;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.analytics.AnalyticsBundle;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.tv.ItvSeriesObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.itvfusion.BuildConfig;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastControllerActivity;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.ThemedMediaRouteDialogFactory;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.AboutFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SearchFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SettingsFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.StripeFragment;
import com.vallenex.android.itvfusion.devices.shared.interfaces.MobileAnalyticsEventListenerImpl;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.model.AboutViewData;
import com.vallenex.android.itvfusion.devices.shared.players.LoggablePlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayerImpl;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.RecordingsUtils;
import com.vallenex.android.itvfusion.devices.tablets.fragments.VodFilteredListFragment;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.EASListener;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.LocalMseCommunicator;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EmergencyReleaseException;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The main screen of phones and tablets: toolbar, navigation drawer, the stack of fragment pages,
 * the embedded player and its full screen mode, the parental dialogs, casting and the
 * multi-screen companion devices. Playback requests go through MinervaActivity's parental and
 * playback pipeline and land in {@link #play}.
 */
public abstract class SharedMain extends MinervaActivity implements OnItvScreenChangeListener, EASListener, OnResyncCommandReceivedListener,
        OnVoiceCommandReceivedListener, TrackingDataManager.StreamStatusListener {

    private static final String TAG = SharedMain.class.getSimpleName();

    /** playbackHandler message: a pull command went to a companion; arg1 is its command id. */
    private static final int MSG_PULL_COMMAND_SENT = 7;

    /**
     * Preferences key holding the identifier, as a string, of the companion chosen last. It is
     * removed when this screen is chosen.
     */
    private static final String PREF_COMPANION_DEVICE = "companion_device";

    /** Set when the session is gone at start; the activity then only returns to the login. */
    protected boolean emergencyRelease;
    /**
     * Read from R.bool.tablet in onCreate. makeGOPFragment uses it to choose between the filtered
     * list and the stripe page.
     */
    protected boolean isTablet;
    /** The last orientation this activity requested (Activity keeps its own private). */
    protected int mLastRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Created in onCreate on the main looper. It runs the parental recheck, auto-lock and
     * recent-channel tasks and MSG_PULL_COMMAND_SENT. Everything pending on it is removed in
     * onDestroy.
     */
    protected Handler playbackHandler;
    /**
     * Set by the subclass. ensurePlayer reads it only when the player is first built, so it must
     * be set before the first local playback.
     */
    protected AbsPlayerListener playerListener;
    /**
     * Built lazily by ensurePlayer on the first local playback, then reused for every later item.
     */
    protected MobilePlayer mPlayer;
    /**
     * THIS_SCREEN when content plays here. THIS_SCREEN itself is null when the device type is
     * unknown, so many checks below accept either.
     */
    protected ItvScreenDevice companionDevice;
    /** What plays on this screen, null when nothing does. */
    protected CommonInfo currentPlayable;

    /**
     * Keeps promises whose callbacks belong to this activity. All of them are dropped in
     * onDestroy.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

    private DrawerLayout drawerLayout;
    private DrawerController drawerController;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar mainToolbar;
    private boolean resetToolbar;
    private RelativeLayout playerContainer;
    private View fragmentContainer;
    /**
     * The single full-screen flag read by the back handling, the menus, page resume and
     * AbsPlayerManager.
     */
    private boolean playerFullScreen;
    /**
     * Lineup index of the channel reached by the last swipe, or -1. onGesture prefers it over
     * looking the current channel up in the lineup.
     */
    private int lastChannelPosition = -1;
    /**
     * Set by startPlaybackOf and by an emergency alert. play consumes it once, on the next local
     * playback.
     */
    private boolean fullScreenRequested;
    /**
     * Set to -1 when no pull is waiting. MSG_PULL_COMMAND_SENT sets it, and pushContent resets it.
     */
    private int pendingPullCommandId = -1;
    /**
     * True when onCreate got no saved state. Only then are the login analytics sent and the start
     * extras handled.
     */
    private boolean freshStart;

    /**
     * At most one PIN dialog is kept. A new request dismisses the one showing first.
     */
    private AlertDialog unlockDialog;
    /**
     * The parental request now waiting for the PIN. resolveUnlock acts only on this exact promise.
     */
    private Promise<Void> unlockPromise;
    private CommonInfo unlockPromiseParental;

    /**
     * Bundle replayed by parentalRecheck. It is always built with playHere true, so the recheck
     * plays on this screen whatever companion is set.
     */
    private MseBundle recheckBundle;
    private final Runnable parentalRecheck = new Runnable() {
        @Override
        public void run() {
            if (recheckBundle != null) {
                // Sends the item through the pipeline again, so it is judged under the current
                // lock state.
                startPromisePlayback(recheckBundle, isCasting());
            }
        }
    };

    /** A channel watched past the threshold joins the recently watched channels kept on the device. */
    private final Runnable recentChannel = new Runnable() {
        @Override
        public void run() {
            // Only channels count. The channel is looked up by URI because currentPlayable is the
            // player's copy, not the lineup object.
            if (epgDataManager != null && currentPlayable != null && currentPlayable.getType() == ItvObjectType.TV_CHANNEL) {
                TvChannel channel = epgDataManager.getChannelByUri(currentPlayable.getUri());
                if (channel != null) {
                    epgDataManager.getRecentlyWatchedChannelManager().addChannel(channel);
                }
            }
        }
    };

    private final Runnable parentalAutoLock = new Runnable() {
        @Override
        public void run() {
            // Posted by onParentalChanged when parental control unlocks with a positive timeout.
            if (parentalControlManager != null) {
                parentalControlManager.lock(ParentalControlManager.LockSource.AUTO);
            }
        }
    };

    private final BroadcastReceiver parentalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra is treated as locked.
            boolean locked = intent.getBooleanExtra(ParentalControlManager.EXTRA_PARENTAL_CONDITION_LOCKED, true);
            onParentalChanged(locked);
        }
    };

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A push notification was opened while this screen is in front. Its stored data is
            // cleared after showing, so onResume won't show it a second time.
            showPushMessage(intent.getStringExtra(OneSignalNotificationHandler.ONE_SIGNAL_NOTIFICATION_TITLE),
                    intent.getStringExtra(OneSignalNotificationHandler.ONE_SIGNAL_NOTIFICATION_MSG));
            App.oneSignalMessageData = null;
        }
    };

    // ======================================================================================//
    // Life cycle
    // ======================================================================================//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pages keep what they show in plain fields (see attemptToSwitchCastMse), so saved pages are
        // not restored: the rebuilt screen opens its landing page.
        super.onCreate(null);
        // Read before validate, so it is set even when the session is gone.
        isTablet = getResources().getBoolean(R.bool.tablet);

        try {
            // Throws when there is no session. The early return leaves managers, views and the
            // handler unset, and emergencyRelease makes onResume and onPause skip the rest.
            validate();
        } catch (EmergencyReleaseException e) {
            ItvLog.w(TAG, "No session, back to the login");
            emergencyRelease = true;
            goToLogin(false);
            return;
        }

        freshStart = savedInstanceState == null;
        managers = new ManagerHolder(itvSession, itvSession.getSavedLoginData());
        // The callback handles only MSG_PULL_COMMAND_SENT. Runnables posted to this handler run
        // regardless of it.
        playbackHandler = new Handler(Looper.getMainLooper(), this::handlePlaybackMessage);

        setContentView(R.layout.main_activity);
        mainToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        playerContainer = findViewById(R.id.main_player_parent);
        fragmentContainer = findViewById(R.id.main_fragment_container);

        drawerLayout = findViewById(R.id.main_drawer_layout);
        // The header is laid out before DrawerController is built, because the controller looks
        // the header up in its constructor.
        initDrawerToggle(mainToolbar);
        layOutDrawerHeader();
        drawerController = new DrawerController(drawerLayout, this);

        // This device's multi-screen identity, built from the login's device name. It is null when
        // LayoutUtils has no device type.
        THIS_SCREEN = LayoutUtils.deviceType != null
                ? LayoutUtils.deviceType.instantiate(sessionDataManager.getDeviceId(), getDeviceName(), LocalMseCommunicator.class)
                : null;
        companionDevice = THIS_SCREEN;
        // The info provider judges what details screens offer by the chosen companion, which
        // starts out as this screen.
        sessionDataManager.getInfoProvider().setCompanionDevice(companionDevice);

        // Google Play services are there when the shared cast context can be had.
        boolean castAvailable = CastManager.getInstance().attach(this);
        // The result of attaching the shared cast context is also stored as whether Play services
        // are present. Without it, the cast mini controller is hidden.
        sessionDataManager.setHasGooglePlayServices(castAvailable);
        if (!castAvailable) {
            View miniController = findViewById(R.id.cast_controller);
            if (miniController != null) {
                miniController.setVisibility(View.GONE);
            }
        }

        // Every back stack change switches between the drawer icon and the up arrow.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateDrawerIndicator);
    }

    /**
     * Called by the phone and tablet activities at the end of their onCreate, once their player
     * listener is set: starts multi-screen, opens the landing page and handles the start extras.
     */
    protected void initializationComplete() {
        // Relies on onCreate having built managers, so it must not run after an emergency return.
        // The multi-screen manager is started only once per process.
        startMultiscreen();
        itvSession.setResyncCallback(resyncCallback);
        // The landing page opens only when no page is in the container yet.
        if (getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) == null) {
            drawerController.selectLandingPage();
        }
        // A screen recreated after a configuration change is no new login and no new start.
        if (freshStart) {
            // Runs only on a fresh start, so a recreated screen neither logs a second login nor
            // replays NFC or cast extras.
            getAnalyticsListener().onLogin();
            handleStartExtras(getIntent());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Syncs the toggle after the drawer's state is settled, so the icon matches an open or
            // closed drawer.
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (emergencyRelease) {
            // After an emergency release nothing was set up, so nothing is registered.
            return;
        }
        // Data manager updates reach this screen only while it is in front. onDataManagerUpdate
        // forwards them to the page.
        AbsDataManager.setDataUpdateListener(this);
        registerReceivers();
        if (App.oneSignalMessageData != null) {
            // The data is taken and cleared before showing, so it appears once even if the
            // receiver fires too.
            Pair<String, String> message = App.oneSignalMessageData;
            App.oneSignalMessageData = null;
            showPushMessage(message.first, message.second);
        }
        if (drawerController != null && parentalControlManager != null) {
            // The parental icon may have changed while paused.
            drawerController.setParentalIconState();
        }
    }

    @Override
    protected void onPause() {
        if (!emergencyRelease) {
            // Mirrors onResume. unregisterReceivers also checks its own flag.
            unregisterReceivers();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The player stops for the background only when the activity is finishing. Otherwise
        // playback is left to the player.
        if (mPlayer != null && isFinishing()) {
            mPlayer.stopForGoingInBackground();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (playbackHandler != null) {
            // Removes the recheck, auto-lock and recent-channel tasks and any pending messages, so
            // none runs against a destroyed screen.
            playbackHandler.removeCallbacksAndMessages(null);
        }
        cancelPromisePlayback();
        // Drops the held promises so their callbacks don't reach this activity after it is gone.
        hopes.drop();
        // Checks instantiation first so that tearing down never creates the multi-screen manager.
        if (StbManager.isInstantiated()) {
            try {
                StbManager stb = StbManager.getInstance();
                stb.removeOnItvScreenChangeListener(this);
                stb.removeOnEASCommandReceivedListener();
                stb.removeOnResyncCommandReceivedListener();
                stb.removeOnVoiceCommandReceivedListener();
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }
        }
        if (managers != null && managers.easController != null) {
            // Detaches the emergency alert listener so alerts stop reaching this activity.
            managers.easController.setEasListener(null);
        }
        if (itvSession != null) {
            itvSession.setResyncCallback(null);
        }
        super.onDestroy();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Stores the value before calling super, so the field matches even if super throws.
        mLastRequestedOrientation = requestedOrientation;
        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Session expired: everything held is dropped and the login is shown again.
     */
    @Override
    public void release() {
        // Set first, so later lifecycle calls skip their usual work. The login then opens with the
        // communication error message.
        emergencyRelease = true;
        if (mPlayer != null) {
            mPlayer.stop();
        }
        goToLogin(false);
    }

    @Override
    public void onDataManagerUpdate(AbsDataManager manager, CommonInfo data, Exception effectiveError) {
        try {
            // With no page shown, the update is only logged.
            getCurrentFragment().notifyDataChanged(manager, data, effectiveError);
        } catch (FragmentDetachedException e) {
            ItvLog.d(TAG, "No page to update");
        }
    }

    // ======================================================================================//
    // Toolbar, drawer and options menu
    // ======================================================================================//

    private void initDrawerToggle(Toolbar toolbar) {
        // Removing the old toggle keeps a single toggle listening to the drawer after the main
        // toolbar is restored.
        if (drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        // The same string describes both the open and the close action.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        // With the drawer indicator off, the toolbar's up arrow goes back.
        drawerToggle.setToolbarNavigationClickListener(v -> onBackPressed());
        // Attached before syncState so the icon reflects the drawer as it is now.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * The navigation view shows its header inside its list, which makes its rows only when laid
     * out; the drawer controller looks the header up at once, so the view is laid out first.
     */
    private void layOutDrawerHeader() {
        View navigationView = drawerLayout.findViewById(R.id.drawer_navigation_view);
        if (navigationView != null) {
            // The view is measured at most the screen width wide and exactly the screen height
            // tall, then laid out at the origin. The drawer later lays it out again for real.
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            navigationView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            navigationView.layout(0, 0, navigationView.getMeasuredWidth(), navigationView.getMeasuredHeight());
        }
    }

    private void updateDrawerIndicator() {
        if (drawerToggle == null) {
            return;
        }
        // No back stack entries means a root page: the drawer icon shows. Otherwise the toggle's
        // navigation listener makes the arrow go back.
        boolean root = getSupportFragmentManager().getBackStackEntryCount() == 0;
        drawerToggle.setDrawerIndicatorEnabled(root);
        ActionBar actionBar = getSupportActionBar();
        // Up is on for a root page too, so a page's own setDisplayHomeAsUpEnabled(true) changes nothing
        // and the drawer icon synced below stays.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        drawerToggle.syncState();
    }

    public DrawerController getDrawerController() {
        return drawerController;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * @param resetToolbar true once a details page put its own toolbar in place of the main one,
     *                     which is then restored when a page using the main toolbar resumes
     */
    public void setResetToolbar(boolean resetToolbar) {
        this.resetToolbar = resetToolbar;
    }

    public boolean isResetToolbar() {
        return resetToolbar;
    }

    private void restoreMainToolbar() {
        setSupportActionBar(mainToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.show();
        }
        initDrawerToggle(mainToolbar);
        updateDrawerIndicator();
        resetToolbar = false;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // search_menu is inflated and its search field removed, leaving the rest of the menu.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        // The search field belongs to the search page, which adds the search menu again.
        menu.removeItem(R.id.search_menu_item);
        // With cast integration, the button uses the themed dialogs with no callbacks. Otherwise
        // any cast item is hidden.
        if (sessionDataManager != null && sessionDataManager.hasCastIntegration()) {
            addCastButton(menu, new ThemedMediaRouteDialogFactory(null, null, null));
        } else {
            MenuItem cast = menu.findItem(R.id.media_route_menu_item);
            if (cast != null) {
                cast.setVisible(false);
            }
        }
        // In multi-screen mode the device list takes the cast button's place.
        if (sessionDataManager != null && sessionDataManager.hasMSCS() && sessionDataManager.hasMultiScreen()) {
            menu.add(Menu.NONE, R.id.main_menu_mse, Menu.NONE, R.string.devices)
                    .setIcon(new TextDrawable(this, R.string.multiscreen_icon))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Pages may add the same items (the search page adds the search menu again): only the first
     * of each shows, and the search entry hides on the search page.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean searching = false;
        try {
            // Without a page, the search entry counts as not on the search page.
            searching = getCurrentFragment() instanceof SearchFragment;
        } catch (FragmentDetachedException ignored) {
        }
        boolean castShown = false;
        boolean searchShown = false;
        // For example, if a page adds the search menu again, the first search item shows unless on
        // the search page, and the second is always hidden. Cast items follow the same rule and
        // also need cast integration.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.main_menu_search) {
                item.setVisible(!searching && !searchShown);
                searchShown = true;
            } else if (item.getItemId() == R.id.media_route_menu_item) {
                item.setVisible(!castShown && sessionDataManager != null && sessionDataManager.hasCastIntegration());
                castShown = true;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles home only while the drawer icon shows. With the up arrow, home falls
        // through to the back handling below.
        if (drawerToggle != null && drawerToggle.isDrawerIndicatorEnabled() && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.main_menu_search) {
            presentSearch(null, null);
            return true;
        } else if (id == R.id.main_menu_mse) {
            showMse();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the cast button to the menu (from R.menu.cast_menu when the menu has none), with the
     * themed route dialogs.
     */
    public void addCastButton(Menu menu, ThemedMediaRouteDialogFactory factory) {
        // Inflates cast_menu only when the menu has no cast item, so the button is never added
        // twice.
        if (menu.findItem(R.id.media_route_menu_item) == null) {
            getMenuInflater().inflate(R.menu.cast_menu, menu);
        }
        MenuItem item = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        // Made visible even when onCreateOptionsMenu had hidden the item.
        item.setVisible(true);
        // The provider can be null, in which case the default route dialogs stay.
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(item);
        if (provider != null) {
            provider.setDialogFactory(factory);
        }
    }

    /**
     * In full screen the cast dialogs cover the player; when they close the player's system bars
     * are hidden again.
     */
    public DialogInterface.OnDismissListener getFullscreenDialogsOnDismissListener() {
        // The system bars are hidden again only if the player is still in full screen when the
        // dialog closes.
        return dialog -> {
            if (playerFullScreen) {
                getPlayerManager().hideStatusBar();
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: close the drawer, leave full screen, pop a page, go from
        // another root page to the landing page, then leave the app.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (playerFullScreen && mPlayer != null) {
            try {
                // If the player reports no instance, the size is restored directly.
                mPlayer.goFullScreen(false);
            } catch (InstantiationException e) {
                getPlayerManager().restoreSize();
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (drawerController != null && !isLandingPageShown()) {
            // A root page other than the landing page goes back to it; the landing page leaves.
            drawerController.selectLandingPage();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Drawer pages are shown under their menu item's id; the landing page is the home page, when
     * one is configured.
     */
    private boolean isLandingPageShown() {
        try {
            // A missing page means false, so back opens the landing page. With no home item
            // configured the result is true, so back leaves the app.
            String tag = getCurrentFragment().getTag();
            for (NavItem item : managers.configManager.getNavigation()) {
                if (item.isHome) {
                    // Compares against the hash code of the home item's id as a string, which is
                    // the tag drawer pages are shown under.
                    return String.valueOf(item.id.hashCode()).equals(tag);
                }
            }
        } catch (FragmentDetachedException e) {
            return false;
        }
        return true;
    }

    // ======================================================================================//
    // Pages
    // ======================================================================================//

    /**
     * @return the page shown
     * @throws FragmentDetachedException when no page is shown
     */
    public SharedFragment getCurrentFragment() throws FragmentDetachedException {
        // The page is whatever fragment sits in the main container. Anything that is not a
        // SharedFragment counts as no page.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if (!(fragment instanceof SharedFragment)) {
            throw new FragmentDetachedException("No page is shown");
        }
        return (SharedFragment) fragment;
    }

    public void presentFragment(SharedFragment fragment, String tag) {
        presentFragment(fragment, tag, -1, -1);
    }

    /**
     * Shows a page. A root page (drawer pages) replaces the whole stack; any other goes on top of
     * it, and back returns to the page below.
     *
     * @param animIn  enter animation, -1 for none
     * @param animOut exit animation, -1 for none
     */
    public void presentFragment(SharedFragment fragment, String tag, int animIn, int animOut) {
        // A null page, or a screen that is finishing, is ignored.
        if (fragment == null || isFinishing()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        boolean root = isRootPage(fragment);
        if (root && fm.getBackStackEntryCount() > 0) {
            // Pops the whole stack right away, so a root page ends up alone and back from it goes
            // to the landing page logic.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        if (animIn != -1 || animOut != -1) {
            // A value of -1 maps to 0, meaning no animation. The exit and pop-enter animations are
            // always 0.
            int in = animIn != -1 ? animIn : 0;
            int out = animOut != -1 ? animOut : 0;
            // animIn is the enter animation and animOut the pop-exit. For example, animIn slide
            // and animOut -1 give (slide, 0, 0, 0).
            transaction.setCustomAnimations(in, 0, 0, out);
        }
        transaction.replace(R.id.main_fragment_container, fragment, tag);
        if (!root) {
            transaction.addToBackStack(tag);
        }
        // Allowing state loss lets a page be shown even after the state was saved. Saved pages are
        // not restored anyway.
        transaction.commitAllowingStateLoss();
        try {
            // Running the transaction now makes getCurrentFragment return the new page right after
            // this call.
            fm.executePendingTransactions();
        } catch (IllegalStateException e) {
            // Asked from within another transaction: the page shows when that one ends.
            ItvLog.d(TAG, e.toString());
        }
        if (drawerLayout != null) {
            // The drawer always closes once a page opens.
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        // The indicator is updated even if the transaction was deferred.
        updateDrawerIndicator();
    }

    /**
     * A filtered list asks the drawer whether it is a root page, which needs it attached; before
     * that its stripe decides.
     */
    private boolean isRootPage(SharedFragment fragment) {
        if (fragment instanceof VodFilteredListFragment) {
            // The stripe is used because the drawer can only judge a filtered list by the stripe
            // it shows.
            Object stripe = fragment.getParentObject();
            return drawerController != null && drawerController.isRoot(stripe);
        }
        return fragment.isRootFragment();
    }

    /**
     * Called by each page when it resumes: the toolbar and drawer follow what the page uses.
     */
    public void onFragmentResumed(SharedFragment fragment) {
        // A details page's own toolbar is swapped back for the main one once a page using the main
        // toolbar resumes.
        if (fragment.usesMainToolbar() && resetToolbar) {
            restoreMainToolbar();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && fragment.usesMainToolbar()) {
            // Full screen hides the action bar whatever the page wants. restoreSize calls this
            // method again when full screen ends.
            if (fragment.isActionBarEnabled() && !playerFullScreen) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
        if (drawerLayout != null) {
            // The drawer can only be opened on pages that support it, and never in full screen.
            drawerLayout.setDrawerLockMode(fragment.isDrawerSupported() && !playerFullScreen
                    ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        updateDrawerIndicator();
    }

    public void notifyFragmentExit(ItvFragmentType type, boolean analyticsEnabled) {
        // Only the mobile analytics listener takes tab exits. They are reported by the fragment
        // type's ordinal.
        if (analyticsEnabled && getAnalyticsListener() instanceof MobileAnalyticsEventListenerImpl) {
            ((MobileAnalyticsEventListenerImpl) getAnalyticsListener()).onTabExit(type.ordinal());
        }
    }

    protected void notifyFragmentForPlayable() throws FragmentDetachedException {
        // Throws when no page is shown, and the caller decides what that means.
        getCurrentFragment().notifyPlaybackChanged(currentPlayable);
    }

    public ManagerHolder getManagers() {
        return managers;
    }

    public abstract void showDetails(CommonInfo info, View sharedView);

    public abstract void showMse();

    protected abstract PlayerManager getPlayerManager();

    protected Context getThemedContext() {
        // Subclasses may return a themed context for dialogs. Here the activity itself is used.
        return this;
    }

    /**
     * An item chosen in a stripe or list: a category opens its page, a channel plays, an app
     * launches, anything else (series and seasons too, though they hold children) shows its
     * details.
     */
    public void onAssetClick(CommonInfo info, View view, Stripe stripe) {
        if (info == null) {
            return;
        }
        // Series and seasons are parent objects too, but this flag sends them to their details
        // instead of a category page.
        boolean series = info instanceof ItvVodSeriesObject || info instanceof ItvVodSeasonObject || info instanceof ItvSeriesObject;
        if (info instanceof AppLibraryItem) {
            // an app of the app library opens its link, with what its app-stripe event adds
            AppLibraryItem app = (AppLibraryItem) info;
            // Builds the link from the app item and the event found for it in the app stripe.
            launchApplication(AppLibraryItem.constructLinkWithParams(app,
                    AppLibraryItem.findEventByAppItem(AppLibraryItem.AppEvents.Source.AppStripe, app)));
        } else if (info instanceof ItvParentObject && !series) {
            // The given stripe is reused only when its category is this very object. Otherwise a
            // stripe is built for it.
            Stripe target = stripe != null && stripe.category == info ? stripe : makeStripe((ItvParentObject) info);
            if (target != null) {
                SharedFragment fragment = makeGOPFragment(target);
                fragment.setActionBarTitle(target.getTitle());
                // With a null tag, presentFragment decides from the page whether it is root.
                presentFragment(fragment, null);
            }
        } else if (info.getType() == ItvObjectType.TV_CHANNEL) {
            // A channel chosen from a stripe plays embedded, not in full screen.
            startPlaybackOf(info, false);
        } else {
            showDetails(info, view);
        }
    }

    private Stripe makeStripe(ItvParentObject category) {
        // Builds stripes for this one category with the default item limit. An empty result opens
        // nothing.
        List<Stripe> stripes = Stripe.buildStripes(this, Collections.singletonList(category), false, Stripe.MAX_DEFAULT_STRIPE_ITEMS);
        return stripes.isEmpty() ? null : stripes.get(0);
    }

    /**
     * The grid page of a stripe's category: the filtered list on tablets, the stripe page on
     * phones.
     */
    public SharedFragment makeGOPFragment(Stripe stripe) {
        if (isTablet) {
            return SharedFragment.newInstance(VodFilteredListFragment.class, stripe);
        }
        // The root flag decides whether the stripe page replaces the stack or goes on top of it.
        boolean root = drawerController != null && drawerController.isRoot(stripe);
        return StripeFragment.newInstance(ItvFragmentType.VOD_STOREFRONT, Collections.singletonList(stripe), root);
    }

    /**
     * A stripe button leading to a page: a configured drawer page opens as such, otherwise the
     * stripe's own category opens.
     */
    public void goToPage(String pageId, Stripe stripe) {
        // selectPage returns true when it opened a configured page. Otherwise the stripe's
        // category opens as a click on it.
        if (drawerController != null && pageId != null && drawerController.selectPage(pageId)) {
            return;
        }
        if (stripe != null) {
            onAssetClick(stripe.category, null, stripe);
        }
    }

    public void presentSearch(String query, String filter) {
        SearchFragment fragment = SearchFragment.newInstance();
        Bundle args = new Bundle();
        // A null query or filter is stored as such, and the search page starts empty.
        args.putString(SearchFragment.SEARCH_QUERY, query);
        args.putString(SearchFragment.SEARCH_FILTERS, filter);
        fragment.setArguments(args);
        fragment.setActionBarTitle(getString(R.string.search));
        presentFragment(fragment, "search");
    }

    public void showSettings() {
        SettingsFragment fragment = SharedFragment.newListInstance(SettingsFragment.class, new ArrayList<Pair<String, String>>());
        fragment.setActionBarTitle(getString(R.string.settings));
        // The tag is the drawer item's id, as with the other drawer pages.
        presentFragment(fragment, String.valueOf(R.id.drawer_menu_settings));
    }

    /**
     * The debug options live on the settings page.
     */
    public void showDebugSettings() {
        showSettings();
    }

    public void presentAboutFragment() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The Google Play services version is shown only with cast integration. The player and DRM
        // versions come from preferences and are null when never stored.
        AboutViewData data = new AboutViewData(AppUtils.getAppVersion(), AppUtils.getAppBuild(),
                sessionDataManager.hasCastIntegration() ? BuildConfig.GOOGLE_PLAY_SERVICES_VERSION : null,
                prefs.getString(AppUtils.ABOUT_PLAYER_NAME_AND_VERSION, null),
                prefs.getString(AppUtils.ABOUT_DRM_VERSION, null),
                sessionDataManager.getDeviceId());
        AboutFragment fragment = SharedFragment.newInstance(AboutFragment.class, data);
        presentFragment(fragment, "about");
    }

    public void linkOut(MenuItem item) {
        int id = item.getItemId();
        String url;
        // Any item other than the two account entries opens the manage-devices link.
        if (id == R.id.drawer_menu_manage_account) {
            url = getString(R.string.url_manage_account);
        } else if (id == R.id.drawer_menu_manage_account_placeholder) {
            url = getString(R.string.url_manage_account_placeholder);
        } else {
            url = getString(R.string.url_manage_devices_drawer);
        }
        AppUtils.goToExternalUrl(this, url, getThemedContext());
    }

    /**
     * Opens an installed app by its package name, or its store page.
     */
    public void launchCustomApplication(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        // Opens the app when it is installed. Otherwise its store page opens in the market app.
        Intent launch = getPackageManager().getLaunchIntentForPackage(appId);
        if (launch != null) {
            startActivity(launch);
        } else {
            AppUtils.goToExternalUrl(this, "market://details?id=" + appId, getThemedContext());
        }
    }

    @Override
    protected void launchApplication(String uri) {
        AppUtils.goToExternalUrl(this, uri, getThemedContext());
    }

    // ======================================================================================//
    // Accounts
    // ======================================================================================//

    public boolean canSwitchAccount() {
        // True only when the app supports sub-accounts and the account list has more than one
        // entry.
        return getResources().getBoolean(R.bool.support_subaccounts) && usersDataManager != null
                && usersDataManager.getAccounts() != null && usersDataManager.getAccounts().size() > 1;
    }

    /**
     * Back to the account chooser; the saved login stays.
     */
    public void switchUsers() {
        // Playback and session services stop before the account leaves. The login is marked logged
        // out but kept, and the account chooser opens with SWITCHING_ACCOUNTS in a new, cleared
        // task.
        stopPlaybackForLeaving();
        releaseSessionServices();
        LoginUtils.setLoggedIn(getLoginPreferences(), false);
        itvSession.forgetHome(Promise.Amnesia.FULL);
        Intent intent = new Intent(this, SharedLogin.class);
        intent.putExtra("SWITCHING_ACCOUNTS", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Multi-screen and play tracking were started for the account leaving: the next login starts its own.
     */
    private void releaseSessionServices() {
        // Both are released so the next login starts its own instances.
        StbManager.release();
        TrackingDataManager.release();
    }

    /**
     * Logs out: the saved credentials, provisioning and accounts are cleared (the device id stays),
     * so the next login is the typed user's, and the login form is shown.
     */
    public void logout() {
        stopPlaybackForLeaving();
        releaseSessionServices();
        // The logout is reported before the login data is cleared.
        getAnalyticsListener().onLogout();
        LoginUtils.clearLogin(itvSession, true, getLoginPreferences());
        itvSession.clearProvisionCredentials();
        if (usersDataManager != null) {
            // Removes the stored accounts so the chooser doesn't offer them after the next login.
            usersDataManager.wipeAccounts();
        }
        itvSession.forgetHome(Promise.Amnesia.FULL);
        // With loggedOut true, the login opens without the error message.
        goToLogin(true);
    }

    private SharedPreferences getLoginPreferences() {
        return getSharedPreferences(SharedLogin.getLoginClassName(), Context.MODE_PRIVATE);
    }

    private void goToLogin(boolean loggedOut) {
        Intent intent = new Intent(this, SharedLogin.class);
        // Clearing the task leaves the login as the only screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!loggedOut) {
            // Without an explicit logout, the login shows the communication error message.
            intent.putExtra("MESSAGE_ID", R.string.comm_error);
        }
        startActivity(intent);
        finish();
    }

    private void stopPlaybackForLeaving() {
        // The pending request is cancelled before the player stops, so nothing starts again
        // afterwards.
        cancelPromisePlayback();
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    // ======================================================================================//
    // Parental control
    // ======================================================================================//

    /**
     * Asks for the parental PIN, then runs the task. With parental control already unlocked the
     * task runs at once.
     *
     * @return true when the dialog was shown
     */
    @Override
    public boolean showUnlockDialog(final Runnable toExecuteAfter) {
        return showUnlockDialog(toExecuteAfter, null);
    }

    public boolean showUnlockDialog() {
        return showUnlockDialog(null, null);
    }

    private boolean showUnlockDialog(final Runnable onUnlocked, final Runnable onCancelled) {
        // With no manager or an unlocked one, the task runs right away on the caller's thread and
        // no dialog shows.
        if (parentalControlManager == null || !parentalControlManager.isLocked()) {
            if (onUnlocked != null) {
                onUnlocked.run();
            }
            return false;
        }
        if (unlockDialog != null && unlockDialog.isShowing()) {
            // Dismissing the earlier dialog runs its own dismiss listener, and so its cancel task
            // when it wasn't unlocked.
            unlockDialog.dismiss();
        }
        final EditText pinField = new EditText(getThemedContext());
        // A numeric keypad with hidden digits.
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinField.setHint(R.string.account_chooser_pin_hint);
        // A one-element array so the button lambda can write the flag that the dismiss listener
        // reads.
        final boolean[] unlocked = {false};
        unlockDialog = new AlertDialog.Builder(getThemedContext())
                .setTitle(R.string.pin_request_title)
                .setView(pinField)
                .setPositiveButton(R.string.unlock, (dialog, which) -> {
                    // unlock returns whether the PIN matched. Only then does the task run.
                    if (parentalControlManager.unlock(pinField.getText().toString())) {
                        unlocked[0] = true;
                        if (onUnlocked != null) {
                            onUnlocked.run();
                        }
                    } else {
                        showWrongPin(onUnlocked, onCancelled);
                        // The flag is set so this dialog's dismissal doesn't cancel. The wrong-PIN
                        // dialog carries both tasks on.
                        unlocked[0] = true; // the retry dialog takes over
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Dismissal comes from either button, back or a touch outside. The cancel task runs unless
        // the PIN matched or the wrong-PIN path took over.
        unlockDialog.setOnDismissListener(dialog -> {
            if (!unlocked[0] && onCancelled != null) {
                onCancelled.run();
            }
        });
        unlockDialog.show();
        return true;
    }

    private void showWrongPin(final Runnable onUnlocked, final Runnable onCancelled) {
        new AlertDialog.Builder(getThemedContext())
                .setTitle(R.string.incorrect_pin_title)
                .setMessage(R.string.account_chooser_incorrect_pin_hint)
                .setPositiveButton(R.string.ok, (dialog, which) -> showUnlockDialog(onUnlocked, onCancelled))
                .setOnCancelListener(dialog -> {
                    if (onCancelled != null) {
                        onCancelled.run();
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    if (onCancelled != null) {
                        onCancelled.run();
                    }
                })
                .show();
    }

    /**
     * The playback pipeline asks this (from its worker) for restricted content chosen here: the
     * promise completes when the PIN unlocks, and fails when the dialog is cancelled.
     */
    @Override
    protected Promise<Void> promiseUnlockParental(final CommonInfo parental) {
        // Returns right away. The dialog is built on the UI thread, and the promise settles when
        // the PIN dialog ends.
        final Promise<Void> promise = Promise.forLater();
        promise.setTag("promiseUnlockParental");
        runOnUiThread(() -> {
            // Stored on the UI thread before the dialog shows, so both callbacks find this promise
            // current.
            unlockPromise = promise;
            unlockPromiseParental = parental;
            showUnlockDialog(() -> resolveUnlock(promise, true), () -> resolveUnlock(promise, false));
        });
        return promise;
    }

    private void resolveUnlock(Promise<Void> promise, boolean unlocked) {
        // Only the request stored last is answered. A stale callback does nothing.
        if (unlockPromise != promise) {
            return;
        }
        // Cleared before resolving, so a second callback for the same promise is ignored.
        unlockPromise = null;
        if (unlocked) {
            promise.resolve(Promise.<Void>forValue(null));
        } else {
            // The failure names the restricted item that was asked for.
            promise.resolve(Promise.<Void>forError(new ParentallyRestrictedException(unlockPromiseParental, "Parental is locked")));
        }
    }

    /**
     * Drops a pending unlock request (a channel swipe moves on to another channel).
     */
    public void resetParentalPromise() {
        Promise<Void> pending = unlockPromise;
        // The waiting request fails first, so the dialog's own cancel callback finds no current
        // promise and returns.
        if (pending != null) {
            resolveUnlock(pending, false);
        }
        if (unlockDialog != null && unlockDialog.isShowing()) {
            unlockDialog.dismiss();
        }
    }

    public void lockParental() {
        if (parentalControlManager != null) {
            parentalControlManager.lock();
        }
    }

    private void onParentalChanged(boolean locked) {
        if (drawerController != null) {
            drawerController.setParentalIconState();
        }
        // Any change drops a pending auto-lock. It is set again only on unlock with a positive
        // timeout, for example 15 minutes giving 900,000 ms.
        playbackHandler.removeCallbacks(parentalAutoLock);
        if (!locked) {
            int timeoutMinutes = parentalControlManager.getUnlockTimeout();
            if (timeoutMinutes > 0) {
                playbackHandler.postDelayed(parentalAutoLock, timeoutMinutes * 60000L);
            }
        } else if (currentPlayable != null) {
            // What plays is checked again under the lock.
            recheckBundle = new MseBundle(currentPlayable, -1, THIS_SCREEN, 0, true);
            playbackHandler.post(parentalRecheck);
        }
        try {
            // The page is told about the change. Without a page there is nothing to update.
            getCurrentFragment().notifyParentalLockChanged();
        } catch (FragmentDetachedException ignored) {
        }
    }

    /**
     * When the player is in full screen, a locked item only shows the parental view.
     */
    protected void checkIfShouldLockAndProceed() {
        // Acts only when parental control is locked and the item now playing is restricted.
        if (parentalControlManager != null && parentalControlManager.isLocked() && currentPlayable != null
                && currentPlayable.isRestricted()) {
            stopRestrictedPlayback();
        }
    }

    // ======================================================================================//
    // Playback
    // ======================================================================================//

    public void startPlaybackOf(CommonInfo info, boolean fullScreen) {
        // A negative position keeps the item's own start.
        startPlaybackOf(info, fullScreen, -1);
    }

    /**
     * Plays an item chosen on this screen, through the parental and playback pipeline.
     *
     * @param fullScreen whether the player goes to full screen when playback starts
     * @param position   start position in seconds, negative to keep the item's own
     */
    public void startPlaybackOf(CommonInfo info, boolean fullScreen, int position) {
        if (info == null) {
            return;
        }
        // Remembered until play consumes it. A request that fails leaves it set for the next local
        // playback.
        fullScreenRequested = fullScreen;
        // The source is this screen with command id 0 and playHere false, so play sends it to a
        // chosen companion instead.
        startPromisePlayback(new MseBundle(info, position, THIS_SCREEN, 0, false), isCasting());
    }

    public void setLastChannelPosition(int position) {
        lastChannelPosition = position;
    }

    public boolean isPlayerFullscreen() {
        return playerFullScreen;
    }

    public CommonInfo getCurrentPlayback() {
        return currentPlayable;
    }

    /**
     * @return the time the shown programme is at: now for live, the programme time for restart
     * and catch-up
     */
    public long getCurrentPlaybackDateTime() {
        // Only for a channel or a programme playing in an active player is the player's time used.
        // Otherwise the current time is returned.
        if (mPlayer != null && mPlayer.isActive() && currentPlayable != null
                && (currentPlayable.getType() == ItvObjectType.TV_CHANNEL || currentPlayable.getType() == ItvObjectType.TV_SCHEDULE)) {
            return mPlayer.getCurrentPlaybackTimeMillis();
        }
        return System.currentTimeMillis();
    }

    private boolean isCasting() {
        // Casting needs cast integration and a connected session.
        return sessionDataManager != null && sessionDataManager.hasCastIntegration() && CastManager.getInstance().isConnected();
    }

    private MobilePlayer ensurePlayer() {
        if (mPlayer == null) {
            // The player lives in playerContainer and keeps its promises in this activity's
            // holder.
            mPlayer = new MobilePlayerImpl(this, playerContainer, hopes);
            mPlayer.setFullScreenManager(getPlayerManager());
            if (playerListener != null) {
                // Player events reach the listener through a logging wrapper.
                mPlayer.setPlayerListener(new LoggablePlayerListener(playerListener));
            }
        }
        return mPlayer;
    }

    @Override
    protected void play(MseBundle bundle, Playable playback, PlayableResource resource, CommonInfo parental,
                        long castParentalSessionTimeoutMillis, boolean retry) {
        // There are three outcomes: the cast session loads the item, a companion is told to play
        // it, or the embedded player plays it.
        if (isCasting()) {
            // The position is in seconds and the cast session takes milliseconds.
            CastManager.getInstance().load(parental, playback, resource, playback.getPosition() * 1000L, castParentalSessionTimeoutMillis);
            return;
        }
        // Content chosen here while a companion device is set plays on that device.
        if (bundle.commandSource == THIS_SCREEN && !bundle.playHere && companionDevice != null && companionDevice != THIS_SCREEN) {
            try {
                StbManager.getInstance().sendPushCommand(companionDevice, playback, playback.getPosition());
            } catch (StbManager.DeviceNotFoundException e) {
                showCompanionDeviceUnavailable();
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }
            return;
        }
        // a new item stops the one playing first, which hides the player: it shows again after
        ensurePlayer().setItvObject(playback, resource, true);
        // Visible again because stopping the previous item hid the container.
        playerContainer.setVisibility(View.VISIBLE);
        // Reported for play tracking only after the item is set in the player.
        trackStream(resource);
        // A companion's request gets PLAYING back.
        if (bundle.commandSource != THIS_SCREEN) {
            sendStatusUpdate(bundle, PlayStatus.PLAYING);
        }
        if (fullScreenRequested && !playerFullScreen) {
            // Consumed before the call, so a failure does not carry over to the next item.
            fullScreenRequested = false;
            try {
                mPlayer.goFullScreen(true);
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }
        }
    }

    /**
     * Play tracking: the stream is reported when it plays and released when playback stops; over
     * the account's stream limit the refusal comes back in onStreamForbidden.
     */
    private void trackStream(PlayableResource playing) {
        try {
            TrackingDataManager tracking = TrackingDataManager.getInstance();
            // A null resource releases the stream that was reported.
            if (playing != null) {
                // Attaching on every play makes sure onStreamForbidden reaches this screen.
                tracking.attachListener(this);
                tracking.requestStream(playing);
            } else {
                tracking.releaseStream();
            }
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }
    }

    @Override
    public void onStreamForbidden(int responseCode, int maxNumberOfStream, List<IdTitle> deviceCurrentlyPlaying) {
        // The refused stream stops before the error lists the limit and the devices playing.
        if (mPlayer != null && mPlayer.isActive()) {
            mPlayer.stop();
        }
        showPlaybackError(PRMManager.buildConcurrencyProblemErrorMessage(maxNumberOfStream, deviceCurrentlyPlaying, ", ", this, false));
    }

    @Override
    protected void stopRestrictedPlayback() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    @Override
    protected void setPlaybackDetails(CommonInfo details) {
        // A null value keeps the details shown.
        if (details == null) {
            return;
        }
        setDisplayedDetails(details);
        // The player gets the details only while it is active.
        if (mPlayer != null && mPlayer.isActive()) {
            mPlayer.setDetailsObject(details);
        }
    }

    @Override
    protected void requestTranscoding(Playable playback) {
        // Transcoding is asked only from a companion, never from this screen.
        if (companionDevice == null || companionDevice == THIS_SCREEN) {
            return;
        }
        try {
            PlayableResource resource = playback.getDefaultPlayableResource();
            // Sends the default resource's playback URL, or the item's URI when it has none,
            // together with its source type.
            StbManager.getInstance().sendTranscodeCommand(companionDevice, resource != null ? resource.getPlaybackUrl() : playback.getUri(),
                    playback.getExternalSourceType());
        } catch (StbManager.DeviceNotFoundException e) {
            showCompanionDeviceUnavailable();
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }
    }

    /**
     * The programme on the channel being played changed: the details shown follow it.
     */
    @Override
    protected void onScheduleSwitch(PlayableCopy playable, CommonInfo displayedDetails, CommonInfo parental) {
        // The details change only when the parental item differs from the one shown.
        if (parental != null && parental != displayedDetails) {
            setPlaybackDetails(parental);
        }
        try {
            getCurrentFragment().notifyPlayableUpdated();
        } catch (FragmentDetachedException ignored) {
        }
    }

    @Override
    protected void scheduleParentalRecheck(long timeout, Playable playback) {
        // A new recheck replaces a pending one. The item is replayed here with playHere true.
        playbackHandler.removeCallbacks(parentalRecheck);
        recheckBundle = new MseBundle(playback, -1, THIS_SCREEN, 0, true);
        // A negative timeout runs the recheck as soon as possible.
        playbackHandler.postDelayed(parentalRecheck, Math.max(0, timeout));
    }

    @Override
    protected void playbackTechnicallyUnavailable(MseBundle mse, int code) {
        // A companion's request gets NO_CONTENT back and no dialog shows here.
        if (reportToCompanion(mse, PlayStatus.NO_CONTENT)) {
            return;
        }
        // For example, code 0 shows just the message, and code 403 adds " (403)".
        showPlaybackError(getString(R.string.details_unplayable) + (code != 0 ? " (" + code + ")" : ""));
    }

    @Override
    protected void playbackNotPurchased(final MseBundle mse) {
        if (reportToCompanion(mse, PlayStatus.NO_CONTENT)) {
            return;
        }
        // Not bought yet: the user is asked to buy it, and once bought it plays.
        if (mse.playback instanceof Purchasable && vodCategoriesManager != null) {
            // Only purchasable items get the buy prompt, and only when the VOD categories manager
            // exists. Otherwise the purchase error shows.
            sessionDataManager.getInfoProvider().createBuyPromptDialog((dialog, which) -> purchaseAndPlay(mse), getThemedContext());
            return;
        }
        showPlaybackError(getString(R.string.purchase_cas_error));
    }

    private void purchaseAndPlay(final MseBundle mse) {
        // Held in hopes so the result is dropped if the screen is destroyed first.
        hopes.hold(vodCategoriesManager.getPurchasePromise((Purchasable) mse.playback))
                .subscribe(new Promise.UICallback<Pair<VideoDetails, Playable>>(this) {
                    @Override
                    protected void onArrival(Pair<VideoDetails, Playable> bought) {
                        // A purchase without a playable counts as failed.
                        if (bought.second == null) {
                            showPlaybackError(getString(R.string.purchase_cas_error));
                            return;
                        }
                        getAnalyticsListener().onVodPurchase(bought.second);
                        // The bought item plays from the position first asked for, chosen on this
                        // screen.
                        startPromisePlayback(new MseBundle(bought.second, mse.position, THIS_SCREEN, 0, false), isCasting());
                    }

                    @Override
                    protected void onError(Exception error) {
                        ItvLog.w(TAG, "Purchase failed: " + error);
                        // The message is picked by EdgeCommError from the failure.
                        showPlaybackError(getString(EdgeCommError.getMessageForError(error)));
                    }
                });
    }

    @Override
    protected void playbackNoEncryptionInfo() {
        showPlaybackError(getString(R.string.details_unplayable));
    }

    @Override
    protected void playbackRestricted(MseBundle mse, PlayStatus status) {
        if (reportToCompanion(mse, status)) {
            return;
        }
        // A device type refusal and a PRM block have their own messages. Any other status shows
        // the parental alert.
        switch (status) {
            case DEVICE_TYPE_DENIED:
                showPlaybackError(getString(R.string.playback_platform_denied));
                break;
            case PRM_BLOCKED:
                showPlaybackError(getString(R.string.prm_concurrency_check_unknown_device));
                break;
            default:
                showPlaybackError(getString(R.string.parental_alert));
                break;
        }
    }

    @Override
    protected void playbackNonExistent(MseBundle mse) {
        if (reportToCompanion(mse, PlayStatus.NO_CONTENT)) {
            return;
        }
        showPlaybackError(getString(R.string.no_data_available));
    }

    /**
     * A request from a companion gets its status back instead of a dialog here.
     */
    private boolean reportToCompanion(MseBundle mse, PlayStatus status) {
        // A null source counts as this screen, so the error shows locally.
        if (mse != null && mse.commandSource != null && mse.commandSource != THIS_SCREEN) {
            sendStatusUpdate(mse, status);
            return true;
        }
        return false;
    }

    private void showPlaybackError(CharSequence message) {
        // Nothing shows while the screen is finishing.
        if (isFinishing()) {
            return;
        }
        // An active player shows the error in its own view instead of a dialog.
        if (mPlayer != null && mPlayer.isActive()) {
            mPlayer.showErrorMessage(message, null);
            return;
        }
        new AlertDialog.Builder(getThemedContext())
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void showPushMessage(String title, String message) {
        // A push with neither title nor message shows nothing.
        if (isFinishing() || (TextUtils.isEmpty(title) && TextUtils.isEmpty(message))) {
            return;
        }
        new AlertDialog.Builder(getThemedContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Resolves an item known by its URI (sent by a companion, or from NFC) and plays it here.
     */
    private void playUri(final String uri, final String sourceType, final int position, final ItvScreenDevice source, final int commandId) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        // The source type string is parsed once, outside the worker.
        final ExternalSourceType type = ExternalSourceType.parse(sourceType);
        Promise<CommonInfo> promise = itvSession.makePromise("playUri " + uri, new Callable<Promise<CommonInfo>>() {
            @Override
            public Promise<CommonInfo> call() throws Exception {
                CommonInfo info;
                // Recordings are found among the memorized recordings, and a missing recordings
                // manager counts as not found. Everything else is fetched by URI.
                if (type == ExternalSourceType.NETWORK_RECORDING || type == ExternalSourceType.LOCAL_RECORDING) {
                    info = recordingsDataManager != null ? RecordingsUtils.getMemorizedObject(uri, type.name(), recordingsDataManager) : null;
                } else {
                    info = AbsDataManager.get(uri, edgeManager);
                }
                // When nothing is found the promise fails, which reaches onError below.
                if (info == null) {
                    throw new MissingPlayback("Can't get " + uri);
                }
                return Promise.forValue(info);
            }
        });
        hopes.hold(promise).subscribe(new Promise.UICallback<CommonInfo>(this) {
            @Override
            protected void onArrival(CommonInfo info) {
                // The resolved item keeps the command's source and id, so play and the failure
                // callbacks answer the device that asked.
                startPromisePlayback(new MseBundle(info, position, source, commandId, false), isCasting());
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.w(TAG, "Playing " + uri + " failed: " + error);
                // A failed lookup is reported to the companion that asked. On this screen it is
                // only logged.
                if (source != null && source != THIS_SCREEN) {
                    sendStatusUpdate(new MseBundle(null, position, source, commandId, false), PlayStatus.NO_CONTENT);
                }
            }
        });
    }

    private void handleStartExtras(Intent intent) {
        if (intent == null) {
            return;
        }
        String nfcUri = intent.getStringExtra("NFC_URI");
        if (nfcUri != null) {
            int position = 0;
            try {
                // A missing or non-numeric NFC_POSITION makes parseInt throw
                // NumberFormatException, so playback starts at 0.
                position = Integer.parseInt(intent.getStringExtra("NFC_POSITION"));
            } catch (NumberFormatException ignored) {
            }
            // Source type null means the item is fetched by URI from the edge manager.
            playUri(nfcUri, null, position, THIS_SCREEN, 0);
        } else if (intent.hasExtra("media") && CastManager.getInstance().isConnected()) {
            // Relaunched from the cast notification: back to the expanded controller.
            Intent controller = new Intent(this, CastControllerActivity.class);
            // The cast notification's media bundle is handed on to the expanded controller.
            controller.putExtra("media", intent.getBundleExtra("media"));
            startActivity(controller);
        }
    }

    private boolean handlePlaybackMessage(Message message) {
        // Only this message is handled. Returning false lets the handler treat anything else as
        // unhandled.
        if (message.what == MSG_PULL_COMMAND_SENT) {
            // The companion answers the pull by pushing its content, which then plays here.
            pendingPullCommandId = message.arg1;
            ItvLog.d(TAG, "Pull command " + pendingPullCommandId + " sent");
            return true;
        }
        return false;
    }

    // ======================================================================================//
    // NFC
    // ======================================================================================//

    /**
     * Hands what plays here to a device touched by NFC: a flag ("true" when there is something),
     * the customer, the item's URI and its position in seconds.
     */
    public NdefMessage createNdefMessage(NfcEvent event) {
        // Four MIME records in fixed order, then an application record. For example, with nothing
        // playing they hold "false", "", "" and "0".
        CommonInfo playing = getCurrentPlayback();
        boolean has = playing != null;
        // The position is "0" when nothing plays or no player exists.
        String position = has && mPlayer != null ? String.valueOf(mPlayer.getPositionSeconds()) : "0";
        String mime = "application/" + getPackageName();
        return new NdefMessage(new NdefRecord[]{
                NdefRecord.createMime(mime, String.valueOf(has).getBytes(StandardCharsets.UTF_8)),
                NdefRecord.createMime(mime, (has ? sessionDataManager.getCustomerId() : "").getBytes(StandardCharsets.UTF_8)),
                NdefRecord.createMime(mime, (has ? playing.getUri() : "").getBytes(StandardCharsets.UTF_8)),
                NdefRecord.createMime(mime, position.getBytes(StandardCharsets.UTF_8)),
                NdefRecord.createApplicationRecord(getPackageName())
        });
    }

    // ======================================================================================//
    // Multi-screen and companion devices
    // ======================================================================================//

    /**
     * Starts the multi-screen manager when the session has the MSCS endpoint and the multi-screen
     * feature, and listens to its devices and emergency alerts.
     */
    private void startMultiscreen() {
        // The alert listener is set even when multi-screen is off.
        if (managers.easController != null) {
            managers.easController.setEasListener(this);
        }
        // Without both the MSCS endpoint and the feature, multi-screen isn't started.
        if (!sessionDataManager.hasMSCS() || !sessionDataManager.hasMultiScreen()) {
            return;
        }
        try {
            // The manager is shared by the process. Only the first screen creates and starts it,
            // and later ones just add their listeners.
            if (!StbManager.isInstantiated()) {
                StbManager.instantiate(sessionDataManager, edgeManager);
                StbManager.getInstance().start(getApplicationContext(), itvSession.getCertificateResource());
            }
            StbManager stb = StbManager.getInstance();
            stb.addOnItvScreenChangeListener(this);
            if (managers.easController != null) {
                stb.setOnEASCommandReceivedListener(managers.easController);
            }
            stb.setOnResyncCommandReceivedListener(this);
            stb.setOnVoiceCommandReceivedListener(this);
        } catch (InstantiationException e) {
            ItvLog.w(TAG, "Multi-screen not started: " + e);
        }
    }

    /**
     * A voice command through the server: a search opens the search page with the spoken words, a
     * tune plays the channel of that name or number.
     */
    @Override
    public void onVoiceCommandReceived(StbManager.VoiceCommand command) {
        // A search opens the search page with the spoken words and no filter.
        if (command.getAction() == StbManager.VoiceCommand.VoiceAction.SEARCH) {
            presentSearch(command.getQuery(), null);
            return;
        }
        for (TvChannel channel : managers.epg.getChannelLineup()) {
            // Names match case-insensitively and numbers exactly. The first match plays, and no
            // match does nothing.
            if (command.getQuery().equalsIgnoreCase(channel.getTitle()) || command.getQuery().equals(channel.getChannelNumber())) {
                startPlaybackOf(channel, false);
                return;
            }
        }
    }

    /**
     * The session's data was reloaded (a periodic resync or one the server asked for): the page on
     * screen shows it again.
     */
    private final Promise.Callback<ManagerHolder> resyncCallback = what -> runOnUiThread(() -> {
        // Runs on the UI thread, since resyncs arrive from elsewhere. With no page it is only
        // logged.
        try {
            getCurrentFragment().refresh();
        } catch (FragmentDetachedException e) {
            ItvLog.d(TAG, e.toString());
        }
    });

    /**
     * A resync from the server: a PPV one reloads the bought list, any other reloads the session's
     * data after the session's resync delay.
     */
    @Override
    public void onResyncCommandReceived(StbManager.ResyncCommand command) {
        if (command.getType() == StbManager.ResyncCommand.Type.PPV) {
            // Only the PPV list is reloaded, and poke starts it.
            managers.ppvController.processPpvResyncCommand(command.payLoad).poke();
        } else {
            // Any other resync reloads the session data after the session's delay, which then
            // reaches resyncCallback.
            itvSession.resyncDelayed();
        }
    }

    /**
     * The device name typed at login, or the model name.
     */
    private String getDeviceName() {
        // Falls back to Build.MODEL when the login gave no device name.
        if (managers != null && managers.loginData != null && !TextUtils.isEmpty(managers.loginData.device)) {
            return managers.loginData.device;
        }
        return Build.MODEL;
    }

    public void setCompanionDevice(ItvScreenDevice device) {
        // Null means this screen. THIS_SCREEN may itself be null, which the checks below treat the
        // same way.
        companionDevice = device != null ? device : THIS_SCREEN;
        // the details screens judge what the chosen screen may play
        sessionDataManager.getInfoProvider().setCompanionDevice(companionDevice);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Only a companion with an identifier is remembered, stored as its string form.
        if (companionDevice == THIS_SCREEN || companionDevice.getIdentifier() == null) {
            editor.remove(PREF_COMPANION_DEVICE);
        } else {
            editor.putString(PREF_COMPANION_DEVICE, String.valueOf(companionDevice.getIdentifier()));
        }
        // apply writes in the background.
        editor.apply();
        if (drawerController != null) {
            // The drawer shows the new choice.
            drawerController.companionDeviceUpdated();
        }
    }

    @Override
    public ItvScreenDevice getCompanionDevice() {
        return companionDevice;
    }

    @Override
    public CompanionScreenType getCompanionScreenType() {
        if (companionDevice == null || companionDevice == THIS_SCREEN) {
            return CompanionScreenType.THIS_SCREEN;
        }
        // A companion with the REMOTE capability counts as remote-controlled, any other as a
        // screen.
        return hasRemoteControlledCompanion() ? CompanionScreenType.REMOTE_CONTROLLED : CompanionScreenType.SCREEN;
    }

    @Override
    protected ItvScreenDevice getThisDevice() {
        return THIS_SCREEN;
    }

    public boolean hasRemoteControlledCompanion() {
        return companionDevice != null && companionDevice != THIS_SCREEN
                && companionDevice.hasCapability(ItvScreenDevice.ItvScreenCapability.REMOTE);
    }

    public void showCompanionDeviceUnavailable() {
        // Shows the error and resets the companion to this screen.
        new AlertDialog.Builder(getThemedContext())
                .setTitle(R.string.error)
                .setMessage(R.string.device_not_found)
                .setPositiveButton(R.string.ok, null)
                .show();
        setCompanionDevice(THIS_SCREEN);
    }

    /**
     * @return the companion devices found, or null when multi-screen is not running
     */
    public ItvScreenDevice[] getAvailableDevices() throws InstantiationException {
        // Returns null rather than an empty array when multi-screen never started.
        if (!StbManager.isInstantiated()) {
            return null;
        }
        StbManager stb = StbManager.getInstance();
        // Lists devices able to take pushes, answer pulls or be remote-controlled.
        List<ItvScreenDevice> devices = stb.getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability.PUSH,
                ItvScreenDevice.ItvScreenCapability.PULL, ItvScreenDevice.ItvScreenCapability.REMOTE);
        return devices.toArray(new ItvScreenDevice[0]);
    }

    /**
     * @return this screen first, then the companion devices found
     */
    public List<ItvScreenDevice> getMseDevices() throws InstantiationException {
        List<ItvScreenDevice> devices = new ArrayList<>();
        // This screen is listed first, when it exists.
        if (THIS_SCREEN != null) {
            devices.add(THIS_SCREEN);
        }
        ItvScreenDevice[] available = getAvailableDevices();
        if (available != null) {
            devices.addAll(Arrays.asList(available));
        }
        return devices;
    }

    /**
     * The companion is reset to this screen when it left the list.
     */
    public void mseDevicesUpdated(ItvScreenDevice[] devices) {
        // The base class gets the list first, then the companion is checked against it.
        onMultiscreenUpdate(devices);
        // Membership is judged by equals. A null list counts as empty and resets the companion.
        if (companionDevice != null && companionDevice != THIS_SCREEN
                && (devices == null || !Arrays.asList(devices).contains(companionDevice))) {
            setCompanionDevice(THIS_SCREEN);
        }
        if (drawerController != null) {
            drawerController.companionDeviceUpdated();
        }
    }

    @Override
    public void itvScreenAdded(ItvScreenDevice device) {
        ItvLog.d(TAG, "Device added: " + device);
    }

    @Override
    public void itvScreenRemoved(ItvScreenDevice device) {
        // Only the removal of the chosen companion changes anything.
        if (device != null && device.equals(companionDevice)) {
            setCompanionDevice(THIS_SCREEN);
        }
    }

    @Override
    public void itvScreenListUpdated(ItvScreenDevice[] devices) {
        mseDevicesUpdated(devices);
    }

    /**
     * The companion chosen last time is chosen again once it is found.
     */
    @Override
    public void itvScreenAddCompanionDeviceIfPresentedToList() {
        // Nothing happens when no companion was saved.
        String saved = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_COMPANION_DEVICE, null);
        if (saved == null) {
            return;
        }
        try {
            ItvScreenDevice[] devices = getAvailableDevices();
            if (devices != null) {
                for (ItvScreenDevice device : devices) {
                    // Identifiers are compared as strings, the same form setCompanionDevice
                    // stores.
                    if (saved.equals(String.valueOf(device.getIdentifier()))) {
                        setCompanionDevice(device);
                        break;
                    }
                }
            }
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }
    }

    /**
     * Switches between casting and multi-screen (the user's choice is stored), then rebuilds the
     * screen. The pages go first: they keep what they show in plain fields, which a page re-created
     * from saved state lacks, so the rebuilt screen opens its landing page.
     */
    public void attemptToSwitchCastMse() {
        // Stores the opposite of the current cast state.
        boolean castOn = sessionDataManager.hasCastIntegration();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(SessionDataManager.CAST_ENABLED, !castOn).apply();
        FragmentManager fm = getSupportFragmentManager();
        // Pages are removed synchronously before recreate, so no page survives into the rebuilt
        // screen.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment page = fm.findFragmentById(R.id.main_fragment_container);
        if (page != null) {
            fm.beginTransaction().remove(page).commitNow();
        }
        recreate();
    }

    // ======================================================================================//
    // Emergency alerts
    // ======================================================================================//

    @Override
    public void onEasStart() {
        // Pauses only an active player.
        if (mPlayer != null && mPlayer.isActive()) {
            mPlayer.pause();
        }
    }

    @Override
    public void onEasSignal(StbManager.EASCommand command) {
        // The alert's text shows in the push message dialog.
        showPushMessage(getString(R.string.information), command.getContent());
    }

    @Override
    public void onEasSwitchToChannel(StbManager.EASCommand command) {
        TvChannel channel = command.getEasChannel();
        // An alert without a channel only shows its text.
        if (channel != null) {
            // not content chosen here: the device that received the alert plays it, whatever companion is set
            MseBundle alert = new MseBundle(channel, -1, THIS_SCREEN, 0, false);
            // With playHere set, play skips the push to a companion.
            alert.playHere = true;
            // The alert channel opens in full screen.
            fullScreenRequested = true;
            startPromisePlayback(alert, isCasting());
        } else {
            onEasSignal(command);
        }
    }

    @Override
    public void onEasStop(int delay) {
        ItvLog.d(TAG, "Emergency alert over");
    }

    // ======================================================================================//
    // Broadcast receivers
    // ======================================================================================//

    private boolean receiversRegistered;

    private void registerReceivers() {
        // The flag keeps the receivers from being registered twice.
        if (receiversRegistered) {
            return;
        }
        IntentFilter parental = new IntentFilter(ParentalControlManager.PARENTAL_CONDITION_ACTION);
        IntentFilter notification = new IntentFilter(OneSignalNotificationHandler.ONE_SIGNAL_NOTIFICATION_OPENED);
        // API level 33 and above requires an export flag. These receivers are not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(parentalReceiver, parental, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(notificationReceiver, notification, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(parentalReceiver, parental);
            registerReceiver(notificationReceiver, notification);
        }
        receiversRegistered = true;
    }

    private void unregisterReceivers() {
        if (!receiversRegistered) {
            return;
        }
        unregisterReceiver(parentalReceiver);
        unregisterReceiver(notificationReceiver);
        receiversRegistered = false;
    }

    // ======================================================================================//
    // Player size and companion commands
    // ======================================================================================//

    /**
     * Full screen, status bar, bookmarks and companion commands of the player; the phone and
     * tablet activities extend it.
     */
    public class AbsPlayerManager implements PlayerManager {

        /**
         * The container's size when embedded, saved on entering full screen and put back by
         * restoreSize.
         */
        private ViewGroup.LayoutParams embeddedParams;

        @Override
        public void goFullScreen() throws InstantiationException {
            // Fails without a player and returns when already in full screen, so the saved size is
            // not overwritten by the full-screen one.
            if (mPlayer == null) {
                throw new InstantiationException("No player");
            }
            if (playerFullScreen) {
                return;
            }
            playerFullScreen = true;
            // Saved before the container is set to fill its parent and brought in front of the
            // pages.
            embeddedParams = playerContainer.getLayoutParams();
            RelativeLayout.LayoutParams full = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            playerContainer.setLayoutParams(full);
            playerContainer.bringToFront();
            fragmentContainer.setVisibility(View.GONE);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            // The drawer stays closed in full screen.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            hideStatusBar();
            // The player and the page are told after the layout and flags have changed.
            mPlayer.onFullscreenModeChanged();
            try {
                getCurrentFragment().onFullScreenPlaybackStarted();
            } catch (FragmentDetachedException ignored) {
            }
        }

        @Override
        public void restoreSize() {
            // Returns when not in full screen, so it is harmless to call from many paths.
            if (!playerFullScreen) {
                return;
            }
            playerFullScreen = false;
            // Null only if full screen was never entered through goFullScreen.
            if (embeddedParams != null) {
                playerContainer.setLayoutParams(embeddedParams);
            }
            fragmentContainer.setVisibility(View.VISIBLE);
            showStatusBar();
            if (mPlayer != null) {
                mPlayer.onFullscreenModeChanged();
            }
            try {
                SharedFragment fragment = getCurrentFragment();
                fragment.onFullScreenPlaybackStopped();
                // Runs the page's resume rules again, so the action bar and drawer follow that
                // page now that full screen is off.
                onFragmentResumed(fragment);
            } catch (FragmentDetachedException e) {
                // Without a page, the action bar shows and the drawer unlocks.
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }

        @Override
        public void onStoppingPlayback() {
            // Releases the tracked stream first, whatever happens next.
            trackStream(null);
            // a swipe keeps the player's view for the next channel: the screen stays as it is
            if (((View) findViewById(R.id.von_player_parent).getParent()).getVisibility() == View.VISIBLE) {
                return;
            }
            // Otherwise full screen ends, nothing counts as playing and the container hides.
            restoreSize();
            currentPlayable = null;
            playerContainer.setVisibility(View.GONE);
        }

        @Override
        public void setBookmark(final Playable playable, int newBookmark) {
            // Fire and forget: poke starts the request and its result is not observed.
            itvSession.makePromise("Set Bookmark", new Callable<Promise<Void>>() {
                @Override
                public Promise<Void> call() throws Exception {
                    edgeManager.setBookmark(playable);
                    return Promise.forValue(null);
                }
            }).poke();
        }

        @Override
        public Promise<Void> setWatched(final Playable playable, final int bookmark, final boolean isComplete) {
            Promise<Void> promise = itvSession.makePromise("Set Watched", new Callable<Promise<Void>>() {
                @Override
                public Promise<Void> call() throws Exception {
                    edgeManager.setWatched(playable, bookmark, isComplete);
                    return Promise.forValue(null);
                }
            });
            // Started before it is returned, so callers may only subscribe to the result.
            promise.poke();
            return promise;
        }

        @Override
        public void hideStatusBar() {
            // Toggling the window's full-screen flag hides or shows the status bar.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        @Override
        public void showStatusBar() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        @Override
        public boolean isFullScreen() {
            return playerFullScreen;
        }

        /**
         * A companion pushed its content: it plays here from the position given.
         */
        @Override
        public void pushContent(ItvScreenDevice device, int commandId, String uri, int position, String contentSource) {
            // The pull has been answered, so no pull is waiting any more.
            pendingPullCommandId = -1;
            // Plays here with the companion as the source, so failures and PLAYING go back to that
            // device.
            playUri(uri, contentSource, position, device, commandId);
        }

        @Override
        public Playable pullContent() {
            // Returns null when no player is active, so nothing is handed over.
            return mPlayer != null && mPlayer.isActive() ? mPlayer.pullPlayable() : null;
        }

        /**
         * A companion transcoded content for this screen: it plays from the URL it gave.
         */
        @Override
        public void availableContent(ItvScreenDevice device, int commandId, String uri, String playbackUrl) {
            // Looked up by URI as transcoded content, starting from the item's own position.
            playUri(uri, ExternalSourceType.TRANSCODED_CONTENT.name(), -1, device, commandId);
        }

        @Override
        public void onNotificationReceived(ItvScreenDevice device, int commandId, PlayStatus status) {
            // Any status other than PLAYING shows the device error and resets the companion to
            // this screen.
            if (status != PlayStatus.PLAYING) {
                ItvLog.d(TAG, device + " could not play: " + status);
                showCompanionDeviceUnavailable();
            }
        }
    }

    // ======================================================================================//
    // Player events
    // ======================================================================================//

    /**
     * The player events this screen acts on; the phone and tablet activities extend it.
     */
    public class AbsPlayerListener implements PlayerListener {

        /**
         * Player events reach the analytics listener through its handler, which holds back a
         * channel's start and folds a burst of seeks into one event.
         */
        private void sendPlaybackAnalytics(int event, PlayableCopy playback, PlayMode mode, int arg1, int arg2) {
            // The message carries the event as what, the two arguments, and a bundle of the item,
            // the details shown and the mode's ordinal.
            Message.obtain(AnalyticsEventListenerImpl.ANALYTICS_HANDLER, event, arg1, arg2,
                    new AnalyticsBundle(playback, getDisplayedDetails(), mode.ordinal())).sendToTarget();
        }

        @Override
        public void onError(PlayableCopy playback, PlayableResource attemptedPlayable, PlayMode mode, int errorCode, Exception e) {
            ItvLog.w(TAG, "Playback error " + errorCode + " for " + playback);
            // the player gave up after its retries: its error view tells the user
            playbackTechnicallyUnavailable(null, errorCode);
        }

        @Override
        public void onFinish(PlayableCopy playable, PlayMode mode) {
            // A finished item leaves full screen.
            getPlayerManager().restoreSize();
            if (playable != null) {
                // arg1 is 0 for a finished item and 1 for a stop, and arg2 is the position.
                sendPlaybackAnalytics(AnalyticsEventListenerImpl.PLAYBACK_EVENT_STOP, playable, mode, 0, playable.getPosition());
            }
        }

        @Override
        public void onStop(PlayableCopy playback, CommonInfo exitInfo, PlayMode mode, boolean wasVisible, boolean changingPlayback,
                           boolean fullScreen, int totalDuration) {
            if (playback != null) {
                sendPlaybackAnalytics(AnalyticsEventListenerImpl.PLAYBACK_EVENT_STOP, playback, mode, 1, playback.getPosition());
            }
        }

        @Override
        public void onStartPlayback(PlayableCopy playable, PlayMode mode, boolean changingPlayback) {
            // the player's copy of the item keeps its type (the guide reads a programme's times); the
            // reported copy is a plain ItvPlayableObject
            currentPlayable = mPlayer.getPlaybackCopy();
            // The start is reported with zero arguments.
            sendPlaybackAnalytics(AnalyticsEventListenerImpl.PLAYBACK_EVENT_START, playable, mode, 0, 0);
            // The recent-channel timer restarts on every start, so only an item playing past the
            // threshold without another start is recorded.
            playbackHandler.removeCallbacks(recentChannel);
            if (epgDataManager != null) {
                playbackHandler.postDelayed(recentChannel, epgDataManager.getRecentlyWatchedChannelManager().getEnterRecentChannelThresholdMillis());
            }
        }

        @Override
        public void onPause(PlayableCopy playback, PlayMode mode) {
            if (playback != null) {
                // A pause is sent as a trick-play event with the pause code and position.
                sendPlaybackAnalytics(AnalyticsEventListenerImpl.PLAYBACK_EVENT_TRICK_PLAY, playback, mode,
                        AnalyticsEventListenerImpl.ANALYTICS_EVENT_PAUSE, playback.getPosition());
            }
        }

        @Override
        public void onSeek(PlayableCopy playback, PlayMode mode, boolean wasFastForward, int durationInterval) {
            // arg1 is 1 for fast forward and 2 for rewind, and arg2 is the interval.
            sendPlaybackAnalytics(AnalyticsEventListenerImpl.PLAYBACK_EVENT_TRICK_PLAY, playback, mode, wasFastForward ? 1 : 2, durationInterval);
        }

        /**
         * A swipe on a channel plays the next (up) or previous channel of the lineup.
         */
        @Override
        public void onGesture(int gesture) {
            // Works only with EPG data and something playing.
            if (epgDataManager == null || currentPlayable == null) {
                return;
            }
            TvChannel current = epgDataManager.getChannelByUri(currentPlayable.getUri());
            TvChannel[] lineup = epgDataManager.getChannelLineup();
            if (lineup == null || lineup.length == 0) {
                return;
            }
            // Starts from the last swipe's index. Without one it uses the current channel's index,
            // and -1 stays if the channel isn't in the lineup.
            int index = lastChannelPosition;
            if (index < 0 && current != null) {
                index = Arrays.asList(lineup).indexOf(current);
            }
            // Up moves to the next channel and down to the previous one.
            index = gesture == View.FOCUS_UP ? index + 1 : index - 1;
            // Wraps both ways. For example, with 10 channels, index 9 up becomes 0 and index 0
            // down becomes 9, and a start of -1 gives 0 going up and 8 going down.
            index = (index % lineup.length + lineup.length) % lineup.length;
            lastChannelPosition = index;
            // The next channel keeps the current full-screen state.
            startPlaybackOf(lineup[index], playerFullScreen);
        }

        @Override
        public void startPlayback(CommonInfo commonInfo, int playFromPosition, boolean showNavigationBar, boolean fullScreen) {
            // Forwards to startPlaybackOf. The navigation bar flag is not used here.
            startPlaybackOf(commonInfo, fullScreen, playFromPosition);
        }

        @Override
        public void onPlayerStopEvent(PlayableCopy playback, PlayMode mode, boolean byProgram, long currentPosition) {
        }
    }
}
