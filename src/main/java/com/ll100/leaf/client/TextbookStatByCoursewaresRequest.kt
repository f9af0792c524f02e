/*
 * Builds a GET for a student's per-courseware progress on a textbook, parsed as a list of
 * CoursewareProgress, with setTextbook filling {textbook}.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareProgress
import okhttp3.Request

class TextbookStatByCoursewaresRequest : ListRequest<CoursewareProgress>(), RequestMarker {
	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl).get().build()
	}

	fun setPath() {
		endpoint = "/v3/students/textbooks/{textbook}/stat_by_coursewares"
	}

	fun setTextbook(textbook: Long) {
		interpolations["textbook"] = textbook
	}
}
