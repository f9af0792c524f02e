/*
 * Describes one input of a question: its keyboard, fractional weight, answer lists and optional
 * size.
 */
package com.ll100.leaf.model

import org.apache.commons.math3.fraction.BigFraction

class QuestionInput2 : BaseModel() {
    var questionId = 0L
    lateinit var inputName: String
    lateinit var keyboard: String
    /**
     * BigFraction keeps the weight as an exact ratio, with no floating-point rounding.
     */
    lateinit var weight: BigFraction
    var correctAnswers: MutableList<String> = ArrayList()
    var evaluationAnswers: MutableList<String> = ArrayList()
    var size: String? = null
}
