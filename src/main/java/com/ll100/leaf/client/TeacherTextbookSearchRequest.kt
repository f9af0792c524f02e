/*
 * Searches teacher CoursewareCategory entries by GET, with a query built from a filter string,
 * repeated lookup_by[] and factions[] values, subject and schoolbook ids, a fixed courseware type
 * and a unit's tags.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Unit2
import okhttp3.Request

class TeacherTextbookSearchRequest : ListRequest<CoursewareCategory>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

  fun setEndpoint() {
    endpoint = "/v3/teachers/textbooks"
  }

  fun putFilter(filter: String) {
    addQueryParameter("filter", filter)
  }

  /**
   * Each entry adds its own lookup_by[] parameter, and an empty list adds none.
   */
  fun putLookupBy(lookupByList: List<String>) {
    lookupByList.forEach {
      addQueryParameter("lookup_by[]", it)
    }
  }

  fun putFactions(factions: List<String>) {
    factions.forEach {
      addQueryParameter("factions[]", it)
    }
  }

  fun putSubjectId(subjectId: Long) {
    addQueryLong("subject_id", subjectId)
  }

  /**
   * Always sends courseware[type]=TestPaper, because the value is fixed in the code.
   */
  fun putCoursewareType() {
    addQueryParameter("courseware[type]", "TestPaper")
  }

  /**
   * A null unit adds nothing; otherwise each tag in its tagList adds a courseware[tag_list][]
   * parameter.
   */
  fun putTagList(unit: Unit2?) {
    if (unit != null) {
      unit.tagList.forEach {
        addQueryParameter("courseware[tag_list][]", it)
      }
    }
  }

  fun putSchoolbookId(schoolbookId: Long) {
    addQueryLong("schoolbook_id", schoolbookId)
  }
}
