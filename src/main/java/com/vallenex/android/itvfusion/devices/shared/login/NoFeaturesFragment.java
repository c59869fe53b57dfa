/*
 * Shows a fixed layout with no login form; the view is inflated without being attached, leaving
 * its insertion into the container to the fragment manager.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.vallenex.android.itvfusion.R;

public class NoFeaturesFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login_no_features_enabled, container, false);
	}
}
