package com.vallenex.android.models;

import android.content.Context;

import com.vallenex.android.PreferenceSetting;

/**
 * The video sizing the user chose in the settings (1 letterbox, 2 fit to window).
 */
public final class VideoSizingOption {

    /**
     * Static access only: no instances are made.
     */
    private VideoSizingOption() {
    }

    /**
     * @return the saved sizing id, or the setting's default
     */
    public static int getSavedVideoSizingId(Context context) {
        return PreferenceSetting.VIDEO_SIZING_TYPE.getValueAsInt(context);
    }
}
