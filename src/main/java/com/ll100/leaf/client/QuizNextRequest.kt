/*
 * Builds a POST to a quiz's next endpoint and parses the reply as a QuizGeneration; setQuiz takes
 * the id from an existing QuizGeneration.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuizGeneration
import okhttp3.Request

class QuizNextRequest : ApiRequest<QuizGeneration>(), RequestMarker {
	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
	}

	fun setPath() {
		endpoint = "/v3/students/quizzes/{quiz}/next"
	}

	fun setQuiz(quizInfo: QuizGeneration) {
		interpolations["quiz"] = quizInfo.id
	}
}
