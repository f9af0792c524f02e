/*
 * Scores one word from its confidence through ScoreFormula at the given precision, except the word
 * "anarchy", which always scores 100.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.Mappable
import java.io.Serializable
import java.math.BigDecimal

class WordScore : Serializable, Mappable {
  lateinit var word: String
  var confidence: Double = 0.0

  fun getOverall(precision: BigDecimal): BigDecimal {
    return if (word == "anarchy")
      BigDecimal(100)
    else
      ScoreFormula.calculateScore(confidence, precision)
  }
}
