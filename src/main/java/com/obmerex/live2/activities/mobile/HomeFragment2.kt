/*
 * Shows a list of upcoming items fetched from the live-matches endpoint. onCreate builds the
 * AppHelper, and onViewCreated binds the views, sets up the list and calls getData. getData sends
 * a GET with the stored user id and session token, and its response listener parses the JSON,
 * toggles the empty label and installs a new NextUpAdapter. A swipe on the refresh layout calls
 * getData again, so the helper and the views must be set up before the first call.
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
import com.obmerex.live2.constants.api_get_live_matches
import com.obmerex.live2.utils.AppHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bundle keys written by newInstance and read back in onCreate, so both places must use these same
 * constants.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [HomeFragment2.newInstance] factory method to
 * create an instance of this fragment.
 */
class HomeFragment2 : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var tvNextUpEmpty: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Created in onCreate so that it exists before onViewCreated first calls getData; getData uses
     * it to show and dismiss the progress dialog, read stored session values and send the request.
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
        return inflater.inflate(R.layout.fragment_home2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById(R.id.refreshNextUp)
        tvNextUpEmpty = view.findViewById(R.id.tvNextUpEmpty)
        recyclerView = view.findViewById(R.id.recyclerViewNextUp)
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
        // to tvNextUpEmpty and recyclerView.
        getData()

        //Set the refresh listener
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            getData()
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Each call sends one GET, and every 200 reply that parses installs a fresh adapter, so a
     * refresh replaces the list rather than adding to it.
     */
    private fun getData() {
        appHelper.showProgressDialog()

        // Retrieve user ID and session token
        val userId = appHelper.getSession(USER_ID_STORAGE).toString()
        val sessionToken = appHelper.getSession(SESSION_TOKEN_STORAGE).toString()

        // The arguments are the endpoint constant, the success listener, the HTTP method and the
        // parameter map carrying the session values.
        appHelper.requestApi(
            api_get_live_matches,
            Response.Listener { response ->
                appHelper.dismissProgressDialog()
                println(response)

                try {
                    // A body that is not JSON, or that lacks "status", "response" or "UPNEXT",
                    // throws here and goes to the catch, which leaves the current list and empty
                    // label unchanged.
                    val jsonObject = JSONObject(response)

                    val status = jsonObject.getInt("status")
                    if (status == 200) {
                        val finalObjects = jsonObject.getJSONObject("response")
                        val nextUpArray: JSONArray = finalObjects.getJSONArray("UPNEXT")
                        // For example, three entries hide the empty label and show three rows,
                        // while zero entries show the label and the empty adapter below still
                        // clears any old rows.
                        if (nextUpArray.length() != 0) {
                            tvNextUpEmpty.visibility = View.GONE
                        } else {
                            tvNextUpEmpty.visibility = View.VISIBLE
                        }
                        val adapter = NextUpAdapter(nextUpArray, requireContext())
                        recyclerView.adapter = adapter
                    } else {
                        // A well-formed reply whose status is anything other than 200, such as
                        // 401, keeps the current list and shows only the generic error toast.
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.error_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                } catch (e: Exception) {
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
         * @return A new instance of fragment HomeFragment2.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            HomeFragment2().apply {
                // Values passed through the arguments Bundle are restored when the fragment is
                // recreated, and onCreate reads them back from it.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
