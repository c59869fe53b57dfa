/*
 * Stand-in for the device's display system, which Robolectric lacks, for the player's render view (the
 * SDK's voSurfaceView, a SurfaceView): a shadow (registered in robolectric.properties) whose holder hands
 * out a surface, backed by a SurfaceTexture that nothing draws, and reports it created once the view is
 * attached to a window, as the system does for a SurfaceView on screen.
 */
package standin;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.telvinex.OSMPUtils.voSurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(voSurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {

    private final DisplayHolder holder = new DisplayHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // the system creates the surface after the attaching layout pass, when the callbacks are in place
        new Handler(Looper.getMainLooper()).post(holder::create);
    }

    private static final class DisplayHolder implements SurfaceHolder {
        private final List<Callback> callbacks = new ArrayList<>();
        private Surface surface;
        private int format = PixelFormat.OPAQUE;

        /**
         * This shadow never sends surfaceDestroyed, not even when the view leaves the window,
         * unlike a real SurfaceView.
         */
        void create() {
            if (surface != null) {
                return;
            }
            surface = new Surface(new SurfaceTexture(0));
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, format, 1280, 720);
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        /**
         * Ignored here, so the frame stays 1280x720, whereas the platform holder then reports the
         * fixed size.
         */
        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
            this.format = format;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, 1280, 720);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
