/*
 * Builds a GET for error-bag statistics grouped by semester, restricted to the given subjects.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ErrorbagStatsBySemesters
import com.ll100.leaf.model.Subject2
import okhttp3.Request

class StudentErrorbagStatsBySemester : ListRequest<ErrorbagStatsBySemesters>(), RequestMarker {

  fun addSubjectIds(subjects: List<Subject2>) {
    // Adds one subject_ids[] entry per subject, so an empty list adds none.
    subjects.forEach { addQueryLong("subject_ids[]", it.id) }
  }

  fun usePathErrorbagStats() {
    endpoint = "/v3/students/errorbag_stats_by_semesters"
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
