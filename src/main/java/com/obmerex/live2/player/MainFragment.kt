/*
 * Builds a leanback row browser from two network requests. On activity creation it sets up row and
 * header presenters and then loads data in a coroutine: live channels become one row, and each
 * live or upcoming match section becomes a row of Movie cards. Once both requests have run, a
 * fixed preferences row is appended and the adapter is shown, click and selection listeners are
 * installed and the background manager is prepared, all in one step without suspension. Selecting
 * a Movie stores its image URL and restarts a short timer, whose task posts a blurred background
 * update to the main thread. Clicks start playback, show a start time, open settings or web pages,
 * or confirm a logout.
 */
package com.obmerex.live2.player

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowHeaderPresenter
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.lifecycleScope

import com.android.volley.Request
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.obmerex.live2.R
import com.obmerex.live2.activities.LinkDevicesActivity
import com.obmerex.live2.activities.LoginActivity
import com.obmerex.live2.activities.SubscriptionActivity
import com.obmerex.live2.activities.WebviewActivity
import com.obmerex.live2.constants.PLATFORM
import com.obmerex.live2.constants.api_get_live_channels
import com.obmerex.live2.constants.api_get_live_matches
import com.obmerex.live2.utils.AppHelper
import com.obmerex.live2.utils.ConfirmationDialogFragment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class MainFragment : RowsSupportFragment() {

    /**
     * Screen size in pixels. It is filled only by prepareBackgroundManager, and updateBackground
     * reads it, so a background update before that setup would throw for an uninitialized
     * lateinit.
     */
    private lateinit var mMetrics: DisplayMetrics
    /**
     * Assigned only in prepareBackgroundManager; on API 31 and above updateBackground hands it the
     * loaded bitmap.
     */
    lateinit var mBackgroundManager: BackgroundManager
    private var mDefaultBackground: Drawable? = null
    /**
     * Holds at most one pending one-shot timer. It is replaced on every selection and cancelled in
     * onDestroy and after each background load starts.
     */
    private var mBackgroundTimer: Timer? = null
    /**
     * Image URL of the most recently selected card, written by the selection listener and read
     * later when UpdateBackgroundTask fires.
     */
    private var mBackgroundUri: String? = null

    /**
     * Bound to the looper of the thread that constructs the fragment; myLooper()!! throws if that
     * thread has none. Timer tasks post through it to get off the timer thread.
     */
    private val mHandler = Handler(Looper.myLooper()!!)
    /**
     * The single list of rows, filled by getDataContent and loadRows; it reaches the screen only
     * through setAdapter in loadRows.
     */
    private lateinit var rowsAdapter: ArrayObjectAdapter
    private lateinit var listRowPresenter: ListRowPresenter

    lateinit var appHelper: AppHelper

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate")
        super.onActivityCreated(savedInstanceState)

        // Created before getDataContent, which uses it for the progress dialog, session and
        // requests.
        appHelper = AppHelper(requireContext())
        listRowPresenter = object : ListRowPresenter() {
            override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder?, item: Any?) {
                super.onBindRowViewHolder(holder, item)
                // Zero dp is zero pixels at any density, so this clears the left padding.
                holder?.view?.setPadding(dpToPx(requireContext(), 0), 0, 0, 0)

                // The cast fails if the row view has no layout params or they are not margin
                // params.
                val layoutParams = holder?.view?.layoutParams as ViewGroup.MarginLayoutParams
                // Margin is in raw pixels, not dp: rows shift 100 px left on devices without the
                // leanback feature and stay in place on TV.
                var margin = if (requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) 0 else -100

                layoutParams.setMargins(margin, 0, 0, 0)
                holder?.view?.layoutParams = layoutParams
            }
        }
        // Applies the same zero padding and left margin to row headers so they line up with their
        // rows.
        val headerPresenter: RowHeaderPresenter = object : RowHeaderPresenter() {
            override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
                super.onBindViewHolder(viewHolder, item)
                viewHolder.view.setPadding(
                    dpToPx(requireContext(), 0), 0, 0, 0
                )

                val layoutParams = viewHolder.view.layoutParams as ViewGroup.MarginLayoutParams
                var margin = if (requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) 0 else -100

                layoutParams.setMargins(margin, 0, 0, 0)
                viewHolder.view.layoutParams = layoutParams
            }
        }
        // Every row added to rowsAdapter is drawn by listRowPresenter, so all rows get this header
        // presenter.
        listRowPresenter.setHeaderPresenter(headerPresenter)
        rowsAdapter = ArrayObjectAdapter(listRowPresenter)
        // Called last because it needs both appHelper and rowsAdapter to exist.
        getDataContent()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy: $mBackgroundTimer")
        // Stops a pending selection timer so its task cannot post an update after the fragment is
        // gone.
        mBackgroundTimer?.cancel()
    }

    private fun prepareBackgroundManager() {
        mBackgroundManager = BackgroundManager.getInstance(activity)
        // getInstance can return a manager already attached to this activity's window; attaching
        // again is skipped.
        if (!mBackgroundManager.isAttached) {
            mBackgroundManager.attach(requireActivity().window)
        }
        mDefaultBackground = ContextCompat.getDrawable(requireContext(), R.drawable.default_background)
        mMetrics = DisplayMetrics()
        val defaultDisplay = requireActivity().windowManager.defaultDisplay
        defaultDisplay.getMetrics(mMetrics)
    }

    /**
     * Multiplies by display density and truncates: 10 dp at density 2.0 gives 20 px, 3 dp at 1.5
     * gives 4.5, stored as 4.
     */
    fun dpToPx(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * Uses only the list's size, as the header id; the caller passes an empty list, so the id is
     * 0. The row is appended after all fetched rows, so it always comes last.
     */
    private fun loadRows(data: List<List<Movie>>) {
        // Header for the new categories
        val categoryHeaderItem = HeaderItem(data.size.toLong(), "PREFERENCES")
        val categoryPresenter = GridItemPresenter()
        val categoryAdapter = ArrayObjectAdapter(categoryPresenter)

        // Adding new categories
        categoryAdapter.add(resources.getString(R.string.link_device))
        // The click listener identifies these tiles by comparing against the same string
        // resources.
        categoryAdapter.add(resources.getString(R.string.terms_conditions))
        categoryAdapter.add(resources.getString(R.string.privacy_policy))
        categoryAdapter.add(resources.getString(R.string.logout))

        // ListRow for the new categories
        rowsAdapter.add(ListRow(categoryHeaderItem, categoryAdapter))

        // The only setAdapter call, so no row is shown until both requests have finished
        // successfully.
        setAdapter(rowsAdapter)
    }

    /**
     * The progress dialog is shown before launching. The coroutine runs on the fragment's
     * lifecycleScope, so destroying the fragment cancels it.
     */
    private fun getDataContent() {
        appHelper.showProgressDialog()
        lifecycleScope.launch {
            try {
                // Falls back to "MOBILE" when no platform is stored in the session.
                var device = appHelper.getSession(PLATFORM) ?: "MOBILE"
                // The device is appended to the URL as a query string; no request parameters are
                // sent.
                var response = appHelper.suspendRequestApi(requireContext(), api_get_live_channels + "?device=" + device, Request.Method.GET, mutableMapOf<String, String>())
                var jMain = JSONObject(response)
                // A non-200 status skips the channel row, but the matches request still runs. A
                // missing "status" key throws and ends in the catch block.
                if (jMain.getInt("status") == 200) {
                    var response: JSONArray = jMain.getJSONArray("response")
                    val cardPresenterLarge = CustomCardPresenter()
                    val listRowAdapter = ArrayObjectAdapter(cardPresenterLarge)
                    // Missing keys give empty strings or 0 through opt*; studio repeats the mode
                    // value.
                    for (i in 0 until response.length()) {
                        val item = response.getJSONObject(i)
                        listRowAdapter.add(
                            Movie(
                                channel = item.optLong("channel"),
                                mode = item.optString("mode"),
                                title = item.optString("name"),
                                cardImageUrl = item.optString("icon"),
                                videoUrl = item.optString("rtmp_link"),
                                videoUrl2 = item.optString("sd_temp_link"),
                                studio = item.optString("mode")
                            )
                        )
                    }
                    // Appended while the adapter is still empty, so this row starts first; the
                    // match sections inserted at index 0 later push it down.
                    val headerItem = HeaderItem(1L, "Channel")
                    rowsAdapter.add(ListRow(headerItem, listRowAdapter))
                }

                response = appHelper.suspendRequestApi(requireContext(), api_get_live_matches + "?device=" + device, Request.Method.GET, mutableMapOf<String, String>())
                jMain = JSONObject(response)
                if (jMain.getInt("status") == 200) {
                    // The response must be an object with INPLAY and UPNEXT arrays; getJSONArray
                    // throws otherwise.
                    val response = jMain.getJSONObject("response")
                    val inplay = response.getJSONArray("INPLAY")
                    val upnext = response.getJSONArray("UPNEXT")
                    // Each section is inserted at the top, so later sections end up first
                    for(i in 0 until upnext.length()){
                        val item = upnext.getJSONObject(i)
                        val sect = item.optString("types")
                        // optJSONArray yields null for a missing "leagues" key; length() then
                        // throws, which is handled by the catch block.
                        val leagues = item.optJSONArray("leagues")
                        // Upcoming rows use CustomCardPresenter, while live rows use
                        // CustomCardPresenterLive.
                        val cardPresenterLarge = CustomCardPresenter()
                        val listRowAdapter = ArrayObjectAdapter(cardPresenterLarge)
                        for (i in 0 until leagues.length()) {
                            val item = leagues.getJSONObject(i)
                            val league = item.optString("league")
                            val broadcasts = item.optJSONArray("broadcasts")
                            for (i in 0 until broadcasts.length()) {
                                val item = broadcasts.getJSONObject(i)
                                // All broadcasts of every league in one section go into a single
                                // row, each with its league name as studio.
                                listRowAdapter.add(
                                    Movie(
                                        channel = item.optLong("channel"),
                                        broadcastId = item.optLong("broadcast_id"),
                                        mode = item.optString("mode"),
                                        title = item.optString("match_title"),
                                        cardImageUrl = item.optString("icon"),
                                        videoUrl = item.optString("stream"),
                                        studio = league,
                                        startDate = item.optString("match_datetime"),
                                        isPlay = false
                                    )
                                )
                            }
                        }
                        // With UPNEXT [A, B] the rows end up B, A, Channel. Headers are labelled
                        // "Upcoming-" plus the section's types, with ids from 10 by index.
                        val headerItem = HeaderItem((i+10).toLong(), "Upcoming-$sect")
                        rowsAdapter.add(0,ListRow(headerItem, listRowAdapter))
                    }

                    // Processed after the upcoming sections, so live rows land above them. With
                    // INPLAY [X, Y] the final order is Y, X, B, A, Channel, then preferences.
                    for(i in 0 until inplay.length()){
                        val item = inplay.getJSONObject(i)
                        val sect = item.optString("types")
                        val leagues = item.optJSONArray("leagues")
                        // Live broadcasts leave isPlay unset, unlike the upcoming ones above.
                        val cardPresenterLarge = CustomCardPresenterLive()
                        val listRowAdapter = ArrayObjectAdapter(cardPresenterLarge)
                        for (i in 0 until leagues.length()) {
                            val item = leagues.getJSONObject(i)
                            val league = item.optString("league")
                            val broadcasts = item.optJSONArray("broadcasts")
                            for (i in 0 until broadcasts.length()) {
                                val item = broadcasts.getJSONObject(i)
                                listRowAdapter.add(
                                    Movie(
                                        channel = item.optLong("channel"),
                                        broadcastId = item.optLong("broadcast_id"),
                                        mode = item.optString("mode"),
                                        title = item.optString("match_title"),
                                        cardImageUrl = item.optString("icon"),
                                        videoUrl = item.optString("stream"),
                                        studio = league,
                                        startDate = item.optString("match_datetime")
                                    )
                                )
                            }
                        }
                        // Live headers reuse the same index-based ids from 10 as upcoming headers.
                        val headerItem = HeaderItem((i+10).toLong(), "LIVE-$sect")
                        rowsAdapter.add(0,ListRow(headerItem, listRowAdapter))
                    }
                }

                // Dismissed before the rows are built; the catch path dismisses it too, so the
                // dialog never stays open.
                appHelper.dismissProgressDialog()
                // Rows, listeners and the background manager are set up only after both requests
                // have run. Any exception from the network, the JSON parsing or a missing key
                // skips all of them, closes the loading dialog and shows the error toast instead.
                val data  = arrayListOf<List<Movie>>()
                loadRows(data)
                setupEventListeners()
                prepareBackgroundManager()
            } catch (err: Exception) {
                // Any failure leaves the adapter unset, so the screen stays empty apart from the
                // toast.
                err.printStackTrace()
                appHelper.dismissProgressDialog()
                Toast.makeText(requireContext(), getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Installed only after a successful load, so clicks and selections do nothing before then.
     */
    private fun setupEventListeners() {
        setOnItemViewClickedListener(ItemViewClickedListener())
        setOnItemViewSelectedListener(ItemViewSelectedListener())
    }

    /**
     * Glide loads the URI center-cropped at full screen size, with the default background as the
     * error image. On API 31 and above, the image view gets a blur render effect and the
     * background manager gets the bitmap.
     */
    private fun updateBackground(uri: String?) {
        val width = mMetrics.widthPixels
        val height = mMetrics.heightPixels
        // Looked up on the activity, so the activity layout must contain this image view.
        val backgroundImageView = requireActivity().findViewById<ImageView>(R.id.backgroundImage)
        Glide.with(requireContext())
            .load(uri)
            .centerCrop()
            .error(mDefaultBackground)
            .into(object : SimpleTarget<Drawable>(width, height) {
                override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable>?) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val originalBitmap = (drawable as BitmapDrawable).bitmap
                        // 20 px blur on both axes; DECAL leaves pixels outside the image
                        // transparent instead of repeating edges.
                        val blurEffect = RenderEffect.createBlurEffect(
                            20f, 20f, Shader.TileMode.DECAL
                        )

                        val blurredBitmapDrawable = BitmapDrawable(
                            requireContext().resources,
                            originalBitmap
                        )

                        backgroundImageView.setRenderEffect(blurEffect)
                        mBackgroundManager.setDrawable(blurredBitmapDrawable)
                    }
                    // Runs on every API level; below API 31 the image is shown without blur.
                    backgroundImageView.setImageDrawable(drawable)
                }
            })
        // Runs right after the load is started, not when the image arrives. The one-shot timer has
        // already fired, and cancelling it ends its thread.
        mBackgroundTimer?.cancel()
    }

    /**
     * Works as a debounce. Each selection cancels the previous timer, so only a card kept selected
     * for 300 ms changes the background. Moving across three cards at 100 ms intervals loads only
     * the third card's image.
     */
    private fun startBackgroundTimer() {
        mBackgroundTimer?.cancel()
        mBackgroundTimer = Timer()
        mBackgroundTimer?.schedule(UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY.toLong())
    }

    private inner class UpdateBackgroundTask : TimerTask() {
        override fun run() {
            // TimerTask runs on the timer's own thread; posting moves updateBackground, which
            // touches views and starts Glide, onto the handler's looper.
            mHandler.post { updateBackground(mBackgroundUri) }
        }
    }

    /**
     * Draws the preference strings as fixed 200 by 200 px text tiles.
     */
    private inner class GridItemPresenter :
        Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            // Create a TextView for each grid item
            val view = TextView(parent.context)

            // Set layout parameters for the grid item
            view.layoutParams = ViewGroup.LayoutParams(GRID_ITEM_WIDTH, GRID_ITEM_HEIGHT)
            // Focusable tiles can take D-pad focus, which the focus listener set in
            // onBindViewHolder depends on.
            view.isFocusable = true
            view.isFocusableInTouchMode = true

            // Styling the grid item when not focused
            view.setBackgroundColor(
                ContextCompat.getColor(
                    parent.context,
                    R.color.default_background
                )
            ) // Custom default color
            view.setTextColor(Color.WHITE)
            view.gravity = Gravity.CENTER

            return ViewHolder(view)
        }

        /**
         * The cast holds because loadRows adds only strings to this presenter's adapter.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            // Set the text (category name) for the grid item
            (viewHolder.view as TextView).text = item as String

            // Add listener to change color when focused or unfocused
            viewHolder.view.setOnFocusChangeListener { v, hasFocus ->
                val backgroundColor = if (hasFocus) {
                    R.color.colorPrimary // Custom focused color
                } else {
                    R.color.default_background // Custom unfocused color
                }
                v.setBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColor))
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            // Nothing to release
        }
    }

    /**
     * Dispatches by item type: Movie cards either play or report a start time, and preference
     * strings open their matching screen.
     */
    inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            if (item is Movie) {
                // Only an exact true starts playback; any other value shows the start time.
                if (item.isPlay == true) {
                    val intent = Intent(requireContext(), PlaybackActivity::class.java)
                    intent.putExtra("Movie", item)
                    startActivity(intent)
                } else {
                    // Parses the server's "yyyy-MM-dd HH:mm:ss" text and shows it as day, short
                    // month and time. If parsing returns null, the current time is shown instead.
                    var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    var newDateFormat = SimpleDateFormat("dd MMM HH:mm", Locale.getDefault())
                    val dateTime: Date? = dateFormat.parse(item.startDate)
                    appHelper.showCustomToast(requireContext(), "Live at " + newDateFormat.format(dateTime ?: Date()), Toast.LENGTH_SHORT)
                }
            } else if (item is String) {
                // Compared against the same resources loadRows added, so renaming a string keeps
                // the match.
                if (item == getString(R.string.link_device)) {
                    val intent = Intent(requireContext(), LinkDevicesActivity::class.java)
                    startActivity(intent)
                } else if (item == getString(R.string.terms_conditions)) {
                    val intent = Intent(requireContext(), WebviewActivity::class.java)
                    intent.putExtra("URL", "https://admin.streamapp.example/api/v2/termsandconditions")
                    startActivity(intent)
                } else if (item == getString(R.string.privacy_policy)) {
                    val intent = Intent(requireContext(), WebviewActivity::class.java)
                    intent.putExtra("URL", "https://admin.streamapp.example/api/v2/privacy")
                    startActivity(intent)
                } else if (item == getString(R.string.logout)) {
                    // TV devices get a guided-step confirmation, and other devices a standard
                    // alert dialog.
                    val isLeanback =
                        requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    if (isLeanback) {
                        var msg = getString(R.string.message_logout)
                        var confirmationDialog =   ConfirmationDialogFragment.newInstance(msg) { confirmed ->
                            if (confirmed) {
                                appHelper.clearSession()

                                // CLEAR_TASK together with NEW_TASK removes the current task, so
                                // Back cannot return to this fragment after logout.
                                startActivity(
                                    Intent(
                                        requireContext(),
                                        SubscriptionActivity::class.java
                                    ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )

                            }
                        }
                        // Shows the confirmation as a guided step in the activity's fragment
                        // manager.
                        GuidedStepSupportFragment.add(
                            requireActivity().supportFragmentManager,
                            confirmationDialog
                        )
                    } else {
                        // Not cancelable, so the user must press Cancel or Yes; Yes clears the
                        // session and opens the login screen in a fresh task.
                        val builder = AlertDialog.Builder(requireActivity())
                        builder.setTitle("Confirm")
                            .setMessage(getString(R.string.message_logout))
                            .setCancelable(false)
                            .setNegativeButton("Cancel") { dialog: DialogInterface, id: Int ->
                                dialog.dismiss()
                            }
                            .setPositiveButton("Yes") { dialog: DialogInterface, id: Int ->
                                dialog.dismiss()
                                appHelper.clearSession()
                                startActivity(
                                    Intent(
                                        requireContext(),
                                        LoginActivity::class.java
                                    ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        val alert = builder.create()
                        alert.show()
                    }
                } else {
                    // Fallback for any other string tile: echoes its text.
                    Toast.makeText(requireContext(), item, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Only Movie cards change the background; selecting a preference tile leaves the pending timer
     * and URI unchanged.
     */
    private inner class ItemViewSelectedListener : OnItemViewSelectedListener {
        override fun onItemSelected(
            itemViewHolder: Presenter.ViewHolder?, item: Any?,
            rowViewHolder: RowPresenter.ViewHolder, row: Row
        ) {
            if (item is Movie) {
                // Records the selected card's image; the background changes when
                // UpdateBackgroundTask runs.
                mBackgroundUri = item.cardImageUrl
                startBackgroundTimer()
            }
        }
    }

    companion object {
        private const val TAG = "MainFragment"
        /**
         * Delay in milliseconds between a selection and the background update.
         */
        private const val BACKGROUND_UPDATE_DELAY = 300
        /**
         * Tile size in raw pixels, used directly as layout params.
         */
        private const val GRID_ITEM_WIDTH = 200
        private const val GRID_ITEM_HEIGHT = 200
        private const val NUM_COLS = 15
    }
}
