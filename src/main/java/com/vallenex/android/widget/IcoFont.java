/*
 * Names icon glyphs as one-character strings for the icon font that TextDrawable loads, so a
 * constant such as PLAY can be passed to a TextDrawable. Each code point lies in the Unicode
 * Private Use Area, so the glyph only shows when that typeface is used.
 */
package com.vallenex.android.widget;

public interface IcoFont {

    /**
     * Interface fields are implicitly public static final, so these act as shared constants.
     */
    String PLAY = String.valueOf('\ue9b4');
    String PAUSE = String.valueOf('\ue9b0');
    String STOP = String.valueOf('\ue9b2');
    String INFO = String.valueOf('\ue90f');
    String AUDIO_SUBTITLES = String.valueOf('\ue96d');
    String RESTART = String.valueOf('\ue960');
    String LIVE = String.valueOf('\ue904');
    String RECORD = String.valueOf('\ue950');
    String FAST_FORWARD = String.valueOf('\ue9af');
    String REWIND = String.valueOf('\ue9b1');
    String THIRD_PARTY_APP = String.valueOf('\ue9b9');
    String ANALYTICS = String.valueOf('\ue98d');
    String PICTURE_IN_PICTURE = String.valueOf('\ue9d9');
    String CAPTIONS = String.valueOf('\ue923');
    String CAPTIONS_ACTIVE = String.valueOf('\ue924');
    String AUDIO_LANGUAGE = String.valueOf('\ue979');
    String CHECK_LIST = String.valueOf('\ue905');
    String PROTECTED_SHIELD = String.valueOf('\ue953');
    String EXCLAMATION = String.valueOf('\ue97c');
    String BULLET = String.valueOf('\ue97f');
    String RIGHT_ARROW = String.valueOf('\ue984');
    String BACK_ARROW = String.valueOf('\ue9c8');
    String KEYBOARD = String.valueOf('\ue996');
}
