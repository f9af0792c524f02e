/*
 * Fetches the homework paper statistic for a student's homework and wraps it in HomeworkPaperLink.
 * A 404 yields a link holding null instead of going to error handling.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkPaperLink
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.utils.GsonHelper
import java.io.IOException
import java.text.ParseException
import okhttp3.Request
import okhttp3.Response

class StudentHomeworkPaperRequest : ApiRequest<HomeworkPaperLink>(), RequestMarker {
	@Throws(ClientRequestException::class, IOException::class, ParseException::class)
	override fun parseResponse(response: Response): HomeworkPaperLink {
		if (response.code() == 404) {
			return HomeworkPaperLink(null)
		} else if (response.isSuccessful) {
			// A success body is read as JSON into HomeworkPaperStatistic.
			val p = GsonHelper.fromJson2<HomeworkPaperStatistic>(readBody(response), HomeworkPaperStatistic::class.java)
			return HomeworkPaperLink(p)
		} else {
			// Statuses other than 404 and success are handled by the inherited parseResponse.
			return super.parseResponse(response)
		}
	}

	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl).get().build()
	}

	fun setPath() {
		endpoint = "/v3/students/homeworks/{homework}/homework_paper"
	}

	fun setHomework(homework: Long) {
		interpolations["homework"] = homework
	}
}
