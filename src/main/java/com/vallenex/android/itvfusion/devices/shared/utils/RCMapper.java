package com.vallenex.android.itvfusion.devices.shared.utils;

import android.content.Context;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;

import java.util.EnumMap;

/**
 * Maps the keys of the soft remote control to the remote keys a set-top box understands. Keys
 * with no counterpart (keyboard switch, long press, pinches) map to null and are not sent.
 */
public class RCMapper {

    /**
     * Soft keys never put into this map, such as the keyboard switch, come back as null from get.
     */
    private final EnumMap<RemoteControlLayout.RCListener.Keys, ItvScreenRemoteKey> keys =
            new EnumMap<>(RemoteControlLayout.RCListener.Keys.class);

    /**
     * The context is not used. The table is fixed and built once for each instance.
     */
    public RCMapper(Context context) {
        keys.put(RemoteControlLayout.RCListener.Keys.UP, ItvScreenRemoteKey.THINK_KEY_UP);
        keys.put(RemoteControlLayout.RCListener.Keys.DOWN, ItvScreenRemoteKey.THINK_KEY_DOWN);
        keys.put(RemoteControlLayout.RCListener.Keys.LEFT, ItvScreenRemoteKey.THINK_KEY_LEFT);
        keys.put(RemoteControlLayout.RCListener.Keys.RIGHT, ItvScreenRemoteKey.THINK_KEY_RIGHT);
        // Swipes on the touch pad move the same way as the arrow keys.
        keys.put(RemoteControlLayout.RCListener.Keys.SCROLL_UP, ItvScreenRemoteKey.THINK_KEY_UP);
        keys.put(RemoteControlLayout.RCListener.Keys.SCROLL_DOWN, ItvScreenRemoteKey.THINK_KEY_DOWN);
        keys.put(RemoteControlLayout.RCListener.Keys.SCROLL_LEFT, ItvScreenRemoteKey.THINK_KEY_LEFT);
        keys.put(RemoteControlLayout.RCListener.Keys.SCROLL_RIGHT, ItvScreenRemoteKey.THINK_KEY_RIGHT);
        keys.put(RemoteControlLayout.RCListener.Keys.CENTER, ItvScreenRemoteKey.THINK_KEY_SELECT);
        // A double tap on the touch pad selects, the same as the centre key.
        keys.put(RemoteControlLayout.RCListener.Keys.DOUBLE_TAP, ItvScreenRemoteKey.THINK_KEY_SELECT);
        // Volume and mute are sent to the box as keys, not applied to this device's audio.
        keys.put(RemoteControlLayout.RCListener.Keys.VOLUME_UP, ItvScreenRemoteKey.THINK_KEY_VOLUME_UP);
        keys.put(RemoteControlLayout.RCListener.Keys.VOLUME_DOWN, ItvScreenRemoteKey.THINK_KEY_VOLUME_DOWN);
        keys.put(RemoteControlLayout.RCListener.Keys.MUTE, ItvScreenRemoteKey.THINK_KEY_VOLUME_MUTE);
        // Page up moves the EPG forward a page and page down moves it back.
        keys.put(RemoteControlLayout.RCListener.Keys.PG_UP, ItvScreenRemoteKey.THINK_KEY_EPG_PAGE_FWD);
        keys.put(RemoteControlLayout.RCListener.Keys.PG_DOWN, ItvScreenRemoteKey.THINK_KEY_EPG_PAGE_REV);
        keys.put(RemoteControlLayout.RCListener.Keys.RED, ItvScreenRemoteKey.THINK_KEY_RED);
        keys.put(RemoteControlLayout.RCListener.Keys.GREEN, ItvScreenRemoteKey.THINK_KEY_GREEN);
        keys.put(RemoteControlLayout.RCListener.Keys.YELLOW, ItvScreenRemoteKey.THINK_KEY_YELLOW);
        keys.put(RemoteControlLayout.RCListener.Keys.BLUE, ItvScreenRemoteKey.THINK_KEY_BLUE);
        keys.put(RemoteControlLayout.RCListener.Keys.CH_SWITCH, ItvScreenRemoteKey.THINK_KEY_CHANNEL_JUMP);
        keys.put(RemoteControlLayout.RCListener.Keys.REC, ItvScreenRemoteKey.THINK_KEY_RECORD);
        keys.put(RemoteControlLayout.RCListener.Keys.STOP, ItvScreenRemoteKey.THINK_KEY_STOP);
        keys.put(RemoteControlLayout.RCListener.Keys.MENU, ItvScreenRemoteKey.THINK_KEY_MENU);
        keys.put(RemoteControlLayout.RCListener.Keys.EPG, ItvScreenRemoteKey.THINK_KEY_GUIDE);
        keys.put(RemoteControlLayout.RCListener.Keys.EXIT, ItvScreenRemoteKey.THINK_KEY_EXIT);
        // Digits map one to one, so a channel number can be typed on the soft remote.
        keys.put(RemoteControlLayout.RCListener.Keys.KEY_ZERO, ItvScreenRemoteKey.THINK_KEY_ZERO);
        keys.put(RemoteControlLayout.RCListener.Keys.KEY_ONE, ItvScreenRemoteKey.THINK_KEY_ONE);
        keys.put(RemoteControlLayout.RCListener.Keys.KEY_TWO, ItvScreenRemoteKey.THINK_KEY_TWO);
        keys.put(RemoteControlLayout.RCListener.Keys.KEY_THREE, ItvScreenRemoteKey.THINK_KEY_THREE);
        keys.put(RemoteControlLayout.RCListener.Keys.KEY_FOUR, ItvScreenRemoteKey.THINK_KEY_FOUR);
        keys.put(RemoteControlLayout.RCListener.Keys.KEY_FIVE, ItvScreenRemoteKey.THINK_KEY_FIVE);
        keys.put(RemoteControlLayout.RCListener.Keys.KEY_SIX, ItvScreenRemoteKey.THINK_KEY_SIX);
        keys.put(RemoteControlLayout.RCListener.Keys.KEY_SEVEN, ItvScreenRemoteKey.THINK_KEY_SEVEN);
        keys.put(RemoteControlLayout.RCListener.Keys.KEY_EIGHT, ItvScreenRemoteKey.THINK_KEY_EIGHT);
        keys.put(RemoteControlLayout.RCListener.Keys.KEY_NINE, ItvScreenRemoteKey.THINK_KEY_NINE);
        keys.put(RemoteControlLayout.RCListener.Keys.KEY_ENTER, ItvScreenRemoteKey.THINK_KEY_ENTER);
        keys.put(RemoteControlLayout.RCListener.Keys.KEY_DELETE, ItvScreenRemoteKey.THINK_KEY_BACK);
    }

    /**
     * @return the set-top box key for the soft remote key, or null when there is none
     */
    public ItvScreenRemoteKey getRemoteKey(RemoteControlLayout.RCListener.Keys key) {
        // A null key gives null, the same as a key with no mapping, so callers only need to check
        // the result.
        return key == null ? null : keys.get(key);
    }
}
