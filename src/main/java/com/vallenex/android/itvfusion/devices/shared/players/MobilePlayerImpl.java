/*
 * Concrete MobilePlayer that puts a secure, full-size voSurfaceView under the player parent's
 * other children. The surface is created once, and later calls reuse it.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.widget.RelativeLayout;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.telvinex.OSMPUtils.voSurfaceView;

public class MobilePlayerImpl extends MobilePlayer {
    private static final String TAG = "MobilePlayerImpl.VO";

    public MobilePlayerImpl(Context context, RelativeLayout playerParent, Promise.Holder hopes) {
        super(context, playerParent, hopes);
    }

    @Override
    protected void setupSurface() {
        ItvLog.d(TAG, "setupSurface()");
        // The first call builds the surface and registers the holder callback. Later calls build
        // nothing. If the surface already exists, they post surfaceCreatedRunnable so the creation
        // handling runs again without waiting for a new holder callback.
        if (m_svMain == null) {
            mSurfaceCreated = false;

            m_svMain = new voSurfaceView(mContext);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // setSecure needs API 17. It keeps the video out of screenshots and off non-secure
                // displays.
                m_svMain.setSecure(true);
            }

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Index 0 places the video beneath any views already in the parent.
            playerParent.addView(m_svMain, 0, rlp);
            m_svMain.setTag("SURFACE");
            m_shMain = m_svMain.getHolder();
            m_shMain.addCallback(m_cbSurfaceHolder);
            m_shMain.setFormat(PixelFormat.RGBA_8888);
        } else {
            if (mSurfaceCreated) {
                relativeParent.post(surfaceCreatedRunnable);
            }
        }
    }

    @Override
    protected void onSurfaceCreated() {
        super.onSurfaceCreated();
        // Padding goes to 1 and returns to 0 on a later queue pass. This makes the parent lay out
        // twice right after the surface appears.
        playerParent.setPadding(1,1,1,1);
        playerParent.post(() -> {
            playerParent.setPadding(0,0,0,0);
        });
    }
}
