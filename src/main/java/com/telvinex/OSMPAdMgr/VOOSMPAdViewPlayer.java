/*
 * Holds an ad view inside a container and manages its visibility, orientation and removal, while
 * load, start, stop and the other playback methods only log. mViewPlayer is never assigned in this
 * class, so every view method returns early until it is set. hide, unhide and destroy post their
 * view changes to the UI thread through the Activity. destroy removes the view, runs the
 * destroyHelper hook and then clears the field.
 */
package com.telvinex.OSMPAdMgr;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.telvinex.OSMPUtils.voLog;

class VOOSMPAdViewPlayer {

    public static final String mTag = "@@@VOOSMPAdViewPlayer";

    /**
     * Starts null; each view method checks it before use.
     */
    public View mViewPlayer = null;
    public Context mContext = null;
    public ViewGroup mViewContainer = null;

    /**
     * aContext must be an Activity, because hide, unhide and destroy cast it to call
     * runOnUiThread.
     */
    VOOSMPAdViewPlayer( Context aContext, ViewGroup aViewContainer ) {
        mContext = aContext;
        mViewContainer = aViewContainer;
    }

    public void destroyHelper() {
        voLog.i(mTag, "Base destroyHelper");
    }

    public void hide() {
        if( mViewPlayer == null ) {
            return;
        }
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                mViewPlayer.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void unhide() {
        if( mViewPlayer == null ) {
            return;
        }
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                mViewPlayer.setVisibility(View.VISIBLE);
            }
        });
    }

    public boolean isLandscape() {
        if (mViewPlayer == null) {
            return false;
        }
        // A square view counts as portrait: 800x800 gives false, 1280x720 gives true.
        return mViewPlayer.getWidth() > mViewPlayer.getHeight() ? true : false;
    }

    public void printViewSize() {
        if (mViewPlayer == null) {
            voLog.i(mTag, "printViewSize: mViewPlayer is null");
            return;
        }

        // Assumes the view is attached; a null parent would throw here.
        View pv = (View) mViewPlayer.getParent();
        voLog.i(mTag, "parentView: " + pv.getWidth() + "x" + pv.getHeight());

        if (isLandscape()) {
            voLog.i(mTag, "printViewSize: landscape");
        } else {
            voLog.i(mTag, "printViewSize: portrait");
        }
    }

    public void destroy() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                // Checked inside the runnable, so a second queued destroy does nothing once the
                // first has cleared the field.
                if( mViewPlayer != null ) {
                    voLog.i(mTag, "destroy: mViewPlayer");
                    mViewPlayer.setVisibility(View.INVISIBLE);
                    mViewContainer.removeView(mViewPlayer);
                    // Runs while mViewPlayer is still set, before it is cleared.
                    destroyHelper();
                    mViewPlayer = null;
                }
            }
        });
    }

    public void load( String aURL, boolean aPlayback, String aDynSrcURL, boolean aMute ) {
        voLog.i( mTag, "Base load");
    }

    public void start() {
        voLog.i( mTag, "Base start");
    }

    public void stop() {
        voLog.i( mTag, "Base stop");
    }

    public void suspend() {
        voLog.i( mTag, "Base suspend");
    }

    public void resume() {
        voLog.i( mTag, "Base resume");
    }

    public void playPause() {
        voLog.i( mTag, "Base playPause");
    }

    public void toggleAudio() {
        voLog.i( mTag, "Base toggleAudio");
    }

    public void adjustUIOffset() {
        voLog.i( mTag, "Base adjustUIOffset");
    }

    public void configureUI( String aConfigData ) {
        voLog.i( mTag, "Base configureUI");
    }
}
