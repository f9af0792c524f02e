/*
 * Turns a received broadcast carrying JSON data into a notification: the alert field becomes the
 * text, and tapping opens the handle_message activity with the full JSON attached.
 */
package com.ll100.small_coin

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.ll100.bang_math.R
import org.json.JSONObject

class NormalPushReceiver : BroadcastReceiver() {
  private fun showNotification(content: String, context: Context, intent: Intent) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val builder = NotificationCompat.Builder(context, "default")
    // ONE_SHOT lets the pending intent fire once, UPDATE_CURRENT replaces the extras of a matching
    // earlier intent, and IMMUTABLE stops receivers from altering it.
    builder.setFullScreenIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE), true)
    builder.setSmallIcon(R.drawable.ic_notification)
    builder.setWhen(System.currentTimeMillis())
    builder.setAutoCancel(true)
    builder.setContentTitle("示例平台")
    builder.setContentText(content)
    // The notification id is always 0, so each new message replaces the previous one.
    nm.notify(0, builder.build())

  }

  override fun onReceive(context: Context, intent: Intent) {
    // Missing extras, absent data or JSON without an alert field throw, and the catch below
    // ignores them.
    try {
      val parseBundle = intent.extras!!
      val parseJsonData =
        parseBundle.getString("com.avos.avoscloud.Data")
      val json = JSONObject(parseJsonData)
      val content = json.getString("alert")

      val newIntent = Intent("handle_message")
      newIntent.addCategory(Intent.CATEGORY_DEFAULT)
      newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      newIntent.putExtra("data", parseJsonData)

      showNotification(content, context, newIntent)
    } catch (e: Exception) {
    }
  }
}
