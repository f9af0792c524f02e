/*
 * Fetches the submitted answer sheet of one homework with a GET. The result type is nullable, and
 * setHomeworkId fills the {homework} placeholder of the endpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import okhttp3.Request

internal class SubmittedAnswerSheetsRequest : ApiRequest<AnswerSheet?>(), RequestMarker {
    fun setHomeworkId(homeworkId: Long) {
        interpolations["homework"] = homeworkId
    }

    fun setSubmittedPath() {
        endpoint = "/v3/students/homeworks/{homework}/answer_sheets/submitted";
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).get()
        return requestBuilder.build()
    }
}
