/*
 * Keeps an unpaired TV on a pairing screen. It shows a six-character code taken from the stored
 * device UID and, while the activity is started, sends check requests with that code and the
 * platform. A Handler on the main looper runs the poll Runnable at once and then every five
 * seconds; onStop removes it and onStart posts it again. A reply with status 200 ends the polling,
 * stores the session token, user id and profile, and restarts the app at the splash screen in a
 * new task.
 */
package com.obmerex.live2.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.android.volley.Request
import com.obmerex.live2.BuildConfig
import com.obmerex.live2.R
import com.obmerex.live2.constants.PLATFORM
import com.obmerex.live2.constants.SESSION_TOKEN_STORAGE
import com.obmerex.live2.constants.UID
import com.obmerex.live2.constants.USER_ID_STORAGE
import com.obmerex.live2.constants.USER_PROFILE_STORAGE
import com.obmerex.live2.constants.api_check_pair_tv
import com.obmerex.live2.utils.AppHelper
import org.json.JSONObject

/**
 * TV without a session: shows a pairing code and polls until a phone links this TV.
 */
class SubscriptionActivity : FragmentActivity() {
    private lateinit var appHelper: AppHelper
    private lateinit var code: String
    /**
     * The Handler is shared by onStart, onStop and the reply callback, so each of them posts to or
     * removes from the same queue.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Runs at once on start, then every 5 s until onStop or a successful pairing.
    private val poll = object : Runnable {
        override fun run() {
            checkPairTv()
            // Rescheduled on every run whatever the reply was; only removeCallbacks ends the
            // chain.
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        appHelper = AppHelper(this)
        // The code is the start of the device UID made by the splash screen.
        code = (appHelper.getSession(UID) ?: "").take(6).uppercase()
        findViewById<TextView>(R.id.tvCode).text = code
        findViewById<TextView>(R.id.tvVersion).text = "V" + BuildConfig.VERSION_NAME
    }

    override fun onStart() {
        super.onStart()
        handler.post(poll)
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(poll)
    }

    private fun checkPairTv() {
        appHelper.requestApi(api_check_pair_tv, { response ->
            try {
                val json = JSONObject(response)
                // Any status but 200 means not paired yet; polling goes on.
                if (json.getInt("status") == 200) {
                    handler.removeCallbacks(poll)
                    appHelper.setSession(SESSION_TOKEN_STORAGE, json.getString("session_token"))
                    appHelper.setSession(USER_ID_STORAGE, json.getString("user_id"))
                    appHelper.setSession(USER_PROFILE_STORAGE, json.getJSONObject("user_profile").toString())
                    // NEW_TASK with CLEAR_TASK finishes this activity and the rest of its task, so
                    // Back cannot return to the pairing screen.
                    startActivity(Intent(this, SplashActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
                }
            } catch (ex: Exception) {
                // Errors are printed and not rethrown.
                ex.printStackTrace()
            }
        },
            Request.Method.POST,
            mutableMapOf(
                "code" to code,
                "platform" to (appHelper.getSession(PLATFORM) ?: "TV")
            )
        )
    }

    companion object {
        private const val POLL_INTERVAL_MS = 5000L
    }
}
