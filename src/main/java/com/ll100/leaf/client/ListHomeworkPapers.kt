/*
 * Builds a GET listing per-paper statistics for one teacher homework; setHomework supplies the id
 * for the {homework} placeholder in the endpoint set by resolvePath.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkPaperStatistic
import okhttp3.Request

class ListHomeworkPapers : ListRequest<HomeworkPaperStatistic>(), RequestMarker {
  
  fun setHomework(homework: Long) {
    interpolations["homework"] = homework
  }

  fun resolvePath() {
    endpoint = "/v3/teachers/homeworks/{homework}/homework_papers"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

}
