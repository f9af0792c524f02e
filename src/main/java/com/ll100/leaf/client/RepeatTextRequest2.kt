/*
 * Builds a GET request for a student repeat text addressed by token and parsed as MediaElement;
 * setToken fills the token placeholder that setPath's endpoint declares.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.MediaElement
import okhttp3.Request

class RepeatTextRequest2 : ApiRequest<MediaElement>(), RequestMarker {

  fun setToken(token: String) {
    this.interpolations["token"] = token
  }

  fun setPath() {
    this.endpoint = "/v3/students/repeat_texts/{token}"
  }

  override fun buildRequest(baseUrl: String): Request {
    return this.buildRequestBuilder(baseUrl).get().build()
  }
}
