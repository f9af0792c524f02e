/*
 * Builds a POST on one answer sheet's strengthen_quizzes path and expects a QuizGeneration. The
 * setters chain, and the answer sheet id must be set so the path placeholder has a value.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuizGeneration
import okhttp3.Request

class AnswerSheetStrengthenQuizzes : ApiRequest<QuizGeneration>(), RequestMarker {

  fun setAnswerSheetId(answerSheetId: Long): AnswerSheetStrengthenQuizzes {
    interpolations.put("answer_sheet_id", answerSheetId)
    return this
  }

  fun usePathStrengthenQuizzes(): AnswerSheetStrengthenQuizzes {
    endpoint = "/v3/students/answer_sheets/{answer_sheet_id}/strengthen_quizzes"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .post(buildRequestBody())
      .build()
    return request
  }
}
