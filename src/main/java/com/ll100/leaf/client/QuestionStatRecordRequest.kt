/*
 * Builds the GET for a class's question statistics grouped by test paper. The results are filtered
 * by schoolbook, semester, subject and textbook query parameters.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TestPaperCount
import com.ll100.leaf.model.UserProfile
import okhttp3.Request

class QuestionStatRecordRequest: ListRequest<TestPaperCount>(), RequestMarker {
  fun setSchoolbookId(schoolbookId: Long) {
    addQueryLong("schoolbook_id", schoolbookId)
  }

  fun setSemesterId(semesterId: Long?) {
    addQueryLong("semester_id", semesterId)
  }

  fun setSubjectId(subjectId: Long) {
    addQueryLong("subject_id", subjectId)
  }

  fun setTextbookId(textbookId: Long) {
    addQueryLong("textbook_id", textbookId)
  }

  fun setClazz(clazz: UserProfile) {
    // Only the id of the UserProfile is used; it fills the {clazz} placeholder of the endpoint.
    interpolations["clazz"] = clazz.id
  }

  fun setPath() {
    this.endpoint = "/v3/teachers/clazzes/{clazz}/question_stat_records/by_test_papers"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
