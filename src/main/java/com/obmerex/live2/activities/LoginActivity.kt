/*
 * Signs a user in by email and password and routes them by the server's answer. onCreate sets up
 * the policy and terms links (opened in WebviewActivity), the version label, the register button
 * and the login button. The login button checks the email, then the password, and calls loginApi
 * only when both pass. loginApi posts the credentials, the stored platform and the notification id
 * through AppHelper. Status 200 or 201 saves the session token, user id and profile; 200 then
 * opens HomeActivity as a new task, while 201 shows the server message in a dialog. Any other
 * status only shows that dialog and saves nothing.
 */
package com.obmerex.live2.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.android.volley.Request
import com.android.volley.Response
import com.obmerex.live2.BuildConfig
import com.obmerex.live2.R
import com.obmerex.live2.activities.mobile.HomeActivity
import com.obmerex.live2.constants.PLATFORM
import com.obmerex.live2.constants.SESSION_TOKEN_STORAGE
import com.obmerex.live2.constants.TOKEN_NOTIF
import com.obmerex.live2.constants.USER_ID_STORAGE
import com.obmerex.live2.constants.USER_PROFILE_STORAGE
import com.obmerex.live2.constants.api_login
import com.obmerex.live2.databinding.ActivityLoginBinding
import com.obmerex.live2.utils.AppHelper
import org.json.JSONObject

class LoginActivity : FragmentActivity() {
    private lateinit var binding: ActivityLoginBinding
    private lateinit var appHelper: AppHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        appHelper = AppHelper(this)

        binding.tvPolicy.setOnClickListener {
            val intent = Intent(this, WebviewActivity::class.java).apply {
                putExtra("URL", "https://admin.app.example/api/v2/privacy")
            }
            startActivity(intent)
        }

        binding.tvTerm.setOnClickListener {
            val intent = Intent(this, WebviewActivity::class.java).apply {
                putExtra("URL", "https://admin.app.example/api/v2/termsandconditions")
            }
            startActivity(intent)
        }

        // The label follows the build's version name, for example "Version 2.1".
        binding.tvVersion.setText("Version " + BuildConfig.VERSION_NAME)
        binding.btnRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        binding.btnLogin.setOnClickListener {
            val _email = binding.etEmail.text.toString()
            val _isEmailValid = isEmailValid(_email)

            // Checks stop at the first failing field, so a bad email hides any password error
            // until the email is fixed. Each check that passes clears its own error.
            if(!_isEmailValid) {
                binding.tilEmail.setError("Email is mandatory")
                return@setOnClickListener
            } else {
                binding.tilEmail.setError(null)
            }

            val _password = binding.etPassword.text.toString()
            // Emptiness is tested before length so an empty field gets the "mandatory" message,
            // while "abc" gets the minimum-length one.
            when {
                _password.isEmpty() -> {
                    binding.tilPassword.setError("password is mandatory")
                    return@setOnClickListener
                }
                _password.length < 6 -> {
                    binding.tilPassword.setError("Password minimum 6 character")
                    return@setOnClickListener
                }
                else -> binding.tilPassword.setError(null)
            }

            loginApi(_email, _password)
        }
    }

    private fun loginApi(_email: String, _password: String) {
        appHelper.showProgressDialog()
        // Both values are read when the request is made. When nothing is stored, platform defaults
        // to "MOBILE".
        var token_notif = appHelper.getSession(TOKEN_NOTIF) ?: ""
        var platform = appHelper.getSession(PLATFORM) ?: "MOBILE"

        // The email is trimmed only for the request; the password goes as typed, as registration
        // sends it, so the length check above counts surrounding spaces.
        appHelper.requestApi(api_login, Response.Listener { response ->
            try {
                // The dialog is dismissed before parsing so it also closes when the body fails to
                // parse and the catch runs.
                appHelper.dismissProgressDialog()

                val json = JSONObject(response)

                // Both 200 and 201 count as a successful sign-in. A missing or non-numeric status
                // makes getInt throw, which ends in the generic error toast.
                if(json.getInt("status") == 200 || json.getInt("status") == 201) {
                    var path_name = if (json.getInt("status") == 200) {
                        "dashboard"
                    } else {
                        "subscription"
                    }

                    // These values are saved for both 200 and 201, before any navigation.
                    // LinkDevicesActivity reads the token and user id from these same keys. If any
                    // of the three fields is missing, the call throws, and values already saved
                    // before the throw stay stored.
                    appHelper.setSession(SESSION_TOKEN_STORAGE, json.getString("session_token"))
                    appHelper.setSession(USER_ID_STORAGE, json.getString("user_id"))
                    appHelper.setSession(USER_PROFILE_STORAGE, json.getJSONObject("user_profile").toString())

                    if (path_name  == "dashboard") {
                        var _intent = Intent(this, HomeActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK removes this screen and everything
                        // under it, so Back from HomeActivity doesn't return to the login.
                        _intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(_intent)
                    } else if (path_name == "subscription") {
                        // For 201 the session is already stored, but the user stays on this
                        // screen. The dialog can't be cancelled and closes only through its Back
                        // button.
                        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                        builder.setTitle("Information")
                            .setMessage(json.optString("message"))
                            .setCancelable(false)
                            .setPositiveButton("Back") { dialogInterface, _ ->
                                dialogInterface.dismiss()
                            }

                        // Create the AlertDialog
                        val alertDialog: AlertDialog = builder.create()
                        alertDialog.show()
                    } else {
                        Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // A rejected login shows the server's message and leaves the stored session
                    // values unchanged.
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                    builder.setTitle("Information")
                        .setMessage(json.optString("message"))
                        .setCancelable(false)
                        .setPositiveButton("Back") { dialogInterface, _ ->
                            dialogInterface.dismiss()
                        }

                    // Create the AlertDialog
                    val alertDialog: AlertDialog = builder.create()
                    alertDialog.show()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            }

            },
        Request.Method.POST,
            mutableMapOf(
            "email" to _email.trim(),
            "password" to _password,
            "platform" to platform,
            "onesignal_id" to token_notif
        )
        )
    }

    /**
     * Empty input is rejected without running the pattern. Otherwise EMAIL_ADDRESS must match the
     * whole string, so trailing spaces fail this check even though the request would trim them.
     */
    private fun isEmailValid(email: String): Boolean {
        var valid = false

        if (!TextUtils.isEmpty(email)) {
            valid = Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        return valid
    }
}
