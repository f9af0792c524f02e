/*
 * Forwards the push token and pusher name carried by a broadcast to the tracker's client so the
 * token gets bound.
 */
package com.ll100.leaf.ui.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.ll100.leaf.MainApplication

class ReceiveTokenBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as MainApplication

        val token = intent.extras?.getString("token")
        val pusher = intent.extras?.getString("pusher")
        // Both extras must be present, or the broadcast is ignored; the subscription's result is
        // not observed.
        if (token != null && pusher != null) {
            app.tracker.client.bindPushToken(token, pusher).subscribe()
        }
    }

}
