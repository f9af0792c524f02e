/*
 * POSTs a remind action for one homework whose id fills the {homework} placeholder; no form fields
 * are added, and the reply is read as CoursewareDetail.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareDetail
import okhttp3.Request

class HomeworkRemindRequest : ApiRequest<CoursewareDetail>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

  fun setEndpoint() {
    endpoint = "/v3/teachers/homework_infos/{homework}/remind"
  }

  fun putHomework(homework: Long) {
    interpolations["homework"] = homework
  }
}
