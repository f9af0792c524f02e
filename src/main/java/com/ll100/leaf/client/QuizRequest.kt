/*
 * Fetches one student quiz with a GET. setQuizId and setQuizPath return the request, so the two
 * calls can be chained before building.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuizGeneration
import okhttp3.Request

class QuizRequest : ApiRequest<QuizGeneration>(), RequestMarker {
    fun setQuizId(quizId: Long): QuizRequest {
        interpolations["quiz"] = quizId;
        return this
    }

    fun setQuizPath(): QuizRequest {
        endpoint = "/v3/students/quizzes/{quiz}";
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).get()
        return requestBuilder.build()
    }
}
