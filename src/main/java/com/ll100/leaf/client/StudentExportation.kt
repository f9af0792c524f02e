/*
 * Builds a POST that asks for an export and expects a FileUpload. The chosen filters are added as
 * query parameters, while the body comes from buildRequestBody.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.FileUpload
import okhttp3.Request

class StudentExportation : ApiRequest<FileUpload>(), RequestMarker {

  fun setQuestionCategoryId(questionCategoryId: Long?) {
    questionCategoryId?.let { addQueryLong("question_category_id", it) }
  }

  fun setCoursewareId(coursewareId: Long?) {
    coursewareId?.let { addQueryLong("courseware_id", it) }
  }

  fun setSemesterId(exam: Exam?) {
    // Passes exam?.id straight through, so a null exam still reaches addQueryLong, with null as
    // the value.
    addQueryLong("semester_id", exam?.id)
  }

  fun setUnitId(unitId: Long?) {
    unitId?.let { addQueryLong("unit_id", it) }
  }

  fun usePathExportations() {
    endpoint = "/v3/students/exportations"
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .post(buildRequestBody())
      .build()
    return request
  }
}
