/*
 * Lets a signed-in user pair with another device by entering a code. The button handler checks the
 * code length on the device and passes the code to linkedApi, which posts it through AppHelper
 * together with the stored session token and user id. The progress dialog shown before the request
 * is closed at the start of the response listener. The result is reported only by a toast, and the
 * screen stays open either way.
 */
package com.obmerex.live2.activities

import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.android.volley.Request
import com.android.volley.Response
import com.obmerex.live2.R
import com.obmerex.live2.constants.SESSION_TOKEN_STORAGE
import com.obmerex.live2.constants.USER_ID_STORAGE
import com.obmerex.live2.constants.api_pair_tv
import com.obmerex.live2.databinding.ActivityLinkDevicesBinding
import com.obmerex.live2.utils.AppHelper
import org.json.JSONObject

class LinkDevicesActivity : FragmentActivity() {
    private lateinit var binding: ActivityLinkDevicesBinding
    private lateinit var appHelper: AppHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLinkDevicesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        appHelper = AppHelper(this)

        binding.btnLinkDevice.setOnClickListener {
            val _secretCode = binding.etSecret.text.toString()

            // Fewer than six characters stops here with an inline error, so "12345" is rejected
            // and "123456" goes on. A passing attempt clears the error so an old message doesn't
            // stay on screen.
            if(_secretCode.length < 6) {
                binding.tilSecret.setError("Secret code minimum 6 character")
                return@setOnClickListener
            } else {
                binding.tilSecret.setError(null)
            }

            linkedApi(_secretCode)
        }
    }

    private fun linkedApi(_secretCode: String) {
        appHelper.showProgressDialog()
        // Missing stored values fall back to an empty string, so the request map only holds
        // non-null strings.
        val session_token = appHelper.getSession(SESSION_TOKEN_STORAGE) ?: ""
        val user_id = appHelper.getSession(USER_ID_STORAGE) ?: ""


        appHelper.requestApi(api_pair_tv, Response.Listener { response ->
            try {
                println(response)
                appHelper.dismissProgressDialog()

                val json = JSONObject(response)

                // Success is judged by the "status" field in the body. If that field is missing or
                // isn't a number, getInt throws and the catch shows the generic error.
                if (json.getInt("status") == 200) {
                    Toast.makeText(this, "Linking to device successful", Toast.LENGTH_SHORT).show()
                } else {
                    // optString with a null default gives null when "message" is absent, which
                    // lets the elvis fallback text apply.
                    Toast.makeText(this, json.optString("message", null) ?: "Linking to device failed", Toast.LENGTH_SHORT).show()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            }

        },
            Request.Method.POST,
            mutableMapOf(
                "session_token" to session_token,
                "user_id" to user_id,
                "code" to _secretCode
            )
        )
    }
}
