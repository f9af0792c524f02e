/*
 * Builds the GET for the student's own schoolbook in one grade and subject, with the two setters
 * filling the {grade} and {subject} placeholders of the endpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook
import okhttp3.Request

class MySchoolbookRequest: ApiRequest<Schoolbook>(), RequestMarker {
  fun setGrade(grade: Long) {
    interpolations["grade"] = grade
  }

  fun setSubject(subject: Long) {
    interpolations["subject"] = subject
  }

  fun setPath() {
    this.endpoint = "/v3/students/grades/{grade}/subjects/{subject}/my_schoolbook"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
