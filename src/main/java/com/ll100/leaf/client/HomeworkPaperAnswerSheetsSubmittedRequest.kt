/*
 * Builds a GET for the submitted answer sheet of a homework paper, parsed as a single AnswerSheet,
 * with the paper id filling {homework_paper}.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import okhttp3.Request

class HomeworkPaperAnswerSheetsSubmittedRequest : ApiRequest<AnswerSheet>(), RequestMarker {
	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl).get().build()
	}

	fun setPath() {
		endpoint = "/v3/teachers/homework_papers/{homework_paper}/answer_sheets/submitted"
	}

	fun setHomeworkPaper(homeworkPaper: Long) {
		interpolations["homework_paper"] = homeworkPaper
	}
}
