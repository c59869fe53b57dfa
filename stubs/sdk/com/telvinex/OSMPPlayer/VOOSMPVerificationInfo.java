// Stand-in for the player SDK's DRM verification info (com.telvinex.OSMPPlayer), written from
// MinervaPlayerImpl.initDRM.
package com.telvinex.OSMPPlayer;

public class VOOSMPVerificationInfo {
    private int mDataFlag;
    private String mVerificationString;

    public void setDataFlag(int flag) {
        mDataFlag = flag;
    }

    public void setVerificationString(String value) {
        mVerificationString = value;
    }
}
