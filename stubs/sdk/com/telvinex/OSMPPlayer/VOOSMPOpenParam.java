// Stand-in for the player SDK's open parameters (com.telvinex.OSMPPlayer), written from
// MinervaPlayerImpl.playVideo.
package com.telvinex.OSMPPlayer;

public class VOOSMPOpenParam {
    private int mDecoderType;
    private VOOSMPDrmLicenseManager mDrmLicenseManager;

    public void setDecoderType(int decoderType) {
        mDecoderType = decoderType;
    }

    public int getDecoderType() {
        return mDecoderType;
    }

    public void setDrmLicenseManager(VOOSMPDrmLicenseManager manager) {
        mDrmLicenseManager = manager;
    }

    public VOOSMPDrmLicenseManager getDrmLicenseManager() {
        return mDrmLicenseManager;
    }
}
