/*
 * Relays an alarm as a "stop_audio" local broadcast with no extras, so in-app listeners registered
 * through LocalBroadcastManager can react. The incoming intent's contents are ignored.
 */
package com.obmerex.live2.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class AppBroadcastReceiverAudio : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        println("AppBroadcastReceiverAudio Alarm")
        if (context != null) {
            val intent = Intent("stop_audio")
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }
}
