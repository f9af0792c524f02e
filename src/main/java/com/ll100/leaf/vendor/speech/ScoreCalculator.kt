/*
 * Converts a raw engine score: capped at precision × 100, divided by precision, zeroed at 40 or
 * below, rounded up to two decimals.
 */
package com.ll100.leaf.vendor.speech

import java.math.BigDecimal
import java.math.RoundingMode

class ScoreFormula {
  companion object {

    fun calculateScore(x: Double, precision: BigDecimal): BigDecimal {
      // With precision 0.5 and x 45: min(50, 45) / 0.5 = 90, giving 90.00; x 15 gives 30, hence
      // 0.00.
      val b = (precision * BigDecimal(100)).min(BigDecimal(x)).divide(precision, RoundingMode.HALF_EVEN)
      val c = if (b <= BigDecimal(40)) BigDecimal.ZERO else b
      return c.setScale(2, RoundingMode.UP)
    }
  }
}
