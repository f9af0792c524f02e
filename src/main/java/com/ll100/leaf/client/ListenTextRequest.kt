/*
 * Builds a GET request for a teacher listen text identified by a token; callers set the token and
 * the path before building, and the response maps to MediaContent.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.MediaContent
import okhttp3.Request

class ListenTextRequest : ApiRequest<MediaContent>(), RequestMarker {

  fun setToken(token: String) {
    this.interpolations["token"] = token
  }

  fun setPath() {
    this.endpoint = "/v3/teachers/listen_texts/{token}"
  }

  override fun buildRequest(baseUrl: String): Request {
    return this.buildRequestBuilder(baseUrl).get().build()
  }
}
