package com.telvinex.OSMPAdMgr;

class VOOSMPAdPodInfoImpl implements VOOSMPAdPodInfo {

    /**
     * Set only in the constructor.
     */
    private int mPosition;

    public VOOSMPAdPodInfoImpl(int position) {
        mPosition = position;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }
}
