/*
 * Registers with the push SDK on connect and passes the returned registration id to
 * DeviceRegistry.bindPushToken; the topic methods do nothing for this pusher.
 */
package com.ll100.small_coin

import android.content.Context
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService

class OppoPusher(private val context: Context, private val appKey: String, private val appSecret: String, val client: DeviceRegistry) : TopicPusher {
  override val code: String = "oppo"

  private var callback = object : ICallBackResultService {
    override fun onRegister(resultCode: Int, regId: String) {
      // Subscribing starts the bind chain; its result and errors are not handled here.
      client.bindPushToken(regId, code).subscribe()
    }
  }

  override fun clearTopics() {
  }

  override fun connect() {
    HeytapPushManager.register(context, appKey, appSecret, callback)
    HeytapPushManager.requestNotificationPermission()
  }

  override fun updateTopics(topics: List<String>) {
  }
}
