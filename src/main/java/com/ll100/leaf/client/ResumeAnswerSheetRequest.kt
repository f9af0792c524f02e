/*
 * Builds a PATCH that resumes one answer sheet of a test paper; the two id setters fill the
 * endpoint placeholders.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import okhttp3.Request

class ResumeAnswerSheetRequest: ApiRequest<AnswerSheet>(), RequestMarker {
    fun setAnswerSheet(answerSheet: Long) {
        interpolations["answer_sheet"] = answerSheet
    }
    fun setTestPaper(testPaper: Long) {
        interpolations["test_paper"] = testPaper
    }
    fun useResumeEndpoint() { endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/resume" }
    override fun buildRequest(baseUrl: String): Request {
        // No fields are added here, so the PATCH carries an empty form body.
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }
}
