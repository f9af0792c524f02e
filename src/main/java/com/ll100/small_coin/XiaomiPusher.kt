package com.ll100.small_coin

import android.content.Context
import com.xiaomi.mipush.sdk.MiPushClient

/**
 * MIUI push. The registration id arrives in MiPushNormalMessageReceiver, which broadcasts it;
 * topics are subscribed through the SDK, diffed against the ones it already holds.
 */
class XiaomiPusher(private val context: Context, private val appId: String, private val appKey: String) : TopicPusher {
    override val code: String = "xiaomi"

    override fun connect() {
        MiPushClient.registerPush(context, appId, appKey)
    }

    override fun updateTopics(topics: List<String>) {
        val current = MiPushClient.getAllTopic(context) ?: emptyList<String>()
        for (topic in current.minus(topics)) {
            MiPushClient.unsubscribe(context, topic, null)
        }
        for (topic in topics.minus(current)) {
            MiPushClient.subscribe(context, topic, null)
        }
    }

    override fun clearTopics() {
        val current = MiPushClient.getAllTopic(context) ?: emptyList<String>()
        for (topic in current) {
            MiPushClient.unsubscribe(context, topic, null)
        }
    }
}
