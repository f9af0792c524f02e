/*
 * Builds a multipart-style POST that revises an answer sheet for a homework. Each answer becomes a
 * group of form fields prefixed with i_ and its question input id, and local audio and attachment
 * files are added as file parts.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Answer
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.CoursewareDetail
import java.io.File
import okhttp3.Request

class ReviseAnswerSheetRequest: ApiRequest<AnswerSheet>(), RequestMarker {

    fun setAnswerInputs(answerInputs: List<Answer>) {

        for (answer in answerInputs) {
            // For example, an answer with questionInputId 7 writes its text under
            // "i_7[answer_text]".
            addFormField("i_${answer.questionInputId}[answer_text]", answer.answerText)
            // The match rate and the audio file are sent only when a local audio path exists. A
            // text-only answer sends neither.
            if (answer.localAudioUrl != null) {
                addFormDouble("i_${answer.questionInputId}[answer_match_rate]", answer.answerMatchRate?.toDouble())
                // The path is wrapped in a File and not read here, so a missing file shows up only
                // when the body is built or sent.
                val audioFile = File(answer.localAudioUrl)
                addFormFile("i_${answer.questionInputId}[answer_audio]", "i_${answer.questionInputId}", audioFile)
            }

            if (answer.rawData != null) {
                addFormField("i_${answer.questionInputId}[raw_data]", answer.rawData)
            }

            if (!answer.attachments.isEmpty()) {
                answer.attachments.forEach { attachment ->
                    val file = File(attachment.fileUrl)
                    // The empty [] in the key repeats for each attachment, so every file is
                    // appended under the same name instead of replacing the one before.
                    addFormFile("i_${answer.questionInputId}[attachments_attributes][][file]", "i_${answer.questionInputId}", file)
                }
            }
        }
    }

    fun setAnswerSheet(answerSheet: AnswerSheet) {
        interpolations["answer_sheet"] = answerSheet.id
    }

    fun setHomework(homework: CoursewareDetail) {
        interpolations["homework"] = homework.id
    }

    fun usePath() {
        this.endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/revise"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
                .post(buildRequestBody())
                .build()
    }
}
