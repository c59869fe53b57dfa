/*
 * Phone version of the main screen, which ties screen orientation to the player's fullscreen
 * state. The player manager requests landscape when it goes fullscreen and portrait when it
 * restores size. Orientation changes in turn switch an active player into or out of fullscreen,
 * and a switch to portrait waits 500 ms so that a quick rotation back can cancel it.
 * PhonePlayerListener returns the screen to portrait when playback finishes, fails or stops.
 * setOrientation skips the portrait request while the TokTv social panel is shown. On resume, the
 * manager is also registered with StbManager as the multiscreen player communicator.
 */
package com.vallenex.android.itvfusion.devices.phones;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;

import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.fragments.MXDetailsInfoFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MultiscreenFragment;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.interfaces.MobileAnalyticsEventListenerImpl;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.toktv.TokTvWrapper;
import com.vallenex.android.utils.ItvLog;

public class MainActivity extends SharedMain implements NfcAdapter.CreateNdefMessageCallback {

    private final static String TAG= MainActivity.class.getSimpleName();
    /**
     * Handed to StbManager in onResume and returned by getPlayerManager, so multiscreen commands
     * and local playback both change orientation through it.
     */
    private final PlayerManager playerManager = new AbsPlayerManager() {

        public void goFullScreen() throws InstantiationException {
            super.goFullScreen();
            setOrientation(true);
        }

        public void restoreSize() {
            super.restoreSize();

            setOrientation(false);
        }

    };
    /**
     * Reads the configuration when it runs, not when it was posted, so a delayed run acts on the
     * orientation current at that moment. It does nothing unless a player exists and is active.
     */
    private Runnable onConfigurationChangedConfirmed = new Runnable() {

        public void run() {
            Configuration newConfig = getResources().getConfiguration();

            try {
                if (mPlayer != null && mPlayer.isActive()) {
                    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mPlayer.goFullScreen(true);
                    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mPlayer.goFullScreen(false);
                    }
                }
            } catch (InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class sets emergencyRelease, the rest of the phone setup, including
        // initializationComplete, is skipped.
        if (emergencyRelease) {
            return;
        }
        setOrientation(false);
        
        SessionDataManager sdm = ItvSession.getInstance().getSessionData();
        setAnalyticsEventListener(new MobileAnalyticsEventListenerImpl(analyticsDataManager));
        // This request is made directly, so portrait is set at creation even if the social panel
        // is already shown.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        playerListener = new PhonePlayerListener();
        if (sdm.hasAnalytics()){
        	AnalyticsManager.startWorkerThread();
        }
    	// Called last, after the analytics listener and playerListener are in place.
    	initializationComplete();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ItvLog.d(TAG, "onConfigurationChanged to: " + newConfig.orientation);

        // Cancelling first keeps at most one confirmation pending. For example, rotating to
        // portrait and back to landscape within 500 ms drops the pending portrait run, and the
        // immediate landscape run keeps the player fullscreen.
        playbackHandler.removeCallbacks(onConfigurationChangedConfirmed);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            playbackHandler.postDelayed(onConfigurationChangedConfirmed, 500L);
        } else {
            onConfigurationChangedConfirmed.run();
        }
    }

    @Override
    public void onResume() {
        ItvLog.d(TAG, "onResume() called");
        super.onResume();

        ItvLog.d(TAG, "super.onResume() passed");
        setOrientation(false);

        // If StbManager.getInstance throws, the error is only logged and the manager is not
        // registered.
        if (sessionDataManager.hasMSCS()) {

			try {
	            StbManager stbManager = StbManager.getInstance(); 
	            stbManager.setPlayerCommunicator(playerManager);
	            if (sessionDataManager.hasMultiScreen()) {
	                mseDevicesUpdated(getAvailableDevices());
	            }
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }
        }

    }

    @Override
    protected PlayerManager getPlayerManager() {
        return playerManager;
    }
    
    protected Context getThemedContext() {
        return this;
    }
    
    public CommonInfo getCurrentPlayback() {
        // Returns the current playable only while playback is on this screen (companionDevice is
        // THIS_SCREEN), otherwise null.
        return companionDevice != null && companionDevice == THIS_SCREEN ? currentPlayable : null;
    }

