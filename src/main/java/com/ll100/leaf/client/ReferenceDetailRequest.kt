/*
 * Fetches the MediaContent4 of a reference by GET, with the path naming it by a string token
 * rather than a numeric id.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.MediaContent4
import okhttp3.Request

class ReferenceDetailRequest : ApiRequest<MediaContent4>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

  fun setEndpoint() {
    endpoint = "/v3/students/references/{token}"
  }

  fun putToken(token: String) {
    interpolations["token"] = token
  }
}
