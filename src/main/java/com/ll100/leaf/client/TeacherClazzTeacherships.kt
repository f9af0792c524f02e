/*
 * Builds a chainable GET that lists a class's Teachership entries on the teacher side. setClazz
 * gives the {clazz} value that the path set by usePathTeacherships needs.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Teachership
import okhttp3.Request

class TeacherClazzTeacherships : ListRequest<Teachership>(), RequestMarker {

  fun setClazz(clazz: Long): TeacherClazzTeacherships {
    interpolations.put("clazz", clazz)
    return this
  }

  fun usePathTeacherships(): TeacherClazzTeacherships {
    endpoint = "/v3/teachers/clazzes/{clazz}/teacherships"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
