/*
 * Lists the QuestionInterpretation entries similar to a given question by GET; the question's id
 * goes in the path, and query parameters exclude ids and narrow by schoolbook.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionInterpretation
import okhttp3.Request

class SimilarQuestionListRequest : ListRequest<QuestionInterpretation>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

  fun setEndpoint() {
    endpoint = "/v3/teachers/storehouse/question_boxes/{id}/similar_list"
  }

  fun putQuestion(question: Question) {
    interpolations["id"] = question.id
  }

  /**
   * Each id adds its own without_id[] parameter, so [3, 5] yields two of them, and an empty list
   * adds none.
   */
  fun putWithoutIds(questionIds: List<Long>) {
    questionIds.forEach {
      addQueryLong("without_id[]", it)
    }
  }

  fun putSchoolbookId(schoolbookId: Long) {
    addQueryLong("schoolbook_id", schoolbookId)
  }
}
