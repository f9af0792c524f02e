/*
 * Builds a GET request for a test paper's answer sheet heads and expects a list of AnswerRecord
 * back.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerRecord
import okhttp3.Request

class AnswerSheetHeadsRequest : ListRequest<AnswerRecord>(), RequestMarker {
    fun setTestPaperId(testPaperId: Long) {
        // The key matches the {test_paper} placeholder in the endpoint path set by
        // setAnswerSheetHeadsPath.
        interpolations["test_paper"] = testPaperId
    }

    fun setAnswerSheetHeadsPath() {
        endpoint = "/v3/students/test_papers/{test_paper}/answer_sheet_heads"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
