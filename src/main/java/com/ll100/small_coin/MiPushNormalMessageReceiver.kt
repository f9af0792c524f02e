/*
 * Handles two push SDK callbacks: a tapped notification opens the activity for the handle_message
 * action with the message content, and a successful register command is rebroadcast within this
 * package as a token tagged xiaomi.
 */
package com.ll100.small_coin

import android.content.Context
import android.content.Intent
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class MiPushNormalMessageReceiver : PushMessageReceiver() {
  override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
    val newIntent = Intent("handle_message")
    newIntent.addCategory(Intent.CATEGORY_DEFAULT)
    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    newIntent.putExtra("data", message.content)
    context.startActivity(newIntent)
  }

  override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
    val command: String = message.command
    val arguments: List<String> = message.commandArguments
    // The token is the first command argument; with no arguments, null is sent.
    val cmdArg1 = if (arguments.isNotEmpty()) arguments[0] else null
    if (com.xiaomi.mipush.sdk.MiPushClient.COMMAND_REGISTER == command) {
      // A non-zero result code means registration failed, and nothing is broadcast.
      if (message.resultCode == 0L) {
        val intent = Intent()
        intent.action = "com.ll100.small-corn.RECEIVE_TOKEN"
        intent.`package` = context.packageName
        intent.putExtra("token", cmdArg1)
        intent.putExtra("pusher", "xiaomi")
        context.sendBroadcast(intent)
      }
    }
  }
}
