package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.Mappable
import java.io.Serializable
import java.math.BigDecimal

class SpeechScore2: Serializable, Mappable {
  lateinit var word: String
  var overall: Double = 0.0

  /**
   * Rounding is delegated to ScoreFormula with the given precision, so the string form follows that
   * helper rather than the raw stored double.
   */
  fun getOverall(precision: BigDecimal): String {
    return ScoreFormula.calculateScore(overall, precision).toString()
  }
}
