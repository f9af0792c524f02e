/*
 * Builds a GET for a class's question statistics grouped by knowledge point, returned as
 * KnowledgeStatistic items. The class comes from the path, while schoolbook, semester and subject
 * are query parameters.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.KnowledgeStatistic
import com.ll100.leaf.model.UserProfile
import okhttp3.Request

class TeacherKnowledgeStatRecords : ListRequest<KnowledgeStatistic>(), RequestMarker {

  fun setSchoolbookId(schoolbookId: Long) {
    addQueryLong("schoolbook_id", schoolbookId)
  }

  fun setSemesterId(semesterId: Long?) {
    addQueryLong("semester_id", semesterId)
  }

  fun setSubjectId(subjectId: Long) {
    addQueryLong("subject_id", subjectId)
  }

  fun setClazz(clazz: UserProfile) {
    // Only the profile's id is stored for the {clazz} placeholder.
    interpolations.put("clazz", clazz.id)
  }

  fun usePathKnowledgeStats() {
    endpoint = "/v3/teachers/clazzes/{clazz}/question_stat_records/by_knowledges"
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
