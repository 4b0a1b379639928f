/*
 * Runs under a television qualifier with the leanback feature turned on in setUp, covering TV
 * pairing, the TV home browse screen, the channel fragment and two broadcast receivers. For
 * pairing, SubscriptionActivity polls check_pair_tv with a code, and another device calls pair_tv
 * with that code. Home tests log in a subscribed user, set PLATFORM to TV, and wait for
 * MainFragment's adapter to fill from the server's match and channel lists. Cards are clicked by
 * calling the fragment's click listener directly with throwaway view holders. Started activities
 * are read from the application shadow, so each test checks the next started intent rather than
 * running the new screen.
 */
package com.obmerex.live2

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BackgroundManager
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obmerex.live2.activities.*
import com.obmerex.live2.constants.*
import com.obmerex.live2.player.*
import com.obmerex.live2.player2.ChannelFragment
import com.obmerex.live2.utils.*
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 13-16 on a TV: pairing, TV home, the channel fragment, the alarm relays. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvTest {
    @Before
    fun setUp() {
        // Touching Api.server starts the server and publishes its base URL before any screen sends
        // a request.
        Api.server
        setNetwork(wifi = true)
        // Leanback is on by default. The logout test turns it off midway to reach the dialog path.
        leanback(true)
    }

    private fun leanback(on: Boolean) = shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, on)
    private fun idle(d: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(d)
    /**
     * The 2000 ms of looper time lets the splash screen's delayed start run before the test reads
     * the next started activity.
     */
    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java).setup().also { idle(Duration.ofMillis(2000)) }
    /**
     * This returns the intent after checking its target class, so the caller can go on to test
     * flags or extras.
     */
    private fun opens(screen: Class<*>, intent: Intent?) = intent!!.also { assertEquals(screen.name, it.component?.className) }
    /**
     * Both flags must be set, meaning the new screen replaces the whole task, not just the top.
     */
    private val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

    private fun home(): MainFragment {
        // A subscription 30 days ahead keeps activeSubscription non-null on the server. Without
        // it, login answers 201 and home would not show the rows.
        storeSession(Api.newUser(subscribedUntil = LocalDate.now().plusDays(30).toString()))
        prefs().edit().putString(PLATFORM, "TV").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return (activity.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment)
            .also { f -> waitFor { f.adapter != null } }
    }

    /**
     * Every row in the adapter is assumed to be a ListRow; the cast fails otherwise.
     */
    private fun MainFragment.rows() = (0 until adapter.size()).map { adapter.get(it) as ListRow }
    private fun MainFragment.row(name: String) = rows().first { it.headerItem.name == name }

    private fun ListRow.items() = (0 until adapter.size()).map { adapter.get(it) }

    /**
     * The listener ignores the views, so bare View objects are enough to stand in for a real card
     * press.
     */
    private fun MainFragment.click(row: ListRow, item: Any) = onItemViewClickedListener
        .onItemClicked(Presenter.ViewHolder(View(app)), item, RowPresenter.ViewHolder(View(app)), row)

    @Test
    fun tvPairsByItsCodeThenAnUnsubscribedSessionReturnsToPairing() {
        launch()
        opens(SubscriptionActivity::class.java, awaitStarted())
        val tv = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        val code = tv.findViewById<TextView>(R.id.tvCode).text.toString()
        // The pairing code shown is the first six characters of the stored UID, in upper case,
        // which is also how check_pair_tv normalises it.
        assertEquals(prefs().getString(UID, null)!!.take(6).uppercase(), code)
        val phone = Api.newUser()
        val pair = { Api.call("pair_tv", "session_token" to phone.getString("session_token"),
            "user_id" to phone.getString("user_id"), "code" to code).getInt("status") }
        // pair_tv only accepts a code the server holds as waiting, and that entry is created by
        // the TV's first check_pair_tv poll.
        waitFor { pair() == 200 } // 404 until the TV's first poll has registered the code
        // The next poll finds the token pair_tv stored for the code. It receives the phone user's
        // session and removes the code.
        idle(Duration.ofSeconds(5))
        val splash = opens(SplashActivity::class.java, awaitStarted())
        assertEquals(newTask, splash.flags and newTask)
        assertEquals(phone.getString("user_id"), prefs().getString(USER_ID_STORAGE, null))
        idle(Duration.ofSeconds(10))
        Thread.sleep(500)
        // A further poll would store the code as waiting again and pair would return 200. A 404
        // shows polling stopped after the pairing.
        assertEquals(404, pair()) // polling stopped: the code is not waiting again

        // The phone user never got a subscription, so the restarted splash receives NOT_SUBSCRIBED
        // and shows it with a button back to pairing.
        launch()
        assertEquals("Your subscription is not active, please subscribe first", awaitMessage())
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        opens(SubscriptionActivity::class.java, nextStarted())
    }

    @Test
    fun tvHomeShowsLiveUpcomingChannelAndPreferenceRows() {
        val f = home()
        assertEquals(listOf("LIVE-Basketball", "LIVE-Football", "Upcoming-Basketball", "Upcoming-Football", "Channel", "PREFERENCES"),
            f.rows().map { it.headerItem.name })
        // Only broadcasts whose start has passed and whose duration has not run out are in INPLAY.
        // Later ones go to UPNEXT, which becomes the Upcoming rows.
        assertEquals(listOf("Redport vs Blueham", "Costa Azul vs Sierra Real"), f.row("LIVE-Football").items().map { (it as Movie).title })
        val channel = f.row("Channel").items().first() as Movie
        assertEquals("Sports One" to "rtmp://localhost/live/sports1", channel.title to channel.videoUrl)
        assertEquals(listOf("Link Device", "Terms & Conditions", "Privacy Policy", "Logout"), f.row("PREFERENCES").items())
        // latestDialog is the loading dialog here; home has none with a message. It must be
        // dismissed once the rows arrive.
        assertEquals(false, latestDialog()!!.isShowing) // the loading dialog is gone
        idle()
        assertTrue(texts(f.requireView()).containsAll(listOf("LIVE-Football", "Redport vs Blueham", "Premier League")))
    }

    @Test
    fun tvHomeWithoutTheServerClosesTheLoadingDialogAndSaysSo() {
        // With the server down, the request fails and the screen must still dismiss its loading
        // dialog and toast the error text.
        Api.server.stop()
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            waitFor { latestToast() == app.getString(R.string.error_message) }
            assertFalse(latestDialog()!!.isShowing)
        } finally {
            // Restarting on the same port keeps the base_url the app already read. The new server
            // starts with no users, which later tests do not need since each makes its own.
            Api.restart(latestVersion = 9)
        }
    }

    @Test
    fun liveAndChannelCardsPlayAndAnUpcomingCardToastsItsStart() {
        val f = home()
        for (name in listOf("LIVE-Football", "Channel")) {
            val row = f.row(name)
            f.click(row, row.items().first()!!)
            val play = opens(PlaybackActivity::class.java, nextStarted())
            // The started intent must carry the clicked card itself under the Movie extra.
            assertEquals(row.items().first(), play.getSerializableExtra("Movie"))
        }
        val upcoming = f.row("Upcoming-Football")
        val next = upcoming.items().first() as Movie
        f.click(upcoming, next)
        assertNull(nextStarted())
        // startDate uses the same pattern the server writes into match_datetime. The toast
        // reformats it as day, short month and time in the default locale.
        val start = LocalDateTime.parse(next.startDate, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        assertEquals("Live at " + start.format(DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.getDefault())),
            ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text).text.toString())
    }

    @Test
    fun preferenceTilesOpenLinkDeviceAndWebPages() {
        val f = home()
        val row = f.row("PREFERENCES")
        // The PREFERENCES items are plain strings in the order Link Device, Terms & Conditions,
        // Privacy Policy, Logout, so indexes 0 to 2 pick the first three.
        f.click(row, row.items()[0]!!)
        opens(LinkDevicesActivity::class.java, nextStarted())
        for ((i, page) in listOf(1 to "termsandconditions", 2 to "privacy")) {
            f.click(row, row.items()[i]!!)
            val web = opens(WebviewActivity::class.java, nextStarted())
            assertEquals("https://admin.streamapp.example/api/v2/$page", web.getStringExtra("URL"))
        }
    }

    @Test
    fun logoutConfirmsByGuidedStepOnLeanbackElseByDialog() {
        val f = home()
        val row = f.row("PREFERENCES")
        val fm = f.requireActivity().supportFragmentManager
        fun confirm(title: String) {
            // On leanback, Logout adds a ConfirmationDialogFragment guided step. The test presses
            // its action by title and idles so the transaction and result run.
            f.click(row, "Logout")
            idle()
            val step = fm.fragments.filterIsInstance<ConfirmationDialogFragment>().single()
            step.onGuidedActionClicked(step.actions.first { it.title == title })
            idle()
        }
        confirm("Cancel")
        // Cancel must keep the session token and start nothing. Yes must clear the token and go
        // back to pairing in a fresh task.
        assertNotNull(prefs().getString(SESSION_TOKEN_STORAGE, null))
        assertNull(nextStarted())
        confirm("Yes")
        assertNull(prefs().getString(SESSION_TOKEN_STORAGE, null))
        val pairing = opens(SubscriptionActivity::class.java, nextStarted())
        assertEquals(newTask, pairing.flags and newTask)

        // The previous logout cleared the stored session, so a new login is stored before the
        // non-leanback path is tried.
        storeSession(Api.newUser())
        leanback(false)
        f.click(row, "Logout")
        // Without leanback the same tile asks through an AlertDialog, and confirming leads to the
        // login screen rather than pairing.
        assertEquals("Are you sure you want to log out?", dialogMessage())
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertNull(prefs().getString(SESSION_TOKEN_STORAGE, null))
        opens(LoginActivity::class.java, nextStarted())
    }

    @Test
    fun selectingACardSetsTheBackground() {
        val f = home()
        val image = f.requireActivity().findViewById<ImageView>(R.id.backgroundImage)
        // About a second of idling and sleeping lets the background load for the first selected
        // card finish first, so that drawable cannot be mistaken for this card's.
        repeat(50) { idle(); Thread.sleep(20) } // the first card's own selection settles
        val before = image.drawable
        // An android.resource URI points at an image inside the app, so the background loads
        // without any network.
        val card = Movie(cardImageUrl = "android.resource://com.obmerex.live2/mipmap/ic_banner")
        f.onItemViewSelectedListener.onItemSelected(null, card, RowPresenter.ViewHolder(View(app)), f.row("Channel"))
        // The drawable is compared by identity, so only a newly set drawable ends the wait.
        waitFor { image.drawable != null && image.drawable !== before }
        assertNotNull(BackgroundManager.getInstance(f.requireActivity()).drawable)
    }

    @Test
    fun channelFragmentShowsFiveChannelCards() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The leanback theme is set before the fragment is added, so its views inflate with that
        // theme.
        activity.setTheme(R.style.Theme_App_leanback)
        val f = ChannelFragment().also { activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow() }
        idle()
        val names = listOf("SGTV", "MetroTV", "NET TV", "RCTI", "Kompas TV")
        // One row is expected, holding the five channel names in this order.
        assertEquals(listOf(names), (0 until f.adapter.size()).map { (f.adapter.get(it) as ListRow).items() })
        // The cards are only laid out once a row is selected, so the texts check depends on this
        // call.
        f.setSelectedPosition(0) // what the header list's first selection does on a device
        idle()
        assertEquals(names, texts(f.requireView()).filter { it in names })
    }

    @Test
    fun alarmReceiversAreDeclaredAndRelayLocally() {
        val got = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { got += i }
        }, IntentFilter("update_jam").apply { addAction("stop_audio") })
        for (receiver in listOf(AppBroadcastReceiver::class.java, AppBroadcastReceiverAudio::class.java))
            // getReceiverInfo throws when a receiver is not declared in the manifest, so reaching
            // assertNotNull shows both are declared.
            assertNotNull(app.packageManager.getReceiverInfo(ComponentName(app, receiver), 0))
        // AppBroadcastReceiver must relay this as update_jam with both extras unchanged.
        // AppBroadcastReceiverAudio must relay an extra-less broadcast as stop_audio.
        app.sendBroadcast(Intent().setClass(app, AppBroadcastReceiver::class.java).putExtra("data", "a").putExtra("next_data", "b"))
        app.sendBroadcast(Intent().setClass(app, AppBroadcastReceiverAudio::class.java))
        idle()
        // Local broadcasts are delivered through the main looper, so the idle above is what makes
        // both arrive, in the order they were sent.
        assertEquals(listOf("update_jam", "stop_audio"), got.map { it.action })
        assertEquals("a" to "b", got[0].getStringExtra("data") to got[0].getStringExtra("next_data"))
    }
}
