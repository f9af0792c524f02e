/*
 * Builds a POST that submits a student's answers to one quiz. setAnswerInputs turns each answer
 * into indexed form fields and files, and setQuiz takes the quiz's id for the {quiz} slot.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Answer
import com.ll100.leaf.model.QuizGeneration
import okhttp3.Request
import java.io.File

class SubmitStudentQuiz : ApiRequest<QuizGeneration>(), RequestMarker {
  
fun setAnswerInputs(answerInputs: List<Answer>) {
  // The list position, not the question id, forms the key: a second answer with questionInputId 7
  // gives answer_inputs[1][question_input_id] = 7 and, with audio, a file named i_7.
  for ((i, userInput) in answerInputs.withIndex()) {
    this.addFormField("answer_inputs[${i}][question_input_id]", userInput.questionInputId.toString())
    this.addFormField("answer_inputs[${i}][answer_text]", userInput.answerText.toString())
    // The match rate is sent only when a local audio path exists.
    if (userInput.localAudioUrl != null) {
      this.addFormField("answer_inputs[${i}][answer_match_rate]", userInput.answerMatchRate.toString())
      val audioFile = File(userInput.localAudioUrl!!)
      this.addFormFile("answer_inputs[${i}][answer_audio]", "i_" + userInput.questionInputId, audioFile)
    }
    if (userInput.rawData != null) {
      this.addFormField("answer_inputs[${i}][raw_data]", userInput.rawData)
    }
    val attachments = userInput.attachments
    if (attachments != null && attachments.isNotEmpty()) {
      for (attachment in attachments) {
        // Each attachment needs a non-null fileUrl, or the !! throws; all attachments of one
        // answer share the same array key.
        val attachmentFile = File(attachment.fileUrl!!)
        this.addFormFile("answer_inputs[${i}][attachments_attributes][][file]", "i_" + userInput.questionInputId, attachmentFile)
      }
    }
  }
}
fun setQuiz(quizInfo: QuizGeneration) {
  interpolations["quiz"] = quizInfo.id
}

  fun resolvePath() {
    endpoint = "/v3/students/quizzes/{quiz}/submit"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

}
