/*
 * Builds the GET for one page of a teacher's workathon infos, returned as a PagedResult.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PagedResult
import okhttp3.Request

class WorkathonPaginationRequest: ApiRequest<PagedResult>(), RequestMarker {
  fun setBeforeRowId(beforeRowId: String?) {
    // A null beforeRowId leaves the parameter out entirely, so the request then carries only
    // filter and limit.
    if (beforeRowId != null) addQueryParameter("before_row_id", beforeRowId)
  }

  fun setFilter(filter: String?) {
    addQueryParameter("filter", filter)
  }

  fun setLimit(limit: Int?) {
    addQueryParameter("limit", limit.toString())
  }

  fun setPath() {
    this.endpoint = "/v3/teachers/workathon_infos_pagination"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
