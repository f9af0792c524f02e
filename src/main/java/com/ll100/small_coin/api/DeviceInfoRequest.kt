/*
 * Builds the device registration call. The setters collect form fields describing the device and
 * the app, setClientCredentials sets an HTTP Basic Authorization header, and buildRequest posts
 * the fields as a form to /api/v1/devices. PushApi then parses the answer as PusherCredentials.
 */
package com.ll100.small_coin.api

import com.ll100.small_coin.model.PusherCredentials
import okhttp3.Credentials
import okhttp3.Request

/**
 * Registers this device with the app's client credentials; the answer carries the device token
 * later requests authorize with.
 */
class DeviceInfoRequest : PushRequest<PusherCredentials>(PusherCredentials::class.java) {

    /**
     * Sets the header to HTTP Basic from the id and secret, replacing any authorization set
     * earlier.
     */
    fun setClientCredentials(clientId: String, clientSecret: String) {
        setAuthorization(Credentials.basic(clientId, clientSecret))
    }

    fun setModel(model: String) {
        addField("model", model)
    }

    fun setAppVersion(appVersion: String) {
        addField("app_version", appVersion)
    }

    fun setBrand(brand: String) {
        addField("brand", brand)
    }

    fun setPlatform() {
        addField("platform", "android")
    }

    fun setOsVersion(osVersion: String) {
        addField("os_version", osVersion)
    }

    fun setUid(uid: String) {
        addField("uid", uid)
    }

    fun setAppRevision(appRevision: String) {
        addField("app_revision", appRevision)
    }

    /**
     * The form holds the fields in the order their setters were called.
     */
    override fun buildRequest(baseUrl: String): Request {
        return requestBuilder(baseUrl, "/api/v1/devices").post(formBody()).build()
    }
}
