/*
 * Runs the app under Robolectric as a loop. It starts the launcher intent, then on each tick idles
 * the main looper 100 ms, prints any new dialog message or toast, and starts whatever activity the
 * current screen requested. Before a new screen replaces the current one, the current one is
 * printed as its visible texts and saved as a PNG in target/screens. The loop stops when time runs
 * out or when a screen finishes without starting another.
 */
package com.obmerex.live2

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command, not a test (surefire skips it): launches the manifest's launcher
 * under Robolectric against the API stand-in, starts each activity the app asks for, as the host
 * would, and prints and saves each screen for -Dlive2.seconds seconds. -Dlive2.tv=true starts a TV.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * Created before the run so save can write into it. shots numbers the files in save order.
     */
    private val screens = File("target/screens").apply { mkdirs() }
    private var shots = 0

    @Test
    fun start() {
        println("API stand-in at ${Api.server.baseUrl()}")
        // Both the television qualifier and the leanback feature are set, since
        // AppHelper.isLikelyTVorSTB accepts either one.
        if (System.getProperty("live2.tv") == "true") {
            RuntimeEnvironment.setQualifiers("+television")
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        }
        setNetwork(wifi = true)
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        var dialog: Any? = null
        var toasts = 0
        // The default is 20 seconds. For example, -Dlive2.seconds=5 ends the loop 5000 ms of
        // uptime after this line.
        val end = SystemClock.uptimeMillis() + 1000 * (System.getProperty("live2.seconds") ?: "20").toLong()
        while (SystemClock.uptimeMillis() < end) {
            // The screen being left is saved before the next one replaces it.
            if (intent != null) {
                screen?.let { save(it) }
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                screen = Robolectric.buildActivity(type, intent).setup().get()
                println("\n== ${type.simpleName} opens")
            }
            // The real 20 ms pause gives other threads time to post their results. idleFor then
            // runs posted and delayed work up to 100 ms of looper time.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Each dialog is printed once, and dialogs without a message are skipped.
            latestDialog()?.takeIf { it !== dialog && it.isShowing && !dialogMessage().isNullOrEmpty() }?.let {
                dialog = it
                println("   dialog: ${dialogMessage()}")
            }
            // Comparing the count rather than the text also catches the same toast shown twice.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("   toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            intent = nextStarted()
            // A finishing screen with nothing new to start ends the run early.
            if (intent == null && screen?.isFinishing == true) break
        }
        screen?.let { save(it) }
    }

    /**
     * Walks the visible tree depth first. An edit field shows as its hint in brackets followed by
     * its text, blank TextViews are dropped, and a hidden group drops all its children.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is EditText -> listOf("[${view.hint ?: ""}] ${view.text}")
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(activity: Activity) {
        val root = activity.window.decorView
        println("   ${activity.javaClass.simpleName} shows: ${texts(root).joinToString(" | ")}")
        // An unmeasured window has zero width, which createBitmap rejects, so only the text dump
        // is kept.
        if (root.width == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The third save of a LoginActivity, for example, is written as 03-LoginActivity.png.
        val file = File(screens, "%02d-%s.png".format(++shots, activity.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: $file")
    }
}
