/*
 * Builds the POST that asks for a redo quiz for an answer sheet, whose id fills the
 * {answer_sheet_id} placeholder. This class adds no body fields.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuizGeneration
import okhttp3.Request

class RedoQuizRequest: ApiRequest<QuizGeneration>(), RequestMarker {
  fun setAnswerSheetId(answerSheetId: Long) {
    interpolations["answer_sheet_id"] = answerSheetId
  }

  fun setPath() {
    this.endpoint = "/v3/students/answer_sheets/{answer_sheet_id}/redo_quizzes"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }
}
