/*
 * Builds a chainable GET that lists a class's Teachership entries on the student side. setClazz
 * supplies the {clazz} value that the path from usePathTeacherships needs.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Teachership
import okhttp3.Request

class StudentClazzTeacherships : ListRequest<Teachership>(), RequestMarker {

  fun setClazz(clazz: Long): StudentClazzTeacherships {
    interpolations.put("clazz", clazz)
    return this
  }

  fun usePathTeacherships(): StudentClazzTeacherships {
    endpoint = "/v3/students/clazzes/{clazz}/teacherships"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
