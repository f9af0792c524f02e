/*
 * Holds one evaluation: parsed sentence and word scores, the recording's PCM file, and, after
 * generate, a flat word list with converted scores plus their average. generate appends to
 * speakableDetails without clearing it, so calling it twice lists each word twice. fillTo copies
 * the list, and the score as a string, into a RecordingAssessment.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.RecordingAssessment
import com.ll100.leaf.model.SpeakableDetail
import com.ll100.leaf.utils.ListReducer
import io.reactivex.functions.Function
import java.io.File
import java.io.Serializable
import java.math.BigDecimal

class SpeechResult : Serializable, Mappable {
  var score: Double = 0.toDouble()
  var tmpPcmFile: File? = null

  var speakableDetails = arrayListOf<SpeakableDetail>()
  var sentences = arrayListOf<SentenceResult>()

  fun stagingMessage(): String {
    val buffer = StringBuffer()
    speakableDetails.forEach { detail ->
      buffer.append("单词: ${detail.word}, 引擎原分数: ${detail.score}\n")
    }
    return buffer.toString()
  }

  @Throws(Exception::class)
  fun generate(precision: BigDecimal) {
    sentences.forEach { sentence ->
      sentence.details.map { detail ->
        SpeakableDetail().apply {
          word = detail.word
          score = detail.getOverall(precision)
        }
      }.also {
        speakableDetails.addAll(it)
      }
    }
    // An empty word list scores 0.0; otherwise the score is the average of each detail's
    // doubleScore.
    score = if (speakableDetails.isEmpty()) {
      0.0
    } else {
      ListReducer.average(speakableDetails, DoubleScoreMapper)
    }
  }

  fun fillTo(entry: RecordingAssessment) {
    entry.details = speakableDetails
    entry.score = score.toString()
  }

  private object DoubleScoreMapper : Function<SpeakableDetail, Double> {
    override fun apply(it: SpeakableDetail): Double {
      return it.doubleScore!!
    }
  }
}
