/*
 * Hosts the signed-in home screen: a toolbar whose navigation icon opens a menu, and three tabs
 * over a ViewPager2 whose pages come from TabAdapter. onCreate wires the views, creates the shared
 * AppHelper, then calls checkSubscription. checkSubscription posts the stored user id and session
 * token and, depending on the returned status, shows the expiry date, sends the user to login or
 * shows a toast. The logout menu action and the subscription check use the same AppHelper
 * instance, so it must exist before either runs.
 */
package com.obmerex.live2.activities.mobile

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2

import com.android.volley.Request
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.obmerex.live2.BuildConfig
import com.obmerex.live2.R
import com.obmerex.live2.activities.LinkDevicesActivity
import com.obmerex.live2.activities.LoginActivity
import com.obmerex.live2.activities.WebviewActivity
import com.obmerex.live2.constants.api_check_subscription
import com.obmerex.live2.constants.SESSION_TOKEN_STORAGE
import com.obmerex.live2.constants.USER_ID_STORAGE
import com.obmerex.live2.utils.AppHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class HomeActivity : AppCompatActivity() {
    private lateinit var appHelper: AppHelper
    private lateinit var tvExpired:TextView
    private lateinit var tvVersion:TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        window.statusBarColor = Color.BLACK

        // Zero clears every system UI flag, including the light-status-bar flag, so status bar
        // icons are drawn light against the black bar set above.
        window.decorView.systemUiVisibility = 0
        tvExpired=findViewById(R.id.tvExpired)
        tvVersion=findViewById(R.id.tvVersion)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        tvVersion.setText("V" + BuildConfig.VERSION_NAME)
        toolbar.setNavigationIcon(R.drawable.baseline_menu_24)
        // A new PopupMenu is built and inflated on every tap of the navigation icon, anchored to
        // the tapped view.
        toolbar.setNavigationOnClickListener {
            val popupMenu = PopupMenu(this, it)
            val inflater = popupMenu.menuInflater
            inflater.inflate(R.menu.main_menu, popupMenu.menu)

            // Returning true marks the item as handled; any id not listed falls through to false.
            popupMenu.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.action_link -> {
                        startActivity(Intent(this,
                            LinkDevicesActivity::class.java))
                        true
                    }

                    R.id.action_tnc -> {
                        val i= Intent(this, WebviewActivity::class.java)
                        // WebviewActivity receives the page address under the URL extra; the
                        // privacy item below uses the same key.
                        i.putExtra("URL","https://admin.sportsview.example/api/v2/termsandconditions")
                        startActivity(i)
                        true
                    }

                    R.id.action_privacy -> {
                        val i= Intent(this, WebviewActivity::class.java)
                        i.putExtra("URL","https://admin.sportsview.example/api/v2/privacy")
                        startActivity(i)
                        true
                    }

                    R.id.action_logout -> {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Confirm")
                            .setMessage(getString(R.string.message_logout))
                            .setCancelable(false)
                            .setNegativeButton("Cancel") { dialogInterface, it ->
                                dialogInterface.dismiss()
                            }
                            .setPositiveButton("Yes") { dialogInterface, it ->
                                dialogInterface.dismiss()
                                // The session is cleared before LoginActivity starts; CLEAR_TASK
                                // together with NEW_TASK then removes this activity from the back
                                // stack, so Back cannot return to it.
                                appHelper.clearSession()
                                startActivity(
                                    Intent(this, LoginActivity::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        // Because of setCancelable(false), the dialog closes only through Cancel
                        // or Yes.
                        builder.create().show()

                        true
                    }

                    else -> false
                }
            }

            popupMenu.show()
        }
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        val viewPager2 = findViewById<ViewPager2>(R.id.view_pager)

        // Must be assigned before checkSubscription() below and before any menu action runs.
        // Reading the lateinit field earlier throws UninitializedPropertyAccessException.
        appHelper= AppHelper(this@HomeActivity)
        viewPager2.adapter = TabAdapter(this)

        TabLayoutMediator(tabLayout, viewPager2) { tab, position ->
            tab.text = when (position) {
                // Positions 0 and 1 get fixed titles; every other position, such as 2, is labelled
                // 24 Hours.
                0 -> "In-Play"
                1 -> "What's Next"
                else -> "24 Hours"
            }
        }.attach()
        checkSubscription()
    }
    /**
     * Sends user_id and session_token as POST parameters and branches on the integer status field
     * of the JSON reply. A status of 200 shows the expiry date, 404 shows the server message and
     * opens login, 201 asks the user to finish subscribing, and any other status shows the generic
     * error text.
     */
    private fun checkSubscription(){

        val userID = appHelper.getSession(USER_ID_STORAGE)
        val token = appHelper.getSession(SESSION_TOKEN_STORAGE)


        val params: MutableMap<String, String> = mutableMapOf()
        // toString() turns whatever getSession returned into text, so a null value is sent as the
        // string null.
        params["user_id"] = userID.toString()
        params["session_token"] =
            token.toString()


        appHelper.requestApi(api_check_subscription, { response ->
            appHelper.dismissProgressDialog()
            println(response)

            try {
                val jsonObject = JSONObject(response)
                // getInt throws JSONException when status is missing or not numeric; the catch
                // below only prints it, so the screen is left unchanged.
                if (jsonObject.getInt("status") == 200) {

                    val exp=jsonObject.getString("expiredate")
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    val outputFormat = SimpleDateFormat("dd.MM.yy", Locale.getDefault())
                    // Converts year-month-day text into day.month.two-digit-year; text that does
                    // not match makes parse throw ParseException, which the catch prints, leaving
                    // tvExpired as it was.
                    val date = sdf.parse(exp)
                    tvExpired.text=outputFormat.format(date?: Date())
                } else if(jsonObject.getInt("status") == 404) {

                    Toast.makeText(this,jsonObject.optString(
                        "message"), Toast.LENGTH_LONG).show()
                    // Unlike logout, this path opens login without calling clearSession;
                    // CLEAR_TASK with NEW_TASK still drops this activity from the task.
                    startActivity(
                        Intent(this, LoginActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } else if(jsonObject.getInt("status") == 201){
                    Toast.makeText(
                        this,
                        "Subscription not completed yet, Please complete subscription first",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                else {
                    Toast.makeText(
                        this,
                        getString(R.string.error_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, Request.Method.POST, params)

    }
}
