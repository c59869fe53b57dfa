/*
 * Builds a fixed settings screen by inflating settings_fragment_layout directly in onCreateView,
 * while the SharedFragment content and title hooks return null and refresh does nothing. The about
 * row opens the about screen through the host when it is a SharedMain. The decoder row is shown
 * only when the session enables the decoder preference, and it opens a dialog that passes the
 * hardware or software choice to ItvSession. The TokTv row is shown only when that service is
 * enabled, and it toggles the user flag through TokTvWrapper.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.toktv.TokTvWrapper;

public class SettingsFragment extends SharedFragment<Pair<String, String>> {

    public static final String KEY_DEBUG_FORCE_LOGIN_SERVER = "pref_force_login_server";
    public static final String KEY_PLAYER_MAX_BUFFER_TIME_MILLIS = "pref_player_max_buffer_time_millis";
    public static final String KEY_CAST_APP_ID = "pref_cast_app_id";

    /**
     * Set in onCreateView only when the host implements SharedMain; otherwise it stays null and
     * clicks on the about row do nothing.
     */
    private SharedMain sharedMain = null;

    @Override
    public void refresh() {
        // do nothing
    }

    @Override
    protected View getContentView(ViewGroup parent) {
        return null;
    }

    @Override
    protected View getTitleView(ViewGroup parent) {
        return null;
    }

    @SuppressWarnings("unused")
    public static boolean isEnabled(ItvSession session) {
        // Returns true for any session.
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_layout, container, false);

        FragmentActivity activity = getActivity();
        if (activity instanceof SharedMain) {
            sharedMain = (SharedMain) activity;
        }

        View aboutRow = view.findViewById(R.id.about_row);
        aboutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sharedMain != null)
                    sharedMain.presentAboutFragment();
            }
        });

        TextView aboutSummary = view.findViewById(R.id.about_summary);
        aboutSummary.setText(
                String.format("%s %s", getString(R.string.app_version), (AppUtils.getAppVersion() != null ? AppUtils.getAppVersion() : ""))
        );

        View decoderRow = view.findViewById(R.id.decoder_row);

        // When the session disables the decoder preference, the row is hidden and gets no click
        // handler.
        if (hasDecoderOption(ItvSession.getInstance())) {
            decoderRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    initSelectionDialog(getContext());
                }
            });
        } else {
            decoderRow.setVisibility(View.GONE);
        }

        // toktv
        View toktvRow = view.findViewById(R.id.toktv_row);
        if (TokTvWrapper.isServiceEnabled()) {
            toktvRow.setVisibility(View.VISIBLE);

            final Switch toktvSwitch = view.findViewById(R.id.toktv_switch);
            // The listener is attached before setChecked, so if the stored value differs from the
            // switch's current state, the listener runs and writes that same value back through
            // TokTvWrapper.
            toktvSwitch.setOnCheckedChangeListener((compoundButton, b) -> setTokTvEnabled(b));
            toktvSwitch.setChecked(TokTvWrapper.getUserEnabled());
        } else {
            toktvRow.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SETTINGS;
    }

    private void initSelectionDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.pref_player_decoder_type_title));

        // Inflated with no parent because the dialog hosts the group as its view.
        RadioGroup group = (RadioGroup) getLayoutInflater().inflate(R.layout.decoder_type_dialog_layout, null);
        final RadioButton hardware = group.findViewById(R.id.radio_hardware);
        final RadioButton software = group.findViewById(R.id.radio_software);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String decoderType = prefs.getString("pref_player_decoder_type", "");
        // Only the exact value decoder_type_hardware selects hardware; a missing key reads as "",
        // so software is pre-checked.
        boolean isHardware = decoderType.equals("decoder_type_hardware");
        if (isHardware) {
            hardware.setChecked(true);
        } else {
            software.setChecked(true);
        }

        builder.setView(group);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The radio choice is mapped to a type string and then to a boolean, and only the
                // session is updated here; the dialog does not write the preference itself.
                String decoderType = hardware.isChecked() ? "decoder_type_hardware" : "decoder_type_software";
                boolean softwareDecoderEnabled = "decoder_type_software".equals(decoderType);
                ItvSession.getInstance().setSoftwareDecoderEnabled(softwareDecoderEnabled, true);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog and leaves the session unchanged.
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void setTokTvEnabled(boolean enabled) {
        TokTvWrapper.setUserEnabled(getActivity(), enabled);
    }

    private static boolean hasDecoderOption(ItvSession session) {
        return session.isDecoderPreferenceEnabled();
    }
}
