/*
 * Builds a GET listing the subjects for one grade, where setGrade's code string fills the {grade}
 * slot of the endpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Subject2
import okhttp3.Request

class StudentGradeSubjects : ListRequest<Subject2>(), RequestMarker {
  
  fun setGrade(gradeCode: String) {
    interpolations["grade"] = gradeCode
  }

  fun resolvePath() {
    endpoint = "/v3/students/grades/{grade}/subjects"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

}
