/*
 * Builds a GET for one student answer sheet; the two id setters fill the test_paper and
 * answer_sheet placeholders of the template.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import okhttp3.Request

class AnswerSheetRequest: ApiRequest<AnswerSheet>(), RequestMarker {
    fun setAnswerSheet(answerSheet: Long) {
        interpolations["answer_sheet"] = answerSheet
    }
    fun setTestPaper(testPaper: Long) {
        interpolations["test_paper"] = testPaper
    }
    /**
     * Must be called before buildRequest, because buildUrl reads this lateinit endpoint.
     */
    fun useAnswerSheetEndpoint() { endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}" }
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
