/*
 * Sends an answer sheet's progress text and token as form fields in a PATCH to the homework's
 * answer sheet progress endpoint, and expects an AnswerSheet back. The two ID setters supply the
 * {homework} and {answer_sheet} placeholders in that path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import okhttp3.Request

class AnswerSheetProgressRequest : ApiRequest<AnswerSheet>(), RequestMarker {

    fun setProgressDataText(progressDataText: String) {
        addFormField("progress_data_text", progressDataText)
    }

    fun setToken(token: String) {
        addFormField("token", token)
    }

    fun setAnswerSheetId(answerSheetId: Long) {
        interpolations["answer_sheet"] = answerSheetId
    }

    fun setHomeworkId(homeworkId: Long) {
        interpolations["homework"] = homeworkId
    }

    fun setProgressPath() {
        endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/progress"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }
}
