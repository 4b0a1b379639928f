// Stand-in for the native side of LibVLC's MediaPlayer: keeps the state the engine reports, so play,
// pause and stop act as on a device, and a call into a released player fails as the engine's
// does ("can't get MediaPlayer instance"). Registered beside ShadowLibVLC in robolectric.properties.
package com.obmerex.live2.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

@Implements(MediaPlayer.class)
public class ShadowVlcMediaPlayer {
    @RealObject
    private MediaPlayer player;
    private int state = IMedia.State.NothingSpecial;

    private void checkInstance() {
        if (player.isReleased()) throw new IllegalStateException("can't get MediaPlayer instance");
    }

    @Implementation
    protected void nativePlay() {
        checkInstance();
        state = IMedia.State.Playing;
    }

    @Implementation
    protected void pause() {
        checkInstance();
        if (state == IMedia.State.Playing) state = IMedia.State.Paused;
    }

    @Implementation
    protected void nativeStop() {
        checkInstance();
        state = IMedia.State.Stopped;
    }

    @Implementation
    protected int getPlayerState() {
        checkInstance();
        return state;
    }

    @Implementation
    protected void nativeSetAspectRatio(String ratio) {
        checkInstance();
    }
}
