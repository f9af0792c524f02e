/*
 * Builds a GET for a homework's answer sheets, parsed as a list of AnswerSheet; the filter string
 * is sent as is, and the homework id fills {homework}.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import okhttp3.Request

class HomeworkAnswerSheetsRequest : ListRequest<AnswerSheet>(), RequestMarker {
	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl).get().build()
	}

	fun setPath() {
		endpoint = "/v3/teachers/homeworks/{homework}/answer_sheets"
	}

	fun setFilter(filter: String) {
		addQueryParameter("filter", filter)
	}

	fun setHomework(homework: Long) {
		interpolations["homework"] = homework
	}
}
