/*
 * Builds a PATCH that records a teacher's answers on one answer sheet of a test paper, whose two
 * ids fill the endpoint slots. Each answer is sent as fields keyed by its question input id, with
 * optional audio and attachment files. Unlike the student tape requests, it sends no token field
 * and does not override error handling.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Answer
import okhttp3.Request
import java.io.File

class TapeTeacherTestPaperAnswers : ApiRequest<AnswerSheet>(), RequestMarker {
  
fun setUserInputs(userInputs: List<Answer>) {
  // For questionInputId 9 the keys are i_9[answer_text], i_9[spent_time], i_9[processor] and
  // i_9[answer_match_rate]; the audio file, also named i_9, is added only when a local path
  // exists.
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
    // Attachments of one answer all share the i_<id>[attachments_attributes][][file] key, and each
    // needs a non-null fileUrl.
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
fun setTestPaper(value: Long) {
  interpolations["test_paper"] = value
}

  fun resolvePath() {
    endpoint = "/v3/teachers/test_papers/{test_paper}/answer_sheets/{answer_sheet}/tape"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
  }

}
