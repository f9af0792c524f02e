/*
 * Builds a POST that starts an answer sheet on a teacher's test paper, parsed as an AnswerSheet;
 * the schoolbook id goes in the query string.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import okhttp3.Request

class TestPaperAnswerSheetStartRequest : ApiRequest<AnswerSheet>(), RequestMarker {
	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
	}

	fun setPath() {
		endpoint = "/v3/teachers/test_papers/{test_paper}/answer_sheets/start"
	}

	fun setSchoolbookId(schoolbookId: Long) {
		addQueryLong("schoolbook_id", schoolbookId)
	}

	fun setTestPaper(testPaper: Long) {
		interpolations["test_paper"] = testPaper
	}
}
