/*
 * Submits a student's answers for one answer sheet as a POST form. Each answer adds fields keyed
 * by its question input id, plus optional audio and attachment files. Spent time and token go in
 * as plain fields. The homework and answer sheet ids fill the placeholders in the endpoint set by
 * setSubmitPath. Error responses pass through checkResponse, which turns a 409 into a dedicated
 * exception.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Answer
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.FileAttachment
import java.io.File
import okhttp3.Request
import okhttp3.Response

class AnswerSheetSubmitRequest : ApiRequest<AnswerSheet>(), RequestMarker {
    /**
     * Field names follow i_<questionInputId>[...], so for id 7 the text goes under
     * i_7[answer_text]. Audio and match rate are sent only when localAudioUrl is non-null, and raw
     * data only when it is non-null.
     */
    fun addAnswerInputs(answerInputs: MutableList<Answer>) {
        for (answer in answerInputs) {
            addFormField("i_" + answer.questionInputId + "[answer_text]", answer.answerText);
            answer.localAudioUrl?.run {
                addFormDouble("i_" + answer.questionInputId + "[answer_match_rate]", answer.answerMatchRate?.toDouble());
                val file = File(answer.localAudioUrl);
                addFormFile("i_" + answer.questionInputId + "[answer_audio]", "i_" + answer.questionInputId, file);
            }
            if (answer.rawData != null) {
                addFormField("i_" + answer.questionInputId + "[raw_data]", answer.rawData);
            }
            if (answer.attachments.isNotEmpty()) {
                for (attachment in answer.attachments) {
                    val file = File(attachment.fileUrl);
                    // Every attachment uses the same name ending in [][file], so several files
                    // become repeated entries of one array field.
                    addFormFile("i_" + answer.questionInputId + "[attachments_attributes][][file]", "i_" + answer.questionInputId, file);
                }
            }
        }
    }

    fun setSpentTime(spentTime: Long) {
        addFormLong("spent_time", spentTime);
    }

    fun setToken(token: String) {
        addFormField("token", token);
    }

    fun setAnswerSheetId(answerSheetId: Long) {
        interpolations["answer_sheet"] = answerSheetId
    }

    fun setHomeworkId(homeworkId: Long) {
        interpolations["homework"] = homeworkId
    }

    fun setSubmitPath() {
        endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/submit";
    }

    override fun handleErrorResponse(response: Response): AnswerSheet {
        return this.checkResponse(response)
    }

    // A 409 response means the answer sheet token is no longer valid
    protected fun checkResponse(response: Response): AnswerSheet {
        if (409 == response.code()) {
            throw AnswerSheetTokenInvalidException()
        }
        return super.handleErrorResponse(response)
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).post(buildRequestBody())
        return requestBuilder.build()
    }
}
