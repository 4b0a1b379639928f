/*
 * Shows a list of live channels fetched from the live-channels endpoint, turning each channel
 * object into a Movie. onCreate builds the AppHelper, and onViewCreated binds the views, sets up
 * the list and calls getData. getData sends a GET with the stored user id and session token. On a
 * 200 reply it reads the "response" array, toggles the empty label, maps every element to a Movie
 * and hands the list to a new Live24Adapter. A swipe on the refresh layout calls getData again, so
 * the helper and the views must be set up before the first call.
 */
package com.obmerex.live2.activities.mobile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.Response
import com.obmerex.live2.R
import com.obmerex.live2.constants.USER_ID_STORAGE
import com.obmerex.live2.constants.SESSION_TOKEN_STORAGE
import com.obmerex.live2.constants.api_get_live_channels
import com.obmerex.live2.player.Movie
import com.obmerex.live2.utils.AppHelper
import org.json.JSONObject

/**
 * Bundle keys written by newInstance and read back in onCreate, so both places must use these same
 * constants.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [HomeFragment3.newInstance] factory method to
 * create an instance of this fragment.
 */
class HomeFragment3 : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var tv24HourEmpty: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Created in onCreate so that it exists before the first getData call; getData uses it for the
     * progress dialog, the stored session values and the request itself.
     */
    private lateinit var appHelper: AppHelper


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }

        appHelper = AppHelper(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById(R.id.refresh24Hour)
        tv24HourEmpty = view.findViewById(R.id.tv24HourEmpty)
        recyclerView = view.findViewById(R.id.recyclerView24Hour)
        // RecyclerView lays out no rows until it has a layout manager, so this is set before any
        // adapter is attached.
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // Add divider (line) between items
        val dividerItemDecoration = DividerItemDecoration(
            requireContext(),
            DividerItemDecoration.VERTICAL
        )
        recyclerView.addItemDecoration(dividerItemDecoration)


        // The first load runs only after the views are bound, because the response listener writes
        // to tv24HourEmpty and recyclerView.
        getData()

        //Set the refresh listener
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            getData()
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Each call sends one GET, and every 200 reply that parses installs a fresh adapter built from
     * a new list, so a refresh replaces the rows rather than adding to them.
     */
    private fun getData() {
        appHelper.showProgressDialog()

        // Retrieve user ID and session token
        val userId = appHelper.getSession(USER_ID_STORAGE).toString()
        val sessionToken = appHelper.getSession(SESSION_TOKEN_STORAGE).toString()

        appHelper.requestApi(
            api_get_live_channels,
            Response.Listener { response ->
                appHelper.dismissProgressDialog()
                println(response)

                try {
                    // A new list on every response keeps channels from an earlier load out of the
                    // rebuilt adapter.
                    val movieList = mutableListOf<Movie>()
                    // A body that is not JSON, or that lacks "status" or a "response" array,
                    // throws and goes to the catch, which leaves the current list and empty label
                    // unchanged.
                    val jsonObject = JSONObject(response)

                    val status = jsonObject.getInt("status")
                    if (status == 200) {
                        // Here "response" must be an array of channel objects; an object in that
                        // place makes getJSONArray throw.
                        val channelArray = jsonObject.getJSONArray("response")

                        // For example, four channels hide the empty label and give four rows,
                        // while zero channels show the label and still install an empty adapter
                        // that clears any old rows.
                        if (channelArray.length() != 0) {
                            tv24HourEmpty.visibility = View.GONE
                        } else {
                            tv24HourEmpty.visibility = View.VISIBLE
                        }

                        // Elements are read in array order, so row i of the adapter shows element
                        // i.
                        for (i in 0 until channelArray.length()) {
                            val jsonObject = channelArray.getJSONObject(i)

                            // The opt getters return a default value instead of throwing when a
                            // key is missing, so an incomplete channel still becomes a row rather
                            // than aborting the whole list.
                            val channel_id: Long = jsonObject.optLong("channel")
                            val categoryName: String = jsonObject.optString("mode")
                            val channel_name: String = jsonObject.optString("name")
                            val stream_icon: String = jsonObject.optString("icon")
                            val streamUrl_hd: String = jsonObject.optString("rtmp_link")
                            val streamUrl_sd: String = jsonObject.optString("sd_temp_link")
                            val territory: String = jsonObject.optString("molocationde")

                            // Mapping of fields: "name" to title, "icon" to cardImageUrl,
                            // "rtmp_link" to videoUrl, "sd_temp_link" to videoUrl2, "molocationde"
                            // to studio, "channel" to channel and "mode" to mode.
                            val movie = Movie(
                                title = channel_name,
                                cardImageUrl = stream_icon,
                                videoUrl = streamUrl_hd,
                                videoUrl2 = streamUrl_sd,
                                studio = territory,
                                channel = channel_id,
                                mode = categoryName
                            )

                            movieList.add(movie)
                        }

                        val adapter = Live24Adapter(movieList, requireContext())
                        recyclerView.adapter = adapter
                    } else {
                        // A well-formed reply whose status is anything other than 200 keeps the
                        // current list and shows only the generic error toast.
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.error_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                } catch (e: Exception) {
                    // Errors are only printed here; no toast is shown and the progress dialog has
                    // already been dismissed at the top of the listener.
                    e.printStackTrace()
                }
            },
            Request.Method.GET,
            mutableMapOf(
                "user_id" to userId,
                "session_token" to sessionToken
            )
        )
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment HomeFragment3.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            HomeFragment3().apply {
                // Values passed through the arguments Bundle are restored when the fragment is
                // recreated, and onCreate reads them back from it.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
