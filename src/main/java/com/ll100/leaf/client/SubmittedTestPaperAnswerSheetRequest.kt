/*
 * Fetches the answer sheet already submitted for a test paper and wraps it so that "none yet" can
 * be told apart from a failure. It replaces the whole response parsing: 404 gives an empty
 * wrapper, a success status parses the body, and any other status goes to the base parser.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.AnswerSheetWrapper
import com.ll100.leaf.utils.GsonHelper
import java.io.IOException
import java.text.ParseException
import okhttp3.Request
import okhttp3.Response

class SubmittedTestPaperAnswerSheetRequest : ApiRequest<AnswerSheetWrapper>(), RequestMarker {

    fun setTestPaperId(testPaperId: Long) {
        interpolations["test_paper"] = testPaperId
    }

    fun usePath() {
        this.endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/submitted"
    }

    // 404 means nothing has been submitted yet
    @Throws(ClientRequestException::class, IOException::class, ParseException::class)
    override fun parseResponse(response: Response): AnswerSheetWrapper {
        // The 404 check comes before isSuccessful, because 404 is not a success status and would
        // otherwise go to the base error path.
        if (response.code() == 404) {
            return AnswerSheetWrapper(null)
        }

        if (response.isSuccessful) {
            // The body is parsed directly as an AnswerSheet and then wrapped, since the JSON holds
            // the sheet itself, not a wrapper.
            val result = GsonHelper.fromJson2<AnswerSheet>(readBody(response), AnswerSheet::class.java)
            return AnswerSheetWrapper(result)
        } else {
            return super.parseResponse(response)
        }
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .get()
                .build()
    }
}
