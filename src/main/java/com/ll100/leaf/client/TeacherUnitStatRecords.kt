/*
 * Builds a GET for a class's question statistics grouped by unit, returned as TagCount items. The
 * class id fills the path, and schoolbook, semester and subject go in the query.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TagCount
import com.ll100.leaf.model.UserProfile
import okhttp3.Request

class TeacherUnitStatRecords : ListRequest<TagCount>(), RequestMarker {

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
    // Stores only the profile's id under clazz.
    interpolations.put("clazz", clazz.id)
  }

  fun usePathUnitStats() {
    endpoint = "/v3/teachers/clazzes/{clazz}/question_stat_records/by_units"
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
