/*
 * Fetches a homework's draft answer sheet by GET and wraps the result, so a 404 gives an empty
 * wrapper rather than going to the inherited handling.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerSheetWrapper
import com.ll100.leaf.utils.GsonHelper
import okhttp3.Request
import okhttp3.Response

class DraftAnswerSheetRequest: ApiRequest<AnswerSheetWrapper>(), RequestMarker {
    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }
    fun useDraftEndpoint() { endpoint = "/v3/students/homeworks/{homework}/answer_sheets/draft" }
    override fun parseResponse(response: Response): AnswerSheetWrapper {
        val statusCode = response.code()
        // A 404 yields a wrapper holding null, any 2xx is parsed from the body, and every other
        // code goes to the inherited parser.
        return when (statusCode) {
            404 -> AnswerSheetWrapper(null)
            in 200..299-> {
                val answerSheet = GsonHelper.fromJson2<AnswerSheet>(readBody(response), AnswerSheet::class.java)
                return AnswerSheetWrapper(answerSheet)
            }
            else -> super.parseResponse(response)
        }
    }
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
