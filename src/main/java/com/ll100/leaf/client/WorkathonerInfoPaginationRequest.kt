/*
 * Builds a paged GET query for student workathoner info counts, adding only the filters that the
 * caller supplies.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkPaperCounts
import okhttp3.Request

class WorkathonerInfoPaginationRequest : ApiRequest<HomeworkPaperCounts>(), RequestMarker {

  fun setBeforeRowId(beforeRowId: String?) {
    beforeRowId?.let {
      addQueryParameter("before_row_id", it)
    }
  }

  fun setFilter(filter: String?) {
    addQueryParameter("filter", filter)
  }

  fun setLimit(limit: Int?) {
    // A null limit is not skipped: toString on a null Int? gives the text "null", and that text is
    // sent as the value.
    addQueryParameter("limit", limit.toString())
  }

  fun setSubjectId(subjectId: Long?) {
    subjectId?.let {
      addQueryLong("workathon[subject_id]", it)
    }
  }

  fun setPath() {
    this.endpoint = "/v3/students/workathoner_infos_pagination"
  }

  override fun buildRequest(baseUrl: String): Request {
    return this.buildRequestBuilder(baseUrl).get().build()
  }
}
