/*
 * Handles two push SDK callbacks: a tapped notification opens the handle_message activity with its
 * content, and a new registration id is rebroadcast within this package tagged vivo.
 */
package com.ll100.small_coin

import android.content.Context
import android.content.Intent
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushMessageReceiver : OpenClientPushMessageReceiver() {
  override fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage) {
    val newIntent = Intent("handle_message")
    newIntent.addCategory(Intent.CATEGORY_DEFAULT)
    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    newIntent.putExtra("data", message.content)
    context.startActivity(newIntent)
  }

  /**
   * No result code is checked here, and a null id is broadcast as it is.
   */
  override fun onReceiveRegId(context: Context, regId: String?) {
    val intent = Intent()
    intent.setAction("com.ll100.small-corn.RECEIVE_TOKEN")
    intent.`package` = context.packageName
    intent.putExtra("token", regId)
    intent.putExtra("pusher", "vivo")
    context.sendBroadcast(intent)
  }
}
