package com.ll100.small_coin

/**
 * The pusher for devices without a vendor push service. It uses no push SDK and registers no
 * vendor token, so nothing is pushed to such a device; it only keeps the account's topics here,
 * while PushManager reports them to the push service under this pusher's code.
 */
class FallbackPusher : TopicPusher {
    override val code: String = "fallback"
    var topics: List<String> = ArrayList()
        private set

    // There is no vendor service to register with, so no token is broadcast.
    override fun connect() {
    }

    override fun updateTopics(topics: List<String>) {
        this.topics = topics
    }

    override fun clearTopics() {
        topics = ArrayList()
    }
}
