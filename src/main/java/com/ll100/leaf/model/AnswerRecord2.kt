/*
 * Records when an answer was made, its accuracy, time spent and a score string that is read back
 * rounded.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.Date

open class AnswerRecord2 : BaseModel() {

  lateinit var createdAt: Date

  lateinit var accuracy: BigDecimal

  var spentTime: Long? = 0

  var score: String? = null
    get() {
      // A null score reads as "0.0", and "7.25" reads as "7.3" because one decimal is kept with
      // half-up rounding.
      return BigDecimal.valueOf(field?.toDouble() ?: 0.0).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
    }
}
