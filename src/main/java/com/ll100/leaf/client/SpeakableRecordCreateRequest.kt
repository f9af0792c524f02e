/*
 * Uploads one spoken recording for a speakable text as a POST form. The form holds the audio file,
 * one indexed entry per assessed segment, and the spent time. The text id fills the
 * {speakable_text_id} placeholder set by setRecordsPath.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.model.SpeakableRecord
import java.io.File
import okhttp3.Request

class SpeakableRecordCreateRequest : ApiRequest<SpeakableRecord>(), RequestMarker {
    fun setAudioFile(m4aFile: File) {
        addFormFile("audio", "tmp_repeat_text_entries", m4aFile);
    }

    fun addSpeakableEntries(speakableEntries: MutableList<RecordingAssessment>) {
        // Entries are numbered from 0, so the third assessment's score goes under
        // entries_attributes[2][score].
        for (i in 0 until speakableEntries.size) {
            val recordingAssessment = speakableEntries[i]
            addFormField("entries_attributes[" + i + "][origin_position]", recordingAssessment.originPosition);
            addFormDouble("entries_attributes[" + i + "][origin_time]", recordingAssessment.originTime)
            addFormDouble("entries_attributes[" + i + "][origin_duration]", recordingAssessment.originDuration)
            addFormDouble("entries_attributes[" + i + "][record_time]", recordingAssessment.recordTime)
            addFormDouble("entries_attributes[" + i + "][record_duration]", recordingAssessment.recordDuration)
            addFormField("entries_attributes[" + i + "][score]", recordingAssessment.score)
            // details must not be null, or the !! throws. Each word and score pair is appended
            // with [], so the pairs rely on field order to stay matched within their entry.
            for (detail in recordingAssessment.details!!) {
                addFormField("entries_attributes[" + i + "][details][][word]", detail.word)
                addFormDouble("entries_attributes[" + i + "][details][][score]", detail.doubleScore)
            }
        }
    }

    fun setSpentTime(spentTime: Int) {
        addFormInteger("spent_time", spentTime)
    }

    fun setSpeakableTextId(speakableTextId: Long) {
        interpolations["speakable_text_id"] = speakableTextId
    }

    fun setRecordsPath() {
        endpoint = "/v3/students/speakable_texts/{speakable_text_id}/records";
    }

    override fun buildRequest(baseUrl: String): Request {
        var requestBuilder = buildRequestBuilder(baseUrl).post(buildRequestBody())
        return requestBuilder.build()
    }
}
