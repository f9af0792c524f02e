/*
 * Builds the PATCH that saves a teacher's comment and score on one answer input, found by
 * homework, answer sheet and answer input ids. The setters return Unit, so each is called in its
 * own statement before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.utils.DateFormatUtils
import okhttp3.Request
import org.apache.commons.math3.fraction.BigFraction

class AnswerInputUpdateRequest: ApiRequest<AnswerInput>(), RequestMarker {
  fun setComment(comment: String?) {
    addFormField("comment", comment)
  }

  fun setScore(score: BigFraction) {
    // The BigFraction score is turned into text by DateFormatUtils.formatScore before it is sent.
    addFormField("score", DateFormatUtils.formatScore(score))
  }

  fun setAnswerInputId(answerInputId: Long) {
    interpolations["answer_input"] = answerInputId
  }

  fun setAnswerSheetId(answerSheetId: Long) {
    interpolations["answer_sheet"] = answerSheetId
  }

  fun setHomeworkId(homeworkId: Long) {
    interpolations["homework"] = homeworkId
  }

  fun setPath() {
    this.endpoint = "/v3/teachers/homeworks/{homework}/answer_sheets/{answer_sheet}/answer_inputs/{answer_input}"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
  }
}
