/*
 * Sends a POST that starts an answer sheet for a homework. The homework id is the only path value.
 * On success the JSON body becomes an AnswerSheet, and responseDate is filled from the response's
 * HTTP Date header, so later timing can rely on server time.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.utils.GsonHelper
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.Request
import okhttp3.Response

class StartHomeworkAnswerSheetRequest: ApiRequest<AnswerSheet>(), RequestMarker {

    fun setHomeworkId(homeworkId: Long) {
        interpolations["homework"] = homeworkId
    }

    fun usePath() {
        this.endpoint = "/v3/students/homeworks/{homework}/answer_sheets/start"
    }

    @Throws(IOException::class, ParseException::class)
    override fun parseSuccessBody(response: Response): AnswerSheet {
        val result = GsonHelper.fromJson2<AnswerSheet>(readBody(response), AnswerSheet::class.java)
        val dateString = response.header("Date")

        // Server time taken from the HTTP Date header
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
        // The pattern and Locale.US match the English HTTP date format, and the UTC zone is set on
        // the formatter before parsing.
        sdf.timeZone = TimeZone.getTimeZone("Etc/UTC")

        // If the header does not match the pattern, ParseException is thrown, as this method
        // declares.
        result.responseDate = sdf.parse(dateString)

        return result
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .post(buildRequestBody())
                .build()
    }
}
