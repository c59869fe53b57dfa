package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

/**
 * Phone soft remote control for the companion device (the root object): the keys pressed on the
 * remote control layout are mapped and sent to it.
 */
public class RemoteControlFragment extends SharedFragment<ItvScreenDevice> {

    private static final String TAG = RemoteControlFragment.class.getSimpleName();

    /**
     * Held in a field so the same listener instance serves the layout for the fragment's life.
     */
    private final RemoteControlLayout.RCListener rcListener = new RemoteControlLayout.RCListener() {
        @Override
        public void onRCKeyPressed(RemoteControlLayout.RCListener.Keys key) {
            ItvScreenDevice device = getParentObject();
            // A key pressed after detach or with no companion set is dropped.
            if (getActivity() == null || device == null) {
                return;
            }
            // Unmapped keys are dropped.
            ItvScreenRemoteKey remoteKey = ((App) getActivity().getApplication()).remoteControlKeysMapper.getRemoteKey(key);
            if (remoteKey == null) {
                return;
            }
            try {
                // When the device is gone, the activity shows the unavailable dialog, which also
                // resets the companion to this screen.
                StbManager.getInstance().sendKeyCommand(device, remoteKey);
            } catch (StbManager.DeviceNotFoundException e) {
                try {
                    getMainActivity().showCompanionDeviceUnavailable();
                } catch (FragmentDetachedException ignored) {
                }
            } catch (java.lang.InstantiationException e) {
                // Without the multi-screen manager the key is only logged.
                ItvLog.d(TAG, e.toString());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RemoteControlLayout remoteControl = (RemoteControlLayout) inflater.inflate(R.layout.remote_control, container, false);
        // The listener is set before show() so the first key pressed is already handled.
        remoteControl.setRCLister(rcListener);
        remoteControl.show();
        return remoteControl;
    }

    /**
     * The remote holds no data, so there is nothing to reload.
     */
    @Override
    public void refresh() {
    }

    @Override
    protected View getContentView(ViewGroup content) {
        return null;
    }

    @Override
    protected View getTitleView(ViewGroup content) {
        return null;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.REMOTE;
    }

    @Override
    public boolean isRootFragment() {
        // Not a root page: it goes on the back stack.
        return false;
    }
}
