/*
 * Rebroadcasts each new push token within this package, tagged with its pusher name for the token
 * receiver.
 */
package com.ll100.small_coin

import android.content.Intent
import com.huawei.hms.push.HmsMessageService

class HuaweiPushService : HmsMessageService() {
  override fun onNewToken(token: String?) {
    val intent = Intent()
    intent.action = "com.ll100.small-corn.RECEIVE_TOKEN"
    intent.`package` = packageName
    intent.putExtra("token", token)
    intent.putExtra("pusher", "huawei")
    this.application.sendBroadcast(intent)
  }
}
