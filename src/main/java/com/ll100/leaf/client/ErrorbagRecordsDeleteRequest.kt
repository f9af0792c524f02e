/*
 * Builds a DELETE request that removes errorbag records for the chosen questions and returns the
 * raw response body as a string.
 */
package com.ll100.leaf.client

import java.io.IOException
import okhttp3.Request
import okhttp3.Response

class ErrorbagRecordsDeleteRequest : ApiRequest<String>(), RequestMarker {
	@Throws(IOException::class)
	override fun parseSuccessBody(response: Response): String {
		return readBody(response)
	}

	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl).delete().build()
	}

	fun setPath() {
		endpoint = "/v3/students/errorbag/records"
	}

	/**
	 * Ids go in one comma-joined value, e.g. [3, 7] becomes question_ids=3,7.
	 */
	fun setQuestionIds(questionIds: List<Long>) {
		addQueryParameter("question_ids", questionIds.joinToString(","))
	}
}
