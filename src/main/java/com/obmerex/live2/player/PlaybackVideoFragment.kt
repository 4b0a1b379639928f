/*
 * Plays a stream from the hosting activity's Movie extra in a LibVLC player and reports the
 * viewing to a server as a watch session. onViewCreated reads the Movie, binds the views and hides
 * the system bars. onStart builds a fresh player, submits the session and starts a 10-second
 * update loop. Playback begins only when the submit reply has status 200, which also stores the
 * session id that every update and end request sends. A 400 update reply stops playback and the
 * loop, and onStop ends the session. onDestroy releases the native objects.
 */
package com.obmerex.live2.player

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.obmerex.live2.BuildConfig
import com.obmerex.live2.R
import com.obmerex.live2.constants.PLATFORM
import com.obmerex.live2.constants.SESSION_TOKEN_STORAGE
import com.obmerex.live2.constants.USER_ID_STORAGE
import com.obmerex.live2.constants.end_watch_session
import com.obmerex.live2.constants.submit_watch_session
import com.obmerex.live2.constants.update_watch_session
import com.obmerex.live2.utils.AppHelper

import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.CompletionListener
import io.ably.lib.realtime.ConnectionEvent
import io.ably.lib.types.AblyException
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.ErrorInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Lifecycle order matters: onViewCreated binds movie and the views that onStart and the player
 * listener use, and each onStart rebuilds the player that onStop only stopped.
 */
class PlaybackVideoFragment : Fragment() {

    /**
     * Set in onViewCreated and read by onStart and by every session request body.
     */
    private lateinit var movie: Movie
    /**
     * True while the player's aspect ratio is forced to the screen's width:height string; both
     * toggleFullscreen and the delayed block in onStart set it.
     */
    internal var isFullscreen = false
    /**
     * Stays null until the first onStart and again after onDestroy, so every access uses a safe
     * call.
     */
    internal var mMediaPlayer: MediaPlayer? = null
    private var mLibVLC: LibVLC? = null
    private lateinit var mVideoLayout: VLCVideoLayout
    private lateinit var iLoading: View
    private lateinit var tvOffline: TextView

    private lateinit var appHelper: AppHelper

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var runnable: Runnable

    /**
     * Stays 0 until a submit reply with status 200 arrives. The update loop starts in the same
     * onStart without waiting for that reply, so updates sent before it carry "0".
     */
    private var watchSessionId: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_rtmp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appHelper = AppHelper(requireContext())
        // The hosting activity must put a Movie under the key "Movie"; the non-null cast throws if
        // it does not.
        movie = activity?.intent?.getSerializableExtra("Movie") as Movie

        val videoUrl = movie.videoUrl

        if (videoUrl.isNullOrEmpty()) {
            Toast.makeText(requireContext(), "Video not found", Toast.LENGTH_SHORT).show()
            requireActivity().finish()
        }

        mVideoLayout = view.findViewById(R.id.video_layout)
        iLoading = view.findViewById(R.id.iLoading)
        tvOffline = view.findViewById(R.id.tvOffline)
        val btnFullScreen = view.findViewById<ImageButton>(R.id.btn_fullscreen)

        // Leanback (TV) devices get no fullscreen button. Elsewhere the icon starts as "exit
        // fullscreen", because onStart's delayed block switches the player to fullscreen.
        if (requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            btnFullScreen.visibility = View.GONE
        } else {
            btnFullScreen.setImageResource(R.drawable.baseline_fullscreen_exit_24)
            btnFullScreen.setOnClickListener {
                // The icon is chosen from the state before toggling: when not yet fullscreen the
                // toggle enters fullscreen, so the "exit" icon is shown.
                if (!isFullscreen) {
                    btnFullScreen.setImageResource(R.drawable.baseline_fullscreen_exit_24)
                } else {
                    btnFullScreen.setImageResource(R.drawable.baseline_fullscreen_24)
                }
                toggleFullscreen()
            }
        }

