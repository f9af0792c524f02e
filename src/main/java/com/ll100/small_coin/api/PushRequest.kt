package com.ll100.small_coin.api

import okhttp3.FormBody
import okhttp3.Request
import java.lang.reflect.Type

/**
 * A call to the push service: the path, the Authorization header and the form fields; PushApi
 * sends it and parses the JSON answer as responseType.
 */
abstract class PushRequest<T>(val responseType: Type) {
    private var authorization: String? = null
    private val fields: MutableList<Pair<String, String>> = ArrayList()

    /**
     * The whole header value, e.g. "Bearer abc123" from PusherCredentials.httpAuthorizationHeader.
     */
    fun setAuthorization(token: String) {
        authorization = token
    }

    protected fun addField(name: String, value: String) {
        fields.add(name to value)
    }

    protected fun requestBuilder(baseUrl: String, path: String): Request.Builder {
        val builder = Request.Builder().url(baseUrl + path).header("Accept", "application/json")
        authorization?.let { builder.header("Authorization", it) }
        return builder
    }

    protected fun formBody(): FormBody {
        val builder = FormBody.Builder()
        fields.forEach { builder.add(it.first, it.second) }
        return builder.build()
    }

    abstract fun buildRequest(baseUrl: String): Request
}
