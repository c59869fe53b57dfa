/*
 * Lists configurable player, session and debug settings, each tied to a key in the default shared
 * preferences together with title and description resource ids, an input type, optional choices, a
 * default-value resource id and enabled and debug flags. Every value is stored as a string; typed
 * getters fall back to the default resource when the stored text is empty or cannot be parsed.
 * setValue marks a setting as changed, and resetChanges reports and clears those marks across all
 * entries.
 */
package com.vallenex.android;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;

import com.vallenex.android.utils.ItvLog;

public enum PreferenceSetting {

    /**
     * Arguments in order: title, description, input type, preference key, default-value resource
     * id, isEnabled, isDebug.
     */
    AGAMA_SERVER(R.string.debug_settings_agama_server_ip_address, R.string.debug_settings_agama_server_ip_address_desc,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, "pref_agama_server_ip", R.string.empty_message, false, true),

    PLAYER_INITIAL_BITRATE(R.string.debug_settings_player_initial_bitrate, R.string.debug_settings_player_initial_bitrate_desc,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL, "pref_player_initial_bitrate", R.integer.initial_bitrate, true, true),
    PLAYER_INITIAL_BUFFERING_TIME(R.string.debug_settings_player_initial_buffering_time, R.string.debug_settings_player_initial_buffering_time_desc,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL, "pref_player_initial_buffering_time_millis", R.integer.initial_buffering_time, true, true),
    PLAYER_PLAYBACK_BUFFERING_TIME(R.string.debug_settings_player_playback_buffering_time, R.string.debug_settings_player_playback_buffering_time_desc,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL, "pref_player_playback_buffering_time_millis", R.integer.playback_buffering, true, true),
    PLAYER_MAX_BUFFER_TIME(R.string.debug_settings_player_max_buffer_time, R.string.debug_settings_player_max_buffer_time_desc,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL, "pref_player_max_buffer_time_millis", R.integer.max_buffering, true, true),
    /**
     * isDebug is false here, unlike the debug-only entries above it.
     */
    PLAYER_DECODER_TYPE(R.string.pref_player_decoder_type_title, R.string.pref_player_decoder_type_summary,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL, "pref_player_decoder_type", R.string.setting_player_decoder_type_default, true, false),
    PLAYER_SUBTITLE_VIEW_TYPE(R.string.setting_player_subtitle_view_type_title,
            R.string.setting_player_subtitle_view_type_desc, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL, "pref_player_subtitle_view_type",
            R.string.setting_player_subtitle_view_type_default, true, false),
    PLAYER_SESSION_TIMEOUT(R.string.debug_settings_player_session_timeout, R.string.debug_settings_player_session_timeout_desc,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL, "pref_player_session_timeout_sec", R.integer.setting_player_session_timeout_seconds, true, true),
    RESYNC_INTERVAL(R.string.debug_settings_resync_interval, R.string.debug_settings_resync_interval_desc,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL, "pref_session_resync_interval_mins", R.integer.session_resync_interval_mins, true, true),
    STREAM_SAVER_INACTIVITY_TIME(R.string.debug_settings_stream_saver_inactivity_time, R.string.debug_settings_stream_saver_inactivity_time_desc,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL, "pref_stream_saver_inactivity_time_sec", R.integer.stream_saver_inactivity_time_sec, true, true),
    /**
     * A text input whose default is an integer resource, which getValueAsInt returns when the
     * stored text is not a number.
     */
    VIDEO_SIZING_TYPE(R.string.video_sizing_type_title, R.string.video_sizing_type_summary,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL, "pref_video_sizing_type", R.integer.setting_video_sizing_type_default, true, false),
    ENABLE_PLAYER_ANALYTICS_BUTTON(R.string.setting_fullscreen_player_analytics, R.string.setting_fullscreen_player_analytics_summary,
            InputType.TYPE_NULL, "pref_enable_player_analytics", R.integer.setting_fullscreen_player_analytics_default, true, false),
    AUTO_SEEK_DELAY_MILLIS(R.string.debug_settings_auto_seek_delay, R.string.debug_settings_auto_seek_delay_desc,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL, "pref_auto_seek_delay", R.integer.auto_seek_delay_milliseconds, true, true),
    /**
     * Entries given a choices array use the second constructor; the rest get null choices. "True"
     * passes getValueAsBoolean because the check ignores case.
     */
    SEEK_FFW_REWIND_SHOW_THUMBS(getBooleanChoices(), R.string.debug_settings_seek_ffw_rewind_show_thumbs, R.string.debug_settings_seek_ffw_rewind_show_thumbs_desc,
            InputType.TYPE_CLASS_NUMBER, "pref_seek_ffw_rewind_show_thumbs", R.integer.config_seek_forward_rewind_use_thumbs, true, true),
    DISABLE_PRM(getBooleanChoices(), R.string.debug_settings_disable_prm, R.string.debug_settings_disable_prm_desc,
            InputType.TYPE_CLASS_NUMBER, "pref_disable_prm", R.integer.config_disable_prm, true, true),
    ENABLE_FIDDLER_CERTIFICATE(getBooleanChoices(), R.string.debug_settings_enabler_fiddler, R.string.debug_settings_disable_fiddler_desc,
            InputType.TYPE_CLASS_NUMBER, "pref_enable_fiddler", R.integer.config_enable_fiddler, true, true);

