/*
 * Builds a GET listing a teacher's homework coursewares, narrowed by query parameters for filter,
 * class, tags, textbook and limit.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareDetail
import okhttp3.Request

class TeacherHomeworkList : ListRequest<CoursewareDetail>(), RequestMarker {
  
  fun setFilter(filter: String) {
    this.addQueryParameter("filter", filter)
  }

  fun setClazzId(clazzId: Long) {
    this.addQueryLong("clazz_id", clazzId)
  }

  /**
   * A null tag list adds nothing, and each tag repeats the courseware[tag_list][] key, so two tags
   * send it twice.
   */
  fun setTagList(tagList: List<String>?) {
    if (tagList != null) {
      for (tag in tagList) {
        this.addQueryParameter("courseware[tag_list][]", tag)
      }
    }
  }

  fun setTextbookId(textbookId: Long) {
    this.addQueryLong("courseware[textbook_id]", textbookId)
  }

  fun setLimit(limit: Int) {
    this.addQueryInteger("limit", limit)
  }

  fun resolvePath() {
    endpoint = "/v3/teachers/homeworks"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

}
