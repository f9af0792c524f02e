/*
 * Builds a GET for the schoolbook tied to one teachership, expecting a Schoolbook.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Teachership
import okhttp3.Request

class TeachershipSchoolbook : ApiRequest<Schoolbook>(), RequestMarker {

  fun setTeachershipId(teachershipId: Long) {
    interpolations.put("teachership", teachershipId)
  }

  fun setTeachership(teachership: Teachership) {
    // Has the same effect as setTeachershipId but takes the id from the Teachership object. Both
    // write the teachership key, so whichever runs last sets the value.
    interpolations.put("teachership", teachership.id)
  }

  fun usePathSchoolbook() {
    endpoint = "/v3/teachers/teacherships/{teachership}/schoolbook"
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
