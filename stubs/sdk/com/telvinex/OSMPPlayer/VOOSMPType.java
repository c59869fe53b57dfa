// Stand-in for the player SDK's type holder (com.telvinex.OSMPPlayer.VOOSMPType), written from its
// callers (MinervaPlayerImpl, BatchRangedThumbnailRequester, VOVMXAdapter). The numeric values are the
// stand-in's own: the callers only compare constants and pass getValue() back into onError.
package com.telvinex.OSMPPlayer;

public class VOOSMPType {

    public enum VO_OSMP_RETURN_CODE {
        VO_OSMP_ERR_NONE(0),
        VO_OSMP_ERR_UNKNOWN(1),
        VO_OSMP_ERR_STATUS(2);

        private final int mValue;

        VO_OSMP_RETURN_CODE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum VO_OSMP_PLAYER_ENGINE {
        VO_OSMP_VOME2_PLAYER
    }

    public enum VO_OSMP_SRC_FLAG {
        VO_OSMP_FLAG_SRC_OPEN_ASYNC
    }

    public enum VO_OSMP_SRC_FORMAT {
        VO_OSMP_SRC_AUTO_DETECT
    }

    /** The engine stand-in's states; the app only tests for OPENED. */
    public enum VO_OSMP_STATE {
        VO_OSMP_STATE_UNINITIALIZED,
        VO_OSMP_STATE_STOPPED,
        VO_OSMP_STATE_OPENED,
        VO_OSMP_STATE_RUNNING,
        VO_OSMP_STATE_PAUSED,
        VO_OSMP_STATE_SUSPENDED
    }

    public enum VO_OSMP_ZOOM_MODE {
        VO_OSMP_ZOOM_LETTERBOX,
        VO_OSMP_ZOOM_PANSCAN,
        VO_OSMP_ZOOM_FITWINDOW
    }

    public enum VO_OSMP_ASPECT_RATIO {
        VO_OSMP_RATIO_11,
        VO_OSMP_RATIO_43,
        VO_OSMP_RATIO_169,
        VO_OSMP_RATIO_21,
        VO_OSMP_RATIO_2331,
        VO_OSMP_RATIO_AUTO
    }

    public enum VO_OSMP_MODULE_TYPE {
        VO_OSMP_MODULE_TYPE_SDK,
        VO_OSMP_MODULE_TYPE_DRM_VENDOR_A
    }

    /** Bit flags, OR-ed by the caller into VOOSMPOpenParam.setDecoderType. */
    public enum VO_OSMP_DECODER_TYPE {
        VO_OSMP_DEC_VIDEO_SW(0x01),
        VO_OSMP_DEC_AUDIO_SW(0x02),
        VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED(0x04),
        VO_OSMP_DEC_AUDIO_MEDIACODEC(0x08);

        private final int mValue;

        VO_OSMP_DECODER_TYPE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum VO_OSMP_THUMBNAILS_PREFERENCE {
        VO_OSMP_THUMBNAILS_LEFT_TO_RIGHT
    }
}