    /**
     * Stored string values for the subtitle view type setting.
     */
    public static final String PLAYER_SUBTITLE_VIEW_TYPE_NATIVE = "native";
    public static final String PLAYER_SUBTITLE_VIEW_TYPE_WEBVIEW = "webview";

    private static final String TAG = "PreferenceSetting";

    public final int title;
    public final int defaultDescription;
    public final int inputType;
    public final String preferenceKey;
    public final String[] choices;
    public final int defaultValueResourceId;
    /**
     * Unlike the other fields it is public and not final, so any caller can change it at runtime.
     */
    public boolean isEnabled;
    public final boolean isDebug;
    /**
     * Set only by setValue when the stored text changes; setBooleanValue leaves it alone.
     */
    private boolean isChanged;

    /**
     * Uses |= rather than returning early so every entry's flag is cleared, and answers whether
     * any had changed since the last reset.
     */
    public static boolean resetChanges() {
        boolean anyChanged = false;
        for (PreferenceSetting setting : PreferenceSetting.values()) {
            anyChanged |= setting.isChanged;
            setting.isChanged = false;
        }
        return anyChanged;
    }

    /**
     * Entries built without choices pass null through to the full constructor.
     */
    PreferenceSetting(int title, int defaultDescription, int inputType, String preferenceKey, int defaultValueResourceId, boolean isEnabled, boolean isDebug) {
        this(null, title, defaultDescription, inputType,  preferenceKey, defaultValueResourceId, isEnabled, isDebug);
    }

    PreferenceSetting(String[] choices, int title, int defaultDescription, int inputType, String preferenceKey, int defaultValueResourceId, boolean isEnabled, boolean isDebug) {
        this.title = title;
        this.defaultDescription = defaultDescription;
        this.inputType = inputType;
        this.preferenceKey = preferenceKey;
        this.defaultValueResourceId = defaultValueResourceId;
        this.isEnabled = isEnabled;
        this.isDebug = isDebug;
        this.choices = choices;
    }

    /**
     * Formats e.g. "Current value: 500" then a newline and the description; an unset value shows
     * as an empty string.
     */
    public String getMenuItemDescription(Context context) {
        return String.format("Current value: %s\n%s", getValue(context), context.getString(defaultDescription));
    }

    /**
     * Compares with the stored text, where an unset key reads as "", so writing "" to an unset key
     * neither stores anything nor marks a change.
     */
    public void setValue(Context context, String value) {
        if (!TextUtils.equals(value, getValue(context))) {
            isChanged = true;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(preferenceKey, value).apply();
        }
    }

    /**
     * A missing key gives ""; any exception while reading, such as the ClassCastException
     * getString throws for a value stored under another type, also gives "".
     */
    public String getValue(Context context) {
        String value = "";
        try {
            value = PreferenceManager.getDefaultSharedPreferences(context).getString(preferenceKey, "");
        } catch (Exception e) {
            // unreadable preference falls back to an empty value
        }
        return value;
    }

    /**
     * Empty or non-numeric text, e.g. "abc", is logged and replaced by the default integer
     * resource; only the parse is guarded, not the resource lookup.
     */
    public int getValueAsInt(Context context) {
        String stringValue = getValue(context);
        try {
            return Integer.parseInt(stringValue);
        } catch (NumberFormatException e) {
            ItvLog.d(TAG, "Can't convert value of " + preferenceKey + " to integer: " + stringValue);
            return context.getResources().getInteger(defaultValueResourceId);//if something goes wrong, log it, and return predefined resource
        }
    }

    /**
     * Empty text is replaced by the default integer resource as a string; the result is true only
     * for "true" in any case or "1", so a default of 0 gives false.
     */
    public boolean getValueAsBoolean(Context context) {
        String booleanValue = getValue(context);
        if (TextUtils.isEmpty(booleanValue)) {
            booleanValue = String.valueOf((context.getResources().getInteger(defaultValueResourceId)));
        }
        return booleanValue != null && (booleanValue.equalsIgnoreCase("true") || booleanValue.equals("1"));
    }

    /**
     * Always writes "true" or "false" without comparing with the old value and without marking the
     * setting as changed.
     */
    public void setBooleanValue(Context context, boolean isEnabled)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(preferenceKey, String.valueOf(isEnabled)).apply();
    }

    /**
     * Returns a new array on each call, so entries do not share one instance.
     */
    private static  String[] getBooleanChoices()
    {
        return new String[]{"True", "False"};
    }
}
