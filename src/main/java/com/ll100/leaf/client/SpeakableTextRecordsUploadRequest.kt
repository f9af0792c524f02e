/*
 * Builds a form POST that uploads a teacher's recording for a speakable text and answers with a
 * SpeakableRecord. The text id fills {speakable_text_id}, and the form carries per-entry timings,
 * scores and word details, the spent time and the audio file.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.model.SpeakableRecord
import java.io.File
import okhttp3.Request

class SpeakableTextRecordsUploadRequest : ApiRequest<SpeakableRecord>(), RequestMarker {
	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
	}

	fun setPath() {
		endpoint = "/v3/teachers/speakable_texts/{speakable_text_id}/records"
	}

	fun setSpeakableTextId(speakableTextId: Long) {
		interpolations["speakable_text_id"] = speakableTextId
	}

	/**
	 * Fields are keyed by list position, so the second entry's score goes under
	 * entries_attributes[1][score]. Details use an unindexed [] array inside each entry, so word
	 * and score pair up by their order.
	 */
	fun setSpeakableEntries(speakableEntries: List<RecordingAssessment>) {
		for ((index, speakableEntry) in speakableEntries.withIndex()) {
			addFormField("entries_attributes[${index}][origin_position]", speakableEntry.originPosition)
			addFormDouble("entries_attributes[${index}][origin_time]", speakableEntry.originTime)
			addFormDouble("entries_attributes[${index}][origin_duration]", speakableEntry.originDuration)
			addFormDouble("entries_attributes[${index}][record_time]", speakableEntry.recordTime)
			addFormDouble("entries_attributes[${index}][record_duration]", speakableEntry.recordDuration)
			addFormField("entries_attributes[${index}][score]", speakableEntry.score)

			// Every entry must carry a non-null details list, or the !! throws.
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
	 * The file goes under the audio field, together with the fixed string tmp_repeat_text_entries.
	 */
	fun setAudioFile(m4aFile: File) {
		addFormFile("audio", "tmp_repeat_text_entries", m4aFile)
	}
}
