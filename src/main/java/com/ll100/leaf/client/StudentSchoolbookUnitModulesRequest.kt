/*
 * GETs the unit modules of a schoolbook as a list of Textbook entries, with the schoolbook id
 * filling the {schoolbook} placeholder in the student-side path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Textbook
import okhttp3.Request

class StudentSchoolbookUnitModulesRequest : ListRequest<Textbook>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

  fun setEndpoint() {
    endpoint = "/v3/students/schoolbooks/{schoolbook}/unit_modules"
  }

  fun putSchoolbook(schoolbook: Long) {
    interpolations["schoolbook"] = schoolbook
  }
}
