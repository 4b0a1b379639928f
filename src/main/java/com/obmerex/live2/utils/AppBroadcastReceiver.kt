/*
 * Turns an incoming alarm broadcast into an in-process "update_jam" broadcast. It copies the
 * "data" and "next_data" string extras so that receivers registered with LocalBroadcastManager get
 * them.
 */
package com.obmerex.live2.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class AppBroadcastReceiver : BroadcastReceiver() {
    // Relays the alarm's extras to local listeners as an "update_jam" broadcast
    override fun onReceive(context: Context?, intent: Intent?) {
        println("BroadcastReceiver Alarm")
        // Without a context no LocalBroadcastManager can be obtained, so the alarm is dropped.
        if (context != null) {
            val updateIntent = Intent("update_jam")
            // A null intent still sends "update_jam", only without extras. Absent extras are
            // copied over as null.
            if (intent != null) {
                val getData = intent.getStringExtra("data")
                val getNextData = intent.getStringExtra("next_data")
                updateIntent.putExtra("data", getData)
                updateIntent.putExtra("next_data", getNextData)
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent)
        }
    }
}
