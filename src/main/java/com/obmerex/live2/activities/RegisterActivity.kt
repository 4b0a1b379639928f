/*
 * Registration screen that checks the entered name, email and password and, if all pass, posts
 * them to the register endpoint with the stored notification token and platform. onCreate wires
 * the buttons. The register click checks the name, then the email, then the password, and stops at
 * the first failure. regisApi shows a progress dialog and sends the request. Its listener then
 * closes the dialog, parses the JSON reply and either shows a blocking success dialog that ends
 * the activity or shows a toast.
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
import com.obmerex.live2.R
import com.obmerex.live2.constants.PLATFORM
import com.obmerex.live2.constants.TOKEN_NOTIF
import com.obmerex.live2.constants.api_register
import com.obmerex.live2.databinding.ActivityRegisterBinding
import com.obmerex.live2.utils.AppHelper
import org.json.JSONObject

class RegisterActivity : FragmentActivity() {
    private lateinit var binding: ActivityRegisterBinding
    private lateinit var appHelper: AppHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        appHelper = AppHelper(this)

        // Login just finishes this activity, returning to whichever screen launched it.
        binding.btnLogin.setOnClickListener { finish() }
        // The policy and terms links both open WebviewActivity, passing the page address in the
        // "URL" extra.
        binding.tvPolicy.setOnClickListener {
            val intent = Intent(this, WebviewActivity::class.java)
            intent.putExtra("URL", "https://admin.app.example/api/v2/privacy")
            startActivity(intent)
        }
        binding.tvTerm.setOnClickListener {
            val intent = Intent(this, WebviewActivity::class.java)
            intent.putExtra("URL", "https://admin.app.example/api/v2/termsandconditions")
            startActivity(intent)
        }

         binding.btnRegister.setOnClickListener {
             val name = binding.etName.text.toString()
            // The checks are nested, so only the first failing field gets an error, and each
            // passing field clears its own error. Length > 5 means at least 6 characters, so
            // "Alice" (5) fails.
            if (name.length>5){
                binding.tilName.error = null


                val email = binding.etEmail.text.toString()
                if (isEmailValid(email)){
                    binding.tilEmail.error = null


                    val password = binding.etPassword.text.toString()
                    if (password.length>5){
                        binding.tilPassword.error = null

                        // reg api
                        regisApi(name, email, password)

                    } else{
                        binding.tilPassword.error = "Password minimum 6 character"
                    }
                } else{
                    binding.tilEmail.error = "invalid email"
                }
            }else {
                binding.tilName.error = "Name minimum 6 character"
            }
        }


    }

    private fun regisApi(name: String, email: String, password : String){
        appHelper.showProgressDialog()

        // Missing session values become empty strings, so the request map never holds null.
        val tokenNotif = appHelper.getSession(TOKEN_NOTIF) ?: ""
        val platform = appHelper.getSession(PLATFORM) ?: ""

        appHelper.requestApi(api_register, Response.Listener<String> { response ->
            try {
                println(response)
                // The progress dialog is closed before parsing, so it also goes away when the
                // parse below throws.
                appHelper.dismissProgressDialog()
                val obj = JSONObject(response)
                // Success is judged by the "status" field of the JSON body, and both 200 and 201
                // count. A missing field makes getInt throw into the catch.
                if (obj.getInt("status")==200 || obj.getInt("status")==201) {
                    // The dialog cannot be cancelled, so only "Back" closes it, and that also
                    // finishes the activity.
                    val builder = AlertDialog.Builder( this)
                    builder.setTitle("Information")
                        .setMessage(obj.optString("message"))
                        .setCancelable(false)
                        .setPositiveButton("Back")
                        { dialog, _ ->
                            dialog.dismiss()
                            this.finish()
                        }
                    builder.create().show()
                } else {
                    // On any other status the server's message is toasted and the screen stays
                    // open for another try.
                    Toast.makeText(this, obj.getString("message") ?: "Registration is unsuccessful", Toast.LENGTH_SHORT)
                        .show()

                }
            } catch (e : Exception) {
                e.printStackTrace()
                Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            }
        }, Request.Method.POST, mutableMapOf("email" to email, "password" to password, "name" to name, "platform" to platform, "onesignal_id" to tokenNotif))

    }

    /**
     * An empty email is rejected before the pattern match.
     */
    private fun isEmailValid(email: String): Boolean =
        !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
