/*
 * Enumerates the remote-control keys exchanged as integer codes, where a key's code is simply its
 * position in the declaration. getKeyCode, getRemoteKey and getByKeyCode convert between constants
 * and codes. getByKeyEvent maps the two Android volume keys, and containsKey checks a key name
 * against a name set built lazily on first use.
 */
package com.vallenex.android.constants;

import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unused")
public enum ItvScreenRemoteKey {

    THINK_KEY_GUIDE,
    THINK_KEY_INFO,
    THINK_KEY_MENU,
    THINK_KEY_EXIT,
    THINK_KEY_PLAY,
    THINK_KEY_STOP,
    THINK_KEY_PAUSE,
    THINK_KEY_REW,
    THINK_KEY_FFWD,
    THINK_KEY_RECORD,
    THINK_KEY_CH_UP,
    THINK_KEY_CH_DOWN,
    THINK_KEY_ENTER,
    THINK_KEY_EPG_FWD_DAY,
    THINK_KEY_EPG_REV_DAY,
    THINK_KEY_EPG_PAGE_FWD,
    THINK_KEY_EPG_PAGE_REV,
    THINK_KEY_SHOW_MESSAGE,
    THINK_KEY_BACK,
    THINK_KEY_LEFT,
    THINK_KEY_UP,
    THINK_KEY_RIGHT,
    THINK_KEY_DOWN,
    THINK_KEY_SELECT,
    THINK_KEY_CHANNEL_JUMP,
    THINK_KEY_STANDBY,
    THINK_KEY_BROWSER_HOME,
    THINK_KEY_PVR,
    THINK_KEY_TV,
    THINK_KEY_VOD,
    THINK_KEY_CALLER_ID,
    THINK_KEY_MOD,
    THINK_KEY_VAULT,
    THINK_KEY_SPECIAL,
    THINK_KEY_USERPROFILE,
    THINK_KEY_TVSEARCH,
    THINK_KEY_LOGOFF,
    THINK_KEY_WEB,
    THINK_KEY_EMAIL,
    THINK_KEY_LIVETV,
    THINK_KEY_CLEAR_ALL,
    THINK_KEY_DONE,
    THINK_KEY_SAP,
    THINK_KEY_FRAME_FORMAT,
    THINK_KEY_KB_GUIDE,
    THINK_KEY_KB_INFO,
    THINK_KEY_KB_MENU,
    THINK_KEY_KB_EXIT,
    THINK_KEY_ZERO,
    THINK_KEY_ONE,
    THINK_KEY_TWO,
    THINK_KEY_THREE,
    THINK_KEY_FOUR,
    THINK_KEY_FIVE,
    THINK_KEY_SIX,
    THINK_KEY_SEVEN,
    THINK_KEY_EIGHT,
    THINK_KEY_NINE,
    THINK_KEY_KB_PLAY,
    THINK_KEY_KB_STOP,
    THINK_KEY_KB_PAUSE,
    THINK_KEY_KB_REW,
    THINK_KEY_KB_FFWD,
    THINK_KEY_KB_RECORD,
    THINK_KEY_KB_CH_UP,
    THINK_KEY_KB_CH_DOWN,
    THINK_KEY_KB_ENTER,
    THINK_KEY_KB_LEFT,
    THINK_KEY_KB_UP,
    THINK_KEY_KB_RIGHT,
    THINK_KEY_KB_DOWN,
    THINK_KEY_KB_SELECT,
    THINK_KEY_KB_EPG_PAGE_FWD,
    THINK_KEY_KB_EPG_PAGE_REV,
    THINK_KEY_KB_SHOW_MESSAGE,
    THINK_KEY_KB_BACK,
    THINK_KEY_KB_CHANNEL_JUMP,
    THINK_KEY_KB_STANDBY,
    THNK_KEY_SOFT_KEYBOARD,
    THINK_KEY_KB_BROWSER_HOME,
    THINK_KEY_KB_MOD,
    THINK_KEY_KB_VAULT,
    THINK_KEY_KB_SPECIAL,
    THINK_KEY_KB_USERPROFILE,
    THINK_KEY_KB_TVSEARCH,
    THINK_KEY_KB_LOGOFF,
    THINK_KEY_KB_WEB,
    THINK_KEY_KB_EMAIL,
    THINK_KEY_RED,
    THINK_KEY_GREEN,
    THINK_KEY_YELLOW,
    THINK_KEY_BLUE,
    THINK_KEY_VOLUME_UP,
    THINK_KEY_VOLUME_DOWN,
    THINK_KEY_VOLUME_MUTE,
    THINK_KEY_KP_CLEAR_ALL,
    THINK_KEY_KP_DONE,
    THINK_KEY_KP_AA,
    THINK_KEY_KP_SYM,
    THINK_KEY_KP_ABC,
    THINK_KEY_IGNORE_1,
    THINK_KEY_IGNORE_2,
    THINK_KEY_IGNORE_3,
    THINK_KEY_IGNORE_4,
    THINK_KEY_IGNORE_5,
    THINK_KEY_KP_LANG;

    /**
     * Scans the constants in order and returns the index where key matches, which equals its
     * ordinal, so THINK_KEY_GUIDE gives 0 and THINK_KEY_INFO gives 1. A null key matches nothing
     * and gives -1.
     */
    public static int getKeyCode(ItvScreenRemoteKey key) {
        for (int i = 0; i < values().length; ++i) {
            if (key == values()[i]) return i;
        }
        return -1;
    }

    /**
     * No range check: a code below 0, or at least the number of constants, throws
     * ArrayIndexOutOfBoundsException, including the -1 that getKeyCode returns for null.
     */
    public static ItvScreenRemoteKey getByKeyCode(int keyCode) {
        return values()[keyCode];
    }

    /**
     * Same value as getKeyCode(this); inserting or reordering constants shifts every code after
     * that point.
     */
    public int getRemoteKey() {
        return this.ordinal();
    }

    public static ItvScreenRemoteKey getByKeyEvent(KeyEvent event) {
        ItvScreenRemoteKey remoteKey = null;
        int keyEvent = event.getKeyCode();
        // Only the volume up and volume down Android keys are mapped; any other key code leaves
        // remoteKey null.
        switch (keyEvent) {
            case (KeyEvent.KEYCODE_VOLUME_UP): {
                remoteKey = THINK_KEY_VOLUME_UP;
                break;
            }
            case (KeyEvent.KEYCODE_VOLUME_DOWN): {
                remoteKey = THINK_KEY_VOLUME_DOWN;
                break;
            }
        }
        return remoteKey;
    }

    /**
     * Stays null until the first containsKey call fills it with every constant name.
     */
    private static Set<String> valuesSet;

    public static boolean containsKey(String remoteKey){
        if(valuesSet == null) {
            valuesSet = new HashSet<>();
            for (ItvScreenRemoteKey key : values()) {
                valuesSet.add(key.name());
            }
        }
        // The match is case-sensitive against exact constant names, so "THINK_KEY_MENU" is found
        // and "think_key_menu" is not.
        return valuesSet.contains(remoteKey);
    }
}
