/*
 * Launches PlaybackActivity under Robolectric with a Movie whose videoUrl decides what happens. An
 * rtmp URL gets a LibVLC PlaybackVideoFragment, the https .m3u8 URL gets an OvenPlayerFragment
 * that loads an asset page in a WebView, and an empty or missing URL closes the screen. setUp logs
 * a fresh user in against the test API server and stores the session, so the player's
 * submit_watch_session is accepted. The helpers then read private player fields by reflection,
 * advance the main looper's clock, and poll with waitFor until server answers land. A second
 * submit for the same user supersedes the watch, and the tests expect the next update's 400 to
 * stop the player.
 */
package com.obmerex.live2

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obmerex.live2.player.Movie
import com.obmerex.live2.player.OvenPlayerFragment
import com.obmerex.live2.player.PlaybackActivity
import com.obmerex.live2.player.PlaybackVideoFragment
import java.time.Duration
import org.json.JSONObject
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.AbstractVLCEvent
import org.videolan.libvlc.interfaces.IMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * The tests expect this rtmp URL to give a PlaybackVideoFragment, which they cast to, while WEB
 * below gives an OvenPlayerFragment.
 */
private const val RTMP = "rtmp://localhost/live/pl101"
private const val WEB = "https://localhost/hls/liga103.m3u8"

