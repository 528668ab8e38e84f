package com.galvivo.iapv4.google

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Hands every broadcast it is registered for (PURCHASES_UPDATED) to its listener. */
class PlayStoreBroadcastReceiver(private val listener: GooglePlayBroadcastListener) : BroadcastReceiver() {
    interface GooglePlayBroadcastListener {
        fun receivedBroadcast(context: Context, intent: Intent)
    }

    override fun onReceive(context: Context, intent: Intent) {
        listener.receivedBroadcast(context, intent)
    }
}
