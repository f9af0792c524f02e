/*
 * Builds a plain GET that lists the current teacher's TeachershipInfo entries. It takes no
 * parameters beyond the endpoint set by usePathTeachershipInfos.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TeachershipInfo
import okhttp3.Request

class TeacherTeachershipInfos : ListRequest<TeachershipInfo>(), RequestMarker {

  fun usePathTeachershipInfos() {
    endpoint = "/v3/teachers/my/teachership_infos"
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
