// Stand-in for the Xiaomi MiPush SDK (a vendor download, not served by any registry): the members this app calls.
package com.xiaomi.mipush.sdk

import android.content.Context
import android.content.Intent
import android.content.BroadcastReceiver

/**
 * The receiver the app extends to hear about push messages. Without the vendor SDK nothing
 * delivers to it, so the callbacks are never called.
 */
abstract class PushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
    }

    open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
    }

    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
    }
}
