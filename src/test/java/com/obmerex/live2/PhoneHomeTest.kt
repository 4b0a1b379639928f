/*
 * Robolectric tests of HomeActivity on a phone. They cover the expiry date and tab titles, the
 * target of each toolbar menu item, the server's messages for a missing subscription or session,
 * and the three lists with what a row click starts. Each test stores a session for an Api user,
 * subscribed 30 days ahead unless the test passes another user, then builds the activity. Lists
 * are reached by switching the ViewPager2 page and waiting for rows. Rows are identified by their
 * visible texts, and playback is checked through the Movie extra of the started intent.
 */
package com.obmerex.live2

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.obmerex.live2.activities.LinkDevicesActivity
import com.obmerex.live2.activities.LoginActivity
import com.obmerex.live2.activities.WebviewActivity
import com.obmerex.live2.activities.mobile.HomeActivity
import com.obmerex.live2.constants.SESSION_TOKEN_STORAGE
import com.obmerex.live2.player.Movie
import com.obmerex.live2.player.PlaybackActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 4 to 7: the phone's home screen, its menu and its three tabs. */
@RunWith(RobolectricTestRunner::class)
class PhoneHomeTest {
    /**
     * Computed once per test instance; the home screen must show it in dd.MM.yy form.
     */
    private val expiry = LocalDate.now().plusDays(30)

    @Before
    fun setUp() {
        Api.server
    }

    /**
     * The default user is subscribed until expiry; passing another user tests the refusals.
     */
    private fun home(user: JSONObject = Api.newUser(subscribedUntil = expiry.toString())): HomeActivity {
        storeSession(user)
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /** Opens the toolbar's menu and picks the item at [position]. */
    private fun pickMenu(activity: HomeActivity, position: Int) {
        // The overflow button is found as the first clickable toolbar child without a content
        // description. Its menu opens in a popup window holding a ListView, so an item is picked
        // by position, and idling the main looper lets the selection run.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it.contentDescription == null && it.isClickable }.performClick()
        val popup = shadowOf(app as android.app.Application).latestPopupWindow.contentView
        descendants(popup).filterIsInstance<ListView>().first().performItemClick(null, position, position.toLong())
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun homeShowsTheExpiryTabsAndMenu() {
        val activity = home()
        waitFor { activity.findViewById<TextView>(R.id.tvExpired).text.isNotEmpty() }
        assertEquals(expiry.format(DateTimeFormatter.ofPattern("dd.MM.yy")), activity.findViewById<TextView>(R.id.tvExpired).text)
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("In-Play", "What's Next", "24 Hours"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })

        // Menu positions: 0 links devices, 1 opens the terms, 2 opens another web page, 3 logs
        // out.
        pickMenu(activity, 0)
        assertEquals(LinkDevicesActivity::class.java.name, nextStarted()!!.component?.className)
        pickMenu(activity, 1)
        assertTrue(nextStarted()!!.getStringExtra("URL")!!.endsWith("termsandconditions"))
        pickMenu(activity, 2)
        assertEquals(WebviewActivity::class.java.name, nextStarted()!!.component?.className)
        pickMenu(activity, 3)
        // Logout asks first. Confirming clears the session token and opens login.
        assertEquals(activity.getString(R.string.message_logout), awaitMessage())
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertNull(prefs().getString(SESSION_TOKEN_STORAGE, null))
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component?.className)
    }

    @Test
    fun homeWithoutSubscriptionOrSessionSaysSo() {
        // A user without a subscription is told so by toast.
        home(Api.newUser())
        waitFor { latestToast() == "Subscription not completed yet, Please complete subscription first" }

        // An unknown token is refused with a toast and ends on the login screen.
        home(Api.newUser().put("session_token", "unknown"))
        waitFor { latestToast() == "Session not found" }
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component?.className)
    }

    private fun list(activity: HomeActivity, tab: Int, id: Int): RecyclerView {
        // Switches page without animation, then polls until the list with that id exists, has an
        // adapter and has laid out at least one row.
        activity.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(tab, false)
        var list: RecyclerView? = null
        waitFor { activity.findViewById<RecyclerView>(id)?.also { list = it }?.adapter != null && list!!.childCount > 0 }
        return list!!
    }

    /** The broadcast rows (item_level3) under a list row, in order. */
    private fun broadcastRows(row: View) = descendants(row).filter { it.id == R.id.tvLevel3Match }.map { it.parent as View }

    @Test
    fun inPlayListsTypesLeaguesAndLiveBroadcastsAndPlaysOne() {
        val activity = home()
        val list = list(activity, 0, R.id.recyclerViewInPlay)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvInPlayEmpty).visibility)
        // The first row groups the Football type: the type name, then a league, then its
        // broadcasts, then the next league.
        val football = texts(list.getChildAt(0))
        assertEquals(listOf("Football", "Premier League"), football.take(2))
        assertTrue(football.containsAll(listOf("Redport vs Blueham", "La Liga", "Costa Azul vs Sierra Real")))
        // Ended broadcasts must not appear under In-Play.
        assertTrue("ended broadcasts are gone", "Villa Norte vs Puerto Sur" !in football)
        assertTrue(texts(list.getChildAt(1)).contains("Harbor Hawks vs Desert Suns"))

        // The second broadcast row under Football is the La Liga match, and it plays with
        // broadcast id 103.
        broadcastRows(list.getChildAt(0))[1].performClick()
        val play = nextStarted()!!
        assertEquals(PlaybackActivity::class.java.name, play.component?.className)
        val movie = play.getSerializableExtra("Movie") as Movie
        assertEquals("Costa Azul vs Sierra Real", movie.title)
        assertEquals("https://localhost/hls/liga103.m3u8", movie.videoUrl)
        assertEquals(103L, movie.broadcastId)

        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called directly. A refresh must install a new adapter,
        // not update the old one.
        val adapter = list.adapter
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refreshInPlay)
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        waitFor { list.adapter !== adapter }
        assertNotSame(adapter, list.adapter)
    }

    @Test
    fun whatsNextToastsWhenABroadcastGoesLive() {
        val list = list(home(), 1, R.id.recyclerViewNextUp)
        // The first upcoming broadcast is not playable yet.
        val row = broadcastRows(list.getChildAt(0))[0]
        assertEquals("Northfield vs Eastwick", row.findViewById<TextView>(R.id.tvLevel3Match).text)
        row.performClick()
        val date = row.findViewById<TextView>(R.id.tvLevel3Date).text
        val time = row.findViewById<TextView>(R.id.tvLevel3Time).text
        // Clicking an upcoming broadcast toasts its shown date and time and starts nothing.
        assertEquals("Live at $date $time", latestToast())
        assertNull(nextStarted())
    }

    @Test
    fun channelsListByNameAndPlay() {
        val list = list(home(), 2, R.id.recyclerView24Hour)
        // The first text of each row is the channel name, and rows must appear in exactly this
        // order.
        assertEquals(listOf("Sports One", "Sports Two", "Hoops TV"), (0 until list.childCount).map { texts(list.getChildAt(it))[0] })
        list.getChildAt(2).performClick()
        val movie = nextStarted()!!.getSerializableExtra("Movie") as Movie
        // The third channel plays with channel id 3 and mode SD carried in the Movie extra.
        assertEquals(listOf<Any?>("Hoops TV", "https://localhost/hls/hoops.m3u8", 3L, "SD"),
            listOf(movie.title, movie.videoUrl, movie.channel, movie.mode))
    }
}
