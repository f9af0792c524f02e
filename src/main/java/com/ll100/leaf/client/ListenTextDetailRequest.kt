/*
 * Fetches the MediaContent of a listen text by GET, with the path naming it by a string token
 * rather than a numeric id.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.MediaContent
import okhttp3.Request

class ListenTextDetailRequest : ApiRequest<MediaContent>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

  fun setEndpoint() {
    endpoint = "/v3/students/listen_texts/{token}"
  }

  fun putToken(token: String) {
    interpolations["token"] = token
  }
}
