/*
 * Plays the intent's Movie in a fullscreen WebView and reports the viewing to a backend as a watch
 * session. onStart submits the session. A status 200 reply stores the returned id and loads a
 * bundled HTML embed page with the video URL in its query. At the same time a main-thread runnable
 * sends an update every 10 seconds. A 400 update reply stops the loop and the player and shows a
 * blocking dialog. onStop removes the loop, ends the session and shuts the page's player down.
 */
package com.obmerex.live2.player

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.android.volley.Request
import com.obmerex.live2.R
import com.obmerex.live2.constants.PLATFORM
import com.obmerex.live2.constants.SESSION_TOKEN_STORAGE
import com.obmerex.live2.constants.USER_ID_STORAGE
import com.obmerex.live2.constants.end_watch_session
import com.obmerex.live2.constants.submit_watch_session
import com.obmerex.live2.constants.update_watch_session
import com.obmerex.live2.utils.AppHelper
import org.json.JSONObject

class OvenPlayerFragment : Fragment() {

    /**
     * Set from the submit reply's data.watch_session_id. Until that reply arrives it stays 0, and
     * optInt also yields 0 when the key is absent, so update and end calls can send "0".
     */
    private var watchSessionId: Int = 0
    /**
     * Bound to the main looper, so each update request and the dialogs it may show start on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onStart. onStop removes it by identity, so it must be the same object that was
     * posted.
     */
    private lateinit var runnable: Runnable
    private lateinit var appHelper: AppHelper
    private lateinit var movie: Movie

    private lateinit var webView: WebView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_oven_player, container, false)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appHelper = AppHelper(requireContext())
        appHelper.isLikelyTVorSTB(requireContext())
        // The cast throws if the activity's intent lacks a Movie extra or holds another type.
        movie = activity?.intent?.getSerializableExtra("Movie") as Movie
        if (movie.videoUrl == null || movie.videoUrl!!.isEmpty()) {
            Toast.makeText(requireContext(), "Video not found", Toast.LENGTH_SHORT).show()
            requireActivity().finish()
        }

        val window = activity?.window ?: return

        // Immersive fullscreen
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)

        // Hide ActionBar
        (activity as? AppCompatActivity)?.supportActionBar?.hide()

        webView = view.findViewById(R.id.webrtc_webview)
        // JavaScript is needed both for the embed page and for shutdownPlayer(). Lifting the
        // gesture requirement lets media start as soon as the page loads.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        // A default WebViewClient keeps page navigation inside this WebView instead of handing
        // URLs to another app.
        webView.webViewClient = WebViewClient()
    }

    private fun stopOvenPlayer() {
        // Calls a function the loaded page defines and ignores its result.
        webView.evaluateJavascript("shutdownPlayer();", null)
    }

    override fun onStart() {
        super.onStart()
        println("onStart")
        // The submit request is asynchronous and the loop's first run is posted right away, so
        // early updates can go out before watchSessionId is set.
        submitWatchSession()
        startSendingDataEvery10Seconds()
    }

    override fun onStop() {
        super.onStop()
        // Removing the callback first means no further update is posted after the end request is
        // sent.
        handler.removeCallbacks(runnable)
        endWatchSession()
        stopOvenPlayer()
    }


    /**
     * Each run sends an update and then reposts itself 10000 ms later. The first post has no
     * delay, so the first update runs on the next looper turn.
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

    private fun submitWatchSession(){
        val userId = appHelper.getSession(USER_ID_STORAGE).toString()
        val sessionToken = appHelper.getSession(SESSION_TOKEN_STORAGE).toString()
        val platform = appHelper.getSession(PLATFORM).toString()
        // Joins the two build fields with one space, e.g. brand "Acme" and model "X1" give "Acme
        // X1".
        val deviceModel = Build.BRAND + " " + Build.MODEL
        val ipAddress = appHelper.getLocalIpAddress()

        println("platform")
        println("platform: $platform")

        appHelper.requestApi(submit_watch_session, { response ->
            println(response)
            try {
                val jsonObject = JSONObject(response)
                // Only status 200 starts playback. Any other status, or a missing one that optInt
                // reads as 0, goes to the else branch.
                if(jsonObject.optInt("status")==200){
                    // getJSONObject throws if "data" is missing. The catch below then swallows it,
                    // so the page is never loaded.
                    watchSessionId = jsonObject.getJSONObject("data").optInt("watch_session_id")

                    // Uri.encode percent-escapes the video URL, so its own "?", "&" or "=" do not
                    // break the embed page's query string.
                    webView.loadUrl("file:///android_asset/oven_embed.html?source=${Uri.encode(movie.videoUrl)}&token=YOUR_PLAYER_TOKEN")



                }else if (!requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                    val dialogBuilder = AlertDialog.Builder(requireActivity())
                    dialogBuilder.setTitle("Information")
                        .setMessage(jsonObject.optString("message"))
                        .setCancelable(false)
                        .setPositiveButton("Yes") { dialog, id ->
                            dialog.dismiss()
                            requireActivity().finish()
                        }
                    val alert = dialogBuilder.create()
                    alert.show()
                }

            }catch (e: Exception){
                // Parse and JSON errors are only printed, and playback is not started.
                println(e)
            }
        }, Request.Method.POST, mutableMapOf(
            "user_id" to userId,
            "session_token" to sessionToken,
            "platform" to platform,
            "channel" to movie.channel.toString(),
            "mode" to movie.mode.toString(),
            "broadcast_id" to movie.broadcastId.toString(),
            "ip_address" to ipAddress.toString(),
            "device_model" to deviceModel,
            "data" to ""
        ))
    }

    private fun endWatchSession(){
        appHelper.requestApi(end_watch_session, { response ->
            println(response)
        }, Request.Method.POST, mutableMapOf(
            "watch_session_id" to watchSessionId.toString()
        ))
    }

    private fun updateWatchSession() {
        appHelper.requestApi(update_watch_session, { response ->
            println(response)
            try {
                val jsonObject = JSONObject(response)
                // Only status 400 ends playback here. Replies with any other status, or ones that
                // fail to parse, leave the loop running.
                if (jsonObject.optInt("status") == 400) {
                    // Stops polling before the dialog appears. The dialog's button then closes the
                    // whole activity.
                    handler.removeCallbacks(runnable)
                    stopOvenPlayer()

                    val builder = AlertDialog.Builder(requireContext())
                    builder.setTitle("Information")
                        .setMessage(jsonObject.optString("message"))
                        .setCancelable(false)
                        .setPositiveButton("Back") { dialog, _ ->
                            dialog.dismiss()
                            requireActivity().finish()
                        }
                    builder.create().show()
                }
            } catch (e: Exception) {
                println(e)
            }
        }, Request.Method.POST, mutableMapOf(
            "watch_session_id" to watchSessionId.toString()
        ))
    }
}
