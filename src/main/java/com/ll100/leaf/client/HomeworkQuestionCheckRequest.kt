/*
 * Sends a teacher's checks for one question of a homework as a POST and reads back a BatchResult;
 * the homework and question ids fill the path placeholders, and the answer inputs are flattened
 * into form fields.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.BatchResult
import okhttp3.Request

class HomeworkQuestionCheckRequest : ApiRequest<BatchResult>(), RequestMarker {
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

  fun setEndpoint() {
    endpoint = "/v3/teachers/homeworks/{homework}/questions/{question}/check"
  }

  fun putHomework(homework: Long) {
    interpolations["homework"] = homework
  }

  fun putQuestion(question: Long) {
    interpolations["question"] = question
  }

  fun putAnswerInputs(answerInputs: Collection<AnswerInput>) {
    // Each input's fields are indexed by its position, so two inputs give [0][id], [0][score],
    // [0][comment] and then [1][id], [1][score], [1][comment]; an empty collection adds no fields.
    answerInputs.forEachIndexed { index, answerInput ->
      addFormLong("unchecked_answer_inputs_attributes[$index][id]", answerInput.id)
      // score is converted to Double, and a null score stays null through the safe call.
      addFormDouble("unchecked_answer_inputs_attributes[$index][score]", answerInput.score?.toDouble())
      addFormField("unchecked_answer_inputs_attributes[$index][comment]", answerInput.comment)
    }
  }
}
