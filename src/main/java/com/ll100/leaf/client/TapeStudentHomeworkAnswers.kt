/*
 * Builds a PATCH that records a student's homework answers on one answer sheet, with the homework
 * and answer sheet ids filling the endpoint slots. Each answer becomes fields keyed by its
 * question input id, plus optional audio and attachment files, and a token goes along as a form
 * field. Error responses pass through checkTokenResponse, so a 409 surfaces as
 * AnswerSheetTokenInvalidException instead of the base handling.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Answer
import okhttp3.Request
import okhttp3.Response
import java.io.File

class TapeStudentHomeworkAnswers : ApiRequest<AnswerSheet>(), RequestMarker {
  /**
   * Delegates to checkTokenResponse so that the 409 check runs before the base error handling.
   */
  override fun handleErrorResponse(response: Response): AnswerSheet {
  return checkTokenResponse(response)
}

fun setToken(token: String) {
  this.addFormField("token", token)
}
fun setUserInputs(userInputs: List<Answer>) {
  // For questionInputId 42 the fields are i_42[answer_text], i_42[spent_time], i_42[processor] and
  // i_42[answer_match_rate]; the match rate is sent even when there is no audio.
  for (userInput in userInputs) {
    this.addFormField("i_" + userInput.questionInputId + "[answer_text]", userInput.answerText)
    this.addFormInteger("i_" + userInput.questionInputId + "[spent_time]", userInput.spentTime)
    this.addFormField("i_" + userInput.questionInputId + "[processor]", userInput.processor.toString())
    this.addFormDouble("i_" + userInput.questionInputId + "[answer_match_rate]", userInput.answerMatchRate?.toDouble())
    if (userInput.localAudioUrl != null) {
      val audioFile = File(userInput.localAudioUrl!!)
      this.addFormFile("i_" + userInput.questionInputId + "[answer_audio]", "i_" + userInput.questionInputId, audioFile)
    }
    if (userInput.rawData != null) {
      this.addFormField("i_" + userInput.questionInputId + "[raw_data]", userInput.rawData)
    }
    val attachments = userInput.attachments
    // A null or empty attachment list adds no files; each attachment that is present needs a
    // non-null fileUrl.
    if (attachments != null && attachments.isNotEmpty()) {
      for (attachment in attachments) {
        val attachmentFile = File(attachment.fileUrl!!)
        this.addFormFile("i_" + userInput.questionInputId + "[attachments_attributes][][file]", "i_" + userInput.questionInputId, attachmentFile)
      }
    }
  }
}
fun setAnswerSheet(value: Long) {
  interpolations["answer_sheet"] = value
}
fun setHomework(value: Long) {
  interpolations["homework"] = value
}

  fun resolvePath() {
    endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/tape"
  }

  /**
   * Calls super.handleErrorResponse, not the override, because the override calls back here and
   * would recurse.
   */
  protected fun  checkTokenResponse(response: Response): AnswerSheet {
    if (409 == response.code()) {
      throw AnswerSheetTokenInvalidException()
    }
    return super.handleErrorResponse(response)
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
  }

}
