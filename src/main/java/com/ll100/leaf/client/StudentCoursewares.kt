/*
 * Builds a GET that lists Courseware for a student, with schoolbook, textbook and limit sent as
 * query parameters.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware
import okhttp3.Request

class StudentCoursewares : ListRequest<Courseware>(), RequestMarker {

  fun setTextbookSchoolbookId(schoolbookId: Long) {
    addQueryLong("textbook[schoolbook_ids]", schoolbookId)
  }

  fun setTextbookId(textbookId: Long?) {
    // A null textbook id adds no parameter at all.
    textbookId?.let { addQueryLong("textbook_id", it) }
  }

  fun setLimit(limit: Int) {
    addQueryInteger("limit", limit)
  }

  fun usePathCoursewares() {
    endpoint = "/v3/students/coursewares"
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
