/*
 * Builds the POST that adds a named student to a teacher's class. The name goes in the
 * student_name form field and the class id fills the {clazz} placeholder, and the setters chain by
 * returning this.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentProfile
import okhttp3.Request

class ClazzStudentCreateRequest: ApiRequest<StudentProfile>(), RequestMarker {
  fun setStudentName(userName: String): ClazzStudentCreateRequest {
    addFormField("student_name", userName)
    return this
  }

  fun setClazzId(clazz: Long): ClazzStudentCreateRequest {
    interpolations["clazz"] = clazz
    return this
  }

  fun setPath(): ClazzStudentCreateRequest {
    this.endpoint = "/v3/teachers/clazzes/{clazz}/students"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }
}
