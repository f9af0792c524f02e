/*
 * Lists the unit modules of a schoolbook from the teacher-side path as Textbook entries, with the
 * schoolbook id filling the {schoolbook} placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Textbook
import okhttp3.Request

class TeacherSchoolbookUnitModulesRequest : ListRequest<Textbook>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    // No method is set on the builder, so OkHttp's Request.Builder default of GET applies.
    return buildRequestBuilder(baseUrl).build()
  }

  fun setEndpoint() {
    endpoint = "/v3/teachers/schoolbooks/{schoolbook}/unit_modules"
  }

  fun putSchoolbook(schoolbook: Long) {
    interpolations["schoolbook"] = schoolbook
  }
}
