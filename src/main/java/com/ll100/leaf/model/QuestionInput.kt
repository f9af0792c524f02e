/*
 * Describes one answer input of a question: its name, keyboard, optional size and display answers,
 * and a weight kept as an exact fraction.
 */
package com.ll100.leaf.model

import org.apache.commons.math3.fraction.BigFraction

class QuestionInput : BaseModel() {
  var questionInputId: Long = 0
  var questionId: Long = 0
  lateinit var inputName: String
  lateinit var keyboard: String
  lateinit var weight: BigFraction
  var size: String? = null
  var displayAnswers: MutableList<String>? = mutableListOf()
}
