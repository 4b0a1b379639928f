/*
 * Splash screen that decides where the app starts. It checks for a usable network, stores a
 * per-install UID and the OneSignal id in the "session" preferences, and on older Android asks for
 * storage read permission. After a short delay it asks the server, in order, about app updates,
 * the current session and the subscription, then opens the home, player, login or subscription
 * screen. Calls run in a chain: onCreate, onInternetConnectivity, saveTokenNotif, checkPermission,
 * and then nextActivity, either directly or from onRequestPermissionsResult. The stored PLATFORM
 * value chooses between the mobile screens and the TV screens.
 */
package com.obmerex.live2.activities

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.android.volley.Request
import com.obmerex.live2.BuildConfig
import com.obmerex.live2.R
import com.obmerex.live2.activities.mobile.HomeActivity
import com.obmerex.live2.constants.PLATFORM
import com.obmerex.live2.constants.SESSION_TOKEN_STORAGE
import com.obmerex.live2.constants.TOKEN_NOTIF
import com.obmerex.live2.constants.UID
import com.obmerex.live2.constants.USER_ID_STORAGE
import com.obmerex.live2.constants.USER_PROFILE_STORAGE
import com.obmerex.live2.constants.api_check_current_session
import com.obmerex.live2.constants.api_check_subscription
import com.obmerex.live2.constants.api_check_update_app
import com.obmerex.live2.databinding.ActivitySplashBinding
import com.obmerex.live2.player.MainActivity
import com.obmerex.live2.utils.AppHelper
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class SplashActivity : FragmentActivity() {
    /**
     * Holds the OneSignal id read in saveTokenNotif; it is only assigned when the device is
     * online, so reading it on the offline path would throw.
     */
    private lateinit var token: String

    private lateinit var binding:ActivitySplashBinding

    /**
     * Created in onCreate before any other use, because onStart and onInternetConnectivity both
     * call it and onStart always runs after onCreate.
     */
    lateinit var appHelper: AppHelper

    /**
     * Arbitrary code that onRequestPermissionsResult compares against so it only reacts to the
     * storage request made in checkPermission.
     */
    private val REQUEST_PERMISSIONS_REQUEST_CODE = 212

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        findViewById<TextView>(R.id.tvVersion).setText("V" + BuildConfig.VERSION_NAME)
        appHelper = AppHelper(this)
        // Offline devices get a dialog whose OK button closes the activity; nothing else in the
        // startup chain runs.
        if(onInternetConnectivity()){
            saveTokenNotif()
        }else{
            AlertDialog.Builder(this)
                .setTitle("Information")
                .setMessage("The device does not have an internet connection, please connect first")
                .setPositiveButton("OK"){ dialog, i ->
                    dialog.dismiss()
                    finish()
                }
                .show()
        }
    }

    override fun onStart() {
        super.onStart()
        appHelper.isLikelyTVorSTB(this@SplashActivity)
    }

    /**
     * Returns true for Wi-Fi or cellular on any device, but counts Ethernet only when appHelper
     * reports a TV or set-top box. For example, a phone with only Ethernet gets false. It also
     * returns false when the service, the active network or its capabilities are missing.
     */
    private fun onInternetConnectivity(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val isTv = appHelper.isLikelyTVorSTB(this)
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        val isWiFiOrCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Ethernet only counts as a connection on TV / set-top box devices
        val isEthernet = if (isTv) {
            // Any exception from the Ethernet check is treated as no Ethernet rather than failing
            // the whole connectivity test.
            try {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            }catch (e: Exception){false}
        } else {false}
        return isWiFiOrCellular || isEthernet
    }

    /**
     * Sets up identifiers, then starts the permission step; the UID is generated only when none is
     * stored, so it stays the same across launches.
     */
    private fun saveTokenNotif() {
        val sharedPreferences = getSharedPreferences("session", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        val sessionUid = sharedPreferences.getString(UID, null)
        if(sessionUid == null){
            val uid = UUID.randomUUID().toString()
            editor.putString(UID, uid)
            editor.apply()
        }
        OneSignal.Debug.logLevel = LogLevel.VERBOSE
        // Initialisation has to happen before onesignalId is read on the next line.
        OneSignal.initWithContext(this@SplashActivity, BuildConfig.ONESIGNAL_APPID)
        token = OneSignal.User.onesignalId
        // Reuses the same editor; the second apply writes the token alongside any UID already
        // queued.
        editor.putString(TOKEN_NOTIF, token).apply()
        // The push permission prompt runs in a standalone IO scope not tied to this activity, so
        // checkPermission below proceeds without waiting for the user's answer.
        CoroutineScope(Dispatchers.IO).launch {
            OneSignal.Notifications.requestPermission(false)
        }
        checkPermission()
    }

    private fun checkPermission() {
        // Storage permission is requested only on API 29 and lower; on newer versions the flow
        // goes straight to nextActivity.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (
                ContextCompat.checkSelfPermission(
                    this@SplashActivity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // fires the permission request alert box
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    REQUEST_PERMISSIONS_REQUEST_CODE
                )
            }else{
                // continues
                 nextActivity()
            }
        }else{
            // continues
            nextActivity()
        }
    }

    // handle response permission
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array means the request ended without an answer, so the activity closes.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isEmpty()) {
                Toast.makeText(this, "Permission dibatal pengguna", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                // Index 0 is READ_EXTERNAL_STORAGE, the only permission requested in
                // checkPermission.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // lanjutkan proses normal
                    nextActivity()
                } else {
                    // The activity only shows a toast and closes when both rationale checks return
                    // true. Otherwise, for example after the user chose not to be asked again, a
                    // dialog offers the app's settings page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ) &&
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    ) {
                        Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        AlertDialog.Builder(this)
                            .setTitle("Perhatian")
                            .setMessage("Izin layanan aplikasi ditolak.")
                            .setCancelable(false)
                            .setNegativeButton("Batal") { dialog, i ->
                                dialog.dismiss()
                                finish()
                            }.setPositiveButton("Setting") { dialog, i ->
                                dialog.dismiss()
                                try {
                                    val intent = Intent().apply {
                                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        // Builds the settings URI from a fixed package string
                                        // rather than from the running package name.
                                        data = Uri.fromParts("package", "com.obmerex.live2", null)
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    }
                                    startActivity(intent)
                                }catch (e:Exception){
                                    Toast.makeText(this, "failed to open Settings", Toast.LENGTH_LONG).show()
                                }
                            }.show()

                    }
                }
            }
        }
    }

    /**
     * Waits 2000 ms on the main looper, then runs the server checks in lifecycleScope, so they are
     * cancelled if the activity is destroyed. Each check can end the flow early with
     * return@launch.
     */
    private fun nextActivity() {
        Handler(Looper.getMainLooper()).postDelayed({
            lifecycleScope.launch {
                try {
                    val sessionToken = appHelper.getSession(SESSION_TOKEN_STORAGE)
                    val userId = appHelper.getSession(USER_ID_STORAGE)
                    val rawUser = appHelper.getSession(USER_PROFILE_STORAGE)
                    // Any stored value other than "MOBILE" sends dashboard and pairing routes to
                    // the TV screens; a missing value counts as MOBILE.
                    val platform = appHelper.getSession(PLATFORM) ?: "MOBILE"
                    println("rawUser")
                    println(rawUser)

                    // check new update
                    val paramsUpdate = mutableMapOf<String, String>()
                    paramsUpdate["version_name"] = BuildConfig.VERSION_NAME
                    paramsUpdate["version_code"] = BuildConfig.VERSION_CODE.toString()
                    paramsUpdate["platform"] = platform
                    // The update check is sent even when there is no stored session; the response
                    // text is parsed as a JSON object.
                    val responseUpdate = appHelper.suspendRequestApi(
                        this@SplashActivity,
                        api_check_update_app,
                        Request.Method.POST,
                        paramsUpdate
                    )
                    val resultUpdate = JSONObject(responseUpdate)
                    // optInt yields 0 when "status" is missing, so a response without a status
                    // also shows the update dialog and stops the flow.
                    if(resultUpdate.optInt("status") != 200){
                        AlertDialog.Builder(this@SplashActivity)
                            .setTitle("Information")
                            .setMessage(resultUpdate.optString("message"))
                            .setCancelable(false)
                            .setNegativeButton("Cancel") { dialog, i ->
                                dialog.dismiss()
                                finish()
                            }.setPositiveButton("Update") { dialog, i ->
                                dialog.dismiss()
                                try {
                                    val url = resultUpdate.optString("url")
                                    val intent = Intent(Intent.ACTION_VIEW).apply {
                                        data = Uri.parse(url)
                                    }
                                    startActivity(intent)
                                }catch (e:Exception){
                                    Toast.makeText(this@SplashActivity, "failed to open url", Toast.LENGTH_LONG).show()
                                }
                                // Runs even when no app can open the URL, so the splash closes in
                                // both cases.
                                finish()
                            }.show()
                        return@launch
                    }

                    // Without a stored token and user id, no session call is made and the user is
                    // routed straight to login or pairing.
                    if(sessionToken == null || userId == null){
                        rulePairTv()
                        return@launch
                    }
                    val paramsSubs = mutableMapOf<String, String>()
                    paramsSubs["session_token"] = sessionToken
                    paramsSubs["user_id"] = userId
                    paramsSubs["platform"] = platform
                    val responseSession = appHelper.suspendRequestApi(this@SplashActivity, api_check_current_session, Request.Method.POST, paramsSubs)
                    val resultSession = JSONObject(responseSession)
                    // getInt throws if "status" is absent; the catch below then shows the error
                    // toast instead of routing.
                    if(resultSession.getInt("status") != 200){
                        rulePairTv()
                        return@launch
                    }

                    // Sends the same session_token, user_id and platform map to the subscription
                    // check.
                    val response = appHelper.suspendRequestApi(this@SplashActivity, api_check_subscription, Request.Method.POST, paramsSubs)
                    val result = JSONObject(response)
                    val status = result.getInt("status")
                    // Maps status to a route: 200 goes to dashboard, 201 to subscription, and 404
                    // clears the stored session before going to login. Any other code, such as
                    // 500, also goes to login but leaves the session in place.
                    val activity = when(status){
                        200 -> "dashboard"
                        201 -> "subscription"
                        404 -> {
                            appHelper.clearSession()
                            "login"
                        }
                        else -> "login"
                    }
                    when(activity){
                        "login" -> {
                            rulePairTv()
                        }
                        "dashboard" -> {
                            // CLEAR_TASK together with NEW_TASK removes the splash from the back
                            // stack, so Back does not return here.
                            if(platform == "MOBILE"){
                                startActivity(Intent(this@SplashActivity, HomeActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                  )
                            }else{
                                startActivity(Intent(this@SplashActivity, MainActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        }
                        "subscription" -> {
                            // For 201 the server message is shown in a dialog that cannot be
                            // dismissed by tapping outside; Back sends the user to rulePairTv.
                            AlertDialog.Builder(this@SplashActivity)
                                .setTitle("Information")
                                .setMessage(result.optString("message"))
                                .setCancelable(false)
                                .setPositiveButton("Back"){ dialog, i ->
                                    dialog.dismiss()
                                    rulePairTv()
                                }.create().show()
                        }
                        else -> {
                            Toast.makeText(this@SplashActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }


                } catch(e:Exception){
                    // Network or JSON failures leave the user on the splash screen with only a
                    // toast; nothing retries.
                    e.printStackTrace()
                    Toast.makeText(this@SplashActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }

        }, 2000)
    }

    /**
     * Reads PLATFORM again instead of taking it as a parameter, so after a 404 it sees whatever
     * the cleared session still holds and falls back to MOBILE. MOBILE opens LoginActivity; any
     * other value opens SubscriptionActivity, both as a fresh task.
     */
    fun rulePairTv(){
        val platform = appHelper.getSession(PLATFORM) ?: "MOBILE"
        if(platform == "MOBILE"){
            startActivity(Intent(this@SplashActivity, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }else{
            startActivity(Intent(this@SplashActivity, SubscriptionActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
