/*
 * Builds a GET for a class's question statistics grouped by textbook, returned as TextbookCount
 * items. The class id goes in the path, and schoolbook, semester and subject go in the query.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TextbookCount
import com.ll100.leaf.model.UserProfile
import okhttp3.Request

class TeacherTextbookStatRecords : ListRequest<TextbookCount>(), RequestMarker {

  fun setSchoolbookId(schoolbookId: Long) {
    addQueryLong("schoolbook_id", schoolbookId)
  }

  fun setSemesterId(semesterId: Long?) {
    // The semester id is nullable and is passed on as is.
    addQueryLong("semester_id", semesterId)
  }

  fun setSubjectId(subjectId: Long) {
    addQueryLong("subject_id", subjectId)
  }

  fun setClazz(clazz: UserProfile) {
    interpolations.put("clazz", clazz.id)
  }

  fun usePathTextbookStats() {
    endpoint = "/v3/teachers/clazzes/{clazz}/question_stat_records/by_textbooks"
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
