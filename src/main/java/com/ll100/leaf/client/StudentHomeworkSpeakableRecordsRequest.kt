/*
 * Builds a form POST that submits a student's speakable recordings for a homework and answers with
 * a SpeakableRecord. The homework id fills {homework}, and the form carries per-entry positions,
 * timings, scores and word details, the spent time and the raw audio.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.model.SpeakableRecord
import java.io.File
import okhttp3.Request

class StudentHomeworkSpeakableRecordsRequest : ApiRequest<SpeakableRecord>(), RequestMarker {
	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
	}

	fun setPath() {
		endpoint = "/v3/students/homeworks/{homework}/speakable_records"
	}

	fun setHomework(homework: Long) {
		interpolations["homework"] = homework
	}

	/**
	 * Each entry's fields are keyed by its index, e.g. the first entry's record_time is
	 * entries_attributes[0][record_time]. Its details go in a [] array, with word and score
	 * matched by order.
	 */
	fun setSpeakableEntries(speakableEntries: List<RecordingAssessment>) {
		for ((index, speakableEntry) in speakableEntries.withIndex()) {
			addFormField("entries_attributes[${index}][origin_position]", speakableEntry.originPosition)
			addFormDouble("entries_attributes[${index}][origin_time]", speakableEntry.originTime)
			addFormDouble("entries_attributes[${index}][origin_duration]", speakableEntry.originDuration)
			addFormDouble("entries_attributes[${index}][record_time]", speakableEntry.recordTime)
			addFormDouble("entries_attributes[${index}][record_duration]", speakableEntry.recordDuration)
			addFormField("entries_attributes[${index}][score]", speakableEntry.score)

			// A null details list on any entry makes the !! throw.
			for (detail in speakableEntry.details!!) {
				addFormField("entries_attributes[${index}][details][][word]", detail.word)
				addFormDouble("entries_attributes[${index}][details][][score]", detail.doubleScore)
			}
		}
	}

	fun setSpentTime(spentTime: Int) {
		addFormInteger("spent_time", spentTime)
	}

	/**
	 * The audio is sent under raw_audio, together with the fixed string tmp_repeat_text_entries.
	 */
	fun setRawAudioFile(m4aFile: File) {
		addFormFile("raw_audio", "tmp_repeat_text_entries", m4aFile)
	}
}
