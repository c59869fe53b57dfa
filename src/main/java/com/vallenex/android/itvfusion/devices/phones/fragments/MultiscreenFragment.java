package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.ItvScreenAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone list of the multi-screen devices: this device first, then the companions found. Tapping
 * a device makes it the companion; pull-capable devices show a pull button.
 */
public class MultiscreenFragment extends SharedFragment<ItvScreenDevice> {

    private static final String TAG = MultiscreenFragment.class.getSimpleName();

    private ItvScreenAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        list.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.common_background));

        // A copy, because setDevices clears and refills the adapter's list: sharing the parent
        // list would empty the list just set with setRootList.
        List<ItvScreenDevice> devices = getParentList() != null ? new ArrayList<>(getParentList()) : new ArrayList<ItvScreenDevice>();
        adapter = new ItvScreenAdapter(getActivity(), R.layout.itv_screen, devices, sessionDataManager.getDeviceId());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The activity may already be gone; the tap is then only logged.
                    getMainActivity().setCompanionDevice(adapter.getItem(position));
                    // Redraws the rows so the mark of the chosen device follows the selection.
                    adapter.notifyDataSetChanged();
                } catch (FragmentDetachedException e) {
                    ItvLog.d(TAG, e.toString());
                }
            }
        });
        return list;
    }

    /**
     * Replaces the shown devices, when the multi-screen list changes while this page is open.
     */
    public void setDevices(List<ItvScreenDevice> devices) {
        // The root list is set first, so a view made later copies the new devices in onCreateView.
        setRootList(devices);
        // The adapter exists only after onCreateView; before that only the root list changes.
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(devices);
        }
    }

    @Override
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected View getContentView(ViewGroup content) {
        // The list built in onCreateView is the whole view, so there is no separate content view.
        return null;
    }

    @Override
    protected View getTitleView(ViewGroup content) {
        // No title view: the list is shown alone.
        return null;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.MULTISCREEN;
    }

    @Override
    public boolean isRootFragment() {
        // Not a root page, so presentFragment puts it on the back stack and back returns to the
        // page below.
        return false;
    }
}
