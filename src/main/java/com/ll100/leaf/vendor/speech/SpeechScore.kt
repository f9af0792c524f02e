/*
 * Holds a raw overall score and converts it through ScoreFormula for a given precision.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.Mappable
import java.io.Serializable
import java.math.BigDecimal

class SpeechScore : Serializable, Mappable {
  var overall: Double = 0.toDouble()

  fun getOverall(precision: BigDecimal) = ScoreFormula.calculateScore(overall, precision)
}