        // sembunyikan system bar dan action bar
        val window = activity?.window ?: return
        // IMMERSIVE_STICKY lets a swipe reveal the bars only briefly, so the video keeps the whole
        // screen; the LAYOUT_ flags lay content out as if the bars were hidden.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        (activity as? AppCompatActivity)?.supportActionBar?.hide()

    }

    override fun onStart() {
        super.onStart()
        println("onStart")
        initializePlayer(movie.videoUrl!!)
        submitWatchSession()
        startSendingDataEvery10Seconds()
        // Runs 1000 ms after start on the main thread and stretches video to the screen. The
        // coroutine is not bound to the fragment's lifecycle, so the player access stays
        // null-safe; onDestroy drops the released player.
        GlobalScope.launch {
            delay(1000)
            withContext(Dispatchers.Main) {
                val width = Resources.getSystem().displayMetrics.widthPixels
                // For a 1080×1920 display this yields the ratio string "1080:1970".
                val height = Resources.getSystem().displayMetrics.heightPixels + 50
                val ratio = "$width:$height"
                mMediaPlayer?.aspectRatio = ratio
                mMediaPlayer?.setScale(1f)
                isFullscreen = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        println("onResume")
        // Resumes only a player that onPause paused; before the server accepts the session the
        // player has not played, and after a stop onStart builds a new one.
        if (mMediaPlayer?.playerState == IMedia.State.Paused) mMediaPlayer?.play()
    }

    /**
     * Flips between a ratio forced to the screen size (height plus 50) and a null ratio, which
     * lets libVLC use the video's own aspect ratio.
     */
    private fun toggleFullscreen() {
        if (!isFullscreen) {
            val width = Resources.getSystem().displayMetrics.widthPixels
            val height = Resources.getSystem().displayMetrics.heightPixels + 50
            val ratio = "$width:$height"
            mMediaPlayer?.aspectRatio = ratio
            mMediaPlayer?.setScale(1f)
            isFullscreen = true
        } else {
            mMediaPlayer?.aspectRatio = null
            mMediaPlayer?.setScale(1f)
            isFullscreen = false
        }
    }

    /**
     * The runnable runs once right away and then reposts itself every 10000 ms on the main thread,
     * so only handler.removeCallbacks stops it. Each onStart replaces the field with a new
     * runnable, so the previous one must already have been removed, as onStop does, or it would go
     * on sending updates.
     */
    private fun startSendingDataEvery10Seconds() {
        runnable = object : Runnable {
            override fun run() {
                updateWatchSession()
                handler.postDelayed(this, 10000)
            }
        }
        handler.post(runnable)
    }

    private fun submitWatchSession() {

        val userId = appHelper.getSession(USER_ID_STORAGE).toString()
        val sessionToken = appHelper.getSession(SESSION_TOKEN_STORAGE).toString()
        val platform = appHelper.getSession(PLATFORM).toString()
        val deviceModel = "${Build.BRAND} ${Build.MODEL}"
        val ipAddress = appHelper.getLocalIpAddress()

        // The reply callback drives playback: a status 200 starts the player, and any other status
        // leaves it unplayed.
        appHelper.requestApi(submit_watch_session,
            {
                println(it)

                try {
                    val obj = JSONObject(it)

                    // optInt returns 0 when "status" is missing, so such a reply takes the else
                    // branch.
                    if (obj.optInt("status") == 200) {

                        // If "watch_session_id" is absent, optInt stores 0.
                        watchSessionId = obj.getJSONObject("data").optInt("watch_session_id")
                        // The first play() of a new player happens here, not in initializePlayer.
                        mMediaPlayer?.play()

                    } else {

                        // On leanback devices a rejected session shows no dialog; the player
                        // simply never starts.
                        if (!requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                            val builder = AlertDialog.Builder(requireActivity())
                            builder
                                .setTitle("Information")
                                .setMessage(obj.optString("message"))
                                .setCancelable(false)
                                .setPositiveButton(
                                    "Yes",
                                    DialogInterface.OnClickListener { dialog, _ ->
                                        dialog.dismiss()
                                        requireActivity().finish()
                                    })

                            builder.create().show()
                        }

                    }

                } catch (e: Exception) {
                    // A reply that is not valid JSON is only printed, and the player stays
                    // unplayed.
                    println(e)
                }
            },
            Request.Method.POST,
            mutableMapOf(
                "user_id" to userId,
                "session_token" to sessionToken,
                "platform" to platform,
                "channel" to movie.channel.toString(),
                "mode" to movie.mode.toString(),
                "broadcast_id" to movie.broadcastId.toString(),
                "ip_address" to ipAddress.toString(),
                "device_model" to deviceModel,
                "data" to ""
            )
        )

    }

    /**
     * Sends the stored id, which is 0 if no submit reply succeeded, and only prints the reply.
     */
    private fun endWatchSession() {

        appHelper.requestApi(end_watch_session,
            {
                println(it)
            },
            Request.Method.POST,
            mutableMapOf(
                "watch_session_id" to watchSessionId.toString(),
            )
        )

    }

    /**
     * Polled by the runnable. Only a reply with status 400 is acted on; every other reply is just
     * printed.
     */
    private fun updateWatchSession() {
        appHelper.requestApi(update_watch_session,
            {
                println(it)

                try {
                    val obj = JSONObject(it)

                    if (obj.optInt("status") == 400) {
                        // Stopping the player, detaching its views and removing the runnable ends
                        // playback and polling before the dialog shows. Because the player is then
                        // stopped, not Paused, onResume will not restart it.
                        mMediaPlayer?.stop()
                        mMediaPlayer?.detachViews()
                        handler.removeCallbacks(runnable)
                        val builder = AlertDialog.Builder(requireContext())
                        // Not cancelable, so only the "Back" button, which finishes the activity,
                        // closes the dialog.
                        builder
                            .setTitle("Information")
                            .setMessage(obj.optString("message"))
                            .setCancelable(false)
                            .setPositiveButton(
                                "Back",
                                DialogInterface.OnClickListener { dialog, _ ->
                                    dialog.dismiss()
                                    requireActivity().finish()
                                })

                        builder.create().show()
                    }

                } catch (e: Exception) {
                    println(e)
                }
            },
            Request.Method.POST,
            mutableMapOf(
                "watch_session_id" to watchSessionId.toString(),
            )
        )
    }

    @Throws(AblyException::class)
    private fun connectAbly() {
        // The user id serves as the Ably client id, the presence data and the suffix of the
        // channel name, for example "logout-mobile-42" for user 42.
        val currentUserId = appHelper.getSession(USER_ID_STORAGE).toString()

        val options = ClientOptions(BuildConfig.ABLY_KEY)
        options.clientId = currentUserId

        // Creating the client starts connecting; the AblyRealtime constructor is what can throw
        // the declared AblyException.
        val ably = AblyRealtime(options)
        val channelName = "logout-mobile-$currentUserId"
        val channel = ably.channels.get(channelName)

        // Presence entry and the logout subscription are set up only once the connection reports
        // connected.
        ably.connection.on(ConnectionEvent.connected) {
            Log.d("Ably", "Tersambung ke Ably!")

            channel.presence.enter(currentUserId, object : CompletionListener {
                override fun onSuccess() {
                    Log.d("Ably", "Berhasil masuk Presence")
                }

                override fun onError(reason: ErrorInfo?) {
                    Log.e("Ably", "Gagal masuk Presence: ${reason?.message}")
                }
            })

            // Subscribe ke Event "logout"
            channel.subscribe("logout") { message ->
                try {
                    // The UI work is posted to the main thread. requireActivity throws
                    // IllegalStateException when the fragment is detached, and the catch logs that
                    // case.
                    requireActivity().runOnUiThread {
                        Log.d("Ably", "Pesan logout diterima")
                        Toast.makeText(requireContext(), "Session is expired", Toast.LENGTH_SHORT).show()
                        requireActivity().finish()
                    }
                } catch (e: Exception) {
                    Log.e("Ably", "Listener error: ${e.message}")
                }
            }
        }

        // A failed connection is only logged; playback continues.
        ably.connection.on(ConnectionEvent.failed) {
            Log.e("Ably", "Gagal tersambung: ${it.reason?.message}")
        }
    }

    private fun initializePlayer(url: String) {

        // Releases any previous instances, because onStop only stops the player and a later
        // onStart calls this method again.
        mLibVLC?.release()
        mMediaPlayer?.release()

        // These flags apply to the whole LibVLC instance: 1000 ms of network caching, and frames
        // kept rather than skipped or dropped when they arrive late.
        val options = ArrayList<String>()
        options.add("--no-skip-frames")
        options.add("--no-drop-late-frames")
        options.add("--network-caching=1000")
        options.add("--audio-time-stretch")
        options.add("--aout=opensles")
        options.add("--clock-jitter=0")
        options.add("--clock-synchro=1")

        mLibVLC = LibVLC(requireActivity(), options)
        mMediaPlayer = MediaPlayer(mLibVLC)

        // Attaches without a display manager, without a subtitle surface, and with a SurfaceView
        // instead of a TextureView.
        mMediaPlayer?.attachViews(mVideoLayout, null, false, false)

        mMediaPlayer?.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Opening -> Log.d("VLC", "Membuka stream...")
                MediaPlayer.Event.Buffering -> {
                    Log.d("VLC", "Buffering: ${event.buffering}%")
                    // The overlays are hidden only when buffering reports exactly 100 percent.
                    if (event.buffering == 100f) {
                        iLoading.visibility = View.INVISIBLE
                        tvOffline.visibility = View.INVISIBLE
                    }
                }

                MediaPlayer.Event.Playing -> {
                    Log.d("VLC", "Memutar stream...")
                    iLoading.visibility = View.VISIBLE
                    tvOffline.visibility = View.INVISIBLE
                }

                // An error swaps the loading view for the offline text and shows a long custom
                // toast.
                MediaPlayer.Event.EncounteredError -> {
                    Log.e("VLC", "Gagal memutar stream: Terjadi error.")
                    appHelper.showCustomToast(
                        requireActivity(), "Failed to play stream", Toast.LENGTH_LONG
                    )
                    iLoading.visibility = View.INVISIBLE
                    tvOffline.visibility = View.VISIBLE
                }

                MediaPlayer.Event.EndReached -> {
                    Log.i("VLC", "Streaming selesai.")
                    iLoading.visibility = View.INVISIBLE
                    tvOffline.visibility = View.INVISIBLE
                }
            }
        }

        // Buat media dan pasang ke player
        val media = Media(mLibVLC, Uri.parse(url))
        // Hardware decoding is requested but not forced, so libVLC can fall back to software
        // decoding.
        media.setHWDecoderEnabled(true, false)
        // A per-media option that repeats the instance's 1000 ms network cache.
        media.addOption(":network-caching=1000")
        mMediaPlayer?.media = media
        // The player keeps its own reference to the media, so this local reference can be released
        // right away.
        media.release()

    }

    /**
     * Ends the session, stops playback and stops polling. The player is not released here; onStart
     * replaces it and onDestroy frees it.
     */
    override fun onStop() {
        super.onStop()
        endWatchSession()
        mMediaPlayer?.stop()
        handler.removeCallbacks(runnable)
    }

    override fun onPause() {
        super.onPause()
        // Leaves the player in the Paused state that onResume checks before calling play().
        mMediaPlayer?.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The video layout belongs to the view hierarchy being destroyed, so the player must stop
        // drawing into it.
        mMediaPlayer?.detachViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Polling is cancelled in onStop and on a 400 update reply; this removes it once more.
        handler.removeCallbacks(runnable)
        mLibVLC?.release()
        mMediaPlayer?.release()
        mMediaPlayer = null
    }
}
