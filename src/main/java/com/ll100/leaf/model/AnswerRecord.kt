/*
 * Holds the score, accuracy, submission time and time spent for an answer record.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.Date

open class AnswerRecord : BaseModel() {
  lateinit var score: BigDecimal
  lateinit var accuracy: BigDecimal
  var submittedAt: Date? = null
  var spentTime: Long? = 0
}
