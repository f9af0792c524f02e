/*
 * Renames a student within a class: the student and clazz ids fill the endpoint path, the new name
 * goes in as a form field, and the request is sent as PATCH with a StudentProfile reply.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentProfile
import okhttp3.Request

class UpdateClazzStudentRequest : ApiRequest<StudentProfile>(), RequestMarker {

  fun setStudentName(studentName: String): UpdateClazzStudentRequest {
    addFormField("name", studentName)
    return this
  }

  fun setStudentAndClazz(student: Long, clazz: Long): UpdateClazzStudentRequest {
    this.interpolations["student"] = student
    this.interpolations["clazz"] = clazz
    return this
  }

  fun setPath(): UpdateClazzStudentRequest {
    this.endpoint = "/v3/teachers/clazzes/{clazz}/students/{student}"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return this.buildRequestBuilder(baseUrl).patch(this.buildRequestBody()).build()
  }
}
