/*
 * Builds a GET that lists ClazzStudent entries for one class. The class id is stored under the key
 * that matches the {clazz} path placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ClazzStudent
import okhttp3.Request

class StudentClazzStudentships : ListRequest<ClazzStudent>(), RequestMarker {

  fun setClazz(clazz: Long) {
    interpolations.put("clazz", clazz)
  }

  fun usePathStudentships() {
    endpoint = "/v3/students/clazzes/{clazz}/studentships"
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
