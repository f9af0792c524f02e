/*
 * Builds a GET for a teacher reference looked up by token; setToken fills the {token} placeholder
 * of the endpoint set by useReferenceEndpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.MediaContent4
import okhttp3.Request

class ReferenceRequest: ApiRequest<MediaContent4>(), RequestMarker {
    fun setToken(token: String) {
        interpolations["token"] = token
    }
    fun useReferenceEndpoint() { endpoint = "/v3/teachers/references/{token}" }
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
