// Stand-in for the player SDK's render view (com.telvinex.OSMPUtils.voSurfaceView), written from its
// caller MobilePlayerImpl: a plain SurfaceView; the engine stand-in draws nothing on it.
package com.telvinex.OSMPUtils;

import android.content.Context;
import android.view.SurfaceView;

public class voSurfaceView extends SurfaceView {
    public voSurfaceView(Context context) {
        super(context);
    }
}
