package com.ll100.small_coin.api

import com.ll100.small_coin.model.AppRelease
import okhttp3.Request

/**
 * Asks, with the device token, which app releases are newer than the version this device
 * registered with.
 */
class DeviceTokenRequest : PushRequest<AppRelease>(AppRelease::class.java) {

    override fun buildRequest(baseUrl: String): Request {
        return requestBuilder(baseUrl, "/api/v1/device/app_release").get().build()
    }
}
