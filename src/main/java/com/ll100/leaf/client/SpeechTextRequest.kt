/*
 * Builds a GET for a speech text addressed by a token in its path, expecting a MediaContent3. Set
 * the token and the endpoint before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.MediaContent3
import okhttp3.Request

class SpeechTextRequest : ApiRequest<MediaContent3>(), RequestMarker {

  fun setToken(token: String) {
    interpolations.put("token", token)
  }

  fun usePathSpeechText() {
    endpoint = "/v3/students/speech_texts/{token}"
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