/** Jobs 10-12: PlaybackActivity picks a player; both players keep a watch session on the server. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * This is the login that watchElsewhere reuses, so the second submit belongs to the same
     * server user and supersedes this screen's watch.
     */
    private lateinit var user: JSONObject

    @Before
    fun setUp() {
        // Reading Api.server forces the Api object to initialise, which starts the server and sets
        // live2.base_url before any activity builds a request.
        Api.server
        setNetwork(wifi = true)
        user = Api.newUser()
        storeSession(user)
    }

    /**
     * idleFor moves the main looper's clock forward by d and runs every task due by then, so a
     * 10-second update loop fires without 10 real seconds passing.
     */
    private fun frames(d: Duration = Duration.ofMillis(20)) = shadowOf(getMainLooper()).idleFor(d)

    /**
     * setup() takes the activity through create, start and resume, so by return the player
     * fragment is added and its submit has been sent.
     */
    private fun play(url: String?): ActivityController<PlaybackActivity> = Robolectric.buildActivity(
        PlaybackActivity::class.java,
        Intent(app, PlaybackActivity::class.java).putExtra("Movie", Movie(103, 2, "HD", "Match", videoUrl = url))
    ).setup()

    /**
     * getDeclaredField only searches the object's own class, which is why the listener lookup
     * further down goes through MediaPlayer's superclass by hand.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(this) as T

    /**
     * single() throws unless exactly one fragment is attached, so every caller also checks that
     * the activity added only the player.
     */
    private fun ActivityController<PlaybackActivity>.player(): Fragment = get().supportFragmentManager.fragments.single()

    /** The watch session id the player took from its accepted submit. */
    private fun ActivityController<PlaybackActivity>.awaitWatch(): Int {
        // A watchSessionId of 0 means no submit has been accepted yet, so the loop ends on the
        // first nonzero id the server hands out, which counts up from 1.
        var id = 0
        waitFor { player().field<Int>("watchSessionId").also { id = it } != 0 }
        return id
    }

    /** LibVLC's Java side records play()/stop() though its native engine is a stand-in. */
    private fun PlaybackVideoFragment.playRequested(): Boolean = mMediaPlayer!!.field("mPlayRequested")

    /**
     * The WebView shadow records the last loaded URL and the last evaluated script, which the web
     * tests compare against.
     */
    private fun web(c: ActivityController<PlaybackActivity>) = shadowOf(c.get().findViewById<WebView>(R.id.webrtc_webview))

    /** The same user starts watching on another device, which supersedes this one's watch session. */
    private fun watchElsewhere() {
        Api.call("submit_watch_session", "user_id" to user.getString("user_id"),
            "session_token" to user.getString("session_token"), "platform" to "MOBILE", "data" to "")
    }

    /**
     * This returns the JSON status, not the HTTP code. The server answers 200 while the watch is
     * live, 400 once it is superseded, 410 once it has ended and 404 for an unknown id.
     */
    private fun updateStatus(id: Int) = Api.call("update_watch_session", "watch_session_id" to "$id").getInt("status")

    /** The next 10-second update answers 400: its message in a dialog whose Back closes the screen. */
    private fun nextUpdateRejects(c: ActivityController<PlaybackActivity>, stopped: () -> Boolean) {
        // Ten seconds of looper time is one update interval, so exactly one more
        // update_watch_session is sent, and the server now rejects it.
        frames(Duration.ofSeconds(10))
        assertEquals("Your account is being watched on another device", awaitMessage())
        assertTrue(stopped())
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun anEmptyOrMissingUrlToastsVideoNotFoundAndCloses() {
        for (url in listOf("", null)) {
            // Without the reset, latestToast could still return the first run's toast and hide a
            // missing toast in the null run.
            ShadowToast.reset()
            val activity = play(url).get()
            assertEquals("Video not found", latestToast())
            assertTrue(activity.isFinishing)
            assertTrue(activity.supportFragmentManager.fragments.isEmpty())
        }
    }

    @Test
    fun rtmpPlaysOnceAcceptedUpdatesEvery10sAndStopsWhenWatchedElsewhere() {
        val c = play(RTMP)
        val fragment = c.player() as PlaybackVideoFragment
        // Play is only requested after the server accepts the submit, so the check waits for that
        // first.
        c.awaitWatch()
        assertTrue(fragment.playRequested())
        // pause and resume run onPause and onResume, and the assertions show the player pausing
        // and playing again without a new submit.
        c.pause() // e.g. a system dialog over the screen
        assertEquals(IMedia.State.Paused, fragment.mMediaPlayer!!.playerState)
        c.resume()
        assertEquals(IMedia.State.Playing, fragment.mMediaPlayer!!.playerState)

        watchElsewhere()
        // Nine seconds stays short of the next 10-second update. The sleep lets any answer from
        // another thread arrive, and the null dialog then shows no update ran early.
        frames(Duration.ofSeconds(9))
        Thread.sleep(300)
        frames()
        assertNull(latestDialog())
        nextUpdateRejects(c) { !fragment.playRequested() }
    }

    @Test
    fun playerEventsDriveTheLoadingAndOfflineViewsAndFullscreenToggles() {
        val c = play(RTMP)
        val fragment = c.player() as PlaybackVideoFragment
        val view = fragment.requireView()
        // The listener lives in a private field of MediaPlayer's superclass. Event's constructor
        // is not public, so send builds events by reflection.
        @Suppress("UNCHECKED_CAST")
        val listener = MediaPlayer::class.java.superclass.getDeclaredField("mEventListener").also { it.isAccessible = true }
            .get(fragment.mMediaPlayer) as AbstractVLCEvent.Listener<MediaPlayer.Event>
        fun send(type: Int, buffering: Float = 0f) = listener.onEvent(MediaPlayer.Event::class.java
            .getDeclaredConstructor(Int::class.java, Float::class.java).also { it.isAccessible = true }.newInstance(type, buffering))
        fun shown() = listOf(R.id.iLoading, R.id.tvOffline).map { view.findViewById<View>(it).visibility == View.VISIBLE }
        // Playing alone still shows the loading view. Only a Buffering event at 100% hides it, and
        // an error swaps in the offline text plus a custom toast layout.
        send(MediaPlayer.Event.Playing)
        assertEquals(listOf(true, false), shown())
        send(MediaPlayer.Event.Buffering, 100f)
        assertEquals(listOf(false, false), shown())
        send(MediaPlayer.Event.EncounteredError)
        assertEquals(listOf(false, true), shown())
        assertEquals("Failed to play stream", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text).text)

        // Real sleep is needed because the stretch is timed outside the main looper; frames then
        // runs whatever it posted back.
        Thread.sleep(1500) // onStart stretches the video to the screen after a second
        frames()
        val button = view.findViewById<ImageButton>(R.id.btn_fullscreen)
        // Each click must flip isFullscreen. The icon must be baseline_fullscreen_24 after the
        // first click and the exit icon after the second.
        for (icon in listOf(R.drawable.baseline_fullscreen_24, R.drawable.baseline_fullscreen_exit_24)) {
            val before = fragment.isFullscreen
            button.performClick()
            assertEquals(!before, fragment.isFullscreen)
            assertEquals(icon, shadowOf(button.drawable).createdFromResId)
        }
    }

    @Test
    fun webLoadsTheEmbedWithItsSourceAndShutsItDownWhenWatchedElsewhere() {
        // Reading the asset first proves the shutdownPlayer() call checked at the end has a
        // function to reach on the page.
        assertTrue(app.assets.open("oven_embed.html").reader().readText().contains("function shutdownPlayer"))
        val c = play(WEB)
        assertTrue(c.player() is OvenPlayerFragment)
        c.awaitWatch()
        val page = Uri.parse(web(c).lastLoadedUrl)
        // With the query stripped, what remains must be the bundled asset. The query must carry a
        // non-empty token and the original stream URL as source.
        assertEquals("file:///android_asset/oven_embed.html", page.buildUpon().clearQuery().build().toString())
        assertFalse(page.getQueryParameter("token").isNullOrEmpty())
        assertEquals(WEB, page.getQueryParameter("source"))

        watchElsewhere()
        nextUpdateRejects(c) { web(c).lastEvaluatedJavascript == "shutdownPlayer();" }
    }

    @Test
    fun stoppingEitherPlayerStopsItAndEndsItsWatchSession() {
        // mapOf keeps insertion order, so the RTMP player is checked before the web one. Each
        // entry holds the way that player shows it has stopped.
        val stopped = mapOf<String, (ActivityController<PlaybackActivity>) -> Boolean>(
            RTMP to { !(it.player() as PlaybackVideoFragment).playRequested() },
            WEB to { web(it).lastEvaluatedJavascript == "shutdownPlayer();" })
        for ((url, isStopped) in stopped) {
            val c = play(url)
            val id = c.awaitWatch()
            assertEquals(200, updateStatus(id))
            // Stopping the activity must stop playback at once. The session's end arrives later
            // from another thread, hence waitFor until the server answers 410 (ENDED).
            c.pause().stop()
            assertTrue(isStopped(c))
            waitFor { updateStatus(id) == 410 }
        }
    }

    @Test
    fun rtmpUpdatesStopWithTheScreenAndOneLoopRunsAfterItComesBack() {
        /** Updates the server has had once [seconds] have passed on the screen's clock. */
        fun updatesAfter(seconds: Long): Int {
            frames(Duration.ofSeconds(seconds))
            Thread.sleep(300)
            frames()
            // The server counts every routed update_watch_session request, so the difference
            // between two readings is how many updates the screen sent in between.
            return Api.server.calls("update_watch_session")
        }
        val c = play(RTMP)
        c.awaitWatch()
        c.pause().stop()
        val stopped = updatesAfter(0)
        // Thirty seconds is three intervals, so an equal count proves the loop stopped with onStop
        // rather than running on.
        assertEquals("updates while stopped", stopped, updatesAfter(30))
        c.restart().resume()
        // Example: if 4 updates came before the stop, 6 are expected after 10 s — one on return
        // and one at the 10 s mark. A second loop would push the count higher.
        assertEquals("the first update and one 10 s later", stopped + 2, updatesAfter(10))
    }

    @Test
    fun anRtmpScreenClosedWithinASecondLeavesItsReleasedPlayerAlone() {
        val crashes = mutableListOf<Throwable>()
        val uncaught = Thread.getDefaultUncaughtExceptionHandler()
        // The handler collects exceptions thrown on any thread, including the worker thread where
        // the delayed stretch ends.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e } // what ends the app on a device
        try {
            // The screen is destroyed before onStart's one-second delay runs, so the delayed
            // stretch finds its player already released.
            play(RTMP).pause().stop().destroy()
            Thread.sleep(1500) // past onStart's one-second stretch
            frames()
            Thread.sleep(300) // the coroutine ends on a worker thread
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(uncaught)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun aRejectedSubmitShowsTheServerMessageWhoseButtonCloses() {
        // put changes the user object itself, so the stored token no longer matches any server
        // session and the submit gets 401 with the expired message.
        storeSession(user.put("session_token", "expired"))
        for (url in listOf(RTMP, WEB)) {
            val c = play(url)
            assertEquals("Session expired, please log in again", awaitMessage())
            // The rejected submit must leave watchSessionId at 0, so no updates start for it.
            assertEquals(0, c.player().field<Int>("watchSessionId"))
            clickDialog(AlertDialog.BUTTON_POSITIVE)
            assertTrue(c.get().isFinishing)
        }
    }

    @Test
    fun anIdlePlayerScreenStopsDrawingFrames() {
        val c = play(WEB)
        c.awaitWatch()
        var drawn = 0
        c.get().window.decorView.viewTreeObserver.addOnPreDrawListener { drawn++; true }
        // Sixty 20 ms steps is 1.2 s of looper time. With the page idle, fewer than 5 pre-draw
        // passes are allowed.
        repeat(60) { frames() }
        assertTrue("$drawn of 60 frames drawn on an unchanged screen", drawn < 5)
    }
}
