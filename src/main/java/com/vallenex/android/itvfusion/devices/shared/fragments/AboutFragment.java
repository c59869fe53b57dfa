/*
 * Builds the about screen from the AboutViewData returned by getParentObject(). It fills up to six
 * version and identity text views and hides the row of each value that is null or empty. If the
 * data itself is null, every row stays visible with whatever the layout holds. The shared content
 * and title hooks return null, refresh does nothing, and the fragment does not count as a root
 * fragment.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.model.AboutViewData;

public class AboutFragment extends SharedFragment<AboutViewData> {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        AboutViewData viewData = getParentObject();
        return createAboutView(inflater, container, viewData);
    }

    private View createAboutView(LayoutInflater inflater, ViewGroup rootView, AboutViewData aboutViewData) {
        // attachToRoot is false because the fragment returns this view and does not add it to the
        // container itself.
        View aboutView = inflater.inflate(R.layout.about_fragment, rootView, false);
        TextView appVerTv = aboutView.findViewById(R.id.fm_about_app_version_tv);
        TextView buildNrTv = aboutView.findViewById(R.id.fm_about_build_number_tv);
        TextView playerVerTv = aboutView.findViewById(R.id.fm_about_player_version_tv);
        TextView casDrmVerTv = aboutView.findViewById(R.id.fm_about_cas_drm_version_tv);
        TextView chromeCastVerTv = aboutView.findViewById(R.id.fm_about_chromecast_version_tv);
        TextView deviceIdTv = aboutView.findViewById(R.id.fm_about_device_id_tv);
        // The background colour is set even when no data is present.
        aboutView.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.common_background));

        // Null data skips every check below, so no row is hidden.
        if(aboutViewData != null) {
            // TextUtils.isEmpty is true for both null and "", so either value hides the row.
            if (!TextUtils.isEmpty(aboutViewData.getVersion())) {
                appVerTv.setText(aboutViewData.getVersion());
            } else {
                aboutView.findViewById(R.id.fm_about_app_version_row).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(aboutViewData.getBuild())) {
                buildNrTv.setText(aboutViewData.getBuild());
            } else {
                aboutView.findViewById(R.id.fm_about_app_version_row).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(aboutViewData.getPlayerVersion())) {
                playerVerTv.setText(aboutViewData.getPlayerVersion());
            } else {
                aboutView.findViewById(R.id.fm_about_player_version_row).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(aboutViewData.getDrmVersion())) {
                casDrmVerTv.setText(aboutViewData.getDrmVersion());
            } else {
                aboutView.findViewById(R.id.fm_about_cas_drm_version_row).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(aboutViewData.getChromeCastVersion())) {
                chromeCastVerTv.setText(aboutViewData.getChromeCastVersion());
            } else {
                aboutView.findViewById(R.id.fm_about_chromecast_version_row).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(aboutViewData.getDeviceId())) {
                deviceIdTv.setText(aboutViewData.getDeviceId());
            } else {
                aboutView.findViewById(R.id.fm_about_device_id_row).setVisibility(View.GONE);
            }
        }

        return aboutView;
    }

    @Override
    protected View getContentView(ViewGroup rootView) {
        // Returns null; onCreateView builds the whole screen instead of using this hook.
        return null;
    }

    @Override
    protected View getTitleView(ViewGroup rootView) {
        return null;
    }

    /**
     * Values are only read in onCreateView, so calling this leaves the shown text unchanged.
     */
    @Override
    public void refresh() {

    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.ABOUT;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }
}
