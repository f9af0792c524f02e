/*
 * Builds the GET that lists storehouse question boxes for the given question ids.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuestionInterpretation
import okhttp3.Request

class QuestionBoxListRequest: ListRequest<QuestionInterpretation>(), RequestMarker {

  fun addQuestionIds(questionIds: List<Long>) {
    // Each id repeats the question[id][] key, which forms an array parameter; an empty list adds
    // none.
    for (questionId in questionIds) {
      addQueryLong("question[id][]", questionId)
    }
  }

  fun setPath() {
    this.endpoint = "/v3/teachers/storehouse/question_boxes"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
