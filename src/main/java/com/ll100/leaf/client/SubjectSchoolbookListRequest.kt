/*
 * Builds the GET that lists a subject's schoolbooks for a student. The list is narrowed by grade
 * code, by semester, and by whether the edition is for schooling, which is sent as the
 * edition[schooling] boolean query parameter.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook
import okhttp3.Request

class SubjectSchoolbookListRequest: ListRequest<Schoolbook>(), RequestMarker {
  fun setGradeCode(gradeCode: String) {
    addQueryParameter("grade_code", gradeCode)
  }

  fun setSemester(semester: String) {
    addQueryParameter("semester", semester)
  }

  fun setSchooling(schooling: Boolean) {
    addQueryBoolean("edition[schooling]", schooling)
  }

  fun setSubject(subject: Long) {
    interpolations["subject"] = subject
  }

  fun setPath() {
    this.endpoint = "/v3/students/subjects/{subject}/schoolbooks"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
