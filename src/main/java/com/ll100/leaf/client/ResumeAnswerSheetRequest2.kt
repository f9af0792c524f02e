/*
 * Sends a PATCH to resume a homework answer sheet. It parses the returned sheet and stamps it with
 * the server's time. The homework and answer sheet ids fill the path. On success the JSON body
 * becomes an AnswerSheet, and its responseDate is set from the HTTP Date header instead of the
 * device clock.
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

class ResumeAnswerSheetRequest2: ApiRequest<AnswerSheet>(), RequestMarker {

    fun setAnswerSheetId(answerSheetId: Long) {
        interpolations["answer_sheet"] = answerSheetId
    }

    fun setHomeworkId(homeworkId: Long) {
        interpolations["homework"] = homeworkId
    }

    fun usePath() {
        this.endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/resume"
    }

    @Throws(IOException::class, ParseException::class)
    override fun parseSuccessBody(response: Response): AnswerSheet {
        // The body is parsed first; the Date header is then read separately from the same
        // response.
        val result = GsonHelper.fromJson2<AnswerSheet>(readBody(response), AnswerSheet::class.java)
        val dateString = response.header("Date")

        // Server time taken from the HTTP Date header
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
        // The pattern follows the HTTP date layout, and Locale.US keeps day and month names in
        // English whatever the device locale is. Each call builds a new formatter.
        sdf.timeZone = TimeZone.getTimeZone("Etc/UTC")

        // A header in any other layout makes parse throw ParseException, which this method
        // declares.
        result.responseDate = sdf.parse(dateString)

        return result
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .patch(buildRequestBody())
                .build()
    }
}
