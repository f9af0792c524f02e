/*
 * Builds the request that lists the knowledge points of one schoolbook for teachers. The setters
 * chain by returning this.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.KnowledgePoint
import okhttp3.Request

class SchoolbookKnowledgeRequest: ListRequest<KnowledgePoint>(), RequestMarker {
  fun setSchoolbookId(schoolbookId: Long): SchoolbookKnowledgeRequest {
    interpolations["schoolbook_id"] = schoolbookId
    return this
  }

  fun setPath(): SchoolbookKnowledgeRequest {
    this.endpoint = "/v3/teachers/schoolbooks/{schoolbook_id}/knowledges"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    // No HTTP method is set, so OkHttp's builder sends a GET.
    return buildRequestBuilder(baseUrl).build()
  }
}
