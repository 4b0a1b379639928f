/*
 * Shows the list of in-play matches in a RecyclerView with a divider between rows. onViewCreated
 * finds the views and calls getData once, and pulling to refresh calls it again. getData opens a
 * progress dialog and sends the stored user id and session token as a GET request. On status 200
 * it hands the INPLAY array to a new InPlayAdapter. The AppHelper is created in onCreate, which
 * runs before onViewCreated, so it exists by the time getData first runs.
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
import com.obmerex.live2.R
import com.obmerex.live2.constants.api_get_live_matches
import com.obmerex.live2.constants.SESSION_TOKEN_STORAGE
import com.obmerex.live2.constants.USER_ID_STORAGE
import com.obmerex.live2.utils.AppHelper

import org.json.JSONObject

/**
 * These are Bundle keys shared by newInstance, which writes the two strings, and onCreate, which
 * reads them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [HomeFragment1.newInstance] factory method to
 * create an instance of this fragment.
 */
class HomeFragment1 : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var tvInPlayEmpty:TextView
    private var param1: String? = null
    private var param2: String? = null
    private lateinit var appHelper: AppHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // It is created in onCreate because requireContext needs the fragment attached, and every
        // getData call relies on this instance.
        appHelper= AppHelper(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout = view.findViewById(R.id.refreshInPlay)
        tvInPlayEmpty = view.findViewById(R.id.tvInPlayEmpty)
        recyclerView = view.findViewById(R.id.recyclerViewInPlay)
        recyclerView.layoutManager=LinearLayoutManager(requireContext())
        val dividerItemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)
        getData()
        swipeRefreshLayout.setOnRefreshListener {
            // The refresh indicator is turned off as soon as getData returns; any wait for the
            // reply is shown by the progress dialog getData opens.
            swipeRefreshLayout.isRefreshing = true
            getData()
            swipeRefreshLayout.isRefreshing = false
        }

    }
    private fun getData(){
        appHelper.showProgressDialog()
        val userID = appHelper.getSession(USER_ID_STORAGE)
        val token = appHelper.getSession(SESSION_TOKEN_STORAGE)

        val params: MutableMap<String, String> = mutableMapOf()
        params["user_id"] = userID.toString()
        params["session_token"] =
            token.toString()

        appHelper.requestApi(api_get_live_matches, { response ->
            appHelper.dismissProgressDialog()
            println(response)
            try {
                val obj=JSONObject(response)
                // Any status other than 200 shows the generic error toast. A missing status,
                // response object or INPLAY array throws, is only printed, and leaves the previous
                // list on screen.
                if(obj.getInt("status")==200){
                    val resObj=obj.getJSONObject("response")
                    val inPlayArray= resObj.getJSONArray("INPLAY")
                    // An empty array still replaces the adapter, so the list goes blank and the
                    // empty-state text is shown in its place.
                    if (inPlayArray.length() == 0) {
                        tvInPlayEmpty.visibility=View.VISIBLE
                    } else {
                        tvInPlayEmpty.visibility=View.GONE
                    }
                    recyclerView.adapter=InPlayAdapter(inPlayArray,requireContext())
                }else{
                    Toast.makeText(requireContext(), getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        },
            Request.Method.GET,
            params)
    }
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment HomeFragment1.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            HomeFragment1().apply {
                // Storing the values in arguments rather than fields lets them survive the
                // fragment being recreated, since onCreate reads them back from the Bundle.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
