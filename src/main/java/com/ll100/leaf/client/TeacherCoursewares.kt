/*
 * Builds a GET that lists Courseware for a teacher. It can be narrowed by filter, type, tags,
 * schoolbook, textbooks and a limit, each added as a query parameter before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import okhttp3.Request

class TeacherCoursewares : ListRequest<Courseware>(), RequestMarker {

  fun setFilter(filter: String) {
    addQueryParameter("filter", filter)
  }

  fun setTextbookSchoolbookId(schoolbookId: Long) {
    addQueryLong("textbook[schoolbook_id]", schoolbookId)
  }

  fun addTagList(tagList: List<String>?) {
    // A null tag list adds nothing; otherwise one tag_list[] entry is added per tag.
    tagList?.forEach { addQueryParameter("tag_list[]", it) }
  }

  fun setType(type: String) {
    addQueryParameter("type", type)
  }

  fun setTextbookId(textbookId: Long?) {
    textbookId?.let { addQueryLong("textbook_id", it) }
  }

  fun addTextbookIds(textbooks: List<CoursewareCategory>) {
    // Sends one textbook_id[] entry per category, using each CoursewareCategory id.
    textbooks.forEach { addQueryLong("textbook_id[]", it.id) }
  }

  fun setLimit(limit: Int) {
    addQueryInteger("limit", limit)
  }

  fun usePathCoursewares() {
    endpoint = "/v3/teachers/coursewares"
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
