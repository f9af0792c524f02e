/*
 * Holds timing for a recording and its origin, plus a text score and details; all nullable.
 */
package com.ll100.leaf.model

class RecordingAssessment : BaseModel() {
  var recordTime: Double? = null
  var originPosition: String? = null
  var originDuration: Double? = null
  var originTime: Double? = null
  var recordDuration: Double? = null
  var score: String? = null
  var details: List<SpeakableDetail>? = null
}
