// Stand-in for the player SDK's init parameters (com.telvinex.OSMPPlayer), written from
// MinervaPlayerImpl.initPlayer.
package com.telvinex.OSMPPlayer;

import android.content.Context;

public class VOOSMPInitParam {
    private Context mContext;
    private String mLibraryPath;

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setLibraryPath(String path) {
        mLibraryPath = path;
    }

    public String getLibraryPath() {
        return mLibraryPath;
    }
}
