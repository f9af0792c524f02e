/*
 * Builds a GET for a teacher repeat text looked up by token; setToken fills the {token}
 * placeholder of the endpoint set by useRepeatTextEndpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.MediaElement
import okhttp3.Request

class RepeatTextRequest: ApiRequest<MediaElement>(), RequestMarker {
    fun setToken(token: String) {
        interpolations["token"] = token
    }
    fun useRepeatTextEndpoint() { endpoint = "/v3/teachers/repeat_texts/{token}" }
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
