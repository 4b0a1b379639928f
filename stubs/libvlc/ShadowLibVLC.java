// Stand-in for LibVLC's native engine, which can't load on the JVM (LibVLC then calls System.exit).
// A Robolectric shadow that skips loading the native libraries; with org.videolan instrumented
// (robolectric.properties), LibVLC, Media and MediaPlayer construct and their native calls do nothing.
package com.obmerex.live2.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.LibVLC;

@Implements(LibVLC.class)
public class ShadowLibVLC {
    @Implementation
    protected static void loadLibraries() {
    }
}
