/*
 * An answer record with homework paper and courseware ids, two audio URLs, assessment entries, an
 * optional paper statistic and event properties.
 */
package com.ll100.leaf.model

class SpeakableRecord : AnswerRecord2(), Trackable {

  var homeworkPaperId: Long = 0
  var coursewareId: Long = 0
  var rawAudioUrl: String? = null
  var audioUrl: String? = null
  var entries: List<RecordingAssessment> = arrayListOf()
  var homeworkPaper: HomeworkPaperStatistic? = null

  override var eventProps: MutableMap<String, Any> = hashMapOf()

  fun audioUrl(): String {
    // Uses the processed audio URL when it is present, and otherwise the raw one.
    return audioUrl ?: rawAudioUrl.toString()
  }

}
