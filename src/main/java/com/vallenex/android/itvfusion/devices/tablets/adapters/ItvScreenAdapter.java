/*
 * Turns a list of ItvScreenDevice items into list rows, each showing the device name and an icon.
 * The device that equals the companion device reported by the hosting MainActivity gets the
 * highlighted icon. getView tags each row with its device, and getAllDevices copies the current
 * items out in adapter order.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class ItvScreenAdapter extends ArrayAdapter<ItvScreenDevice> {
	private static final String TAG = ItvScreenAdapter.class.getSimpleName();

	/**
	 * The layout resource inflated for each new row, kept because getView inflates rows itself.
	 */
	private final int resId;

	public ItvScreenAdapter(Context context, int layoutId, List<ItvScreenDevice> devices) {
		super(context, layoutId, devices);
		resId = layoutId;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		ItvScreenDevice device = getItem(position);
		ItvLog.d(TAG, "Getting view for " + device.getName());

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(resId, null);
		}

		// Casts the adapter's context to MainActivity, so the adapter has to be built with that
		// activity as its context.
		if (device.equals(((MainActivity) getContext()).getCompanionDevice())) {
			ItvLog.d(TAG, "it's companion");
			((ImageView) convertView.findViewById(R.id.itv_screen_icon)).setImageDrawable(device.getHighlightedIconDrawable(getContext()));
		} else {
			((ImageView) convertView.findViewById(R.id.itv_screen_icon)).setImageDrawable(device.getIconDrawable(getContext()));
		}

		((TextView) convertView.findViewById(R.id.itv_screen_name)).setText(device.getName());

		// Tagging the row with its device lets code that holds the row read the device back with
		// getTag.
		convertView.setTag(device);
		return convertView;
	}

	/**
	 * Returns an empty array when the adapter holds no items.
	 */
	public ItvScreenDevice[] getAllDevices() {
		final int count = getCount();
		ItvScreenDevice[] result = new ItvScreenDevice[count];
		for (int i = 0; i < count; ++i) {
			result[i] = getItem(i);
		}

		return result;
	}
}
