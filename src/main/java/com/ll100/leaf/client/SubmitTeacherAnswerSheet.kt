/*
 * Builds a POST that submits a teacher's answer sheet for one test paper. The test paper and
 * answer sheet ids fill the two endpoint slots. Answers, spent time and an optional schoolbook id
 * go in as form fields and files.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Answer
import com.ll100.leaf.model.Schoolbook
import okhttp3.Request
import java.io.File

class SubmitTeacherAnswerSheet : ApiRequest<AnswerSheet>(), RequestMarker {
  
fun setAnswerInputs(answerInputs: List<Answer>) {
  // Keys are prefixed by the question input id rather than a list index, so questionInputId 12
  // gives i_12[answer_text]. Two answers with the same id would repeat the same keys.
  for (userInput in answerInputs) {
    this.addFormField("i_" + userInput.questionInputId + "[answer_text]", userInput.answerText)
    // The match rate and the audio file are added only when a local audio path exists; that path
    // must be non-null for the !! below.
    if (userInput.localAudioUrl != null) {
      this.addFormDouble("i_" + userInput.questionInputId + "[answer_match_rate]", userInput.answerMatchRate?.toDouble())
      val audioFile = File(userInput.localAudioUrl!!)
      this.addFormFile("i_" + userInput.questionInputId + "[answer_audio]", "i_" + userInput.questionInputId, audioFile)
    }
    if (userInput.rawData != null) {
      this.addFormField("i_" + userInput.questionInputId + "[raw_data]", userInput.rawData)
    }
    if (userInput.attachments.isNotEmpty()) {
      for (attachment in userInput.attachments) {
        val attachmentFile = File(attachment.fileUrl!!)
        this.addFormFile("i_" + userInput.questionInputId + "[attachments_attributes][][file]", "i_" + userInput.questionInputId, attachmentFile)
      }
    }
  }
}
/**
 * A null schoolbook sends no schoolbook_id.
 */
fun setSchoolbook(schoolbook: Schoolbook?) {
  if (schoolbook != null) {
    this.addFormLong("schoolbook_id", schoolbook.id)
  }
}
fun setSpentTime(value: Long) {
  this.addFormLong("spent_time", value)
}
fun setAnswerSheet(value: Long) {
  interpolations["answer_sheet"] = value
}
fun setTestPaper(value: Long) {
  interpolations["test_paper"] = value
}

  fun resolvePath() {
    endpoint = "/v3/teachers/test_papers/{test_paper}/answer_sheets/{answer_sheet}/submit"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

}
