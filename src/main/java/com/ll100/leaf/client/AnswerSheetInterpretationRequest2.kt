/*
 * Fetches an Interpretation by GET for one answer sheet of one test paper; putTestPaper and
 * putAnswerSheet store the ids under keys that match the {test_paper} and {answer_sheet}
 * placeholders in the endpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Interpretation
import okhttp3.Request

class AnswerSheetInterpretationRequest2 : ApiRequest<Interpretation>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

  fun setEndpoint() {
    endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/interpretation"
  }

  fun putAnswerSheet(answerSheet: Long) {
    interpolations["answer_sheet"] = answerSheet
  }

  fun putTestPaper(testPaper: Long) {
    interpolations["test_paper"] = testPaper
  }
}
