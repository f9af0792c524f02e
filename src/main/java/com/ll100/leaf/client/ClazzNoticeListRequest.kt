/*
 * Builds the GET that lists a class's notices for a student, optionally narrowed with
 * filter=available. Setters return this, so they chain into setPath and buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ExpiringNotice
import okhttp3.Request

class ClazzNoticeListRequest: ListRequest<ExpiringNotice>(), RequestMarker {
  fun setFilterAvailable(): ClazzNoticeListRequest {
    addQueryParameter("filter", "available")
    return this
  }

  fun setClazzId(clazz: Long): ClazzNoticeListRequest {
    interpolations["clazz"] = clazz
    return this
  }

  fun setPath(): ClazzNoticeListRequest {
    this.endpoint = "/v3/students/clazzes/{clazz}/notices"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
