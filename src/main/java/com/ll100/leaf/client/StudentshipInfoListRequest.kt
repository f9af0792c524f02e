/*
 * Builds the GET, with no parameters, that lists the current student's studentship infos as
 * Enrollment items.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Enrollment
import okhttp3.Request

class StudentshipInfoListRequest: ListRequest<Enrollment>(), RequestMarker {

  fun setPath() {
    this.endpoint = "/v3/students/my/studentship_infos"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
