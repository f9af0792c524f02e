package com.ll100.small_coin

import android.content.Context
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient

/**
 * Vivo push. The registration id arrives in VivoPushMessageReceiver, which broadcasts it; topics
 * are set through the SDK, diffed against the ones it already holds.
 */
class VivoPusher(private val context: Context, private val client: PushClient) : TopicPusher {
    override val code: String = "vivo"

    // Results are not acted on: a failed topic change is retried by the next update.
    private val ignoreResult = object : IPushActionListener {
        override fun onStateChanged(state: Int) {}
    }

    override fun connect() {
        client.initialize()
        client.turnOnPush(ignoreResult)
    }

    override fun updateTopics(topics: List<String>) {
        val current = client.topics ?: emptyList<String>()
        for (topic in current.minus(topics)) {
            client.delTopic(topic, ignoreResult)
        }
        for (topic in topics.minus(current)) {
            client.setTopic(topic, ignoreResult)
        }
    }

    override fun clearTopics() {
        val current = client.topics ?: emptyList<String>()
        for (topic in current) {
            client.delTopic(topic, ignoreResult)
        }
    }
}
