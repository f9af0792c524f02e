/*
 * Lists CoursewareCategory entries from the student textbooks endpoint by GET, narrowed by a
 * schoolbook_id query parameter only when putSchoolbookId is called.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareCategory
import okhttp3.Request

class StudentTextbookListRequest : ListRequest<CoursewareCategory>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

  fun setEndpoint() {
    endpoint = "/v3/students/textbooks"
  }

  fun putSchoolbookId(schoolbookId: Long) {
    addQueryLong("schoolbook_id", schoolbookId)
  }
}
