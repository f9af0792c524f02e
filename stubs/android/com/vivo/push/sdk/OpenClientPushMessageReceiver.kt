// Stand-in for the Vivo push SDK (a vendor download, not served by any registry): the members this app calls.
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.model.UPSNotificationMessage

/**
 * The receiver the app extends to hear about push messages. Without the vendor SDK nothing
 * delivers to it, so the callbacks are never called.
 */
abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
    }

    open fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage) {
    }

    open fun onReceiveRegId(context: Context, regId: String?) {
    }
}
