/*
 * Builds a PUT that marks one account notice as read; both setters return this for chaining.
 */
package com.ll100.leaf.client

import okhttp3.Request
import okhttp3.Response

class MarkNoticeReadRequest: ApiRequest<String>(), RequestMarker {
    fun setNotice(notice: Long): MarkNoticeReadRequest {
        interpolations["notice"] = notice
        return this
    }
    fun useMarkAsReadEndpoint(): MarkNoticeReadRequest {
        endpoint = "/v3/account/notices/{notice}/mark_as_read"
        return this
    }
    /**
     * Returns the raw body text instead of parsing it into a model.
     */
    override fun parseSuccessBody(response: Response): String = readBody(response)
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).put(buildRequestBody()).build()
    }
}
