/*
 * Builds the GET that lists the ClassStudent entries of one workathon, whose id fills the
 * {workathon} placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ClassStudent
import okhttp3.Request

class WorkathonerListRequest: ListRequest<ClassStudent>(), RequestMarker {
  fun setWorkathonId(workathonId: Long) {
    interpolations["workathon"] = workathonId
  }

  fun setPath() {
    this.endpoint = "/v3/teachers/workathons/{workathon}/workathoners"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
