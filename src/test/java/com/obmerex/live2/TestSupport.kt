package com.obmerex.live2

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import apistub.ApiServer
import com.obmerex.live2.constants.SESSION_TOKEN_STORAGE
import com.obmerex.live2.constants.USER_ID_STORAGE
import com.obmerex.live2.constants.USER_PROFILE_STORAGE
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The API stand-in, started once per test JVM; the app reaches it through live2.base_url. */
object Api {
    var server: ApiServer = ApiServer.start(0).also { System.setProperty("live2.base_url", it.baseUrl()) }

    /** Starts a fresh stand-in on the same port, knowing [latestVersion] as the newest app. */
    fun restart(latestVersion: Int) {
        val port = URI(server.baseUrl()).port
        server.stop()
        server = ApiServer.start(port, latestVersion)
    }

    /** A request as another device would send it. */
    fun call(endpoint: String, vararg params: Pair<String, String>): JSONObject {
        val connection = URI(server.baseUrl() + endpoint).toURL().openConnection() as HttpURLConnection
        val auth = Base64.getEncoder().encodeToString("${BuildConfig.USERNAME}:${BuildConfig.PASSWORD}".toByteArray())
        connection.setRequestProperty("Authorization", "Basic $auth")
        connection.doOutput = true
        connection.outputStream.use { out ->
            out.write(params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
        }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** Registers and logs in a new user; a subscription is set the way only tests may set it. */
    fun newUser(subscribedUntil: String? = null): JSONObject {
        val email = "user-${UUID.randomUUID()}@example.com"
        call("register", "name" to "Test Viewer", "email" to email, "password" to "secret1")
        if (subscribedUntil != null) server.setSubscription(email, subscribedUntil)
        return call("login", "email" to email, "password" to "secret1").put("email", email)
    }
}

val app: Context get() = RuntimeEnvironment.getApplication()

fun prefs() = app.getSharedPreferences("session", Context.MODE_PRIVATE)

/** Stores a login of [user] as the app's session, as a past login would have. */
fun storeSession(user: JSONObject) {
    prefs().edit()
        .putString(SESSION_TOKEN_STORAGE, user.getString("session_token"))
        .putString(USER_ID_STORAGE, user.getString("user_id"))
        .putString(USER_PROFILE_STORAGE, user.getJSONObject("user_profile").toString())
        .commit()
}

/** Runs the main looper until [condition] holds; Volley answers arrive on other threads. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

fun descendants(view: android.view.View): List<android.view.View> = listOf(view) +
    ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { descendants(g.getChildAt(it)) } } ?: emptyList())

/** The texts of every TextView in [view]'s tree, in order. */
fun texts(view: android.view.View) = descendants(view).filterIsInstance<android.widget.TextView>().map { it.text.toString() }

fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

/** Clicks a button of the latest dialog; its click listener runs through the main looper. */
fun clickDialog(which: Int) {
    latestDialog()!!.getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun dialogMessage(): String? = latestDialog()?.let { shadowOf(it).message?.toString() }

/** Waits for a dialog with a message (the progress dialog has none) and returns the message. */
fun awaitMessage(): String {
    waitFor { latestDialog()?.isShowing == true && !dialogMessage().isNullOrEmpty() }
    return dialogMessage()!!
}

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Waits for the next activity the app starts. */
fun awaitStarted(): Intent {
    var intent: Intent? = null
    waitFor { nextStarted().also { intent = it } != null }
    return intent!!
}

/** Puts the device on Wi-Fi, or on no network at all. */
fun setNetwork(wifi: Boolean) {
    val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
    if (!wifi) {
        shadowOf(manager).setDefaultNetworkActive(false)
        shadowOf(manager).setActiveNetworkInfo(null)
        return
    }
    val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}
