/*
 * Scores a sentence as the mean of its words' overall scores, rounded half-even to two decimals,
 * so 80 and 91 give 85.50. Null or empty words give zero.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.Mappable
import java.io.Serializable
import java.math.BigDecimal

class SentenceScore : Serializable, Mappable {
  var words: List<WordScore>? = null

  fun getOverall(precision: BigDecimal): BigDecimal {
    return if (words == null || words!!.isEmpty())
      BigDecimal.ZERO
    else words!!.map { s -> s.getOverall(precision) }
        .reduce { s, o ->  s.add(o) }
        .divide(BigDecimal(words!!.size), 2, BigDecimal.ROUND_HALF_EVEN)
  }
}
