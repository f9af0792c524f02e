package com.ll100.small_coin

/**
 * One vendor's push channel. code names the vendor to the push service ("huawei", "xiaomi", ...),
 * connect starts registration, and the topics are the channels the account listens to.
 */
interface TopicPusher {
    val code: String

    fun connect()

    fun updateTopics(topics: List<String>)

    fun clearTopics()
}
