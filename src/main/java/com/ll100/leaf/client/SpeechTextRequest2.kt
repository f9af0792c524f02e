/*
 * Fetches a speech text's media content by token with a GET. The token is placed in the URL path
 * through the {token} placeholder rather than sent as a field.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.MediaContent3
import okhttp3.Request

internal class SpeechTextRequest2 : ApiRequest<MediaContent3>(), RequestMarker {
    fun setToken(token: String) {
        interpolations["token"] = token;
    }

    fun setSpeechTextPath() {
        endpoint = "/v3/teachers/speech_texts/{token}";
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).get()
        return requestBuilder.build()
    }
}
