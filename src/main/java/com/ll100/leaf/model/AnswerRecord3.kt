/*
 * Holds one question's answer record: its review state, accuracy and submitted inputs.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

class AnswerRecord3 : BaseModel() {
  var questionId: Long = 0
  lateinit var state: ReviewStatus
  var accuracy: BigDecimal? = BigDecimal.ZERO
  var answerInputs: MutableList<AnswerInput> = mutableListOf()
}
