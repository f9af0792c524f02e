/*
 * Fetches the draft answer sheet of a test paper and wraps the result in AnswerSheetWrapper. A
 * missing draft therefore reaches callers as a null sheet rather than as a failure.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerSheetWrapper
import com.ll100.leaf.utils.GsonHelper
import okhttp3.Request
import okhttp3.Response

class StudentTestPaperDraftAnswerSheet : ApiRequest<AnswerSheetWrapper>(), RequestMarker {

  fun setTestPaperId(testPaperId: Long) {
    interpolations.put("test_paper", testPaperId)
  }

  fun usePathDraft() {
    endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/draft"
  }

  // A missing draft (404) yields an empty wrapper instead of an error
  override fun parseResponse(response: Response): AnswerSheetWrapper {
    return when {
      response.code() == 404 -> AnswerSheetWrapper(null)
      // A successful body is read and parsed by GsonHelper as one AnswerSheet. Any other code goes
      // to the inherited parsing.
      response.isSuccessful -> AnswerSheetWrapper(GsonHelper.fromJson2<AnswerSheet>(readBody(response), AnswerSheet::class.java))
      else -> super.parseResponse(response)
    }
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }
}
