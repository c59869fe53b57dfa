/*
 * Lists player kinds as plain constants with no attached data.
 */
package com.vallenex.android.constants;

public enum PlayerType {
    Apollo,
    Bitmovin,
    GooglePlayer,
    ExoPlayer,
    MediaPlayer,
    TelviNex
}
