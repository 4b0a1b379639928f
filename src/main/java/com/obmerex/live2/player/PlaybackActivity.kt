/*
 * Hosts playback of the Movie passed in the intent and closes at once when it has no video URL. It
 * keeps the window fullscreen by reapplying the flags before every draw. On first creation it
 * picks a fragment by URL scheme: rtmp URLs go to PlaybackVideoFragment, and all others go to the
 * WebView-based OvenPlayerFragment.
 */
package com.obmerex.live2.player

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Toast
import androidx.fragment.app.FragmentActivity

class PlaybackActivity : FragmentActivity() {
    private lateinit var movie: Movie

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the extra is missing or is not a Movie.
        movie = intent.getSerializableExtra("Movie") as Movie
        if (movie.videoUrl == null || movie.videoUrl!!.isEmpty()) {
            Toast.makeText(this, "Video not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Set once: each call asks for a new layout pass, so from the pre-draw listener it would
        // redraw the screen on every frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false)
        val decorView: View = window.decorView
        // Runs before every draw, so system bars revealed by a swipe are hidden again. Returning
        // true lets the draw proceed.
        decorView.viewTreeObserver.addOnPreDrawListener {
            setFullscreen()
            true
        }

        // After recreation the fragment manager restores the existing fragment, so adding one
        // again would stack a second player.
        if (savedInstanceState == null) {

            println(movie.videoUrl)

            if(movie.videoUrl!!.startsWith("rtmp")) {
                supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, PlaybackVideoFragment())
                    .commit()
            } else {
                supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, OvenPlayerFragment())
                    .commit()
            }
        }
    }

    private fun setFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+
            window.insetsController?.let {
                // On Android 11+ only the status bar is hidden, whereas the older branch also
                // hides navigation.
                it.hide(WindowInsets.Type.statusBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
        }
    }
}