    @Override
    public void showDetails(final CommonInfo commonInfo, final View sharedView) {
        final Runnable showDetailsTask = new Runnable() {
            public void run() {
                SharedFragment frag = SharedFragment.newInstance(MXDetailsInfoFragment.class, commonInfo, sharedView);
                frag.setActionBarTitle(getString(R.string.details));
                presentFragment(frag, null);
            }
        };
        
        // Restricted content hands the task to showUnlockDialog instead of running it at once.
        if (commonInfo.isRestricted()) {
            showUnlockDialog(showDetailsTask);
        } else {
            showDetailsTask.run();
        }
    }
    
    
    /**
     * true requests sensor landscape and false requests portrait. A portrait request is dropped
     * while the social panel is shown, and a value equal to mLastRequestedOrientation is not
     * requested again.
     */
    private void setOrientation(final boolean value) {
    	ItvLog.d(TAG, "setOrientation() isLandscape: " + value);
        int requestedOrientation = value ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (!value && TokTvWrapper.isSocialPanelShown()) {
            return;
        }
        if (requestedOrientation != mLastRequestedOrientation) {
            setRequestedOrientation(requestedOrientation);
        }
    }

	/**
	 * The command ID travels as arg1 of a playbackHandler message, so it is handled on that
	 * handler's thread and not on the caller's.
	 */
	public void msePullCommandSent(final int commandId) {
        // 7: playback handler message that records the id of the pull command sent
        playbackHandler.sendMessage(playbackHandler.obtainMessage(7, commandId, 0));
    }

    @Override
	public void showMse() {
        try {
        	// Acts as a toggle: when the multiscreen list is already the current fragment, back
        	// closes it; otherwise a new list of MSE devices is presented. Either exception is
        	// only logged and nothing is shown.
        	if (getCurrentFragment().getType() == ItvFragmentType.MULTISCREEN) {
            	onBackPressed();
        	} else {
            	SharedFragment frag = SharedFragment.newListInstance(MultiscreenFragment.class, getMseDevices());
                frag.setActionBarTitle(getString(R.string.devices));
                presentFragment(frag, null);
			}
        } catch (InstantiationException e) {
            ItvLog.d(TAG, "showMse() : STB manager not instantiated");
        } catch (FragmentDetachedException e) {
            ItvLog.d(TAG, "showMse() : fragment detached!");
        }
    }

    /**
     * Wraps the base listener callbacks so each returns the screen to portrait where the playback
     * state allows it.
     */
    class PhonePlayerListener extends AbsPlayerListener {

        @Override
        public void onFinish(PlayableCopy current, PlayMode lastMode) {
            setOrientation(false);
            super.onFinish(current, lastMode);
        }

        public void onStartPlayback(PlayableCopy current, PlayMode playMode, boolean showTrailerImmediately) {
        	// A null copy is ignored completely, including the base onStartPlayback.
        	if (current != null) {
	            super.onStartPlayback(current, playMode, showTrailerImmediately);
	            try {
	            	SharedFragment reg = getCurrentFragment();
	            	// The details fragment is left out of the playback change notification; any
	            	// other current fragment receives currentPlayable.
	            	if (!(reg instanceof MXDetailsInfoFragment)) {
	            		reg.notifyPlaybackChanged(currentPlayable);
	            	}
	    		} catch (FragmentDetachedException e) {}
        	}
        }

        public void onError(final PlayableCopy playableCopy, final PlayableResource playableResource, final PlayMode playMode, int errorCode, Exception e) {
            // A failure while fullscreen keeps the current orientation.
            if (!isPlayerFullscreen()) {
                setOrientation(false);
            }
            super.onError(playableCopy, playableResource, playMode, errorCode, e);
        }

        @Override
        public void onStop(PlayableCopy previous, CommonInfo toPlay, PlayMode nextMode, boolean resume,
                boolean toPlaylist, boolean toFinish, int contextLayout) {
            // Going on to a playlist, or a shown social panel, keeps the orientation and the
            // player size. For example, with toPlaylist true, currentPlayable is kept and only the
            // fragment is notified.
            boolean doRestore = !toPlaylist && !TokTvWrapper.isSocialPanelShown();
            if (doRestore) {
                setOrientation(false);
            }
            super.onStop(previous, toPlay, nextMode, resume, toPlaylist, toFinish, contextLayout);
            // With no previous copy, nothing beyond the base onStop happens.
            if (previous != null) {
            	if (!toPlaylist) {
                	currentPlayable = null;
                	if (doRestore) {
                		playerManager.restoreSize();
                	}
				}
            	try {
            		getCurrentFragment().notifyPlaybackChanged(currentPlayable);
            	} catch (FragmentDetachedException fde) {
            		
            	}
            	// Cleared on every stop that had a previous copy, whether or not it continues to a
            	// playlist.
            	setDisplayedDetails(null);
            }
        }
    }
}
