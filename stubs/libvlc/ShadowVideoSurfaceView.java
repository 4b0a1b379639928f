// Stand-in for the display surface that LibVLC renders into: a device's SurfaceView holder hands out
// its Surface (invalid until created), Robolectric's hands out none, and LibVLC's attachViews needs it.
// Registered beside ShadowLibVLC in robolectric.properties.
package com.obmerex.live2.shadows;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowVideoSurfaceView extends ShadowSurfaceView {
    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return new Surface();
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
