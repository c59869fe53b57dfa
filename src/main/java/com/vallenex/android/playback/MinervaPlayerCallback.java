/*
 * Callback interface for player events: playback completion, errors given as an error code with a
 * detail code, and info events identified by the Code constants. A static helper turns a code into
 * a readable name for logging.
 */
package com.vallenex.android.playback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface MinervaPlayerCallback {
    /**
     * Has SOURCE retention, so it serves only as a namespace for the int constants below, which
     * run consecutively from 0x0000 to 0x000d.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Code {
        int BUFFERING_START = 0x0000;
        int BUFFERING_END = 0x0001;
        int RENDER_START = 0x0002;
        int START = 0x0003;
        int VIDEO_SIZE_CHANGED = 0x0004;
        int PAUSE = 0x0005;
        int RESUME = 0x0006;
        int STOP = 0x0007;
        int OPEN_FINISHED = 0x0008;
        int PLAY_STATE_CHANGED = 0x0009;
        int SEEK_COMPLETE = 0x000a;
        int AUDIO_START = 0x000b;
        int TUNE_FINISHED = 0x000c;
        int NEW_SURFACE_NEEDED = 0x000d;
    }

    /**
     * Maps a code to its constant's name. Any code without a case, including anything above
     * 0x000c, returns "Code.UNKNOWN".
     */
    static String getEventTitle(int code) {
        switch (code) {
            case Code.BUFFERING_START:
                return "Code.BUFFERING_START";
            case Code.BUFFERING_END:
                return "Code.BUFFERING_END";
            case Code.RENDER_START:
                return "Code.RENDER_START";
            case Code.START:
                return "Code.START";
            case Code.VIDEO_SIZE_CHANGED:
                return "Code.VIDEO_SIZE_CHANGED";
            case Code.PAUSE:
                return "Code.PAUSE";
            case Code.RESUME:
                return "Code.RESUME";
            case Code.STOP:
                return "Code.STOP";
            case Code.OPEN_FINISHED:
                return "Code.OPEN_FINISHED";
            case Code.PLAY_STATE_CHANGED:
                return "Code.PLAY_STATE_CHANGED";
            case Code.SEEK_COMPLETE:
                return "Code.SEEK_COMPLETE";
            case Code.AUDIO_START:
                return "Code.AUDIO_START";
            case Code.TUNE_FINISHED:
                return "Code.TUNE_FINISHED";
            default:
                return "Code.UNKNOWN";
        }
    }

    void onPlayComplete();

    void onError(final int errorCode, final int detailCode);

    void onInfo(final int code, final int extra, int extra2);
}
