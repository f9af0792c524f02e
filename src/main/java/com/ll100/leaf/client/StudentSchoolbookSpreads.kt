/*
 * Builds a GET that lists Banner items for a schoolbook. The schoolbook id goes in the path and
 * the position goes in as a query parameter.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Banner
import okhttp3.Request

class StudentSchoolbookSpreads : ListRequest<Banner>(), RequestMarker {

  fun setPosition(position: String) {
    addQueryParameter("position", position)
  }

  fun setSchoolbookId(schoolbookId: Long) {
    interpolations.put("schoolbook", schoolbookId)
  }

  fun usePathSpreads() {
    endpoint = "/v3/students/schoolbooks/{schoolbook}/spreads"
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
