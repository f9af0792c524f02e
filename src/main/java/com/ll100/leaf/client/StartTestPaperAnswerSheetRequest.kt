/*
 * Sends a POST that starts an answer sheet for a test paper. The test paper id goes in the path,
 * while the schoolbook id goes in the query string rather than the form body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import okhttp3.Request

class StartTestPaperAnswerSheetRequest : ApiRequest<AnswerSheet>(), RequestMarker {

    fun setSchoolbookId(schoolbookId: Long) {
        // It is added as a query parameter, so it appears in the URL even though the method is
        // POST.
        addQueryLong("schoolbook_id", schoolbookId)
    }

    fun setTestPaperId(testPaperId: Long) {
        interpolations["test_paper"] = testPaperId
    }

    fun usePath() {
        this.endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/start"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .post(buildRequestBody())
                .build()
    }
}
