/*
 * Reads the seek forward/rewind thumbnail setting once, when the class loads, so later changes are
 * not seen; any nonzero value enables thumbnails.
 */
package com.vallenex.android.playback;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.PreferenceSetting;

public class ConfigSeekForwardRewind {

    private static final int USE_THUMBS = PreferenceSetting.SEEK_FFW_REWIND_SHOW_THUMBS.getValueAsInt(ItvFusionApp.getInstance());

    public static boolean useThumbnails() {
        return USE_THUMBS != 0;
    }
}
