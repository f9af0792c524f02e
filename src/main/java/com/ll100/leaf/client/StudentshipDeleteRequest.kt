/*
 * Builds the DELETE, with no body, that removes a student's membership from a class. The class id
 * and the studentship id fill the two placeholders of the endpoint.
 */
package com.ll100.leaf.client

import okhttp3.Request
import okhttp3.Response

class StudentshipDeleteRequest: ApiRequest<String>(), RequestMarker {
  fun setClazzId(clazzId: Long): StudentshipDeleteRequest {
    interpolations["clazz_id"] = clazzId
    return this
  }

  fun setStudentshipId(studentshipId: Long): StudentshipDeleteRequest {
    interpolations["studentship_id"] = studentshipId
    return this
  }

  fun setPath(): StudentshipDeleteRequest {
    this.endpoint = "/v3/teachers/clazzes/{clazz_id}/studentships/{studentship_id}"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).delete().build()
  }

  /**
   * The success body is returned as raw text instead of being parsed into a model.
   */
  override fun parseSuccessBody(response: Response): String {
    return readBody(response)
  }
}
