/*
 * Builds the GET for a single schoolbook of a subject. The subject id and the schoolbook id fill
 * the {subject} and {schoolbook} placeholders of the endpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook
import okhttp3.Request

class SubjectSchoolbookRequest: ApiRequest<Schoolbook>(), RequestMarker {
  fun setSchoolbookId(schoolbookId: Long) {
    interpolations["schoolbook"] = schoolbookId
  }

  fun setSubjectId(subjectId: Long) {
    interpolations["subject"] = subjectId
  }

  fun setPath() {
    this.endpoint = "/v3/students/subjects/{subject}/schoolbooks/{schoolbook}"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
