package com.ll100.small_coin

import android.content.Context
import com.huawei.hms.android.HwBuildEx
import com.huawei.hms.push.HmsMessaging

class HuaweiTopicPusher(private val context: Context, currentTopics: List<String>) : TopicPusher {
  override val code: String = "huawei"
  private val messaging = HmsMessaging.getInstance(context)
  private var topics: List<String> = currentTopics

  override fun clearTopics() {
    for (topic in topics) {
      messaging.unsubscribe(topic)
    }
    // The topic list is reset even though unsubscribe calls are not awaited.
    this.topics = ArrayList()
  }

  override fun connect() {}

  override fun updateTopics(topics: List<String>) {
    // Diff against the last known topics so only changed subscriptions are sent; the stored list
    // is updated afterwards, so later calls diff against the most recent list.
    val unsubscribeTopics = this.topics.minus(topics)
    for (topic in unsubscribeTopics) {
      messaging.unsubscribe(topic)
    }

    val subscribeTopics = topics.minus(this.topics)
    for (topic in subscribeTopics) {
      messaging.subscribe(topic)
    }
    this.topics = topics
  }

  companion object {
    fun isEmui(): Boolean {
      val emuiApiLevel =
        HwBuildEx.getSystemPropertiesInt("ro.build.hw_emui_api_level", 0)
      // A property value of 0 (the default when absent) is treated as not running EMUI.
      return emuiApiLevel != 0
    }
  }
}
