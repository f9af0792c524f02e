package com.ll100.small_coin.api

import com.ll100.small_coin.model.PusherCredentials
import okhttp3.Request

/**
 * Updates the registered device: the vendor push token, the pusher it came from and the topics
 * it listens to. Only the fields set are sent, so the others keep their values.
 */
class PushBindRequest : PushRequest<PusherCredentials>(PusherCredentials::class.java) {

    fun setDeviceToken(deviceToken: String) {
        addField("device_token", deviceToken)
    }

    fun setPusher(pusher: String) {
        addField("pusher", pusher)
    }

    fun setTopics(topics: List<String>) {
        topics.forEach { addField("topics[]", it) }
    }

    override fun buildRequest(baseUrl: String): Request {
        return requestBuilder(baseUrl, "/api/v1/device").patch(formBody()).build()
    }
}
