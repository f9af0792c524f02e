/*
 * Lists the unit texts of a schoolbook from the teacher-side path as Chapter entries, with the
 * schoolbook id filling the {schoolbook} placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Chapter
import okhttp3.Request

class TeacherSchoolbookUnitTextsRequest : ListRequest<Chapter>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    // No method is set on the builder, so OkHttp's Request.Builder default of GET applies.
    return buildRequestBuilder(baseUrl).build()
  }

  fun setEndpoint() {
    endpoint = "/v3/teachers/schoolbooks/{schoolbook}/unit_texts"
  }

  fun putSchoolbook(schoolbook: Long) {
    interpolations["schoolbook"] = schoolbook
  }
}
