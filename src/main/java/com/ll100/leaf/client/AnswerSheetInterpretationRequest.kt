/*
 * Fetches the interpretation of one answer sheet with a GET. Callers set the homework and answer
 * sheet ids, whose interpolation keys match the endpoint placeholders, and call
 * setInterpretationPath before the request is built.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Interpretation
import okhttp3.Request

class AnswerSheetInterpretationRequest : ApiRequest<Interpretation?>(), RequestMarker {
    fun setAnswerSheetId(answerSheetId: Long) {
        interpolations["answer_sheet"] = answerSheetId
    }

    fun setHomeworkId(homeworkId: Long) {
        interpolations["homework"] = homeworkId
    }

    fun setInterpretationPath() {
        endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/interpretation";
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).get()
        return requestBuilder.build()
    }
}
