package com.obmerex.live2.utils

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Base64
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.obmerex.live2.BuildConfig
import com.obmerex.live2.R
import com.obmerex.live2.constants.PLATFORM
import com.obmerex.live2.constants.SESSION_TOKEN_STORAGE
import com.obmerex.live2.constants.USER_ID_STORAGE
import com.obmerex.live2.constants.USER_PROFILE_STORAGE
import com.obmerex.live2.databinding.DialogLoadingBinding
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class AppHelper(private val context: Context) {
    private var progressDialog: AlertDialog? = null

    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * A television UI mode or the leanback feature counts as TV; the answer is also stored as
     * PLATFORM ("TV" or "MOBILE").
     */
    fun isLikelyTVorSTB(context: Context): Boolean {
        val uiModeType = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        val isTv = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        setSession(PLATFORM, if (isTv) "TV" else "MOBILE")
        return isTv
    }

    fun getSession(key: String): String? = prefs.getString(key, null)

    fun setSession(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    /**
     * Logs the user out; UID, TOKEN_NOTIF and PLATFORM stay.
     */
    fun clearSession() {
        prefs.edit()
            .remove(SESSION_TOKEN_STORAGE)
            .remove(USER_ID_STORAGE)
            .remove(USER_PROFILE_STORAGE)
            .apply()
    }

    /**
     * On a Volley error the progress dialog is dismissed and the generic error is toasted; the
     * listener is not called.
     */
    fun requestApi(url: String, listener: Response.Listener<String>, method: Int, params: MutableMap<String, String>) {
        queue(context).add(buildRequest(url, method, params, listener) { error ->
            error.printStackTrace()
            dismissProgressDialog()
            Toast.makeText(context, context.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * Returns the response body, or throws the Volley error. Cancelling the coroutine cancels the
     * request.
     */
    suspend fun suspendRequestApi(context: Context, url: String, method: Int, params: MutableMap<String, String>): String =
        suspendCancellableCoroutine { cont ->
            val request = buildRequest(url, method, params,
                { if (cont.isActive) cont.resume(it) },
                { if (cont.isActive) cont.resumeWithException(it) })
            cont.invokeOnCancellation { request.cancel() }
            queue(context).add(request)
        }

    /**
     * GET params go into the query string (after any query the URL has); other methods send them
     * as a form body.
     */
    private fun buildRequest(
        url: String,
        method: Int,
        formParams: MutableMap<String, String>,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ): StringRequest {
        val fullUrl = if (method == Request.Method.GET && formParams.isNotEmpty()) {
            url + (if (url.contains('?')) "&" else "?") + formParams.entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
        } else url
        val auth = Base64.encodeToString("${BuildConfig.USERNAME}:${BuildConfig.PASSWORD}".toByteArray(), Base64.NO_WRAP)
        val request = object : StringRequest(method, fullUrl, listener, errorListener) {
            override fun getParams(): MutableMap<String, String> = formParams
            override fun getHeaders(): MutableMap<String, String> = mutableMapOf("Authorization" to "Basic $auth")
        }
        request.setShouldCache(false)
        return request
    }

    fun showProgressDialog() {
        val dialog = progressDialog ?: AlertDialog.Builder(context)
            .setView(DialogLoadingBinding.inflate(LayoutInflater.from(context)).root)
            .setCancelable(false)
            .create()
            .also { progressDialog = it }
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    fun dismissProgressDialog() {
        try {
            progressDialog?.takeIf { it.isShowing }?.dismiss()
        } catch (e: Exception) {
            // The window may already be gone with its activity.
            e.printStackTrace()
        }
    }

    /**
     * duration 1 is LENGTH_LONG; anything else is LENGTH_SHORT.
     */
    @Suppress("DEPRECATION")
    fun showCustomToast(context: Context, text: String, duration: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_toast, null)
        view.findViewById<TextView>(R.id.toast_text).text = text
        val toast = Toast(context)
        toast.duration = if (duration == 1) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        toast.view = view
        toast.show()
    }

    /**
     * The first non-loopback IPv4 address, or null.
     */
    fun getLocalIpAddress(): String? = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    } catch (e: Exception) {
        null
    }

    companion object {
        @Volatile
        private var requestQueue: RequestQueue? = null

        // One queue per process, built on the application context so no activity is kept.
        private fun queue(context: Context): RequestQueue =
            requestQueue ?: synchronized(this) {
                requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
            }
    }
}
