/*
 * Builds a chainable GET that lists ExpiringNotice items for a teacher's class. The class id fills
 * the {clazz} path placeholder, and filterAvailable adds filter=available to the query.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ExpiringNotice
import okhttp3.Request

class TeacherClazzNotices : ListRequest<ExpiringNotice>(), RequestMarker {

  fun filterAvailable(): TeacherClazzNotices {
    addQueryParameter("filter", "available")
    return this
  }

  fun setClazz(clazz: Long): TeacherClazzNotices {
    interpolations.put("clazz", clazz)
    return this
  }

  fun usePathNotices(): TeacherClazzNotices {
    endpoint = "/v3/teachers/clazzes/{clazz}/notices"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
