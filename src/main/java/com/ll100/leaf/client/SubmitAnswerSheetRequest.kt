/*
 * Submits a finished answer sheet for a test paper as a POST form. Answers, the optional
 * schoolbook, the spent time and a token become form fields, and the test paper and sheet ids fill
 * the path. Each answer is encoded the same way as in the revise request: text always, then match
 * rate and audio when a local audio path exists, raw data when present, and one repeated file
 * field per attachment. A 409 reply turns into AnswerSheetTokenInvalidException; all other errors
 * go to the base handling.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Answer
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Schoolbook
import java.io.File
import okhttp3.Request
import okhttp3.Response

class SubmitAnswerSheetRequest: ApiRequest<AnswerSheet>(), RequestMarker {

    fun setAnswerInputs(answerInputs: List<Answer>) {

        for (answer in answerInputs) {
            // The key prefix uses the question input id, so an answer for input 12 writes
            // "i_12[answer_text]".
            addFormField("i_${answer.questionInputId}[answer_text]", answer.answerText)
            if (answer.localAudioUrl != null) {
                addFormDouble("i_${answer.questionInputId}[answer_match_rate]", answer.answerMatchRate?.toDouble())
                val audioFile = File(answer.localAudioUrl)
                addFormFile("i_${answer.questionInputId}[answer_audio]", "i_${answer.questionInputId}", audioFile)
            }

            // Raw data is added only when present, so answers without it send no raw_data field.
            if (answer.rawData != null) {
                addFormField("i_${answer.questionInputId}[raw_data]", answer.rawData)
            }

            if (!answer.attachments.isEmpty()) {
                answer.attachments.forEach { attachment ->
                    val file = File(attachment.fileUrl)
                    // Every attachment uses the same key ending in [], so the files are added one
                    // after another.
                    addFormFile("i_${answer.questionInputId}[attachments_attributes][][file]", "i_${answer.questionInputId}", file)
                }
            }
        }
    }

    fun setSchoolbook(schoolbook: Schoolbook?) {
        // A null schoolbook adds no schoolbook_id field at all, rather than sending an empty
        // value.
        if (schoolbook != null) {
            addFormLong("schoolbook_id", schoolbook.id)
        }
    }

    fun setSpentTime(spentTime: Long) {
        addFormLong("spent_time", spentTime)
    }

    fun setToken(token: String) {
        addFormField("token", token)
    }

    fun setAnswerSheetId(answerSheetId: Long) {
        interpolations["answer_sheet"] = answerSheetId
    }

    fun setTestPaperId(testPaperId: Long) {
        interpolations["test_paper"] = testPaperId
    }

    fun usePath() {
        this.endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}/submit"
    }

    // 409 Conflict means the submitted answer sheet token is no longer valid
    override fun handleErrorResponse(response: Response): AnswerSheet {
        // Only status 409 is mapped to the token exception; every other error status falls through
        // to the superclass.
        if (409 == response.code()) {
            throw AnswerSheetTokenInvalidException()
        } else {
            return super.handleErrorResponse(response)
        }
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .post(buildRequestBody())
                .build()
    }
}
