/*
 * Lists the play modes, with UNKNOWN as the fallback, and start-position constants where zero is
 * the live position and each negative value names a special starting case.
 */
package com.vallenex.android.interfaces;

/**
 * Play mode descriptor enum
 */
public enum PlayMode {
        RESTART_TV,

        CUTV,                       // catch-up tv
        VOD,
        TRAILER,
        LIVE,
        RECORDING,
        NPLT,

        UNKNOWN;

        // start position values
        public static final int POSITION_LIVE_TV = 0;
        public static final int POSITION_RESUME_RESTART_TV = -1;
        public static final int POSITION_RESUME_ANY = -2;
        public static final int POSITION_NETWORK_PAUSE_LTV = -3;
}
