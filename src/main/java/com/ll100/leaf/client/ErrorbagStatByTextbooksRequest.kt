/*
 * Requests a list of TextbookSummary entries by GET, filtered by the semester_id and subject_id
 * query parameters that putSemesterAndSubject adds.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TextbookSummary
import okhttp3.Request

class ErrorbagStatByTextbooksRequest : ListRequest<TextbookSummary>(), RequestMarker {
  fun setEndpoint() {
    endpoint = "/v3/students/errorbag/records/stat_by_textbooks"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

  /**
   * semesterId may be null and goes to addQueryLong unchanged, while subjectId is non-null.
   */
  fun putSemesterAndSubject(semesterId: Long?, subjectId: Long) {
    addQueryLong("semester_id", semesterId)
    addQueryLong("subject_id", subjectId)
  }
}
