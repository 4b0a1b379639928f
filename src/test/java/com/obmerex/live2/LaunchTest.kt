/*
 * Robolectric tests of the launch screen. Each test starts SplashActivity, lets 2000 ms of
 * main-looper time pass, then checks the stored preferences and which screen or dialog follows.
 * The inputs vary per test: the session through storeSession and Api users, connectivity through
 * setNetwork, the version the server announces through Api.restart, and the device type through
 * the television qualifier.
 */
package com.obmerex.live2

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.obmerex.live2.activities.LoginActivity
import com.obmerex.live2.activities.SplashActivity
import com.obmerex.live2.activities.SubscriptionActivity
import com.obmerex.live2.activities.mobile.HomeActivity
import com.obmerex.live2.constants.PLATFORM
import com.obmerex.live2.constants.SESSION_TOKEN_STORAGE
import com.obmerex.live2.constants.TOKEN_NOTIF
import com.obmerex.live2.constants.UID
import com.obmerex.live2.player.MainActivity
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** SplashActivity, the launcher, and its routing. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() {
        // The network is on by default; the offline test switches it off itself.
        Api.server
        setNetwork(wifi = true)
    }

    private fun launch(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the main looper by 2000 ms so delayed launch work has run before any assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        return splash
    }

    @Test
    fun firstLaunchOnPhoneStoresIdsOnceAndOpensLogin() {
        val splash = launch()
        assertEquals("V2.0.9", splash.findViewById<TextView>(R.id.tvVersion).text.toString())
        val uid = prefs().getString(UID, null)
        assertNotNull(uid)
        assertNotNull(prefs().getString(TOKEN_NOTIF, null))
        // Without the television qualifier the device is recorded as MOBILE.
        assertEquals("MOBILE", prefs().getString(PLATFORM, null))
        val login = awaitStarted()
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // Login clears the task, so going back cannot return to the splash.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        // A second launch must keep the first UID rather than create a new one.
        launch()
        awaitStarted()
        assertEquals(uid, prefs().getString(UID, null))
    }

    @Test
    fun withoutNetworkADialogClosesTheApp() {
        // Without a network a dialog appears, and its positive button closes the splash without
        // routing anywhere.
        setNetwork(wifi = false)
        val splash = launch()
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(splash.isFinishing)
        assertNull(nextStarted())
    }

    @Test
    fun anOutdatedAppOffersTheUpdate() {
        // The server is restarted announcing version 10 so this build counts as outdated. The
        // finally block puts 9 back for the other tests.
        Api.restart(latestVersion = 10)
        try {
            val splash = launch()
            assertEquals("A new version is available, please update", awaitMessage())
            assertEquals("Cancel", latestDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).text)
            clickDialog(AlertDialog.BUTTON_POSITIVE)
            // Accepting the update starts an ACTION_VIEW intent and finishes the splash.
            assertEquals(Intent.ACTION_VIEW, nextStarted()!!.action)
            assertTrue(splash.isFinishing)
        } finally {
            Api.restart(latestVersion = 9)
        }
    }

    @Test
    fun aSubscribedPhoneSessionOpensHome() {
        // A subscription ending 30 days ahead counts as active and leads straight to Home.
        storeSession(Api.newUser(subscribedUntil = LocalDate.now().plusDays(30).toString()))
        launch()
        assertEquals(HomeActivity::class.java.name, awaitStarted().component?.className)
    }

    @Test
    fun anUnsubscribedSessionGetsTheServerMessageThenLogin() {
        // A fresh user has no subscription, so the server's message is shown before login opens.
        storeSession(Api.newUser())
        launch()
        assertEquals("Your subscription is not active, please subscribe first", awaitMessage())
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component?.className)
    }

    @Test
    fun aSessionTheServerNoLongerKnowsGoesToLogin() {
        // A token the server does not know leads to login, yet the stored token is left unchanged.
        storeSession(Api.newUser().put("session_token", "expired"))
        launch()
        assertEquals(LoginActivity::class.java.name, awaitStarted().component?.className)
        assertEquals("expired", prefs().getString(SESSION_TOKEN_STORAGE, null))
    }

    @Test
    @Config(qualifiers = "television")
    fun aTvGoesToPairingWithoutSessionAndHomeWhenSubscribed() {
        launch()
        assertEquals("TV", prefs().getString(PLATFORM, null))
        assertEquals(SubscriptionActivity::class.java.name, awaitStarted().component?.className)

        storeSession(Api.newUser(subscribedUntil = LocalDate.now().plusDays(1).toString()))
        launch()
        assertEquals(MainActivity::class.java.name, awaitStarted().component?.className)
    }
}
