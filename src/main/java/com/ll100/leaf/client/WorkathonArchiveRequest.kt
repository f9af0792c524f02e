/*
 * Builds the PATCH that archives one workathon, which is identified through the {workathon}
 * placeholder.
 */
package com.ll100.leaf.client

import okhttp3.Request
import okhttp3.Response

class WorkathonArchiveRequest: ApiRequest<String>(), RequestMarker {
  fun setWorkathon(workathon: Long): WorkathonArchiveRequest {
    interpolations["workathon"] = workathon
    return this
  }

  fun setPath(): WorkathonArchiveRequest {
    this.endpoint = "/v3/teachers/workathons/{workathon}/archive"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
  }

  /**
   * Archiving returns no model, so the success body is handed back as raw text.
   */
  override fun parseSuccessBody(response: Response): String {
    return readBody(response)
  }
}
