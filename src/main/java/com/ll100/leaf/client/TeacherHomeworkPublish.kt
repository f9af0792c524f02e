/*
 * Builds a POST that publishes one homework and expects the HomeworkDetail back. The homework id
 * fills the {homework} path placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkDetail
import okhttp3.Request

class TeacherHomeworkPublish : ApiRequest<HomeworkDetail>(), RequestMarker {

  fun setHomeworkId(homeworkId: Long) {
    interpolations.put("homework", homeworkId)
  }

  fun usePathPublish() {
    endpoint = "/v3/teachers/homework_infos/{homework}/publish"
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .post(buildRequestBody())
      .build()
    return request
  }
}
