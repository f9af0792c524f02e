/*
 * Builds a PATCH on a homework's allow_display_correct endpoint with the built request body and
 * parses the reply as a HomeworkDetail.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkDetail
import okhttp3.Request

class HomeworkInfoAllowDisplayCorrectRequest : ApiRequest<HomeworkDetail>(), RequestMarker {
	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
	}

	fun setPath() {
		endpoint = "/v3/teachers/homework_infos/{homework}/allow_display_correct"
	}

	fun setHomework(homework: Long) {
		interpolations["homework"] = homework
	}
}
