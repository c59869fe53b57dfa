/*
 * Tablet main screen built on SharedMain: onCreate sends non-tablet devices to the phone activity,
 * and when the session has multi-screen it sets up two overlay holders, one for the device flipper
 * and one for the remote control panel. onResume rebuilds the device list, with THIS_SCREEN always
 * first, hands it to a fresh adapter and registers the player manager with StbManager;
 * itvScreenAdded and itvScreenRemoved then keep that adapter current. Flipper actions push, pull
 * or pick a companion device, and remote control key presses are mapped and sent to the companion.
 * Back presses, menu events and going fullscreen hide the overlays.
 */
package com.vallenex.android.itvfusion.devices.tablets;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;

import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.interfaces.MobileAnalyticsEventListenerImpl;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.views.MseFlipper;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;
import com.vallenex.android.itvfusion.devices.tablets.adapters.ItvScreenAdapter;
import com.vallenex.android.itvfusion.devices.tablets.fragments.MXDetailsInfoFragment;
import com.vallenex.android.itvfusion.devices.tablets.views.OverlayHolder;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends SharedMain {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Dialog-themed wrapper returned by getThemedContext(); it stays null when onCreate returns
     * early on emergencyRelease.
     */
    private ContextThemeWrapper mWrapper;

    private MseFlipper mseFlipper;

    private OverlayHolder mseHolder;

    private OverlayHolder rcHolder;

    /**
     * Replaced on every onResume, and only when hasMSCS is true and getAvailableDevices does not
     * throw; otherwise it may be null, which is why the add and remove callbacks check it.
     */
    private ItvScreenAdapter mseAdapter;

    /**
     * Pixel padding applied to all four sides of rcHolder in onCreate.
     */
    private int mRcOuterPadding;

    /**
     * Each action view carries its ItvScreenDevice as its tag, and the view id selects the action;
     * whatever happens, including a caught exception, the flipper overlay is hidden at the end.
     */
    private final View.OnClickListener mseActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            ItvScreenDevice device = (ItvScreenDevice) view.getTag();
            if (id == R.id.mse_list_push) {
                if (device != null)
                    try {
                        // Push sends the content the player manager currently holds, with its
                        // position; if that is null, nothing is sent.
                        Playable playable = playerManager.pullContent();
                        if (playable != null)
                            StbManager.getInstance().sendPushCommand(device, playable, playable.getPosition());
                    } catch (InstantiationException e) {
                        ItvLog.d(TAG, e.toString());
                    } catch (StbManager.DeviceNotFoundException e) {
                        ItvLog.d(TAG, e.getDevice() + " not found");
                    }
            } else if (id == R.id.mse_list_pull) {
                if (device != null)
                    try {
                        // Pull returns a command id, which is passed to playbackHandler as arg1 of
                        // message 7.
                        int commandId = StbManager.getInstance().sendPullCommand(device);
                        playbackHandler.sendMessage(playbackHandler.obtainMessage(7, commandId, 0));
                    } catch (StbManager.DeviceNotFoundException e) {
                        ItvLog.d(TAG, e.getDevice() + " not found");
                    } catch (InstantiationException e) {
                        ItvLog.d(TAG, e.toString());
                    }
            } else if (id == R.id.mse_list_companion) {
                // Unlike push and pull, this runs even when the tag is null; the overridden
                // setCompanionDevice then refreshes the flipper.
                setCompanionDevice(device);
            }
            mseHolder.hide();
        }
    };

    private final RemoteControlLayout.RCListener rcListener = new RemoteControlLayout.RCListener() {
        @Override
        public void onRCKeyPressed(RemoteControlLayout.RCListener.Keys key) {
            final App application = (App) getApplication();
            ItvScreenRemoteKey remoteKey = application.remoteControlKeysMapper.getRemoteKey(key);
            // A key is forwarded only when a companion other than this screen is set and the
            // mapper has a key for it; otherwise the press is ignored.
            if (companionDevice != null && companionDevice != THIS_SCREEN && remoteKey != null) {
                try {
                    StbManager.getInstance().sendKeyCommand(companionDevice, remoteKey);
                } catch (StbManager.DeviceNotFoundException e) {
                    showCompanionDeviceUnavailable();
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, e.toString());
                }
            }
        }
    };

    /**
     * The overrides add tablet overlay handling around the base behaviour: going fullscreen hides
     * both overlays after the base call, and restoreSize runs checkIfShouldLockAndProceed after
     * sizes are restored.
     */
    private final PlayerManager playerManager = new AbsPlayerManager() {
        @Override
        public void goFullScreen() throws InstantiationException {
            super.goFullScreen();
            mseHolder.hide();
            rcHolder.hide();
        }

        @Override
        public void restoreSize() {
            super.restoreSize();
            checkIfShouldLockAndProceed();
        }

        @Override
        public void pushContent(ItvScreenDevice companionDevice, int currentPositionMillis, String assetId, int runtimeMinutes,
                                String imagePath) {
            super.pushContent(companionDevice, currentPositionMillis, assetId, runtimeMinutes, imagePath);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (emergencyRelease)
            return;

        // for tablets we support only landscape orientation
        mLastRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

        SessionDataManager sessionData = ItvSession.getInstance().getSessionData();

        // start analytics
        setAnalyticsEventListener(new MobileAnalyticsEventListenerImpl(analyticsDataManager));

        // initialize some resources
        mWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);

        // handle call on the phone
        if (!isTablet) {
            // The phone activity starts in a new task, and the adjacent-launch flag is added only
            // from Android N, the level where that flag exists. Returning skips the rest of setup,
            // so playerListener and the holders stay unset here.
            Intent homeIntent = new Intent(getApplicationContext(), com.vallenex.android.itvfusion.devices.phones.MainActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
            }
            finish();
            startActivity(homeIntent);
            return;
        }

        playerListener = new TabletPlayerListener();

        // keep the RC clear of the navigation bar, then hide it
        View rc = findViewById(R.id.main_remote_control);
        if (rc != null) {
            // Runs once, before the first draw: the remote control is padded by the bottom system
            // inset, the listener removes itself, and the view is hidden. Returning false cancels
            // that drawing pass, so the panel is not drawn before it is hidden.
            rc.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    View rc = findViewById(R.id.main_remote_control);
                    rc.setPadding(0, 0, 0, UIUtils.getSystemUiInsets(getWindow()).bottom);
                    rc.getViewTreeObserver().removeOnPreDrawListener(this);
                    rc.setVisibility(View.GONE);
                    return false;
                }
            });
        }

        mseFlipper = findViewById(R.id.main_mse_flipper);
        mseHolder = findViewById(R.id.mse_overlay_holder);

        RemoteControlLayout remoteLayout = findViewById(R.id.main_remote_control);
        rcHolder = findViewById(R.id.rc_overlay_holder);

        mRcOuterPadding = getResources().getDimensionPixelSize(R.dimen.rc_outer_padding);
        rcHolder.setPadding(mRcOuterPadding, mRcOuterPadding, mRcOuterPadding, mRcOuterPadding);

        // Without multi-screen, neither holder is given its view id, the flipper gets no actions
        // and no key listener is set.
        if (sessionData.hasMultiScreen()) {
            // initialize multi-screen components
            mseHolder.hold(R.id.main_mse_flipper);
            mseFlipper.addAction(R.string.mse_action_set_companion, R.id.mse_list_companion, true, mseActionListener);
            mseFlipper.addAction(R.string.mse_action_pull, R.id.mse_list_pull, false, mseActionListener);
            mseFlipper.addAction(R.string.mse_action_push, R.id.mse_list_push, false, mseActionListener);
            rcHolder.hold(R.id.main_remote_control);
            // set a listener for RC events
            remoteLayout.setRCLister(rcListener);
        }

        // initialize video analytics library
        if (sessionData.hasAnalytics()) {
            AnalyticsManager.startWorkerThread();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Any menu visibility change, opening or closing, hides both overlays.
            actionBar.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
                @Override
                public void onMenuVisibilityChanged(boolean isVisible) {
                    mseHolder.hide();
                    rcHolder.hide();
                }
            });
        }

        // Called only after every listener and holder above is in place.
        initializationComplete();
    }

    @Override
    protected void onStart() {
        // Orientation is applied before super.onStart().
        AppUtils.setTabletOrientation(getContentResolver(), this);

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        ItvLog.d(TAG, "onResume() called");

        // THIS_SCREEN is always the first entry, followed by any discovered devices; without MSCS
        // the list is built but not used.
        List<ItvScreenDevice> itvScreens = new ArrayList<>();
        // add this screen
        itvScreens.add(THIS_SCREEN);
        if (sessionDataManager.hasMSCS()) {
            try {
                // populate companion screens lists
                ItvScreenDevice[] devices = getAvailableDevices();
                if (devices != null)
                    itvScreens.addAll(Arrays.asList(devices));

                // and set up adapters
                mseAdapter = new ItvScreenAdapter(getContext(), R.layout.itv_screen, itvScreens);

                // With MSCS but no multi-screen, the adapter and communicator are still set, but
                // the flipper is not given the adapter.
                StbManager.getInstance().setPlayerCommunicator(playerManager);

                // set up multi-screen flipper components
                if (sessionDataManager.hasMultiScreen()) {
                    mseFlipper.setListAdapter(mseAdapter);
                    if (devices != null)
                        mseDevicesUpdated(devices);
                }
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }
        }
    }

    @Override
    public Context getThemedContext() {
        return mWrapper;
    }

    @Override
    public void onBackPressed() {
        // Back unwinds one level at a time: from flipper actions to the device list, then closes
        // the flipper, then closes the remote control, and only then falls back to the default.
        if (!mseHolder.isHidden()) {
            // hide multi-screen flipper if open
            if (mseFlipper.isShowingActions())
                mseFlipper.showList(currentPlayable);
            else
                mseHolder.hide();
        } else if (!rcHolder.isHidden()) {
            // hide remote control view if open
            rcHolder.hide();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * Tablets
     */
    @Override
    public void showDetails(final CommonInfo _itvObject, final View sharedElement) {
        previewDetails(_itvObject, sharedElement);
    }

    /**
     * Start the Details as Fragment in current Activity, asking for unlock first if the object is restricted.
     */
    public void previewDetails(final CommonInfo _itvObject, final View sharedViewFromOldFragment) {
        // Building and presenting the details fragment is wrapped in a Runnable so that for
        // restricted objects it can be handed to the unlock dialog instead of running at once.
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                SharedFragment newFragment = SharedFragment.newInstance(MXDetailsInfoFragment.class, _itvObject, sharedViewFromOldFragment);
                newFragment.setActionBarTitle(getString(R.string.details));
                presentFragment(newFragment, null);
            }
        };

        if (_itvObject.isRestricted()) {
            showUnlockDialog(action);
        } else {
            //if object is not restricted start it without showing a dialog
            action.run();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mseHolder.hide();
        rcHolder.hide();
        // call activity method for all common actions
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected PlayerManager getPlayerManager() {
        return playerManager;
    }

    private Context getContext() {
        return MainActivity.this;
    }

    @Override
    public void setCompanionDevice(ItvScreenDevice device) {
        super.setCompanionDevice(device);
        // The refresh is skipped while mseFlipper is still null.
        if (mseFlipper != null)
            mseFlipper.update();
    }

    public void showMseFlipper() {
        // Toggles the overlay: when hidden, the flipper is reset to its device list for the
        // current playable before being shown.
        if (mseHolder.isHidden()) {
            mseFlipper.showList(currentPlayable);
            mseHolder.show();
        } else
            mseHolder.hide();
    }

    @Override
    public void showMse() {
        showMseFlipper();
    }

    public void showRemoteController() {
        // Showing tests isHidden() while hiding tests isShown(), and both skip a null holder.
        if (rcHolder != null && rcHolder.isHidden())
            rcHolder.show();
    }

    public void hideRemoteController() {
        if (rcHolder != null && rcHolder.isShown())
            rcHolder.hide();
    }

    @Override
    public void itvScreenAdded(ItvScreenDevice device) {
        // The adapter is updated before the base handling runs.
        if (mseAdapter != null)
            mseAdapter.add(device);
        super.itvScreenAdded(device);
    }

    @Override
    public void itvScreenRemoved(ItvScreenDevice device) {
        if (mseAdapter != null)
            mseAdapter.remove(device);
        super.itvScreenRemoved(device);
    }

    class TabletPlayerListener extends AbsPlayerListener {
        @Override
        public void onStop(PlayableCopy _playable, CommonInfo _playedItem, PlayMode playMode, boolean stopPlayer, boolean fullscreen, boolean fullscreenCanceled, int lastPosition) {
            // When playback stops outside fullscreen, currentPlayable is cleared and sizes
            // restored, so the fragment is then notified with null; in fullscreen the current
            // playable is kept and passed instead. A detached fragment is skipped, and displayed
            // details are cleared in both cases.
            super.onStop(_playable, _playedItem, playMode, stopPlayer, fullscreen, fullscreenCanceled, lastPosition);
            if (_playable != null) {
                if (!fullscreen) {
                    currentPlayable = null;
                    playerManager.restoreSize();
                }

                //notify fragment, that content has stopped playback
                try {
                    getCurrentFragment().notifyPlaybackChanged(currentPlayable);
                } catch (FragmentDetachedException e) {
                    // fragment already detached, nothing to notify
                }

                setDisplayedDetails(null);
            }
        }

        @Override
        public void onStartPlayback(PlayableCopy playable, PlayMode playMode, boolean autoPlay) {
            // A null playable skips the base handling and the fragment notification entirely.
            if (playable != null) {
                super.onStartPlayback(playable, playMode, autoPlay);

                try {
                    notifyFragmentForPlayable();
                } catch (FragmentDetachedException e) {
                    ItvLog.d(TAG, e.toString());
                }
            }
        }
    }
}
