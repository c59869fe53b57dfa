// Stand-in for the player SDK's event callback (com.telvinex.OSMPPlayer), written from
// MinervaPlayerImpl, which names the nested enums unqualified. The declaration order of
// VO_OSMP_CB_EVENT_ID is the stand-in's own, laid out for MinervaPlayerImpl.getEventSeverity, which logs
// by ordinal: the error events sit on its error ordinals (0, 11, 21, 63-67, 69, 70), the
// adaptive-streaming warning on its warning ordinal (77); the reserved constants only hold those places.
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayerListener {

    VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj);

    VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id, int param1, int param2, Object obj);

    enum VO_OSMP_CB_EVENT_ID {
        VO_OSMP_CB_ERROR,                              // 0
        VO_OSMP_CB_PLAYSTATE_CHANGED,
        VO_OSMP_CB_VIDEO_START_BUFFER,
        VO_OSMP_CB_VIDEO_STOP_BUFFER,
        VO_OSMP_CB_AUDIO_START_BUFFER,
        VO_OSMP_CB_AUDIO_STOP_BUFFER,
        VO_OSMP_CB_VIDEO_SIZE_CHANGED,
        VO_OSMP_CB_VIDEO_RENDER_START,
        VO_OSMP_CB_AUDIO_RENDER_START,
        VO_OSMP_CB_SEEK_COMPLETE,
        VO_OSMP_CB_PLAY_COMPLETE,                      // 10
        VO_OSMP_CB_LICENSE_FAIL,                       // 11
        VO_OSMP_CB_THUMBNAILS_REQUEST_UPDATE,
        VO_OSMP_CB_THUMBNAILS_REQUEST_URI_UPDATE,
        VO_OSMP_CB_THUMBNAILS_REQUEST_FINISH,
        VO_OSMP_CB_RESERVED_15, VO_OSMP_CB_RESERVED_16, VO_OSMP_CB_RESERVED_17, VO_OSMP_CB_RESERVED_18,
        VO_OSMP_CB_RESERVED_19, VO_OSMP_CB_RESERVED_20,
        VO_OSMP_CB_CODEC_NOT_SUPPORT,                  // 21
        VO_OSMP_CB_RESERVED_22, VO_OSMP_CB_RESERVED_23, VO_OSMP_CB_RESERVED_24, VO_OSMP_CB_RESERVED_25,
        VO_OSMP_CB_RESERVED_26, VO_OSMP_CB_RESERVED_27, VO_OSMP_CB_RESERVED_28, VO_OSMP_CB_RESERVED_29,
        VO_OSMP_CB_RESERVED_30, VO_OSMP_CB_RESERVED_31, VO_OSMP_CB_RESERVED_32, VO_OSMP_CB_RESERVED_33,
        VO_OSMP_CB_RESERVED_34, VO_OSMP_CB_RESERVED_35, VO_OSMP_CB_RESERVED_36, VO_OSMP_CB_RESERVED_37,
        VO_OSMP_CB_RESERVED_38, VO_OSMP_CB_RESERVED_39, VO_OSMP_CB_RESERVED_40, VO_OSMP_CB_RESERVED_41,
        VO_OSMP_CB_RESERVED_42, VO_OSMP_CB_RESERVED_43, VO_OSMP_CB_RESERVED_44, VO_OSMP_CB_RESERVED_45,
        VO_OSMP_CB_RESERVED_46, VO_OSMP_CB_RESERVED_47, VO_OSMP_CB_RESERVED_48, VO_OSMP_CB_RESERVED_49,
        VO_OSMP_CB_RESERVED_50, VO_OSMP_CB_RESERVED_51, VO_OSMP_CB_RESERVED_52, VO_OSMP_CB_RESERVED_53,
        VO_OSMP_CB_RESERVED_54, VO_OSMP_CB_RESERVED_55, VO_OSMP_CB_RESERVED_56, VO_OSMP_CB_RESERVED_57,
        VO_OSMP_CB_RESERVED_58, VO_OSMP_CB_RESERVED_59, VO_OSMP_CB_RESERVED_60,
        VO_OSMP_SRC_CB_OPEN_FINISHED,                  // 61
        VO_OSMP_SRC_CB_PROGRAM_CHANGED,
        VO_OSMP_SRC_CB_CONNECTION_FAIL,                // 63
        VO_OSMP_SRC_CB_DRM_FAIL,
        VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR,
        VO_OSMP_SRC_CB_CONNECTION_REJECTED,
        VO_OSMP_SRC_CB_DRM_NOT_SECURE,                 // 67
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO,
        VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL,                // 69
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR,       // 70
        VO_OSMP_SRC_CB_RESERVED_71, VO_OSMP_SRC_CB_RESERVED_72, VO_OSMP_SRC_CB_RESERVED_73,
        VO_OSMP_SRC_CB_RESERVED_74, VO_OSMP_SRC_CB_RESERVED_75, VO_OSMP_SRC_CB_RESERVED_76,
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING;     // 77

        public int getValue() {
            return ordinal();
        }
    }

    enum VO_OSMP_CB_SYNC_EVENT_ID {
        VO_OSMP_CB_SYNC_EVENT_NONE
    }

    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_PARSEFAIL(0x1001),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL(0x1002);

        private final int mValue;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT valueOf(int value) {
            for (VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT e : values()) {
                if (e.mValue == value) return e;
            }
            return null;
        }
    }

    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE(1);

        private final int mValue;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT valueOf(int value) {
            for (VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT e : values()) {
                if (e.mValue == value) return e;
            }
            return null;
        }
    }

    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_DOWNLOADERROR(1);

        private final int mValue;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT valueOf(int value) {
            for (VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT e : values()) {
                if (e.mValue == value) return e;
            }
            return null;
        }
    }

    enum VO_OSMP_THUMBNAILS_REQUEST_RESULT {
        VO_OSMP_THUMBNAILS_REQUEST_SUCCEEDED(0),
        VO_OSMP_THUMBNAILS_REQUEST_FAILED(1);

        private final int mValue;

        VO_OSMP_THUMBNAILS_REQUEST_RESULT(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static VO_OSMP_THUMBNAILS_REQUEST_RESULT valueOf(int value) {
            for (VO_OSMP_THUMBNAILS_REQUEST_RESULT e : values()) {
                if (e.mValue == value) return e;
            }
            return VO_OSMP_THUMBNAILS_REQUEST_FAILED;
        }
    }
}
